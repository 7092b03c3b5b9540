/*
 * An activity that lists a playlist and drives playback through a bound AudioService, with a mini
 * player bar, toolbar actions, a per-track context menu and a track info dialog. The playlist is
 * either built in place from four track resource arrays or, when Playlist.needsExpansion says so,
 * loaded from and saved to a json file by Audio626754_PlaylistManager, which answers through local
 * broadcasts. onStart binds the audio and cache services and registers three receivers, and onStop
 * undoes all of it. Most methods share thePlaylist, theAudioService and theAudioCacheService.
 * Shuffle and repeat modes persist in shared preferences, and CacheSyncTask reconciles cache
 * entries with storage and the player in the background.
 */
package com.valtavel.khaled.aljelel;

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
import android.content.res.Resources;
import android.graphics.Color;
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
import java.util.ArrayList;

/** A music player activity for local files and web streams.
  */

public class Audio626754 extends AndromoActivity
  implements View.OnClickListener,
  PlaylistAdapter.TrackClickListener,
  PlaylistAdapter.TrackMenuListener
  { private static boolean theDebugFlag = true;
    // state
    private static AndromoActivity.ParentChecker theParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Package-visible position of this class in R.array.activity_000_classes. onCreate searches
     * for it only while it is -1, and both share paths pass it to ActivityNames.get to name this
     * screen when no track text could be built.
     */
    int                          theActivityIndex = -1;
    /**
     * Holds the toolbar swatch color once onToolbarSwatchReady receives one other than opaque
     * white; that color is then painted behind the music_controls group.
     */
    private     int              theToolbarColor; // from the toolbar swatch
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate. updatePlayerUi and the state receiver compare it with
     * R.string.no_track to decide whether to overwrite or clear the shown title.
     */
    private     String           theStatusText;
    /**
     * Set from the binder's serviceReference in onServiceConnected and nulled only in onDestroy,
     * so after onStop it still points at the last connected service until the next connection
     * replaces it. While it is null the play, pause, stop and autoplay paths do nothing.
     */
    private     AudioService     theAudioService;
    /**
     * Registered in onStart only while null and set back to null in onStop after unregistering, so
     * a start followed by a stop leaves no receiver behind.
     */
    private     AudioServiceReceiver theAudioServiceReceiver;
    /**
     * True from the moment bindService reports the request accepted, so onStop unbinds even when
     * onServiceConnected has not run yet; onStop and onServiceDisconnected clear it.
     */
    private     boolean          theCacheServiceBound;
    /**
     * Cache service instance taken from the binder in onServiceConnected. The context menu, the
     * restart, download and delete actions, and CacheSyncTask read it. The actions fall back to
     * intents sent to AudioCacheService while it is null.
     */
    private     AudioCacheService theAudioCacheService;
    private     SetRingtoneReceiver theSetRingtoneReceiver;
    private     PlaylistManagerReceiver thePlaylistManagerReceiver;
    private     LocalBroadcastManager theBroadcastManager;
    /**
     * Background reconciliation started on each cache connection; onStop cancels it and drops the
     * reference, so a later start launches a fresh one.
     */
    private     CacheSyncTask    theCacheSyncTask;
    /**
     * Content view of the track info dialog, inflated anew each time onCreateDialog builds that
     * dialog. onPrepareDialog fills its rows and onSaveInstanceState reads its scroll offset.
     */
    private     View             trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved only while the dialog is showing,
     * reset to 0 when fresh info arrives, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the track info dialog shows. fillTrackInfo writes them,
     * onPrepareDialog hides any row whose string is null or empty, and all six are saved and
     * restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is parcelled as "GettingTrackInfo" so a recreated
     * activity knows a request was under way. It is cleared when the info arrives, the asset open
     * fails or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    MetadataTask       pendingTask;
    /**
     * True from when the info dialog is shown until OK or cancel. It is saved with the instance
     * state, and after recreation it makes onCreate pass a max age of 0 when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Stream URI compared by isDifferentFromLastBadHtml: a live stream whose URI equals it gets
     * empty track info without starting a StreamMetadataTask. Declared volatile, so a write on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.needsExpansion. When it is true the playlist comes from the json file via
     * the playlist manager, onStop saves it back and onRestart reloads or re-expands it.
     */
    private     boolean          thePlaylistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service exist; onCreate clears it and
     * each autoplay path clears it after use.
     */
    private     boolean          theAutoPlayPending;
    /**
     * Set while the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private     boolean          theRetainingInstance;
    // views
    protected   RecyclerView     theRecyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to read the first fully visible row and to
     * jump back to it.
     */
    protected   LinearLayoutManager theLayoutManager;
    // menu items
    private     MenuItem         theRefreshAction;
    // flags
    private     boolean          theStartProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true whenever the
     * playlist is expandable.
     */
    private     boolean          theNeedRefreshAction;
    // data
    private     Playlist         thePlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private     AudioCacheApi    thePendingTrackTask;
    /**
     * Found afresh in updatePlayerUi and resetProgress and nulled in onStop. The progress updater
     * and the position receiver skip their seekbar work while it is null.
     */
    private     SeekBar          theSeekBar;
    private     TextView         theCurrentTimeView;
    private     TextView         theTotalTimeView;
    private     TextView         theTrackTitleView;
    /**
     * Play and pause occupy the same spot: updatePlayPauseVisibility makes one visible and sets
     * the other to GONE.
     */
    private     ImageButton      thePlayButton;
    private     ImageButton      thePauseButton;
    // constants
    private     final static     int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three SET_ values are used as context-menu group ids, as the action kept in
     * thePendingRequestCode and as the runtime permission request code. onRequestPermissionsResult
     * can therefore tell which sound to set from the code alone.
     */
    private     final static     int SET_RINGTONE           = 1;
    private     final static     int SET_NOTIFICATION       = 2;
    private     final static     int SET_ALARM              = 3;
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog. Dialog ids are separate
     * from menu groups and permission codes, so sharing the value 2 with SET_NOTIFICATION causes
     * no clash.
     */
    private     final static     int TRACK_INFO_DIALOG = 2;
    private     final static     int TRACK_INFO_PROGRESS_DIALOG = 3;
    // types
    private     final static     int PLAYER_TYPE = 0;
    // data
    private     int              thePendingRequestCode = -1;
    /**
     * thePendingRequestCode and thePendingTrackIndex carry a ringtone request across the
     * permission dialogs and the settings screen; -1 in either means nothing is pending.
     */
    private     int              thePendingTrackIndex = -1;
    // defaults
    private     PlayerType       thePlayerType        = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the same toast
     * instead of queueing another one.
     */
    private     Toast            theToast             = null;
    /**
     * Color for the main control glyphs, the title and the time labels, recomputed by
     * applyToolbarColor. The 0xdf alpha keeps this starting value slightly translucent.
     */
    private     int              theDefaultColor      = 0xdfffffff; // off-white
    /**
     * Color for the mode indicators in their inactive look. applyToolbarColor derives it by
     * tinting the toolbar style color with theDefaultColor.
     */
    private     int              theAccentColor       = 0xdfffffff; // off-white
    /**
     * theServiceBound turns true when the connection arrives, theServiceBinding when a bindService
     * call is made. onStart binds only when both are false, so repeated starts do not stack
     * bindings.
     */
    private     boolean          theServiceBound      = false;
    private     boolean          theServiceBinding    = false;
    /**
     * These flags decide which sound and share entries onCreateTrackMenu offers and whether
     * onContextItemSelected acts on them.
     */
    private     boolean ringtoneAllowed = true;
    private     boolean notificationAllowed = true;
    private     boolean alarmAllowed = true;
    private     boolean shareAllowed = true;
    private     boolean shareMenuShown = true;
    /**
     * Visibility that the next blinker tick applies to the current-time label; each tick applies
     * it and then flips it.
     */
    private     boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread, so runnables posted to it from metadata
     * callbacks run where dialogs may be shown and removed.
     */
    private     final Handler    handler = new Handler();


    /**
     * From Build.VERSION_CODES.M on, the WRITE_SETTINGS grant has to be checked at run time with
     * Settings.System.canWrite. Earlier releases have no such check, so the method reports true.
     */
    private boolean canWriteSettings()
      { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
          return Settings.System.canWrite(this);
        else
          return true;
      }


    /**
     * Reports true when no TelephonyManager is available, so an unknown device is treated as able
     * to take a phone ringtone. Only PHONE_TYPE_NONE counts as having no radio.
     */
    private boolean hasCellularRadio()
      { TelephonyManager theManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // without a cellular radio this is most likely a WiFi tablet
        return theManager == null || theManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }


    /**
     * Only MEDIA_MOUNTED passes and a read-only mount fails; setAsRingtone uses this before
     * handing the item to SetRingtoneService, which saves the file.
     */
    private static boolean isExternalStorageMounted()
      { String theState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(theState);
      }


    @Override
    protected boolean isToolbarEnabled()
      { return true;
      }


    /**
     * Opaque white (0xffffffff) marks a missing swatch: the controls keep their layout background,
     * while the text color still goes to applyToolbarColor. For a swatch such as 0xff3366cc, both
     * theToolbarColor and the music_controls background take that color.
     */
    @Override
    protected void onToolbarSwatchReady(int theSwatchColor,
      int theTextColor)
      { // if a swatch color is available, use it for the player controls background
        if (theSwatchColor != 0xffffffff)
          { theToolbarColor = theSwatchColor;
            LinearLayout theControlsGroup = (LinearLayout)findViewById(R.id.music_controls);
            if (theControlsGroup != null)
              theControlsGroup.setBackgroundColor(theToolbarColor);
          }
        applyToolbarColor(theTextColor);
      }


    /**
     * Picks theDefaultColor and theAccentColor and paints the player controls. When WHITE is
     * passed, as onCreate does, it prefers the contrast color of the toolbar style. If no style
     * resolves, theDefaultColor keeps its previous value, which is 0xdfffffff at first. Any other
     * color becomes the default directly.
     */
    private void applyToolbarColor(int theColor)
      { if (theColor == Color.WHITE)
          { // try for the toolbar style's text color, instead
            int theToolbarStyle = ThemeUtils.resolveStyle(this, R.attr.toolbar_theme);
            if (theToolbarStyle != 0)
              { theColor = ThemeUtils.contrastColor(ThemeUtils.getStyleColor(this, theToolbarStyle));
                theDefaultColor = theColor;
              }
          }
        else theDefaultColor = theColor;
        // The accent starts equal to the default, so the mode indicators have a color even when no
        // toolbar style resolves.
        theAccentColor = theDefaultColor; // default accent
        // With a toolbar style present, the accent becomes the style color tinted toward the
        // default. updateShuffleIcon and updateRepeatIcon use it for the inactive look.
        int theToolbarStyle = ThemeUtils.resolveStyle(this, R.attr.toolbar_theme);
        if (theToolbarStyle != 0)
          theAccentColor = ThemeUtils.tintColor(ThemeUtils.getStyleColor(this, theToolbarStyle), theDefaultColor);
        // Play, pause, previous, next, the title and both time labels take the default color.
        // Shuffle and repeat take the accent here, and their icon updaters recolor them per mode
        // later.
        ImageView          theImage;
        theImage = (ImageView)findViewById(R.id.play);
        if (theImage != null)
          theImage.setColorFilter(theDefaultColor, PorterDuff.Mode.SRC_IN);
        theImage = (ImageView)findViewById(R.id.pause);
        if (theImage != null)
          theImage.setColorFilter(theDefaultColor, PorterDuff.Mode.SRC_IN);
        TextView           theText;
        theText = (TextView)findViewById(R.id.track_title);
        if (theText != null)
          theText.setTextColor(theDefaultColor);
        theText = (TextView)findViewById(R.id.time_current);
        if (theText != null)
          theText.setTextColor(theDefaultColor);
        theImage = (ImageView)findViewById(R.id.prev);
        if (theImage != null)
          theImage.setColorFilter(theDefaultColor, PorterDuff.Mode.SRC_IN);
        theImage = (ImageView)findViewById(R.id.next);
        if (theImage != null)
          theImage.setColorFilter(theDefaultColor, PorterDuff.Mode.SRC_IN);
        theImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (theImage != null)
          theImage.setColorFilter(theAccentColor, PorterDuff.Mode.SRC_IN);
        theImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (theImage != null)
          theImage.setColorFilter(theAccentColor, PorterDuff.Mode.SRC_IN);
        theText = (TextView)findViewById(R.id.time_total);
        if (theText != null)
          theText.setTextColor(theDefaultColor);
      }


    /**
     * Each run flips the current-time label between visible and invisible, which makes a paused
     * position blink. blinkVisible holds the state for the next tick; showStatusText stops the
     * blinker and forces the label back to visible.
     */
    private Blinker theBlinker  = new Blinker(new Runnable()
      { @Override
        public void run()
          { if (theCurrentTimeView != null)
              { theCurrentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
              }
          }
      });


    /**
     * Posts the first tick after the blinker's delay; how later ticks follow is up to Blinker.
     */
    private void startBlinker()
      { if (theBlinker != null)
          { // The running flag keeps a second call from posting a second chain of ticks that would
            // toggle the same label.
            if (!theBlinker.running)
              { theBlinker.handler.postDelayed(theBlinker.runnable, theBlinker.delayMillis);
                theBlinker.running = true;
              }
          }
      }


    /**
     * Supplies audio_main as this screen's content layout.
     */
    @Override
    protected void setContentView()
      { setContentView(R.layout.audio_main);
      }


    /**
     * Builds the screen in a fixed order: mini controls, button listeners, list, class index,
     * restored state, launch intent, then the playlist. The playlist takes one of three paths:
     * wait for a load already running in the manager, ask the manager to load the json file, or
     * build it in place from the four track resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
      { super.onCreate(savedInstanceState);
        // Local broadcasts from the audio service, the ringtone service and the playlist manager
        // arrive through this manager; onStart registers the receivers with it.
        theBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626754_activity_title);
        ViewStub           theFrame;
        // activate the stub with the mini player controls
        theFrame = (ViewStub)findViewById(R.id.music_controls);
        if (theFrame != null)
          { theFrame.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            theFrame.setInflatedId(View.NO_ID);
            View             theView;
            theView = theFrame.inflate();
            if (theView == null)
              // inflate failed
              theFrame.setVisibility(View.GONE);
          }
        // Button fields are looked up only while still null, and updatePlayPauseVisibility reuses
        // them afterwards.
        if (thePlayButton == null)
          thePlayButton = (ImageButton)findViewById(R.id.play);
        if (thePlayButton != null)
          thePlayButton.setOnClickListener(this);
        if (thePauseButton == null)
          thePauseButton = (ImageButton)findViewById(R.id.pause);
        if (thePauseButton != null)
          thePauseButton.setOnClickListener(this);
        ImageButton        theButton; // temp
        theButton = (ImageButton)findViewById(R.id.prev);
        if (theButton != null)
          theButton.setOnClickListener(this);
        theButton = (ImageButton)findViewById(R.id.next);
        if (theButton != null)
          theButton.setOnClickListener(this);
        theButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (theButton != null)
          theButton.setOnClickListener(this);
        theButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (theButton != null)
          theButton.setOnClickListener(this);
        // No null check follows, so audio_main must contain R.id.recycler. playTrack,
        // updatePlayerUi and the receivers also call theRecyclerView.getAdapter() without
        // checking.
        theRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        theRecyclerView.setHasFixedSize(true); // improves performance
        // use a linear layout manager
        theLayoutManager = new LinearLayoutManager(this);
        theRecyclerView.setLayoutManager(theLayoutManager);
        // Finds this class in R.array.activity_000_classes by its full name; an entry
        // "Audio626754" matches "com.valtavel.khaled.aljelel.Audio626754". The index stays -1
        // when no entry matches, and the share fallback then passes -1 to ActivityNames.get.
        if (theActivityIndex == -1)
          { // find this activity's position in the activity class list
            String[] theClasses = getResources().getStringArray(R.array.activity_000_classes);
            String   theName = getClass().getName();
            String   thePrefix = getPackageName() + ".";
            int      theIndex = -1;
            for (int i = 0; i < theClasses.length; i++)
              { if (theName.equals(thePrefix + theClasses[i]))
                  { theIndex = i;
                    break;
                  }
              }
            theActivityIndex = theIndex;
          }
        // A local flag that also counts a pending metadata request as shown; it serves only the
        // max-age choice further down.
        boolean            isTrackInfoShown;
        if (savedInstanceState != null)
          {
            // restore any saved state
            isTrackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoShown;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means the progress dialog was up, so the playlist load
            // below asks for a max age of 0.
            if (pendingTrackItem != null) {
              isTrackInfoShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            theStatusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service connects and updatePlayerUi runs.
            if (theStatusText != null)
              setTrackTitle(theStatusText);
            theStartProgressWhenActionReady =
              savedInstanceState.getBoolean("StartProgressWhenActionReady");
            theNeedRefreshAction =
              savedInstanceState.getBoolean("NeedRefreshAction");
            thePlaylistExpandable =
              savedInstanceState.getBoolean("PlaylistIsExpandable");
          }
        else
          isTrackInfoShown = false;
        // check for a track number in the launch intent
        Intent             theIntent = getIntent();
        if (theIntent != null)
          { theAutoPlayTrack =
              theIntent.getIntExtra("AutoPlayTrack", -1);
            theIntent.getBooleanExtra("fromNotification", false);
          }
        theAutoPlayPending = false;
        // display the playlist
        if (Audio626754_PlaylistManager.isLoading(this))
          { // the playlist manager must be running, so we just have to wait
            // On a fresh start the chained assignment gives thePlaylistExpandable and
            // theNeedRefreshAction the same needsExpansion result. After recreation both come from
            // the saved bundle instead.
            if (savedInstanceState == null)
              theNeedRefreshAction =
                thePlaylistExpandable = Playlist.needsExpansion(this);
            // When the manager is mid-expansion the refresh spinner is requested. With no menu
            // built yet this only sets theStartProgressWhenActionReady.
            if (Audio626754_PlaylistManager.isExpanding(this))
              { // expansion must be under way, so show the refresh progress
                showRefreshButton();
              }
          }
        else
          { // the playlist is not loading
            thePlaylistExpandable = Playlist.needsExpansion(this);
            if (thePlaylistExpandable)
              { theNeedRefreshAction = true;
                // load the playlist from its json file;
                // allow one up to 24 hours old unless track info is being shown
                long theMaxAge = 86400000L;
                // 86400000 is 24 × 60 × 60 × 1000 milliseconds. The manager answers later with a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                if (showingTrackInfo || isTrackInfoShown)
                  theMaxAge = 0L;
                loadPlaylist(theMaxAge);
              }
            else
              { // not loading a playlist from a json file,
                // so build it from the resources
                Playlist.PlaylistExpander theExpander =
                      new Playlist.PlaylistExpander(this);
                // The id "Audio626754/playlist_0" is the same one expandPlaylist gives, so a list
                // built here and an expanded one carry the same id.
                theExpander.id = "Audio626754/playlist_0";
                theExpander.expandState = Playlist.PlaylistExpander.ExpandState.STATIC;

                Resources theResources = getResources();
                String[] theFiles = theResources.getStringArray(R.array.Audio626754_track_files);
                String[] theTitles = theResources.getStringArray(R.array.Audio626754_track_titles);
                String[] theDescriptions = theResources.getStringArray(R.array.Audio626754_track_descriptions);
                String[] theTrackTypes = theResources.getStringArray(R.array.Audio626754_track_types);
                theExpander.setTracks(theFiles, theTitles, theDescriptions, theTrackTypes);

                theExpander.source = Playlist.Source.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the stored preferences first, so a rebuilt
                // list keeps the user's modes.
                theExpander.shuffle = getShuffleMode();
                theExpander.repeat = getRepeatMode();
                theExpander.owner = getClass().getName();
                // On a fresh activity the service is not bound yet, so refreshPlaylistAdapter only
                // fills the list; any requested autoplay waits for onServiceConnected.
                thePlaylist = theExpander.build();
                // notify the recyclerView's adapter
                refreshPlaylistAdapter();
              }
          }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // load the ad
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display theDisplay =
          ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (theDisplay != null)
          theDisplayRotation = theDisplay.getRotation();
        // preset theme-based buttons and labels
        applyToolbarColor(Color.WHITE);
      }


    /**
     * Builds each managed dialog when showDialog first asks for its id; onPrepareDialog supplies
     * the content later. The info dialog's OK button and cancel both clear showingTrackInfo, so
     * the dialog is not saved as still showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
      { Dialog             theDialog;
        switch (id)
          { case TRACK_INFO_DIALOG:
              { trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                theDialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    { @Override
                      public void onClick(DialogInterface dialog, int which)
                        { showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    { @Override
                      public void onCancel(DialogInterface dialog)
                        { showingTrackInfo = false;
                        }
                    }).create();
                break;
              }

            case TRACK_INFO_PROGRESS_DIALOG:
              { ProgressDialog theProgress = new ProgressDialog(this);
                theDialog = theProgress;
                theProgress.setMessage(getString(R.string.getting_track_info));
                theProgress.setIndeterminate(true);
                theProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                  { @Override
                    public void onCancel(DialogInterface dialog)
                      { // stop the pending track info request
                        if (pendingTask != null)
                          { pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed instance, so the next showDialog
                            // for this id runs onCreateDialog again.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                          }
                      }
                  });
                break;
              }

            default:
              // Ids other than the two track info dialogs go to the superclass.
              theDialog = super.onCreateDialog(id);
              break;
          }
        return theDialog;
      }


    /**
     * Builds the menu each time the system asks for it. The share item is pinned to the toolbar
     * with its icon, or removed when shareMenuShown is false. The refresh item is kept, and
     * remembered for the spinner, only when theNeedRefreshAction is set. A refresh started before
     * the menu existed gets its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu xiMenu)
      { // create the standard options menu
        MenuInflater       theInflater = getMenuInflater();
        theInflater.inflate(R.menu.audio_list_options_menu, xiMenu);
        if (shareMenuShown)
          { // find and set up the share action
            MenuItem theItem = xiMenu.findItem(R.id.share);
            if (theItem != null)
              { theItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                theItem.setIcon(R.drawable.ic_share_black_24dp);
              }
          }
        else
          { // remove the share action
            xiMenu.removeItem(R.id.share);
          }
        if (theNeedRefreshAction)
          { theRefreshAction = xiMenu.findItem(R.id.refresh);
            if (theStartProgressWhenActionReady)
              showRefreshButton();
          }
        else
          { theRefreshAction = null;
            xiMenu.removeItem(R.id.refresh);
          }
        return super.onCreateOptionsMenu(theInflater, xiMenu, true);
      }


    /**
     * Checks the radio entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL ticks "on". Repeat maps ONE_TRACK and ALL_TRACKS to their own items and any other
     * mode to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu xiMenu)
      { // update the shuffle menu
        MenuItem           theShuffle =
          xiMenu.findItem(R.id.shuffle_mode);
        if (theShuffle != null)
          { SubMenu        theShuffleModes = theShuffle.getSubMenu();
            if (theShuffleModes != null)
              { MenuItem     theSubItem;
                theSubItem = theShuffleModes.findItem(getShuffleMode() ==
                  Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (theSubItem != null)
                  theSubItem.setChecked(true);
              }
          }
        // update the repeat menu
        MenuItem           theRepeat =
          xiMenu.findItem(R.id.repeat_mode);
        if (theRepeat != null)
          { SubMenu        theRepeatModes = theRepeat.getSubMenu();
            if (theRepeatModes != null)
              { MenuItem     theSubItem;
                Playlist.RepeatMode theRepeatMode = getRepeatMode();
                int            theItemId = R.id.repeat_mode_off;
                switch (theRepeatMode)
                  { case ONE_TRACK:
                      theItemId = R.id.repeat_mode_single;
                      break;

                    case ALL_TRACKS:
                      theItemId = R.id.repeat_mode_all;
                      break;

                    default:
                      break;
                  }
                theSubItem = theRepeatModes.findItem(theItemId);
                if (theSubItem != null)
                  theSubItem.setChecked(true);
              }
          }
        // pass control to the superclass
        return super.onPrepareOptionsMenu(xiMenu);
      }


    /**
     * Handles toolbar actions. Any case that leaves theResult false falls through to the
     * superclass in the return statement.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem xiItem)
      { boolean            theResult;
        switch (xiItem.getItemId())
          { case R.id.refresh:
              { saveListPosition();
                // The manager reports back with PLAYLIST_EXPANDED or an ERROR broadcast to
                // PlaylistManagerReceiver.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio626754");
                theResult = true;
                break;
              }

            // Stop is sent through startService with the service's stop action, as play, pause,
            // previous and next are elsewhere in this class.
            case R.id.stop:
              { if (theAudioService != null)
                  { // let the Audio Service stop play
                    Intent     theStopIntent =
                      new Intent(theAudioService.getStopAction(), null,
                          this, theAudioService.getClass());
                    startService(theStopIntent);
                  }
                theResult = true;
                break;
              }

            // The message prefers the service's track title, skipping an empty one or the no_track
            // text, and appends the item URI when showsUri allows it. For example, title "Song A"
            // with a shown URI gives the listening_to text for "Song A", a space, then the URI.
            // With no service track it describes the playlist's current item instead.
            case R.id.share:
              { String             theMessage = "";
                if (theAudioService != null && theAudioService.hasTrack())
                  { // share the audio service's now playing text
                    String           theTrackTitle =
                      theAudioService.getTrackTitle();
                    if (theTrackTitle != null &&
                        theTrackTitle.length() > 0 &&
                        !theTrackTitle.equals(getString(R.string.no_track)))
                      { theMessage =
                          getString(R.string.listening_to, theTrackTitle);
                      }
                    AudioItem theItem = theAudioService.getCurrentItem();
                    if (theItem != null && theItem.showsUri())
                      { if (theMessage.length() > 0)
                          theMessage += " ";
                        theMessage += theItem.uri;
                      }
                  }
                else if (thePlaylist != null && thePlaylist.getCurrentIndex() != -1)
                  { // share the current playlist track
                    AudioItem theItem = thePlaylist.getCurrentItem();
                    theMessage = describeNowPlaying(theItem);
                  }
                // If nothing else produced text, the message names this screen through
                // ActivityNames.get; theActivityIndex can still be -1 here.
                if (theMessage.length() == 0)
                  theMessage = getString(R.string.listening_to,
                    ActivityNames.get(this, theActivityIndex));
                // open a dialog to share this text
                Intent             theIntent =
                  new Intent(Intent.ACTION_SEND);
                theIntent.setType("text/plain");
                theIntent.putExtra(Intent.EXTRA_TEXT, theMessage);
                startActivity(theIntent);
                theResult = true;
                break;
              }

            // Returning false for the shuffle items lets the superclass see the selection as well.
            case R.id.shuffle_mode_on:
              { setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                theResult = false;
                break;
              }

            case R.id.shuffle_mode_off:
              { setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                theResult = false;
                break;
              }

            // This item only shows a toast.
            case R.id.goto_current_track:
              { Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
                theResult = true;
                break;
              }

           // repeat mode

            case R.id.repeat_mode_off:
              { theResult = thePlaylist != null;
                // The repeat items count as handled only when a playlist exists; without one
                // nothing changes and the superclass gets the item.
                if (thePlaylist != null)
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
              }

            case R.id.repeat_mode_single:
              { theResult = thePlaylist != null;
                if (thePlaylist != null)
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
              }

            case R.id.repeat_mode_all:
              { theResult = thePlaylist != null;
                if (thePlaylist != null)
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
              }

            default:
              { theResult = false;
                break;
              }
          }
        // pass anything unhandled along to the superclass
        return theResult || super.onOptionsItemSelected(xiItem);
      }


    /**
     * Connects on each start. It binds AudioService with the START action and PLAYER_TYPE, binds
     * the cache service, and registers the three local receivers, doing each only when not already
     * done. onStop undoes all of this, so starts and stops must stay paired. updatePlayerUi runs
     * at once with whatever service reference is left from an earlier connection.
     */
    @Override
    public void onStart()
      { super.onStart();
        thePlayerType         = PodcastPreferences.getPlayerType(this);
        // bind to the audio service
        if (!theServiceBound && !theServiceBinding)
          { theServiceBinding = true;
            // The binding flag is set before bindService, so a second onStart while the connection
            // is still pending does not bind again. onStop also unbinds in that pending state.
            Intent theAudioIntent =
              new Intent("com.valtavel.khaled.aljelel.audio.action.START", null,
                this, AudioService.class);
            theAudioIntent.putExtra("com.valtavel.khaled.aljelel.extra.PLAYER_TYPE",
              PLAYER_TYPE);
            bindService(theAudioIntent,
              theAudioServiceConnection, Context.BIND_AUTO_CREATE);
          }
        // bind to the cache service, which keeps the downloads of remote tracks
        // Set on the request, so that onStop also releases a bind whose connection has not come.
        if (!theCacheServiceBound)
          theCacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
            theCacheServiceConnection, Context.BIND_AUTO_CREATE);
        // listen for intents from the audio service, ringtone service and playlist manager
        IntentFilter           theFilter;
        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts. Its onReceive returns early unless the service plays this playlist.
        if (theAudioServiceReceiver == null)
          { theFilter = new IntentFilter("com.valtavel.khaled.aljelel.broadcast.STATE_CHANGED");
            theFilter.addAction("com.valtavel.khaled.aljelel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            theFilter.addAction("com.valtavel.khaled.aljelel.broadcast.POSITION_CHANGED");
            theFilter.addAction("com.valtavel.khaled.aljelel.broadcast.TRACK_CHANGED");
            theFilter.addAction("com.valtavel.khaled.aljelel.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            theAudioServiceReceiver = new AudioServiceReceiver();
            if (theAudioServiceReceiver != null)
              theBroadcastManager.registerReceiver(
                theAudioServiceReceiver, theFilter);
          }
        // The ringtone receiver hears the set and error results of SetRingtoneService.
        if (theSetRingtoneReceiver == null)
          { theFilter = new IntentFilter("com.valtavel.khaled.aljelel.SetRingtoneService.RINGTONE_SET");
            theFilter.addAction("com.valtavel.khaled.aljelel.SetRingtoneService.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            theSetRingtoneReceiver = new SetRingtoneReceiver();
            if (theSetRingtoneReceiver != null)
              theBroadcastManager.registerReceiver(
                theSetRingtoneReceiver, theFilter);
          }
        // The playlist receiver hears the loaded, not loaded, saved, expanded and error results
        // sent under this activity's playlist manager prefix.
        if (thePlaylistManagerReceiver == null)
          { theFilter = new IntentFilter("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            theFilter.addAction("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            theFilter.addAction("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            theFilter.addAction("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            theFilter.addAction("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            thePlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (thePlaylistManagerReceiver != null)
              theBroadcastManager.registerReceiver(
                thePlaylistManagerReceiver, theFilter);
          }
        // update the player UI
        updatePlayerUi();
      }


    @Override
    public void onResume()
      { super.onResume();
      }


    @Override
    protected void onRestoreInstanceState(Bundle inState)
      { super.onRestoreInstanceState(inState);
      }


    /**
     * Runs when the activity comes back from a stop. For an expandable playlist it resumes ads and
     * reads the manager's status. EXPANDED re-expands as a refresh would, SAVED reloads the file
     * if it is over a day old, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart()
      { super.onRestart();
        if (thePlaylistExpandable)
          { AdManager.resume();
            PlaylistStatus theStatus =
              Audio626754_PlaylistManager.readStatus(this);
            if (theStatus == PlaylistStatus.EXPANDED)
              { // expand the playlist just like clicking 'refresh' would
                expandPlaylist();
              }
            else if (theStatus == PlaylistStatus.SAVED)
              { // reload the playlist if it's more than 24 hours old
                loadPlaylist(86400000L);
              }
          }
      }


    /**
     * Saving the position on every pause keeps it in preferences even if the process is killed
     * while in the background.
     */
    @Override
    public void onPause()
      { super.onPause();
        // save the list position
        saveListPosition();
        theRetainingInstance          = false;
      }


    /**
     * Stores the first completely visible row in this activity's private preferences, with the
     * playlist's player state name and current index. NO_POSITION, as for an empty list or a row
     * taller than the screen, is stored as 0. commit writes synchronously before returning.
     */
    private void saveListPosition()
      { if (theLayoutManager != null)
          { int theFirstVisibleItem =
              theLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (theFirstVisibleItem == RecyclerView.NO_POSITION)
              theFirstVisibleItem = 0;
            SharedPreferences thePrefs = getPreferences(MODE_PRIVATE);
            if (thePrefs != null)
              { SharedPreferences.Editor theEditor = thePrefs.edit();
                if (theEditor != null)
                  { theEditor.putInt("listIndex", theFirstVisibleItem);
                    if (thePlaylist != null)
                      { theEditor.putString("playerState", thePlaylist.playerState.name());
                        theEditor.putInt("currentTrack", thePlaylist.getCurrentIndex());
                      }
                    theEditor.commit();
                  }
              }
          }
      }


    /**
     * Jumps to the saved row, or to row 0 when no position was saved.
     */
    private void restoreListPosition()
      { // jump the list to the saved position (if any)
        SharedPreferences thePrefs = getPreferences(MODE_PRIVATE);
        if (thePrefs != null)
          { int theListIndex = thePrefs.getInt("listIndex", 0);
            if (theLayoutManager != null)
              theLayoutManager.scrollToPosition(theListIndex);
          }
      }


    /**
     * Writes the keys that onCreate reads back. The scroll offset is written only while the info
     * dialog shows; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
      { super.onSaveInstanceState(state);
        // save any waiting track info request
        if (pendingTrackItem != null) {
          state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // save the last bad HTML too
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
          { // save the scroll position of the track info fields
            if (trackInfoView != null)
              { View         theScrollView =
                  trackInfoView.findViewById(R.id.scrollview);
                if (theScrollView != null)
                  { trackInfoScrollY = theScrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                  }
              }
          }
        // save fields from the audio track info
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // save the start-progress flag
        state.putBoolean("StartProgressWhenActionReady",
          theStartProgressWhenActionReady);
        state.putBoolean("NeedRefreshAction",
          theNeedRefreshAction);
        state.putBoolean("PlaylistIsExpandable",
          thePlaylistExpandable);
        // save the status text
        state.putString("StatusText",
          theStatusText);
      }


    /**
     * Marks that a non-configuration instance was requested; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
      { theRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
      }


    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services, unregisters the three receivers and drops
     * cached views. The audio service is unbound even when only theServiceBinding is set.
     */
    @Override
    public void onStop()
      { super.onStop();
        // save the playlist
        if (thePlaylistExpandable && !Audio626754_PlaylistManager.isSaving(this))
          savePlaylistToFile();
        if (theCacheSyncTask != null)
          { theCacheSyncTask.cancel(true);
            theCacheSyncTask = null;
          }
        // disconnect from the audio service, also when its connection has not come yet
        if (theServiceBound || theServiceBinding)
          { unbindService(theAudioServiceConnection);
            theServiceBound = false;
            theServiceBinding = false;
          }
        if (theCacheServiceBound)
          { unbindService(theCacheServiceConnection);
            theCacheServiceBound = false;
          }
        // disconnect the broadcast receivers
        if (theAudioServiceReceiver != null)
          { theBroadcastManager.unregisterReceiver(theAudioServiceReceiver);
            theAudioServiceReceiver = null;
          }
        if (theSetRingtoneReceiver != null)
          { theBroadcastManager.unregisterReceiver(theSetRingtoneReceiver);
            theSetRingtoneReceiver = null;
          }
        if (thePlaylistManagerReceiver != null)
          { theBroadcastManager.unregisterReceiver(thePlaylistManagerReceiver);
            thePlaylistManagerReceiver = null;
          }
        // clear the last view references
        theTrackTitleView = null;
        // The cached title view and seekbar are dropped, so the next lookup finds them again by
        // id.
        theSeekBar = null;
        // Collapses the refresh spinner and clears the pending-spinner flag; it shows again only
        // when showRefreshButton runs after the next start.
        hideRefreshButton();
      }


    /**
     * The pending metadata task is cancelled first, then the item and the service reference are
     * dropped before the superclass finishes destroying the activity.
     */
    @Override
    public void onDestroy()
      { // cancel any pending track info request
        if (pendingTask != null) {
          pendingTask.cancel(true);
          pendingTask = null;
        }
        pendingTrackItem = null;
        theAudioService     = null;
        super.onDestroy();
      }


    // ---- player UI ----

    /** Loads the playlist from its json file.
     */
    private void loadPlaylist(long theMaxAge)
      { // start the playlist manager
        // The manager answers with PLAYLIST_LOADED, whose playlist is read through
        // Audio626754_PlaylistManager.getCurrentPlaylist. On PLAYLIST_NOT_LOADED this activity
        // expands the playlist from resources instead. theMaxAge is in milliseconds.
        Intent             theIntent =
          new Intent("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.action.LOAD", null, this,
            Audio626754_PlaylistManager.class);
        //  tell it to load this activity's playlist
        theIntent.putExtra(
          "com.valtavel.khaled.aljelel.PlaylistManager.extra.FILENAME", "Audio626754_playlist.json");
        theIntent.putExtra(
          "com.valtavel.khaled.aljelel.PlaylistManager.extra.MAX_AGE_MILLISECS", theMaxAge);
        // start the playlist manager service
        startService(theIntent);
      }


    /**
     * Hands the playlist over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts the manager, so that call must come first. The file name matches the one used
     * by loadPlaylist.
     */
    private void savePlaylistToFile()
      { // start the playlist manager
        Intent             theIntent =
          new Intent("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.action.SAVE", null, this,
            Audio626754_PlaylistManager.class);
        //  tell it to save the playlist
        theIntent.putExtra(
          "com.valtavel.khaled.aljelel.PlaylistManager.extra.FILENAME", "Audio626754_playlist.json");
        Audio626754_PlaylistManager.setCurrentPlaylist(thePlaylist);
        // start the playlist manager service
        startService(theIntent);
      }


    /**
     * Asks the manager to expand the playlist from the four track resource arrays, sending their
     * resource ids rather than their contents, and to save the result to the json file. A playlist
     * built without setTracks, carrying this list's id, source, modes and owner, is handed over
     * first through setCurrentPlaylist. The spinner then shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
      { // start the playlist manager
        Intent             theIntent =
          new Intent("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio626754_PlaylistManager.class);
        // construct the playlist
        Playlist.PlaylistExpander theExpander =
          new Playlist.PlaylistExpander(this);
        theExpander.id = "Audio626754/playlist_0";
        theExpander.source = Playlist.Source.AUTOMATIC;
        theExpander.shuffle = getShuffleMode();
        theExpander.repeat = getRepeatMode();
        theExpander.owner = getClass().getName();
        Audio626754_PlaylistManager.setCurrentPlaylist(theExpander.build());
        //  tell it to create a playlist
        theIntent.putExtra(
          "com.valtavel.khaled.aljelel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626754_track_files);
        theIntent.putExtra(
          "com.valtavel.khaled.aljelel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626754_track_titles);
        theIntent.putExtra(
          "com.valtavel.khaled.aljelel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626754_track_descriptions);
        theIntent.putExtra(
          "com.valtavel.khaled.aljelel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626754_track_types);
        //  tell it to save the playlist
        theIntent.putExtra(
          "com.valtavel.khaled.aljelel.PlaylistManager.extra.FILENAME", "Audio626754_playlist.json");
        theIntent.putExtra(
          "com.valtavel.khaled.aljelel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // start the playlist manager service
        startService(theIntent);
        showRefreshButton();
      }


    /** Shows the current playlist in the list and starts any requested track.
     */
    private void refreshPlaylistAdapter()
      { if (theRecyclerView == null) return;
        // The first call installs a PlaylistAdapter with this activity as both track click and
        // menu listener; later calls only swap its playlist. Autoplay happens here only when a
        // playlist and a service both exist; otherwise theAutoPlayTrack waits for
        // onServiceConnected.
        if (theRecyclerView.getAdapter() == null)
          { theRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, thePlaylist));
          }
        else
          { // notify the adapter
            PlaylistAdapter theAdapter = (PlaylistAdapter)
              theRecyclerView.getAdapter();
            if (theAdapter != null)
              theAdapter.setPlaylist(thePlaylist);
          }
        restoreListPosition();
        // auto-play the requested item
        if (thePlaylist != null && theAudioService != null)
          { if (theAutoPlayTrack >= 0)
              { // play the requested track unless the service is paused on this playlist
                // A requested track plays if the service is active, or is paused on another
                // playlist. A pause on this same playlist keeps its place. Either way the request
                // is used up: track 3 with the service paused here sets theAutoPlayTrack to -1
                // without playing.
                boolean isCurrentPlaylist =
                  thePlaylist.matches(theAudioService.getPlaylist());
                if (theAudioService.isActive() ||
                   (theAudioService.isPaused() && !isCurrentPlaylist))
                  { playTrack(theAutoPlayTrack);
                  }
                theAutoPlayTrack = -1; // so we won't try to play again...
              }
            else
              { if (!theAutoPlayPending)
                  return;
                // Without a track number, only a pending autoplay starts track 0, under the same
                // rule; with nothing pending the method returns before clearing anything.
                boolean isCurrentPlaylist =
                  thePlaylist.matches(theAudioService.getPlaylist());
                if (theAudioService.isActive() ||
                   (theAudioService.isPaused() && !isCurrentPlaylist))
                  { playTrack(0);
                  }
              }
            theAutoPlayPending = false; // so we won't try to play again...
          }
      }


    /**
     * -1 means no requested track; an index of 0 or more is tried once and then reset to -1.
     */
    private int theAutoPlayTrack = -1;
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int theDisplayRotation = -1;

    /**
     * True only with a bound service whose playlist matches this one by Playlist.matches. The
     * audio receiver, seeking, previous and next routing, and play/pause visibility depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
      { return theAudioService != null &&
          thePlaylist != null && thePlaylist.matches(theAudioService.getPlaylist());
      }


    /** Displays the now-playing title.
      */
    private void setTrackTitle(String theTitle)
      { theStatusText = theTitle;
        // theStatusText is already updated before this lookup, so the text survives for saving and
        // comparison even when the title view is not found.
        if (theTrackTitleView == null)
          theTrackTitleView = (TextView)findViewById(R.id.track_title);
        if (theTrackTitleView != null)
          { theTrackTitleView.setText(theTitle);
          }
      }


    /**
     * Syncs the seekbar, time labels, title and play/pause buttons with the service. When the
     * service plays this playlist and has a track, the bar's max is the duration and its progress
     * the position. Otherwise the controls are reset to 0:00 with the no_track title and the list
     * is redrawn.
     */
    private void updatePlayerUi()
      { // update the seekbar
        theSeekBar             = (SeekBar)findViewById(R.id.seekbar);
        if (theSeekBar != null)
          { if (theAudioService != null && isPlayingCurrentPlaylist())
              { theSeekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0 and the labels keep their
                // current text.
                if (theAudioService.hasTrack())
                  { int theDuration =
                      theAudioService.getDuration();
                    // The title is taken from the service when no title view is cached, no text
                    // was set or the text is no_track. playTrack nulls theTrackTitleView, so the
                    // call after it picks up the new track's title.
                    theSeekBar.setMax(theDuration);
                    // update the seekbar and the time indicators
                    if (theTrackTitleView == null ||
                        theStatusText == null ||
                        theStatusText.equals(getString(R.string.no_track)))
                      { setTrackTitle(theAudioService.getTrackTitle());
                      }
                    int           thePosition =
                      theAudioService.getPosition();
                    String        theTimeText;
                    // A position of -1 puts the bar at 0 and the label at "0:00"; TimeFormat
                    // formats any other value.
                    if (thePosition != -1)
                      { theSeekBar.setProgress(thePosition);
                        theTimeText =
                          TimeFormat.format(thePosition);
                      }
                    else
                      { theSeekBar.setProgress(0);
                        theTimeText =
                          "0:00";
                      }
                    setCurrentTimeText(theTimeText);
                    theDuration =
                      theAudioService.getDuration();
                    // The duration is read again for the total label, and -1 shows "0:00".
                    if (theDuration != -1)
                      { theTimeText =
                          TimeFormat.format(theDuration);
                      }
                    else
                      { theTimeText =
                          "0:00";
                      }
                    setTotalTimeText(theTimeText);
                    // While playing, theProgressUpdater is posted to run after 1000 ms, and it
                    // then reschedules itself.
                    if (theAudioService.isPlaying())
                      theSeekBar.postDelayed(
                        theProgressUpdater, 1000L);
                  }
                else
                  { theSeekBar.setProgress(0);
                  }
                // listen for user changes to the seekbar
                theSeekBar.setOnSeekBarChangeListener(
                  new SeekBar.OnSeekBarChangeListener()
                  { @Override
                    public void onProgressChanged(SeekBar seekBar,
                      int progress, boolean fromUser)
                      { // seek only if this playlist is current
                        // Only user drags reach the service, and only when this playlist is
                        // current. The label follows the thumb either way. Calls to setProgress
                        // from this class arrive with fromUser false and are ignored.
                        if (fromUser && theAudioService != null)
                          { if (isPlayingCurrentPlaylist())
                              theAudioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                          }
                      }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                      { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                      { }
                  });
                // Play/pause follows isPlaying, which updatePlayPauseVisibility narrows further to
                // this playlist.
                updatePlayPauseVisibility(theAudioService.isPlaying());
              }
            else
              { // reset the controls and clock labels
                // The bar is disabled, so drags cannot seek while no service is bound or it plays
                // another playlist.
                theSeekBar.setEnabled(false);
                theSeekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Ends any blinking, so the reset label stays visible.
                showStatusText();
                // refresh the list so that it shows the current state
                RecyclerView.Adapter theAdapter = theRecyclerView.getAdapter();
                if (theAdapter != null)
                  theAdapter.notifyDataSetChanged();
              }
          }
      }


    /** Stops the blinking of the current time and shows it.
      */
    private void showStatusText()
      { if (theBlinker != null && theCurrentTimeView != null)
          { theBlinker.stop();
            // Stopping the blinker alone could leave the label hidden mid-blink, so it is set
            // visible afterwards.
            theCurrentTimeView.setVisibility(View.VISIBLE);
          }
      }


    /**
     * Zeroes the bar and the current-time label, looking the seekbar up first if onStop dropped
     * it; the Stopped broadcast uses it.
     */
    private void resetProgress()
      { if (theSeekBar == null)
          theSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (theSeekBar != null)
          theSeekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }


    /**
     * Makes exactly one of play and pause visible. isPlaying is cleared unless the service plays
     * this playlist, so a service playing another playlist leaves the play button showing here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
      { isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (thePlayButton == null)
          thePlayButton = (ImageButton)findViewById(R.id.play);
        if (thePlayButton != null)
          { thePlayButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
          }
        if (thePauseButton == null)
          thePauseButton = (ImageButton)findViewById(R.id.pause);
        if (thePauseButton != null)
          { thePauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
          }
      }


    /**
     * Starts a track. It sets this playlist's index and fetches the item through the adapter. When
     * both the item and the service exist, it gives the service this playlist, resets its start
     * position and sends a PLAY intent with TRACK_INDEX. If the service is not bound, the same
     * intent is used to bind; otherwise the UI refreshes now. An index the adapter cannot resolve
     * sends nothing, although the playlist's index has already moved.
     */
    private void playTrack(int xiTrackIndex)
      { if (thePlaylist != null)
          { thePlaylist.setCurrentIndex(xiTrackIndex);
          }
        PlaylistAdapter theAdapter = (PlaylistAdapter)theRecyclerView.getAdapter();
        AudioItem thisItem = null;
        if (theAdapter != null)
          { thisItem = theAdapter.getItem(xiTrackIndex);
          }
        if (thisItem != null)
          { if (theAudioService != null)
              { theAudioService.setPlaylist(thePlaylist);
                theAudioService.startPosition = 0;
                theAudioService.setRequestedPlay(false);
                // start the audio service to actually play this item
                Intent thePlayIntent =
                  new Intent(theAudioService.getPlayAction(), null,
                   this, theAudioService.getClass());
                thePlayIntent.putExtra(
                  "com.valtavel.khaled.aljelel.extra.TRACK_INDEX", xiTrackIndex);
                startService(thePlayIntent);
                // Dropping the cached title view makes updatePlayerUi treat the title as unset and
                // take the new one from the service.
                theTrackTitleView = null;
                if (!theServiceBound)
                  { theServiceBinding = true;
                    bindService(thePlayIntent,
                      theAudioServiceConnection, Context.BIND_AUTO_CREATE);
                  }
                else
                  updatePlayerUi();
              }
          }
      }


    /** Updates the current time indicator.
     */
    private void setCurrentTimeText(String theText)
      { if (theCurrentTimeView == null)
          theCurrentTimeView = (TextView)findViewById(R.id.time_current);
        if (theCurrentTimeView != null)
          theCurrentTimeView.setText(theText);
      }


    /** Updates the total time indicator.
     */
    private void setTotalTimeText(String theText)
      { if (theTotalTimeView == null)
          theTotalTimeView = (TextView)findViewById(R.id.time_total);
        if (theTotalTimeView != null)
          theTotalTimeView.setText(theText);
      }


    /**
     * Repeats every 1000 ms while the service is playing: it reads the position, moves the bar,
     * updates the label and posts itself on the seekbar again. It stops rescheduling once playback
     * stops or either reference is null.
     */
    private Runnable theProgressUpdater = new Runnable()
      { @Override
        public void run()
          { if (theAudioService != null && theSeekBar != null)
              { int thePosition = theAudioService.getPosition();
                String theTimeText;
                if (thePosition != -1)
                  { theSeekBar.setProgress(thePosition);
                    theTimeText = TimeFormat.format(thePosition);
                  }
                else
                  { theSeekBar.setProgress(thePosition);
                    theTimeText = "0:00";
                  }
                setCurrentTimeText(theTimeText);
                if (theAudioService.isPlaying())
                  theSeekBar.postDelayed(theProgressUpdater, 1000L);
              }
          }
      };


    // ---- AudioService service connection ----

    private ServiceConnection theAudioServiceConnection =
      new ServiceConnection()
      { @Override
        public void onServiceConnected(ComponentName name,
            IBinder service)
          {
            // called when Android tells us that
            // the service is running
            theAudioService =
              (AudioService)((ServiceBinder)service).serviceReference.get();
            // theServiceBinding stays true as well; onStop unbinds when either flag is set and
            // then clears both.
            theServiceBound = true;
                // The UI is synced first, and a service paused on this playlist starts the
                // blinker, before the playlists are reconciled below.
                updatePlayerUi();
                // if the audio service is paused on this playlist,
                // start the blinker
                if (theAudioService != null && isPlayingCurrentPlaylist() &&
                    theAudioService.getState() == AudioService.State.Paused)
                  startBlinker();
                // if the service has the same playlist, use its copy;
                // if it has none, give it ours;
                // then play the requested track
                if (thePlaylist != null && theAudioService != null)
                  { Playlist           theNewPlaylist = theAudioService.getPlaylist();
                    // A non-empty service playlist that matches this one replaces it, so the list
                    // shows the service's own instance with its current index and state. A
                    // non-matching one is left alone. A null or empty service playlist is given
                    // this one.
                    if (theNewPlaylist != null && theNewPlaylist.size() != 0)
                      { if (thePlaylist.matches(theNewPlaylist))
                          { thePlaylist = theNewPlaylist;
                            theAudioService.startPosition = 0;
                            theAudioService.setRequestedPlay(false);
                            // notify the recyclerView's adapter
                            PlaylistAdapter theAdapter = (PlaylistAdapter)theRecyclerView.getAdapter();
                            if (theAdapter != null)
                              theAdapter.setPlaylist(theNewPlaylist);
                          }
                      }
                    else // the service's playlist has no tracks
                      { theAudioService.setPlaylist(thePlaylist);
                        theAudioService.startPosition = 0;
                        theAudioService.setRequestedPlay(false);
                      }
                    // play the requested track
                    if (theAutoPlayTrack >= 0)
                      { playTrack(theAutoPlayTrack);
                        theAutoPlayTrack = -1; // so we won't try to autoplay again...
                        theAutoPlayPending = false;
                      }
                    else if (theAutoPlayPending)
                      { // resume the playlist
                        playTrack(0);
                        theAutoPlayPending = false;
                      }
                  }
                // update the controls to reflect the playlist's modes
                updateModeIcons();
              }

        @Override
        public void onServiceDisconnected(ComponentName name)
          { theServiceBound = false;
          }
      };


    private ServiceConnection theCacheServiceConnection =
      new ServiceConnection()
      { @Override
        public void onServiceConnected(ComponentName name,
            IBinder service)
          { theAudioCacheService =
              (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // Also marked bound here, although onStart already set the flag from the bindService
            // result.
            theCacheServiceBound = true;
            // switch the cache service to the shared cache file
            AudioCacheService theService = theAudioCacheService;
            // Moves the service to the shared file "audio_cache.dat". If it holds a cache under
            // another named file, that map is stored and saved under the old name, then the
            // service switches passing false. With no current name it switches passing true. With
            // no cache at all it switches passing false. A service already on this file is left as
            // is.
            String            theFilename = "audio_cache.dat";
            if (theFilename.length() > 0)
              { if (theService.cache != null)
                  { // move the contents of any other cache file to this one
                    if (!theFilename.equals(theService.currentFile))
                      { if (theService.currentFile != null && theService.currentFile.length() > 0)
                          { AudioCacheService.putCacheMap(theService.currentFile, theService.cache);
                            theService.save(theService.currentFile);
                            theService.setCurrentFile(theFilename, false);
                          }
                        else
                          // read the current cache file
                          theService.setCurrentFile(theFilename, true);
                      }
                  }
                else
                  theService.setCurrentFile(theFilename, false);
              }
            // merge this activity's own cache file into the current one
            theService = theAudioCacheService;
            // The activity's own file "Audio626754_cache.dat" goes to AudioCacheLoader with
            // MERGE_AND_DELETE, unless wasNotFound reports it missing or it is already the current
            // file.
            theFilename = "Audio626754_cache.dat";
            if (theFilename.length() > 0)
              { if (!AudioCacheService.wasNotFound(theService, theFilename) &&
                    !theFilename.equals(theService.currentFile))
                  { // start the cache loader service to load and merge the archived cache data
                    Intent       theIntent = new Intent(theService,
                      AudioCacheLoader.class);
                    theIntent.putExtra("com.example.player.extra.FILENAME",
                      theFilename);
                    theIntent.putExtra(
                      "com.example.player.extra.MERGE_AND_DELETE", true);
                    theService.startService(theIntent);
                  }
              }
            // reconcile the list's cache states with the cache and the player
            theCacheSyncTask = new CacheSyncTask();
            theCacheSyncTask.owner = Audio626754.this;
            theCacheSyncTask.execute();
          }

        @Override
        public void onServiceDisconnected(ComponentName name)
          { theCacheServiceBound = false;
            // The pending track task is dropped together with the binding.
            thePendingTrackTask = null;
          }
      };


    /** Gives the audio service the new playlist, keeping its current track if it is in the new one.
      */
    private void mergeWithAudioService(Playlist theNewPlaylist)
      { if (theAudioService != null && theNewPlaylist != null)
          { Playlist theServicePlaylist = theAudioService.getPlaylist();
            // The receiver assigns the new list to thePlaylist before calling this method, so at
            // both call sites thePlaylist already is theNewPlaylist. When the service has a
            // playlist, it checks whether that playlist equals thePlaylist field by field. If they
            // differ, the service's list must match the new one, or the method returns without
            // touching the service. The service's current item is then located in the new list
            // before the service receives it.
            if (theServicePlaylist != null)
              { Playlist.prepare();
                Playlist theCurrent = thePlaylist;
                boolean isSame = true;
                // The same instance counts as equal without comparing any fields.
                if (theCurrent != theServicePlaylist)
                  { if (theCurrent != null)
                      { // Every field, including both item lists, must be equal for isSame to stay
                        // true. One differing field is enough to go on to the index search below.
                        if (!ObjectUtils.equal(theServicePlaylist.title, theCurrent.title)
                            || !ObjectUtils.equal(theServicePlaylist.id, theCurrent.id)
                            || !ObjectUtils.equal(theServicePlaylist.source, theCurrent.source)
                            || !ObjectUtils.equal(theServicePlaylist.folder, theCurrent.folder)
                            || !ObjectUtils.equal(theServicePlaylist.shuffleMode, theCurrent.shuffleMode)
                            || !ObjectUtils.equal(theServicePlaylist.owner, theCurrent.owner)
                            || !ObjectUtils.equal(theServicePlaylist.repeatMode, theCurrent.repeatMode)
                            || !ObjectUtils.equal(theServicePlaylist.version, theCurrent.version)
                            || !ObjectUtils.equal(theServicePlaylist.items, theCurrent.items)
                            || !ObjectUtils.equal(theServicePlaylist.originalItems, theCurrent.originalItems))
                          isSame = false;
                      }
                    else
                      isSame = false;
                  }
                // When the lists differ and the service's list does not match the new one by
                // Playlist.matches, the service keeps its own list untouched.
                if (!isSame)
                  { if (!theServicePlaylist.matches(theNewPlaylist))
                      return;
                    // The service's index is kept when its item there is the service's current
                    // item; that index is applied to the new list as it stands. Otherwise the
                    // current item is searched for in the new list, first by equals and then by
                    // URI ignoring case. For example, equals failing everywhere but the URI
                    // matching at index 5 gives 5.
                    int theIndex = theServicePlaylist.getCurrentIndex();
                    if (theIndex == -1 ||
                        !AudioItem.isSame(theServicePlaylist.getItem(theIndex), theAudioService.getCurrentItem()))
                      { // find the service's current item in the new playlist
                        AudioItem theCurrentItem = theAudioService.getCurrentItem();
                        theIndex = -1;
                        if (theCurrentItem != null)
                          { if (theNewPlaylist.items != null)
                              { int theSize = theNewPlaylist.items.size();
                                for (int i = 0; i < theSize; i++)
                                  { if (theCurrentItem.equals(theNewPlaylist.items.get(i)))
                                      { theIndex = i;
                                        break;
                                      }
                                  }
                              }
                            // otherwise match the item by its URI
                            String theUri = theCurrentItem.uri;
                            if (theIndex == -1 && theNewPlaylist.items != null && theUri != null)
                              { int theSize = theNewPlaylist.items.size();
                                for (int i = 0; i < theSize; i++)
                                  { if (theUri.equalsIgnoreCase(theNewPlaylist.items.get(i).uri))
                                      { theIndex = i;
                                        break;
                                      }
                                  }
                              }
                          }
                      }
                    // An index that is not valid for the new list, such as -1 when nothing
                    // matched, leaves the new list's current index unchanged.
                    if (theNewPlaylist.isValidIndex(theIndex))
                      theNewPlaylist.setCurrentIndex(theIndex);
                  }
                // The new list takes the service's player state whether or not the fields matched.
                theNewPlaylist.playerState = theAudioService.getState();
              }
            // Also reached when the service had no playlist at all, which simply gives it the new
            // list.
            theAudioService.setPlaylist(theNewPlaylist);
            theAudioService.startPosition = 0;
          }
      }


    // ---- player mode controls ----

    private void setShuffleMode(Playlist.ShuffleMode theMode, String theMessage)
      { if (thePlaylist != null)
          { thePlaylist.shuffleMode = theMode;
            // Shuffling reorders this playlist at once; the mode also goes to the service's list
            // below.
            if (theMode == Playlist.ShuffleMode.SHUFFLE)
              thePlaylist.shuffle(); // shuffle the current playlist
          }
        // When the service has a playlist, it gets the same mode. For SHUFFLE it either takes this
        // list's original order through fixupOriginalItems or shuffles itself.
        Playlist serviceplaylist;
        if (theAudioService != null)
          serviceplaylist = theAudioService.getPlaylist();
        else
          serviceplaylist = null;
        if (serviceplaylist != null)
          { serviceplaylist.shuffleMode = theMode;
            if (theMode == Playlist.ShuffleMode.SHUFFLE)
              { // use this playlist's order, or else shuffle the service's playlist
                boolean isRestored = thePlaylist != null && fixupOriginalItems(thePlaylist, serviceplaylist);
                if (!isRestored)
                  serviceplaylist.shuffle();
              }
          }
        // The indicator and the stored preference update even with no playlist or service, so the
        // mode applies to the next list that is built.
        updateShuffleIcon(theMode);
        // save the shuffle mode in the shared preferences
        SharedPreferences theAppPrefs = getAppPreferences();
        // "PLAYLIST_MODE" is the key readShuffleMode reads; commit writes it before returning.
        if (theAppPrefs != null)
          { SharedPreferences.Editor theEditor = theAppPrefs.edit();
            if (theEditor != null)
              { theEditor.putString("PLAYLIST_MODE", theMode.name());
                theEditor.commit();
              }
          }
        // show the shuffle/sequential status as a toast
        if (theMessage != null && theMessage.length() > 0)
          showToast(theMessage);
      }


    /**
     * Copies this playlist's originalItems into a new ArrayList on the service's playlist when the
     * service's list is null, empty or the same size. For example, 10 items against 10 copies and
     * returns true; 10 against 8 returns false, and the caller shuffles the service's list
     * instead.
     */
    private boolean fixupOriginalItems(Playlist thePlaylist, Playlist theServicePlaylist)
      { boolean isRestored = false;
        if (thePlaylist != null && theServicePlaylist != null &&
            thePlaylist.originalItems != null &&
           (theServicePlaylist.items == null ||
            theServicePlaylist.items.size() == 0 ||
            thePlaylist.originalItems.size() == theServicePlaylist.items.size()))
          { // if the sizes match, copy this playlist's order to the service's playlist
            theServicePlaylist.originalItems = new ArrayList<>(thePlaylist.originalItems);
            isRestored = true;
          }
        return isRestored;
      }


    /**
     * Every branch uses the same shuffle drawable, so only the color shows the mode: SHUFFLE takes
     * theDefaultColor, and SEQUENTIAL or any other mode takes theAccentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode theMode)
      { ImageButton          theIcon =
          (ImageButton)findViewById(R.id.indicator_shuffle);
        if (theIcon != null)
          { switch (theMode)
              { default:
                  theIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  theIcon.setColorFilter(theAccentColor, PorterDuff.Mode.SRC_IN);
                  break;

                case SEQUENTIAL:
                  theIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  theIcon.setColorFilter(theAccentColor, PorterDuff.Mode.SRC_IN);
                  break;

                case SHUFFLE:
                  theIcon.setColorFilter(theDefaultColor, PorterDuff.Mode.SRC_IN);
                  break;
              }
          }
      }


    /**
     * Applies the mode to the service and to this playlist, redraws the indicator, stores
     * "REPEAT_MODE" for readRepeatMode, and shows theMessage when it is non-empty. The icon clicks
     * pass a message; the menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode theMode, String theMessage)
      { if (theAudioService != null)
          { theAudioService.setRepeatMode(theMode);
          }
        if (thePlaylist != null)
          { thePlaylist.repeatMode = theMode;
          }
        updateRepeatIcon(theMode);
        // save the repeat mode in the shared preferences
        SharedPreferences theAppPrefs = getAppPreferences();
        if (theAppPrefs != null)
          { SharedPreferences.Editor theEditor = theAppPrefs.edit();
            if (theEditor != null)
              { theEditor.putString("REPEAT_MODE", theMode.name());
                theEditor.commit();
              }
          }
        if (theMessage != null && theMessage.length() > 0)
          showToast(theMessage);
      }


    /**
     * OFF and unknown modes show the plain repeat drawable in the accent color. ONE_TRACK shows
     * the repeat-one drawable and ALL_TRACKS the plain one, both in theDefaultColor. For
     * ALL_TRACKS the second setColorFilter call replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode theMode)
      { ImageView            theIcon =
          (ImageView)findViewById(R.id.indicator_repeat);
        if (theIcon != null)
          { switch (theMode)
              { default:
                case OFF:
                  theIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  theIcon.setColorFilter(theAccentColor, PorterDuff.Mode.SRC_IN);
                  break;

                case ONE_TRACK:
                  theIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                  theIcon.setColorFilter(theDefaultColor, PorterDuff.Mode.SRC_IN);
                  break;

                case ALL_TRACKS:
                  theIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  theIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                  theIcon.setColorFilter(theDefaultColor, PorterDuff.Mode.SRC_IN);
                  break;
              }
          }
      }


    /**
     * Redraws both indicators from getShuffleMode and getRepeatMode, which prefer the stored
     * preferences.
     */
    private void updateModeIcons()
      { updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
      }


    /**
     * The modes live in the preferences file "com.valtavel.khaled.aljelel.AudioActivity", separate
     * from the activity-private preferences that saveListPosition uses.
     */
    private SharedPreferences getAppPreferences()
      { return getSharedPreferences("com.valtavel.khaled.aljelel.AudioActivity", MODE_PRIVATE);
      }


    /**
     * readRepeatMode yields null only when there is no preferences object. A missing key reads as
     * OFF, so the playlist and service fallbacks apply only in that null case. A stored name that
     * is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
      { Playlist.RepeatMode theMode = readRepeatMode();
        if (theMode == null)
          { if (thePlaylist != null)
              theMode = thePlaylist.repeatMode;
            else if (theAudioService != null)
              theMode = theAudioService.getRepeatMode();
            else
              theMode = Playlist.RepeatMode.OFF;
          }
        return theMode;
      }


    /**
     * Same order for shuffle: the stored value, SEQUENTIAL when the key is missing, and the
     * playlist or service only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
      { Playlist.ShuffleMode theMode = readShuffleMode();
        if (theMode == null)
          { if (thePlaylist != null)
              theMode = thePlaylist.shuffleMode;
            else if (theAudioService != null)
              theMode = theAudioService.getShuffleMode();
            else
              theMode = Playlist.ShuffleMode.SEQUENTIAL;
          }
        return theMode;
      }


    private Playlist.RepeatMode readRepeatMode()
      { SharedPreferences theAppPrefs = getAppPreferences();
        return theAppPrefs != null
          ? Playlist.RepeatMode.valueOf(theAppPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
          : null;
      }


    private Playlist.ShuffleMode readShuffleMode()
      { SharedPreferences theAppPrefs = getAppPreferences();
        return theAppPrefs != null
          ? Playlist.ShuffleMode.valueOf(theAppPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
          : null;
      }


    // ---- pseudo-popup notifications ----

    private void showToast(String theText)
      { if (theText != null && theText.length() > 0)
          { if (theToast == null) theToast =
              Toast.makeText(this, "", Toast.LENGTH_SHORT);
            // Reuses one Toast; setText on the existing instance replaces the previous message.
            if (theToast != null)
              { theToast.setText(theText);
                theToast.show();
              }
          }
      }


    // ---- context and option menus ----


    @Override
    public void onTrackClick(int xiTrackIndex)
      { if (xiTrackIndex < 0)
          return;
        // Negative indexes from the adapter are ignored; otherwise the track plays and a "Play"
        // analytics event is logged.
        playTrack(xiTrackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio626754");
      }


    /**
     * Builds the track's context menu. The group ids encode the action: 1–3 sounds, 4 share, 6
     * info, 11 download and play, 12 download, 13 cancel download, 14 play, 16 pause, 17 stop, 18
     * restart, 19 delete download. Every item id is the track index, which onContextItemSelected
     * reads back. A missing playlist or an invalid index yields no items.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu xiMenu, int xiTrackIndex)
      { if (thePlaylist == null ||
            !thePlaylist.isValidIndex(xiTrackIndex))
          return;
        // show the track's title or, if none, the default
        AudioItem theItem = thePlaylist.getItem(xiTrackIndex);
        if (theItem != null)
          { xiMenu.setHeaderTitle(theItem.title);
            // The info entry needs a real item. Without one, at most the default header, the sound
            // entries and share appear.
            xiMenu.add(6, xiTrackIndex, 0, R.string.audio_context_menu_track_info);
          }
        else
          xiMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The phone ringtone entry needs both ringtoneAllowed and a device that hasCellularRadio
        // accepts.
        if (ringtoneAllowed && hasCellularRadio())
          xiMenu.add(SET_RINGTONE, xiTrackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
          xiMenu.add(SET_NOTIFICATION, xiTrackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
          xiMenu.add(SET_ALARM, xiTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
          xiMenu.add(4, xiTrackIndex, 0, R.string.audio_context_menu_share);
        if (theItem == null)
          return;
        // The player's and the cache's entries are offered where their handlers act on them.
        if (thePlaylist.canPlay(xiTrackIndex))
          xiMenu.add(14, xiTrackIndex, 0, R.string.audio_context_menu_play);
        // Pause (only while playing), stop and restart appear just for the track the service is
        // on, and only when that track is in this playlist.
        if (isPlayingCurrentPlaylist() && thePlaylist.canPlay(xiTrackIndex) &&
            xiTrackIndex == theAudioService.getPlaylist().getCurrentIndex() && theAudioService.hasTrack())
          { if (theAudioService.isPlaying())
              xiMenu.add(16, xiTrackIndex, 0, R.string.audio_context_menu_pause);
            xiMenu.add(17, xiTrackIndex, 0, R.string.audio_context_menu_stop);
            xiMenu.add(18, xiTrackIndex, 0, R.string.audio_context_menu_restart);
          }
        // A downloaded track is not offered again: the cache answers that with no download and
        // no autoplay, and item 14 plays its copy.
        if (theItem.isRemote() && !theItem.type.isLiveStream() &&
            (theAudioCacheService == null || !theAudioCacheService.isCached(theItem.uri)))
          { xiMenu.add(11, xiTrackIndex, 0, R.string.audio_context_menu_download_and_play);
            xiMenu.add(12, xiTrackIndex, 0, R.string.audio_context_menu_download);
          }
        // Cancel appears while the URI is queued or downloading, and delete once the cache holds a
        // copy; both need a bound cache service.
        if (theAudioCacheService != null && theAudioCacheService.cache != null && theItem.uri != null)
          { CacheItem.Status theCacheState = theAudioCacheService.cache.getState(theItem.uri);
            if (theCacheState == CacheItem.Status.QUEUED || theCacheState == CacheItem.Status.DOWNLOADING)
              xiMenu.add(13, xiTrackIndex, 0, R.string.audio_context_menu_cancel_download);
            if (theAudioCacheService.isCached(theItem.uri))
              xiMenu.add(19, xiTrackIndex, 0, R.string.audio_context_menu_delete_download);
          }
      }


    /**
     * Dispatches on the group id set in onCreateTrackMenu and reads the track index from the item
     * id. An item id of -1 or an unknown group goes to the superclass; every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
      { int xiIndex = item.getItemId();
        if (xiIndex == -1)
          return super.onContextItemSelected(item);
        switch (item.getGroupId())
          { case SET_RINGTONE:
              { if (ringtoneAllowed)
                  { if (canWriteSettings())
                      // we already have permission to write settings
                      setRingtoneWithPermission(SET_RINGTONE, xiIndex);
                    else
                      // we need permission to write settings
                      requestWriteSettingsPermission(SET_RINGTONE, xiIndex);
                  }
                break;
              }

            // Each sound entry checks the write-settings grant first. With the grant, the storage
            // permission flow starts. Without it, the user is asked to open the settings screen
            // while the request waits in the pending fields.
            case SET_NOTIFICATION:
              { if (notificationAllowed)
                  { if (canWriteSettings())
                      // we already have permission to write settings
                      setRingtoneWithPermission(SET_NOTIFICATION, xiIndex);
                    else
                      // we need permission to write settings
                      requestWriteSettingsPermission(SET_NOTIFICATION, xiIndex);
                  }
                break;
              }

            case SET_ALARM:
              { if (alarmAllowed)
                  { if (canWriteSettings())
                      // we already have permission to write settings
                      setRingtoneWithPermission(SET_ALARM, xiIndex);
                    else
                      // we need permission to write settings
                      requestWriteSettingsPermission(SET_ALARM, xiIndex);
                  }
                break;
              }

            // Share builds the same kind of text as the toolbar share, but for the pressed track;
            // a missing item or playlist shows an error toast instead.
            case 4:
              { if (shareAllowed)
                  { Intent             theIntent = null;
                    if (thePlaylist != null)
                      { AudioItem theItem = thePlaylist.getItem(xiIndex);
                        if (theItem != null)
                          { // open a dialog to share this text
                            String theMessage = describeNowPlaying(theItem);
                            if (theMessage.length() == 0)
                              theMessage = getString(R.string.listening_to,
                                ActivityNames.get(this, theActivityIndex));
                            theIntent = new Intent(Intent.ACTION_SEND);
                            theIntent.setType("text/plain");
                            theIntent.putExtra(Intent.EXTRA_TEXT, theMessage);
                          }
                        else
                          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                      }
                    else
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (theIntent != null)
                      startActivity(theIntent);
                  }
                break;
              }

            // Info stores the item and shows the progress dialog; onPrepareDialog then starts the
            // metadata task whose result fills the info dialog.
            case 6:
              { if (thePlaylist != null)
                  { AudioItem theItem = thePlaylist.getItem(xiIndex);
                    if (theItem != null) {
                      pendingTrackItem = theItem;
                      showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                  }
                break;
              }

            // The cancel goes to FileDownloader with the URI, the current time and the cache's
            // file name, and only for a URI still queued or downloading.
            case 13:
              { if (thePlaylist != null && theAudioCacheService != null)
                  { AudioItem theItem = thePlaylist.getItem(xiIndex);
                    if (theItem != null)
                      { AudioCacheService theCache = theAudioCacheService;
                        String theUri = theItem.uri;
                        if (theCache.cache != null && theUri != null && theUri.length() > 0)
                          { CacheItem.Status theProgressState = theCache.cache.getState(theUri);
                            if (theProgressState == CacheItem.Status.QUEUED ||
                                theProgressState == CacheItem.Status.DOWNLOADING)
                              { // cancel the download
                                Intent       theIntent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, theCache.getApplicationContext(), FileDownloader.class);
                                theIntent.putExtra("com.example.player.extra.FROM_URI", theUri);
                                theIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                                theIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", theCache.currentFile);
                                theCache.startService(theIntent);
                    }}}}
                break;
              }

            // Deletion goes straight to the bound cache service, or as a DELETE intent when it is
            // not bound.
            case 19:
              { if (thePlaylist != null)
                  { AudioItem theItem = thePlaylist.getItem(xiIndex);
                    if (theItem != null)
                      { if (theAudioCacheService != null)
                          theAudioCacheService.delete(theItem.uri);
                        else
                          { // the cache service isn't bound, so send it the request
                            Intent theIntent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            theIntent.putExtra("com.example.player.extra.FROM_URI", theItem.uri);
                            startService(theIntent);
                    }}}
                break;
              }

            // Download and play wraps a PLAY intent for this track and playlist in a PendingIntent
            // and passes it to the cache with the download as its autoplay intent.
            // IdGenerator.next() gives each PendingIntent its own request code, because Android
            // treats intents that differ only in extras as the same PendingIntent.
            case 11:
              { if (thePlaylist != null)
                  { AudioItem theItem = thePlaylist.getItem(xiIndex);
                    if (theItem != null && theItem.isRemote() && !theItem.type.isLiveStream())
                      { // download and then autoplay the requested item
                        int theQueueTime = IdGenerator.next();
                        Playlist theList = thePlaylist;
                        String theTitle = theItem.title;
                        Intent thePlayIntent = new Intent("com.valtavel.khaled.aljelel.audio.action.PLAY",
                          null, this, AudioService.class);
                        thePlayIntent.putExtra("com.valtavel.khaled.aljelel.extra.TRACK_INDEX", xiIndex);
                        thePlayIntent.putExtra("com.valtavel.khaled.aljelel.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (theList != null)
                          thePlayIntent.putExtra("com.valtavel.khaled.aljelel.extra.PLAYLIST_ID", theList.id);
                        thePlayIntent.putExtra("com.valtavel.khaled.aljelel.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio626754_PlaylistManager.getActionPrefix());
                        if (theTitle != null && !theTitle.isEmpty())
                          thePlayIntent.putExtra("com.valtavel.khaled.aljelel.extra.TITLE", theTitle);
                        // The PLAY intent also carries a pending LOAD intent for
                        // "Audio626754_playlist.json", together with the manager's action prefix
                        // and the playlist id.
                        Intent theLoadIntent = Audio626754_PlaylistManager.createLoadIntent(this,
                          "Audio626754_playlist.json");
                        thePlayIntent.putExtra("com.valtavel.khaled.aljelel.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.next(), theLoadIntent, 0));
                        PendingIntent theAutoplay = PendingIntent.getService(this, theQueueTime, thePlayIntent, 0);
                        if (theAutoplay != null)
                          { if (theAudioCacheService != null)
                              { theAudioCacheService.enqueueDownload(theItem.uri, false, true, theAutoplay);
                              }
                            else
                              { // the cache service isn't bound, so send it the request
                                Intent theIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                theIntent.putExtra("com.example.player.extra.FROM_URI", theItem.uri);
                                theIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                theIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", theAutoplay);
                                startService(theIntent);
                              }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.track("Audio", "Play", "Audio626754");
                          }
                        else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }}
                break;
              }

            // A plain download queues the URI without autoplay, either directly or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
              { if (thePlaylist != null)
                  { AudioItem theItem = thePlaylist.getItem(xiIndex);
                    if (theItem != null && theItem.isRemote() && !theItem.type.isLiveStream())
                      { if (theAudioCacheService != null)
                          theAudioCacheService.download(theItem.uri);
                        else
                          { // the cache service isn't bound, so send it the request
                            Intent theIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            theIntent.putExtra("com.example.player.extra.FROM_URI", theItem.uri);
                            theIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(theIntent);
                    }}}
                break;
              }

            // Pause, stop and restart act only when this playlist is the service's and the track
            // can play.
            case 16:
              { if (theAudioService != null && thePlaylist != null)
                  { if (thePlaylist.matches(theAudioService.getPlaylist()) &&
                        thePlaylist.canPlay(xiIndex))
                      { theAudioService.startPosition = 0;
                        theAudioService.setRequestedPlay(false);
                        Intent           thePauseIntent = new Intent(theAudioService.getPauseAction(), null, this, theAudioService.getClass());
                        startService(thePauseIntent);
                    }}
                break;
              }

            case 17:
              { if (theAudioService != null && thePlaylist != null)
                  { if (thePlaylist.matches(theAudioService.getPlaylist()) &&
                        thePlaylist.canPlay(xiIndex))
                      { theAudioService.startPosition = 0;
                        theAudioService.setRequestedPlay(false);
                        Intent           theStopIntent = new Intent(theAudioService.getStopAction(), null, this, theAudioService.getClass());
                        startService(theStopIntent);
                    }}
                break;
              }

            // Restart seeks the service to 0 and zeroes the cached progress for the track. When
            // the service is on another playlist, only the cached progress is zeroed. The list is
            // redrawn when either happened.
            case 18:
              { if (theAudioService != null && thePlaylist != null)
                  { boolean isUpdated = false;
                    if (thePlaylist.matches(theAudioService.getPlaylist()) &&
                        thePlaylist.canPlay(xiIndex))
                      { theAudioService.startPosition = 0;
                        theAudioService.setRequestedPlay(false);
                        theAudioService.seekTo(0);  // always seek to the beginning for the active track
                        if (theAudioCacheService != null)
                          theAudioCacheService.setItemProgress(thePlaylist.getItemUri(xiIndex), 0);
                        isUpdated = true;
                      }
                    else if (theAudioCacheService != null)
                      { theAudioCacheService.setItemProgress(thePlaylist.getItemUri(xiIndex), 0);
                        isUpdated = true;
                      }
                    if (isUpdated)
                      { // show the new progress
                        RecyclerView.Adapter theAdapter = theRecyclerView.getAdapter();
                        if (theAdapter != null)
                          theAdapter.notifyDataSetChanged();
                    }}
                break;
              }

            // Groups 14 and 15 both play the track; onCreateTrackMenu adds only 14.
            case 14:
            case 15:
              { playTrack(xiIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio626754");
                break;
              }

            default:
              return super.onContextItemSelected(item);
          }
        return true;
      }


    /**
     * Checks in order: external storage mounted, a playlist, a valid index and item, not a live
     * stream, and a cellular radio unless the type is other than TYPE_RINGTONE. Each failure shows
     * its own toast. On success it starts SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsRingtone(int xiIndex, int xiRingtoneType)
      { // make sure the external storage is mounted
        if (isExternalStorageMounted())
          { // get the item by index
            Playlist           theList = thePlaylist;
            if (theList != null)
              { AudioItem item = null;
                if (theList.isValidIndex(xiIndex))
                  item = theList.getItem(xiIndex);
                if (item != null)
                  { // make sure it's not a live stream
                    if (!item.type.isLiveStream())
                      { // a phone ringtone needs a cellular radio
                        if (hasCellularRadio() ||
                            xiRingtoneType != RingtoneManager.TYPE_RINGTONE)
                          { // let the ringtone service save the file and set it
                            Intent theIntent = new Intent(this, SetRingtoneService.class);
                            theIntent.putExtra("com.valtavel.khaled.aljelel.SetRingtoneService.AUDIO_ITEM", item);
                            theIntent.putExtra("com.valtavel.khaled.aljelel.SetRingtoneService.AUDIO_FOLDER", thePlaylist.folder);
                            theIntent.putExtra("com.valtavel.khaled.aljelel.SetRingtoneService.RINGTONE_TYPE", xiRingtoneType);
                            startService(theIntent);
                          }
                        else
                          // no cellular radio
                          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                      }
                    else
                      // we don't handle streams
                      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(xiRingtoneType)), Toast.LENGTH_LONG).show();
                  }
                else
                  // we couldn't get the item
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            else
              // we don't have a list
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        else
          // no external storage
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(xiRingtoneType)), Toast.LENGTH_LONG).show();
      }


    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type)
      { String theName;
        switch (type)
          { case RingtoneManager.TYPE_RINGTONE:
              theName = getString(R.string.ringtone);
              break;

            case RingtoneManager.TYPE_NOTIFICATION:
              theName = getString(R.string.notification_sound);
              break;

            case RingtoneManager.TYPE_ALARM:
              theName = getString(R.string.alarm_sound);
              break;

            default:
              throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
          }
        return theName;
      }


    /**
     * Parent reachability is delegated to the shared static ParentChecker with "material".
     */
    @Override
    protected boolean isParentReachable()
      { return theParentChecker.isReachable(this, "material");
      }


    /**
     * The parent candidates are the same class list onCreate searches for theActivityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
      { return getResources().getStringArray(
          R.array.activity_000_classes);
      }


    @Override
    protected String getActivityTypeForAnalytics()
      { return "Audio";
      }


    @Override
    protected String getActivityTitleForAnalytics()
      { return getString(R.string.Audio626754_activity_title);
      }


    @Override
    protected boolean getHandleCustomWindowColor()
      { return false;
      }


    @Override
    protected boolean isDetailActivity()
      { return false;
      }


    /**
     * Yields "audio_event".
     */
    private static String getEventName()
      { return "Audio".toLowerCase() + "_event";
      }


    /**
     * Loads the ad into contentAdLayout again when a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad()
      { super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      }


    // ---- Audio Service message queue ----

    public class AudioServiceReceiver
      extends BroadcastReceiver
      { @Override
        public void onReceive(Context context, Intent xiIntent)
          { String             theAction = xiIntent.getAction();
            // ignore any messages about other playlists
            if (!isPlayingCurrentPlaylist()) return;

            // A state change carries the AudioService.State name in the STATE extra, and valueOf
            // throws if that extra is missing or unknown. Each state sets the buttons, title and
            // time label, and the list is redrawn after the switch.
            if ("com.valtavel.khaled.aljelel.broadcast.STATE_CHANGED".equals(theAction))
              { String             theState =
                  xiIntent.getStringExtra(
                    "com.valtavel.khaled.aljelel.extra.STATE");
                xiIntent.getIntExtra(
                  "com.valtavel.khaled.aljelel.extra.PLAYER_TYPE", PLAYER_TYPE);
                switch (AudioService.State.valueOf(theState))
                  { case Preparing:
                      { if (theAudioService != null)
                          setTrackTitle(theAudioService.getTrackTitle());
                        // Preparing already shows pause and a zeroed clock before playback begins.
                        updatePlayPauseVisibility(true);
                        showStatusText();
                        if (theSeekBar != null)
                          theSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                      }

                    // A stop clears a real title to "" but leaves no_track in place; the seekbar
                    // and label go back to zero.
                    case Stopped:
                      { resetProgress();
                        updatePlayPauseVisibility(false);
                        showStatusText();
                        if (theStatusText != null &&
                            !theStatusText.equals(getString(R.string.no_track)))
                          setTrackTitle(""); // clear the status text on a subsequent STOP
                        break;
                      }

                    // Playing runs updatePlayerUi, which also restarts the one-second progress
                    // updater.
                    case Playing:
                      { updatePlayerUi();
                        updatePlayPauseVisibility(true);
                        showStatusText();
                        break;
                      }
      
                    // Paused keeps the position shown and starts the blinking clock.
                    case Paused:
                      { updatePlayPauseVisibility(false);
                        startBlinker();
                        break;
                      }

                    default:
                      break;
                  }
                // refresh the list so that it shows the new state
                RecyclerView.Adapter theAdapter = theRecyclerView.getAdapter();
                if (theAdapter != null)
                  theAdapter.notifyDataSetChanged();
              }

            else if ("com.valtavel.khaled.aljelel.broadcast.POSITION_CHANGED".equals(theAction))
              { if (theSeekBar != null)
                  { int              theSeekPosition =
                      xiIntent.getIntExtra("com.valtavel.khaled.aljelel.extra.SEEK_POSITION", 0);
                    // Position changes move the bar and label straight from the extra, defaulting
                    // to 0, without asking the service.
                    theSeekBar.setProgress(theSeekPosition);
                    setCurrentTimeText(TimeFormat.format(theSeekPosition));
                  }
              }

            else if ("com.valtavel.khaled.aljelel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(theAction))
              { // display the now-playing text, but not when stopped
                // Empty or missing text shows no_track. While stopped with a title other than
                // no_track, the incoming text is blanked, so a title cleared by a stop stays
                // cleared.
                String             theNowPlayingText =
                  xiIntent.getStringExtra("com.valtavel.khaled.aljelel.extra.NOW_PLAYING_TEXT");
                if (theNowPlayingText != null && theNowPlayingText.length() != 0)
                  { if (theAudioService != null &&
                        theAudioService.getState() == AudioService.State.Stopped &&
                        theStatusText != null &&
                        !theStatusText.equals(getString(R.string.no_track)))
                      theNowPlayingText = "";
                  }
                else
                  theNowPlayingText = getString(R.string.no_track);
                setTrackTitle(theNowPlayingText);
              }

            else if ("com.valtavel.khaled.aljelel.broadcast.TRACK_CHANGED".equals(theAction))
              { // nothing to do here
              }

            else if ("com.valtavel.khaled.aljelel.broadcast.ERROR".equals(theAction))
              { // show the error message in place of the track title
                // An error message replaces the title; a missing extra changes nothing.
                String           theError =
                  xiIntent.getStringExtra("com.valtavel.khaled.aljelel.extra.ERROR_MESSAGE");
                if (theError != null)
                  setTrackTitle(theError);
              }
          }
      }


    public class SetRingtoneReceiver
      extends BroadcastReceiver
      {
        @Override
        public void onReceive(Context context, Intent xiIntent)
          { String             theAction = xiIntent.getAction();
            if ("com.valtavel.khaled.aljelel.SetRingtoneService.RINGTONE_SET".equals(theAction))
              { }
            else if ("com.valtavel.khaled.aljelel.SetRingtoneService.ERROR".equals(theAction))
              { }
          }
      }


    public class PlaylistManagerReceiver
      extends BroadcastReceiver
      { @Override
        public void onReceive(Context context, Intent xiIntent)
          { String             theAction = xiIntent.getAction();
            // The service counts as on this playlist if it has none or matches the list about to
            // be replaced, and this is decided before thePlaylist changes. The loaded list then
            // takes the stored modes, is merged into the service, shown, and saved back to the
            // file.
            if ("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(theAction))
              { boolean isPlayingCurrentPlaylist = theAudioService != null &&
                  (theAudioService.getPlaylist() == null ||
                   theAudioService.getPlaylist().matches(thePlaylist));
                Playlist.RepeatMode theRepeatMode = getRepeatMode();
                Playlist.ShuffleMode theShuffleMode = getShuffleMode();
                Playlist           theParsedPlaylist =
                  Audio626754_PlaylistManager.getCurrentPlaylist();
                if (theParsedPlaylist != null)
                  { // use the parsed playlist
                    thePlaylist = theParsedPlaylist;
                    thePlaylist.repeatMode = theRepeatMode;
                    thePlaylist.shuffleMode = theShuffleMode;
                    mergeWithAudioService(thePlaylist);
                    refreshPlaylistAdapter();
                    // keep the shuffle and repeat modes when switching playlists
                    updateModeIcons();
                    // Saving writes the loaded list back with the modes just applied.
                    savePlaylistToFile();
                    if (isPlayingCurrentPlaylist)
                      { // set the audio service playlist only
                        // if it was playing the existing playlist
                        theAudioService.setPlaylist(thePlaylist);
                        theAudioService.startPosition = 0;
                      }
                    // After the swap the UI resyncs, and a pause on this playlist restarts the
                    // blinker.
                    updatePlayerUi();
                    // if the audio service is paused on this playlist,
                    // start the blinker
                    if (theAudioService != null && isPlayingCurrentPlaylist() &&
                        theAudioService.getState() == AudioService.State.Paused)
                      startBlinker();
                  }
              }
            else if ("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(theAction))
              { // expand the playlist
                // With no usable file the playlist is expanded from resources, and the manager
                // answers with PLAYLIST_EXPANDED.
                expandPlaylist();
              }
            else if ("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(theAction))
              { boolean isPlayingCurrentPlaylist = theAudioService != null &&
                  (theAudioService.getPlaylist() == null ||
                   theAudioService.getPlaylist().matches(thePlaylist));
                // Treats the expanded list as a load does but does not save it here, since
                // expandPlaylist set SAVE_AFTER_EXPANDING; the spinner is hidden afterwards.
                Playlist.RepeatMode theRepeatMode = getRepeatMode();
                Playlist.ShuffleMode theShuffleMode = getShuffleMode();
                Playlist           theParsedPlaylist =
                  Audio626754_PlaylistManager.getCurrentPlaylist();
                if (theParsedPlaylist != null)
                  { // use the parsed playlist
                    thePlaylist = theParsedPlaylist;
                    thePlaylist.repeatMode = theRepeatMode;
                    thePlaylist.shuffleMode = theShuffleMode;
                    mergeWithAudioService(thePlaylist);
                    refreshPlaylistAdapter();
                    // keep the shuffle and repeat modes when switching playlists
                    updateModeIcons();
                    if (isPlayingCurrentPlaylist)
                      { // set the audio service playlist only
                        // if it was playing the existing playlist
                        theAudioService.setPlaylist(thePlaylist);
                        theAudioService.startPosition = 0;
                      }
                  }
                hideRefreshButton();
              }
            else if ("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(theAction))
              { // nothing to do here
              }
            else if ("com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.ERROR".equals(theAction))
              { String       thePlaylistStatus =
                  xiIntent.getStringExtra("com.valtavel.khaled.aljelel.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING acts, by hiding the spinner; valueOf throws on a status
                // name that PlaylistStatus does not define.
                if (thePlaylistStatus != null)
                  { switch (PlaylistStatus.valueOf(thePlaylistStatus))
                      { case ERROR_EXPANDING:
                          hideRefreshButton();
                          break;

                        default:
                          // no action
                          break;
                      }
                  }
              }
          }
      }


    public class AudioCacheServiceReceiver
      extends BroadcastReceiver
      { @Override
        public void onReceive(Context context, Intent xiIntent)
          {
          }
      }


    /**
     * Builds "title (artist, album, year)" from the parts present, appends the URI when showsUri
     * is true, and wraps the result in listening_to. For example, title "Song", artist "Band", no
     * album and year "1999" gives "Song (Band, 1999)". With no title it uses the URI alone; with
     * neither, the argument is empty.
     */
    private String describeNowPlaying(AudioItem theItem)
      { // collect the item's title, artist, album, year and URI
        String             theDesc = "";
        if (theItem != null)
          { String theTitle = theItem.title;
            if (theTitle != null && theTitle.length() > 0)
              { String theArtist = theItem.artist;
                String theAlbum = theItem.album;
                String theYear = theItem.year;
                boolean hasArtist = theArtist != null && theArtist.length() > 0;
                boolean hasAlbum = theAlbum != null && theAlbum.length() > 0;
                boolean hasYear = theYear != null && theYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                  { String theDetails = theTitle + " (";
                    if (hasArtist)
                      { theDetails += theArtist;
                        if (hasAlbum)
                          theDetails += ", " + theAlbum;
                        if (hasYear)
                          theDetails += ", " + theYear;
                      }
                    else if (hasAlbum)
                      { theDetails += theAlbum;
                        if (hasYear)
                          theDetails += ", " + theYear;
                      }
                    else if (hasYear)
                      { theDetails += theYear;
                      }
                    theTitle = theDetails + ")";
                  }
                if (theItem.showsUri())
                  theDesc = (theTitle.length() > 0 ? theTitle + " " : theTitle) + theItem.uri;
                else
                  theDesc = theTitle;
              }
            else if (theItem.uri != null && theItem.uri.length() > 0)
              theDesc = theItem.uri;
          }
        return getString(R.string.listening_to, theDesc);
      }


    /**
     * Expands the refresh action to show progress when the menu item exists. Otherwise it records
     * the request, so onCreateOptionsMenu can expand the item once the menu is built.
     */
    private void showRefreshButton()
      { boolean needProgressSpinner = true; // until proven otherwise
        if (theRefreshAction != null)
          { // show the progress in the options menu item
            android.support.v4.view.MenuItemCompat.expandActionView(theRefreshAction);
            needProgressSpinner = false;
          }
        theStartProgressWhenActionReady = needProgressSpinner;
      }


    /**
     * Collapses the action and drops any recorded request.
     */
    private void hideRefreshButton()
      { if (theRefreshAction != null)
          android.support.v4.view.MenuItemCompat.collapseActionView(theRefreshAction);
        theStartProgressWhenActionReady = false;
      }


    /**
     * Back from the write-settings screen: with the grant, the stored action and track go to
     * setRingtoneWithPermission; without it both pending fields reset to -1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
      { if (requestCode == REQUEST_WRITE_SETTINGS)
          { // returned from the request to write settings
            if (canWriteSettings())
              { // the user allowed us to write settings
                // retry the requested action
                if (thePendingRequestCode != -1 && thePendingTrackIndex != -1)
                  setRingtoneWithPermission(thePendingRequestCode, thePendingTrackIndex);
              }
            else
              { // the user rejected our request to write settings
                thePendingRequestCode = -1;
                thePendingTrackIndex = -1;
              }
          }
        super.onActivityResult(requestCode, resultCode, intent);
      }


    /**
     * The request code is the SET_ action, so the matching sound is set for thePendingTrackIndex
     * when the first result is granted. The pending fields reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
      { switch (requestCode)
          { case SET_RINGTONE:
              { // retry the requested ringtone action
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setAsRingtone(thePendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
              }

            case SET_NOTIFICATION:
              { // retry the requested notification sound action
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setAsRingtone(thePendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
              }

            case SET_ALARM:
              { // retry the requested alarm sound action
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setAsRingtone(thePendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
              }

            default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          }
        // reset the pending request codes
        thePendingRequestCode = -1;
        thePendingTrackIndex = -1;
      }


    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; cancelling
     * with back or a touch outside goes to theCancelListener.
     */
    private void showConfirmDialog(String theMessage, DialogInterface.OnClickListener theListener,
      DialogInterface.OnCancelListener theCancelListener)
      { new android.support.v7.app.AlertDialog.Builder(this).setMessage(theMessage).setPositiveButton(android.R.string.ok, theListener)
          .setNegativeButton(android.R.string.cancel, theListener).setOnCancelListener(theCancelListener).create().show();
      }


    /**
     * Stores the action (SET_RINGTONE, SET_NOTIFICATION or SET_ALARM) in thePendingRequestCode and
     * the track index in thePendingTrackIndex. onActivityResult reads both back after the
     * settings screen returns. Declining or cancelling the dialog puts both back to -1.
     */
    private void requestWriteSettingsPermission(final int theAction, final int theTrackIndex)
      { thePendingRequestCode = theAction;
        thePendingTrackIndex = theTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
          { @Override
            public void onClick(DialogInterface dialog, int which)
              { switch (which)
                  { case DialogInterface.BUTTON_POSITIVE:
                      { Intent theIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own write-settings page.
                        theIntent.setData(Uri.parse("package:com.valtavel.khaled.aljelel"));
                        startActivityForResult(theIntent, REQUEST_WRITE_SETTINGS);
                        break;
                      }

                    default:
                      { thePendingRequestCode = -1;
                        thePendingTrackIndex = -1;
                        break;
                      }
                  }
              }
          }, new DialogInterface.OnCancelListener()
          { @Override
            public void onCancel(DialogInterface dialog)
              { thePendingRequestCode = -1;
                thePendingTrackIndex = -1;
              }
          }
        );
      }


    /**
     * Stores the action and track first, so the permission callbacks can retry. With
     * WRITE_EXTERNAL_STORAGE granted it sets the sound now and clears the pending fields. If a
     * rationale is due, a confirm dialog comes before the request; otherwise it requests at once
     * with the action as the request code.
     */
    private void setRingtoneWithPermission(final int theAction, final int theTrackIndex)
      { thePendingRequestCode = theAction;
        thePendingTrackIndex = theTrackIndex;
        // see if permission is available
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED)
          { switch (theAction)
              { case SET_RINGTONE:
                  { setAsRingtone(theTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                  }

                case SET_NOTIFICATION:
                  { setAsRingtone(theTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                  }

                case SET_ALARM:
                  { setAsRingtone(theTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                  }

                default:
                  break;
              }
            thePendingRequestCode = -1;
            thePendingTrackIndex = -1;
          }
        // see if we should show an explanation
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
          { // let the user confirm or cancel the request
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
              { @Override
                public void onClick(DialogInterface dialog, int which)
                  { switch (which)
                      { case DialogInterface.BUTTON_POSITIVE:
                          { // request permission
                            // The request code is the pending action, which
                            // onRequestPermissionsResult switches on.
                            ActivityCompat.requestPermissions(Audio626754.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              thePendingRequestCode);
                            break;
                          }

                        default:
                          { // nothing to do here but clean up
                            thePendingRequestCode = -1;
                            thePendingTrackIndex = -1;
                            break;
                          }
                      }
                  }
              }, new DialogInterface.OnCancelListener()
              { @Override
                public void onCancel(DialogInterface dialog)
                  { // clean up
                    thePendingRequestCode = -1;
                    thePendingTrackIndex = -1;
                  }
              }
            );
          }
        else
          { // request the permission
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, theAction);
          }
      }


    @Override
    protected void onUserLeaveHint()
      {
      }


    @Override
    public void onBackPressed()
      { super.onBackPressed();
      }


    /**
     * Routes the mini player's buttons. Play hands the service this playlist and its current
     * index, or 0 with no playlist; pause and stop send their actions. Previous and next go to the
     * service when it plays this playlist; otherwise they only move this playlist's selection and
     * redraw the list.
     */
    @Override
    public void onClick(View xiView)
      { if (xiView != null)
          { int xiId = xiView.getId();
            if (xiId == R.id.play)
              { // let the Audio Service know about this playlist
                if (theAudioService != null)
                  { theAudioService.setPlaylist(thePlaylist);
                    theAudioService.startPosition = 0;
                    // tell the Audio Service to play the current item
                    Intent thePlayIntent =
                      new Intent(theAudioService.getPlayAction(), null,
                        this, theAudioService.getClass());
                    thePlayIntent.putExtra(
                      "com.valtavel.khaled.aljelel.extra.TRACK_INDEX",
                      thePlaylist != null ? thePlaylist.getCurrentIndex() : 0);
                    thePlayIntent.putExtra(
                      "com.valtavel.khaled.aljelel.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(thePlayIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio626754");
                  }
              }
            else if (xiId == R.id.pause)
              { if (theAudioService != null)
                  { Intent thePauseIntent =
                      new Intent(theAudioService.getPauseAction(), null,
                        this, theAudioService.getClass());
                    startService(thePauseIntent);
                  }
              }
            else if (xiId == R.id.stop)
              { if (theAudioService != null)
                  { Intent theStopIntent =
                      new Intent(theAudioService.getStopAction(), null,
                        this, theAudioService.getClass());
                    startService(theStopIntent);
                  }
              }
            else if (xiId == R.id.prev)
              { if (isPlayingCurrentPlaylist())
                  { Intent thePrevIntent =
                      new Intent(theAudioService.getPrevAction(), null,
                        this, theAudioService.getClass());
                    startService(thePrevIntent);
                  }
                else
                  { if (thePlaylist != null)
                      { thePlaylist.previous();
                        // With the service on another list no intent is sent; only this list's
                        // current index changes.
                        RecyclerView.Adapter theAdapter =
                          theRecyclerView.getAdapter();
                        if (theAdapter != null)
                          theAdapter.notifyDataSetChanged();
                      }
                    else
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
              }
            else if (xiId == R.id.next)
              { if (isPlayingCurrentPlaylist())
                  { Intent theNextIntent = new Intent(theAudioService.getNextAction(), null, this, theAudioService.getClass());
                    startService(theNextIntent);
                  }
                else
                  { if (thePlaylist != null)
                      { thePlaylist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter theAdapter = theRecyclerView.getAdapter();
                        if (theAdapter != null)
                          theAdapter.notifyDataSetChanged();
                      }
                    else
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }   }
            else if (xiId == R.id.indicator_shuffle)
              { Resources theResources = getResources();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the new state as a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                    theResources.getString(R.string.audio_shuffle_is_on));
                else
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                    theResources.getString(R.string.audio_shuffle_is_off));
              }
            else if (xiId == R.id.indicator_repeat)
              { switch (getRepeatMode())
                  { case OFF:
                      setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                      break;

                    // Repeat steps OFF → ONE_TRACK → ALL_TRACKS → OFF, each time with a toast
                    // naming the new mode.
                    case ONE_TRACK:
                      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                      break;

                    case ALL_TRACKS:
                      setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                      break;

                    default:
                      break;
                  }
              }
          }
      }


    /**
     * Reconciles cache entries with storage and the player on a background thread, reading the
     * owner activity's playlist and services. It returns whether anything changed, so
     * onPostExecute can redraw the list. One loop runs with a bound audio service and also updates
     * playback states; the other only fixes pinned and downloaded flags.
     */
    final class CacheSyncTask
      extends AsyncTask<Object, Object, Object>
      { Audio626754       owner;

        @Override
        protected final Object doInBackground(Object... xiArg)
          { boolean              theResult = false; // assumes nothing was updated
            if (owner.thePlaylist != null && owner.theAudioCacheService != null)
              { // determine if the external storage is available
                String         theState = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since the loops only check whether
                // cached files exist.
                boolean        isAvailable =
                  Environment.MEDIA_MOUNTED.equals(theState) ||
                  Environment.MEDIA_MOUNTED_READ_ONLY.equals(theState);
                // determine if the download service should automatically download
                boolean        isAutoDownloadAllowed =
                  NetworkUtils.isAutoDownloadAllowed();
                boolean        isPlayingCurrentPlaylist, isCurrent;
                AudioItem      theCurrentItem, theItem;
                String         theUri;
                if (owner.theAudioService != null)
                  { // find out if we're displaying the active playlist
                    // The service's current item is used only when this playlist is the service's;
                    // otherwise AudioItem.empty() is compared, and isPlayingCurrentPlaylist being
                    // false keeps the state update below from running.
                    isPlayingCurrentPlaylist =
                      owner.thePlaylist.matches(owner.theAudioService.getPlaylist());
                    if (isPlayingCurrentPlaylist)
                      theCurrentItem = owner.theAudioService.getCurrentItem();
                    else
                      theCurrentItem = AudioItem.empty();
                    // loop through the items
                    int cCount = owner.thePlaylist.size();
                    for (int i = 0; i < cCount; ++i)
                      { if (isCancelled())
                          break;
                        theItem = owner.thePlaylist.getItem(i);
                        if (theItem != null)
                          { // compare the playlist item's URI and now-playing URIs
                            theUri = theItem.uri;
                            if (theCurrentItem != null && theItem.uri != null && theCurrentItem.uri != null)
                              { // compare the current item's normalized URI to the playlist item
                                // URIs are compared after normalizeUri and without regard to case.
                                String thePlaylistUri = AudioItem.normalizeUri(theItem.uri);
                                String theNowPlayingUri = AudioItem.normalizeUri(theCurrentItem.uri);
                                isCurrent = thePlaylistUri.equalsIgnoreCase(theNowPlayingUri);
                              }
                            else
                              isCurrent = false;
                            // sync the item with the cache
                            if (owner.theAudioCacheService.hasItem(theUri))
                              { CacheItem theCacheItem = owner.theAudioCacheService.getItem(theUri);
                                // sync the "pinned" flag with the external storage
                                if (theCacheItem.pinned)
                                  { if (!isAvailable ||
                                        !isFileCached(owner.theAudioCacheService, theCacheItem))
                                      { // external storage is unavailable or file is unavailable
                                        // A pinned entry is unpinned when storage is unavailable
                                        // or its file is gone, and this counts as a change.
                                        owner.theAudioCacheService.setItemPinned(theUri, false);
                                        theResult = true;
                                    }}
                                else if (theCacheItem.state == CacheItem.Status.DOWNLOADED)
                                  { // item is DOWNLOADED but not pinned
                                    // A downloaded entry that is not pinned becomes pinned if its
                                    // file exists, or drops to NONE if not; both count as a
                                    // change.
                                    if (isAvailable && isFileCached(owner.theAudioCacheService, theCacheItem))
                                      owner.theAudioCacheService.setItemPinned(theUri, true);
                                    else
                                      owner.theAudioCacheService.setItemState(theUri, CacheItem.Status.NONE);
                                    theResult = true;
                                  }
                                // download queued items if automatic downloads are allowed
                                CacheItem.Status theCacheItemState = theCacheItem.state;
                                // Queued entries start downloading when auto-download is allowed,
                                // except local items and live streams.
                                if (isAutoDownloadAllowed && theCacheItemState == CacheItem.Status.QUEUED)
                                  { if (theItem.isRemote() && !theItem.type.isLiveStream())
                                      owner.theAudioCacheService.download(theItem.uri);
                                  }
                                else if (theCacheItemState == CacheItem.Status.PLAYING ||
                                        (theCacheItemState == CacheItem.Status.STREAMING))
                                  { // stop this item if it isn't current
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track in this playlist is set to STOPPED.
                                    if (!isCurrent || !isPlayingCurrentPlaylist)
                                      { owner.theAudioCacheService.setItemState(theUri, CacheItem.Status.STOPPED);
                                        theResult = true;
                                    }}}
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. In any other state,
                            // continue skips the entry without marking a change.
                            if (isPlayingCurrentPlaylist && isCurrent)
                              { // update the state of the current item
                                CacheItem.Status theNewState;
                                if (owner.theAudioService.isPlaying())
                                  { if (owner.theAudioService.isStreaming())
                                      theNewState = CacheItem.Status.STREAMING;
                                    else
                                      theNewState = CacheItem.Status.PLAYING;
                                  }
                                else if (owner.theAudioService.isPaused())
                                  { theNewState = CacheItem.Status.PAUSED;
                                  }
                                else
                                  continue;
                                owner.theAudioCacheService.setItemState(theUri, theNewState);
                                theResult = true;
                          }}}}
                else
                  { // without the audio service no item is current
                    // Without a service only the pinned and downloaded checks run, and playback
                    // states are left as they are.
                    int cCount = owner.thePlaylist.size();
                    for (int i = 0; i < cCount; ++i)
                      { if (isCancelled())
                          break;
                        theItem = owner.thePlaylist.getItem(i);
                        if (theItem != null)
                          { theUri = theItem.uri;
                            if (owner.theAudioCacheService.hasItem(theUri))
                              { CacheItem theCacheItem = owner.theAudioCacheService.getItem(theUri);
                                // sync the "pinned" flag with the external storage
                                if (theCacheItem.pinned)
                                  { if (!isAvailable ||
                                        !isFileCached(owner.theAudioCacheService, theCacheItem))
                                      { // external storage is unavailable or file is unavailable
                                        owner.theAudioCacheService.setItemPinned(theUri, false);
                                        theResult = true;
                                    }}
                                else if (theCacheItem.state == CacheItem.Status.DOWNLOADED)
                                  { // item is DOWNLOADED but not pinned
                                    if (isAvailable && isFileCached(owner.theAudioCacheService, theCacheItem))
                                      owner.theAudioCacheService.setItemPinned(theUri, true);
                                    else
                                      owner.theAudioCacheService.setItemState(theUri, CacheItem.Status.NONE);
                                    theResult = true;
                      }}}}}}
            return theResult;
          }
        
        
        /**
         * True only for a non-empty filePath whose path from getCachedPath exists on disk.
         */
        private boolean isFileCached(AudioCacheService theService, CacheItem theItem)
          { boolean isCached = false;
            if (theService != null && theItem != null &&
                theItem.filePath != null && theItem.filePath.length() > 0)
              { String path = theService.getCachedPath(theItem.filePath);
                if (new File(path).exists())
                  { isCached = true;
                }}
            return isCached;
          }


        @Override
        protected final void onPostExecute(Object aResult)
          { boolean              isUpdateNeeded = (Boolean)aResult;
            if (!isCancelled() && isUpdateNeeded && owner.theRecyclerView != null)
              { RecyclerView.Adapter theAdapter =
                  owner.theRecyclerView.getAdapter();
                if (theAdapter != null)
                  theAdapter.notifyDataSetChanged();
              }
          }
        
        
        @Override
        protected final void onCancelled()
          {
          }
      }


    /**
     * Fills the dialog strings. With real stream info, the title gets the stream description after
     * two line separators, and the stream text lists online status, current and unique listeners,
     * peak, max and bitrate on separate lines. Null, or the TrackInfo.empty() instance itself,
     * gives just the title. Artist, album and year are set to "", so onPrepareDialog hides those
     * rows.
     */
    private void fillTrackInfo(AudioItem theItem, TrackInfo theTrackInfo)
      { String description;
        if (theTrackInfo != null && theTrackInfo != TrackInfo.empty())
          { final String LS = System.getProperty("line.separator");
            trackInfoTitle = theTrackInfo.getDescription().length() > 0
              ? theItem.title + LS + LS + theTrackInfo.getDescription() : theItem.title;
            description = getString(theTrackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS
              + getString(R.string.metadata_current_listeners, Integer.valueOf(theTrackInfo.currentListeners), Integer.valueOf(theTrackInfo.uniqueListeners)) + LS
              + getString(R.string.metadata_peak_listeners, Integer.valueOf(theTrackInfo.peakListeners)) + LS
              + getString(R.string.metadata_max_listeners, Integer.valueOf(theTrackInfo.maxListeners)) + LS
              + getString(R.string.metadata_bitrate, Integer.valueOf(theTrackInfo.bitrate));
          }
        else
          { trackInfoTitle = theItem.title;
            description = "";
          }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = theItem.description;
      }


    /**
     * Clears the pending request at once, then posts the dialog work to handler: remove the
     * progress dialog, fill the fields, reset the scroll, mark the dialog as shown and display it.
     */
    private void showTrackInfoDialog(final AudioItem theItem, final TrackInfo theTrackInfo)
      { pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
          { handler.post(new Runnable()
            { @Override
              public void run()
                { removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                  fillTrackInfo(theItem, theTrackInfo);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                  isDifferentFromLastBadHtml(theItem.uri);
                }
            });
          }
      }


    /**
     * False for a null URI or one equal to lastBadHtml; for example "x" against a null lastBadHtml
     * gives true.
     */
    private boolean isDifferentFromLastBadHtml(String uri)
      { return uri != null && !uri.equals(lastBadHtml);
      }


    /**
     * Fills the managed dialogs each time they are about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
      { super.onPrepareDialog(id, dialog);
        switch (id)
          { case TRACK_INFO_DIALOG:
              { if (showingTrackInfo && trackInfoView != null)
                  { TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (t != null)
                      t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                    // show or hide the artist
                    View h = trackInfoView.findViewById(R.id.artist_heading);
                    View l = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                      { if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null)
                          { t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                      }}
                    else
                      { if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                      }
                    // show or hide the album
                    h = trackInfoView.findViewById(R.id.album_heading);
                    l = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                      { if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null)
                          { t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                      }}
                    else
                      { if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                      }
                    // show or hide the date
                    h = trackInfoView.findViewById(R.id.year_heading);
                    l = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                      { if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null)
                          { t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                      }}
                    else
                      { if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                      }
                    // show or hide the shoutcast description
                    h = trackInfoView.findViewById(R.id.shoutcast_heading);
                    l = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                      { if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null)
                          { t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                      }}
                    else
                      { if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                      }
                    // show or hide the description
                    h = trackInfoView.findViewById(R.id.description_heading);
                    l = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                      { if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null)
                          { t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            // scroll to the last scroll position
                            final ScrollView theScrollView = (ScrollView)
                              trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the text has been laid
                            // out; only the description branch restores it.
                            if (theScrollView != null)
                              { theScrollView.post(new Runnable()
                                  { @Override
                                    public void run()
                                      { theScrollView.scrollTo(0, trackInfoScrollY);
                                      }
                                  });
                      }}}
                    else
                      { if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
            }}}
                break;

            // Starts a metadata fetch for pendingTrackItem according to its type. Live streams use
            // StreamMetadataTask, unless the URI equals lastBadHtml, in which case empty info is
            // shown at once. Assets use AssetMetadataTask on an opened file descriptor, and
            // anything else uses FileMetadataTask on the URI. Every task reports through
            // showTrackInfoDialog. With no pending item, the progress dialog is removed.
            case TRACK_INFO_PROGRESS_DIALOG:
              { final AudioItem theItem = pendingTrackItem;
                if (theItem != null)
                  { if (theItem.type.isLiveStream())
                      { if (isDifferentFromLastBadHtml(theItem.uri)) {
                          pendingTrackItem = theItem;
                          TrackInfoListener callback = new TrackInfoListener()
                            { @Override
                              public void onTrackInfo(TrackInfo theInfo)
                                { showTrackInfoDialog(theItem, theInfo);
                                }
                            };
                          StreamMetadataTask theTask = new StreamMetadataTask(callback);
                          pendingTask = theTask;
                          theTask.execute(new String[] { theItem.uri });
                        } else {
                          showTrackInfoDialog(theItem, TrackInfo.empty());
                        }
                      }
                    else
                      { pendingTrackItem = theItem;
                        TrackInfoListener callback = new TrackInfoListener()
                          { @Override
                            public void onTrackInfo(TrackInfo theInfo)
                              { showTrackInfoDialog(theItem, theInfo);
                              }
                          };
                        if (theItem.isAsset())
                          { AssetMetadataTask theTask = new AssetMetadataTask(callback);
                            pendingTask = theTask;
                            try
                              { // the asset path is relative to the playlist's folder
                                String path = theItem.uri;
                                String folder = thePlaylist.folder;
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3";
                                // a null or empty folder opens the uri as it is.
                                if (folder != null && !"".equals(folder))
                                  path = folder + "/" + path;
                                theTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                              }
                            catch (IOException theEx)
                              { theEx.printStackTrace();
                                // A failed open clears the request and removes the progress dialog
                                // through handler.
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                  { handler.post(new Runnable()
                                      { @Override
                                        public void run()
                                          { removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                          }
                                      });
                        }}}
                        else // file
                          { // let an AsyncTask get the track info
                            FileMetadataTask theTask = new FileMetadataTask(callback);
                            pendingTask = theTask;
                            theTask.execute(new String[] { theItem.uri });
                  }}}
                else if (handler != null)
                  { handler.post(new Runnable()
                      { @Override
                        public void run()
                          { removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                          }
                      });
                  }
                break;
              }
          }
      }
  }
