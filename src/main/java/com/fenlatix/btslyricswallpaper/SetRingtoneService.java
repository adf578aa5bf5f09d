/*
 * Each intent runs on the IntentService worker thread, one after another. The track is copied to
 * disk, described as ContentValues, any old MediaStore row for that path is removed, then a new
 * row is inserted and set as the default. An exception at any step, including a missing item,
 * skips the rest and turns into the ERROR broadcast. The broadcast is local to this app, and the
 * toast is posted to the main thread.
 */
package com.fenlatix.btslyricswallpaper;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService: copies a playlist track (an asset under the playlist folder, or a file) to the
 * public Ringtones, Notifications or Alarms directory, adds the copy to MediaStore as that kind of
 * sound and makes it the default for its RingtoneManager type. Broadcasts RINGTONE_SET, or ERROR
 * with the message, and shows the outcome in a toast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.fenlatix.btslyricswallpaper.SetRingtoneService.";

	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// An intent without a type sets the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent broadcast = new Intent();
		String text;
		try {
			File copy = copyTrack(item, folder, type);
			ContentValues values = soundValues(copy, item, type);
			// A copy set before is replaced, so the sound pickers list it once.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] { copy.getAbsolutePath() });
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null insert becomes an exception naming the copy's path, so the failure message
			// says which file.
			if (uri == null)
				throw new IOException(copy.getAbsolutePath());
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast.setAction(BROADCAST_RINGTONE_SET);
			// The title shown is the one stored: the track's title, or the file name when it has
			// none.
			text = getString(R.string.ringtone_set_done, values.getAsString(MediaStore.MediaColumns.TITLE));
		} catch (Exception e) {
			// getMessage may be null, and the text then carries whatever the string resource makes
			// of it.
			text = getString(R.string.ringtone_set_failed, e.getMessage());
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, text);
		}
		// Receivers must list CATEGORY_DEFAULT in their filter, since every category of the intent
		// has to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		final String toastText = text;
		// The worker thread has no looper for a toast and ends after this method, so the toast
		// goes to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The asset path is built as the screens build theirs: folder + "/" + uri, or the uri alone
	 * when the folder is null or empty.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
		} else {
			in = new FileInputStream(item.uri);
		}
		// Any type other than alarm or notification lands in Ringtones.
		File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
				? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		// The result is ignored: if the directory cannot be made, opening the output file throws
		// and the error path runs.
		dir.mkdirs();
		// Only the last segment of the uri is kept, so "songs/intro.mp3" becomes intro.mp3 and a
		// later copy with that name overwrites it.
		File copy = new File(dir, new File(item.uri).getName());
		OutputStream out = null;
		try {
			out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
		return copy;
	}

	private static ContentValues soundValues(File copy, AudioItem item, int type) {
		ContentValues values = new ContentValues();
		String name = copy.getName();
		values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
		// The extension is the text after the last dot, lowercased: "Intro.MP3" gives "mp3". A
		// name with no dot passes whole, and an unknown extension stores a null MIME type.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		// Exactly one of these three flags is true for the three known types, so the sound is
		// listed under only its own kind.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}
}
