/*
 * Shows a list of audio tracks with player controls and keeps both in step with two bound
 * services: AudioService plays the tracks and AudioCacheService keeps offline copies. The playlist
 * is either built straight from resource arrays or, when it is expandable, loaded or expanded by
 * Audio284656_PlaylistManager, which answers with local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers four receivers, and onStop undoes all of it. Once
 * connected, the service callbacks hand the playlist to AudioService and run any pending
 * auto-play. CacheSyncTask, started from syncCacheState, reconciles each row's cache record with
 * the files and the player; shuffle and repeat modes live in shared preferences and are read back
 * whenever needed.
 */
package com.quaririo.masteranburungkenari;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for its own control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into, through onItemClick and onCreateItemContextMenu.
 */
public class Audio284656 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Context menu groups; the ringtone groups also serve as permission request codes
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Every group here is added with the row's playlist position as its item id, so
	 * onContextItemSelected switches on the group id and reads the position back from getItemId.
	 */
	private static final int MENU_GROUP_PLAY_WITH_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_WITH_MEDIA_PLAYER = 14;
	private static final int MENU_GROUP_PLAY_WITH_EXOPLAYER = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
	/**
	 * Ids for showDialog and onCreateDialog. Showing DIALOG_PROGRESS makes onPrepareDialog start a
	 * lookup whose result later opens DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult to resume a
	 * held ringtone request. It does not clash with the menu group values 1 to 3, which double as
	 * runtime permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 86,400,000 ms is 24 hours; passed to loadPlaylist as the maximum age of the saved playlist,
	 * while a restored screen with track info in progress passes 0 instead.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Covers the gap between bindService and the connection callback, so onStart does not bind a
	 * second time and onStop still unbinds a connection that never completed.
	 */
	private boolean bindingPending = false;
	private boolean retainingConfig;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarSwatch;
	/**
	 * Stays -1 until onCreate fills it from AppUtils.getAppVariant; share text uses it to fetch
	 * the app name when a track yields no text.
	 */
	int stationIndex = -1;
	/**
	 * Mirrors the text last put in the title view and survives recreation; callers compare it with
	 * the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Together with pendingTrackIndex, holds the menu group and row while a permission dialog or
	 * the settings screen is open. -1 means nothing is held, and every exit path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private StreamType streamType = StreamType.STREAM;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int activeColor = -536870913;
	private CacheCallback serviceHolder;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text; saved from the live view in onSaveInstanceState and
	 * reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	/**
	 * Read and then flipped on each blinker tick, so successive ticks alternate between hiding and
	 * showing the time.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private Playlist playlist;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is inflated.
	 */
	private boolean progressStartPending;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private TextView titleText;
	/**
	 * True while the track info dialog is up; cleared by its OK and cancel handlers and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private CacheSyncTask cacheTask;
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1. Consumed by refreshAdapter
	 * or onServiceConnected, whichever runs with a bound service and a playlist.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	/**
	 * The track info fields are filled by fillStreamTrackInfo or showLocalTrackInfo, read by
	 * onPrepareDialog and written to the saved state, so an open dialog shows the same text after
	 * rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched; when non-null the progress dialog's prepare step
	 * starts a lookup for it, and it is parcelled into the saved state.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Compared with a live item's URI in isChangedFromLastHtml; when they are equal the metadata
	 * lookup is skipped and the dialog opens with an empty ResolvedTrack. Kept across recreation
	 * under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Receives the playback service; on connect it refreshes the controls, reconciles the two
	 * playlists and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; later steps still test audioService
			// for null before using it.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			// Needs audioService set, so it must follow the assignment; before this the controls
			// show the stopped state.
			refreshPlaybackUi();
			isDebugLogging();
			// A service paused on this same playlist gets the blinking time display back after
			// recreation.
			if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
				startTitleBlink();
			// When the service already holds a non-empty list that isSameAs ours, its instance is
			// adopted so its current index and state carry over. When it holds nothing or an empty
			// list, ours is handed to it. A different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(isAutoStartEnabled());
						isAutoStartEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(isAutoStartEnabled());
				}
				isAutoStartEnabled();
				// An explicit track request wins over autoPlayFirst; both are cleared so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			updateModeIcons();						// Do this after setting the playlists
			// syncCacheState reads both the playlist and the service state, so it runs after they
			// are settled.
			syncCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference and is nulled in
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio284656_cache.dat");
			// syncCacheState returns early while cacheService is null, so it can only do its work
			// after the assignment above.
			syncCacheState();
			isAutoStartEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// serviceHolder belongs to the cache connection and is dropped with it.
			serviceHolder = null;
			isAutoStartEnabled();
		}
	};

	// Toggles the current time text while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				// The flag is applied before it is flipped, so ticks alternate hidden and shown;
				// stopTitleBlink forces the view visible so blinking never ends hidden.
				currentTimeText.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reschedules itself only while isPlaying
	 * is true, so a pause or stop ends the loop, and a missing seek bar ends it too;
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar gets that value as is and the
					// label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				isDebugLogging();
			}
		}
	};

	/**
	 * Registered in onStart for the cache service's STATUS_CHANGE and LOADED broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoStartEnabled();
			// The rows show each track's cache state, so they are redrawn on every change. A
			// freshly loaded index is also reconciled with the playlist.
			if ("com.quaririo.masteranburungkenari.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				syncCacheState();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles the playlist manager's answers to LOAD, EXPAND and SAVE requests and its error
	 * reports.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares against the old list:
				// true when the service has no list or holds the one being replaced.
				boolean startPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes saved in preferences are copied over those of the fetched playlist, so
				// the user's current choice wins over what was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio284656_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();						// Do this after setting the playlists
					// Writes the adopted playlist back through the manager's SAVE action.
					savePlaylist();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isProgressEnabled();
					refreshPlaybackUi();
					isDebugLogging();
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
						startTitleBlink();
					isAutoStartEnabled();
				}
			} else if ("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load except that nothing is saved here, since expandPlaylist
				// already asks the manager to save after expanding; the refresh animation stops
				// even when no playlist arrived.
				boolean startPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio284656_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();						// Do this after setting the playlists
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isAutoStartEnabled();
				}
				stopRefreshAnimation();
			} else if ("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name; a name that is not a PlaylistStatus value
				// makes valueOf throw. Only ERROR_EXPANDING changes the screen, by stopping the
				// refresh animation.
				String status = intent.getStringExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaririo.masteranburungkenari.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.quaririo.masteranburungkenari.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs off the main thread, aligning each playlist item's cache record with its file on disk
	 * and with the player, and returns whether anything changed. syncCacheState sets activity
	 * before execute; onPostExecute redraws the rows on change.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio284656 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// keepCached decides whether downloaded files may stay pinned; autoDownload lets
				// queued items start downloading during this pass.
				boolean keepCached = CachePrefs.isKeepOffline();
				boolean autoDownload = CachePrefs.isAutoResume();
				if (activity.audioService != null) {
					boolean isActualPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list the current track is a placeholder;
					// isCurrentTrack is only used together with isActualPlaylist, so its value
					// does not matter then.
					AudioItem currentTrack = isActualPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked on every step, so a pass replaced by a newer
					// syncCacheState stops early.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentTrack);
							// Example: a pinned record whose file was deleted, or any pinned
							// record while keepCached is off, is unpinned and counts as a change.
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Unpin the item if its cached file can no longer be used
								if (cacheItem.downloaded) {
									if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								// Downloaded items are pinned if the file is usable, otherwise reset
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items are only started for cacheable, non-live tracks. A
								// record still marked PLAYING or STREAMING is set to STOPPED
								// unless it is the current track of the list the service holds.
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.kind.isLive())
										activity.cacheService.downloadItem(item.uri);
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isActualPlaylist || !isCurrentTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is copied from the player: streaming or
							// playing while playing, PAUSED while paused. Any other player state
							// skips the item without counting a change.
							if (isActualPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								} else {
									if (!activity.audioService.isPaused())
										continue;
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Unpin the item if its cached file can no longer be used
								if (cacheItem.downloaded) {
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.cacheService.setDownloaded(uri, false);
								}
								// Downloaded items are pinned if the file is usable, otherwise reset
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only for a pass that finished uncancelled with a change and while the list
			// view exists.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this screen's playlist, which
			// also rules out a missing service or playlist.
			if (!isServicePlayingPlaylist())
				return;
			if ("com.quaririo.masteranburungkenari.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.STATE");
				intent.getIntExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);

				// The STATE extra is an enum name; a missing or unknown name makes valueOf throw.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						// Preparing shows the pause button before sound starts and resets progress
						// to 0:00 for the new track.
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is cleared only when it is not already the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						isProgressEnabled();
						// refreshPlaybackUi restarts the one-second progress updater now that
						// isPlaying is true.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Rows show play and cache state, so every state change redraws them and resyncs
				// the cache records.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				syncCacheState();
			} else if ("com.quaririo.masteranburungkenari.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra defaults to 0 when missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.quaririo.masteranburungkenari.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else
					isDebugLogging();
			} else if ("com.quaririo.masteranburungkenari.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String status = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows no_track. Non-empty text while the service is
				// Stopped becomes an empty title unless the title already reads no_track.
				if (status == null || status.length() == 0)
					status = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					status = "";
				setTrackTitle(status);
			} else if ("com.quaririo.masteranburungkenari.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.quaririo.masteranburungkenari.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.ERROR_MESSAGE");
				// Error text replaces the title only when the extra is present.
				if (status != null)
					setTrackTitle(status);
			}
		}
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean isAutoStartEnabled() {
		return false;
	}

	private static boolean isProgressEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static String getEventAction() {
		return "audio_event";
	}

	/**
	 * Delegates to TimeFormatter; the progress paths use it for the label beside the seek bar.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Maps the three RingtoneManager types to their display names for toast messages. Any other
	 * value throws IllegalArgumentException; setAsRingtoneOrSound only passes the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved state keeps the text.
		// The view is looked up once and cached; onStop clears the cache.
		statusText = title;
		if (titleText == null)
			titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setText(title);
	}

	/**
	 * Looks the view up lazily and does nothing when the layout has no such view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Builds the share text. For title "Song", artist "A", no album and year "1999" it gives "Song
	 * (A, 1999)". Streams append their URI after a space. Without a title the URI alone is used.
	 * Whatever results is passed to the listening_to string; with neither the text is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only present parts go inside the parentheses, comma separated. Example: title
				// "Song", no artist, album "B", year "" gives "Song (B)"; with none of the three
				// no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				text = title;
				if (item.hasUri()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else {
				// Without a title only a non-empty URI is used.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * False without a bound cache service or for a null or empty name; otherwise the name is
	 * turned into a path by the cache service and checked for existence on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio284656_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker, with the "material" key, whether the parent screen can be
		// reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on return. An EXPANDED status triggers a new
		// expansion, SAVED reloads with the one-day age limit, and any other status leaves the
		// list as it is.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio284656_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on every start so a change made elsewhere applies when the user returns.
		streamType = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !bindingPending) {
			// bindingPending is set before bindService so a second onStart before the callback
			// does not bind again.
			bindingPending = true;
			Intent intent = new Intent("com.quaririo.masteranburungkenari.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);	// Establish a connection with the service
		}
		// The cache service stays bound while the screen is started, so the cache menu actions and
		// CacheSyncTask can reach it.
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.quaririo.masteranburungkenari.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so every start/stop pair registers exactly once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaririo.masteranburungkenari.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.quaririo.masteranburungkenari.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.quaririo.masteranburungkenari.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.quaririo.masteranburungkenari.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		// Before the service connects this shows the stopped look; onServiceConnected calls it
		// again with real data.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup and drops its item so nothing waits for a result after
		// destruction.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its rows and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; }
						})
						.create();
			}
			case DIALOG_PROGRESS: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the lookup and removes the
						// dialog, so the next showDialog builds it afresh.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return pd;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	private boolean isChangedFromLastHtml(String url) {
		// False for a null URI and for the URI stored in lastBadHtml; the progress dialog then
		// skips the metadata lookup.
		return url != null && !url.equals(lastBadHtml);
	}

	private void fillStreamTrackInfo(AudioItem item, ResolvedTrack resolvedTrack) {
		String shoutcastText;
		// Compared by reference with ResolvedTrack.empty(). With metadata the title gains two line
		// breaks and the display text, for example "Title", blank line, "Now playing". The stream
		// block lists online status, current and unique listeners, peak, maximum and bitrate, one
		// per line.
		if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = resolvedTrack.getDisplayText().length() > 0 ? item.title + newLine + newLine + resolvedTrack.getDisplayText() : item.title;
			shoutcastText = getString(resolvedTrack.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(resolvedTrack.currentListeners), Integer.valueOf(resolvedTrack.uniqueListeners))
					+ newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(resolvedTrack.peakListeners))
					+ newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(resolvedTrack.maxListeners))
					+ newLine + getString(R.string.metadata_bitrate, Integer.valueOf(resolvedTrack.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so onPrepareDialog hides those rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) {
		pendingTask = null;
		pendingTrackInfoItem = null;
		// The dialog work is posted to handler, which was created with the activity and so runs on
		// its thread, whichever thread delivers the result.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					fillStreamTrackInfo(item, resolvedTrack);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isChangedFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Null parts become empty strings, and onPrepareDialog hides rows whose text is empty.
	 */
	private void showLocalTrackInfo(AudioItem item, String artist, String album, String year) {
		removeDialog(DIALOG_PROGRESS);
		trackInfoTitle = item.title;
		trackInfoArtist = artist != null ? artist : "";
		trackInfoAlbum = album != null ? album : "";
		trackInfoYear = year != null ? year : "";
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	// The lookup task has delivered, so there is nothing left to cancel.
	void clearTrackInfoTask() {
		pendingTask = null;
	}

	// No item waits for track info any more.
	void clearPendingTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	// The new text starts at the top. onPrepareDialog fills the rows from the trackInfo fields.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	// Keeps the service's playlist state in line with a freshly loaded playlist
	private void syncServicePlaylist(Playlist freshPlaylist) {
		if (audioService != null && freshPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureRandom();
				// If the service list equals the current one, no index work is needed. Otherwise
				// the fresh list must be the same playlist as the service's, or nothing is handed
				// over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(freshPlaylist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the playing item.
					// Example: the service is at index 3 but its current item sits at 5 in the
					// fresh list; the item is searched for, first as an item then by URI, and 5 is
					// set.
					if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = freshPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = freshPlaylist.indexOfUri(currentItem.uri);
						} else
							currentIndex = -1;
					}
					if (freshPlaylist.isValidIndex(currentIndex))
						freshPlaylist.setCurrentIndex(currentIndex);
				}
				// The fresh list takes over the player state before it replaces the service's
				// list.
				freshPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(freshPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu. The ringtone entry also needs a phone radio, and the
		// playback entries need a real item.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasPhoneRadio())
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			if (item != null)
				addPlaybackMenuItems(menu, item, position);
		}
	}

	/**
	 * Adds the playback and cache groups, each only where its handler in onContextItemSelected
	 * acts on the track.
	 */
	private void addPlaybackMenuItems(ContextMenu menu, AudioItem item, int position) {
		// state stays null without a bound cache service; queued and downloading both count as a
		// download in progress.
		CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.uri).state : null;
		boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
		boolean cached = cacheService != null && cacheService.isCached(item.uri);
		// isCurrentTrack can only be true when the service holds this playlist, so audioService is
		// non-null wherever the checks below reach it through isCurrentTrack.
		boolean isCurrentTrack = isServicePlayingPlaylist() && playlist.isCurrentIndex(position);
		if (item.isCacheable() && !item.kind.isLive() && !cached && !downloading) {
			menu.add(MENU_GROUP_PLAY_WITH_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading)
			menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		// A local or cached copy is played, a remote one is streamed.
		if (!isCurrentTrack || !audioService.isPlaying()) {
			if (cached || !item.hasUri())
				menu.add(MENU_GROUP_PLAY_WITH_MEDIA_PLAYER, position, 0, R.string.audio_context_menu_play);
			else
				menu.add(MENU_GROUP_PLAY_WITH_EXOPLAYER, position, 0, R.string.audio_context_menu_stream);
		}
		if (isCurrentTrack && audioService.isPlaying())
			menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
		if (isCurrentTrack && !audioService.isStopped())
			menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
		// Restarting from the beginning is offered for the current track or for any downloaded
		// non-live track with saved progress held by the cache service.
		if (audioService != null && !item.kind.isLive() && (isCurrentTrack || (cacheService != null && cacheService.isDownloaded(item.uri))))
			menu.add(MENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_clear_play_position);
		if (cached)
			menu.add(MENU_GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items without an id belong to other menus and go to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId) {
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual lookup.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.kind.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound needs two grants in turn: system write-settings first, then
					// storage; each branch records the group and row so the flow can resume after
					// the grant.
					if (canWriteSettings())
						ensureStoragePermission(MENU_GROUP_RINGTONE, itemId);
					else
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
				}
				return true;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings())
						ensureStoragePermission(MENU_GROUP_NOTIFICATION, itemId);
					else
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemId);
				}
				return true;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings())
						ensureStoragePermission(MENU_GROUP_ALARM, itemId);
					else
						requestWriteSettingsPermission(MENU_GROUP_ALARM, itemId);
				}
				return true;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					// Get description of the selected track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);
							// When the item yields no text, the share falls back to the
							// listening_to string with the app name.
							if (listeningText.length() == 0)
								listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;
			case MENU_GROUP_PLAY_WITH_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
						// A fresh request code from IdGenerator keeps this PendingIntent distinct
						// from earlier ones, so it is not merged with another track's play
						// request.
						int requestCode = IdGenerator.next();
						Playlist tPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("com.quaririo.masteranburungkenari.audio.action.PLAY", null, this, AudioService.class);
						// The play request carries the row, the playlist id and the manager's
						// action prefix, so the service can act on it once the download finishes.
						playIntent.putExtra("com.quaririo.masteranburungkenari.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
						if (tPlaylist != null)
							playIntent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYLIST_ID", tPlaylist.id);
						playIntent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYLIST_MANAGER_PREFIX", Audio284656_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
							playIntent.putExtra("com.quaririo.masteranburungkenari.extra.TITLE", itemTitle);
						Intent loadIntent = Audio284656_PlaylistManager.createLoadIntent(this, "Audio284656_playlist.json");
						// The load intent reads the saved file, which only an expandable playlist has otherwise.
						savePlaylist();
						playIntent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent with the autoplay extras starts the service.
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							else {
								Intent intent = new Intent("com.quaririo.masteranburungkenari.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY", true);
								intent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							// Leaves the switch so the analytics calls at the end run; the error
							// toast below only runs when no PendingIntent was made.
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
						// Same as above without autoplay: the file is only fetched for offline
						// use.
						if (cacheService != null)
							cacheService.downloadItem(audioItem.uri);
						else {
							Intent intent = new Intent("com.quaririo.masteranburungkenari.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				return true;
			}
			case MENU_GROUP_PLAY_WITH_MEDIA_PLAYER:
			// Both groups take the same path; the label only tells the user whether a local copy
			// will be played or the track streamed.
			case MENU_GROUP_PLAY_WITH_EXOPLAYER: {
				playTrackAt(itemId);
				break;
			}
			case MENU_GROUP_PAUSE: {
				// Pause and stop reach the service only when it holds this playlist and the chosen
				// track is its current one.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// Autostart is turned off before the pause request so the service does not
					// resume on its own.
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				return true;
			}
			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				return true;
			}
			case MENU_GROUP_RESTART: {
				if (audioService != null && playlist != null) {
					boolean seekChanged = false;
					// For the current track of the service's list the player seeks to 0 and the
					// saved progress is cleared; for any other track only the cache service's
					// saved position is reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(itemId), 0);
						seekChanged = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						seekChanged = true;
					}
					// Rows show saved progress, so they are redrawn when a position was reset.
					if (seekChanged) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case MENU_GROUP_DELETE_FROM_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Bound service directly, otherwise a DELETE intent starts the cache
						// service.
						if (cacheService != null)
							cacheService.deleteItem(audioItem.uri);
						else {
							Intent intent = new Intent("com.quaririo.masteranburungkenari.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only through a break: a successful download-and-play or a play request.
		getEventAction();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here because onStart uses it to register the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio284656_activity_title);

		// Add the music controller
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// A stub that inflates nothing is hidden rather than left as a blank area.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Set the player control buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set the list view adapters
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not resize the list view itself, which lets the RecyclerView skip
		// relayout of its own bounds.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (stationIndex == -1)
			stationIndex = AppUtils.getAppVariant(this);

		// Get and set the saved instance state
		boolean needLoadPlaylist;
		// needLoadPlaylist ends up true when the dialog was showing or a lookup was pending; the
		// load then passes 0 instead of the one-day limit.
		if (savedInstanceState != null) {
			needLoadPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needLoadPlaylist;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				needLoadPlaylist = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			needLoadPlaylist = false;

		Intent intent = getIntent();
		if (intent != null) {
			// autoPlayTrack stays -1 unless the launching intent asks for a row.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Check to see if the playlist manager is loading the playlist
		if (!Audio284656_PlaylistManager.isLoading(this)) {
			// Expandable lists come from the playlist manager, answered by
			// PlaylistManagerReceiver. Otherwise the list is built here from the track resource
			// arrays with the saved modes and this class's name as id, and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio284656_track_types, R.array.Audio284656_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !needLoadPlaylist ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio284656/playlist_771152_633959_284656";
				Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio284656_track_files, R.array.Audio284656_track_titles, R.array.Audio284656_track_descriptions, R.array.Audio284656_track_types);
				trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy only a fresh start works out expandability again; a
			// restored screen keeps its saved value. A running expansion restarts the refresh
			// animation.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio284656_track_types, R.array.Audio284656_track_files);
			if (Audio284656_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Set the volume control stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add any ads
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply theme colors
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the bar with its icon, or removed when sharing is off.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable lists; an animation requested before it
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each info section has a heading, a divider line and a text view; all three are shown
		// when the field has text and hidden otherwise, and the title falls back to
		// track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(title);
				// Artist
				boolean found = trackInfoArtist != null && trackInfoArtist.length() > 0;
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (found) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				// Album
				found = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (found) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				// Year
				found = trackInfoYear != null && trackInfoYear.length() > 0;
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (found) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				// Shoutcast stream
				found = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (found) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				// Description
				found = trackInfoDescription != null && trackInfoDescription.length() > 0;
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (found) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the text just set has been laid
						// out, restoring the offset saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY); // restore the saved scroll position
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Picks the lookup by item kind: live items get stream metadata, assets are read
			// through a file descriptor, and other items go through LoadTrackTask. Without an item
			// the dialog is removed on the next loop turn.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.kind.isLive()) {
					if (isChangedFromLastHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.Callbacks() {
							@Override
							public void onMetadataLoaded(ResolvedTrack resolvedTrack) {
								showTrackInfo(item, resolvedTrack);
							}
						});
						task.setLoadCallback(new Audio284656_ResolveCallback(this, item));
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ResolvedTrack.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoTask.Callbacks listener = new TrackInfoTask.Callbacks() {
					@Override
					public void onTrackInfoLoaded(String title, String album, String artist, String year) {
						pendingTask = null;
						pendingTrackInfoItem = null;
						showLocalTrackInfo(item, artist, album, year);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					task.setFailureCallback(new Audio284656_TrackInfoFailure(this));
					pendingTask = task;
					try {
						String assetSource = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens the URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetSource : assetSource;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						// When the asset cannot be opened the lookup is dropped and the fallback
						// runnable is posted instead.
						pendingTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio284656_ItemInfoFallback(this, item));
						}
					}
					return;
				}
				LoadTrackTask task = new LoadTrackTask(new Audio284656_DetailsCallback(this, item));
				task.setFailureCallback(new Audio284656_TrackInfoFailure(this));
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int shuffleModeMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(shuffleModeMenuId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeMenuId;
				// Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
				switch (repeatMode) {
					case ONE_TRACK: repeatModeMenuId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatModeMenuId = R.id.repeat_mode_all; break;
					default: repeatModeMenuId = R.id.repeat_mode_off; break;
				}
				MenuItem subMenuItem = subMenu.findItem(repeatModeMenuId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				// Shuffle choices report unhandled, so the base class also sees the item after the
				// mode is applied.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat choices only count as handled when a playlist exists.
				handled = playlist != null;
				if (handled) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				handled = playlist != null;
				if (handled) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				handled = playlist != null;
				if (handled) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			}
			case R.id.share: {
				String listeningText = "";
				// The service's current track takes priority: listening_to with its title, then a
				// space and the URI. Without one, the playlist's current item is described by
				// buildListeningText; empty text falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						listeningText = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (listeningText.length() > 0)
							listeningText += " ";
						listeningText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0)
					listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the list is rebuilt.
				savePlaybackPosition();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll and play position each time the screen leaves the foreground.
		savePlaybackPosition();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so two saves do not run at once.
		if (playlistExpandable && !Audio284656_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending is unbound too, since bindService already registered the
		// connection.
		if (serviceBound || bindingPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again in the current
		// layout.
		titleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int titleColor) {
		// -1 means no swatch; otherwise the control bar takes the toolbar color.
		if (toolbarSwatch != -1) {
			this.toolbarSwatch = toolbarSwatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarSwatch);
		}
		applyThemeColors(titleColor);
	}

	private void applyThemeColors(int titleColor) {
		// -1 asks for the toolbar theme's primary text color. When the theme cannot be found,
		// accentColor keeps its previous value.
		if (titleColor == -1) {
			// Get the theme's primary text color
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = titleColor;
			}
		} else
			accentColor = titleColor;
		// Main controls and times use accentColor; the shuffle and repeat indicators use
		// activeColor, a secondary color derived from the accent when the theme is found.
		activeColor = accentColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(accentColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(accentColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(accentColor);
	}

	// Implementation of View.OnClickListener
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands the playlist to the service and asks for its current index, or 0 when
				// there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.quaririo.masteranburungkenari.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventAction();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service only when it holds this playlist; otherwise
				// only the local cursor moves and the rows are redrawn.
				if (isServicePlayingPlaylist()) {
					Intent svcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(svcIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(svcIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	// Implementation of PlaylistAdapter.ItemClickListener
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the menu groups passed to requestPermissions; only the first result is
		// checked, and the held request is cleared in every case.
		switch (requestCode) {
			case MENU_GROUP_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			} break;
			case MENU_GROUP_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			} break;
			case MENU_GROUP_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	private void ensureStoragePermission(int requestCode, int trackIndex) {
		// The request is recorded first so the dialog handlers and onRequestPermissionsResult can
		// read it.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the recorded group rather than the parameter, so the result
								// arrives under the same request code.
								ActivityCompat.requestPermissions(Audio284656.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
		} else {
			// With storage already granted the sound is set at once and the held request cleared.
			switch (requestCode) {
				case MENU_GROUP_RINGTONE:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen the grant is checked again; if granted, the held
		// request continues to the storage step, otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this app's package; the result
						// comes back to onActivityResult.
						intent.setData(Uri.parse("package:com.quaririo.masteranburungkenari"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is fully visible.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1)
				firstVisibleIndex = 0;
			// Activity.getPreferences(int) gives this activity's own file, separate from the named
			// file the no-argument getPreferences uses for the modes.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshAdapter() {
		if (trackList == null)
			return;
		// The adapter is created on first use and afterwards only given the new playlist, so the
		// list keeps its scroll state.
		if (trackList.getAdapter() == null)
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284656));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		syncCacheState();

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls back to the row stored by savePlaybackPosition.
			int firstVisibleIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleIndex);
		}

		// Start playing according to the autoPlayTrack and autoPlayFirst flags
		if (playlist != null && audioService != null) {
			// A requested track plays only when the service is stopped, or paused on another list.
			// The request is consumed either way. Without a bound service the flags stay for
			// onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrackAt(0);
			} else return;
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPreferences() {
		// Named file holding the shuffle and repeat modes.
		return getSharedPreferences("com.quaririo.masteranburungkenari.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPreferences();
		// getString returns the OFF default when nothing is stored, so the fallback chain below
		// runs only when no preferences object is returned. A stored name that is not a RepeatMode
		// makes valueOf throw.
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPreferences();
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.action.SAVE", null, this, Audio284656_PlaylistManager.class);
		intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME", "Audio284656_playlist.json");
		// The static current playlist is set before the service starts, so the SAVE action writes
		// this list.
		Audio284656_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts a CacheSyncTask pass over the playlist, replacing one still running, so the rows
	 * follow each track's cache state.
	 */
	private void syncCacheState() {
		if (cacheService == null)
			return;
		if (cacheTask != null)
			cacheTask.cancel(true);
		// Each pass gets its own task; the old one was cancelled above so only the newest pass can
		// redraw.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private boolean isServicePlayingPlaylist() {
		// True when the service holds this screen's playlist, whatever its player state.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the text only when none is shown or it reads
					// no_track.
					if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTitle());
					int currentTime = audioService.getPosition();
					String timeText;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int totalTime = audioService.getDuration();
					// -1 for the duration shows 0:00.
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
					seekBar.setProgress(0);
				// The listener is set again on each refresh; a user drag seeks only while the
				// service still holds this playlist, but the label follows either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar bar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without the service holding this list, everything shows the stopped look.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the service holds this playlist; every
		// other case shows play.
		boolean isServicePlayingPlaylist = playing && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (isServicePlayingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (isServicePlayingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	private void updateModeIcons() {
		// Both indicators follow the saved preferences, not the playlist objects.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			// SEQUENTIAL uses the muted active color, SHUFFLE the accent color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeColor;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String tip) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to shuffle reorders the local list at once.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when it holds different tracks from the local
			// list or there is no local list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (tip != null && tip.length() > 0)
			showToast(tip);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			// OFF uses the muted active color; ONE_TRACK and ALL_TRACKS use the accent color,
			// ONE_TRACK with its own icon.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeColor;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String tip) {
		// The mode goes to the service, the local playlist, the icon and preferences, in that
		// order, with an optional toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (tip != null && tip.length() > 0)
			showToast(tip);
	}

	private void playTrackAt(int index) {
		// The local index moves even when no service is bound, so the row shows as current.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			// The service gets this playlist and a play request for the row; autostart is turned
			// off first.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quaririo.masteranburungkenari.extra.TRACK_INDEX", index);
			startService(intent);
			// The title view is looked up again on the next update.
			titleText = null;
			// An unbound screen binds with the same intent so the connection callback refreshes
			// the controls; a bound one refreshes now.
			if (!serviceBound) {
				bindingPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else
				refreshPlaybackUi();
		}
	}

	private void startTitleBlink() {
		if (blinker != null)
			blinker.start();
	}

	private void stopTitleBlink() {
		// Stopping also forces the time visible so blinking never ends with it hidden.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String tip) {
		if (tip != null && tip.length() > 0) {
			// One Toast is kept and its text replaced, so a quick second tip reuses the same
			// toast.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(tip);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons go to the same listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no write-settings grant to ask for, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
		// Needs mounted external storage. Live streams are refused, and so are ringtones on
		// devices without a phone radio. Otherwise the item, the playlist folder and the sound
		// type go to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.kind.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.quaririo.masteranburungkenari.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.quaririo.masteranburungkenari.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.quaririo.masteranburungkenari.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio284656_PlaylistManager.class);
		// The manager's current playlist is seeded with an empty list carrying the saved modes,
		// the key and this class's name as id; the intent passes the track resource arrays and
		// asks for a save after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio284656/playlist_771152_633959_284656";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio284656_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284656_track_files);
		intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284656_track_titles);
		intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284656_track_descriptions);
		intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284656_track_types);
		intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME", "Audio284656_playlist.json");
		intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	private void loadPlaylist(long expirationMillis) {
		Intent intent = new Intent("com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.action.LOAD", null, this, Audio284656_PlaylistManager.class);
		intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME", "Audio284656_playlist.json");
		// The manager gets the file name and the maximum age; the answer comes back as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	private void startRefreshAnimation() {
		boolean pending;
		// Without the menu item only the request is recorded, and onCreateOptionsMenu starts the
		// animation later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else
			pending = true;
		progressStartPending = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressStartPending = false;
	}

	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
