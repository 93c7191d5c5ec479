/*
 * Drains the shared conversions list on one background thread. next() hands back the first QUEUED
 * entry, convert() runs ffmpeg to copy its streams into a file in the output folder, and the loop
 * repeats until none is left. Progress is parsed from ffmpeg's log and written to the conversion
 * and to one ongoing notification. setUpNotifications must run first, because notify() reuses the
 * builder it stores. When the queue is empty, the main thread clears the worker and then either
 * restarts it or stops the service.
 */
package com.drarito.app.mkvmp4.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.drarito.app.mkvmp4.R;
import com.drarito.app.mkvmp4.cache.ConversionsList;
import com.drarito.app.mkvmp4.model.Conversion;
import com.drarito.app.mkvmp4.utility.FileManager;
import com.drarito.app.mkvmp4.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the queued conversions one after another on a worker thread, then stops itself.
 */
public class ConversionService extends Service {
	static final int NOTIFICATION_ID = 1;
	static final String CHANNEL = "conversions";
	/**
	 * Matches the input's "Duration: 00:01:30.50" and progress lines such as "time=00:00:45.25";
	 * group 1 tells the two apart.
	 */
	static final Pattern TIME = Pattern.compile("(Duration: |time=)(\\d+):(\\d\\d):(\\d\\d\\.\\d+)");

	static NotificationCompat.Builder notification;
	final Handler handler = new Handler();
	Thread worker;

	public static void setUpNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.conversion_status), NotificationManager.IMPORTANCE_LOW));
		}
		notification = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.conversion_status))
				.setOngoing(true);
		manager.notify(NOTIFICATION_ID, notification.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start while a worker is running adds nothing, because that worker's loop will reach
		// any newly queued entry.
		if (worker == null) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					Conversion c;
					while ((c = next()) != null) {
						convert(c);
					}
					// Checked again on the main thread, where conversions are queued.
					handler.post(new Runnable() {
						@Override
						public void run() {
							worker = null;
							if (next() != null) {
								onStartCommand(null, 0, 0);
							} else {
								stopSelf();
							}
						}
					});
				}
			});
			worker.start();
		}
		// The system does not recreate the service if it kills it.
		return START_NOT_STICKY;
	}

	static Conversion next() {
		for (Conversion c : ConversionsList.instance().conversion) {
			if (c.STATE == Conversion.QUEUED) {
				return c;
			}
		}
		return null;
	}

	void convert(Conversion c) {
		c.STATE = Conversion.CONVERTING;
		File out = new File(FileManager.getHOME() + c.CONVERTED_FILE_NAME);
		notify(c.CONVERTED_FILE_NAME, 0, true);
		try {
			// Copies the first non-picture video stream and any audio streams without re-encoding,
			// drops subtitles, and overwrites any existing output.
			Process p = Utility.ffmpeg("-y", "-nostdin", "-i", c.SELECTED_FILE_PATH, "-map", "0:V:0", "-map", "0:a?", "-c", "copy", "-sn", out.getPath());
			BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()));
			double duration = 0;
			String line;
			while ((line = output.readLine()) != null) {
				Matcher m = TIME.matcher(line);
				if (m.find()) {
					double seconds = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60 + Double.parseDouble(m.group(4));
					if (m.group(1).startsWith("D")) {
						duration = seconds;
					} else if (duration > 0) {
						// With a duration of 90.5 s, time=00:00:45.25 gives 45.25 * 100 / 90.5 =
						// 50%. Lines that come before the duration are skipped, and the value is
						// capped at 100.
						c.PERCENT = (int) Math.min(100, seconds * 100 / duration);
						notify(c.CONVERTED_FILE_NAME, c.PERCENT, true);
					}
				}
			}
			c.STATE = p.waitFor() == 0 ? Conversion.DONE : Conversion.FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			c.STATE = Conversion.FAILED;
		}
		if (c.STATE == Conversion.FAILED) {
			// A failed run leaves no partial file behind.
			out.delete();
		}
		notify(c.CONVERTED_FILE_NAME + (c.STATE == Conversion.DONE ? " done" : " failed"), 0, false);
	}

	void notify(String text, int percent, boolean ongoing) {
		// Ongoing calls show a 0 to 100 bar. The final call sets max 0, which removes the bar, and
		// makes the notification dismissible.
		notification.setContentText(text).setProgress(ongoing ? 100 : 0, percent, false).setOngoing(ongoing);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
