/*
 * Stand-in for the file picker library's FilePickerActivity, which no registry here serves: it
 * lists the files and folders of EXTRA_START_PATH, opens a tapped folder, and returns a tapped
 * file as Uri.fromFile with RESULT_OK. The other extras are taken and not used.
 */
package com.nononsenseapps.filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FilePickerActivity extends ListActivity {
	public static final String EXTRA_ALLOW_MULTIPLE = "allow_multiple";
	public static final String EXTRA_ALLOW_CREATE_DIR = "allow_create_dir";
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_START_PATH = "start_path";
	public static final int MODE_FILE = 0;

	File folder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		open(new File(getIntent().getStringExtra(EXTRA_START_PATH)));
	}

	void open(File folder) {
		this.folder = folder;
		String[] names = folder.list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		setTitle(folder.getPath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File f = new File(folder, (String) list.getItemAtPosition(position));
		if (f.isDirectory()) {
			open(f);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
			finish();
		}
	}
}
