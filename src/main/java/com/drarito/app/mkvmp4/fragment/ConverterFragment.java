/*
 * Lets the user pick a video, from the gallery or from a file picker, shows its name and
 * thumbnail, and then queues its conversion to an MP4 under a name the user chooses. The select
 * button opens selectVideoDialog, and the chosen file comes back through onActivityResult, which
 * fills video_path, display_name, name and the thumbnail. The create button runs createMP4, which
 * needs video_path to be set, and then createMp4Dialog. Saving there inserts a Media row, adds a
 * Conversion to the shared ConversionsList and calls startConversion. On API 23 and later,
 * startConversion may pause for a storage permission request, and onRequestPermissionsResult then
 * either resumes in convertInBackground or shows an error.
 */
package com.drarito.app.mkvmp4.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarito.app.mkvmp4.AudioPlayerActivity;
import com.drarito.app.mkvmp4.R;
import com.drarito.app.mkvmp4.cache.ConversionsList;
import com.drarito.app.mkvmp4.cache.HomeActivityContext;
import com.drarito.app.mkvmp4.db.MediaDB;
import com.drarito.app.mkvmp4.model.Conversion;
import com.drarito.app.mkvmp4.model.Media;
import com.drarito.app.mkvmp4.service.ConversionService;
import com.drarito.app.mkvmp4.utility.FileManager;
import com.drarito.app.mkvmp4.utility.Utility;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;

public class ConverterFragment extends Fragment {
	/**
	 * Request codes passed to startActivityForResult and requestPermissions, then matched in
	 * onActivityResult and onRequestPermissionsResult.
	 */
	static final int ACTION_SELECT_VIDEO = 1;
	static final int SELECT_VIDEO_CLIP_FILE_BROWSER = 2;
	static final int ACTION_FILE_CODE = 3;
	static final int REQUEST_CODE_PERMISSIONS = 19;

	/**
	 * video_path stays null until a valid file is chosen, and it gates both createMP4 and the
	 * preview click. name is display_name without its extension and serves as the default output
	 * name and the player title.
	 */
	String video_path = null;
	String file_name = "", name = "", display_name = "";
	MediaDB db = null;
	Typeface tf;
	ArrayList<Media> medias = null;
	String file_extension = null;

	/**
	 * video_screenshot holds the last selected file's thumbnail so onResume can restore it. The
	 * placeholder is shown instead while ConversionService is running.
	 */
	Bitmap video_screenshot = null, video_screenshot_not_available = null;
	/**
	 * Kept so that callbacks which run after onCreateView, such as onActivityResult, onResume and
	 * convertInBackground, can look up child views.
	 */
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_converter, container, false);
		this.view = view;
		db = new MediaDB(getActivity());
		tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font.ttf");
		FileManager.createDefaultFolder();
		// Read from a resource and used in both result branches as one of the two accepted
		// endings; the other is upper-case ".MKV".
		file_extension = getString(R.string.file_extension);
		video_screenshot_not_available = BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail_not_available);

		// Keeps the screen on for as long as this button is shown.
		view.findViewById(R.id.select).setKeepScreenOn(true);
		((Button) view.findViewById(R.id.select)).setTypeface(tf);
		((Button) view.findViewById(R.id.create)).setTypeface(tf);
		view.findViewById(R.id.select).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each button hides itself for a short delay posted on the main thread before
				// acting, which gives visible click feedback; the same pattern repeats in every
				// click handler here.
				v.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setVisibility(View.VISIBLE);
                        selectVideoDialog();
                    }
				}, 50);
			}
		});
		view.findViewById(R.id.create).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new Runnable() {
					@SuppressLint("InlinedApi") 
					@Override
					public void run() {
						v.setVisibility(View.VISIBLE);
						createMP4();
					}
				}, 50);
			}
		});
		view.findViewById(R.id.video).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setVisibility(View.VISIBLE);
						// Playback is only offered after a file has been selected; before that the
						// click does nothing.
						if(video_path != null) {
							 Intent i = new Intent(getActivity(), AudioPlayerActivity.class);
							 i.putExtra("url", video_path);
							 i.putExtra("title", name);
							 startActivity(i);
						}
					}
				}, 50);
			}
		});
		return view;
	}
	
	/**
	 * Returns a name, not a full path, that does not yet exist in FileManager.getHOME(). It adds
	 * "(n)" to the original choice, so "clip" with clip.mp4 and clip(1).mp4 present checks
	 * clip.mp4, then clip(1).mp4, then clip(2).mp4, and returns "clip(2).mp4".
	 */
	public String getFileName(String user_choice, String extension) {
		String file_name = user_choice;
		int count = 1;
		File f = new File(FileManager.getHOME() + file_name + extension);
		while(f.exists()) {
			file_name = user_choice + "(" + count + ")";
			count++;
			f = new File(FileManager.getHOME() + file_name + extension);
		}
		return file_name + extension;
	}
	
	/**
	 * Not cancelable, so only the cancel and save buttons close it. The name field starts with the
	 * selected file's base name.
	 */
	public void createMp4Dialog() {
		final Dialog d = new Dialog(getActivity());
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		d.setContentView(R.layout.dialog_save);
		d.setCancelable(false);
		// The layout params copy the window's attributes, stretch the width to the parent and are
		// applied once the dialog is shown.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		d.show();
		d.getWindow().setAttributes(lp);
		((TextView)d.findViewById(R.id.name)).setText(name);
		d.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setVisibility(View.VISIBLE);
						d.dismiss();
					}
				}, 100);
			}
		});
		d.findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setVisibility(View.VISIBLE);
						String FILE_NAME = ((TextView) d.findViewById(R.id.name)).getText().toString();
						// An empty name, or one containing '/' or '"', shows an alert and leaves
						// the dialog open so the name can be edited.
						if(FILE_NAME.length() != 0) {
							if(FILE_NAME.contains("/") ||  FILE_NAME.contains("\"") ) {
								show("Invalid name! . Cannot contain '/' or '\"' characters.");
							} else {
								// Makes the name unique, so an existing MP4 is never targeted by a
								// new conversion.
								FILE_NAME = getFileName(FILE_NAME, ".mp4");
	
								Media m = new Media();
								m.MEDIA_FILE_PATH = FILE_NAME;
	
								// The Media row is inserted first so that its generated ID can
								// become the Conversion ID; the long is narrowed to int.
								long ID = db.insertMedia(m);
	
								Conversion c = new Conversion();
								c.ID = (int)ID;
								c.SELECTED_FILE_PATH = video_path;
								c.SELECTED_FILE_NAME = display_name;
								c.CONVERTED_FILE_NAME = FILE_NAME;
	
								// The conversion is added to the shared singleton list before
								// startConversion. It stays queued even if the permission request
								// that follows is denied.
								ConversionsList.instance().conversion.add(c);
	
								startConversion();
	
								d.dismiss();
							}					
						} else {
							show("Input a name!");
						}
					}
				}, 100);
			}
		});
	}

    /**
     * Starts ConversionService only if it is not already running, so repeated conversions reuse
     * one service. Notification setup runs on every call.
     */
    public void convertInBackground() {
        if(!Utility.isServiceRunning(ConversionService.class, getActivity().getApplicationContext())) {
            Intent i = new Intent(getActivity(), ConversionService.class);
            getActivity().startService(i);
        }

        ConversionService.setUpNotifications(getActivity().getApplicationContext());

        Snackbar snack = Snackbar.make(view.findViewById(R.id.select), getString(R.string.conversion_status) + " ...",Snackbar.LENGTH_LONG);
        ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setGravity(Gravity.CENTER);
        snack.show();

        // After 2 seconds the conversions screen opens, but only if a home activity is registered
        // in HomeActivityContext at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(HomeActivityContext.instance().activity != null) {
                    HomeActivityContext.instance().activity.openConversions();
                }
            }
        }, 2000);

        long free_space = Utility.getExternalAvailableSpace();
        // The warning appears after the conversion has already been started; free_space is
        // compared in the units of the message, so below 50 MB triggers it.
        if(free_space < 50) {
            String warning = "You have little Free Space on your SD card. (" + free_space + " MB)\n\nApp will stop conversion once SD card is full.";
            show(warning);
        }
    }
	
	/**
	 * Offers cancel, gallery and file manager; each choice dismisses the dialog before moving on.
	 */
	public void selectVideoDialog() {
		final Dialog d = new Dialog(getActivity());
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_select);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		d.show();
		d.getWindow().setAttributes(lp);
		
		d.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
            	v.setVisibility(View.INVISIBLE);
            	new Handler().postDelayed(new Runnable() {
            		@Override
            		public void run() {
            			v.setVisibility(View.VISIBLE);
            			d.dismiss();
            		}
            	}, 100);
            }
		});

		d.findViewById(R.id.gallery).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
            	v.setVisibility(View.INVISIBLE);
            	new Handler().postDelayed(new Runnable() {
            		@Override
            		public void run() {
            			v.setVisibility(View.VISIBLE);
            			d.dismiss();
            			selectVideo();
            		}
            	}, 50);
            }
		});

		d.findViewById(R.id.file_manager).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
            	v.setVisibility(View.INVISIBLE);
            	new Handler().postDelayed(new Runnable() {
            		@Override
            		public void run() {
            			v.setVisibility(View.VISIBLE);
            			d.dismiss();
                        Intent i = new Intent(getActivity(), FilePickerActivity.class);
                        // The picker allows one file only, no folder creation, and starts at the
                        // external storage root. Its result returns to onActivityResult under
                        // ACTION_FILE_CODE.
                        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
                        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                        startActivityForResult(i, ACTION_FILE_CODE);
                    }
            	}, 50);
            }
		});	
	}
	
	public void selectVideo() {
	    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("video/*");
		startActivityForResult(i, ACTION_SELECT_VIDEO);
	}

	/**
	 * Refuses to open the save dialog until a file has been chosen.
	 */
	public void createMP4() {
		if(video_path == null) {
			show(getString(R.string.select_file_prompt));
		} else {
			createMp4Dialog();
		}
	}

	public void startConversion() {
		// Below API 23 the storage permission is granted at install time, so conversion starts at
		// once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int checkStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (checkStorage != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					// When a rationale is due, the message is shown before the permission is asked again.
					showNeedPermissionsMessage();
				}
				// The request is sent whether or not the rationale was shown. When permission is
				// missing, conversion continues only from onRequestPermissionsResult.
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS);
			} else {

				convertInBackground();
			}
		} else {

			convertInBackground();
		}
	}

	private void showNeedPermissionsMessage() {
		show(getString(R.string.error_no_permissions));
	}

	public void rateUs() {
		String url = getString(R.string.rate_us);		
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    startActivity(i);
	}
	
	public void moreApps() {
		String url = getString(R.string.more_apps);		
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    startActivity(i);
	}
	
	/**
	 * Shows a plain alert whose single "Okay" button only dismisses it.
	 */
	protected void show(String message) {
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
		.setMessage(message)
        .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        })
        .create();
		alertDialog.show();
	}

	/**
	 * Puts the selected name and thumbnail back into the views when the fragment returns to the
	 * foreground.
	 */
	public void onResume() {
		super.onResume();
		if(video_path != null) {
			((TextView) view.findViewById(R.id.path)).setText(display_name);
			if(video_screenshot != null) {
				((ImageView) view.findViewById(R.id.img)).setImageBitmap(video_screenshot);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gallery branch: looks up the file path through the MediaStore DATA column. videoPath
		// stays null if the cursor is null or empty or the column is absent, and that ends in the
		// invalid-format alert.
		if (requestCode == ACTION_SELECT_VIDEO && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedVideoPath = data.getData();
            String[] filePathColumn = {MediaStore.Video.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(selectedVideoPath, filePathColumn, null, null, null);
            String videoPath = null;
            if(cursor != null) {
            	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            	if(cursor.moveToFirst() && columnIndex >= 0) {
            		videoPath = cursor.getString(columnIndex);
            	}
            	cursor.close();
            }
            try {
            	// The extension match is case-sensitive: besides the resource extension, only
            	// exactly ".MKV" passes.
            	if(videoPath == null || (!videoPath.endsWith(file_extension) && !videoPath.endsWith(".MKV"))) {
            		show("Invalid Video format!!!");
            	} else {
            		this.video_path = videoPath;
            		// For "/sdcard/Movies/clip.MKV", display_name becomes "clip.MKV" and name
            		// becomes "clip".
            		this.display_name = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
            		// strip whichever accepted extension the file ends with
            		this.name = display_name.substring(0, display_name.endsWith(file_extension)
            				? display_name.length() - file_extension.length()
            				: display_name.length() - ".MKV".length());
            		((TextView) view.findViewById(R.id.path)).setText(
            				this.display_name);
            	    // A new thumbnail is extracted only while no conversion service is running. If
            	    // extraction fails, the previous image and video_screenshot are left as they
            	    // were.
            	    if(!Utility.isServiceRunning(ConversionService.class, getActivity().getApplicationContext())) {
            	    	boolean gotten = Utility.getThumbnail(getActivity(), this.video_path);
	            	    if(gotten) {
	            	    	// The thumbnail is read back from a fixed file in the private folder,
	            	    	// so each new extraction replaces the last one.
	            	    	String thumbnail_path = FileManager.getPrivateFolder(getActivity()) + "thumbnail.jpg";
	            	    	this.video_screenshot = Utility.getThumbnailFromFile(thumbnail_path);
	            	    	((ImageView) view.findViewById(R.id.img)).setImageBitmap(this.video_screenshot);
	            	    }
            	    } else {
            	    	this.video_screenshot = video_screenshot_not_available;
        		    	((ImageView) view.findViewById(R.id.img)).setImageBitmap(this.video_screenshot);
            	    }
            	}
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }
		
		// File picker branch: accepted only when the result is not flagged as a multiple
		// selection.
		if (requestCode == ACTION_FILE_CODE && resultCode == Activity.RESULT_OK && !data.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)) {
			String videoPath = Uri.decode(data.getData().toString());
			if (videoPath.contains("file://")) {
				videoPath = videoPath.replace("file://", "");
			}
			
            // No MediaStore lookup is needed here; the path goes straight to the same extension
            // check and thumbnail handling as the gallery branch.
            if(!videoPath.endsWith(file_extension) && !videoPath.endsWith(".MKV")) {
        		show("Invalid Video format!!!");
        	} else {
        		this.video_path = videoPath;
        		this.display_name = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
        		// strip whichever accepted extension the file ends with
        		this.name = display_name.substring(0, display_name.endsWith(file_extension)
        				? display_name.length() - file_extension.length()
        				: display_name.length() - ".MKV".length());
        		((TextView) view.findViewById(R.id.path)).setText(this.display_name);
        	    if(!Utility.isServiceRunning(ConversionService.class, getActivity().getApplicationContext())) {
        	    	boolean gotten = Utility.getThumbnail(getActivity(), this.video_path);
            	    if(gotten) {
            	    	String thumbnail_path = FileManager.getPrivateFolder(getActivity()) + "thumbnail.jpg";
            	    	this.video_screenshot = Utility.getThumbnailFromFile(thumbnail_path);
            	    	((ImageView) view.findViewById(R.id.img)).setImageBitmap(this.video_screenshot);
            	    }
        	    } else {
        	    	this.video_screenshot = video_screenshot_not_available;
    		    	((ImageView) view.findViewById(R.id.img)).setImageBitmap(this.video_screenshot);
        	    }
        	}
		}
	}

	/**
	 * Only REQUEST_CODE_PERMISSIONS is handled; any other request code is ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_PERMISSIONS: {
				// Every grant result must be PERMISSION_GRANTED. An empty result array means the
				// request was cancelled, so conversion does not start.
				boolean userAllowed = grantResults.length > 0;
				for (int i : grantResults) {
					userAllowed &= (i == PackageManager.PERMISSION_GRANTED);
				}

				if (userAllowed) {

					convertInBackground();
				} else {

					showNeedPermissionsMessage();
				}

				return;
			}
		}
	}
}
