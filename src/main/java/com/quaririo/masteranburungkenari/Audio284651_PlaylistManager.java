/*
 * A background IntentService that loads, expands and saves a playlist, handling one intent at a
 * time on its worker thread and reporting each outcome through local broadcasts. Every status
 * change is written to SharedPreferences by setStatus, so other components can poll it through
 * readStatus and the is* helpers. The loaded or expanded playlist is kept in a static field that
 * expand and save read, so those actions depend on an earlier load or setCurrentPlaylist call.
 * Cancel intents are caught in onStartCommand, which sets flags that the worker checks after
 * loading or expanding.
 */
package com.quaririo.masteranburungkenari;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284651_PlaylistManager extends IntentService {
	
	private static final String INTENT_PREFIX = "com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.";
	// extras use a shorter prefix than the actions
	private static final String EXTRA_PREFIX = "com.quaririo.masteranburungkenari.PlaylistManager.";
	private static final String PREFS_NAME = "com.quaririo.masteranburungkenari.Audio284651.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String ACTION_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = INTENT_PREFIX + "broadcast.ERROR";
	/**
	 * Static, so the playlist is shared between intents and reachable through the static accessors
	 * without a service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context packageContext, String filename){
		Intent intent = new Intent(Audio284651_PlaylistManager.ACTION_LOAD, null, packageContext, Audio284651_PlaylistManager.class);
		intent.putExtra(Audio284651_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio284651_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio284651_PlaylistManager() {
		super("Audio284651_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		if (intent != null){
			Playlist playlist = null;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the max age defaults to one day (24 * 60 * 60 * 1000
				// ms).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)){
					playlist = loadPlaylist(filename, maxAge);
				} else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// check if cancelled
    			if (cancelled || (loader != null && loader.isCancelled()) ||
    					(expander != null && expander.isCancelled())){
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
				// A null playlist here means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING,
				// and that status name is sent so receivers can tell the cases apart.
				if (playlist != null){
					// broadcast playlist loaded action
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is updated before the broadcast goes out, so receivers
					// that call getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				String savedPlaylistId = null;
				int filesResId = 0, titlesResId = 0;
				int descriptionsResId = 0, trackTypesResId = 0;
				String filename;
				boolean saveAfterExpand = false;

				// Expanding needs a current playlist; without one, ERROR_EXPANDING is broadcast
				// with neither a filename nor an id.
				if (originalPlaylist != null){
					savedPlaylistId = originalPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename that is not empty; a
					// null filename passes this test but is then turned down by savePlaylist with
					// ERROR_SAVING.
					saveAfterExpand = (
							!("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (cancelled){
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources res = null;
					String [] files = null;
					String [] titles = null;
					String [] descriptions = null;
					String [] trackTypes = null;

					if (originalPlaylist != null){
						res = this.getResources();
					}
					playlist = null;

					if (res != null){
						expander = new Playlist.PlaylistExpander(
								originalPlaylist.id, originalPlaylist.name);
						if (expander != null){
							// Each of the four resource ids read from the intent must name a
							// string array, because they default to 0 when the extra is absent.
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// Creation time, source, owner and folder are carried over from the
							// original so that the expanded playlist keeps them.
							expander.createdMillis = originalPlaylist.createdMillis;
							expander.source = originalPlaylist.source;
							expander.owner = originalPlaylist.owner;
							expander.folder = originalPlaylist.folder;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// check if cancelled
				if (expander != null && expander.isCancelled()){
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylistId);
					return;
				}
				
				if (playlist != null){
					// AudioService gets the expanded playlist before the static field changes and
					// before the broadcast is sent.
					setStatus(PlaylistStatus.EXPANDED);
					
					// tell AudioService we're updating its playlist
					AudioService.onPlaylistExpanded(playlist);
					// update PlaylistManager's playlist to new one, then
					// broadcast expanded event
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
					
					// Saving runs in the same worker job, so any SAVED or save error follows the
					// EXPANDED broadcast.
					if (saveAfterExpand){
	    				savePlaylist(playlist, filename);
					}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, savedPlaylistId);
    			}
			} else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds at this moment; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)){
				// Runs on the main thread, possibly while the worker is busy. It flags the running
				// job, marks the loader and expander cancelled and stops the service. The cancel
				// intent is still queued by super.onStartCommand, and onHandleIntent ignores it.
				cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// An unfinished loader is marked cancelled unless the status is SAVING, because during a
		// save the loader field holds the saving loader.
		if (status != PlaylistStatus.SAVING && loader != null){
			if (loader.isPending() || loader.isRunning()){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null){
			if (expander.isPending() || expander.isRunning()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist result = null;
		long playlistAge;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try{
				// The time is taken before loading starts. Example: with maxAge 86400000 and a
				// timestamp 90000000 ms old, the playlist is STALE; a timestamp in the future
				// (negative age) is STALE too.
				long currentTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled() || loader.hasFailed()){
    				result = null;
    				// If the loader was cancelled but did not fail, the status stays LOADING, and
    				// onHandleIntent's cancel check then reports CANCELLED_LOADING.
    				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    			} else {
        			playlistAge = currentTime - loader.timestamp;
        			if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)){
        				result = null;
        				setStatus(PlaylistStatus.STALE);
        			} else {
                		result = loader.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		
                		// pass a reference to the loaded playlist to AudioService
                		AudioService.onPlaylistLoaded(result);
            		}
        		}
			} catch (FileNotFoundException ex){
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex){
				result = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
    	if (playlist != null && filename != null && !("".equals(filename))){
    		setStatus(PlaylistStatus.SAVING);
    		// The loader field is replaced by one wrapping the playlist, which is the one
    		// onDestroy then sees.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null){
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				// broadcast playlist saved event
    				Intent savedIntent = new Intent();
    				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
    				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				savedIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcaster.sendBroadcast(savedIntent);
    			} catch (IOException ex){
    				ex.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
    		}
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
		
	}
	
	private void setStatus(PlaylistStatus nextStatus){
		// The field supplies the status for broadcasts. commit writes to disk before returning, so
		// readStatus sees the new value right after.
		status = nextStatus;
		
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
				);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(STATUS_KEY, nextStatus.name());
				editor.commit();
			}
			
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
				);
		if (prefs != null){
			if (prefs.contains(STATUS_KEY) ){
				// The stored string must match a PlaylistStatus constant name, or valueOf throws
				// IllegalArgumentException.
				returnValue = PlaylistStatus.valueOf(prefs.getString(
						STATUS_KEY,
						PlaylistStatus.UNKNOWN.name())
						);
			}
		}
		return returnValue;
	}
	
	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts as loading as well.
		return (
				playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING
				);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus playlistStatus = readStatus(context);
		return (
				playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING
				);
	}
	
	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}
	
	public static String getIntentPrefix(){
		return INTENT_PREFIX;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
}
