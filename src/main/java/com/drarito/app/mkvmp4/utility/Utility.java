/*
 * Wraps ffmpeg launches and small device queries. ffmpeg() puts the bundled executable's path
 * before the given arguments and merges the program's error stream into its output. That lets
 * getThumbnail and ConversionService.convert read all of its messages from one stream.
 */
package com.drarito.app.mkvmp4.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import org.bytedeco.javacpp.Loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utility {
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Free space of external storage, in MB.
	 */
	public static long getExternalAvailableSpace() {
		// Integer division rounds down: 52,428,799 free bytes give 49.
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() / (1024 * 1024);
	}

	/**
	 * Writes the video's first frame to thumbnail.jpg in the private folder; true when written.
	 */
	public static boolean getThumbnail(Context context, String path) {
		File out = new File(FileManager.getPrivateFolder(context) + "thumbnail.jpg");
		// Removing the old file first means the exists check below reflects only this run.
		out.delete();
		try {
			Process p = ffmpeg("-y", "-nostdin", "-i", path, "-map", "0:V:0", "-frames:v", "1", out.getPath());
			InputStream output = p.getInputStream();
			// Reads to the end before waiting, so ffmpeg cannot stall on a full output pipe.
			while (output.read() != -1) {
			}
			return p.waitFor() == 0 && out.exists();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Bitmap getThumbnailFromFile(String path) {
		// Returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Starts the bundled ffmpeg program with these arguments; its messages come on its input stream.
	 */
	public static Process ffmpeg(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(args));
		// JavaCPP's Loader extracts the bundled ffmpeg program and returns its path, which becomes
		// the command's first element.
		command.add(0, Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}
}
