/*
 * Drives the converter screen through its real views and dialogs under Robolectric. setUp clears
 * the shared list, starts HomeActivity and copies a sample clip.mkv to external storage. The
 * helpers tap views and let the looper run, read dialog messages, choose a source, hand a file
 * straight to onActivityResult, and fill in the name dialog. The tests cover both pickers, the
 * preview, queuing, input errors and the storage permission flow.
 */
package com.drarito.app.mkvmp4.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarito.app.mkvmp4.AudioPlayerActivity;
import com.drarito.app.mkvmp4.HomeActivity;
import com.drarito.app.mkvmp4.R;
import com.drarito.app.mkvmp4.cache.ConversionsList;
import com.drarito.app.mkvmp4.db.MediaDB;
import com.drarito.app.mkvmp4.model.Conversion;
import com.drarito.app.mkvmp4.service.ConversionService;
import com.drarito.app.mkvmp4.utility.FileManager;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConverterFragmentTest {
	HomeActivity home;
	ConverterFragment fragment;
	File clip;

	@Before
	public void setUp() throws Exception {
		// The list is static and outlives each test, so it starts empty here.
		ConversionsList.instance().conversion.clear();
		home = Robolectric.setupActivity(HomeActivity.class);
		fragment = (ConverterFragment) home.getSupportFragmentManager().findFragmentByTag("converter");
		clip = new File(Environment.getExternalStorageDirectory(), "videos/clip.mkv");
		clip.getParentFile().mkdirs();
		// Puts a real file on emulated external storage for the pickers and path checks.
		Files.copy(getClass().getResourceAsStream("/clip.mkv"), clip.toPath());
	}

	void tap(View v) {
		v.performClick();
		// The 100 ms idle runs work that the click posts, such as showing a dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	String message() {
		// Reads the standard message view of the most recent dialog.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
	}

	ShadowActivity.IntentForResult select(int choice) {
		tap(home.findViewById(R.id.select));
		// choice is a button inside the select dialog; the method returns the request that was
		// started for a result.
		tap(ShadowDialog.getLatestDialog().findViewById(choice));
		return shadowOf(home).getNextStartedActivityForResult();
	}

	void pick(String path) {
		// Skips the pickers by delivering a file Uri under the fragment's own request code.
		fragment.onActivityResult(ConverterFragment.ACTION_FILE_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
	}

	Dialog queue(String name) {
		tap(home.findViewById(R.id.create));
		Dialog save = ShadowDialog.getLatestDialog();
		((TextView) save.findViewById(R.id.name)).setText(name);
		tap(save.findViewById(R.id.save));
		// Returned so a test can tell whether a later dialog replaced it.
		return save;
	}

	@Test
	public void picksFromGallery() {
		final String[] data = {clip.getPath()};
		// A fake "media" provider answers the gallery's content Uri from data[0].
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				// When data[0] is null, the cursor has only an _id column holding null; otherwise
				// it has the requested columns, filled with the path.
				MatrixCursor cursor = new MatrixCursor(data[0] == null ? new String[]{"_id"} : columns);
				cursor.addRow(data);
				return cursor;
			}
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		ShadowActivity.IntentForResult request = select(R.id.gallery);
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("video/*", request.intent.getType());
		Intent result = new Intent().setData(Uri.parse("content://media/video/1"));
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals("clip.mkv", text(home.getWindow().getDecorView(), R.id.path));
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) home.findViewById(R.id.img)).getDrawable();
		// The image view shows the very bitmap the fragment holds, 64 pixels wide.
		assertSame(fragment.video_screenshot, shown.getBitmap());
		assertEquals(64, shown.getBitmap().getWidth());

		// A null path and /sdcard/clip.mp4 both get the format error.
		for (String bad : new String[]{null, "/sdcard/clip.mp4"}) {
			data[0] = bad;
			shadowOf(home).receiveResult(select(R.id.gallery).intent, Activity.RESULT_OK, result);
			assertEquals("Invalid Video format!!!", message());
		}
		// The refused picks leave the earlier path in place.
		assertEquals(clip.getPath(), fragment.video_path);
	}

	@Test
	public void picksWithFileManager() {
		ShadowActivity.IntentForResult request = select(R.id.file_manager);
		// The picker opens at the root of external storage.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), request.intent.getStringExtra(FilePickerActivity.EXTRA_START_PATH));
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
		// Opens videos, then taps clip.mkv in it, which finishes the picker with that file's Uri.
		for (String name : new String[]{"videos", "clip.mkv"}) {
			ListView list = picker.getListView();
			for (int i = 0; i < list.getCount(); i++) {
				if (name.equals(list.getItemAtPosition(i))) {
					list.performItemClick(null, i, i);
				}
			}
		}
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Passes the picker's own result back to the home activity.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(clip.getPath(), fragment.video_path);
		assertEquals("clip.mkv", text(home.getWindow().getDecorView(), R.id.path));
	}

	@Test
	public void previewPlaysPickedVideo() {
		pick(clip.getPath());
		// Tapping the video view starts the player activity.
		tap(home.findViewById(R.id.video));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
		// The title is the file name without its extension.
		assertEquals("clip", player.getTitle().toString());
		// The player's only content child is its VideoView.
		ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(clip.getPath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void queuesNamedConversion() throws Exception {
		// Granting the permission up front skips the request.
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Ample free blocks keep the low-space warning from showing.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// An existing name.mp4 forces the numbered name checked below.
		new File(FileManager.getHOME() + "name.mp4").createNewFile();
		pick("/sdcard/name.mkv.mkv");
		tap(home.findViewById(R.id.create));
		// With a double extension, the suggested name drops only the last one.
		assertEquals("name.mkv", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.name));
		Dialog save = queue("name");
		Conversion c = ConversionsList.instance().conversion.get(0);
		// Saving as name collides with name.mp4, so (1) is inserted before the extension.
		assertEquals("name(1).mp4", c.CONVERTED_FILE_NAME);
		assertEquals("/sdcard/name.mkv.mkv", c.SELECTED_FILE_PATH);
		assertEquals("name.mkv.mkv", c.SELECTED_FILE_NAME);
		// The database row keyed by the conversion's ID holds the output name.
		Cursor row = new MediaDB(home).getReadableDatabase().rawQuery("SELECT MEDIA_FILE_PATH FROM media WHERE ID = ?", new String[]{"" + c.ID});
		row.moveToFirst();
		assertEquals("name(1).mp4", row.getString(0));
		assertEquals(ConversionService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		assertEquals("Converting ...", text(home.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
		// No newer dialog appeared after save, so no warning or error was shown.
		assertSame(save, ShadowDialog.getLatestDialog());
		// After two seconds the conversions list replaces the converter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(home.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ConversionsFragment);
	}

	@Test
	public void refusesMissingFileAndBadNames() {
		// Tapping Create with nothing picked prompts for a file.
		tap(home.findViewById(R.id.create));
		assertEquals(home.getString(R.string.select_file_prompt), message());
		pick(clip.getPath());
		queue("");
		assertEquals("Input a name!", message());
		// A name containing a slash is refused.
		queue("a/b");
		assertTrue(message().startsWith("Invalid name!"));
		// None of the refused attempts queued anything.
		assertTrue(ConversionsList.instance().conversion.isEmpty());
	}

	void answer(int... results) {
		// Answers the pending permission request, which is recorded as an activity started for a
		// result, with the given results for write storage.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	@Test
	public void deniedPermissionStartsNothingUntilGranted() {
		pick(clip.getPath());
		// An empty result, as when the request is cancelled, and a denial each leave the service
		// unstarted.
		for (int[] results : new int[][]{{}, {PackageManager.PERMISSION_DENIED}}) {
			queue("x");
			answer(results);
			assertNull(shadowOf(home).getNextStartedService());
		}
		assertEquals(home.getString(R.string.error_no_permissions), message());
		// With the rationale flag set, a later grant starts the service.
		shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		queue("y");
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals(ConversionService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void warnsUnderFiftyMegabytes() {
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Ten available blocks are far under 50 MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		pick(clip.getPath());
		queue("low");
		assertTrue(message().startsWith("You have little Free Space"));
	}
}
