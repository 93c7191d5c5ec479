/*
 * Runs ConversionService for real on two queued entries and checks the outcome once the worker
 * ends. The first is a text file posing as bad.mkv and the second is the sample clip as good.mkv.
 * Because the bad entry comes first, the service must carry on after a failure.
 */
package com.drarito.app.mkvmp4.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.drarito.app.mkvmp4.cache.ConversionsList;
import com.drarito.app.mkvmp4.model.Conversion;
import com.drarito.app.mkvmp4.utility.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConversionServiceTest {
	Conversion queue(File input, String output) {
		Conversion c = new Conversion();
		c.SELECTED_FILE_PATH = input.getPath();
		c.CONVERTED_FILE_NAME = output;
		ConversionsList.instance().conversion.add(c);
		return c;
	}

	@Test
	public void convertsQueueAndFailsBadInput() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		File bad = new File(context.getFilesDir(), "bad.mkv"), good = new File(context.getFilesDir(), "good.mkv");
		Files.write(bad.toPath(), "not a video".getBytes());
		Files.copy(getClass().getResourceAsStream("/clip.mkv"), good.toPath());
		// convert writes into the output folder, so that folder must exist first.
		FileManager.createDefaultFolder();
		ConversionsList.instance().conversion.clear();
		Conversion failed = queue(bad, "bad.mp4"), done = queue(good, "good.mp4");

		// Sets the notification builder that convert's notify calls reuse.
		ConversionService.setUpNotifications(context);
		// startCommand calls onStartCommand, which starts the worker thread; flags are 0 and the
		// start ID is 1.
		ServiceController<ConversionService> service = Robolectric.buildService(ConversionService.class).create().startCommand(0, 1);
		// Waits up to 60 seconds for ffmpeg to finish both entries.
		service.get().worker.join(60000);
		// Runs the posted main-thread step, which clears the worker and, finding nothing queued,
		// stops the service.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Conversion.FAILED, failed.STATE);
		// No output is left for the failed entry.
		assertFalse(new File(FileManager.getHOME() + "bad.mp4").exists());
		assertEquals(Conversion.DONE, done.STATE);
		byte[] mp4 = Files.readAllBytes(new File(FileManager.getHOME() + "good.mp4").toPath());
		// Bytes 4 to 7 of an MP4 file name its first box, ftyp.
		assertEquals("ftyp", new String(mp4, 4, 4));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(ConversionService.NOTIFICATION_ID);
		// The last notification reports the last entry.
		assertEquals("good.mp4 done", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
