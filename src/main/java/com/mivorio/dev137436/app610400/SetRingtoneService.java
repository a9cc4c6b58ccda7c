/*
 * Handles one ringtone request per intent on the IntentService worker thread. It picks the public
 * folder from the sound type, registers the file in the media store, copies the audio there, then
 * makes the new entry the default sound of that type. Success and failure each arrive as a
 * broadcast, so callers listen for RINGTONE_SET or ERROR instead of a return value.
 */
package com.mivorio.dev137436.app610400;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an episode's audio into the ringtone, notification or alarm folder of external storage
 * and sets it as that sound through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app610400.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.mivorio.dev137436.app610400.SetRingtoneService.AUDIO_FOLDER");
		// A missing type means ringtone. Alarm and notification pick their own folders, and any
		// other value falls back to the ringtone folder.
		final int type = intent.getIntExtra("com.mivorio.dev137436.app610400.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		try {
			// The copy keeps the last segment of the item's path; for example, "episodes/42.mp3"
			// gives "42.mp3".
			final String name = Uri.parse(item.file).getLastPathSegment();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			// For the three known types exactly one of these flags is true; for any other type all
			// three are false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			final Uri uri;
			final OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store writes the file into the folder.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				// Before Android 10 the folder is created if needed, and the row records the
				// file's absolute path.
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				final File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			}
			// The source is opened only after the media row and the target stream exist.
			final InputStream in = open(item, folder);
			try {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed even when reading or writing throws, and the exception
				// still reaches the catch below.
				in.close();
				out.close();
			}
			// The new media store entry, not the file path, becomes the default sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			final Intent done = new Intent("com.mivorio.dev137436.app610400.SetRingtoneService.RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra("com.mivorio.dev137436.app610400.SetRingtoneService.RINGTONE_TYPE", type);
			sendBroadcast(done);
		} catch (IOException | RuntimeException e) {
			// Runtime exceptions end here too, so a failure in any step produces an ERROR
			// broadcast that names the episode.
			e.printStackTrace();
			final Intent error = new Intent("com.mivorio.dev137436.app610400.SetRingtoneService.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
			sendBroadcast(error);
		}
	}

	/**
	 * The audio as the player reads it: an asset from the playlist's folder, a remote file from its
	 * URL, or a file on the device.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Asset names are joined to the folder, so folder "podcast" and file "ep1.mp3" open
		// "podcast/ep1.mp3". A null or empty folder uses the file name alone.
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.file : item.file);
		} else if (item.isStreamable()) {
			// Remote items are read over HTTP straight from their URL.
			return HttpUtils.openConnection(item.file, "audio/*", null, 10000, 10000).getInputStream();
		}
		// Anything else is taken as a path on the device.
		return new FileInputStream(item.file);
	}
}
