/*
 * Gives the output folder on external storage and the app's private files folder, each with a
 * trailing slash so callers can append file names directly.
 */
package com.drarito.app.mkvmp4.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileManager {
	/**
	 * The folder on external storage where converted videos go.
	 */
	public static String getHOME() {
		return Environment.getExternalStorageDirectory().getPath() + "/MKV to MP4/";
	}

	public static void createDefaultFolder() {
		new File(getHOME()).mkdirs();
	}

	public static String getPrivateFolder(Context context) {
		return context.getFilesDir().getPath() + "/";
	}
}
