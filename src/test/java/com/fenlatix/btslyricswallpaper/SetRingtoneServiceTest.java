/*
 * Runs SetRingtoneService's onHandleIntent directly and checks three things: the local broadcasts
 * it sends, the MediaStore rows it inserts and the default sound the system reports afterwards.
 * Media is registered under the "media" authority and keeps every inserted row. Because a row's id
 * is its list position plus one, a test can trace a default sound's URI back to its row. The
 * @Before hook collects RINGTONE_SET and ERROR broadcasts into received in arrival order.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the service's action and extra names.
	 */
	private static final String P = "com.fenlatix.btslyricswallpaper.SetRingtoneService.";

	/** Stands in for the device's MediaStore: keeps each inserted row at index id - 1. */
	public static class Media extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		/**
		 * The returned id is the new list size, so the first insert gets id 1 and the row is found
		 * at rows.get(id - 1).
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		/**
		 * Query returns no cursor, so only the inserted values are checked.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void registerLikeTheScreens() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { received.add(intent); }
		}, filter);
	}

	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", "Audio425169/playlist_82");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// Calls onHandleIntent synchronously on a created instance instead of queueing the intent.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Runs the pending local broadcast deliveries so received is filled before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachTypeDefaultsToItsCopyOfTheTrack() throws Exception {
		// "media" is the authority of MediaStore's URIs, so the service's inserts land in this
		// provider.
		Media media = Robolectric.setupContentProvider(Media.class, "media");
		File track = new File(app.getCacheDir(), "tone.wav");
		// The bytes are not a real WAV; the test only checks that the copy matches them byte for
		// byte.
		byte[] bytes = "RIFF tone bytes".getBytes();
		Files.write(track.toPath(), bytes);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		for (int i = 0; i < 3; i++) {
			setSound(new AudioItem(track.getPath(), "Tone", null, AudioItem.TrackType.FILE), types[i]);
			// Each loop pass adds exactly one broadcast, so pass i reads the i-th received intent.
			assertEquals(P + "RINGTONE_SET", received.get(i).getAction());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
			for (int j = 0; j < 3; j++)
				assertEquals(i == j, row.getAsBoolean(flags[j]));
			File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			// The copy sits directly in the public directory that matches the sound type.
			assertEquals(Environment.getExternalStoragePublicDirectory(dirs[i]), copy.getParentFile());
			assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void missingAssetEndsInError() {
		// An ASSET item whose file does not exist under the folder that setSound passes in.
		setSound(new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
		assertEquals(P + "ERROR", received.get(0).getAction());
		// The error text must include the full asset path, folder + "/" + uri.
		assertTrue(received.get(0).getStringExtra(P + "ERROR_MESSAGE").contains("Audio425169/playlist_82/missing.wav"));
		// A failed copy leaves the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
