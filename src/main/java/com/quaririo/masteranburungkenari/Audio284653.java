/*
 * Shows one screen's playlist of audio tracks with player controls, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from the Audio284653 resource arrays or asks Audio284653_PlaylistManager to
 * load or expand it; the manager answers by local broadcast and hands the playlist over through
 * its static current playlist. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so service calls and UI updates from
 * broadcasts happen only while the screen is started. The playlist, audioService and cacheService
 * fields are shared by every handler, and CacheSyncTask reconciles each track's cache record with
 * the files on disk and the player's state. Shuffle and repeat modes are stored in shared
 * preferences, and the per-track context menu encodes the action in the group id and the track
 * index in the item id.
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

public class Audio284653 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text passed to setTrackTitle. Several handlers compare it with R.string.no_track to
	 * decide whether a new title may overwrite it, and it is saved and restored with the instance
	 * state.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate asks AppUtils for the variant; it is only used to look up the app
	 * name for the share text fallback.
	 */
	int appVariant = -1;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission prompt, or -1
	 * when none is pending. Every path out of the prompts resets it together with
	 * pendingTrackIndex.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index that goes with permissionRequestCode; onRequestPermissionsResult and
	 * onActivityResult read it back after the system prompt returns.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Root of the track-info dialog, inflated once in onCreateDialog(2) and read by
	 * onPrepareDialog and onSaveInstanceState to fill the rows and capture the scroll offset.
	 */
	private View trackInfoView;
	private int displayRotation = -1;
	/**
	 * Scroll offset of the track-info description, captured in onSaveInstanceState and applied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread
	 * and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private boolean cacheBound;
	/**
	 * At most one sync runs; startCacheSync cancels the previous task before starting the next,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean configChanging;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for while the refresh menu item did not exist
	 * yet; onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean refreshNeeded;
	private static boolean enabled = true;
	/**
	 * Requests playing track 0 once both the playlist and the player service are present; onCreate
	 * sets it false, so only autoPlayTrack can trigger autoplay from the launch intent.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. The first of
	 * onServiceConnected or refreshPlaylistAdapter that sees both playlist and service consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private StreamType playerType = StreamType.STREAM;
	private static String getEventName() {
        return "audio_event";
    }
	private TextView totalTimeView;
	/**
	 * A single Toast is kept so each showToast call replaces the text of the previous message.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Tint for the player buttons, texts and an indicator that is on; applyThemeColors overwrites
	 * it from the palette or toolbar theme.
	 */
	private int defaultTint = 0xDFFFFFFF;
	/**
	 * Tint for a shuffle or repeat indicator that is off; applyThemeColors derives it from
	 * defaultTint.
	 */
	private int activeTint = defaultTint;
	/**
	 * Set in onServiceConnected. Together with serviceBindPending it keeps onStart and playTrack
	 * from binding twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop; lets onStop unbind even when onServiceConnected
	 * never ran.
	 */
	private boolean serviceBindPending = false;
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
        // Called once the player binds. The UI is refreshed from the service first, then this
        // screen's playlist is reconciled with the service's, then any pending autoplay runs, and
        // finally indicators and cache records are refreshed.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder; audioService can come out null here, which
            // the later checks allow for.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Resuming the screen on a paused track of this playlist starts the blinking
            // current-time text.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
			// An idle service with no tracks receives this playlist without autostart. A service
			// already holding the same playlist is adopted, so this screen and the service share
			// one instance with one current index; a service holding a different playlist is left
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A specific track from the launch intent wins over the plain autoplay flag; both
				// are cleared once acted on, so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
            startCacheSync();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
	private AudioCacheService cacheService;
	/**
	 * Called when the cache service binds. It calls setCurrentFile with the shared index file and
	 * mergeAndDelete with this screen's own file, then reconciles the records with the current
	 * playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio284653_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            boundServiceRef = null;
        }
    };
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time text between visible and invisible. The blink starts when
	 * this playlist pauses, and stopProgressBlink stops it and leaves the text visible.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
	/**
	 * These four flags are all true here; onCreateItemContextMenu adds the sound and share entries
	 * only when they are set, and onContextItemSelected checks them again.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
	 */
	private boolean shareActionVisible = true;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private CacheCallback boundServiceRef;
	/**
	 * Runs off the main thread and reads the activity's playlist, audioService and cacheService
	 * fields directly, so activity must be set before execute, as startCacheSync does. The result
	 * is a Boolean saying whether any cache record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio284653 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // is then false.
            Playlist currentPlaylist = activity.playlist;
            boolean foundChange = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With keep-offline off, every saved or downloaded record is demoted, the same
                // as when its file is missing.
                boolean keepOfflineFiles = CachePrefs.isKeepOffline();
                // When set, tracks left QUEUED are sent to the downloader again on each sync.
                boolean autoDownload = CachePrefs.isAutoResume();
                if (activity.audioService != null) {
                    // Play-state updates apply only when the service's playlist is this one;
                    // otherwise the empty item makes every playingMatch false.
                    boolean currentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = currentPlaylistPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop stops at the next track once the task is cancelled, so a replaced
                    // sync gives up quickly.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUrl = track.uri;
                            boolean playingMatch = track.isSameTrack(currentTrack);
                            // Only tracks that already have a cache record are reconciled; a track
                            // without one gets nothing but the play-state update below.
                            if (activity.cacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                // A record marked downloaded whose file is missing, for example
                                // with an empty or null file name, is demoted to not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(keepOfflineFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(trackUrl, false);
                                        foundChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOfflineFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    foundChange = true;
                                }
                                // The checks below use the record as read at the top of this
                                // track's step.
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: with auto-resume on, a QUEUED podcast file that is
                                // cacheable and not live is queued again; a live stream is
                                // skipped.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.kind.isLive()) {
                                        activity.cacheService.downloadItem(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylistPlaying || !playingMatch)) {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    foundChange = true;
                                }
                            }
                            // The player's current track of this playlist mirrors the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the record as it is.
                            if (currentPlaylistPlaying && playingMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    foundChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    foundChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file and flag checks run; no record can
                    // be tied to playback.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUrl = track.uri;
                            if (activity.cacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    if (!(keepOfflineFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(trackUrl, false);
                                        foundChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOfflineFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    foundChange = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(foundChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw happens only when the task was not cancelled and something changed, so a
            // sync that finds nothing costs no list rebind.
            Boolean foundChange = (Boolean) result;
            if (!isCancelled() && foundChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	
	/**
	 * Registered in onStart for the cache status-change, downloaded, deleted, cancelled and loaded
	 * broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A freshly loaded index is reconciled again; every cache broadcast redraws the rows,
            // which show each track's cache state.
            if ("com.quaririo.masteranburungkenari.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * Replaces any running CacheSyncTask with a fresh one. Without a bound cache service there is
	 * nothing to reconcile.
	 */
	private void startCacheSync() {
		if (cacheService == null) return;
		if (cacheSyncTask != null) {
			// cancel(true) makes isCancelled true, so the running loop stops at the next track and
			// its onPostExecute does not run.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * A null or empty file name counts as missing, so such a record is demoted by CacheSyncTask.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * The playlist travels through the manager's static current playlist and only the file name
	 * goes in the intent, so setCurrentPlaylist must come before startService.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.action.SAVE", null, this,
                Audio284653_PlaylistManager.class);
        intent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME", "Audio284653_playlist.json");
        Audio284653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	
	/**
	 * Records the first fully visible row (0 when none is), plus the playlist's player state and
	 * current index, in this activity's own preferences; refreshPlaylistAdapter scrolls back to
	 * listIndex. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						AudioService.PlayerState playerState = playlist.playerState;
						editor.putString("playerState", playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * False when the player is not bound or there is no playlist; most playback controls and the
	 * service receiver act only when this is true.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isPlayingPlaylist = playlist.isSameAs(servicePlaylist);
		}
		return isPlayingPlaylist;
	}
	
	/**
	 * Below API 23 there is no separate grant, so it is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * The pending request is stored before the dialog. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles; Cancel, any other
	 * button or dismissing the dialog drops the request.
	 */
	private void requestWriteSettingsPermission(int reqCode, int trackIndex) {
		permissionRequestCode = reqCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.quaririo.masteranburungkenari"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Second stage of setting a sound: needs the storage permission. When it is missing, the
	 * pending code and index must stay set, because the permission result arrives later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void setAudioAsSound(int reqCode, int trackIndex) {
		permissionRequestCode = reqCode;
		pendingTrackIndex = trackIndex;
		boolean hasStoragePermission = true;
		String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
			hasStoragePermission = false;
		}
		if (!hasStoragePermission) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					storagePermission);
			// The rationale dialog only prompts when the user presses OK, passing the stored code
			// so onRequestPermissionsResult picks the matching sound type.
			if (shouldShowRationale) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio284653.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, reqCode);
			}
			return;
		}
		// With the permission held, codes 1, 2 and 3 map to ringtone, notification and alarm; any
		// other code does nothing, and the pending request is cleared in all cases.
		switch (reqCode) {
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * The same click listener serves OK and Cancel, so each caller tells them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist from the resource arrays. onCreate passes 0 when restoring
	 * track-info state.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent(
				"com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.action.LOAD", null, this,
				Audio284653_PlaylistManager.class);
		serviceIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME", "Audio284653_playlist.json");
		serviceIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}
	
	/**
	 * True only for a non-null string that differs from lastBadHtml; null gives false. It lets
	 * onPrepareDialog skip the stats lookup for the stream remembered there.
	 */
	private boolean differsFromLast(String html) {
		boolean differs = false;
		if (html != null && !html.equals(lastBadHtml)) {
			differs = true;
		}
		return differs;
	}
	
	/**
	 * Volatile, so a value written from another thread is seen by the next differsFromLast check;
	 * it is saved under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. onPrepareDialog(3) reads it to start the fetch, and
	 * onSaveInstanceState stores it as GettingTrackInfo so onCreate knows a fetch was running.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * True while the track-info dialog is meant to be open; onPrepareDialog fills the dialog only
	 * when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Track-info fields shown by dialog 2. A null or empty value hides that row's heading, rule
	 * and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Presents a live stream's info. The work is posted to the main thread, where it closes the
	 * progress dialog, builds the title and listener block and opens dialog 2, whose contents
	 * onPrepareDialog fills in. With no stats only the title is shown and the listener block stays
	 * empty.
	 */
	void showTrackInfo(final AudioItem source, final ResolvedTrack stats) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String nl = System.getProperty("line.separator");
					if (stats == null || stats == ResolvedTrack.empty()) {
						StringBuilder title = new StringBuilder(source.title);
						trackTitle = title.toString();
						trackShoutcast = "";
					} else {
						StringBuilder title = new StringBuilder(source.title);
						// Example: title "Radio" and display text "Now: Song" give "Radio", two
						// line breaks, then "Now: Song"; an empty display text leaves just
						// "Radio".
						if (stats.getDisplayText().length() > 0) {
							title.append(nl);
							title.append(nl);
							title.append(stats.getDisplayText());
						}
						trackTitle = title.toString();
						StringBuilder shoutcast = new StringBuilder();
						// A nonzero server status counts as online.
						shoutcast.append(getString(stats.serverStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						shoutcast.append(nl);
						shoutcast.append(getString(R.string.metadata_current_listeners,
								Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)));
						shoutcast.append(nl);
						shoutcast.append(getString(R.string.metadata_peak_listeners,
								Integer.valueOf(stats.peakListeners)));
						shoutcast.append(nl);
						shoutcast.append(getString(R.string.metadata_max_listeners,
								Integer.valueOf(stats.maxListeners)));
						shoutcast.append(nl);
						shoutcast.append(getString(R.string.metadata_bitrate,
								Integer.valueOf(stats.bitrate)));
						trackShoutcast = shoutcast.toString();
					}
					// Stream info has no artist, album or year, so those rows are hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = source.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLast(source.uri);
				}
			});
		}
	}

	/** The lookup task is done: a later cancel of dialog 3 has nothing to stop. */
	void clearTrackInfoTask() {
		infoTask = null;
	}

	/** New track-info text starts scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** No item waits for track info any more, so none is saved as GettingTrackInfo. */
	void clearPendingTrackInfoItem() {
		pendingInfoItem = null;
	}
	/**
	 * The off state (SEQUENTIAL) uses activeTint, which applyThemeColors derives through
	 * getSecondaryColor, and the on state uses defaultTint. Unknown modes draw as off.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * Applies the mode to both this playlist and the service's, updates the indicator and stores
	 * the mode under PLAYLIST_MODE. The service's playlist is shuffled only when it does not hold
	 * the same tracks as this one. The toast shows only for a non-empty message; the options menu
	 * passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean samePlaylist = playlist == null ? false : servicePlaylist.hasSameTracks(playlist);
				if (!samePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in activeTint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in defaultTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				// This filter replaces the one set just before, so ALL_TRACKS is drawn in
				// defaultTint.
				indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * With preferences available the stored name defaults to OFF, so the playlist and service
	 * fallbacks apply only when getPrefs returns null. A stored name that is not a RepeatMode
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
			String prefValue = prefs.getString("REPEAT_MODE", defaultMode.name());
			mode = Playlist.RepeatMode.valueOf(prefValue);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
			String prefValue = prefs.getString("PLAYLIST_MODE", defaultMode.name());
			mode = Playlist.ShuffleMode.valueOf(prefValue);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * The service gets the mode first, then this playlist, the indicator and the REPEAT_MODE
	 * preference, so a later loadRepeatMode returns this value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Hands a freshly loaded or expanded playlist to the player. A service with no playlist just
	 * receives it. A service already holding a playlist keeps playing when the new one matches by
	 * isSameAs, and gets the player's current track and state carried over; a service playing some
	 * other playlist is left alone.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureRandom();
				// When the service still holds the old playlist by isEqualTo, the index carry-over
				// is skipped and only the player state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played. Otherwise the playing item is looked up in the new playlist, first
					// as the same item and then by URI; example: index -1 and a playing item with
					// URI b.mp3 found at position 5 make 5 current.
					if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index the new playlist cannot hold, such as -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Builds the adapter on first use with this activity as click and context-menu listener, or
	 * swaps the playlist into the existing one. It then resyncs cache records, scrolls to the
	 * saved row and consumes any pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
		if (currentAdapter == null) {
			PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio284653);
			recyclerView.setAdapter(newAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay starts only when the player is stopped, or paused on a different playlist, so
		// relaunching the screen does not interrupt this playlist's playback; the pending request
		// is dropped either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so later comparisons still see the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service's
	 * playlist is this one.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isCurrentlyPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentlyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentlyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void stopProgressBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Title "Song", album "Album", year "1999" and no artist give "Song (Album, 1999)", and a web
	 * URI is appended after a space. With no title only the URI is used. The result is wrapped in
	 * R.string.listening_to, or empty when there is neither.
	 */
	private String buildListeningText(AudioItem item) {
		StringBuilder sb = new StringBuilder();
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					sb.append(title);
					sb.append(" (");
					// With all three present the order is album, artist, year, as in "Song (Album,
					// Artist, 1999)"; only an artist gives "Song (Artist)".
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ");
							sb.append(artist);
						}
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
				} else {
					sb.append(title);
				}
				if (item.hasUri()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.uri);
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					sb.append(item.uri);
				}
			}
		}
		return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
	}
	
	/**
	 * Each failed precondition shows its own toast: external storage must be mounted, a playlist
	 * must exist, the index must be valid and the track must not be live. A ringtone also needs
	 * telephony, while notification and alarm sounds do not. SetRingtoneService receives the item,
	 * the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.kind.isLive()) {
						if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.quaririo.masteranburungkenari.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.quaririo.masteranburungkenari.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra("com.quaririo.masteranburungkenari.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(type);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String msg = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			msg = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			msg = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			msg = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return msg;
	}
	
	/**
	 * Builds an empty playlist shell with key, id and current modes, and parks it in the manager's
	 * static slot. The manager then fills it from the four resource arrays and saves it, and
	 * answers with PLAYLIST_EXPANDED or ERROR; both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio284653_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio284653/playlist_771152_633959_284653";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.id = getClass().getName();
		Playlist playlistToExpand = expander.build();
		Audio284653_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		int filesResId = R.array.Audio284653_track_files;
		serviceIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILES_RES_ID",
				filesResId);
		int titlesResId = R.array.Audio284653_track_titles;
		serviceIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.TITLES_RES_ID",
				titlesResId);
		int descriptionsResId = R.array.Audio284653_track_descriptions;
		serviceIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				descriptionsResId);
		int typesResId = R.array.Audio284653_track_types;
		serviceIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				typesResId);
		serviceIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME", "Audio284653_playlist.json");
		serviceIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * This named file holds the shuffle and repeat modes; the list position lives in
	 * getPreferences, which is separate per activity class.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.quaririo.masteranburungkenari.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * A palette color of -1 means none: defaultTint then comes from the toolbar theme's primary
	 * text color, or stays as it was without a toolbar theme. activeTint is derived from
	 * defaultTint through getSecondaryColor when a toolbar theme exists, otherwise it equals
	 * defaultTint.
	 */
	private void applyThemeColors(int paletteColor) {
		if (paletteColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			defaultTint = paletteColor;
		}
		activeTint = defaultTint;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(defaultTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(defaultTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(defaultTint);
		}
	}
	
	/**
	 * Makes the track current in this playlist, hands the playlist to the service and sends a play
	 * intent with the index. Nothing is sent when the adapter has no item at that index or the
	 * player is not bound. Clearing trackTitleView makes refreshPlaybackUi take the title from the
	 * service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = adapter != null
				? adapter.getItem(trackIndex) : null;
		if (clickedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.quaririo.masteranburungkenari.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// While unbound the same play intent is used to bind, and onServiceConnected refreshes
			// the UI once connected.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * A device without a TelephonyManager counts as having a phone; only a reported
	 * PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasPhone() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = true;
		if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}
	
	/**
	 * Without the menu item yet, progressPending remembers the request and onCreateOptionsMenu
	 * shows the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean keepRotating = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			keepRotating = false;
		}
		this.progressPending = keepRotating;
	}
	
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		this.progressPending = false;
	}
	
	/**
	 * Rebuilds the player bar from the service. The seek bar is looked up afresh each time;
	 * without it nothing is updated. When this playlist is not the one in the service, the bar is
	 * reset to zero with the no-track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is rewritten from the service only when no title view is cached or
					// the status is empty or the no-track text, so an error or now-playing text
					// set by the receiver stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int currentPos = audioService.getPosition();
					String time;
					// A position of -1 means unknown and shows as 0 at 0:00.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						time = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);
					// While playing, progressUpdater takes over the per-second updates.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress,
                            boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is playing;
                        // the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) { }
                });
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopProgressBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Updates the position once per second and reschedules itself only while playing, so pause or
	 * stop ends the chain. onStop sets seekBar to null, which also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						String time = TimeFormatter.format(currentPos);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quaririo.masteranburungkenari.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaririo.masteranburungkenari.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
	
	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
	 * started from another screen does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
            	return; 
            }
            if ("com.quaririo.masteranburungkenari.broadcast.STATE_CHANGED".equals(action) ) {
            	String extra = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.STATE");
            	intent.getIntExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
            	// The STATE extra must name a PlayerState constant; valueOf throws for any other
            	// name, and for null.
            	AudioService.PlayerState st = AudioService.PlayerState.valueOf(extra);
            	switch (st) {
            	// Preparing shows the new title, switches to the pause button and resets progress
            	// to 0:00 before the track starts.
            	case Preparing:
            		if (audioService != null) {
            			setTrackTitle(audioService.getTitle());
            		}
            		updatePlayPauseButtons(true);
                    stopProgressBlink();
                    if (seekBar != null) {
            			seekBar.setProgress(0);
            		}
            		setCurrentTimeText("0:00");
                    break;
                case Playing:
                	refreshPlaybackUi();
                	updatePlayPauseButtons(true);
                    stopProgressBlink();
                    break;
                // Paused keeps the position and blinks the current time until playback resumes or
                // stops.
                case Paused:
                	updatePlayPauseButtons(false);
                    if (blinkController != null) {
                    	blinkController.start();
                    }
                    break;
                // Stopped resets progress and blanks the title, keeping the no-track text if it is
                // already shown.
                case Stopped:
                	if (seekBar == null) {
        				seekBar = (SeekBar) findViewById(R.id.seekbar);
        			}
        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}
        			setCurrentTimeText("0:00");
        			updatePlayPauseButtons(false);
                    stopProgressBlink();
                    if (statusText != null
        					&& !statusText.equals(getString(R.string.no_track))) {
        				setTrackTitle("");
        			}
                    break;
                default:
                	break;
                }
            	// Every state change redraws the list and re-syncs the cache records, so row state
            	// follows the player.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.quaririo.masteranburungkenari.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
            		int position = intent.getIntExtra("com.quaririo.masteranburungkenari.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(position);
            		String positionText = TimeFormatter.format(position);
            		setCurrentTimeText(positionText);
            	}
            } else if ("com.quaririo.masteranburungkenari.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String text = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.NOW_PLAYING_TEXT");
            	if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlayerState st = audioService.getState();
						if (st == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
            	setTrackTitle(text);
            } else if (!"com.quaririo.masteranburungkenari.broadcast.TRACK_CHANGED".equals(action)
            		&& "com.quaririo.masteranburungkenari.broadcast.ERROR".equals(action)) {
            	String errorMessage = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		setTrackTitle(errorMessage);
            	}
            }
        }
    }
	
	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
	 * playlist, reapply the stored modes, sync it to the player and refresh the list; NOT_LOADED
	 * falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean shouldResumePlaying = true;
            String action = intent.getAction();
        	if ("com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { 
                shouldResumePlaying = true;
				// The playlist is pushed to the service again only when the service is bound and
				// holds no playlist or this same one.
				if (audioService == null) {
					shouldResumePlaying = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
						shouldResumePlaying = false;
					}
				}
				Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio284653_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the current state as it is.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A loaded playlist is written back through the manager; the expanded branch
					// skips this because expansion already asked the manager to save.
					savePlaylist();
					if (shouldResumePlaying) {
						// shouldResumePlaying can only be true when audioService was not null
						// above.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
            } else if ("com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { 
                expandPlaylist();
            } else if ("com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { 
                shouldResumePlaying = true;
				if (audioService == null) {
					shouldResumePlaying = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
						shouldResumePlaying = false;
					}
				}
				Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio284653_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (shouldResumePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager hands back no playlist.
				stopRefreshAnimation();
            } else if ("com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { 
            } else if ("com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.ERROR".equals(action)) { 
            	String statusStr = intent.getStringExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_SAVING:
						break;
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

	/**
	 * Player bar buttons. Play hands this playlist to the service and starts at its current index,
	 * or 0 without a playlist. Prev and next go through the service when it plays this playlist;
	 * otherwise they only move this playlist's current index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.quaririo.masteranburungkenari.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Shuffle toggles between the two modes based on the stored one; repeat cycles OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode prevMode = loadShuffleMode();
				if (prevMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
				}
				break;
			default:
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio284653_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * A primary color of -1 leaves the control bar's background; the accent is always passed on,
	 * and applyThemeColors treats -1 as no palette color.
	 */
	@Override
	protected void onToolbarSwatchReady(int normalPrimary, int contrastingAccent) {
		if (normalPrimary != -1) {
			toolbarColor = normalPrimary;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contrastingAccent);
	}

	/**
	 * Wires the controls and the list, restores track-info and menu state from the bundle, then
	 * gets the playlist: directly from the resource arrays when it is not expandable, or through
	 * the playlist manager when it is. A manager already loading or expanding is not asked again;
	 * its broadcast will deliver the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio284653_activity_title);
		// setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout.
		// onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View musicControls = controlsStub.inflate();
			if (musicControls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setOnClickListener(this);
		}
		ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setOnClickListener(this);
		}
		// The layout must contain the list, since it is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appVariant == -1) {
			appVariant = AppUtils.getAppVariant(this);
		}
		boolean hasSavedState = false;
		// Keys must match those written in onSaveInstanceState. A saved GettingTrackInfo item
		// means a track-info fetch was running when the state was saved.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				hasSavedState = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio284653_PlaylistManager.isLoadingOrExpanding(this)) {
			int binderTypesResId = R.array.Audio284653_track_types;
			int binderFilesResId = R.array.Audio284653_track_files;
			playlistExpandable = Playlist.isExpandable(this,
					binderTypesResId,
					binderFilesResId);
			// Restoring an open or pending track-info dialog passes 0 as the maximum age; any
			// other start passes the longer age.
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = 86400000;
				if (showingTrackInfo || hasSavedState) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built here from the four resource arrays, with no
				// manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio284653/playlist_771152_633959_284653";
				int filesResId = R.array.Audio284653_track_files;
				int titlesResId = R.array.Audio284653_track_titles;
				int descriptionsResId = R.array.Audio284653_track_descriptions;
				int typesResId = R.array.Audio284653_track_types;
				expander = expander.withTracks(this,
						filesResId, titlesResId,
						descriptionsResId, typesResId);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After a restore the bundle already supplied refreshNeeded and playlistExpandable, so
			// they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				int binderTypesResId = R.array.Audio284653_track_types;
				int binderFilesResId = R.array.Audio284653_track_files;
				playlistExpandable = Playlist.isExpandable(this,
						binderTypesResId,
						binderFilesResId);
				refreshNeeded = playlistExpandable;
			}
			if (Audio284653_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) { return; }
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id carries the track index and the group id the action, as set in
	 * onCreateItemContextMenu. Groups 1 to 3 first need the write-settings permission, then
	 * storage; other groups act directly, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setAudioAsSound(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAudioAsSound(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAudioAsSound(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Share sends the track's listening text, or the app name in the same phrase when the
			// track has no title or URI.
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);
							if (listeningText.length() == 0) {
								String appName = AppUtils.getAppName(this, appVariant);
								listeningText = getString(R.string.listening_to,
										appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Track info only records the item and opens the progress dialog; onPrepareDialog(3)
			// starts the actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.kind.isLive();
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download and play: a play intent for this track is wrapped in a PendingIntent that
			// the cache service fires after the download. Each PendingIntent gets a fresh request
			// code from IdGenerator, so one for another track is not reused. The playlist load
			// intent goes along so the player can reload the playlist.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String streamTitle = audioItem.title;
						Intent intent = new Intent("com.quaririo.masteranburungkenari.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.quaririo.masteranburungkenari.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYLIST_MANAGER_PREFIX",
								Audio284653_PlaylistManager.getPrefix());
						if (streamTitle != null && !streamTitle.isEmpty()) {
							intent.putExtra("com.quaririo.masteranburungkenari.extra.TITLE", streamTitle);
						}
						Intent loadIntent = Audio284653_PlaylistManager
								.createLoadIntent(this,
								"Audio284653_playlist.json");
						intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent serviceIntent = new Intent(
										"com.quaririo.masteranburungkenari.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI",
										audioItem.uri);
								serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only; the unbound path sends the same intent with autoplay off.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent(
									"com.quaririo.masteranburungkenari.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI",
									audioItem.uri);
							serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; otherwise nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Play and stream both go through playTrack.
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the current track of this playlist while the service
			// holds it; the start position and autostart are reset first.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			// The current track is rewound in the player and its cached progress zeroed; any other
			// track only has its cached progress zeroed, which needs the bound cache service. The
			// rows redraw only when something was cleared.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean positionCleared = false;
					if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String uri = playlist.getUri(trackIndex);
							cacheService.setProgress(uri, 0);
						}
						positionCleared = true;
					} else if (cacheService != null) {
						String uri = playlist.getUri(trackIndex);
						cacheService.setProgress(uri, 0);
						positionCleared = true;
					}
					if (positionCleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removing from the cache goes to the bound service, or as a DELETE intent when
			// unbound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent(
									"com.quaririo.masteranburungkenari.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI",
									audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Groups 11 to 19 are offered only where their handler in onContextItemSelected acts on the
	 * track. The ringtone entry is hidden without telephony, matching the check in setRingtone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				// Cache state is known only while the cache service is bound.
				boolean cached = cacheService != null && cacheService.isCached(audioItem.uri);
				boolean hasRecord = cacheService != null && cacheService.isDownloaded(audioItem.uri);
				CacheItem.CacheState cacheState = hasRecord ? cacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
				boolean downloading = cacheState == CacheItem.CacheState.QUEUED
						|| cacheState == CacheItem.CacheState.DOWNLOADING;
				boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
				if (audioItem.isCacheable() && !audioItem.kind.isLive() && !cached && !downloading) {
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				// current is true only when isPlayingPlaylist found a service, so audioService is
				// not null wherever current is checked first.
				if (!current || !audioService.isPlaying()) {
					// A track with a URI that is not cached is offered as a stream; otherwise as a
					// plain play.
					if (audioItem.hasUri() && !cached) {
						menu.add(15, position, Menu.NONE, R.string.audio_context_menu_stream);
					} else {
						menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
					}
				}
				if (current && audioService.isPlaying()) {
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (current && !audioService.isStopped()) {
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				}
				// A position is kept by the player for its current track, or in the track's cache record.
				if (current || (audioService != null && hasRecord)) {
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_clear_play_position);
				}
				if (cached) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The sound and share entries are offered for any valid index, even when the item
			// itself is missing.
			if (ringtoneMenuEnabled && hasPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request code 50 is the return from the system write-settings screen. If the grant is now
	 * held, setAudioAsSound resumes with the stored request, which may still prompt for storage;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setAudioAsSound(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown during a lookup.
	 * Each is created once until removeDialog, while onPrepareDialog runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			int layoutResId = R.layout.audio_track_info;
			trackInfoView = inflater.inflate(layoutResId, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and discards the dialog only when a
			// task is registered.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share action is pinned or removed by shareActionVisible. The refresh item is kept only
	 * when refreshNeeded, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Any running lookup is cancelled so its callbacks find no task; audioService is dropped,
	 * since onStop has already unbound.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Menu commands. Share prefers the service's current title and URI, then this playlist's
	 * current item, then the app name. Repeat items need a playlist and otherwise go to the
	 * superclass; shuffle items are applied and then also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.share:
			String listeningText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, title);
				}
				AudioItem nowPlaying = audioService.getCurrentItem();
				if (nowPlaying != null && nowPlaying.hasUri()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += nowPlaying.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningText = buildListeningText(playlist.getCurrentItem());
			}
			if (listeningText.length() == 0) {
				String appName = AppUtils.getAppName(this,
						appVariant);
				listeningText = getString(R.string.listening_to, appName);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		default:
			consumed = false;
			break;
		}
		if (consumed) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Saving here keeps the list position when the screen is left or recreated.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Dialog 2 is filled from the track-info fields; each of title, artist, album, year, listener
	 * block and description shows or hides its heading, rule and text. Dialog 3 starts the lookup
	 * for pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackTitle;
					// A null or empty title shows the no-title text instead.
					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out; before
							// layout the ScrollView could not reach the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                	if (descriptionHeading != null) {
                		descriptionHeading.setVisibility(View.GONE);
                	}
                	if (descriptionLine != null) {
                		descriptionLine.setVisibility(View.GONE);
                	}
                	if (descriptionText != null) {
                		descriptionText.setVisibility(View.GONE);
                	}
                }
            }
		} else if (id == 3) {
			// Starts the fetch behind the progress dialog. Live streams load listener stats,
			// assets are read through an AssetFileDescriptor, and other items are read by URI.
			// Results arrive through the callbacks and the helpers Audio284653_ResolveCallback,
			// Audio284653_DetailsCallback, Audio284653_ItemInfoFallback and Audio284653_TrackInfoFailure.
			final AudioItem item = pendingInfoItem;
			// Live streams get listener stats, except that the stream remembered in lastBadHtml is
			// shown at once with empty stats.
			if (item != null) {
				if (item.kind.isLive()) {
					if (differsFromLast(item.uri)) {
						this.pendingInfoItem = item;
						MetadataLoadTask.Callbacks callback = new MetadataLoadTask.Callbacks() {
							public final void onMetadataLoaded(ResolvedTrack data) {
								showTrackInfo(item, data);
							}
						};
						MetadataLoadTask task = new MetadataLoadTask(callback);
						// A failed lookup is remembered in lastBadHtml and shown with empty stats.
						task.setLoadCallback(new Audio284653_ResolveCallback(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ResolvedTrack.empty());
					}
				} else {
					this.pendingInfoItem = item;
					// For tags, any non-null field wins; when all four are null the item's own
					// title is shown and the artist, album and year rows are hidden.
					TrackInfoTask.Callbacks callback = new TrackInfoTask.Callbacks() {
						public final void onTrackInfoLoaded(final String title, final String album, final String artist,
								final String year) {
							infoTask = null;
							pendingInfoItem = null;
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									if (title != null || album != null || artist != null || year != null) {
										trackTitle = title;
										trackArtist = artist;
										trackAlbum = album;
										trackYear = year;
									} else {
										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
									}
									trackShoutcast = "";
									trackDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					// Asset files are opened from the app's assets, under the playlist folder when
					// one is set: folder "audio" and URI "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						task.setFailureCallback(new Audio284653_TrackInfoFailure(this));
						infoTask = task;
						try {
							String uri = item.uri;
							if (playlist != null && playlist.folder != null
									&& !"".equals(playlist.folder)) {
								uri = playlist.folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Audio284653_ItemInfoFallback(this, item));
							}
						}
					} else {
						// Title and description come from the item, artist, album and year from the tags.
						LoadTrackTask task = new LoadTrackTask(new Audio284653_DetailsCallback(this, item));
						task.setFailureCallback(new Audio284653_TrackInfoFailure(this));
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no item to look up, as after a restore with no saved item, the progress
				// dialog is just closed.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				int selectedId = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(selectedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				case OFF:
					selectedId = R.id.repeat_mode_off;
					break;
				default:
				}
				MenuItem menuItem = submenu.findItem(selectedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setAudioAsSound. A grant sets the sound for the stored track and a
	 * denial does nothing; the pending request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable screen the manager's status picks the action: EXPANDED expands
	 * again, SAVED reloads with the longer maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio284653_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here match those read in onCreate. The scroll offset is taken from the open dialog so
	 * the description reopens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless already bound or binding, binds the cache
	 * service, registers the four receivers and refreshes the player bar. Receivers are created
	 * only when null, which onStop restores.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getStreamType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.quaririo.masteranburungkenari.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is started; onStop unbinds it.
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind leaves it false and nothing
			// is unbound in onStop.
			cacheBound = bindService(new Intent("com.quaririo.masteranburungkenari.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaririo.masteranburungkenari.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaririo.masteranburungkenari.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.quaririo.masteranburungkenari.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaririo.masteranburungkenari.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. Clearing the cached title
	 * view and seek bar makes the next onStart look them up again and ends the progress updater.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Audio284653_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist(); }
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
