package com.fenlatix.btslyricswallpaper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The player service the audio screens bind and drive. It plays the tracks of the playlist handed
 * over with setPlaylist in a MediaPlayer: an asset under the playlist folder, a file, a URL or a
 * live stream. Commands arrive as intents (getPlayAction() and its siblings); every change goes
 * out as a local broadcast. At a track's end it goes on by the playlist's repeat and shuffle
 * modes. While playing it runs in the foreground with the track's title in a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.fenlatix.btslyricswallpaper.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/** The playlist managers' broadcast extras. */
	private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String MANAGER_EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The playlist a manager read last, handed over from its worker thread before it broadcasts
	 * PLAYLIST_LOADED. Taken by the service that asked for it.
	 */
	private static volatile Playlist loadedPlaylist;

	/** Milliseconds into the track at which the next PLAY starts; used once, then back to 0. */
	public int startOffset;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText;
	private boolean autoResume = true;

	/** Waiting for a playlist manager: the playlist id and track asked for, and the receiver. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver managerReceiver;

	/**
	 * A fresh playlist was read from its file. A service waiting for it takes it when the manager's
	 * PLAYLIST_LOADED broadcast arrives.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A manager built the given expanded playlist. The screens hand it to the service with
	 * setPlaylist, so there is nothing to take here.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		// A later command wins over a playlist still being loaded for an earlier PLAY.
		cancelLoad();
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if ((playlistId == null) || ((playlist != null) && playlistId.equals(playlist.id)))
				play(index);
			else
				loadPlaylist(intent, playlistId, index);
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action)) {
			if ((playlist != null) && playlist.moveToNext(Playlist.TrackAdvance.MANUAL))
				startTrack();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if ((playlist != null) && playlist.moveToPrevious())
				startTrack();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		cancelLoad();
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list to play from; a track already playing plays on. May be null. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Whether a PLAY of the paused current track resumes it where it stopped. A screen turns it off
	 * before a PLAY that is to start the track over; each PLAY turns it on again.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return state;
	}

	/** A track is loaded in the player, so its position and duration can be read. */
	public boolean isPrepared() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track comes over the network. */
	public boolean isStreaming() {
		return (currentItem != null) && currentItem.isRemote();
	}

	/** In ms; -1 when there is no position. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when unknown, as for a live stream. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (isPrepared())
			player.seekTo(millis);
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The track playing or last played; null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	/**
	 * Plays the given track, or with -1 the first of the play order. The paused current track is
	 * resumed, and the playing one plays on, unless setAutoResume(false) came before.
	 */
	private void play(int index) {
		boolean resume = autoResume;
		autoResume = true;
		if ((playlist == null) || (playlist.size() == 0))
			return;
		if (index == -1) {
			playlist.setCurrentIndex(-1);
			playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
		}
		else if (resume && isPrepared() && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(playlist.getItem(index), currentItem)) {
			if (isPaused()) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		else
			playlist.setCurrentIndex(index);
		if (playlist.getCurrentIndex() != -1)
			startTrack();
	}

	/** Loads the playlist's current track into a new player; it starts once prepared. */
	private void startTrack() {
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		setNowPlayingText(!TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri);
		broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		player = new MediaPlayer();
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (currentItem.isAsset()) {
				String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			}
			else
				player.setDataSource(currentItem.uri);
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail(getString(R.string.audio_player_error_playing, nowPlayingText));
		}
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startOffset > 0)
			mp.seekTo(startOffset);
		startOffset = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if ((playlist != null) && playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC))
			startTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.audio_player_error_playing, nowPlayingText));
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
				.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	/** Stops, then reports: a screen shows the message in place of the title the stop blanks. */
	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	/**
	 * The track belongs to a playlist this service doesn't hold: the load intent makes its manager
	 * read it, the manager hands it over through onPlaylistLoaded and then broadcasts the outcome.
	 */
	private void loadPlaylist(Intent intent, String playlistId, int index) {
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String title = intent.getStringExtra(EXTRA_TITLE);
		if ((prefix == null) || (load == null)) {
			fail(getString(R.string.audio_player_error_playlist));
			return;
		}
		if (title != null)
			setNowPlayingText(title);
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				onPlaylistLoadEnded(result);
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(managerReceiver, filter);
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			cancelLoad();
			fail(getString(R.string.audio_player_error_playlist));
		}
	}

	private void onPlaylistLoadEnded(Intent result) {
		String action = result.getAction();
		// An ERROR from another request (a screen's save or expansion) leaves the wait on.
		if (action.endsWith("broadcast.ERROR")
				&& !String.valueOf(result.getStringExtra(MANAGER_EXTRA_STATUS)).endsWith("_LOADING"))
			return;
		String playlistId = pendingPlaylistId;
		int index = pendingTrackIndex;
		Playlist loaded = loadedPlaylist;
		cancelLoad();
		if (action.endsWith("broadcast.PLAYLIST_LOADED") && playlistId.equals(result.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))
				&& (loaded != null) && playlistId.equals(loaded.id)) {
			loadedPlaylist = null;
			setPlaylist(loaded);
			play(index);
		}
		else
			fail(getString(R.string.audio_player_error_playlist));
	}

	private void cancelLoad() {
		if (managerReceiver != null)
			broadcaster.unregisterReceiver(managerReceiver);
		managerReceiver = null;
		pendingPlaylistId = null;
	}

	private void releasePlayer() {
		if (player != null)
			player.release();
		player = null;
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// Between tracks (Preparing) the service stays in the foreground; paused, the notification
		// stays but may be swiped away.
		if (newState == PlaybackState.Playing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else if (newState != PlaybackState.Preparing)
			stopForeground(newState == PlaybackState.Stopped);
		broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	/**
	 * Shows the track's title; a tap opens the screen whose class name is the playlist id, telling
	 * it that it came from here.
	 */
	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true);
		if ((playlist != null) && (playlist.id != null)) {
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private static Intent broadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}
}
