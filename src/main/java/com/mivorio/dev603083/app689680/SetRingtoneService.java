/*
 * Copies one track into the shared media store and makes it the device's default sound of the
 * requested type. onHandleIntent reads the item, its asset folder and the sound type from extras,
 * runs setSound, and answers with the RINGTONE_SET broadcast, or ERROR when an IOException or
 * SecurityException escapes. setSound first inserts a media store row whose flags match the type,
 * then streams the asset or network bytes into that row, and only then sets it as the default. The
 * row must exist before writing, because the output stream is opened on its uri.
 */
package com.mivorio.dev603083.app689680;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared storage and makes it the ringtone, notification sound or
 * alarm sound; answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev603083.app689680.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the track becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			setSound(item, folder, type);
			reply = new Intent(PREFIX + "RINGTONE_SET");
		} catch (IOException | SecurityException e) {
			reply = new Intent(PREFIX + "ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than alarm or notification goes to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The extension is the text after the last dot, lowercased: "bell.MP3" gives "mp3". A name
		// without a dot makes lastIndexOf return -1, so the whole name is looked up.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		// For each of the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From Q on the store places the file from the relative path; before that the absolute
		// path is given, so the folder must exist first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			String path = new File(dir, name).getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// Replace the entry of an earlier copy of the same file.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// insert returns null when the store refuses the row; nothing has been copied yet.
		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}

		// Asset uris are relative to the playlist's asset folder when one is given: folder "Birds"
		// and uri "a.mp3" open "Birds/a.mp3".
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		try {
			OutputStream out = getContentResolver().openOutputStream(uri);
			if (out == null) {
				throw new IOException("Cannot write " + uri);
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		// Reached only after the whole copy succeeded, so a failed copy never becomes the default
		// sound.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
