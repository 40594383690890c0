/*
 * Base class for screens that start playback: subclasses implement the abstract hooks, and this
 * class decides which hook to call. instantiateEdgeDataManagers creates the promo, VOD and live TV
 * data managers from the edge roots and the session flags. onResume and onMultiscreenUpdate push
 * the playback-disabled and transcoder-available flags into static state on ItvCommonObject.
 * StartPlaybackTask turns an MseBundle into a Playable and its parental-rating source off the main
 * thread. Back on the main thread it checks playability, purchase and parental permission, then
 * calls play, requestTranscoding, showUnlockDialog or a failure hook. Singleton lookups go through
 * ItvFusionApp via the static helpers.
 */
package com.vallenex.android;

import android.app.Activity;
import android.util.Pair;
import android.view.MenuItem;

import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.SimpleAnalyticsEventListener;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.capabilities.Transcode;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;

public abstract class MinervaActivity extends Activity {

    private static final String TAG = MinervaActivity.class.getSimpleName();
    /**
     * Starts as a SimpleAnalyticsEventListener, so getAnalyticsListener returns non-null until
     * setAnalyticsEventListener replaces it, possibly with null.
     */
    private AnalyticsEventListener analyticsListener = new SimpleAnalyticsEventListener();

    /**
     * Public, unlike getInstance and isInstantiated, so code outside subclasses can drop a
     * singleton held by ItvFusionApp.
     */
    public static final <T extends Singleton> boolean release(Class<T> clazz) {
        return ItvFusionApp.release(clazz);
    }

    /**
     * Throws InstantiationException when ItvFusionApp cannot supply the instance; onResume and
     * onMultiscreenUpdate catch it and treat the manager as absent.
     */
    protected final static <T extends Singleton> T getInstance(
            Class<T> clazz) throws InstantiationException {
        return ItvFusionApp.getInstance(clazz);
    }

    /**
     * Checked before the EPG lookup for the next-program recheck, so that step is skipped when no
     * EpgDataManager exists.
     */
    protected final static <T extends Singleton> boolean isInstantiated(Class<T> clazz) {
        return ItvFusionApp.isInstantiated(clazz);
    }

    /**
     * Called when content is technically playable but not directly playable; parental may be null
     * when it could not be resolved.
     */
    protected abstract void requestTranscoding(Playable playable, ParentalyRestricted parental);

    /**
     * expiration comes either from the permission's expire time or from the next EPG program's
     * start time. StartPlaybackTask treats a bundle whose commandId equals Integer.MAX_VALUE as a
     * recheck rather than a new request.
     */
    protected abstract void scheduleParentalRecheck(long expiration, Playable playable);

    /**
     * The failure hooks each receive the original request. Technically unavailable means
     * isTechnicallyPlayable is false. Not purchased means there is no playback URL. Restricted
     * means a denied request came from a remote device, with commandSource set. Non-existent means
     * no Playable could be resolved.
     */
    protected abstract void playbackTechnicallyUnavailable(MseBundle bundle);

    protected abstract void playbackNotPurchased(MseBundle bundle);

    protected abstract void playbackRestricted(MseBundle bundle);

    /**
     * Used only when parental control denies a locally started request (commandSource null). The
     * Runnable plays the content and sets the playback details itself.
     */
    protected abstract void showUnlockDialog(Runnable play);

    /**
     * Called on the main thread from onPostExecute or from the unlock Runnable.
     */
    protected abstract void play(MseBundle bundle, Playable playable, ParentalyRestricted parental);

    /**
     * Called when ParentalControlManager cannot be obtained, or when a recheck finds the content
     * no longer allowed.
     */
    protected abstract void stopRestrictedPlayback();

    /**
     * Called when a recheck is still allowed, instead of play, with the details currently shown
     * and the new parental source.
     */
    protected abstract void onScheduleSwitch(Playable playable, CommonInfo previous, CommonInfo current);

    /**
     * Supplies the previous argument for onScheduleSwitch.
     */
    protected abstract CommonInfo getDisplayedDetails();

    /**
     * Receives the parental source cast to CommonInfo. The cast throws ClassCastException if a
     * non-null source does not also implement CommonInfo.
     */
    protected abstract CommonInfo setPlaybackDetails(CommonInfo show);

    public abstract void onDataUpdate(DataUpdate playbackUpdate);

    /**
     * onMultiscreenUpdate calls this with the EpgDataManager and a null object after recomputing
     * transcoder availability.
     */
    public abstract void onDataManagerUpdate(AbsDataManager dataManager, ItvCommonObject object);

    public abstract CompanionScreenType getCompanionScreenType();

    protected abstract void release();

    protected abstract void playbackNonExistent(MseBundle bundle);


    /**
     * Needs SessionDataManager and ItvEdgeManager to be available. An InstantiationException from
     * ItvEdgeManager propagates, while each data manager's own failure is only logged. The
     * application context is cast to ItvFusionApp, so the app's Application class must be that
     * type.
     */
    public void instantiateEdgeDataManagers() throws InstantiationException {

        ItvEdgeManager edgeManager = getInstance(ItvEdgeManager.class);
        String promoUrl;
        // With a session promo URI the edge manager builds the address from it. Otherwise the
        // default address is used, and it is still passed the null URI.
        if (SessionDataManager.getInstance().getPromoUri() != null) {
            promoUrl = edgeManager.getPromoAddress(SessionDataManager.getInstance()
                    .getPromoUri());
        } else {
            promoUrl = edgeManager.getDefaultPromoAddress(SessionDataManager.getInstance()
                    .getPromoUri());
        }
        // A promo failure, including a call on the wrong thread, is only logged, so VOD and live
        // TV setup still run.
        try {
            PromoDataManager.instantiate(promoUrl, (ItvFusionApp) this.getApplicationContext());
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (CalledFromWrongThreadException e) {
            ItvLog.w(TAG, e.toString());
        }

        // Each of VOD and live TV is created only when the edge has a root of that type and the
        // session enables it.
        if (edgeManager.getRoot(ItvObjectType.VOD) != null &&
                SessionDataManager.getInstance().hasVod()) {
            ItvLog.i(TAG, "Initialiazing VOD");
            try {

                VodDataManager.instantiate(SessionDataManager.getInstance(),
                        (ItvFusionApp) this.getApplicationContext());

            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
        if (edgeManager.getRoot(ItvObjectType.LIVE_TV) != null &&
                SessionDataManager.getInstance().hasLiveTv()) {
            ItvLog.i(TAG, "Initializing Live Tv");
            try {

                EpgDataManager.instantiate((ItvFusionApp) this.getApplicationContext());

            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

    }

    public final AnalyticsEventListener getAnalyticsListener() {
        return analyticsListener;
    }

    public final void setAnalyticsEventListener(AnalyticsEventListener listener) {
        this.analyticsListener = listener;
    }

    /**
     * A null list clears the flag and skips the refresh. A non-null list, even an empty one,
     * recomputes the flag and then refreshes from the EPG manager. Example: devices with 0 and 2
     * free streams give true; an empty array gives false.
     */
    public final void onMultiscreenUpdate(ItvScreenDevice[] devices) {
        if (devices != null) {
            ItvLog.d(TAG, "MSE devices list updated");

            boolean availableTranscoder = false;

            for (ItvScreenDevice device : devices) {
                // Devices whose TRANSCODING capability is null are skipped; a non-null one is cast
                // to Transcode.
                Transcode cap = (Transcode) device.getCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING);
                if (cap != null) {
                    int available = cap.getAvailableStreams();
                    ItvLog.d(TAG, "device " + device.getName() + " has declared transcoding with " + available + " available streams");

                    // Any nonzero count sets the flag; with counts 0, 0 and 3 only the third
                    // device matters.
                    if (available != 0) {
                        availableTranscoder = true; // any device with free streams is enough
                    }
                }
            }
            ItvCommonObject.setTranscoderAvailable(availableTranscoder);

            try {
                // The refresh runs only when an EpgDataManager exists.
                onDataManagerUpdate(getInstance(EpgDataManager.class) , null);
            } catch (InstantiationException ignore) {
                // no EPG data manager, nothing to refresh
            }

        } else {
            ItvCommonObject.setTranscoderAvailable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stays true when no SessionDataManager exists, so playback is then disabled.
        boolean noPlayback = true;
        try {
            noPlayback = !getInstance(SessionDataManager.class).hasPlayback();
        } catch (InstantiationException ignore) {
            // exception means no such data manager exists
        }

        ItvCommonObject.setPlaybackDisabled(noPlayback);
        // Each resume resets transcoder availability to false until onMultiscreenUpdate is called
        // again with a device list.
        onMultiscreenUpdate(null);
    }

    /**
     * Sends the status to the device that issued the command, tagged with its command id. A
     * missing device or StbManager is only logged.
     */
    protected void sendStatusUpdate(MseBundle bundle, PlayStatus status) {
        try {
            StbManager.getInstance().sendStatusUpdate(bundle.commandSource, status.getValue(), bundle.commandId);
        } catch (StbManager.DeviceNotFoundException e) {
            ItvLog.d(TAG, e.getDevice() + " not found");
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }

    }

    /**
     * Result is a pair of (Playable, parental source), and either may be null. The activity is
     * held weakly so a finishing activity is not kept alive by a pending lookup.
     */
    protected static class StartPlaybackTask extends ParallelTask<MseBundle, Void, Pair<Playable, ParentalyRestricted>> {

        private MseBundle mPlaybackRequest = null;
        private final WeakReference<MinervaActivity> mActivity;

        /**
         * Static, so it is shared by every activity. It is set in onPreExecute and cleared in
         * onPostExecute, and the constructor refuses a new task while it is set.
         */
        private static boolean locked = false;

        public StartPlaybackTask(MinervaActivity activity) throws IllegalStateException {
            if (locked) throw new IllegalStateException("last playback request still not completed");

            mActivity = new WeakReference<MinervaActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            locked = true;
        }

        @Override
        protected Pair<Playable, ParentalyRestricted> doInBackground(MseBundle... params) {
            Playable playback = null;
            ParentalyRestricted parental = null;

            // Only the first bundle is used; it is kept so onPostExecute can hand it to the hooks.
            mPlaybackRequest = params[0];
            CommonInfo request = mPlaybackRequest.playback;

            try {
                // Resolution order: a Playable that is not an ItvPlayableObject is used as is.
                // Local or network recordings come from RecordingsDataManager. Transcoded content
                // is rebuilt from its EPG channel. Anything else is looked up by URI in
                // AbsDataManager.
                if ((request instanceof Playable) && !(request instanceof ItvPlayableObject)) {
                    ItvLog.d(TAG, "startPlayback() background, playable received content is encrypted " + ((Playable) request).isEncrypted());
                    playback = (Playable) request;

                } else if (request.getExternalSourceType() == ExternalSourceType.LOCAL_RECORDING || request.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING) {

                    playback = getInstance(RecordingsDataManager.class).get(request);

                } else if (request.getExternalSourceType() == ExternalSourceType.TRANSCODED_CONTENT) {

                    Playable transcoded = (Playable)request;
                    TvChannel channel = getInstance(EpgDataManager.class).getChannelByUri(transcoded.getUri());

                    // The copy keeps the channel's data but takes the transcoded stream URL, with
                    // encryption off and the type TRANSCODED_CONTENT. Its parental source is the
                    // channel's current program.
                    final ItvPlayableObject transcodedChannel = new ItvPlayableObject(channel);
                    transcodedChannel.setEncription(false);
                    transcodedChannel.setPlaybackUrl(transcoded.getPlaybackUrl());
                    transcodedChannel.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);

                    playback = transcodedChannel;
                    parental = getInstance(EpgDataManager.class).getCurrentProgram(channel);
                }
                else {
                    ItvLog.d(TAG, "Getting object at " + request.getUri());
                    playback = (Playable) AbsDataManager.get(request.getUri());
                }

                // resolve position and parental info for playables still lacking it
                if (playback != null && parental == null) {
                    if (mPlaybackRequest.position >= 0) {
                        ItvLog.d(TAG, "setting playable position to " + mPlaybackRequest.position);
                        playback.setPosition(mPlaybackRequest.position);
                    }

                    // Other playables are their own parental source.
                    if (playback instanceof TvChannel) { // get current EPG program for parental rating
                        parental = getInstance(EpgDataManager.class).getCurrentProgram((TvChannel) playback);
                    } else {
                        parental = playback;
                    }
                }
            } catch(Exception e) {
                ItvLog.w(TAG, e.toString());
                return new Pair<Playable, ParentalyRestricted>(playback, parental);
            }
            return new Pair<Playable, ParentalyRestricted>(playback, parental);
        }

        @Override
        protected void onPostExecute(Pair<Playable, ParentalyRestricted> playbackPair) {
            // Cleared before the activity check, so a disposed activity does not block later
            // requests.
            locked = false;

            Playable playback = null;
            ParentalyRestricted parental = null;
            if (playbackPair != null) {
                playback = playbackPair.first;
                parental = playbackPair.second;
            }

            final MinervaActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing()) {
                ItvLog.i(TAG, "activity disposed");
                return;
            }

            if (playback == null) {
                ItvLog.i(TAG, "Could not get playable");
                activity.playbackNonExistent(mPlaybackRequest);
            } else {

                ItvLog.d(TAG, "startPlayback() post, playable received content is encrypted " + playback.isEncrypted());

                // Checks run in order: transcoding, then technically unavailable, then no URL
                // treated as not purchased, and only then parental control. Example: a channel
                // that is technically playable but not directly playable goes to
                // requestTranscoding with no parental check here.
                if (playback.isTechnicallyPlayable() && !playback.isPlayableDirectly()) {
                    activity.requestTranscoding(playback, parental);
                }
                else if (!playback.isTechnicallyPlayable()) {
                    ItvLog.d(TAG, "content is not playable");
                    activity.playbackTechnicallyUnavailable(mPlaybackRequest);
                }
                else if (!playback.hasPlaybackUrl()) {
                    ItvLog.i(TAG, "can't start playback - no url. Not purchased.");
                    activity.playbackNotPurchased(mPlaybackRequest);
                }
                else {

                    // A commandId equal to Integer.MAX_VALUE marks a recheck of content already
                    // playing; otherwise this is a new request.
                    final boolean parentalRecheck = Integer.valueOf(Integer.MAX_VALUE).equals(mPlaybackRequest.commandId);
                    ParentalControlManager.Response parentalControl;

                    try {
                        // Without ParentalControlManager, playback is stopped and both recheck
                        // scheduling and setPlaybackDetails are skipped.
                        parentalControl = getInstance(ParentalControlManager.class).getPermissions(parental);
                    } catch (InstantiationException e) {
                        ItvLog.e(TAG, e.toString());
                        activity.stopRestrictedPlayback();
                        return;
                    }

                    // A null response counts as denial. For a new request both branches return
                    // before recheck scheduling. For a recheck, playback stops but scheduling and
                    // setPlaybackDetails below still run.
                    if (parentalControl == null || !parentalControl.isAllowed()) {
                        if (!parentalRecheck) {
                            final ItvScreenDevice initiator = mPlaybackRequest.commandSource;
                            if (initiator == null) {

                                final Playable _playback = playback;
                                final ParentalyRestricted _parental = parental;
                                Runnable play = new Runnable() {

                                    @Override
                                    public void run() {
                                        // Runs only from the unlock dialog, after the task has
                                        // returned, so it sets the details itself.
                                        activity.play(mPlaybackRequest, _playback, _parental);
                                        activity.setPlaybackDetails((CommonInfo) _parental);
                                    }
                                };
                                activity.showUnlockDialog(play);
                                return;

                            } else {
                                activity.playbackRestricted(mPlaybackRequest);
                                return;
                            }
                        } else {
                            ItvLog.d(TAG, "Stopping player due to parental control");
                            activity.stopRestrictedPlayback();
                        }
                    } else {
                        if (!parentalRecheck) {
                            activity.play(mPlaybackRequest, playback, parental);
                        } else {
                            // When an allowed recheck comes in, playback continues and only the
                            // displayed schedule is switched.
                            CommonInfo previousSchedule = activity.getDisplayedDetails();
                            activity.onScheduleSwitch(playback, previousSchedule, (CommonInfo) parental);
                        }
                    }

                    // Rechecks are scheduled for everything except TV schedule items. A permission
                    // expire time of 0 or more is used first. Otherwise a channel with no current
                    // program uses the next program's start time, if that is positive.
                    if (playback.getType() != ItvObjectType.TV_SCHEDULE) {
                        if (parentalControl != null && parentalControl.getExpireTime() >= 0) {
                            activity.scheduleParentalRecheck(parentalControl.getExpireTime(), playback);
                        } else if (parental == null && playback.getType() == ItvObjectType.TV_CHANNEL && isInstantiated(EpgDataManager.class)) {
                            try {
                                TvChannel onChannel = getInstance(EpgDataManager.class).getChannelByUri(playback.getUri());
                                long nextScheduleBegins = getInstance(EpgDataManager.class).getNextProgramStartTime(onChannel);
                                if (nextScheduleBegins > 0) {
                                    ItvLog.i(TAG, "Scheduling parental control for next begin time "
                                            + nextScheduleBegins);
                                    activity.scheduleParentalRecheck(nextScheduleBegins, playback);
                                }
                            } catch (InstantiationException e) {
                                ItvLog.w(TAG, e.toString());
                            }

                        }
                    }

                    // Reached for allowed requests and for rechecks, including ones that stopped
                    // playback; a null parental is passed through.
                    activity.setPlaybackDetails((CommonInfo) parental);
                }
            }
        }

    }

    /**
     * An inner, non-static class, so each instance holds a reference to the activity that created
     * it.
     */
    protected class AnalyticsBundle {
        public final Playable playable;
        public final CommonInfo subObject;
        public final int playMode;

        public AnalyticsBundle(Playable playable, CommonInfo subObject, int playMode) {
            this.playable = playable;
            this.subObject = subObject;
            this.playMode = playMode;
        }

    }

    /**
     * The item must have an icon. Disabled items are drawn at alpha 100 out of 255, enabled ones
     * fully opaque.
     */
    protected void setMenuItemEnabled(MenuItem item, boolean enabled) {
        item.setEnabled(enabled);
        item.getIcon().setAlpha(enabled ? 255 : 100);
    }

}
