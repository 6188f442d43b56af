/*
 * Shows one fixed audio playlist as a scrolling list under a player bar, and drives a bound
 * playback service and a bound download cache service through start intents and direct calls. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by a playlist manager service. The manager answers with local broadcasts, which
 * receivers registered in onStart and removed in onStop pick up. When the playback service
 * connects, the activity reconciles its playlist with the service's copy, refreshes the player
 * controls and starts a background task that reconciles each track's cache state. Shuffle and
 * repeat modes live in a shared preferences file and are pushed to both playlist copies. Row
 * context menus put the action in the group id and the row in the item id, and the ringtone
 * actions carry the chosen track in fields across two permission round trips.
 */
package com.quaririo.masteranburungkenari;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for every player button, and as the row-click and context-menu
 * listener that refreshPlaylistAdapter hands to PlaylistAdapter.
 */
public class Audio284651 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
 {

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
    */
   private boolean retainingConfig;

   /**
    * Each receiver field is null while its receiver is unregistered. onStart creates and registers
    * a receiver only when its field is null, and onStop unregisters it and sets the field back to
    * null, so repeated start and stop cycles never register one twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Obtained in onCreate, before onStart registers the receivers with it; every broadcast handled
    * here stays inside the app process.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Taken from the binder when playerConnection connects and cleared only in onDestroy. Until the
    * service connects, most player actions check it for null and either do nothing or fall back to
    * start intents or the local playlist.
    */
   private AudioService audioService;
   /**
    * Holds the result of bindService from onStart, so it can be true before cacheConnection has
    * connected; onStop unbinds only when it is true.
    */
   private boolean cacheServiceBound;

   /**
    * Null until cacheConnection connects. While it is null, the download and remove actions fall
    * back to start intents for AudioCacheService; cancel and clear-position have no fallback and
    * do nothing.
    */
   private AudioCacheService cacheService;

   private static boolean enabled = true;
   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
    * from this activity.
    */
   private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      // Must exist before onStart runs, because onStart registers the four receivers with it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio284651_activity_title);

      // The player controls are inflated from the stub before any button is looked up, so the
      // findViewById calls below can find them. A layout without the stub skips this step.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
       {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID makes the inflated view keep the id given in its own layout instead of a
         // replacement id.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         // If inflation yields nothing, the stub is hidden so it takes no space.
         if (inflated == null)
            stub.setVisibility(View.GONE);
       }

      // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
      // The other buttons are looked up once only to route their clicks to onClick, which switches
      // on the view id.
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
        pauseButton.setOnClickListener(this);

      ImageButton prev = (ImageButton)findViewById(R.id.prev);
      if (prev != null)
         prev.setOnClickListener(this);

      ImageButton next = (ImageButton)findViewById(R.id.next);
      if (next != null)
         next.setOnClickListener(this);

      ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
         shuffle.setOnClickListener(this);

      ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeat != null)
         repeat.setOnClickListener(this);

      // trackList is used without a null check here and in many methods, so audio_main must
      // contain the recycler. The layout manager is kept in a field because savePlaybackPosition
      // reads the first fully visible row from it and refreshPlaylistAdapter scrolls back to that
      // row.
      trackList = (RecyclerView) findViewById(R.id.recycler);
      trackList.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(layoutManager);

      // appVariant starts at -1 and is filled once; it selects the app name that share text falls
      // back to.
      if (appVariant == -1)
         appVariant = AppUtils.getAppVariant(this);

      boolean hasTrackInfo;
      // After a restore, the info dialog's texts and scroll offset come back, and a parcelled
      // pendingTrackInfoItem means a lookup was running. Either a showing dialog or a pending
      // lookup counts as hasTrackInfo, which makes the playlist load below pass a max age of 0
      // instead of the one-day limit.
      if (savedInstanceState != null)
       {
         hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = hasTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
            hasTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The saved status title is put back on the player bar at once; setTrackTitle also stores
         // it in currentTitle.
         currentTitle = savedInstanceState.getString("StatusText");
         if (currentTitle != null)
            setTrackTitle(currentTitle);
         // refreshSpinning records a spinner that was wanted before the refresh menu item existed;
         // onCreateOptionsMenu starts it once the item is there.
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }
      else
         hasTrackInfo = false;

      Intent intent = getIntent();
      if (intent != null)
       {
         // -1 means there is no track to play. A non-negative index is played once both the
         // playlist and the service are ready, in the service connection callback or in
         // refreshPlaylistAdapter, and it is reset to -1 there.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
       }

      pendingRefresh = false;

      // While the playlist manager is already loading, no second load is started; its result
      // reaches PlaylistManagerReceiver as a broadcast.
      if (!Audio284651_PlaylistManager.isLoading(this))
       {
         // PlaylistManager is not loading.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio284651_track_types, R.array.Audio284651_track_files);
         // An expandable playlist is loaded from the saved file asynchronously, and the refresh
         // action is kept so the user can expand it again.
         if (playlistExpandable)
          {
            // If the playlist is expandable, load it.
            needRefreshAction = true;
            // A fresh start accepts a saved playlist up to FOLDER_EXPIRATION_MILLISECS old, which
            // is 86,400,000 ms or one day. When the info dialog or its lookup is being restored, 0
            // is passed instead.
            long maxAgeMillis = (!showingTrackInfo && !hasTrackInfo) ?
               FOLDER_EXPIRATION_MILLISECS : 0L;
            loadPlaylist(maxAgeMillis);
          }
         else
          {
            // The playlist isn't expandable, so build and use it now.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // Built synchronously from the four resource arrays, with the stored shuffle and
            // repeat modes and with the class name as id; the adapter then shows it straight away.
            expander.key = PLAYLIST_KEY;
            expander = expander.withTracks(this, R.array.Audio284651_track_files,
               R.array.Audio284651_track_titles, R.array.Audio284651_track_descriptions,
               R.array.Audio284651_track_types);
            expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.id = this.getClass().getName();
            playlist = expander.build();
            refreshPlaylistAdapter();
          }
       }
      else
       {
         // On a fresh create the expandability is worked out so the refresh action appears; after
         // a restore the saved flags are kept. If the manager is expanding, the spinner is
         // started, or deferred until the menu exists.
         if (savedInstanceState == null)
            needRefreshAction = playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio284651_track_types, R.array.Audio284651_track_files);
         if (Audio284651_PlaylistManager.isExpanding(this))
            startRefreshSpinner();
       }

      // Hardware volume keys change the music stream while this screen is in front, even when
      // nothing plays.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load the content ad.
      AdHelper.loadContentAd(this,
         (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         rotation = display.getRotation();

      // -1 tells applyToolbarColors to take the text colour from the toolbar theme;
      // onToolbarSwatchReady later repeats the call with the swatch colour.
      applyToolbarColors(-1);
    }

   int appVariant = -1;
   private boolean playlistExpandable;
   private boolean pendingRefresh;
   /**
    * The ringtone request waiting on a permission. The type is a menu group id (1 ringtone, 2
    * notification, 3 alarm) and the track is a playlist index. -1 in both means nothing is
    * pending, and every outcome of a request resets both.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionTrack = -1;

   @Override
   protected void setContentView()
    {
      setContentView(R.layout.audio_main);
    }

   @Override
   protected boolean isDetailActivity()
    {
      return false;
    }

   @Override
   protected boolean isParentReachable()
    {
      return navigationChecker.isReachable(this, "material");
    }

   @Override
   public String[] getParentClassNamesArray()
    {
      // Class names of the screens that count as parents of this one, read from a string array
      // resource.
      return getResources().getStringArray(R.array.activity_000_classes);
    }

   @Override
   protected String getActivityTitleForAnalytics()
    {
      return getString(R.string.Audio284651_activity_title);
    }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
    {
      // Runs each time the menu opens, so the checked radio items follow the preferences file
      // rather than the service. Any shuffle mode other than SEQUENTIAL checks the "on" item, and
      // any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null)
       {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
          {
            int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem shuffleItem = subMenu.findItem(menuItemId);
            if (shuffleItem != null)
               shuffleItem.setChecked(true);
          }
       }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null)
       {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
          {
            int menuItemId = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
             {
               case ONE_TRACK:
                  menuItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuItemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
             }
            MenuItem repeatItem = subMenu.findItem(menuItemId);
            if (repeatItem != null)
               repeatItem.setChecked(true);
          }
       }

      return super.onPrepareOptionsMenu(menu);
    }

   @Override
   public void onItemClick(int position)
    {
      // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
      // ignored.
      if (position < 0)
         return;

      playTrackAt(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }

   /**
    * Moves the local playlist to the index. Then, if the adapter has a row there and the service
    * is connected, it hands the whole playlist to the service and sends a play intent naming the
    * index. Without a connected service only the local index moves and nothing plays.
    */
   private void playTrackAt(int index)
    {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      if (adapter != null)
      item = adapter.getItem(index);

      if (item != null && audioService != null)
       {
         audioService.setPlaylist(playlist);
         // Each play request starts the track from position 0 with auto start off.
         audioService.startPosition = 0;
         audioService.setAutoStart(false);
         Intent intent = new Intent(audioService.getPlayAction(), null,
            Audio284651.this, audioService.getClass());
         intent.putExtra("com.quaririo.masteranburungkenari.extra.TRACK_INDEX", index);
         startService(intent);

         // Dropping the cached title view makes trackTitleIsEmpty true, so the next updatePlayerUi
         // writes the new track's title instead of keeping the old one.
         trackTitleView = null;

         // Playing before the first connection binds with the same play intent, and
         // onServiceConnected then refreshes the controls. When already bound, the controls
         // refresh at once.
         if (!serviceBound)
          {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
          }
         else
          {
            updatePlayerUi();
          }
       }
    }

   @Override
   public void onBackPressed()
    {
      super.onBackPressed();
    }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
       super.onRestoreInstanceState(savedInstanceState);
    }

   @Override
   protected void onPause()
    {
      super.onPause();

      // Writes the list scroll row, the player state and the current index to the activity's own
      // preferences before the screen may be killed.
      savePlaybackPosition();

      retainingConfig = false;
    }

   @Override
   protected void onResume()
    {
      super.onResume();
    }

   @Override
   protected void onRestart()
    {
      super.onRestart();

      // Only expandable playlists are checked. The manager's persisted status decides what
      // happens: EXPANDED starts a new expansion and returns, SAVED reloads the file with the
      // one-day age limit, and any other status leaves the current playlist as it is.
      if (playlistExpandable)
       {
         AdHelper.refresh();
         PlaylistStatus status = Audio284651_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
          {
            expandPlaylist();
            return;
          }
         if (status == PlaylistStatus.SAVED)
            loadPlaylist(FOLDER_EXPIRATION_MILLISECS);
       }
    }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
    {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
    }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
    {
      // Writes the keys that onCreate reads back. pendingTrackInfoItem is stored only when set, so
      // an absent key restores as null.
      super.onSaveInstanceState(savedInstanceState);

      if (pendingTrackInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the open dialog so a rotation keeps the reader's place.
      // When no dialog shows, no offset is written and it restores as 0.
      if (showingTrackInfo && trackInfoView != null)
       {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
          {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
          }
       }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", currentTitle);
    }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
    {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // With the share action visible, it is pinned to the toolbar with the share icon; otherwise
      // the item is removed from the menu.
      if (shareActionVisible)
       {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null)
          {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
          }
       }
      else
       {
         menu.removeItem(R.id.share);
       }

      // The refresh action exists only when needRefreshAction is set, as for expandable playlists.
      // refreshMenuItem is the handle the spinner methods swap an action view into, so it is
      // nulled when the item is removed. A spinner requested earlier through refreshSpinning
      // starts now that the item exists.
      if (needRefreshAction)
       {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning)
            startRefreshSpinner();
       }
      else
       {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
       }

      return super.onCreateOptionsMenu(inflater, menu, false);
    }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
    {
      // handled starts true, and cases that cannot act clear it so the base class gets the item.
      // The method returns false only when neither this switch nor the base class handled it.
      boolean handled = true;

      int id = item.getItemId();
      switch (id)
       {
         case R.id.goto_current_track:
            // This entry only shows the no-current-track message.
            Toast.makeText(Audio284651.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         case R.id.refresh:
            // The scroll position is saved first, so the list can return to it when the expanded
            // playlist arrives and refreshPlaylistAdapter restores listIndex.
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

         case R.id.repeat_mode_all:
          // Repeat entries need a local playlist; without one the item passes to the base class.
          if (playlist != null)
             setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          else
             handled = false;
          break;

         case R.id.repeat_mode_off:
          if (playlist != null)
             setRepeatMode(Playlist.RepeatMode.OFF, null);
          else
             handled = false;
          break;

         case R.id.repeat_mode_single:
            if (playlist != null)
             setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          else
             handled = false;
          break;

         case R.id.share:
          {
            // Share text is chosen in this order. If the service has a track, its title and the
            // current item's URI are used; otherwise a description of the local playlist's current
            // item; otherwise the app name. For title Song and URI u, the text is the listening_to
            // string formatted with Song, then a space, then u.
            String nowPlaying = "";

            if (audioService != null && audioService.hasTrack())
             {
               String title = audioService.getTitle();
               // The no_track placeholder is never shared as a title. A null or empty title is
               // skipped too, which leaves only the URI if there is one.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  nowPlaying = getString(R.string.listening_to, title);

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasUri())
                {
                  if (nowPlaying.length() > 0)
                     nowPlaying += " ";
                  nowPlaying += currentItem.uri;
                }
             }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
             {
               nowPlaying = describeTrack(playlist.getCurrentItem());
             }

            // If nothing was found, or describeTrack returned empty, the app's name for this
            // variant is shared.
            if (nowPlaying.length() == 0)
             {
               nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appVariant));
             }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
          }
          break;

         case R.id.shuffle_mode_off:
            // Shuffle changes from the menu pass no message, so no toast appears, unlike the
            // shuffle button.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.stop:
            // Stop goes to the service as a start intent; without a connected service nothing
            // happens.
            if (audioService != null)
             {
               Intent intent = new Intent(audioService.getStopAction(), null, Audio284651.this, audioService.getClass());
               startService(intent);
             }
            break;

            default:
            handled = false;
            break;
       }

      if (!handled)
       {
         if (!super.onOptionsItemSelected(item))
            return false;
       }

      return true;
    }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
      // Each entry's item id is the row position and its group id names the action, and
      // onContextItemSelected decodes the pair. An invalid position gives an empty menu. Track
      // actions need a readable item, while the ringtone, notification, alarm and share entries
      // depend only on their enable flags; the ringtone entry also needs a phone radio.
      if (playlist != null && playlist.isValidIndex(position))
       {
         AudioItem item = playlist.getItem(position);
         if (item != null)
          {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            addTrackActions(menu, position, item);
         }
         else
          {
            // Without an item, only this header and the sound and share entries are shown.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
          }

         if (ringtoneMenuEnabled && hasTelephony())
            menu.add(MENU_ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationMenuEnabled)
            menu.add(MENU_ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmMenuEnabled)
            menu.add(MENU_ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareMenuEnabled)
            menu.add(MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
       }
    }

   /**
    * Adds the player and cache actions (groups 11 to 19) that onContextItemSelected carries out for
    * this track in its present state.
    */
   private void addTrackActions(ContextMenu menu, int position, AudioItem item)
    {
      // cached decides between the play and stream entries and whether remove-from-cache is
      // offered. The state from getItem is read only after isDownloaded reports an entry, and it
      // tells whether a download is queued or running. With no entry or no cache service, the
      // state counts as NONE.
      boolean cached = cacheService != null && cacheService.isCached(item.uri);
      CacheItem.CacheState cacheState = cacheService != null && cacheService.isDownloaded(item.uri) ?
         cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
      boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
      // Pause, stop and a seek to 0 act only on the current track of the playlist the service plays.
      boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
      // current is true only when the service is connected, so audioService is not null wherever
      // current or playing is true.
      boolean playing = current && audioService.isPlaying();

      // Download entries are offered only for cacheable, non-live tracks that are neither cached
      // nor being downloaded. A queued or running download offers cancel instead.
      if (item.isCacheable() && !item.kind.isLive() && !cached && !downloading)
       {
         menu.add(MENU_ITEM_GROUP_DOWNLOAD_WITH_AUTOPLAY, position, 0, R.string.audio_context_menu_download_and_play);
         menu.add(MENU_ITEM_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
       }
      if (downloading)
         menu.add(MENU_ITEM_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
      // A cached copy or a track without a web URI is played; any other track is streamed.
      if (!playing)
         menu.add(cached || !item.hasUri() ? MENU_ITEM_GROUP_PLAY : MENU_ITEM_GROUP_STREAM, position, 0,
            cached || !item.hasUri() ? R.string.audio_context_menu_play : R.string.audio_context_menu_stream);
      else
         menu.add(MENU_ITEM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
      // Stop is offered only on the service's current track of this playlist, and only while it is
      // not already stopped.
      if (current && !audioService.isStopped())
         menu.add(MENU_ITEM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
      // Clearing the saved position needs a connected service and a non-live track that is either
      // current or has a cache entry.
      if (audioService != null && !item.kind.isLive() && (current || (cacheService != null && cacheService.isDownloaded(item.uri))))
         menu.add(MENU_ITEM_GROUP_CLEAR_PLAY_POSITION, position, 0, R.string.audio_context_menu_clear_play_position);
      if (cached)
         menu.add(MENU_ITEM_GROUP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
    }

   @Override
   public boolean onContextItemSelected(MenuItem item)
    {
      // The item id carries the row position set in onCreateItemContextMenu.
      int track = item.getItemId();

      // Invalid ids are normally -1
      if (track == -1)
         return super.onContextItemSelected(item);

      // The group id selects the action; values 1 to 4, 6 and 11 to 19 belong to this class.
      int group = item.getGroupId();

      switch(group)
       {
         case MENU_GROUP_INFO:
            // The item is stored and the progress dialog is shown; onPrepareDialog for
            // GET_TRACK_INFO_DIALOG then starts the lookup from pendingTrackInfoItem.
            if (playlist != null)
             {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null)
                {
                  audioItem.kind.isLive();
                  pendingTrackInfoItem = audioItem;
                  showDialog(GET_TRACK_INFO_DIALOG);
                }
             }
            break;

         // All three sound types check the system write-settings grant first. Without it, a
         // confirm dialog leads to the system settings screen and onActivityResult resumes through
         // applyRingtoneType. With it, the storage permission step follows at once.
         case MENU_ITEM_GROUP_RINGTONE:
            if (ringtoneMenuEnabled)
             {
               if (canWriteSettings())
                  applyRingtoneType(MENU_ITEM_GROUP_RINGTONE, track);
               else
                  requestWriteSettingsPermission(MENU_ITEM_GROUP_RINGTONE, track);
             }
            break;

         case MENU_ITEM_GROUP_NOTIFICATION:
            if (notificationMenuEnabled)
             {
               if (canWriteSettings())
                  applyRingtoneType(MENU_ITEM_GROUP_NOTIFICATION, track);
               else
                  requestWriteSettingsPermission(MENU_ITEM_GROUP_NOTIFICATION, track);
             }
            break;

         case MENU_ITEM_GROUP_ALARM:
            if (alarmMenuEnabled)
             {
               if (canWriteSettings())
                  applyRingtoneType(MENU_ITEM_GROUP_ALARM, track);
               else
                  requestWriteSettingsPermission(MENU_ITEM_GROUP_ALARM, track);
             }
            break;

         case MENU_ITEM_GROUP_SHARE:
            if (shareMenuEnabled)
             {
               Intent intent = null;

               // Share needs a playlist and a readable item. Each absent piece shows its own error
               // toast and nothing is started.
               if (playlist != null)
                {
                  AudioItem audioItem = playlist.getItem(track);
                  if (audioItem != null)
                   {
                     // An item with neither a title nor a URI yields empty text, which falls back
                     // to the app name.
                     String nowPlaying = describeTrack(audioItem);

                     if (nowPlaying.length() == 0)
                      {
                        nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appVariant));
                      }

                     intent = new Intent();
                     intent.setAction(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                   }
                  else
                   {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                   }
                }
               else
                {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

               if (intent != null)
                  startActivity(intent);
             }
            break;

         case MENU_ITEM_GROUP_DOWNLOAD_WITH_AUTOPLAY:
          // The cache service is handed a pending play request for this track along with the
          // download. The play intent names the track index, the playlist id, the manager's intent
          // prefix and the title. It also carries a second PendingIntent that asks the playlist
          // manager to load FILENAME. Each PendingIntent takes its own request code from
          // IdGenerator, so the system keeps them apart instead of merging them.
          if (playlist != null)
           {
             AudioItem audioItem = playlist.getItem(track);
             if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive())
              {
                int playPendingIntentId = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.quaririo.masteranburungkenari.audio.action.PLAY", null, Audio284651.this, AudioService.class);
                playIntent.putExtra("com.quaririo.masteranburungkenari.extra.TRACK_INDEX", track);
                playIntent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                   playIntent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYLIST_MANAGER_PREFIX", Audio284651_PlaylistManager.getIntentPrefix());
                if (title != null && !title.isEmpty())
                   playIntent.putExtra("com.quaririo.masteranburungkenari.extra.TITLE", title);
                Intent loadPlaylistIntent = Audio284651_PlaylistManager.createLoadIntent(this, FILENAME);
                playIntent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio284651.this, IdGenerator.next(), loadPlaylistIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(Audio284651.this, playPendingIntentId, playIntent, 0);
                // If no PendingIntent could be created, the download is not started and a toast
                // reports the failure.
                if (autoPlayIntent != null)
                 {
                   // A connected cache service gets a direct call; otherwise a DOWNLOAD start
                   // intent carries the same URI, autoplay flag and PendingIntent.
                   if (cacheService != null)
                    {
                     cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                    }
                   else
                    {
                      Intent intent = new Intent("com.quaririo.masteranburungkenari.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", audioItem.uri);
                      intent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY", true);
                      intent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY_INTENT", autoPlayIntent);
                      startService(intent);
                    }

                   // Also track download-and-play analytics
                   getAnalyticsEventName();
                   getActivityTitleForAnalytics();
                 }
                else
                 {
                   Toast.makeText(Audio284651.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                 }
              }
           }
          break;

         case MENU_ITEM_GROUP_DOWNLOAD:
         if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive())
             {
               // Works like the entry above without autoplay: a direct downloadItem call when
               // connected, otherwise a DOWNLOAD start intent with autoplay false.
               if (cacheService != null)
                {
                  cacheService.downloadItem(audioItem.uri);
                }
               else
                {
                   Intent intent = new Intent("com.quaririo.masteranburungkenari.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                   intent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", audioItem.uri);
                   intent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY", false);
                   startService(intent);
                }
             }
          }
         break;

         case MENU_ITEM_GROUP_CANCEL_DOWNLOAD:
         {
            // Cancelling needs the connected cache service; there is no start-intent route.
            if (playlist != null && cacheService != null)
             {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null)
                {
                  cacheService.cancelDownload(audioItem.uri);
                }
             }
         }
         break;

         // Play and stream differ only in their menu label; both run the same playTrackAt path.
         case MENU_ITEM_GROUP_PLAY:
         case MENU_ITEM_GROUP_STREAM:
         playTrackAt(track);

         getAnalyticsEventName();
         getActivityTitleForAnalytics();
         break;

         case MENU_ITEM_GROUP_PAUSE:
         // Pause applies only when the service plays this playlist and the track is its current one.
         if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(track))
          {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null,
               Audio284651.this, audioService.getClass());
            startService(intent);
          }
         break;

         case MENU_ITEM_GROUP_STOP:
         // Stop, like pause, acts only when the service plays this playlist and the row is its
         // current track. The position is reset to 0 with auto start off before the intent is
         // sent.
         if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(track))
          {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null,
               Audio284651.this, audioService.getClass());
            startService(intent);
          }
         break;

         case MENU_ITEM_GROUP_CLEAR_PLAY_POSITION:
         // For the service's current track, the player seeks to 0 and the cache's saved progress
         // for its URI is reset. For any other track only the cache progress is reset, which needs
         // the connected cache service. Rows are redrawn only when something changed.
         if (audioService != null && playlist != null)
          {
            boolean refreshCacheService = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
             {
               audioService.startPosition = 0;
               audioService.setAutoStart(false);
               audioService.seekTo(0);
               if (cacheService != null)
                {
                  cacheService.setProgress(playlist.getUri(track), 0);
                }
               refreshCacheService = true;
             }
            else if (cacheService != null)
             {
               cacheService.setProgress(playlist.getUri(track), 0);
               refreshCacheService = true;
             }

            if (refreshCacheService)
             {
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
             }
          }
         break;

         case MENU_ITEM_GROUP_REMOVE_FROM_CACHE:
         {
            if (playlist != null)
             {
               // Removal goes to the connected cache service directly, or through a DELETE start
               // intent carrying the URI.
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null)
                {
                  if (cacheService != null)
                   {
                     cacheService.deleteItem(audioItem.uri);
                   }
                  else
                   {
                     Intent intent = new Intent("com.quaririo.masteranburungkenari.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                   }
                }
             }
         }
         break;

         default:
         // Groups not listed here, such as the base class's own, go to the base class.
         return super.onContextItemSelected(item);
       }

      return true;
    }

   private void applyRingtoneType(int ringtoneType, int track)
    {
      // The type and track are recorded first so the permission callbacks can finish the request.
      // The permission request code is the menu group id itself, 1 to 3, which
      // onRequestPermissionsResult switches on.
      pendingPermissionType = ringtoneType;
      pendingPermissionTrack = track;

      // WRITE_EXTERNAL_STORAGE is needed to write the audio track to external storage
      boolean shouldAskForPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);

      // Without the storage permission, a rationale dialog is shown first when the system suggests
      // one; otherwise the request goes out at once.
      if (shouldAskForPermission)
       {
         boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Audio284651.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if (shouldShowRationale)
          {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                   {
                     switch (which)
                      {
                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingPermissionType is read when OK is pressed, so it still holds
                           // the group recorded above.
                           ActivityCompat.requestPermissions(Audio284651.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                           // Cancel, a dismissal, or any other button drops the pending request.
                           pendingPermissionType = -1;
                           pendingPermissionTrack = -1;
                           break;

                        default:
                           pendingPermissionType = -1;
                           pendingPermissionTrack = -1;
                           break;
                      }
                   }
                },
               new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                   {
                     pendingPermissionType = -1;
                     pendingPermissionTrack = -1;
                   }
                }
            );
          }
         else
          {
            ActivityCompat.requestPermissions(Audio284651.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
          }
       }
      else
       {
         // With the permission already held, the menu group maps to a RingtoneManager type (1 to
         // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM), and nothing is left pending.
         switch (ringtoneType)
          {
            case MENU_ITEM_GROUP_RINGTONE:
               setRingtone(track, RingtoneManager.TYPE_RINGTONE);
               break;

            case MENU_ITEM_GROUP_NOTIFICATION:
               setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case MENU_ITEM_GROUP_ALARM:
               setRingtone(track, RingtoneManager.TYPE_ALARM);
               break;
          }
         pendingPermissionType = -1;
         pendingPermissionTrack = -1;
        }
    }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
      // requestCode is the menu group recorded by applyRingtoneType. A grant sets the sound for
      // pendingPermissionTrack. A denial, or an empty result array such as an interrupted request
      // gives, does nothing. Codes other than 1 to 3 go to the base class.
      boolean handled = true;

      switch (requestCode)
       {
         case MENU_ITEM_GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            break;

         case MENU_ITEM_GROUP_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case MENU_ITEM_GROUP_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            break;

         default:
            handled = false;
            break;
       }

      if (!handled)
       {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       }

      // The pending fields are reset after every result, including codes passed to the base class.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }

   @Override
   protected Dialog onCreateDialog(int id)
    {
      // These are managed dialogs. showDialog creates each one once and onPrepareDialog refills it
      // on every show; removeDialog discards it, so the next show creates it again.
      Dialog result = null;

      switch (id)
       {
         case TRACK_INFO_DIALOG:
          {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.audio_track_info, null);
            // The root is kept so onPrepareDialog can fill the rows and onSaveInstanceState can
            // read the scroll offset. Closing by OK or cancel clears showingTrackInfo, so both
            // methods then treat the dialog as closed.
            trackInfoView = view;
            result = new android.support.v7.app.AlertDialog.Builder(this)
                             .setTitle(R.string.audio_context_menu_track_info)
                             .setView(view)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                              {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                 {
                                   showingTrackInfo = false;
                                 }
                              })
                             .setOnCancelListener(new DialogInterface.OnCancelListener()
                              {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                 {
                                    showingTrackInfo = false;
                                 }
                              })
                             .create();
          }
          break;

         case GET_TRACK_INFO_DIALOG:
          {
            // An indeterminate spinner shown while track info loads. Cancelling it cancels a
            // running task and removes the dialog; with no task running, the dialog is only
            // dismissed.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
             {
               @Override
               public void onCancel(DialogInterface dialog)
                {
                  if (trackInfoTask != null)
                   {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(GET_TRACK_INFO_DIALOG);
                   }
                }
             });
            result = dialog;
          }
          break;

         default:
            result = super.onCreateDialog(id);
          break;
       }

      return result;
    }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
    {
      super.onPrepareDialog(id, dialog);

      switch (id)
       {
         case TRACK_INFO_DIALOG:
            // Runs on every show of the info dialog. Each row, from title to description, is
            // filled from its trackInfo field. A null or empty value hides the heading, line view
            // and text together, and the title falls back to the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null)
             {
               TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (text != null)
                  text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

               View headerView = trackInfoView.findViewById(R.id.artist_heading);
               View rowView = trackInfoView.findViewById(R.id.artist_line);
               text = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                  if (headerView != null)
                     headerView.setVisibility(View.VISIBLE);
                  if (rowView != null)
                     rowView.setVisibility(View.VISIBLE);
                  if (text != null)
                   {
                     text.setText(trackInfoArtist);
                     text.setVisibility(View.VISIBLE);
                   }
                }
               else
                {
                  if (headerView != null)
                     headerView.setVisibility(View.GONE);
                  if (rowView != null)
                     rowView.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
                }

               headerView = trackInfoView.findViewById(R.id.album_heading);
               rowView = trackInfoView.findViewById(R.id.album_line);
               text = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                  if (headerView != null)
                     headerView.setVisibility(View.VISIBLE);
                  if (rowView != null)
                     rowView.setVisibility(View.VISIBLE);
                  if (text != null)
                   {
                     text.setText(trackInfoAlbum);
                     text.setVisibility(View.VISIBLE);
                   }
                }
               else
                {
                  if (headerView != null)
                     headerView.setVisibility(View.GONE);
                  if (rowView != null)
                     rowView.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
                }

               headerView = trackInfoView.findViewById(R.id.year_heading);
               rowView = trackInfoView.findViewById(R.id.year_line);
               text = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                  if (headerView != null)
                     headerView.setVisibility(View.VISIBLE);
                  if (rowView != null)
                     rowView.setVisibility(View.VISIBLE);
                  if (text != null)
                   {
                     text.setText(trackInfoYear);
                     text.setVisibility(View.VISIBLE);
                   }
                }
               else
                {
                  if (headerView != null)
                     headerView.setVisibility(View.GONE);
                  if (rowView != null)
                     rowView.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
                }

               // The stream statistics text is filled by showTrackInfo for resolved live items;
               // the TrackInfoTask callback below sets it to an empty string.
               headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
               rowView = trackInfoView.findViewById(R.id.shoutcast_line);
               text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                  if (headerView != null)
                     headerView.setVisibility(View.VISIBLE);
                  if (rowView != null)
                     rowView.setVisibility(View.VISIBLE);
                  if (text != null)
                   {
                     text.setText(trackInfoShoutcast);
                     text.setVisibility(View.VISIBLE);
                   }
                }
               else
                {
                  if (headerView != null)
                     headerView.setVisibility(View.GONE);
                  if (rowView != null)
                     rowView.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
                }

               headerView = trackInfoView.findViewById(R.id.description_heading);
               rowView = trackInfoView.findViewById(R.id.description_line);
               text = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                  if (headerView != null)
                     headerView.setVisibility(View.VISIBLE);
                  if (rowView != null)
                     rowView.setVisibility(View.VISIBLE);
                  if (text != null)
                   {
                     text.setText(trackInfoDescription);
                     text.setVisibility(View.VISIBLE);

                     // Restore the saved scroll position once the layout is done.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                      {
                        // The scroll is posted because the content is not measured yet, and an
                        // immediate scrollTo could be clamped to 0.
                        scrollView.post(new Runnable()
                         {
                            @Override
                            public void run()
                             {
                               scrollView.scrollTo(0, trackInfoScrollY);
                             }
                         });
                      }
                   }
                }
               else
                {
                  if (headerView != null)
                     headerView.setVisibility(View.GONE);
                  if (rowView != null)
                     rowView.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
                }
             }
            break;

         case GET_TRACK_INFO_DIALOG:
          {
            // Each show of the progress dialog starts one lookup for pendingTrackInfoItem. Live
            // items go through MetadataLoadTask, assets through AssetMetadataTask on an opened
            // file descriptor, and other items through LoadTrackTask with the URI. Each task is
            // kept in trackInfoTask so that cancel and onDestroy can stop it.
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
             {
               final AudioItem infoItem = item;

               // For live items, metadata is fetched only when the URI differs from lastBadHtml. A
               // null URI or the same stream as last time shows the dialog with empty stream
               // statistics and no network call.
               if (item.kind.isLive())
                {
                  if (isNewHtml(item.uri))
                   {
                     pendingTrackInfoItem = item;
                     // The metadata result goes to showTrackInfo, which clears the task fields and
                     // swaps the progress dialog for the info dialog on the handler.
                     MetadataLoadTask.Callbacks callback = new MetadataLoadTask.Callbacks()
                      {
                        @Override
                        public void onMetadataLoaded(ResolvedTrack track)
                         {
                           showTrackInfo(infoItem, track);
                         }
                      };
                     MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                     metadataTask.setLoadCallback(new Audio284651_ResolveCallback(this, infoItem));
                     trackInfoTask = metadataTask;
                     metadataTask.execute(new String[]{item.uri});
                   }
                  else
                   {
                     // The stream hasn't changed, so no metadata needs to be fetched.
                     showTrackInfo(item, ResolvedTrack.empty());
                   }
                  // Live items end here; the file-based lookups below are not tried for them.
                  break;
                }

               pendingTrackInfoItem = item;

               // The dialog work is posted to handler, which was created on the main thread,
               // rather than done inside the callback. A null or empty title falls back to the
               // item's own; for example, an empty title with item title Track 1 gives Track 1.
               // The description always comes from the item, and the stream statistics are
               // cleared.
               TrackInfoTask.Callbacks callback = new TrackInfoTask.Callbacks()
                {
                  @Override
                  public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
                   {
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     if (handler != null)
                        handler.post(new Runnable()
                         {
                           @Override
                           public void run()
                            {
                              removeDialog(GET_TRACK_INFO_DIALOG);

                              trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                              trackInfoAlbum = album;
                              trackInfoArtist = artist;
                              trackInfoYear = year;
                              trackInfoShoutcast = "";
                              trackInfoDescription = infoItem.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(TRACK_INFO_DIALOG);
                            }
                         });
                   }
                };

               if (item.isAsset())
                {
                  AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                  assetTask.setFailureCallback(new Audio284651_TrackInfoFailure(this));
                  trackInfoTask = assetTask;
                  // Assets are looked up relative to the playlist's folder.
                  try
                   {
                     String fileName = item.uri;
                     String trackFolder = playlist != null ? playlist.folder : null;
                     // Assets are opened relative to the playlist folder. Folder "music" with file
                     // "a.mp3" opens "music/a.mp3". A null or empty folder, or no playlist yet
                     // while it reloads after a restore, opens the file name alone.
                     String path = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + fileName : fileName;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                   }
                  catch (IOException ignored)
                   {
                     ignored.printStackTrace();
                     // If the asset can't be opened, the item's own title and description are shown.
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (handler != null)
                      {
                        handler.post(new Audio284651_ItemInfoFallback(this, infoItem));
                      }
                   }
                }
               else
                {
                  // Other items are resolved from their URI by LoadTrackTask. Both of its
                  // callbacks get this activity, and trackInfoTask holds the task so it can be
                  // cancelled.
                  LoadTrackTask loadTask = new LoadTrackTask(new Audio284651_DetailsCallback(this, infoItem));
                  loadTask.setFailureCallback(new Audio284651_TrackInfoFailure(this));
                  trackInfoTask = loadTask;
                  loadTask.execute(new String[]{item.uri});
                }
             }
            else if (handler != null)
             {
               // With no pending item, the progress dialog is removed by a posted runnable after
               // onPrepareDialog returns, rather than from inside it.
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                   {
                     removeDialog(GET_TRACK_INFO_DIALOG);
                   }
               });
             }
          }
          break;
       }
    }

   /**
    * Dialog ids for showDialog and removeDialog; onCreateDialog sends any other id to the base
    * class.
    */
   static final int TRACK_INFO_DIALOG = 2;
   static final int GET_TRACK_INFO_DIALOG = 3;

   /**
    * Context menu group ids. Ringtone, notification and alarm (1 to 3) also serve as permission
    * request codes in applyRingtoneType. Values 11 to 19 are the per-track player and cache
    * actions added by addTrackActions.
    */
   private static final int MENU_GROUP_INFO = 6;

   private static final int MENU_ITEM_GROUP_RINGTONE = 1;
   private static final int MENU_ITEM_GROUP_NOTIFICATION = 2;
   private static final int MENU_ITEM_GROUP_ALARM = 3;
   private static final int MENU_ITEM_GROUP_SHARE = 4;
   private static final int MENU_ITEM_GROUP_DOWNLOAD_WITH_AUTOPLAY = 11;
   private static final int MENU_ITEM_GROUP_DOWNLOAD = 12;
   private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
   private static final int MENU_ITEM_GROUP_PLAY = 14;
   private static final int MENU_ITEM_GROUP_STREAM = 15;
   private static final int MENU_ITEM_GROUP_PAUSE = 16;
   private static final int MENU_ITEM_GROUP_STOP = 17;
   private static final int MENU_ITEM_GROUP_CLEAR_PLAY_POSITION = 18;
   private static final int MENU_ITEM_GROUP_REMOVE_FROM_CACHE = 19;

   private boolean canWriteSettings()
    {
      // Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the check
      // passes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);
      return true;
    }

   private boolean hasTelephony()
    {
      // A device whose phone type is PHONE_TYPE_NONE, such as a tablet without a cellular radio,
      // has no telephony. If the TelephonyManager cannot be obtained, the device is treated as
      // having it.
      boolean result = true;

      TelephonyManager telephonyManager =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null)
       {
         int phoneType = telephonyManager.getPhoneType();

         if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
       }

      return result;
    }

   private void requestWriteSettingsPermission(int ringtoneType, int track)
    {
      // Records the request, then asks for confirmation. OK opens the system screen where the user
      // lets this package write settings, and onActivityResult picks up
      // WRITE_SETTINGS_REQUEST_CODE. Cancel or a dismissal drops the request.
      pendingPermissionType = ringtoneType;
      pendingPermissionTrack = track;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
             {
               switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.quaririo.masteranburungkenari"));
                     startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionType = -1;
                     pendingPermissionTrack = -1;
                     break;

                  default:
                     pendingPermissionType = -1;
                     pendingPermissionTrack = -1;
                     break;
                }
             }
          },
         new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
             {
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
             }
          }
      );
    }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      switch (requestCode)
       {
         case WRITE_SETTINGS_REQUEST_CODE:
          {
            // The grant is checked again with canWriteSettings instead of being read from
            // resultCode. If writing is now allowed and a request is pending, applyRingtoneType
            // continues with the storage permission step; otherwise the pending request is
            // dropped.
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
             {
               if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                  applyRingtoneType(pendingPermissionType, pendingPermissionTrack);
                }
             }
            else
             {
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
             }
          }
          break;
       }

      super.onActivityResult(requestCode, resultCode, data);
    }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener)
    {
      // Both buttons share one click listener, which tells them apart by the which argument.
      // Dismissing with back or an outside touch goes to the cancel listener instead.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create().show();
    }

   ///////////////////////////////////////////////////////////
   //  Player interface
   ///////////////////////////////////////////////////////////

   private Playlist playlist;

   private CacheCallback cacheCallback;

   // UI elements
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   // UI element state
   private String currentTitle;
   /**
    * ARGB colours, white with alpha 0xdf, used until applyToolbarColors sets them from the toolbar
    * theme or swatch. primaryColor tints the active controls and accentColor the inactive shuffle
    * and repeat indicators.
    */
   private int primaryColor = 0xdfffffff;
   private int accentColor = 0xdfffffff;

   /**
    * bindRequested is set as soon as bindService is called, and serviceBound only once the
    * connection arrives. onStart binds only when both are false, playTrackAt binds when
    * serviceBound is false, and onStop unbinds when either is true.
    */
   private boolean serviceBound;
   private boolean bindRequested;
   /**
    * Read from PodcastPreferences in onStart each time the screen starts.
    */
   private StreamType streamType = StreamType.STREAM;
   /**
    * One toast is reused, so a new message replaces the one on screen instead of queuing behind
    * it.
    */
   private Toast toast = null;

   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionVisible = true;

   /**
    * Texts of the info dialog. The lookup callbacks write them, onPrepareDialog reads them, and
    * onSaveInstanceState and onCreate carry them across a restart.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose info is being fetched. It is set before the progress dialog is shown and
    * cleared when a result or a cancellation arrives.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running lookup, cancelled when the progress dialog is cancelled and again in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * isNewHtml compares a live item's URI against it to decide whether metadata is fetched, and it
    * is carried in the saved state. Being volatile, a write on one thread is visible to reads on
    * others.
    */
   volatile String lastBadHtml;

   private int toolbarColor;
   private static String getAnalyticsEventName() { return "audio_event"; }

   private void setCurrentTime(String currentTime)
    {
      // The view is looked up lazily and cached; if it is absent, the text is dropped.
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(currentTime);
    }

   private void savePlaybackPosition()
    {
      if (layoutManager != null)
       {
         // -1 means no row is fully visible, as with an empty list, and is stored as 0.
         int topVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (topVisibleItem == -1)
            topVisibleItem = 0;

         // This is the activity's own preferences file, which refreshPlaylistAdapter reads
         // "listIndex" from, not the PLAYER_PREFERENCES file.
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
          {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
             {
               editor.putInt("listIndex", topVisibleItem);
               if (playlist != null)
                {
                  // The player state is stored by enum name together with the current index; both
                  // are written only when a playlist exists.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
    }

   private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
    {
      // The new mode goes to the local playlist, which is reshuffled when shuffle turns on, and to
      // the service's copy. The service copy is shuffled only if it lacks the local playlist's
      // tracks or there is no local playlist, so a service copy holding the same tracks is not
      // reshuffled.
      if (playlist != null)
       {
         playlist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
       }

      Playlist serviceList = null;
      if (audioService != null)
         serviceList = audioService.getPlaylist();

      if (serviceList != null)
       {
         serviceList.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE &&
            (playlist != null ? !serviceList.hasSameTracks(playlist) :
            true))
            serviceList.shuffle();
       }

      updateShuffleIndicator(newMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
       {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
          {
            // The mode is stored by enum name. getShuffleMode reads it back, so it also drives the
            // menu check marks and the modes of every expander built here.
            editor.putString(PLAYLIST_MODE, newMode.name());
            editor.commit();
          }
       }
      if (message != null && message.length() > 0)
         showToast(message);
    }

   private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
      // The service takes the mode through its setter and the local playlist field is set
      // directly. The name is stored under REPEAT_MODE for getRepeatMode.
      if (audioService != null)
         audioService.setRepeatMode(newMode);

      if (playlist != null)
       {
         playlist.repeatMode = newMode;
       }

      updateRepeatIndicator(newMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
       {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
          {
            editor.putString(REPEAT_MODE, newMode.name());
            editor.commit();
          }
       }
      if (message != null && message.length() > 0)
         showToast(message);
    }

   private void savePlaylist()
    {
      // The playlist itself travels through the manager's static setCurrentPlaylist holder, which
      // is set before startService so the service finds it; the intent only names the file.
      Intent saveIntent = new Intent("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.action.SAVE", null,
         this, Audio284651_PlaylistManager.class);
      saveIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME", FILENAME);
      Audio284651_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
    }

   private boolean isPlayingCurrentPlaylist()
    {
      // True only when the service is connected and plays a playlist that isSameAs the local one.
      // It gates the seek bar, the pause button, blinking, the service broadcasts, and the
      // service-side prev and next.
      return (audioService != null && playlist != null &&
         playlist.isSameAs(audioService.getPlaylist()));
    }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
      int shuffleColorFilter;

      ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
       {
         // Sequential shows the plain icon tinted with the dim accent colour. Shuffle keeps the
         // current icon and uses the primary colour. Any other mode gets the plain icon in accent
         // and returns early.
         switch (shuffleMode)
          {
            case SEQUENTIAL:
               shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleColorFilter = accentColor;
               break;

            case SHUFFLE:
               shuffleColorFilter = primaryColor;
               break;

            default:
               shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
          }
         shuffleView.setColorFilter(shuffleColorFilter, PorterDuff.Mode.SRC_IN);
       }
    }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
      int repeatColorFilter;

      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null)
       {
         // Off shows the plain icon in accent, one track the repeat-one icon in primary, and all
         // tracks the plain icon in primary. Any other mode gets the plain icon in accent.
         switch (repeatMode)
          {
            case OFF:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatColorFilter = accentColor;
               break;

            case ONE_TRACK:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatColorFilter = primaryColor;
               break;

            case ALL_TRACKS:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatColorFilter = primaryColor;
               break;

          default:
             repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
             repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
             return;
          }

         repeatView.setColorFilter(repeatColorFilter, PorterDuff.Mode.SRC_IN);
       }
    }

   private void updatePlayPauseButtons(boolean isPlaying)
    {
      // Pause shows only when the service is playing this screen's playlist. For example, if it
      // plays another playlist, isPlaying is true but the play button still shows.
      boolean enablePlay = isPlaying && isPlayingCurrentPlaylist();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (enablePlay)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (enablePlay)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
    }

   private void applyToolbarColors(int color)
    {
      // primaryColor is the given colour, or with -1 the toolbar theme's primary text colour;
      // without a toolbar theme the old value stays. accentColor is derived from it by the theme's
      // secondary colour rule, or equals it when there is no theme.
      if (color == -1)
       {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeResId != 0)
            primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
       }
      else
       {
         primaryColor = color;
       }

      accentColor = primaryColor;
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
         accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);

      // Primary tints play, pause, prev, next, the title and both times. Accent tints shuffle and
      // repeat whatever their mode, until the next indicator update sets the mode colours again.
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null)
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null)
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null)
         title.setTextColor(primaryColor);
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null)
         currentTime.setTextColor(primaryColor);
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null)
         prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null)
         next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
         shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null)
         repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null)
         totalTime.setTextColor(primaryColor);
    }

   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
    {
      // A swatch colour of -1 leaves the controls' background alone. The text colour is always
      // applied, and a text colour of -1 falls back to the theme.
      if (color != -1)
       {
         toolbarColor = color;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(toolbarColor);
       }
      applyToolbarColors(textColor);
    }

   private String getRingtoneTypeLabel(int which)
    {
      int label;

      // Only the three RingtoneManager types are valid, and setRingtone passes just those; any
      // other value throws.
      switch (which)
       {
         case RingtoneManager.TYPE_ALARM:
            label = R.string.alarm_sound;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            label = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_RINGTONE:
            label = R.string.ringtone;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + which);
       }
      return getString(label);
    }

   private void setRingtone(int position, int which)
    {
      // Each failed precondition shows its own toast: external storage not mounted, no playlist,
      // an invalid index or unreadable item, a live stream, or a ringtone request on a device
      // without telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the
      // type, and SetRingtoneReceiver receives its broadcasts.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
       {
         if (playlist != null)
          {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
               item = playlist.getItem(position);
            if (item != null)
             {
               if (item.kind.isLive())
                  Toast.makeText(Audio284651.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(which)), Toast.LENGTH_LONG).show();
               else
                {
                  if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE)
                   {
                     Toast.makeText(Audio284651.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                   }
                  else
                   {
                     Intent intent = new Intent(Audio284651.this, SetRingtoneService.class);
                     intent.putExtra("com.quaririo.masteranburungkenari.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.quaririo.masteranburungkenari.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.quaririo.masteranburungkenari.SetRingtoneService.RINGTONE_TYPE", which);
                     startService(intent);
                   }
                }
             }
            else
               Toast.makeText(Audio284651.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
         else
            Toast.makeText(Audio284651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
       }
      else
         Toast.makeText(Audio284651.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(which)), Toast.LENGTH_LONG).show();
    }

   private void resetProgress()
    {
      // Zeroes the bar and the time label; the total time and the title are left as they are.
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTime("0:00");
    }

   private void updatePlayerUi()
    {
      // The seek bar is looked up afresh each time because onStop drops it. When the service plays
      // this playlist, the bar is enabled with the track's duration as its maximum, the position
      // and times are shown, and progressUpdater is scheduled while playing. Otherwise everything
      // returns to 0:00 and the no_track title, blinking stops, and the rows are redrawn.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
       {
         if (audioService != null && isPlayingCurrentPlaylist())
          {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
             {
               seekBar.setMax(audioService.getDuration());

               // Set the title text
               if (trackTitleIsEmpty())
                  setTrackTitle(audioService.getTitle());

               // Set the position
               String position = "0:00";
               int intPos = audioService.getPosition();
               // A position of -1 means none is known; the bar goes to 0 and the label keeps 0:00.
               if (intPos != -1)
                {
                  seekBar.setProgress(intPos);
                  position = TimeFormatter.format(intPos);
                }
               else
                  seekBar.setProgress(0);
               setCurrentTime(position);

               // Set the total time
               String total = "0:00";
               int intTotal = audioService.getDuration();
               // A duration of -1 leaves the total at 0:00.
               if (intTotal != -1)
                  total = TimeFormatter.format(intTotal);
               setTotalTime(total);

               if (audioService.isPlaying())
                {
                  // From here progressUpdater keeps rescheduling itself every second while the
                  // service reports playing.
                  seekBar.postDelayed(progressUpdater, 1000);
                }
             }
            else
             {
               seekBar.setProgress(0);
             }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                  // Only drags by the user seek, and only while the service plays this playlist;
                  // programmatic setProgress calls are ignored here. The time label follows the
                  // thumb in either case.
                  if (fromUser)
                   {
                     if (audioService != null)
                      {
                        if (isPlayingCurrentPlaylist())
                           audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                      }
                   }
                }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
          }
         else
          {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
       }
    }

   private boolean trackTitleIsEmpty()
    {
      // True when the title view is not cached yet, or when no real title is shown (null or the
      // no_track placeholder); updatePlayerUi then takes the service's title.
      return trackTitleView == null ||
      (currentTitle == null || currentTitle.equals(getString(R.string.no_track)));
    }

   private void setTotalTime(String totalTime)
    {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(totalTime);
    }

   private void setTrackTitle(String trackTitle)
    {
      // currentTitle is stored even when the view is absent, so onSaveInstanceState still keeps
      // it.
      currentTitle = trackTitle;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
    }

   /**
    * Kept apart from the permission codes 1 to 3 because it comes back through onActivityResult
    * instead.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // The service comes from the binder's serviceRef. The order below matters. The controls
         // refresh first, and a paused player on this playlist starts the time blinking. The
         // playlists are then reconciled before any pending auto-play, and the indicators and
         // cache sync come last.
         audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
         serviceBound = true;

         updatePlayerUi();

         if (audioService != null && isPlayingCurrentPlaylist())
          {
            if (audioService.getState() == AudioService.PlayerState.Paused)
             {
               if (blinker != null)
                  blinker.start();
             }
          }

         if (playlist != null && audioService != null)
          {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service holds a non-empty playlist that isSameAs the local one, the service's
            // instance replaces the local one, so the list shows its current index and order. If
            // the service has no playlist or an empty one, it is given the local playlist. A
            // different non-empty playlist on the service is left alone.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
             {
               if (playlist.isSameAs(servicePlaylist))
                {
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
                }
             }
            else
             {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoStart(false);
             }

            // A track requested by the launching intent plays now, once only, and the refresh flag
            // is dropped with it.
            if (autoPlayTrack >= 0)
             {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               pendingRefresh = false;
             }
            else if (pendingRefresh)
             {
               playTrackAt(0);
               pendingRefresh = false;
             }
          }

         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
         syncCacheState();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // Once connected, the shared cache index file is selected, the per-activity file is
         // merged into it by mergeAndDelete, and the rows are then reconciled with the cache.
         cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
         cacheServiceBound = true;

         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio284651_cache.dat");
         syncCacheState();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // The cache callback is dropped along with the connection.
         cacheCallback = null;
      }
   };

   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day: the oldest saved playlist loadPlaylist accepts
    * on a fresh start or in onRestart.
    */
   private static final long FOLDER_EXPIRATION_MILLISECS = 24L*60L*60L*1000L;

   /**
    * The file the playlist manager loads, saves and expands into; PLAYLIST_KEY is the key given to
    * every expander built here.
    */
   private static final String FILENAME = "Audio284651_playlist.json";
   private static final String PLAYLIST_KEY = "Audio284651/playlist_771152_633959_284651";

   /**
    * Created with the looper of the thread that constructs the activity, the main thread, so
    * runnables posted by the lookup callbacks touch dialogs and fields there.
    */
   private final Handler handler = new Handler();

   /**
    * While playback is paused, each tick flips the current time label between visible and
    * invisible; stopBlinking ends this and leaves the label visible.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public void run()
       {
         if (currentTimeView != null)
          {
            int visibility;
            if (blinkVisible)
               visibility = View.VISIBLE;
            else
               visibility = View.INVISIBLE;
            currentTimeView.setVisibility(visibility);
            blinkVisible = !blinkVisible;
          }
       }
   });

   /**
    * Reads the service position once a second and reschedules itself only while the service
    * reports playing, so pausing or stopping ends the loop. It relies on the seek bar that
    * updatePlayerUi looked up.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run()
       {
         if (audioService != null)
          {
            if (seekBar != null)
             {
               String position = "0:00";
               int intPos = audioService.getPosition();
               if (intPos != -1)
                {
                  position = TimeFormatter.format(intPos);
                  seekBar.setProgress(intPos);
                }
               else
                  seekBar.setProgress(intPos);
               setCurrentTime(position);
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
             }
         }
      }
   };

   private void showToast(String message)
    {
      // Empty or null messages are ignored.
      if (message == null || message.length() <= 0)
         return;
      if (toast == null)
         toast = Toast.makeText(Audio284651.this, "", Toast.LENGTH_SHORT);
      if (toast != null)
       {
         toast.setText(message);
         toast.show();
       }
    }

   /**
    * Keys in the PLAYER_PREFERENCES file; their values are enum names.
    */
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE = "REPEAT_MODE";

   /**
    * A file opened by name, separate from the activity-private preferences that hold the list
    * position.
    */
   private static final String PLAYER_PREFERENCES = "com.quaririo.masteranburungkenari.AudioActivity";

   @Override
   public void onClick(View v)
    {
      if (v != null)
      switch (v.getId())
       {
         // Play hands the local playlist to the service and plays its current index, or index 0
         // when there is no playlist.
         case R.id.play:
            if (audioService != null)
             {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null,
                  Audio284651.this, audioService.getClass());
               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.quaririo.masteranburungkenari.extra.TRACK_INDEX", index);
               intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
               startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
             }
            break;
          case R.id.pause:
            if (audioService != null)
             {
               Intent intent = new Intent(audioService.getPauseAction(), null,
                  Audio284651.this, audioService.getClass());
               startService(intent);
             }
            break;
          case R.id.stop:
            if (audioService != null)
             {
               Intent intent = new Intent(audioService.getStopAction(), null,
                  Audio284651.this, audioService.getClass());
               startService(intent);
             }
            break;

          // When the service plays this playlist, prev and next are service actions. Otherwise
          // only the local index moves and the rows are redrawn, without playing anything.
          case R.id.prev:
            if (isPlayingCurrentPlaylist())
             {
               Intent intent = new Intent(audioService.getPrevAction(), null,
                  Audio284651.this, audioService.getClass());
               startService(intent);
             }
            else if (playlist != null)
             {
               playlist.previous();
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
             }
            else
               Toast.makeText(Audio284651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          break;

         case R.id.next:
            if (isPlayingCurrentPlaylist())
             {
               Intent intent = new Intent(audioService.getNextAction(), null,
                  Audio284651.this, audioService.getClass());
               startService(intent);
             }
            else if (playlist != null)
             {
               playlist.advance(Playlist.TrackAdvance.MANUAL);
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
             }
            else
               Toast.makeText(Audio284651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          break;

         case R.id.indicator_shuffle:
            {
               // The shuffle button toggles between the two modes and shows a toast.
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               else
                  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

         case R.id.indicator_repeat:
            {
               // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
               // toasting the new mode.
               Playlist.RepeatMode repeatMode = getRepeatMode();
               switch (repeatMode)
                {
                  case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;

                  case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;

                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;

                  default:
                     break;
                }
            }
            break;

            default:
            break;
       }
    }

   /**
    * The visibility the next blinker tick applies.
    */
   private boolean blinkVisible = false;

   private void stopBlinking()
    {
      if (blinker != null && currentTimeView != null)
       {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
       }
    }

   private SharedPreferences getPrefs()
    {
      return getSharedPreferences(PLAYER_PREFERENCES, MODE_PRIVATE);
    }

   private Playlist.ShuffleMode getShuffleMode()
    {
      // The preference wins and defaults to SEQUENTIAL when unset. A stored name must match a
      // ShuffleMode constant, since valueOf throws IllegalArgumentException otherwise. The
      // playlist, service and SEQUENTIAL fallbacks apply only when prefs is null.
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();

      if (prefs != null)
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      if (mode == null)
       {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else mode = Playlist.ShuffleMode.SEQUENTIAL;
       }

      return mode;
    }

   private Playlist.RepeatMode getRepeatMode()
    {
      // Same order as getShuffleMode, with OFF as the default.
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();

      if (prefs != null)
         mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      if (mode == null)
       {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else mode = Playlist.RepeatMode.OFF;
       }

      return mode;
    }

   /**
    * refreshSpinning is a spinner asked for before the refresh item existed, needRefreshAction is
    * whether the menu keeps the refresh item, and showingTrackInfo is whether the info dialog is
    * open.
    */
   private boolean refreshSpinning;
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   private MenuItem refreshMenuItem;

   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;

   @Override
   protected void onStart()
    {
      super.onStart();

      // The stream type is read again on every start.
      streamType = PodcastPreferences.getStreamType(this);

      // Binds with a START action; BIND_AUTO_CREATE creates the service if needed, and the first
      // onServiceConnected call completes the setup.
      if (!serviceBound && !bindRequested)
       {
         bindRequested = true;
         Intent intent = new Intent("com.quaririo.masteranburungkenari.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
       }
      // The cache service is bound while the activity is started; cacheConnection selects the
      // shared cache file once it connects.
      if (!cacheServiceBound)
         cacheServiceBound = bindService(new Intent("com.quaririo.masteranburungkenari.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      if (audioServiceReceiver == null)
       {
         // Service state, title, position, track and error broadcasts go to AudioServiceReceiver,
         // which ignores them unless the service plays this playlist.
         IntentFilter statusIntentFilter = new IntentFilter("com.quaririo.masteranburungkenari.broadcast.STATE_CHANGED");
         statusIntentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.NOW_PLAYING_TEXT_CHANGED");
         statusIntentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.POSITION_CHANGED");
         statusIntentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.TRACK_CHANGED");
         statusIntentFilter.addAction("com.quaririo.masteranburungkenari.broadcast.ERROR");
         statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
       }

      if (ringtoneReceiver == null)
       {
         IntentFilter ringtoneIntentFilter = new IntentFilter("com.quaririo.masteranburungkenari.SetRingtoneService.RINGTONE_SET");
         ringtoneIntentFilter.addAction("com.quaririo.masteranburungkenari.SetRingtoneService.ERROR");
         ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
      }

      if (playlistReceiver == null)
       {
         // Playlist manager results for this screen's playlist: loaded, not loaded, saved,
         // expanded and error.
         IntentFilter playlistIntentFilter = new IntentFilter("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistIntentFilter.addAction("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistIntentFilter.addAction("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistIntentFilter.addAction("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistIntentFilter.addAction("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.ERROR");
         playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
       }

      if (cacheReceiver == null)
       {
         IntentFilter cacheIntentFilter = new IntentFilter("com.quaririo.masteranburungkenari.AudioCache.broadcast.STATUS_CHANGE");
         cacheIntentFilter.addAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.DOWNLOADED");
         cacheIntentFilter.addAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.DELETED");
         cacheIntentFilter.addAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.LOADED");
         cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
       }

      // The controls are refreshed now; while no service is known, this shows the idle state.
      updatePlayerUi();
    }

   @Override
   protected void onStop()
    {
      super.onStop();

      // An expandable playlist is saved on stop, unless the manager is still saving or expanding
      // it.
      if (playlistExpandable && !Audio284651_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // A running cache sync is cancelled, because it reads this screen's fields.
      if (cacheTask != null)
       {
         cacheTask.cancel(true);
         cacheTask = null;
       }

      // Clearing bindRequested lets the next onStart bind again. A bind still connecting is undone
      // too.
      if (serviceBound || bindRequested)
       {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
       }
      if (cacheServiceBound)
       {
         unbindService(cacheConnection);
         cacheServiceBound = false;
       }

      if (audioServiceReceiver != null)
       {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
       }
      if (ringtoneReceiver != null)
       {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
       }
      if (playlistReceiver != null)
       {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
       }
      if (cacheReceiver != null)
       {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
       }

      // Cached views are dropped so the next start looks them up again; the spinner stops and
      // refreshSpinning is cleared.
      trackTitleView = null;
      seekBar = null;
      stopRefreshSpinner();
    }

   @Override
   protected void onDestroy()
    {
      // A running info lookup is cancelled and its item dropped, and audioService is released
      // before the base class tears down.
      if (trackInfoTask != null)
       {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
       }
      pendingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
    }

   private void refreshPlaylistAdapter()
    {
      if (trackList == null)
         return;

      // The adapter is created once, with this activity as context, click listener and
      // context-menu listener; later playlists are swapped into it. A cache sync follows every
      // change.
      if (trackList.getAdapter() == null)
       {
         PlaylistAdapter adapter =
            new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284651);
         trackList.setAdapter(adapter);
       }
      else
       {
         PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
         if (adapter != null)
            adapter.setPlaylist(playlist);
       }
      syncCacheState();

      // Put the list back in its last saved scrolling position
      int topVisibleItem = 0;
      // listIndex comes from savePlaybackPosition and is 0 when absent.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
       {
         topVisibleItem = preferences.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(topVisibleItem);
       }

      // An auto-play request needs both the playlist and the service; without either, it waits for
      // a later call.
      if (playlist != null && audioService != null)
       {
         if (autoPlayTrack >= 0)
          {
            boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // A requested track plays only while the service is stopped, or paused on a
            // different playlist. The request is dropped afterwards either way.
            if (audioService.isStopped() ||
               (audioService.isPaused() && !playingCurrentPlaylist))
               playTrackAt(autoPlayTrack);

            autoPlayTrack = -1;
         }
         else if (pendingRefresh)
          {
            boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
               playTrackAt(0);
          }
         else return;

         // Reached only after one of the two branches; the refresh request is dropped even if
         // nothing was played.
         pendingRefresh = false;
       }
    }

   @Override
   protected String getActivityTypeForAnalytics() { return "Audio"; }
   @Override
   protected boolean isToolbarEnabled() { return true; }
   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   private void expandPlaylist()
    {
      // The manager gets a playlist built without tracks through its static holder, plus the ids
      // of the four resource arrays and the file name, and is asked to save after expanding. The
      // result arrives as PLAYLIST_EXPANDED, and the spinner runs until then or until an
      // ERROR_EXPANDING status.
      Intent expandIntent = new Intent("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio284651_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = PLAYLIST_KEY;
      expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = this.getClass().getName();
      Audio284651_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284651_track_files);
      expandIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284651_track_titles);
      expandIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284651_track_descriptions);
      expandIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284651_track_types);
      expandIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME", FILENAME);
      expandIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      startRefreshSpinner();
    }

   private void startRefreshSpinner()
    {
      // When the refresh item exists, its action view becomes a progress layout; otherwise
      // refreshSpinning remembers the request for onCreateOptionsMenu.
      if (refreshMenuItem != null)
       {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         refreshSpinning = false;
       }
      else refreshSpinning = true;
    }

   private void stopRefreshSpinner()
    {
      // Restores the refresh icon and forgets any deferred request.
      if (refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      refreshSpinning = false;
    }

   @Override
   protected void onUserLeaveHint()
    {
    }

   private View trackInfoView;
   int trackInfoScrollY;

   private int rotation = -1;

   private int autoPlayTrack = -1;

/////////////////////////////////////////////////////////////////////////////

   final class PlaylistCacheTask extends AsyncTask
    {
      /**
       * Set before execute. doInBackground reads the playlist and both services through it, off
       * the main thread.
       */
      Audio284651 activity;

      /**
       * Reconciles each track's cache entry with the files on disk and with the player. A
       * downloaded entry keeps its flag only when keep-offline is on and its file exists. An entry
       * in the DOWNLOADED state becomes kept offline under the same test, or goes back to NONE.
       * With the player connected, queued entries resume when auto-resume is on, PLAYING or
       * STREAMING entries on tracks other than the current one become STOPPED, and the current
       * track gets STREAMING, PLAYING or PAUSED. Returns whether anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] params)
       {
         Playlist playlist = activity.playlist;
         boolean updated = false;

         if (playlist != null && activity.cacheService != null)
          {
            boolean keepOffline = CachePrefs.isKeepOffline();
            boolean autoResume = CachePrefs.isAutoResume();

            if (activity.audioService != null)
             {
               boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem;
               // When the service plays another playlist, currentItem is AudioItem.empty().
               // thisItemIsCurrent is then only used together with playingCurrentPlaylist, which
               // is false.
               if (playingCurrentPlaylist)
                  currentItem = activity.audioService.getCurrentItem();
               else currentItem = AudioItem.empty();

               int size = activity.playlist.size();
               // isCancelled is checked on each pass, so a newer sync or onStop can cut the loop
               // short.
               for (int i = 0; i < size && !isCancelled(); ++i)
                {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                     continue;

                  String uri = item.uri;
                  boolean thisItemIsCurrent = item.isSameTrack(currentItem);

                  if (activity.cacheService.isDownloaded(uri))
                   {
                     CacheItem cacheItem = activity.cacheService.getItem(uri);
                     if (cacheItem.downloaded)
                      {
                        // See if the file still valid. If so, keep it. Otherwise, wipe it out.
                        if (!(keepOffline && activity.cacheService != null && cacheItem.fileName != null &&
                           cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()))
                         {
                           activity.cacheService.setDownloaded(uri, false);
                           updated = true;
                         }
                      }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                      {
                        // See if the file still valid. If so, make it a keep-offline item.
                        // Otherwise, reset its cache state.
                        if (keepOffline && activity.cacheService != null && cacheItem.fileName != null &&
                           cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists())
                         {
                           activity.cacheService.setDownloaded(uri, true);
                         }
                        else
                         {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                         }

                        updated = true;
                     }

                     CacheItem.CacheState cacheState = cacheItem.state;
                     if (autoResume && cacheState == CacheItem.CacheState.QUEUED)
                      {
                        if (item.isCacheable() && !item.kind.isLive())
                           activity.cacheService.downloadItem(item.uri);
                      }
                     else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                      {
                        if (!playingCurrentPlaylist || !thisItemIsCurrent)
                         {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           updated = true;
                         }
                      }
                   }

                  if (playingCurrentPlaylist && thisItemIsCurrent)
                   {
                     if (activity.audioService.isPlaying())
                      {
                        if (activity.audioService.isStreaming())
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        else activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                      }
                     else if (activity.audioService.isPaused())
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                     else continue;
                     updated = true;
                   }
                }
             }
            else
             {
               // Without the player only the file checks run, and play states are left alone.
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i)
                {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                     continue;

                  String uri = item.uri;

                  if (activity.cacheService.isDownloaded(uri))
                   {
                     CacheItem cacheItem = activity.cacheService.getItem(uri);
                     if (cacheItem.downloaded)
                      {
                        // See if the file still valid. If so, keep it. Otherwise, wipe it out.
                        if (keepOffline && activity.cacheService != null && cacheItem.fileName != null &&
                           cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists())
                           continue;

                        activity.cacheService.setDownloaded(uri, false);
                      }
                     else
                      {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;

                        // See if the file still valid. If so, make it a keep-offline item.
                        // Otherwise, reset its cache state.
                        if (keepOffline && activity.cacheService != null && cacheItem.fileName != null &&
                           cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists())
                         {
                           activity.cacheService.setDownloaded(uri, true);
                         }
                        else
                         {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                         }
                      }

                     updated = true;
                   }
                }
            }
         }
         else if (activity.playlist != null)
          {
            // We have a playlist but no access to the cache service
          }
         return new Boolean(updated);
       }

      /**
       * Runs on the main thread; rows are redrawn only when the sync changed something and was not
       * cancelled.
       */
      @Override
      protected final void onPostExecute(Object result)
       {
         Boolean updated = (Boolean)result;
         if (!isCancelled() && updated && activity.trackList != null)
          {
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
          }
       }

      @Override
      protected final void onCancelled()
       {
       }
    }

   private PlaylistCacheTask cacheTask;

   /**
    * Runs the cache sync again after the playlist or the player state changed, so the rows show
    * each track's cache state. A run still going is cancelled first.
    */
   private void syncCacheState()
    {
      if (cacheTask != null)
         cacheTask.cancel(true);
      cacheTask = new PlaylistCacheTask();
      // The activity reference is set before execute because doInBackground reads it.
      cacheTask.activity = this;
      cacheTask.execute();
    }

   /**
    * Builds share text. For example, title "Song", artist "Band", album "Live" and no year give
    * "Song (Band, Live)", then a space and the URI if there is one. Without a title the URI alone
    * is used; with neither the text is empty.
    */
   private String describeTrack(AudioItem item)
    {
      String content = "";
      if (item != null && item.title != null && item.title.length() > 0)
       {
         String artist = item.artist;
         String album = item.album;
         String year = item.year;
         boolean hasArtist = (artist != null && artist.length() > 0);
         boolean hasAlbum = (album != null && album.length() > 0);
         boolean hasYear = (year != null && year.length() > 0);
         String info = item.title;
         if (hasArtist || hasAlbum || hasYear)
          {
            info += " (";
            if (hasArtist)
             {
               info += artist;
               if (hasAlbum)
                  info += ", " + album;
               if (hasYear)
                  info += ", " + year;
             }
            else if (hasAlbum)
             {
               // With no artist, album Live alone gives Song (Live).
               info += album;
               if (hasYear)
                  info += ", " + year;
             }
            else if (hasYear)
             {
               info += year;
             }
            info += ")";
          }
         if (item.hasUri())
          {
            if (info.length() > 0)
               info += " ";
            info += item.uri;
          }

         content = info;
       }
      else if (item != null && item.uri != null && item.uri.length() > 0)
       {
         content = item.uri;
       }

      // Non-empty text is wrapped in the listening_to string. Empty text is returned as it is, so
      // callers can fall back to the app name.
      return (content.length() > 0 ? getString(R.string.listening_to, content) : content);
    }

   private void loadPlaylist(long maxAgeMillis)
    {
      // The file name and age limit go to the manager. It answers with PLAYLIST_LOADED, or with
      // PLAYLIST_NOT_LOADED, on which the receiver expands the playlist instead.
      Intent loadIntent = new Intent("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.action.LOAD", null, this, Audio284651_PlaylistManager.class);
      loadIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME", FILENAME);
      loadIntent.putExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   private boolean isNewHtml(String source)
    {
      // A null source is never new, so a live item without a URI skips the metadata fetch.
      return (source != null && !source.equals(lastBadHtml));
    }

   void showTrackInfo(final AudioItem item, final ResolvedTrack track)
   {
      // Called by the metadata callback, and directly for an unchanged stream. The task fields are
      // cleared at once and the dialog swap is posted to handler.
      trackInfoTask = null;
      pendingTrackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
               @Override
               public void run() {
               removeDialog(GET_TRACK_INFO_DIALOG);

               // For a resolved track, the title is the item title, then two line separators, then
               // the now-playing text. With separator \n, Radio and Song give Radio, a blank line,
               // then Song. An empty display text leaves only the item title. The five status
               // lines go into the stream statistics text.
               if (track != null && track != ResolvedTrack.empty())
                {
                  String separator = System.getProperty("line.separator");
                  String nowPlaying = track.getDisplayText();

                  trackInfoTitle = nowPlaying.length() > 0 ? item.title + separator + separator + nowPlaying : item.title;

                  // Any nonzero serverStatus counts as online.
                  String status = getString(track.serverStatus != 0 ? R.string.metadata_status_online :
                     R.string.metadata_status_offline);
                  String listeners = getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
                  String peak = getString(R.string.metadata_peak_listeners, track.peakListeners);
                  String max = getString(R.string.metadata_max_listeners, track.maxListeners);
                  String bitrate = getString(R.string.metadata_bitrate, track.bitrate);

                  String trackInfo = "" + status + separator +
                                    listeners + separator +
                                    peak + separator +
                                    max + separator +
                                    bitrate;

                  trackInfoShoutcast = trackInfo;
               }
                else
                {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
                }
               // Live items get empty artist, album and year, so those rows are hidden; the
               // description still comes from the item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog(TRACK_INFO_DIALOG);
               isNewHtml(item.uri);
            }
       });
      }
   }

   /** The lookup task has delivered, so none is running any more. */
   void clearTrackInfoTask()
    {
      trackInfoTask = null;
    }

   /** No item waits for its info any more. */
   void clearPendingTrackInfoItem()
    {
      pendingTrackInfoItem = null;
    }

   /** The dialog is built from the trackInfo fields on its next show; new text starts at the top. */
   void resetTrackInfoScroll()
    {
      trackInfoScrollY = 0;
    }

   public class PlaylistManagerReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();

       if ("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
           // Computed before the playlist field is replaced, so it compares the service's playlist
           // with the previous local one. A service with no playlist counts as playing it.
           boolean playingCurrentPlaylist = audioService != null &&
                   (audioService.getPlaylist() == null ||
                           audioService.getPlaylist().isSameAs(playlist));

           Playlist.RepeatMode repeatMode = getRepeatMode();
           Playlist.ShuffleMode shuffleMode = getShuffleMode();
           Playlist loadedPlaylist = Audio284651_PlaylistManager.getCurrentPlaylist();

           if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               // The loaded playlist takes the stored modes. It is then handed to the service,
               // shown, saved back through the manager, and reflected in the controls.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               assignPlaylistToService(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();
               if (playingCurrentPlaylist) {
                   // When the service was on the previous playlist, it is set to the loaded one
                   // here as well, even if assignPlaylistToService returned early.
                   audioService.setPlaylist(playlist);
                   audioService.startPosition = 0;
               }
               updatePlayerUi();

               if (audioService != null && isPlayingCurrentPlaylist()) {
                   if (audioService.getState() == AudioService.PlayerState.Paused) {
                       if (blinker != null)
                           blinker.start();
                   }
               }
           }
       } else if ("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
           // No usable saved file, so the playlist is expanded from the resource arrays.
           expandPlaylist();
       } else if ("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
           // Same as the loaded case, except the playlist is not saved again here and the player
           // controls are not refreshed, because expandPlaylist asked the manager to save after
           // expanding. The spinner stops whether or not a playlist arrived.
           boolean playingCurrentPlaylist = audioService != null &&
                   (audioService.getPlaylist() == null ||
                           audioService.getPlaylist().isSameAs(playlist));

           Playlist.RepeatMode repeatMode = getRepeatMode();
           Playlist.ShuffleMode shuffleMode = getShuffleMode();
           Playlist loadedPlaylist = Audio284651_PlaylistManager.getCurrentPlaylist();

           if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               assignPlaylistToService(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (playingCurrentPlaylist) {
                   audioService.setPlaylist(playlist);
                   audioService.startPosition = 0;
               }
           }
           stopRefreshSpinner();
       } else if ("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
       } else if ("com.quaririo.masteranburungkenari.Audio284651.PlaylistManager.broadcast.ERROR".equals(action)) {
           String errorStatus = intent.getStringExtra("com.quaririo.masteranburungkenari.PlaylistManager.extra.STATUS");
           if (errorStatus != null) {
               // Only an expansion error needs handling, and it stops the spinner. The status
               // string must name a PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
               switch (status) {
                   case ERROR_EXPANDING:
                       stopRefreshSpinner();
                       break;

                   default:
                       break;
               }
           }
       }
   }
}

   /**
    * Registered in onStart for the status change, downloaded, deleted and loaded broadcasts of the
    * cache service.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent)
    {
      // A track's cache state changed or the index was loaded, so the rows are redrawn to show it.
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null)
         adapter.notifyDataSetChanged();
    }
  }

   public class AudioServiceReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // If the track isn't playing, the message isn't relevant
      if (!isPlayingCurrentPlaylist())
         return;

      // Each state change sets the buttons, title and time. Preparing shows pause and zeroes
      // progress. Stopped resets progress, shows play and clears a real title to empty. Playing
      // refreshes all controls, which restarts progress updates. Paused shows play and blinks the
      // time. Rows are then redrawn and cache states resynced.
      if ("com.quaririo.masteranburungkenari.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.STATE");
          intent.getIntExtra("com.quaririo.masteranburungkenari.extra.PLAYER_TYPE", 0);

          switch (AudioService.PlayerState.valueOf(state)) {
              case Preparing: {
                  if (audioService != null)
                      setTrackTitle(audioService.getTitle());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                      seekBar.setProgress(0);
                  setCurrentTime("0:00");
              }
              break;

              case Stopped: {
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (currentTitle != null &&
                      !currentTitle.equals(getString(R.string.no_track)))
                      setTrackTitle("");
              }
              break;

              case Playing:
              updatePlayerUi();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;

              case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null)
                  blinker.start();
              break;

              default:
              break;
          }

          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
              adapter.notifyDataSetChanged();
          syncCacheState();
      } else if ("com.quaririo.masteranburungkenari.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
              // The bar and label jump to the position the service reports, or to 0 when the extra
              // is absent.
              int seekPosition = intent.getIntExtra("com.quaririo.masteranburungkenari.extra.SEEK_POSITION", 0);
              seekBar.setProgress(seekPosition);
              setCurrentTime(TimeFormatter.format(seekPosition));
          }
      } else if ("com.quaririo.masteranburungkenari.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.NOW_PLAYING_TEXT");
          // An empty text shows no_track. A real text that arrives while the service is stopped
          // and a real title already shows blanks the title instead.
          if (title == null || title.length() == 0)
              title = getString(R.string.no_track);
          else {
              if (audioService != null &&
                  audioService.getState() == AudioService.PlayerState.Stopped &&
                  currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                  title = "";
          }
          setTrackTitle(title);
      } else if ("com.quaririo.masteranburungkenari.broadcast.TRACK_CHANGED".equals(action))
       {
       }
      else if ("com.quaririo.masteranburungkenari.broadcast.ERROR".equals(action))
       {
         // An error replaces the track title with its message; a broadcast without a message
         // changes nothing.
         String errorMessage = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.ERROR_MESSAGE");
         if (errorMessage != null)
            setTrackTitle(errorMessage);
       }
    }
  }

   public class SetRingtoneReceiver extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent)
       {
         String action = intent.getAction();

         if ("com.quaririo.masteranburungkenari.SetRingtoneService.RINGTONE_SET".equals(action))
          {
          }
         else if ("com.quaririo.masteranburungkenari.SetRingtoneService.ERROR".equals(action))
          {
          }
       }
    }

 /**
  * Hands a newly loaded playlist to the service while keeping the service's current track. Both
  * callers set the playlist field to newPlaylist first, so the isEqualTo test compares the
  * service's copy with the new one.
  */
 private void assignPlaylistToService(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
     {
       Playlist servicePlaylist = audioService.getPlaylist();
       if (servicePlaylist != null)
        {
          Playlist.ensureRandom();
          // If the service playlist is not equal to the new one, it must at least be the same
          // playlist by isSameAs; otherwise the service keeps its own and nothing is handed over.
          if (!servicePlaylist.isEqualTo(playlist))
           {
             if (!servicePlaylist.isSameAs(newPlaylist))
                return;

             // Find the service's current track in the new playlist.
             int index = servicePlaylist.getCurrentIndex();
             // The service's index is kept if it still points at the item being played. Otherwise
             // that item is searched in the new playlist, first as an item and then by URI; for
             // example, index -1 with the played item at row 5 of the new playlist by URI gives 5.
             // An index that is not valid there leaves the new playlist's own current index.
             if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
              {
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                 {
                   index = newPlaylist.indexOf(currentItem);
                   if (index == -1)
                      index = newPlaylist.indexOfUri(currentItem.uri);
                 }
                else
                   index = -1;
              }
             if (newPlaylist.isValidIndex(index))
                newPlaylist.setCurrentIndex(index);
           }
          // The new playlist takes the service's player state, which savePlaybackPosition later
          // stores by name.
          newPlaylist.playerState = audioService.getState();
        }
       // A service without a playlist gets the new one directly; either way, the start position is
       // reset to 0.
       audioService.setPlaylist(newPlaylist);
       audioService.startPosition = 0;
     }
  }

   @Override
   public void onDelayedAdLoad()
    {
      super.onDelayedAdLoad();

      // When the base class signals a delayed ad load, the content ad is loaded into the same
      // container used in onCreate.
      AdHelper.loadContentAd(this,
         (LinearLayout) findViewById(
            R.id.contentAdLayout));
    }

}
