/*
 * Runs the phone's main screen. A stack of content fragments sits either below the video player or
 * over its area, and the screen drives local playback, pushes content to other screens and takes
 * commands from them, and guards restricted content behind a parental unlock dialog. Startup is
 * split in two: the background Initialize task builds the data managers, then InitCompleteRunnable
 * builds the main fragment, creates the player by reflection and wires the anonymous playerManager
 * and playerListener into it. Layout state is shared through fragmentFullScreen, animationRunning
 * and the fragment holder's visibility. Playback events, remote commands and analytics become
 * numbered messages on the inherited playbackHandler instead of being handled inline.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.DataUpdate;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.Initializer;
import com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MainFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultiscreenFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.SearchPhoneFragment;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer.PlayMode;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.ItvAndroidPhoneDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Main screen activity that is also the NFC beam source: as a CreateNdefMessageCallback it
 * supplies createNdefMessage, which the adapter calls when the user beams from this screen. Most
 * behaviour lives in the anonymous listener fields below. Those fields call back into the
 * activity's layout, orientation and playback methods, so the fields and the methods together make
 * up one state machine.
 */
public class MainActivity extends SharedMain implements NfcAdapter.CreateNdefMessageCallback {

    private static final String             TAG                         = MainActivity.class.getSimpleName();

    /**
     * Default NFC adapter, or null on a device without NFC; every NFC call in this class checks it
     * for null first.
     */
    private NfcAdapter                      nfcAdapter;
    /**
     * Foreground-dispatch arguments built once in onCreate and passed to enableForegroundDispatch
     * on every onResume. Together with intentFiltersArray and techListsArray they route matching
     * NDEF tags and beams back to this running instance through onNewIntent, instead of starting a
     * new activity.
     */
    private PendingIntent                   pendingIntent;
    private IntentFilter[]                  intentFiltersArray;
    private String[][]                      techListsArray;
    /**
     * Initialising dialog shown in onCreate. Only InitCompleteRunnable dismisses it, so it stays
     * on screen until the startup work has fully finished.
     */
    private ProgressDialog                  pd;
    /**
     * Pending second half of startup. Initialize.onPreExecute creates it, and then whichever runs
     * first, Initialize.onPostExecute or onResume, executes it. Both run on the UI thread and both
     * null the field after running it, so the work runs at most once.
     */
    private InitCompleteRunnable            initializationComplete;
    /**
     * Shows the details of the current item and remembers what is displayed; its
     * getDisplayedDetails also supplies the details in every analytics bundle sent from the player
     * listener.
     */
    private DetailsHandler                  detailsHandler;
    /**
     * True while the fragment holder covers the player area, false while it sits below the player.
     * It starts false, InitCompleteRunnable sets it true, and expandFragment, shrinkFragment,
     * setInstantFullscreen and setInstantHalfscreen flip it. restoreSize reads it to decide
     * whether the player should keep playing, and play reads it to decide on fullscreen.
     */
    private boolean                         fragmentFullScreen;
    /**
     * Set while an expand or shrink animation runs. expandFragment, shrinkFragment and
     * setInstantHalfscreen do nothing while it is true, so two layout animations never overlap.
     */
    private boolean                         animationRunning            = false;
    private boolean                         startPlaybackLocked         = false;
    /**
     * Set by release, so that onDestroy skips purging caches and releasing the shared managers
     * after an emergency exit.
     */
    private boolean                         emergencyRelease;
    /**
     * Item to start again on the next resume. onPause saves it from an active player, and
     * onNewIntent writes it from a beamed NFC message. onResume replays it at its stored position,
     * and InitCompleteRunnable sets it from launch extras.
     */
    private ItvCommonObject                 resumePlayable;
    /**
     * False until the first onResume completes. Every later resume counts as a return from pause:
     * it re-locks parental control, resumes recordings, restarts the STB manager and restarts
     * resumePlayable.
     */
    private boolean                         resumingFromPause;
    /**
     * Layout params that place the fragment holder below the player and above the bottom bar.
     * InitCompleteRunnable creates them, or expandFragment captures them if they are still null,
     * and the shrink animation applies them again when it ends.
     */
    private RelativeLayout.LayoutParams     restoreParams;
    /**
     * Created lazily in the first onResume. Once enabled, it waits until the device is held
     * roughly upright before sensor rotation is allowed again.
     */
    private DeviceOrientationListener       orientationListener;
    /**
     * Armed by DeviceOrientationListener.enable and cleared by its disable or by any
     * enableOrientation(false). Only while it is true will the listener reopen sensor rotation
     * when the device reaches portrait.
     */
    private boolean                         enableOrientationOnPortrait;
    /**
     * Last asset that passed the recommendation threshold in showRecommendations;
     * getCurrentAssetPlayable returns it.
     */
    private ItvPlayableObject               currentAssetPlayable;
    private CommonInfo                      currentPlayableDetails;
    /**
     * Search box placed in the action bar as its custom view; it stays GONE until the search menu
     * item is chosen.
     */
    private SearchView                      searchView;
    /**
     * Search menu item, recorded when it is selected so that the close listener can make it
     * visible again.
     */
    private MenuItem                        searchMenuItem;
    /**
     * Providers passed to SearchDataManager.search and to the search results fragment; set through
     * setSearchProviders.
     */
    private List<ItvRootObject>             searchProviders;
    /**
     * Running search task, kept so that onStop can cancel it before its result opens a fragment on
     * a stopped screen.
     */
    private AsyncTask<String, Void, String> searchAsyncTask;
    /**
     * Options menu captured in onCreateOptionsMenu. It is null until then, and mseDevicesUpdated,
     * setParentalIconState and setCompanionDevice skip their menu updates while it is null.
     */
    private Menu                            menuHandle;

    /**
     * Mirrors the last value given to setRequestedOrientation, which is overridden to record it.
     * showUnlockDialog reads it to know whether sensor rotation must be reopened after the dialog
     * closes.
     */
    private int                             mLastRequestedOrientation   = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * Listens to the shrink animation, which slides the fragment holder down below the player.
     */
    private final Animator.AnimatorListener shrinkListener              = new Animator.AnimatorListener() {

                                                                            @Override
                                                                            public void onAnimationStart(Animator animation){
                                                                                // Blocks further layout changes; the flag is cleared
                                                                                // only inside the layout step that onAnimationEnd
                                                                                // posts, not when the animator itself stops.
                                                                                animationRunning = true;
                                                                                try{
                                                                                    // Lets the fragment react before the move starts;
                                                                                    // with no fragment attached the notice is skipped.
                                                                                    getCurrentFragment().notifyShrinkStarted();
                                                                                }catch(FragmentDetachedException fdEx){
                                                                                    // empty
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onAnimationEnd(Animator animation){
                                                                                try{
                                                                                    getCurrentFragment().setSizeChangedListener(sizeListener);

                                                                                }catch(FragmentDetachedException e){}
                                                                                // The final layout is posted to the holder instead
                                                                                // of being applied inline, so it runs after this
                                                                                // animator callback has returned. animationRunning
                                                                                // stays true until that posted step runs.
                                                                                if(restoreParams != null){
                                                                                    findViewById(R.id.main_fragment_holder).post(new Runnable() {

                                                                                        @Override
                                                                                        public void run(){
                                                                                            animationRunning = false;
                                                                                            // Resets the holder's y to the action bar height,
                                                                                            // then applies restoreParams, whose rules place the
                                                                                            // holder below the player holder and above the
                                                                                            // bottom bar.
                                                                                            findViewById(R.id.main_fragment_holder).setY(findViewById(R.id.main_action_bar).getHeight());
                                                                                            findViewById(R.id.main_fragment_holder).setLayoutParams(restoreParams);
                                                                                            try{
                                                                                                // fragmentFullScreen was already set false by
                                                                                                // shrinkFragment before the animation started, so
                                                                                                // the fragment is told it is now below the player.
                                                                                                getCurrentFragment()
                                                                                                        .notifyLayoutChanged(fragmentFullScreen);
                                                                                            }catch(FragmentDetachedException fdEx){
                                                                                                ItvLog.w(TAG, fdEx.toString());
                                                                                            }
                                                                                        }

                                                                                    });
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onAnimationCancel(Animator animation){}

                                                                            @Override
                                                                            public void onAnimationRepeat(Animator animation){}
                                                                        };

    /**
     * Listens to the expand animation, which slides the fragment holder up to the player's y
     * position.
     */
    private final Animator.AnimatorListener expandListener              = new Animator.AnimatorListener() {

                                                                            @Override
                                                                            public void onAnimationStart(Animator animation){
                                                                                // Set at the start and cleared only in
                                                                                // onAnimationEnd, so layout changes are refused for
                                                                                // the whole time the holder moves.
                                                                                animationRunning = true;
                                                                                try{
                                                                                    if(getCurrentFragment() != null){
                                                                                        // The height change is posted to run after this
                                                                                        // callback. The new height is the sum of the
                                                                                        // holder's and the player's current heights: a 700
                                                                                        // px holder under a 400 px player becomes 1100 px,
                                                                                        // enough to fill the space the player occupied as
                                                                                        // the holder rises.
                                                                                        findViewById(R.id.main_fragment_holder).post(new Runnable() {

                                                                                            @Override
                                                                                            public void run(){
                                                                                                try{
                                                                                                    getCurrentFragment().setSizeChangedListener(sizeListener);

                                                                                                }catch(FragmentDetachedException e){}
                                                                                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                                                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                                        findViewById(R.id.main_fragment_holder)
                                                                                                                .getHeight()
                                                                                                                + findViewById(R.id.main_player_holder)
                                                                                                                        .getHeight());
                                                                                                // Anchors the grown holder between the top and
                                                                                                // bottom action bars, the same rules
                                                                                                // setInstantFullscreen uses.
                                                                                                params.addRule(RelativeLayout.BELOW,
                                                                                                        R.id.main_action_bar);
                                                                                                params.addRule(RelativeLayout.ABOVE,
                                                                                                        R.id.main_action_bar_bottom);
                                                                                                findViewById(R.id.main_fragment_holder)
                                                                                                        .setLayoutParams(params);
                                                                                                try{
                                                                                                    getCurrentFragment()
                                                                                                            .notifyLayoutChanged(fragmentFullScreen);
                                                                                                }catch(FragmentDetachedException fdEx){
                                                                                                    ItvLog.w(TAG, fdEx.toString());
                                                                                                }
                                                                                            }
                                                                                        });

                                                                                    }
                                                                                }catch(FragmentDetachedException fdEx){
                                                                                    // empty
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onAnimationEnd(Animator animation){
                                                                                // Expansion has no end-of-animation layout step; the
                                                                                // final height was already set when the animation
                                                                                // started.
                                                                                animationRunning = false;

                                                                            }

                                                                            @Override
                                                                            public void onAnimationCancel(Animator animation){}

                                                                            @Override
                                                                            public void onAnimationRepeat(Animator animation){}
                                                                        };

    /**
     * Accelerating curve used only by the shrink animation; the expand animation keeps the
     * animator's default interpolator.
     */
    private final TimeInterpolator          interpolator                = new AccelerateInterpolator();

    /**
     * Bridge through which the player and the multiscreen STB manager change the screen layout,
     * deliver pushed or transcoded content, write bookmarks and report command results.
     * InitCompleteRunnable hands it to the player, and onResume hands it to StbManager.
     */
    private PlayerManager                   playerManager               = new PlayerManager() {

                                                                            // Original layout params of the player holder,
                                                                            // captured the first time goFullScreen runs and
                                                                            // restored by restoreSize.
                                                                            RelativeLayout.LayoutParams playerLayoutParams = null;

                                                                            @Override
                                                                            public void goFullScreen() throws InstantiationException{

                                                                                // Throws before touching any view when no player
                                                                                // exists, so a caller that catches the exception
                                                                                // knows the layout did not change.
                                                                                if(!ItvFusionApp
                                                                                        .isInstantiated(MinervaPlayer.class)) {
                                                                                    throw new InstantiationException("MinervaPlayer is not instantiated");
                                                                                }
                                                                                // The fragment holder is made INVISIBLE rather than
                                                                                // GONE, so it keeps its place in the layout;
                                                                                // isFullScreen reads exactly this INVISIBLE state.
                                                                                findViewById(R.id.main_fragment_holder).setVisibility(View.INVISIBLE);
                                                                                findViewById(R.id.main_details).setVisibility(View.INVISIBLE);
                                                                                findViewById(R.id.main_itvscreen_list)
                                                                                        .setVisibility(View.INVISIBLE);
                                                                                findViewById(R.id.main_action_bar).setVisibility(
                                                                                        View.GONE);
                                                                                findViewById(R.id.main_action_bar_bottom)
                                                                                        .setVisibility(View.GONE);
                                                                                // Captured only once. Otherwise a second call while
                                                                                // already fullscreen would store the MATCH_PARENT
                                                                                // params set below, and restoreSize could no longer
                                                                                // put the player back in its place.
                                                                                if(playerLayoutParams == null){
                                                                                    playerLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_player_holder)
                                                                                            .getLayoutParams();
                                                                                }

                                                                                // The player is made visible only when no parental
                                                                                // alert view exists in the hierarchy; with the alert
                                                                                // present it stays as it was.
                                                                                if(findViewById(R.id.parental_alert_view) == null){
                                                                                    ItvFusionApp.getInstance(MinervaPlayer.class).show();
                                                                                }

                                                                                findViewById(R.id.main_player_holder)
                                                                                        .setLayoutParams(
                                                                                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                                                                // The surface reset is posted, so it runs after this
                                                                                // method returns and after the MATCH_PARENT params
                                                                                // have been set; a missing player is ignored.
                                                                                findViewById(R.id.main_player_holder).post(new Runnable() {

                                                                                    @Override
                                                                                    public void run(){
                                                                                        try{
                                                                                            ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
                                                                                        }catch(InstantiationException e){}
                                                                                    }
                                                                                });

                                                                                // Dims the system bars while fullscreen;
                                                                                // isStatusBarHidden tests for exactly this flag.
                                                                                findViewById(R.id.main_player_holder).setSystemUiVisibility(
                                                                                        View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                                                                getActionBar().hide();
                                                                                // Sensor landscape lets the user turn the device
                                                                                // either way while staying in a landscape
                                                                                // orientation.
                                                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                                                            }

                                                                            @Override
                                                                            public void restoreSize() throws InstantiationException{
                                                                                // Reverses goFullScreen: the layout views become
                                                                                // visible again and the player gets back its saved
                                                                                // params.
                                                                                findViewById(R.id.main_fragment_holder).setVisibility(View.VISIBLE);
                                                                                findViewById(R.id.main_details).setVisibility(View.VISIBLE);
                                                                                findViewById(R.id.main_action_bar).setVisibility(View.VISIBLE);
                                                                                findViewById(R.id.main_action_bar_bottom).setVisibility(
                                                                                        View.VISIBLE);
                                                                                // Without an earlier goFullScreen there are no saved
                                                                                // params, and the player keeps whatever params it
                                                                                // has.
                                                                                if(playerLayoutParams != null){
                                                                                    findViewById(R.id.main_player_holder).setLayoutParams(
                                                                                            playerLayoutParams);
                                                                                }

                                                                                // The controller is hidden and the surface reset
                                                                                // after this method returns, matching the posted
                                                                                // reset in goFullScreen.
                                                                                findViewById(R.id.main_player_holder).post(new Runnable() {

                                                                                    @Override
                                                                                    public void run(){
                                                                                        try{
                                                                                            ItvFusionApp.getInstance(MinervaPlayer.class).hideController();
                                                                                            ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
                                                                                        }catch(InstantiationException e){}
                                                                                    }
                                                                                });
                                                                                findViewById(R.id.main_player_holder).setSystemUiVisibility(
                                                                                        View.SYSTEM_UI_FLAG_VISIBLE);
                                                                                getActionBar().show();

                                                                                try{
                                                                                    getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
                                                                                }catch(FragmentDetachedException fdEx){
                                                                                    // empty
                                                                                }

                                                                                // Portrait is forced first; the branch below decides
                                                                                // whether rotation may return.
                                                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                                                                // When the fragment covers the player area, an
                                                                                // active player is stopped and hidden. Otherwise
                                                                                // orientationListener is armed: sensor rotation
                                                                                // comes back only once the device is held near
                                                                                // portrait, so the phone, still held sideways, is
                                                                                // not rotated straight back to landscape, which
                                                                                // would re-enter fullscreen through
                                                                                // onConfigurationChanged.
                                                                                if(fragmentFullScreen){
                                                                                    if(ItvFusionApp
                                                                                            .getInstance(MinervaPlayer.class)
                                                                                            .isActive()){
                                                                                        // Cleared before stopping, as onError and
                                                                                        // notifyFragmentDestroyed also do before they end
                                                                                        // playback.
                                                                                        playbackHandler.nextPlayable = null;
                                                                                        ItvFusionApp.getInstance(MinervaPlayer.class)
                                                                                                .stop(false);
                                                                                    }
                                                                                    ItvFusionApp.getInstance(MinervaPlayer.class).hide();
                                                                                }else{
                                                                                    orientationListener.enable();
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public boolean isFullScreen(){
                                                                                // Fullscreen is not stored in a field. It is read
                                                                                // from the fragment holder being INVISIBLE, which in
                                                                                // this class only goFullScreen sets, so anything
                                                                                // else that hid the holder that way would also read
                                                                                // as fullscreen.
                                                                                return findViewById(R.id.main_fragment_holder)
                                                                                        .getVisibility() == View.INVISIBLE;
                                                                            }

                                                                            @Override
                                                                            public void showStatusBar(){
                                                                                findViewById(R.id.main_player_holder).setSystemUiVisibility(
                                                                                        View.SYSTEM_UI_FLAG_VISIBLE);
                                                                            }

                                                                            @Override
                                                                            public void hideStatusBar(){
                                                                                findViewById(R.id.main_player_holder).setSystemUiVisibility(
                                                                                        View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                                                            }

                                                                            @Override
                                                                            public boolean isStatusBarHidden(){
                                                                                // Exact comparison: LOW_PROFILE combined with any
                                                                                // other system UI flag reads as not hidden.
                                                                                return findViewById(R.id.main_player_holder)
                                                                                        .getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LOW_PROFILE;
                                                                            }

                                                                            @Override
                                                                            public void lockBrightness(boolean lock){}

                                                                            @Override
                                                                            public boolean pushContent(ItvScreenDevice commandSource,
                                                                                    int commandId, String uri, int position, String source){
                                                                                ItvLog.d(TAG, uri);
                                                                                ItvLog.d(TAG, position + "");

                                                                                // Wraps the pushed URI and its parsed source type in
                                                                                // a plain common object, then queues message 0 with
                                                                                // the command id in arg1 and the start position in
                                                                                // arg2. Playback therefore starts on playbackHandler
                                                                                // rather than on the caller's thread.
                                                                                ItvCommonObject obj = new ItvCommonObject();
                                                                                obj.setUri(uri);
                                                                                obj.setExternalSourceType(ExternalSourceType.parse(source));

                                                                                MseBundle bundle = new MseBundle(obj, position, commandSource, commandId);
                                                                                // 0: play the received content
                                                                                playbackHandler.sendMessage(playbackHandler
                                                                                        .obtainMessage(0, commandId,
                                                                                                position, bundle));
                                                                                // Returns false in every case, whatever later
                                                                                // happens to the queued request.
                                                                                return false;
                                                                            }

                                                                            @Override
                                                                            public Playable pullContent() throws InstantiationException{
                                                                                // Current item of the player, used for pull requests
                                                                                // and for the NFC beam; throws when no player
                                                                                // exists.
                                                                                return ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable();
                                                                            }

                                                                            @Override
                                                                            public void stopPlayback(int commandId){
                                                                                // 1: stop playback for the command
                                                                                playbackHandler
                                                                                        .sendMessage(playbackHandler.obtainMessage(
                                                                                                1, commandId, 0));
                                                                            }

                                                                            @Override
                                                                            public void availableContent(ItvScreenDevice device,
                                                                                    int commandId, String uri, String url)
                                                                                    throws InstantiationException{
                                                                                ItvLog.d(TAG, "received transcoded content from "
                                                                                        + device.getName() + " uri: " + uri + " url: " + url);
                                                                                // Transcoded content arrives with a separate
                                                                                // playback url and always starts at position 0.
                                                                                // Because its source type is TRANSCODED_CONTENT,
                                                                                // play switches it to fullscreen only when the
                                                                                // fragment already covers the player area.
                                                                                ItvPlayableObject obj = new ItvPlayableObject(uri, 0);
                                                                                obj.setUri(uri);
                                                                                obj.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
                                                                                obj.setPlaybackUrl(url);

                                                                                MseBundle bundle = new MseBundle(obj, 0, device, commandId);
                                                                                playbackHandler
                                                                                        .sendMessage(
                                                                                                playbackHandler.obtainMessage(
                                                                                                        0, commandId,
                                                                                                        0, bundle));
                                                                            }

                                                                            @Override
                                                                            public void setBookmark(final Playable obj,
                                                                                    final int oldPosition){
                                                                                // The log shows the item's current position;
                                                                                // oldPosition is used only for recordings.
                                                                                ItvLog.d(TAG,
                                                                                        "Setting bookmark... ID: "
                                                                                                + obj.getPlayableId() + " Position: "
                                                                                                + obj.getPosition());
                                                                                // The bookmark is written in doInBackground of a
                                                                                // ParallelTask, keeping the manager calls off the UI
                                                                                // thread. Failures are logged and never reach the
                                                                                // caller.
                                                                                new ParallelTask<Playable, Void, Void>() {

                                                                                    @Override
                                                                                    protected Void doInBackground(Playable... arg0){
                                                                                        ItvLog.d(TAG, "setting bookmark of " + arg0[0]
                                                                                                .getType().name() + " content type");
                                                                                        try{
                                                                                            // TV_SCHEDULE and ASSET go through the edge manager;
                                                                                            // RECORDING goes through the recordings manager,
                                                                                            // which also receives oldPosition. Any other type
                                                                                            // returns early without the success log.
                                                                                            switch(arg0[0].getType()){
                                                                                                case TV_SCHEDULE:
                                                                                                case ASSET:
                                                                                                    getInstance(ItvEdgeManager.class).setBookmark(arg0[0]);
                                                                                                    break;
                                                                                                case RECORDING:
                                                                                                    getInstance(RecordingsDataManager.class).setBookmark("Network DVR", arg0[0], oldPosition);
                                                                                                    break;
                                                                                                default:
                                                                                                    return null;                                                                                                
                                                                                            }
                                                                                            ItvLog.d(TAG, "Setting bookmark succeded");
                                                                                            
                                                                                        }catch(Exception e){
                                                                                            ItvLog.w(TAG,
                                                                                                    "Setting bookmark failed with exception "
                                                                                                            + e.toString());
                                                                                        }
                                                                                        return null;
                                                                                    }

                                                                                    @Override
                                                                                    protected void onPostExecute(Void result){
                                                                                        // The fragment is refreshed only when the holder is
                                                                                        // VISIBLE, that is, not while goFullScreen has
                                                                                        // hidden it behind the fullscreen player.
                                                                                        if(findViewById(R.id.main_fragment_holder)
                                                                                                .getVisibility() == View.VISIBLE){
                                                                                            try{
                                                                                                getCurrentFragment()
                                                                                                        .notifyPlayableUpdated();
                                                                                            }catch(FragmentDetachedException fdEx){
                                                                                                ItvLog.w(TAG, fdEx.toString());
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }.exec(obj);
                                                                            }

                                                                            @Override
                                                                            public void onNotificationReceived(
                                                                                    ItvScreenDevice device, int requestId, PlayStatus status){
                                                                                // Maps each result to a user message. OK and any
                                                                                // status not listed leave the message null, and then
                                                                                // nothing is shown.
                                                                                String errorMessage = null;
                                                                                switch(status){
                                                                                    case OK:
                                                                                        break;
                                                                                    case STANDBY:
                                                                                        errorMessage = getString(
                                                                                                R.string.push_failed_standby);
                                                                                        break;
                                                                                    case PARENTAL:
                                                                                        errorMessage = getString(
                                                                                                R.string.push_failed_parental);
                                                                                        break;
                                                                                    case NOT_PURCHASED:
                                                                                        errorMessage = getString(
                                                                                                R.string.push_failed_not_purchased);
                                                                                        break;
                                                                                    case RESTRICTED:
                                                                                        errorMessage = getString(
                                                                                                R.string.push_failed_legal);
                                                                                        break;
                                                                                    case NO_CONTENT:
                                                                                        errorMessage = getString(
                                                                                                R.string.pull_failed_no_content);
                                                                                        break;
                                                                                    case CANNOT_EXECUTE:
                                                                                        errorMessage = getString(
                                                                                                R.string.push_failed_device_busy);
                                                                                        break;
                                                                                    case REQUEST_REJECTED:
                                                                                        errorMessage = getString(
                                                                                                R.string.command_failed_rejected);
                                                                                        break;
                                                                                    case TECHNICALLY_UNPLAYABLE:
                                                                                        errorMessage = getString(
                                                                                                R.string.push_failed_technically_unplayable);
                                                                                        break;
                                                                                    case UNKNOWN_ERROR:
                                                                                        errorMessage = getString(
                                                                                                R.string.command_failed_unknown);
                                                                                        break;
                                                                                    default:
                                                                                        break;
                                                                                }
                                                                                // A message is shown only for a named device; a null
                                                                                // device or a device with no name is dropped
                                                                                // silently.
                                                                                if(errorMessage != null
                                                                                        && device != null && device.getName() != null){
                                                                                    ItvLog.d(TAG, "Notification received from "
                                                                                            + device.getName() + " result "
                                                                                            + status.toString());
                                                                                    String stbName;
                                                                                    // Identity comparison with THIS_SCREEN. The own
                                                                                    // device is called by the lowercased your_device
                                                                                    // string, other devices by their name, and the
                                                                                    // chosen name replaces the ##STB_NAME## placeholder.
                                                                                    // For example, CANNOT_EXECUTE from a box named
                                                                                    // Living room yields the device-busy text with
                                                                                    // Living room in it, queued as message 5.
                                                                                    if(device == THIS_SCREEN){
                                                                                        stbName = getString(R.string.your_device)
                                                                                                .toLowerCase();
                                                                                    }else{
                                                                                        stbName = device.getName();
                                                                                    }
                                                                                    // 5: show the message to the user
                                                                                    playbackHandler
                                                                                            .sendMessage(playbackHandler.obtainMessage(
                                                                                                    5,
                                                                                                    errorMessage.replace(
                                                                                                            "##STB_NAME##",
                                                                                                            stbName)));
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public boolean isHalfscreenSupported(){
                                                                                try{
                                                                                    // Halfscreen is allowed only when the live TV
                                                                                    // fragment is current and a TV channel is playing.
                                                                                    // With no fragment it answers false, which play
                                                                                    // reads before calling setInstantHalfscreen.
                                                                                    return getCurrentFragment()
                                                                                            .getType() == ItvFragmentType.LIVE_TV
                                                                                            && currentPlayable != null
                                                                                            && currentPlayable
                                                                                                    .getType() == ItvObjectType.TV_CHANNEL;
                                                                                }catch(FragmentDetachedException e){
                                                                                    return false;
                                                                                }
                                                                            }
                                                                        };

    private OnItvScreenChangeListener       itvScreenChangeListener     = new OnItvScreenChangeListener() {

                                                                            @Override
                                                                            public void itvScreenAdded(ItvScreenDevice itvScreen){
                                                                                // empty
                                                                            }

                                                                            @Override
                                                                            public void itvScreenRemoved(ItvScreenDevice itvScreen){
                                                                                // Losing the current companion shows a toast and
                                                                                // falls back to this device; any other removal is
                                                                                // ignored here.
                                                                                if(itvScreen.equals(companionDevice)){
                                                                                    showCompanionDeviceUnavailable();
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void itvScreenListUpdated(
                                                                                    ItvScreenDevice[] itvScreenList){
                                                                                // After the superclass update, the menu is
                                                                                // refreshed, so the multiscreen item is enabled only
                                                                                // while some device remains.
                                                                                onMultiscreenUpdate(itvScreenList);
                                                                                mseDevicesUpdated(itvScreenList);
                                                                            }
                                                                        };

    /**
     * Receives player events and turns them into layout changes, fragment notices and analytics
     * messages on playbackHandler. Error, finish and stop each remove any pending message 3 and
     * send message 4, with arg1 set to 1 for error and stop and to 0 for finish.
     */
    private PlayerListener                  playerListener              = new PlayerListener() {

                                                                            @Override
                                                                            public void onError(
                                                                                    final Playable playableUnderError,
                                                                                    PlayMode playingMode){
                                                                                // Every end of playback locks portrait first, even
                                                                                // when the playable is null.
                                                                                enableOrientation(false);
                                                                                if(playableUnderError != null){
                                                                                    // With a null playable only the orientation lock
                                                                                    // happens; startPlaybackOf relies on this when it
                                                                                    // reports null content through onError.
                                                                                    playbackHandler.nextPlayable = null;
                                                                                    // Forcing analytics stop
                                                                                    playbackHandler.removeMessages(3);
                                                                                    // A start delayed by onStartPlayback, up to 30000 ms
                                                                                    // for channels, may still be queued. Removing
                                                                                    // message 3 first means an error ten seconds into
                                                                                    // such a channel leaves only this stop message, and
                                                                                    // no start is reported after it.
                                                                                    playbackHandler.sendMessage(playbackHandler
                                                                                            .obtainMessage(
                                                                                                    4,
                                                                                                    1, 0, new AnalyticsBundle(
                                                                                                            playableUnderError,
                                                                                                            detailsHandler
                                                                                                                    .getDisplayedDetails(),
                                                                                                            playingMode.ordinal())));

                                                                                    // runOnUiThread runs the block at once when already
                                                                                    // on the UI thread and posts it otherwise; stopping,
                                                                                    // restoring the layout and showing a dialog all
                                                                                    // touch views.
                                                                                    runOnUiThread(new Runnable() {

                                                                                        @Override
                                                                                        public void run(){
                                                                                            try{
                                                                                                ItvFusionApp.getInstance(MinervaPlayer.class)
                                                                                                        .stop();
                                                                                                // The layout is restored here, and the OK button
                                                                                                // checks again, so the normal layout is back
                                                                                                // whenever the dialog is closed while the player is
                                                                                                // fullscreen.
                                                                                                if(playerManager.isFullScreen()){
                                                                                                    playerManager.restoreSize();
                                                                                                }
                                                                                            }catch(InstantiationException e){}

                                                                                            // The error dialog has no title and a single
                                                                                            // negative button labelled OK.
                                                                                            AlertDialog alert = new AlertDialog.Builder(
                                                                                                    MainActivity.this.getContext())
                                                                                                            .create();
                                                                                            alert.setTitle(null);
                                                                                            alert.setMessage(
                                                                                                    MainActivity.this.getContext()
                                                                                                            .getResources().getString(
                                                                                                                    R.string.playback_error));
                                                                                            alert.setButton(AlertDialog.BUTTON_NEGATIVE,
                                                                                                    MainActivity.this.getContext()
                                                                                                            .getResources().getString(
                                                                                                                    R.string.ok),
                                                                                                    new DialogInterface.OnClickListener() {

                                                                                                        @Override
                                                                                                        public void onClick(
                                                                                                                DialogInterface dialog,
                                                                                                                int id){
                                                                                                            try{
                                                                                                                if(playerManager
                                                                                                                        .isFullScreen()){
                                                                                                                    playerManager
                                                                                                                            .restoreSize();
                                                                                                                }
                                                                                                            }catch(InstantiationException e){}
                                                                                                            dialog.dismiss();
                                                                                                        }
                                                                                                    });
                                                                                            alert.show();
                                                                                        }

                                                                                    });
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFinish(final Playable playableObject,
                                                                                    PlayMode playMode){
                                                                                enableOrientation(false);
                                                                                if(playableObject != null){
                                                                                    // Forcing analytics stop
                                                                                    playbackHandler.removeMessages(3);
                                                                                    // Finish is reported with arg1 0, whereas error and
                                                                                    // stop use 1.
                                                                                    playbackHandler.sendMessage(playbackHandler
                                                                                            .obtainMessage(
                                                                                                    4,
                                                                                                    0, 0, new AnalyticsBundle(
                                                                                                            playableObject,
                                                                                                            detailsHandler
                                                                                                                    .getDisplayedDetails(),
                                                                                                            playMode.ordinal())));
                                                                                    // A finished item is bookmarked at position 0
                                                                                    // through playerManager.setBookmark, and a
                                                                                    // fullscreen player is returned to the normal
                                                                                    // layout.
                                                                                    try{
                                                                                        if(playerManager != null){
                                                                                            playableObject.setPosition(0);
                                                                                            playerManager.setBookmark(playableObject, 0);
                                                                                            if(playerManager.isFullScreen()){
                                                                                                playerManager.restoreSize();
                                                                                            }
                                                                                        }
                                                                                    }catch(InstantiationException e){}

                                                                                    // Cleared so that getCurrentPlayback, gestures and
                                                                                    // the halfscreen check treat nothing as playing.
                                                                                    currentPlayable = null;
                                                                                    try{
                                                                                        // Only assets go through showRecommendations, which
                                                                                        // needs RecommendationsDataManager and throws
                                                                                        // without it; that case is logged.
                                                                                        if(playableObject
                                                                                                .getType() == ItvObjectType.ASSET){
                                                                                            showRecommendations(
                                                                                                    new ItvPlayableObject(
                                                                                                            playableObject));
                                                                                        }
                                                                                    }catch(InstantiationException e){
                                                                                        ItvLog.d(TAG, e.toString());
                                                                                    }

                                                                                    // 6: update the UI
                                                                                    playbackHandler.sendMessage(playbackHandler
                                                                                            .obtainMessage(6));
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onStop(Playable playableObject,
                                                                                    PlayMode playMode, boolean byParentalControl,
                                                                                    boolean justBackgrounded){
                                                                                enableOrientation(false);
                                                                                if(playableObject != null){
                                                                                    // Forcing analytics stop
                                                                                    playbackHandler.removeMessages(3);
                                                                                    playbackHandler.sendMessage(playbackHandler
                                                                                            .obtainMessage(
                                                                                                    4,
                                                                                                    1, 0, new AnalyticsBundle(
                                                                                                            playableObject,
                                                                                                            detailsHandler
                                                                                                                    .getDisplayedDetails(),
                                                                                                            playMode.ordinal())));
                                                                                    // A stop caused by parental control keeps
                                                                                    // currentPlayable and the layout. Any other stop
                                                                                    // clears the item, returns the player to normal size
                                                                                    // unless the app was only backgrounded, and expands
                                                                                    // the fragment over the player area.
                                                                                    if(!byParentalControl){
                                                                                        currentPlayable = null;
                                                                                        if(!justBackgrounded){
                                                                                            try{
                                                                                                playerManager.restoreSize();
                                                                                            }catch(InstantiationException ex){
                                                                                                ItvLog.w(TAG, ex.toString());
                                                                                            }
                                                                                        }
                                                                                        setInstantFullscreen();
                                                                                        try{
                                                                                            // currentPlayable is null at this point, so the
                                                                                            // fragment is told nothing is playing, and the
                                                                                            // details view is emptied.
                                                                                            getCurrentFragment()
                                                                                                    .notifyPlaybackChanged(
                                                                                                            currentPlayable);
                                                                                        }catch(FragmentDetachedException e){}
                                                                                        detailsHandler.displayDetails(null);
                                                                                    }
                                                                                    try{
                                                                                        if(playableObject
                                                                                                .getType() == ItvObjectType.ASSET){
                                                                                            showRecommendations(
                                                                                                    new ItvPlayableObject(
                                                                                                            playableObject));
                                                                                        }
                                                                                    }catch(InstantiationException e){
                                                                                        ItvLog.d(TAG, e.toString());
                                                                                    }

                                                                                    playbackHandler.sendMessage(playbackHandler
                                                                                            .obtainMessage(6));
                                                                                }

                                                                            }

                                                                            @Override
                                                                            public void onStartPlayback(Playable playableObject,
                                                                                    PlayMode playMode){
                                                                                if(playableObject != null){
                                                                                    ItvLog.d(TAG, "Listener notified of Start at "
                                                                                            + playableObject.getPosition());
                                                                                    // TV channels on analytics api level 1 are reported
                                                                                    // after a 30 second delay
                                                                                    int delayForAnalyticsStart = 0;
                                                                                    // Example: analytics API level 1 with a TV_CHANNEL
                                                                                    // gives 30000 ms; an asset at any level, or a
                                                                                    // channel at another level, gives 0 and the start is
                                                                                    // sent at once. If AnalyticsManager is missing the
                                                                                    // delay stays 0.
                                                                                    try{
                                                                                        if(ItvFusionApp.getInstance(AnalyticsManager.class).apiLevel == 1
                                                                                                && playableObject
                                                                                                        .getType() == ItvObjectType.TV_CHANNEL){
                                                                                            delayForAnalyticsStart = 30000;
                                                                                        }
                                                                                    }catch(InstantiationException e){
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                    // 3: start analytics
                                                                                    playbackHandler.removeMessages(3);
                                                                                    // Any earlier pending start is removed before this
                                                                                    // one is queued, so at most one message 3 is ever
                                                                                    // pending.
                                                                                    playbackHandler.sendMessageDelayed(playbackHandler
                                                                                            .obtainMessage(
                                                                                                    3,
                                                                                                    new AnalyticsBundle(playableObject,
                                                                                                            detailsHandler
                                                                                                                    .getDisplayedDetails(),
                                                                                                            playMode.ordinal())),
                                                                                            delayForAnalyticsStart);
                                                                                    // Non-channel content switches to sensor landscape;
                                                                                    // channels keep the current orientation, since only
                                                                                    // channels may play in halfscreen.
                                                                                    if(playableObject
                                                                                            .getType() != ItvObjectType.TV_CHANNEL){
                                                                                        setRequestedOrientation(
                                                                                                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                                                                                    }
                                                                                    try{
                                                                                        // Passes the field currentPlayable, which play set,
                                                                                        // rather than the event's argument.
                                                                                        getCurrentFragment()
                                                                                                .notifyPlaybackChanged(currentPlayable);
                                                                                    }catch(FragmentDetachedException e){}

                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onPause(final Playable playableObject,
                                                                                    PlayMode playMode){
                                                                                if(playableObject != null){
                                                                                    ItvLog.d(TAG, "Listener notified of Pause at "
                                                                                            + playableObject.getPosition());
                                                                                    // Pause is reported to analytics as trickplay code 4
                                                                                    // together with the current position.
                                                                                    getAnalyticsListener().onTrickplay(
                                                                                            playableObject,
                                                                                            detailsHandler.getDisplayedDetails(),
                                                                                            playMode.ordinal(),
                                                                                            4,
                                                                                            playableObject.getPosition());
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onSeek(final Playable playableObject,
                                                                                    PlayMode playMode, boolean directionForward,
                                                                                    int positionInSeconds){
                                                                                if(playableObject != null){
                                                                                    ItvLog.d(TAG, "Listener notified of Seek at "
                                                                                            + playableObject.getPosition());
                                                                                    try{
                                                                                        getCurrentFragment().notifyPlaybackChanged(
                                                                                                currentPlayable);
                                                                                    }catch(FragmentDetachedException e){}
                                                                                    // Seek is reported as code 1 when forward and 2 when
                                                                                    // backward, with the position in seconds; the
                                                                                    // fragment is refreshed first.
                                                                                    getAnalyticsListener().onTrickplay(
                                                                                            playableObject,
                                                                                            detailsHandler.getDisplayedDetails(),
                                                                                            playMode.ordinal(),
                                                                                            directionForward
                                                                                                    ? 1
                                                                                                    : 2,
                                                                                            positionInSeconds);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onGesture(int side){
                                                                                try{
                                                                                    // Swipe channel changes work only in fullscreen
                                                                                    // while a TV channel plays; in any other state the
                                                                                    // gesture is ignored.
                                                                                    if(playerManager.isFullScreen()
                                                                                            && currentPlayable != null
                                                                                            && currentPlayable
                                                                                                    .getType() == ItvObjectType.TV_CHANNEL){
                                                                                        // Finds the current channel's index in the EPG list.
                                                                                        // FOCUS_UP tunes the next playable channel and
                                                                                        // FOCUS_DOWN the previous one, both through
                                                                                        // tuneToChannel, which checks parental permission
                                                                                        // before playing.
                                                                                        int channelIndex = getInstance(
                                                                                                EpgDataManager.class).findChannel(
                                                                                                        (ItvChannelObject) currentPlayable);
                                                                                        switch(side){
                                                                                            case View.FOCUS_UP:
                                                                                                tuneToChannel(getInstance(
                                                                                                        EpgDataManager.class)
                                                                                                                .getNextPlayableChannel(
                                                                                                                        channelIndex,
                                                                                                                        true));
                                                                                                break;
                                                                                            case View.FOCUS_DOWN:
                                                                                                tuneToChannel(getInstance(
                                                                                                        EpgDataManager.class)
                                                                                                                .getPrevPlayableChannel(
                                                                                                                        channelIndex,
                                                                                                                        true));
                                                                                                break;
                                                                                            default:
                                                                                                break;

                                                                                        }
                                                                                    }
                                                                                }catch(InstantiationException ie){
                                                                                    ItvLog.w(TAG, ie.toString());
                                                                                }
                                                                            }

                                                                        };

    /**
     * Handed to the current fragment after each expand or shrink; its callback ignores every size.
     */
    private SizeChangedListener             sizeListener                = new SizeChangedListener() {

                                                                            @Override
                                                                            public void onSizeChanged(int newWidth, int newHeight,
                                                                                    int oldWidth, int oldHeight){
                                                                            }
                                                                        };

    /**
     * Posted by lockParental and unlockParental to the holder's queue, so the fragment learns of
     * the lock change after the current work finishes; with no fragment the notice is dropped.
     */
    private Runnable                        notifyFragmentForParental   = new Runnable() {

                                                                            @Override
                                                                            public void run(){
                                                                                try{
                                                                                    getCurrentFragment().notifyParentalLockChanged();
                                                                                }catch(FragmentDetachedException fdEx){}
                                                                            }

                                                                        };

    /**
     * Watches the system auto-rotate setting; onCreate registers it and onDestroy removes it. The
     * Handler is created during field initialisation, so change callbacks arrive on the thread
     * that built the activity.
     */
    private ContentObserver                 contentObserver             = new ContentObserver(new Handler()) {

                                                                            @Override
                                                                            public void onChange(boolean selfChange){
                                                                                // Turning auto-rotate on arms the orientation
                                                                                // listener, so rotation returns once the device is
                                                                                // held upright. Turning it off disables the listener
                                                                                // and, because isSystemRotationAllowed is then
                                                                                // false, locks portrait.
                                                                                if(isSystemRotationAllowed()){
                                                                                    orientationListener.enable();
                                                                                }else{
                                                                                    orientationListener.disable();
                                                                                    enableOrientation(isSystemRotationAllowed());
                                                                                }
                                                                            }
                                                                        };

    @Override
    public void onCreate(Bundle savedInstanceState){
        setAnalyticsEventListener(new AnalyticsEventListenerImpl());
        emergencyRelease = false;
        // Portrait is locked before any layout exists; playback and halfscreen open rotation
        // later.
        enableOrientation(false);
        // Without the edge, branding or session managers the screen cannot be built.
        // super.onCreate still has to run, as Activity requires it; it gets an empty bundle
        // instead of the saved state, and release then sends the user back to the Initializer.
        if(!isInstantiated(ItvEdgeManager.class) || !isInstantiated(BrandingDataManager.class)
                || !isInstantiated(SessionDataManager.class)){
            super.onCreate(new Bundle());
            release();
            return;
        }
        super.onCreate(savedInstanceState);
        if(isInstantiated(RecordingsDataManager.class));

        // Subscribes to the auto-rotate setting; contentObserver handles each change.
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, contentObserver);

        // This phone as a playback target. onResume and the multiscreen menu set it to null when
        // the session has no playback.
        THIS_SCREEN = createDevice();

        ItvLog.d(
                TAG,
                getContext().getResources().getDimensionPixelSize(
                        R.dimen.poster_list_width)
                        + ":"
                        + getContext().getResources()
                                .getDimensionPixelSize(
                                        R.dimen.poster_list_height));
        // Goes through the overridden setRequestedOrientation, so mLastRequestedOrientation
        // records portrait as well.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);

        resumingFromPause = false;

        getActionBar().setDisplayShowHomeEnabled(false);

        // FLAG_FULLSCREEN hides the status bar for the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The recommendations manager is created only when the session has recommendation data; a
        // failure is logged, and later lookups of the manager throw InstantiationException, which
        // callers catch.
        if(SessionDataManager.getInstance().hasRecommendations()){
            try{
                RecommendationsDataManager
                        .instantiate(SessionDataManager.getInstance().getRecommendationsData(),
                                getString(R.string.recommendations_title),
                                getString(R.string.recommendation_for_last_seen), (ItvFusionApp) getApplication());
            }catch(InstantiationException e){
                ItvLog.w(TAG, e.toString());
            }
        }

        // Only the analytics worker thread starts here; AnalyticsManager itself is instantiated
        // later in Initialize's background step.
        if(SessionDataManager.getInstance().hasAnalytics()){
            AnalyticsManager.startWorkerThread();
        }

        // Created without an overlay; InitCompleteRunnable later gives it the player's details
        // overlay.
        detailsHandler = new DetailsHandler(this, null);
        // Keeps the screen covered until InitCompleteRunnable dismisses it.
        pd = ProgressDialog.show(this, "", getApplicationContext().getText(R.string.initializing), false);

        chacheFragmentLayout();

        // Returns null on hardware without NFC; the later calls check for that.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Create a PendingIntent object so the Android system can
        // populate it with the details of the tag when it is scanned.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);
        // Declare intent filters to handle the intents that the pending intent
        // is going to handle, which would be only NDEF_DISCOVERED intents
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try{
            // The filter matches the MIME type that createNdefMessage writes into each record, so
            // only beams from this app are dispatched to this activity.
            ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
        }catch(IntentFilter.MalformedMimeTypeException e){
            ItvLog.w(TAG, e.toString());
        }
        intentFiltersArray = new IntentFilter[] { ndef, };
        // Declare the tech lists that the NFC Foreground Dispatch will use.
        techListsArray = new String[][] { new String[] { NfcF.class.getName() } };

        if(nfcAdapter != null){
            // Registering the callback makes the adapter call createNdefMessage whenever the user
            // beams from this screen.
            nfcAdapter.setNdefPushMessageCallback(this, this);
        }

        // The search view must exist before the menu is built, because onOptionsItemSelected shows
        // it.
        initSearchView();

        // Starts background initialisation; the rest of startup continues in InitCompleteRunnable.
        new Initialize().exec();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        try{
            // Only an active player reacts: landscape asks it to go fullscreen, portrait asks it
            // to leave, and the surface is reset afterwards. Without an active player only the
            // superclass handles the change.
            if(ItvFusionApp.isInstantiated(MinervaPlayer.class)
                    && ItvFusionApp.getInstance(MinervaPlayer.class).isActive()){
                if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    ItvFusionApp.getInstance(MinervaPlayer.class).goFullScreen(true);
                }else{
                    ItvFusionApp.getInstance(MinervaPlayer.class).goFullScreen(false);
                }
                ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
            }
        }catch(InstantiationException e){
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
    public void release(){
        // Emergency exit when a required manager is gone. It marks the user logged out in the
        // preferences named after Login and sets emergencyRelease so that onDestroy leaves the
        // managers alone. It then starts the Initializer with LOGGED_IN false and finishes this
        // activity.
        ItvLog.w(TAG, "ItvEdgeManager has died");
        // clear logged in shared prefererence
        SharedPreferences settings = getSharedPreferences(Login.class.getName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LOGGED_IN", "NO");
        editor.commit();
        emergencyRelease = true;
        Intent intent = new Intent(this, Initializer.class);
        intent.putExtra("LOGGED_IN", false);
        startActivity(intent);
        finish();
        ItvLog.w(TAG, "Emergency release");
    }

    @Override
    public void onResume(){
        ItvLog.d(TAG, "onResume() called");
        super.onResume();
        // Every resume relocks portrait; playback or halfscreen reopen rotation later.
        enableOrientation(false);
        // Registers this activity with the data managers; onPause sets it back to null.
        AbsDataManager.setMinervaActivity(this);
        ItvLog.d(TAG, "super.onResume() passed");
        // The startup task may have finished while the screen was paused or before it resumed. Its
        // completion runs here only once initTaskCompleted has been set at the end of
        // doInBackground, and the field is nulled so it cannot run twice.
        if(initializationComplete != null && initializationComplete.initTaskCompleted){
            initializationComplete.run();
            initializationComplete = null;
        }
        if(isInstantiated(AnalyticsManager.class)){
            try{
                AnalyticsManager.resume();
            }catch(InstantiationException ie){
                ItvLog.w(TAG, ie.toString());
            }
        }
        // The STB manager is released in every onPause, so a multiscreen session creates it again
        // here.
        if(SessionDataManager.getInstance().hasMultiScreen() && !StbManager.isInstantiated()){
            StbManager.instantiate((ItvFusionApp) getApplication());
        }
        // Checked on every resume because the managers can disappear while paused; without them
        // release ends this screen.
        if(!isInstantiated(ItvEdgeManager.class) || !isInstantiated(BrandingDataManager.class)){
            release();
            return;
        }
        // Layout helpers are set up again for the current display metrics and tablet flag.
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));

        if(nfcAdapter != null){
            // Foreground dispatch stays active only between onResume and onPause, as the NFC
            // adapter requires.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
        }

        // Without playback rights this phone cannot be a target; with a null companion
        // startPlaybackOf ignores every request that is not local.
        if(!SessionDataManager.getInstance().hasPlayback()){
            THIS_SCREEN = null;
        }
        setCompanionDevice(THIS_SCREEN);
        if(SessionDataManager.getInstance().hasMultiScreen()){
            // Reconnects playerManager and the screen listener to the STB manager and refreshes
            // the multiscreen menu item.
            try{
                StbManager stbManager = StbManager.getInstance();
                stbManager.setPlayerCommunicator(playerManager);
                stbManager.setOnItvScreenChangeListener(itvScreenChangeListener);
                ItvScreenDevice[] devices = getAvailableDevices();
                mseDevicesUpdated(devices);
            }catch(InstantiationException ie){}
        }
        try{
            if(isInstantiated(RecommendationsDataManager.class)){
                getInstance(RecommendationsDataManager.class).initializeLastSeenAsset(this);
            }
        }catch(InstantiationException e){}
        // Runs only on resumes after the first: parental control is re-locked if it was unlocked,
        // recordings resume, the STB manager is restarted with the keystore, and the saved item is
        // restarted.
        if(resumingFromPause){
            try{
                if(!getInstance(ParentalControlManager.class).isLocked()){
                    lockParental();
                }
            }catch(InstantiationException inEx){
                ItvLog.e(TAG, inEx.toString());
            }
            try{
                getInstance(RecordingsDataManager.class).resume();
            }catch(InstantiationException e){
                ItvLog.w(TAG, e.toString());
            }
            if(SessionDataManager.getInstance().hasMultiScreen()){
                try{
                    StbManager.getInstance().start(this, R.raw.edgekeystore);
                }catch(InstantiationException e){}
            }
            if(resumePlayable != null){
                // Posted to playbackHandler so it runs after onResume finishes, with local and
                // force both true. Example: onPause saved an item at position 754, so this call
                // builds an MseBundle with position 754 and playback resumes there.
                playbackHandler.post(new Runnable() {

                    @Override
                    public void run(){
                        startPlaybackOf(resumePlayable, true, true, ((Playable) resumePlayable).getPosition());
                    }
                });
            }
        }
        // The tracking manager is released in every onPause and is re-created only when a player
        // exists, because it takes the player's tracking provider.
        if(!TrackingDataManager.isInstantiated() && ItvFusionApp.isInstantiated(MinervaPlayer.class)){
            try{
                TrackingDataManager.instantiate(this, SessionDataManager.getInstance().getTrackingData(), ItvFusionApp
                        .getInstance(MinervaPlayer.class).getTrackingProvider(), (ItvFusionApp) getApplication());

            }catch(InstantiationException e){
                ItvLog.d(TAG, e.toString());
            }
        }
        // Set last, so the first resume skips the pause-only steps above.
        resumingFromPause = true;
        // Created once; enabling it is left to restoreSize and contentObserver.
        if(orientationListener == null){
            orientationListener = new DeviceOrientationListener(this);
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // A restart without the edge manager cannot continue, so release ends this screen.
        if(!isInstantiated(ItvEdgeManager.class)){
            release();
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        ItvLog.d(TAG, intent.toString());
        // Only intents carrying NDEF messages matter; any other new intent is ignored.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if(rawMsgs == null || rawMsgs.length == 0){
            return;
        }
        // only one message sent during the beam
        NdefMessage msg = (NdefMessage) rawMsgs[0];

        // Expects at least four records in the order createNdefMessage writes them: flag, customer
        // id, uri and position. Boolean.valueOf is true only for the text true in any letter case,
        // and the customer id must match this session's id, otherwise nothing is stored. The
        // activity is paused before onNewIntent, so the stored item survives onPause and the
        // following onResume plays it.
        if(Boolean.valueOf(new String(msg.getRecords()[0].getPayload()))){
            if(new String(msg.getRecords()[1].getPayload()).equals(SessionDataManager.getInstance().getCustomerId())){
                resumePlayable = new ItvPlayableObject(new String(msg.getRecords()[2].getPayload()),
                        Integer.valueOf(new String(msg.getRecords()[3].getPayload())));
            }
        }
    }

    /**
     * Builds this phone as a screen device: it is local, speaks JSON and declares no capabilities.
     * Its name is the your_device string, a line separator and StbManager.deviceName, and its
     * identifier is the session's device id. If the session manager is missing, release is called
     * and the device is still returned without an identifier.
     */
    private ItvScreenDevice createDevice(){
        ItvScreenDevice device = new ItvAndroidPhoneDevice() {

            @Override
            public boolean isLocal(){
                return true;
            }

            @Override
            public boolean supportsJSON(){
                return true;
            }

            @Override
            public Capability[] getCapabilities(){
                return new Capability[] {};
            }
        };
        device.setName(getString(R.string.your_device) + System.getProperty("line.separator")
                + StbManager.deviceName);
        try{
            device.setIdentifier(ItvFusionApp.getInstance(SessionDataManager.class).getDeviceId());
        }catch(InstantiationException e){
            ItvLog.w(TAG, e.toString());
            release();
        }
        return device;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent arg0){
        // Defaults for when nothing plays. Any exception while reading the current item, such as a
        // missing player, resets all four values and marks isPlayable false, so a receiving
        // onNewIntent ignores the remaining records.
        String uriString = "NULL";
        String positionString = "0";
        boolean isPlayable = true;
        String customerIdString = "NO_CUSTOMER";
        try{
            Playable playable = playerManager.pullContent();
            uriString = playable.getUri();
            positionString = String.valueOf(playable.getPosition());
            customerIdString = SessionDataManager.getInstance().getCustomerId();
        }catch(Exception e){
            isPlayable = false;
            uriString = "NULL";
            positionString = "0";
            customerIdString = "NO_CUSTOMER";
            ItvLog.i(TAG, "No playable for NFC");
        }
        // Four MIME records in the order onNewIntent reads them, followed by an Android
        // Application Record, which makes the receiving device open this package.
        return new NdefMessage(new NdefRecord[] {
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", String.valueOf(isPlayable)
                        .getBytes()),
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", customerIdString.getBytes()),
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", uriString.getBytes()),
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", positionString.getBytes()),
                NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices")

        });
    }

    /**
     * Creates a custom MIME type encapsulated in an NDEF record
     * 
     * @param mimeType
     */
    public NdefRecord createMimeRecord(String mimeType, byte[] payload){
        // NDEF record types are ASCII text; the record has an empty id, and TNF_MIME_MEDIA tells
        // readers to treat the type field as a MIME type.
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
    }

    /**
     * Turns on the up arrow with a screen title; selecting it pops the whole back stack in
     * onOptionsItemSelected.
     */
    public void setNavigationUpEnabled(String actionBarTitle){
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(actionBarTitle);

    }

    /**
     * Removes the up arrow and restores the application name as the title.
     */
    public void setNavigationUpDisabled(){
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setTitle(R.string.app_name);
    }

    private Context getContext(){
        return this;
    }

    /**
     * Re-evaluates the player's current item through showRecommendations first, so it returns that
     * item when it qualifies and otherwise the last asset that did, which may be null.
     */
    public ItvPlayableObject getCurrentAssetPlayable(){
        try{
            showRecommendations(ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable());
        }catch(InstantiationException inEx){
            ItvLog.e(TAG, inEx.toString());
        }
        return currentAssetPlayable;
    }

    /**
     * Example: a threshold of 5 becomes 300, so an asset at position 301 is stored and one at 300
     * is not. Null items and non-assets are rejected before the manager is consulted, so the
     * exception can arise only for an asset.
     */
    private void showRecommendations(ItvPlayableObject obj) throws InstantiationException{
        if(obj != null
                && obj.getType() == ItvObjectType.ASSET
                && obj.getPosition() > getInstance(RecommendationsDataManager.class).getTimeThreshold() * 60){
            currentAssetPlayable = obj;
            // Title and id are written to the default shared preferences; commit writes them
            // synchronously.
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            prefsEditor.putString("LAST_SEEN_ASSET_TITLE", currentAssetPlayable.getTitle());
            prefsEditor.putInt("LAST_SEEN_ASSET_ID", currentAssetPlayable.getPlayableId());
            prefsEditor.commit();
        }
    }

    private void mseDevicesUpdated(ItvScreenDevice[] devices){
        if(menuHandle != null){
            // A null list, which getAvailableDevices returns on failure, counts as empty and
            // disables the item.
            boolean devicesFlag = devices == null || devices.length == 0 ? false : true;
            ItvLog.d(TAG, "mse devices updated, has devices " + devicesFlag);
            MenuItem mse = menuHandle.findItem(R.id.menu_mse);
            setMenuItemEnabled(mse, devicesFlag);
        }
    }

    /**
     * Removes the parental alert overlay from the player holder and reports whether one was there.
     */
    private boolean clearParentalOverlay(){
        if(findViewById(R.id.parental_alert_view) != null){
            ((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.parental_alert_view));
            return true;
        }else{
            return false;
        }

    }

    /**
     * Overloads chain down with defaults: not local, not forced, position 0, then an MseBundle
     * with no command source or id.
     */
    public void startPlaybackOf(ItvCommonObject obj){
        startPlaybackOf(obj, false);
    }

    public void startPlaybackOf(CommonInfo obj, boolean local){
        startPlaybackOf(obj, local, false);
    }

    public void startPlaybackOf(CommonInfo obj, boolean local, boolean force){
        startPlaybackOf(obj, local, force, 0);
    }

    @Override
    public void startPlaybackOf(CommonInfo obj, boolean local, boolean force, int position){
        // With no command source or id, play sends no status reports for this request. The force
        // flag is passed on as the third argument.
        MseBundle bundle = new MseBundle(obj, position, null, null);
        startPlaybackOf(bundle, local, force);
    }

    @Override
    public void startPlaybackOf(final MseBundle bundle, boolean local, boolean remote){
        // Three routes: a local request, or this phone as companion, plays here; another companion
        // receives a push; with neither, the request is logged and ignored.
        if(local || companionDevice != null){
            final CommonInfo obj = bundle.playback;
            // Null content: onError with null only locks orientation, and a request from another
            // screen is answered with status -1; a device that has gone is logged.
            if(obj == null){
                playerListener.onError(null, PlayMode.UNKNOWN);
                if(bundle.commandSource != null && bundle.commandId != null){
                    try{
                        StbManager.getInstance().sendStatusUpdate(bundle.commandSource, -1, bundle.commandId);
                    }catch(StbManager.DeviceNotFoundException ex){
                        ItvLog.d(TAG, ex.getDevice() + " not found");
                    }catch(InstantiationException ie){}
                }
                return;
            }
            if(local || companionDevice == THIS_SCREEN){
                // Replay and parental overlays left by earlier playback are removed from the
                // player holder, and pending messages with what equal to Integer.MAX_VALUE are
                // dropped before StartPlaybackTask takes the bundle.
                View replayFrame = findViewById(R.id.replay_frame);
                if(replayFrame != null){
                    ((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(replayFrame);
                }
                replayFrame = findViewById(R.id.parental_alert_view);
                if(replayFrame != null){
                    ((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(replayFrame);
                }
                playbackHandler.removeMessages(Integer.MAX_VALUE);
                try{
                    new MinervaActivity.StartPlaybackTask(this).exec(bundle);
                }catch(IllegalStateException isEx){
                    ItvLog.e(TAG, isEx.toString());
                }
                return;
            }
            // One push action is shared by the direct path and the unlock dialog, so restricted
            // content is pushed only after a correct PIN. A companion that has vanished triggers
            // the lost-companion toast and a fallback to this phone.
            final Runnable pushingMessageRunnable = new Runnable() {

                @Override
                public void run(){
                    try{
                        StbManager.getInstance().sendPushCommand(companionDevice, bundle.playback, bundle.position);
                    }catch(StbManager.DeviceNotFoundException e){
                        showCompanionDeviceUnavailable();
                    }catch(InstantiationException e){
                        ItvLog.d(TAG, e.toString());
                    }
                }
            };
            // For channels, the restriction is judged by the program now scheduled on that
            // channel. If the EPG has not been collected, nothing is pushed and the case is only
            // logged. The unlock dialog is posted to playbackHandler.
            if(bundle.playback.getType() == ItvObjectType.TV_CHANNEL){
                try{
                    if(getInstance(ParentalControlManager.class).getPermissions(
                            getInstance(EpgDataManager.class).getCurrentScheduledProgram((ItvChannelObject) bundle.playback))
                            .isAllowed()){
                        pushingMessageRunnable.run();
                    }else{
                        ItvLog.d(TAG, "sending restricted programs is not allowed");
                        playbackHandler.post(new Runnable() {

                            @Override
                            public void run(){
                                showUnlockDialog(pushingMessageRunnable);
                            }
                        });
                    }
                }catch(EpgDataManager.EpgNotCollectedException e){
                    ItvLog.w(TAG, e.toString());
                }catch(InstantiationException e){
                    ItvLog.w(TAG, e.toString());
                }
            }else{
                // Other content carries its own restriction flag.
                if(bundle.playback.isRestricted()){
                    playbackHandler.post(new Runnable() {

                        @Override
                        public void run(){
                            showUnlockDialog(pushingMessageRunnable);
                        }
                    });

                }else{
                    pushingMessageRunnable.run();
                }
            }
        }else{
            ItvLog.w(TAG, "No companion screen detected and no playback allowed - ignoring");
        }

    }

    @Override
    protected PlayerManager getPlayerManager(){
        return playerManager;
    }

    @Override
    protected void play(MseBundle bundle, Playable obj, ParentalyRestricted restricted){
        try{
            // Hands the item to the player; true from setItvObject means the player accepted it.
            if(ItvFusionApp.getInstance(MinervaPlayer.class).setItvObject(obj)){
                try{
                    // currentPlayable is set before the fragment notice. If no fragment is
                    // attached, the notice is skipped, but the halfscreen switch has already
                    // happened if it was supported.
                    currentPlayable = obj;
                    if(playerManager.isHalfscreenSupported()){
                        setInstantHalfscreen();
                    }
                    getCurrentFragment().notifyPlaybackChanged(obj);

                }catch(FragmentDetachedException fdEx){}
                // For commands from another screen: when playbackHandler.invalidatePullCommand
                // accepts the id, an OK notice is also shown for this phone; the source always
                // receives OK.
                if(bundle.commandSource != null && bundle.commandId != null){
                    if(playbackHandler.invalidatePullCommand(bundle.commandId)){
                        playerManager.onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.OK);
                    }

                    sendStatusUpdate(bundle, PlayStatus.OK);
                }
                // && binds tighter than ||, so the player goes fullscreen when the item is
                // playable and either the fragment covers the player area or the item was pushed
                // and is not transcoded. Example: with the fragment below the player, a channel
                // pushed from a box goes fullscreen, a local tap stays in halfscreen, and
                // transcoded content stays in halfscreen.
                if(obj.isTechnicallyPlayable()
                        && (fragmentFullScreen || bundle.commandSource != null
                                && obj.getExternalSourceType() != ExternalSourceType.TRANSCODED_CONTENT)){
                    try{
                        playerManager.goFullScreen();
                    }catch(InstantiationException ie){
                        ItvLog.w(TAG, ie.toString());
                    }
                }
            }else{
                // Rejected item: when the command id is accepted, the user sees UNKNOWN_ERROR
                // locally and the source receives OK; otherwise the source receives UNKNOWN_ERROR.
                if(bundle.commandSource != null && bundle.commandId != null){
                    if(playbackHandler.invalidatePullCommand(bundle.commandId)){
                        playerManager.onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.UNKNOWN_ERROR);
                        sendStatusUpdate(bundle, PlayStatus.OK);
                    }else{
                        sendStatusUpdate(bundle, PlayStatus.UNKNOWN_ERROR);
                    }
                }
            }
        }catch(InstantiationException e){
            e.printStackTrace();
        }
    }

    @Override
    protected Context getThemedContext(){
        return this;
    }

    public CommonInfo getCurrentPlayback(){

        // Reports a playback only while this phone is the companion; after pushing to another
        // screen it returns null.
        if(companionDevice != null && companionDevice == THIS_SCREEN){
            return currentPlayable;
        }else{
            return null;
        }
    }

    @Override
    public void onBackPressed(){
        try{
            // The player gets the first chance at back; true means it consumed the press.
            if(ItvFusionApp.isInstantiated(MinervaPlayer.class)){
                if(ItvFusionApp.getInstance(MinervaPlayer.class).onBackPressed()){
                    return;
                }
            }
        }catch(InstantiationException e){}
        try{
            // With a fullscreen player, back only returns to the normal layout.
            if(playerManager.isFullScreen()){
                playerManager.restoreSize();
                return;
            }
        }catch(InstantiationException e){}
        try{
            ItvFragment<?> currentFragment = getCurrentFragment();
            // Leaving search clears the stored search data; the press then continues to the steps
            // below.
            if(currentFragment.getType() == ItvFragmentType.SEARCH){
                try{
                    ItvFusionApp.getInstance(SearchDataManager.class).clear();
                }catch(InstantiationException ie){
                    ItvLog.w(TAG, ie.toString());
                }
            }
        }catch(FragmentDetachedException e1){
        }
        // pressing back in the main fragment opens the options menu
        try{
            // Back never calls the superclass, so it never closes the activity. In the main
            // fragment it opens the options menu, and elsewhere it pops one fragment.
            if(getCurrentFragment().getType() == ItvFragmentType.MAIN){
                openOptionsMenu();
                return;
            }
        }catch(FragmentDetachedException e){
        }
        dismissFragment();
    }

    /**
     * Expands the fragment over the player area at once, without animation. Outside live TV the
     * player is paused, so its position is kept; in live TV it is only hidden.
     */
    public void setInstantFullscreen(){
        try{
            if(!isInLiveTv()){
                ItvFusionApp.getInstance(MinervaPlayer.class).pause();
            }
            ItvFusionApp.getInstance(MinervaPlayer.class).hide();
        }catch(InstantiationException inEx){}
        ItvLog.d(TAG, "EXPANDING FRAGMENT");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.main_action_bar);
        params.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);
        // Set before the params so that notifyLayoutChanged sees the new state; restoreParams is
        // left untouched, so a later shrink can still return to it.
        fragmentFullScreen = true;
        findViewById(R.id.main_fragment_holder).setLayoutParams(params);

        try{
            getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
        }catch(FragmentDetachedException e){}
        // With the fragment covering the player, portrait is locked.
        enableOrientation(false);
    }

    public void setInstantHalfscreen(){
        try{
            // Shrinks only when the session has playback, this phone is the companion or the
            // player is active, the fragment covers the player and no animation runs. If any
            // condition fails, the layout is unchanged but orientation still follows the system
            // setting.
            boolean inSession = ItvFusionApp.getInstance(SessionDataManager.class).hasPlayback();
            boolean thisScreenActive = companionDevice == THIS_SCREEN;
            boolean playerActive = ItvFusionApp.getInstance(MinervaPlayer.class).isActive();
            if(inSession && (thisScreenActive || playerActive) && fragmentFullScreen && !animationRunning){
                ItvLog.d(TAG, "SHRINKING FRAGMENT");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                // Unlike the animated shrink, the fragment is placed below the player directly.
                params.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
                params.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);
                fragmentFullScreen = false;
                findViewById(R.id.main_fragment_holder).setLayoutParams(params);
                try{
                    getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
                }catch(FragmentDetachedException e){}
                ItvFusionApp.getInstance(MinervaPlayer.class).show();
            }

        }catch(InstantiationException inEx){
            ItvLog.w(TAG, inEx.toString());
        }
        enableOrientation(isSystemRotationAllowed());
    }

    private ItvScreenDevice[] getAvailableDevices(){
        ItvScreenDevice[] result;
        try{
            StbManager stbManager = StbManager.getInstance();
            // Collects devices with any of PUSH, PULL or REMOTE. Returns null when the STB manager
            // is missing, and callers treat null as no devices.
            List<ItvScreenDevice> list = stbManager.getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability.PUSH,
                    ItvScreenDevice.ItvScreenCapability.PULL, ItvScreenDevice.ItvScreenCapability.REMOTE);
            result = new ItvScreenDevice[list.size()];
            list.toArray(result);

        }catch(InstantiationException ie){
            ItvLog.e(TAG, "unable to get available devices " + ie.toString());
            result = null;
        }
        return result;
    }

    public List<ItvScreenDevice> getMseDevices() throws InstantiationException{
        // List for the multiscreen picker. This phone comes first, or a freshly built device when
        // the session has no playback, followed by the STB devices. Throws when the STB manager is
        // missing.
        List<ItvScreenDevice> list = new ArrayList<ItvScreenDevice>();
        if(SessionDataManager.getInstance().hasPlayback()){
            list.add(THIS_SCREEN);
        }else{
            list.add(createDevice());
        }
        list.addAll(StbManager.getInstance().getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability.PUSH,
                ItvScreenDevice.ItvScreenCapability.PULL, ItvScreenDevice.ItvScreenCapability.REMOTE));
        return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Before startup the app menu is not built and menuHandle stays null.
        if(!isInstantiated(ItvEdgeManager.class)){
            return super.onCreateOptionsMenu(menu);
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        this.menuHandle = menu;
        
        // Applies the current companion to the new menu: multiscreen title and icon, and the
        // remote item's state.
        setCompanionDevice(companionDevice);
        MenuItem menuMse = menuHandle.findItem(R.id.menu_mse);
        MenuItem menuRemote = menuHandle.findItem(R.id.menu_remote);
        // mseDevicesUpdated first enables the item according to the device list, and the following
        // call then enables it regardless, so multiscreen sessions always start with it enabled.
        if(SessionDataManager.getInstance().hasMultiScreen()){
            menuMse.setVisible(true);
            ItvScreenDevice[] devices = getAvailableDevices();
            mseDevicesUpdated(devices);
            menuRemote.setVisible(true);
            setMenuItemEnabled(menuMse, true);
        }else{
            menuMse.setVisible(false);
            menuRemote.setVisible(false);
        }
        // The soft-remote flag alone decides remote visibility, overriding the multiscreen branch
        // above.
        if(SessionDataManager.getInstance().hasSoftRemote()){
            menuRemote.setVisible(true);
        }else{
            menuRemote.setVisible(false);
        }

        if(hasRemoteControlledCompanion()){
            setMenuItemEnabled(menuRemote, true);
        }else{
            setMenuItemEnabled(menuRemote, false);
        }
        // The parental toggle is updated last, once menuHandle is set.
        setParentalIconState();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected CommonInfo getDisplayedDetails(){
        return detailsHandler.getDisplayedDetails();
    }

    @Override
    protected CommonInfo setDisplayedDetails(CommonInfo details){
        return detailsHandler.displayDetails(details);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void notifyPlaybackChanged() throws FragmentDetachedException{
        // Forwards currentPlayable to the current fragment; throws when no fragment is attached.
        getCurrentFragment().notifyPlaybackChanged(currentPlayable);
    }

    private void initSearchView(){
        // Builds the action bar search box and its listeners; it stays hidden until the search
        // menu item makes it visible.
        searchView = new SearchView(this);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getResources().getString(R.string.search));
        try{
            searchView.setQuery(ItvFusionApp.getInstance(SearchDataManager.class).getQuery(), false);
        }catch(InstantiationException e){
            ItvLog.w(TAG, e.toString());
        }
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus){
                // Losing focus makes the view non-focusable.
                if(!hasFocus){
                    searchView.setFocusable(false);
                }
            }

        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){
                try{
                    // Opening the box refills it with the last query stored in SearchDataManager.
                    searchView.setQuery(ItvFusionApp.getInstance(SearchDataManager.class).getQuery(), false);
                }catch(InstantiationException ie){
                    ItvLog.w(TAG, ie.toString());
                }
            }

        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose(){
                InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                // The listener is detached while setIconified(true) closes the box, because
                // closing can invoke the close listener again. It is re-attached afterwards, and
                // returning true marks the close as handled.
                searchView.setOnCloseListener(null);
                searchView.setIconified(true);
                searchView.setVisibility(View.GONE);
                searchMenuItem.setVisible(true);
                searchView.setOnCloseListener(this);
                return true;
            }

        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus){
                // Losing focus hides the keyboard and collapses the box. Gaining focus while the
                // fragment is below the player expands the fragment through switchFragmentSize.
                if(!hasFocus){
                    InputMethodManager imgr = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    searchView.clearFocus();
                    searchView.setIconified(true);
                }else if(!fragmentFullScreen){
                    switchFragmentSize();
                }
            }

        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query){
                // Text changes are consumed without any suggestion handling.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query){
                // The task is kept so onStop can cancel it; returning true stops SearchView's own
                // default submit handling.
                searchAsyncTask = new Search().exec(query);
                InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.clearFocus();
                searchView.setIconified(true);
                return true;
            }

        });
        // Starts hidden; the search menu item shows it.
        searchView.setVisibility(View.GONE);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(searchView);
    }

    /**
     * Search task: shows a progress dialog, runs the search off the UI thread, and then presents
     * the results fragment.
     */
    private class Search extends ParallelTask<String, Void, String>{

        private ProgressDialog pd;

        @Override
        protected void onPreExecute(){
            pd = ProgressDialog.show(MainActivity.this.getContext(), null,
                    MainActivity.this.getString(R.string.purchase_dialog_message), false, false);
        }

        @Override
        protected String doInBackground(String... args){
            try{
                // Returns the query on success and null when the search manager is missing.
                ItvFusionApp.getInstance(SearchDataManager.class).search(args[0], searchProviders);
                return args[0];
            }catch(InstantiationException ie){
                ItvLog.w(TAG, ie.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String query){
            try{
                if(pd != null){
                    pd.dismiss();
                }
                // A cancelled search presents nothing. The title's ##QUERY## placeholder is
                // replaced with the stored query, and the SEARCH tag makes presentFragment pop any
                // earlier search fragment first.
                if(!isCancelled()){
                    getAnalyticsListener().onSearch(ItvFragmentType.SEARCH.ordinal(), query);
                    presentNewFragment(
                            ItvFragment.newInstance(SearchPhoneFragment.class, searchProviders).setActionBarTitle(
                                    getResources().getString(R.string.phone_search_title).replace(
                                            "##QUERY##",
                                            ItvFusionApp.getInstance(
                                                    SearchDataManager.class).getQuery())),
                            ItvFragmentType.SEARCH.toString());
                }
            }catch(InstantiationException e){
                ItvLog.w(TAG, e.toString());
            }
        }

        @Override
        protected void onCancelled(){
            // The dialog must be closed here too, since a cancelled task does not reach
            // onPostExecute.
            super.onCancelled();
            if(pd != null){
                pd.dismiss();
            }
        }
    }

    public void setSearchProviders(List<ItvRootObject> providers){
        // providers must be non-null, since its size is read.
        searchProviders = providers;
        if(searchProviders.size() == 0){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = false;
        int itemId = item.getItemId();
        if(itemId == R.id.menu_logout){
            logout();
            result = true;
        }else if(itemId == R.id.menu_remote){
            // The remote item is disabled while the remote fragment is open;
            // notifyFragmentDestroyed enables it again if the companion still has REMOTE.
            if(item.isEnabled()){
                setMenuItemEnabled(item, false);
                presentNewFragment(
                        ItvFragment.newInstance(RemoteControlFragment.class, companionDevice).setActionBarTitle(
                                getString(R.string.remote)),
                        ItvFragmentType.REMOTE.name());

            }
            result = true;
        }else if(itemId == R.id.menu_search){
            // The search item is recorded for the close listener, and the box is shown and
            // expanded.
            searchMenuItem = item;
            searchView.setVisibility(View.VISIBLE);
            searchView.setIconified(false);
            result = true;
        }else if(itemId == R.id.menu_mse){
            // Disabled until the MULTISCREEN fragment is destroyed. Without playback rights,
            // THIS_SCREEN is nulled before the list is built, so getMseDevices adds a fresh device
            // in its place.
            item.setEnabled(false);
            if(!SessionDataManager.getInstance().hasPlayback()){
                THIS_SCREEN = null;
            }

            try{
                presentNewFragment(
                        ItvFragment.newInstance(MultiscreenFragment.class, getMseDevices()).setActionBarTitle(getString(R.string.devices)),
                        ItvFragmentType.MULTISCREEN.name());
                result = true;
            }catch(InstantiationException ie){}
        }else if(itemId == R.id.menu_unlock){
            try{
                // Acts as a toggle: when locked it opens the unlock dialog with no follow-up
                // action, and when unlocked it locks again.
                if(getInstance(ParentalControlManager.class).isLocked()){
                    showUnlockDialog(null);
                }else{
                    lockParental();
                }
            }catch(InstantiationException inEx){
                ItvLog.e(TAG, inEx.toString());
            }
            result = true;
        }else if(itemId == android.R.id.home){
            // Home pops every back stack entry one at a time; with three entries there are three
            // immediate pops. The main fragment stays, because InitCompleteRunnable added it
            // without a back stack entry.
            int count = getFragmentManager().getBackStackEntryCount();
            for(int x = count; x > 0; x--){
                ItvLog.d(TAG, "requesting pop " + x);
                getFragmentManager().popBackStackImmediate();
            }
            try{
                ItvFusionApp.getInstance(SearchDataManager.class).clear();
            }catch(InstantiationException e){
                ItvLog.w(TAG, e.toString());
            }
            try{
                getCurrentFragment().onFragmentShown();
            }catch(FragmentDetachedException e){
                ItvLog.w(TAG, e.toString());
            }
            result = true;
        }else{
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    @Override
    public void onPause(){
        super.onPause();
        if(orientationListener != null){
            // Stops the listener, and its disable also clears enableOrientationOnPortrait.
            orientationListener.disable();
        }
        AbsDataManager.setMinervaActivity(null);
        ItvLog.d(TAG, "onPause() called");
        if(isInstantiated(AnalyticsManager.class)){
            try{
                AnalyticsManager.pause();
            }catch(InstantiationException ie){
                ItvLog.w(TAG, ie.toString());
            }
        }
        if(nfcAdapter != null){
            // Foreground dispatch must be turned off before the pause completes; onResume turns it
            // on again.
            nfcAdapter.disableForegroundDispatch(this);
        }
        try{
            // An active player's item is saved with its position and the player is stopped, so
            // onResume can restart it; otherwise resumePlayable is cleared and nothing restarts.
            if(ItvFusionApp.isInstantiated(MinervaPlayer.class)
                    && ItvFusionApp.getInstance(MinervaPlayer.class).isActive()){
                resumePlayable = ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable();
                ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
            }else{
                resumePlayable = null;
            }
        }catch(InstantiationException ie){}
        if(isInstantiated(RecordingsDataManager.class)){
            try{
                getInstance(RecordingsDataManager.class).pause();
            }catch(InstantiationException e){}
            
        }
        // The tracking and STB managers are released on every pause and re-created in onResume,
        // and the wake lock is released.
        TrackingDataManager.release();
        StbManager.release();
        ((ItvFusionApp) getApplication()).releaseWakeLock();
        ItvLog.d(TAG, "onPause() finished");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the auto-rotate observer so setting changes no longer reach this activity.
        getContentResolver().unregisterContentObserver(contentObserver);
        ItvLog.d(TAG, "onDestroy() called");
        // Skipped after an emergency release or when the edge manager is already gone. The order
        // is: the image cache is purged while the edge manager still exists, analytics stops, the
        // EPG, VOD and edge managers are released, the player is cleaned up, and the
        // recommendation and recording managers are released.
        if(isInstantiated(ItvEdgeManager.class) && !emergencyRelease){
            ItvLog.d(TAG, "onDestroy() releasing managers");
            try{
                getInstance(ItvEdgeManager.class).getImageManager().purgeCache();
            }catch(InstantiationException e1){
                ItvLog.w(TAG, e1.toString());
            }
            if(isInstantiated(AnalyticsManager.class)){
                try{
                    // stop can throw CalledFromWrongThreadException; both failure types are
                    // ignored here.
                    AnalyticsManager.stop();
                }catch(CalledFromWrongThreadException | InstantiationException e){
                    // silently attempting to stop the worker thread
                }
            }
            release(EpgDataManager.class);
            release(VodDataManager.class);
            release(ItvEdgeManager.class);
            try{
                ItvFusionApp.getInstance(MinervaPlayer.class).cleanup();
            }catch(InstantiationException inEx){}
            release(RecommendationsDataManager.class);
            if(isInstantiated(RecordingsDataManager.class)){
                release(RecordingsDataManager.class);
            }

        }
        ItvLog.d(TAG, "onDestroy() finished");
    }

    private void logout(){
        // A user logout is reported to analytics and carries no error message to the login screen.
        getAnalyticsListener().onLogout();
        logout(null);
    }

    private void logout(String errorMessages){
        try{
            // The image memory cache is cleared before leaving; a failure is logged and the logout
            // continues.
            getInstance(ItvEdgeManager.class).getImageManager().clearHardCache();
        }catch(InstantiationException e){
            ItvLog.w(TAG, e.toString());
        }
        // getPreferences uses this activity's own private preferences file.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LOGGED_IN", "NO");
        editor.commit();
        // Login receives LOGGED_IN false and a message: null for a user logout, the comm_error
        // text from onEdgeCommError.
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("LOGGED_IN", false);
        intent.putExtra("LOGIN_MESSAGE", errorMessages);
        startActivity(intent);
        finish();
    }

    public long getCurrentPlaybackDateTime() throws InstantiationException{
        // Returns -1 when nothing plays or the item is not a TV asset. Example: a start of 1000000
        // at position 90 gives 1090000. The 1000L literal makes the multiplication use long
        // arithmetic.
        long dateTime = -1;
        if(currentPlayable != null){
            if(ItvFusionApp.isInstantiated(MinervaPlayer.class) && currentPlayable instanceof ItvTvAssetObject){
                ItvLog.d(TAG, "current playable is a tv asset");
                dateTime = ((ItvTvAssetObject) currentPlayable).getStartDateTime()
                        + ItvFusionApp.getInstance(MinervaPlayer.class).getPosition() * 1000L;
            }else{
                ItvLog.d(TAG, "current playable is " + currentPlayable.getClass().getName());
            }
        }
        return dateTime;
    }

    @SuppressWarnings("unchecked")
    private void tuneToChannel(final TvChannel channel){
        // Checks parental permission for the channel's current program off the UI thread, then
        // plays the channel locally or asks for the PIN first. Any of the caught exceptions leaves
        // currentProgramAllowed false, so the unlock dialog appears.
        new ParallelTask<TvChannel, Void, TvChannel>() {

            boolean currentProgramAllowed = false;

            @Override
            protected TvChannel doInBackground(TvChannel... params){
                try{
                    currentProgramAllowed = getInstance(ParentalControlManager.class).getPermissions(
                            getInstance(EpgDataManager.class).getCurrentProgram(params[0])).isAllowed();
                }catch(EdgeCommException | InstantiationException | IOException e){}
                return params[0];
            }

            @Override
            protected void onPostExecute(final TvChannel channel){
                if(currentProgramAllowed){
                    startPlaybackOf(channel, true);
                }else{
                    showUnlockDialog(new Runnable() {

                        @Override
                        public void run(){
                            startPlaybackOf(channel, true);
                        }
                    });
                }
            }
        }.exec(channel);

    }

    @SuppressWarnings("unchecked")
    private ItvFragment<?> getCurrentFragment() throws FragmentDetachedException{
        // Throws FragmentDetachedException instead of returning null, so callers catch it and skip
        // their fragment step.
        ItvFragment<?> fragment = (ItvFragment<?>) getFragmentManager().findFragmentById(R.id.main_fragment_holder);
        if(fragment == null){
            throw new FragmentDetachedException("No fragment attached");
        }
        return fragment;
    }

    private void chacheFragmentLayout(){
    }

    private void expandFragment(){
        // Acts only when the fragment is below the player and no animation runs. Outside live TV
        // the player is paused; it is always hidden.
        if(!fragmentFullScreen && !animationRunning){
            if(!isInLiveTv()){
                try{
                    ItvFusionApp.getInstance(MinervaPlayer.class).pause();
                }catch(InstantiationException e1){}
            }
            try{
                ItvFusionApp.getInstance(MinervaPlayer.class).hide();
            }catch(InstantiationException e1){}
            fragmentFullScreen = true;
            // Captures the below-player params only if InitCompleteRunnable has not already set
            // them.
            if(restoreParams == null){
                restoreParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_fragment_holder).getLayoutParams();
            }
            // Slides the holder up to the player's y; expandListener grows its height when the
            // animation starts.
            findViewById(R.id.main_fragment_holder).animate().y(findViewById(R.id.main_player_holder).getY())
                    .setListener(expandListener);
            enableOrientation(false);
        }

    }

    private void shrinkFragment(){

        // Shrinks only when the session has playback, this phone is the companion, no animation
        // runs and something is playing; if any fails, the fragment stays over the player.
        if(fragmentFullScreen && SessionDataManager.getInstance().hasPlayback() && (companionDevice == THIS_SCREEN)
                && !animationRunning && currentPlayable != null){
            fragmentFullScreen = false;
            // The target is the player's bottom edge: a player at y 120 that is 400 px tall sends
            // the holder to 520.
            findViewById(R.id.main_fragment_holder).animate()
                    .y(findViewById(R.id.main_player_holder).getY()
                            + findViewById(R.id.main_player_holder).getHeight()).setInterpolator(interpolator)
                    .setListener(shrinkListener);
            try{
                // The player is shown and started again, resuming what expandFragment paused.
                ItvFusionApp.getInstance(MinervaPlayer.class).show();
                ItvFusionApp.getInstance(MinervaPlayer.class).start();
            }catch(InstantiationException e){}
            enableOrientation(isSystemRotationAllowed());
        }
    }

    public void switchFragmentSize(){
        // Toggles between the two animated layouts; each direction checks its own conditions and
        // may do nothing.
        if(fragmentFullScreen){
            ItvLog.d(TAG, "Fragment fullscreen, shrinking");
            shrinkFragment();
        }else{
            ItvLog.d(TAG, "Fragment halfscreen, expanding");
            expandFragment();
        }
    }

    private void enableOrientation(boolean orientationEnable){
        ItvLog.d(TAG, "enableOrientation: " + orientationEnable);
        // true requests sensor rotation and false locks portrait; both go through the override
        // that records mLastRequestedOrientation.
        setRequestedOrientation(orientationEnable ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // false always clears enableOrientationOnPortrait, while true leaves it unchanged; only
        // DeviceOrientationListener.enable sets it.
        enableOrientationOnPortrait = enableOrientationOnPortrait && orientationEnable;
    }

    public boolean isFragmentFullscreen(){
        return fragmentFullScreen;
    }

    public void presentNewFragment(final ItvFragment<?> fragment){
        presentNewFragment(fragment, null);
    }

    @SuppressWarnings("unchecked")
    public void presentNewFragment(final ItvFragment<?> fragment, final String tag){
        // A restricted parent object requires the unlock dialog first: the fragment is presented
        // only after a correct PIN, and cancelling presents nothing. Without parental control the
        // dialog runs the action at once.
        Object parentObject = fragment.getParentObject();
        if(parentObject != null && parentObject instanceof CommonInfo && ((CommonInfo) parentObject).isRestricted()){
            Runnable present = new Runnable() {

                @Override
                public void run(){
                    presentFragment(fragment, tag);
                }
            };
            showUnlockDialog(present);
        }else{
            presentFragment(fragment, tag);
        }
    }

    @SuppressWarnings("unchecked")
    private void presentFragment(final ItvFragment<?> fragment, final String tag){
        FragmentManager fm = getFragmentManager();
        // With a tag, earlier entries under that tag are popped inclusively, so the tag appears
        // once in the stack. popBackStack is queued, and the commit below is queued after it, so
        // the pop runs first.
        if(tag != null){
            fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        try{
            // The current fragment is told it is hidden before the new one is added.
            getCurrentFragment().onFragmentHidden();
        }catch(FragmentDetachedException fdEx){
            ItvLog.d(TAG, fdEx.toString());
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.fragment_in, R.animator.fragment_out, R.animator.fragment_pop_in,
                R.animator.fragment_pop_out);
        // add rather than replace: the previous fragment stays in the holder beneath the new one,
        // and popping brings it back.
        ft.add(R.id.main_fragment_holder, fragment, tag);
        ItvLog.d(TAG, "Adding fragment with tag: " + tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void dismissFragment(){
        // Pops the top entry immediately and tells the new top fragment it is shown; with an empty
        // back stack the pop returns false and the main fragment is notified anyway.
        boolean poped = getFragmentManager().popBackStackImmediate();
        ItvLog.d(TAG, "Fragment poped: " + poped);
        try{
            getCurrentFragment().onFragmentShown();
        }catch(FragmentDetachedException fdEx){
            ItvLog.w(TAG, "no fragment found");
        }
    }

    public void dismissFragment(String tag, boolean inclusive){
        ItvLog.d(TAG, "Trying to pop fragment with tag " + tag + " inclusive " + inclusive);
        boolean found = getFragmentManager().findFragmentByTag(tag) != null;
        // POP_BACK_STACK_INCLUSIVE also removes the tagged entry, while 0 pops only the entries
        // above it; found is used only for logging.
        boolean poped = inclusive
                ? getFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                : getFragmentManager().popBackStackImmediate(tag, 0);
                ItvLog.d(TAG, "Fragment found: " + found);
                ItvLog.d(TAG, "Fragment poped: " + poped);
                try{
                    getCurrentFragment().onFragmentShown();
                }catch(FragmentDetachedException fdEx){
                    ItvLog.w(TAG, "no fragment found");
                }
    }

    public void notifyFragmentDestroyed(ItvFragmentType toDestroy, boolean hasAnalyticsNavigationEnabled){

        ItvLog.d(TAG, "Fragment destroyed " + toDestroy + " count " + getFragmentManager().getBackStackEntryCount());

        // LIVE_TV stops playback through message 1 with command 0, expands the fragment and
        // removes the parental overlay. It has no break, so it also runs the VOD step and reports
        // the tab exit.
        switch(toDestroy){
            case LIVE_TV:
                try{
                    playbackHandler.nextPlayable = null;
                    playerManager.stopPlayback(0);
                    setInstantFullscreen();
                    clearParentalOverlay();
                }catch(InstantiationException e){}
            case VOD:
                if(hasAnalyticsNavigationEnabled){
                    getAnalyticsListener().onTabExit(toDestroy.ordinal());
                }
                break;
            case SEARCH:
                ItvLog.d(TAG, "Search notified activity for destroyed");
                // Search destruction only logs.
                if(getFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name()) != null){
                    ItvLog.i(TAG, "Resuming TV playback");
                }
                break;
            case REMOTE:
                // The remote item is enabled again only if the companion still has REMOTE;
                // menuHandle must already exist.
                boolean hasRemote = companionDevice != null
                        && companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE);
                if(hasRemote){
                    MenuItem menuRemote = menuHandle.findItem(R.id.menu_remote);
                    setMenuItemEnabled(menuRemote, true);
                }
                break;
            default:
                break;
            // MULTISCREEN sits after default, which does not change matching. The item is enabled
            // again; if the newly chosen companion lacks REMOTE while the remote fragment is open,
            // that fragment is dismissed inclusively. itvScreenChangeListener is then registered
            // with StbManager again.
            case MULTISCREEN:
                MenuItem mse = menuHandle.findItem(R.id.menu_mse);
                mse.setEnabled(true);
                if(companionDevice != null
                        && !companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE)
                        && getFragmentManager().findFragmentByTag(
                                ItvFragmentType.REMOTE.name()) != null){
                    dismissFragment(ItvFragmentType.REMOTE.name(), true);
                }
                try{
                    if(StbManager.getInstance() != null){
                        StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
                    }
                }catch(InstantiationException ie){}
                break;
        }
    }

    private boolean isInLiveTv(){
        // True when a live TV fragment exists and no search fragment does.
        return getFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name()) != null
                && getFragmentManager().findFragmentByTag(ItvFragmentType.SEARCH.name()) == null;

    }

    public void onEdgeCommError(){
        // A communication failure logs the user out with the comm_error message.
        logout(getResources().getString(R.string.comm_error));
    }

    @SuppressWarnings("unchecked")
    public void notifyFragmentForPlayable(){
        try{
            // Gives the current fragment the current playable; with no fragment the update is
            // dropped.
            getCurrentFragment().setPlayableObject(currentPlayable);
        }catch(FragmentDetachedException e){}
    }

    @Override
    protected void showUnlockDialog(final Runnable runOnUnlock){
        // With no unlock string parental control is off, and the action runs at once without a
        // dialog.
        if(SessionDataManager.getInstance().getParentalUnlockString() == null){
            // no parental control enabled
            if(runOnUnlock != null){
                runOnUnlock.run();
            }
        }else{
            final boolean restoreOrientation;
            // Only sensor counts as rotation enabled. The value is remembered before the dialog
            // locks portrait and restored when the dialog is dismissed.
            if(mLastRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
                restoreOrientation = true;
            }else{
                restoreOrientation = false;
            }
            enableOrientation(false);

            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.unlock_title);
            final EditText edit = new EditText(this);
            int hint = 0;
            try{
                // API level 4 or above uses PIN wording, lower levels use password wording; the
                // wrong-entry hint uses the same test.
                if(getInstance(ItvEdgeManager.class).getApiLevel() >= 4){
                    hint = R.string.pin_hint;
                }else{
                    hint = R.string.password_hint;
                }
            }catch(InstantiationException e){
                ItvLog.w(TAG, e.toString());
            }
            edit.setHint(hint);
            // Password variation masks the typed characters.
            edit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            alert.setView(edit);

            // The buttons are created with null listeners; the real unlock handler is attached in
            // onShow.
            alert.setPositiveButton(R.string.unlock, null);
            alert.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = alert.create();
            edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus){
                    if(hasFocus){
                        // Forces the keyboard up when the field gains focus; the requestFocus call
                        // in onShow triggers this.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface){
                    // Replacing the button's click listener after showing stops AlertDialog's
                    // automatic dismiss. A wrong entry then leaves the dialog open, clears the
                    // field and shows the wrong-entry hint.
                    final Button unlockBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    unlockBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view){
                            // unlockParental runs runOnUnlock before it returns true, so the
                            // guarded action starts before the dialog closes.
                            boolean success = unlockParental(edit.getEditableText().toString(), runOnUnlock);
                            if(success){
                                dialog.dismiss();
                            }else{
                                int hint = 0;
                                try{
                                    if(getInstance(ItvEdgeManager.class).getApiLevel() >= 4){
                                        hint = R.string.wrong_pin;
                                    }else{
                                        hint = R.string.wrong_password;
                                    }
                                }catch(InstantiationException e){
                                    ItvLog.w(TAG, e.toString());
                                }
                                edit.setHint(hint);
                                edit.setText("");
                            }
                        }
                    });
                    edit.requestFocus();

                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog){
                    // Runs on every dismiss, after success or cancel. If still locked,
                    // setInstantFullscreen hides the player behind the fragment; if unlocked,
                    // nothing more happens.
                    enableOrientation(restoreOrientation);
                    try{
                        if(!getInstance(ParentalControlManager.class).isLocked()){
                            return;
                        }
                    }catch(InstantiationException ie){
                        ItvLog.e(TAG, ie.toString());
                    }
                    setInstantFullscreen();
                }
            });
            dialog.show();
        }
    }

    private void lockParental(){
        try{
            // Locks, then posts the fragment notice and refreshes the toggle icon.
            getInstance(ParentalControlManager.class).lock();
        }catch(InstantiationException ie){
            ItvLog.e(TAG, ie.toString());
        }
        findViewById(R.id.main_fragment_holder).post(notifyFragmentForParental);
        setParentalIconState();
    }

    private boolean unlockParental(String password, Runnable runOnUnLock){
        boolean success = false;
        try{
            // A wrong password locks again through lockParental, leaving a locked state and a
            // refreshed icon; a missing manager counts as failure.
            success = getInstance(ParentalControlManager.class).unlock(password);
            if(success){
                findViewById(R.id.main_fragment_holder).post(notifyFragmentForParental);
                if(runOnUnLock != null){
                    runOnUnLock.run();
                }
                setParentalIconState();
            }else{
                lockParental();
            }
        }catch(InstantiationException ie){
            success = false;
        }
        return success;
    }

    private void setParentalIconState(){
        boolean enabled = true;
        if(menuHandle != null){
            MenuItem toggle = menuHandle.findItem(R.id.menu_unlock);
            // Without an unlock string the toggle is hidden.
            if(SessionDataManager.getInstance().getParentalUnlockString() == null){
                // no parental control enabled
                toggle.setVisible(false);
            }else{
                toggle.setVisible(true);
                try{
                    // The toggle is disabled when the manager reports parental control disabled.
                    // Its icon and title show the current state and the available action: locked
                    // shows unlock.
                    enabled = !ItvFusionApp.getInstance(ParentalControlManager.class).isDisabled();
                    setMenuItemEnabled(toggle, enabled);
                    if(getInstance(ParentalControlManager.class).isLocked()){
                        toggle.setIcon(R.drawable.ic_action_locked);
                        toggle.setTitle(R.string.unlock);
                    }else{
                        toggle.setIcon(R.drawable.ic_action_unlocked);
                        toggle.setTitle(R.string.lock);
                    }
                }catch(InstantiationException ie){
                    ItvLog.e(TAG, ie.toString());
                }
                // After the toggle is updated, the playing item is rechecked. Restricted details
                // lead to scheduleParentalRecheck with 0, as do missing details when unrated
                // content is not allowed; otherwise the same details are displayed again.
                CommonInfo currentlyDisplayedDetails = detailsHandler.getDisplayedDetails();
                if(currentPlayable != null && currentlyDisplayedDetails != null
                        && currentlyDisplayedDetails.isMarkedAsRestricted()){
                    scheduleParentalRecheck(0, (Playable) currentPlayable);
                }else{
                    try{
                        if(currentPlayable != null && currentlyDisplayedDetails == null
                                && !getInstance(ParentalControlManager.class).isNotRatedAllowed()){
                            scheduleParentalRecheck(0, (Playable) currentPlayable);
                        }else{
                            detailsHandler.displayDetails(currentlyDisplayedDetails);
                        }
                    }catch(InstantiationException e){
                        ItvLog.e(TAG, e.toString());
                    }
                }
            }
        }
    }

    private void showCompanionDeviceUnavailable(){
        // Tells the user the companion is gone and makes this phone the companion.
        Toast.makeText(getContext(), R.string.companion_lost, Toast.LENGTH_SHORT).show();
        setCompanionDevice(THIS_SCREEN);
    }

    public void setCompanionDevice(ItvScreenDevice companionDevice){
        // The field is set even without a menu. With a menu, null shows the generic title and icon
        // and disables remote; a device shows its name and icon, and remote follows
        // hasRemoteControlledCompanion.
        this.companionDevice = companionDevice;
        if(menuHandle != null){
            MenuItem mse = menuHandle.findItem(R.id.menu_mse);
            MenuItem menuRemote = menuHandle.findItem(R.id.menu_remote);
            if(companionDevice == null){
                mse.setTitle(R.string.mse_list_title);
                mse.setIcon(R.drawable.ic_action_androidphone);
                setMenuItemEnabled(menuRemote, false);
            }else{
                mse.setTitle(companionDevice.getName());
                mse.setIcon(companionDevice.getActionBarIconRes());

                setMenuItemEnabled(menuRemote, hasRemoteControlledCompanion());

            }
        }

    }

    /**
     * UI-thread second half of startup, run once by Initialize.onPostExecute or onResume.
     */
    private class InitCompleteRunnable implements Runnable{
        
        
        /**
         * Set at the end of doInBackground; onResume runs this only when it is true.
         */
        private boolean initTaskCompleted = false;
        
        @Override
        public void run(){
            // The progress dialog closes first.
            pd.dismiss();

            // The screen starts with the fragment covering the player area.
            fragmentFullScreen = true;
            if(isInstantiated(BrandingDataManager.class)){
                try{
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // replace without addToBackStack, so neither back nor home can pop the main
                    // fragment.
                    transaction.replace(R.id.main_fragment_holder, ItvFragment.newInstance(MainFragment.class,
                            getInstance(ItvEdgeManager.class).getRootList()).setActionBarTitle(
                            getInstance(BrandingDataManager.class).getTitle()),
                            "MAIN");
                    transaction.commit();
                }catch(InstantiationException ie){
                    ItvLog.w(TAG, ie.toString());
                }
            }
            // The below-player params that the shrink animation applies when it ends.
            restoreParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            restoreParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
            restoreParams.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);
            if(SessionDataManager.getInstance().hasPlayback()){
                try{
                    @SuppressWarnings("unchecked")
                    Class<MinervaPlayer> playerClass = (Class<MinervaPlayer>) Class.forName(getString(R.string.hls_player));
                    Constructor<MinervaPlayer> constructor = playerClass.getDeclaredConstructor(Context.class,
                            RelativeLayout.class);
                    MinervaPlayer player = constructor.newInstance(getContext(),
                            (RelativeLayout) findViewById(R.id.main_player_holder));
                    ItvFusionApp.onSingletonInstantiated(MinervaPlayer.class, player);
                    detailsHandler.setDetailsOverlay(ItvFusionApp.getInstance(MinervaPlayer.class).getDetailsOverlay());
                }catch(ClassNotFoundException e){
                    ItvLog.e(TAG, "error creating player: " + e.toString());
                }catch(InstantiationException inEx){
                    ItvLog.e(TAG, "error creating player: " + inEx.toString());
                }catch(IllegalAccessException illAccEx){
                    ItvLog.e(TAG, "error creating player: " + illAccEx.toString());
                }catch(IllegalArgumentException | InvocationTargetException
                            | NoSuchMethodException invEx){
                    ItvLog.e(TAG, "error creating player: " + invEx.toString());
                }
            }
            try{
                // The manager and listener are hooked into the player, which stays paused and
                // hidden until playback starts.
                ItvFusionApp.getInstance(MinervaPlayer.class).setFullScreenManager(playerManager);
                ItvFusionApp.getInstance(MinervaPlayer.class).setPlayerListener(playerListener);
                ItvFusionApp.getInstance(MinervaPlayer.class).pause();
                ItvFusionApp.getInstance(MinervaPlayer.class).hide();

            }catch(InstantiationException e){}
            // The launch intent may carry NFC_URI and NFC_POSITION; the position is parsed as an
            // int, and the item plays locally and forced.
            if(getIntent().getStringExtra("NFC_URI") != null){
                resumePlayable = new ItvPlayableObject(getIntent().getStringExtra("NFC_URI"), Integer.valueOf(getIntent()
                        .getStringExtra("NFC_POSITION")));
                startPlaybackOf(resumePlayable, true, true, ((Playable) resumePlayable).getPosition());
            }
            if(SessionDataManager.getInstance().hasMultiScreen()){
                try{
                    // The STB manager is created if absent and started with the keystore resource.
                    if(StbManager.getInstance() == null){
                        StbManager.instantiate((ItvFusionApp) getApplication());
                    }
                    StbManager.getInstance().start(getContext(), R.raw.edgekeystore);
                }catch(InstantiationException ie){}
            }

            ItvScreenDevice[] devices = getAvailableDevices();
            mseDevicesUpdated(devices);
            // Startup always ends locked; lockParental also refreshes the toggle.
            lockParental();
        }

    }

    /**
     * Background startup: creates the data managers and marks completion for InitCompleteRunnable.
     */
    private class Initialize extends ParallelTask<Void, Void, Void>{
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // The completion runnable is created on the UI thread before the background work; the
            // wake lock is held until onPostExecute releases it.
            initializationComplete = new InitCompleteRunnable();
            ((ItvFusionApp) getApplication()).acquireWakeLock();

        }

        @Override
        protected Void doInBackground(Void... arg0){
            try{
                // A failure to build the edge managers calls release.
                instantiateEdgeDataManagers();
            }catch(InstantiationException e1){
                ItvLog.w(TAG, e1.toString());
                release();
            }
            try{
                // Accounts are fetched with the device MAC address, and UsersDataManager is
                // released right afterwards.
                getInstance(UsersDataManager.class).retrieveAndStoreAccounts(
                        ItvFusionApp.getInstance(SessionDataManager.class).getMacAddress());
                MinervaActivity.release(UsersDataManager.class);
            }catch(InstantiationException inEx){
                ItvLog.e(TAG, "InstantiationException!");
            }

            // The recordings manager is created only when the session has the RS flag.
            if(SessionDataManager.getInstance().hasRS()){
                try{
                    RecordingsDataManager.instantiate((ItvFusionApp) getApplication());
                }catch(InstantiationException e){
                    ItvLog.w(TAG, e.toString());
                }
            }

            try{
                SearchDataManager.instantiate((ItvFusionApp) getApplication());
            }catch(InstantiationException e){
                ItvLog.w(TAG, e.toString());
            }

            if(SessionDataManager.getInstance().hasAnalytics()){

                try{
                    AnalyticsManager.instantiate(MainActivity.this.getContext(),
                            SessionDataManager.getInstance().getAnalyticsData(), R.raw.edgekeystore);
                }catch(JSONException e){
                    ItvLog.w(TAG, "Analytics: " + e.toString());
                }catch(InstantiationException iEx){
                    ItvLog.w(TAG, "Analytics: " + iEx.toString());
                }
            }

            getAnalyticsListener().onLogin();
            // Marked last, so onResume never runs the completion before every manager above
            // exists.
            initializationComplete.initTaskCompleted = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0){
            // Runs the completion only when releaseWakeLock returns true; otherwise it is left for
            // the next onResume. Both paths null the field, so it runs once.
            if(initializationComplete != null && ((ItvFusionApp) getApplication()).releaseWakeLock()){
                initializationComplete.run();
                initializationComplete = null;
            }
        }
    }

    public void msePullCommandSent(int commandId){
        // 7: a pull command has been issued
        playbackHandler.sendMessage(playbackHandler.obtainMessage(7, commandId, 0));
    }

    @Override
    public void onDataUpdate(DataUpdate obj){
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation){
        // Records every orientation request, including those from enableOrientation, so that
        // showUnlockDialog can restore it.
        mLastRequestedOrientation = requestedOrientation;
        super.setRequestedOrientation(requestedOrientation);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDataManagerUpdate(AbsDataManager manager, ItvCommonObject root){
        try{
            // Forwards data updates to the current fragment; with no fragment they are dropped.
            getCurrentFragment().notifyDataChanged(manager, root);
        }catch(FragmentDetachedException e){}
    }

    @Override
    protected void onStop(){
        // Cancelling with interrupt keeps a finished search from presenting its fragment on a
        // stopped screen.
        if(searchAsyncTask != null && !searchAsyncTask.isCancelled()){
            searchAsyncTask.cancel(true);
        }
        super.onStop();
    }
    
    protected boolean isSystemRotationAllowed(){
        // 1 means auto-rotate is on; a missing setting reads as 0, that is, not allowed.
        return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
    
    private class DeviceOrientationListener extends OrientationEventListener{

        /**
         * Tolerance in degrees around upright: readings below 30 or above 330 count as portrait.
         */
        private static final int SAFE_ZONE = 30; 
        
        public DeviceOrientationListener(Context context){
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation){
            // Example: 20 and 340 count as upright, 45 is ignored. After acting, the listener
            // disables itself, so it acts once per enable.
            if(orientation < SAFE_ZONE || orientation > 360 - SAFE_ZONE){
                // If still armed, sensor rotation follows the system setting.
                if(enableOrientationOnPortrait){
                    enableOrientation(isSystemRotationAllowed());
                }
                disable();
            }
        }
        
        @Override
        public void enable(){
            // The flag is armed before super.enable, so the first reading can already act.
            enableOrientationOnPortrait = true;
            super.enable();
        }
        
        @Override
        public void disable(){
            // Clearing the flag before stopping prevents a reading that is already queued from
            // reopening rotation.
            enableOrientationOnPortrait = false;
            super.disable();
        }
    }
}
