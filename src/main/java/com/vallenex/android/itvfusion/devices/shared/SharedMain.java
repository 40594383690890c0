/*
 * Base activity that funnels playback starts and stops, analytics events, status toasts and
 * parental rechecks through one static message handler bound to the most recently created
 * instance. It also reports playback failures for remote commands. If the command id was
 * registered as a pending pull command, the failure goes to the local player manager and the
 * sender gets OK. Otherwise the sender receives the failure status directly. Subclasses supply the
 * displayed details, the themed context, the player manager and the two startPlaybackOf variants.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vallenex.android.AbsPlaybackHandler;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared playback handling for the main activities
 */
public abstract class SharedMain extends MinervaActivity {
    private static final String TAG = SharedMain.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. It starts with a null activity so the field is
     * never null before the first onCreate.
     */
    protected static PlaybackHandler playbackHandler = new PlaybackHandler(null);
    /**
     * Compared by reference with companionDevice and with command sources, so the same device
     * object must be stored here to match.
     */
    protected ItvScreenDevice THIS_SCREEN;
    protected ItvScreenDevice companionDevice;
    protected CommonInfo currentPlayable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate replaces the shared handler, so later messages reach this newest activity
        // rather than an earlier instance.
        playbackHandler = new PlaybackHandler(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token matches everything, so queued analytics events and delayed parental
        // rechecks are dropped and will not fire while paused.
        playbackHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onScheduleSwitch(Playable channel, CommonInfo previous, CommonInfo current) {
        // The stop event (what 4) is queued before the start event (what 3), and the handler
        // processes them in that order. obtainMessage leaves arg1 at 0, so the stop is reported
        // with true as the last argument of onStopPlayback.
        AnalyticsBundle info = new AnalyticsBundle(channel, previous, MinervaPlayer.PlayMode.LIVE.ordinal());
        Message msg = playbackHandler.obtainMessage(4, info);
        playbackHandler.sendMessage(msg);
        info = new AnalyticsBundle(channel, current, MinervaPlayer.PlayMode.LIVE.ordinal());
        msg = playbackHandler.obtainMessage(3, info);
        playbackHandler.sendMessage(msg);
    }

    /*
     * Internal handling
     */
    protected abstract CommonInfo setDisplayedDetails(CommonInfo playing);

    protected abstract void notifyPlaybackChanged() throws FragmentDetachedException;

    protected abstract Context getThemedContext();

    protected abstract PlayerManager getPlayerManager();

    @Override
    public CompanionScreenType getCompanionScreenType() {
        // The check is three-way and uses reference identity, not equals: null gives UNAVAILABLE,
        // the THIS_SCREEN object gives LOCAL, and any other device gives COMPANION.
        return (companionDevice == null) ? CompanionScreenType.UNAVAILABLE :
                (companionDevice == THIS_SCREEN) ? CompanionScreenType.LOCAL : CompanionScreenType.COMPANION;
    }

    public ItvScreenDevice getCompanionDevice() { return companionDevice; }

    public abstract void startPlaybackOf(CommonInfo channelOrProgram, boolean forced, boolean showError, int recallSlot);
    public abstract void startPlaybackOf(MseBundle args, boolean forced, boolean showError);


    /**
     * Handler for screen-related activities
     */
    protected static class PlaybackHandler extends AbsPlaybackHandler<SharedMain> {
        /**
         * Holds ids of pull commands registered by message 7. Duplicates are allowed, and each
         * invalidation removes only one occurrence.
         */
        private ArrayList<Integer> commandList = new ArrayList<>();

        public MseBundle nextPlayable;

        private PlaybackHandler(SharedMain mainActivity) {
            super(mainActivity);
        }

        @Override
        public void onMessageReceived(SharedMain activity, Message msg) {
            // Codes: 0 starts playback, forced for an MseBundle or unforced with arg2 as the
            // recall slot for an ItvCommonObject. 1 stops and hides the player. 7 registers a pull
            // command. MAX_VALUE is a parental recheck. 3 and 4 are analytics. 5 shows a toast.
            // Other codes, and other object types under code 0, are ignored.
            switch (msg.what) {
                case 0:
                    if (msg.obj instanceof MseBundle) {
                        activity.startPlaybackOf((MseBundle) msg.obj, true, true);
                    } else if (msg.obj instanceof ItvCommonObject) {
                        activity.startPlaybackOf((ItvCommonObject) msg.obj, false, true, msg.arg2);
                    }
                    break;
                case 1:
                    // When no player instance exists, currentPlayable is not cleared and no change
                    // is notified.
                    if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
                        try {
                            ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
                            ItvFusionApp.getInstance(MinervaPlayer.class).hide();
                        } catch (InstantiationException ignored) {
                        }
                        activity.currentPlayable = null;
                        try {
                            activity.notifyPlaybackChanged();
                        } catch (FragmentDetachedException ignored) {

                        }
                    }
                    break;
                case 7:
                    commandList.add(msg.arg1);
                    break;
                case Integer.MAX_VALUE:
                    // The cast relies on scheduleParentalRecheck posting an MseBundle under this
                    // code. The recheck is forced and shows errors.
                    activity.startPlaybackOf((MseBundle) msg.obj, true, true);
                    break;

                case 3 : {
                    AnalyticsBundle bundle = (AnalyticsBundle) msg.obj;
                    // The start event reports the activity's current displayed details, not the
                    // bundle's subObject. This differs from the stop event below.
                    activity.getAnalyticsListener().onStartPlayback(bundle.playable, activity.getDisplayedDetails(), bundle.playMode);
                }
                    break;

                case 4 : {
                    AnalyticsBundle bundle = (AnalyticsBundle) msg.obj;
                    activity.getAnalyticsListener().onStopPlayback(bundle.playable, bundle.subObject, bundle.playMode, msg.arg1 == 0);
                }
                    break;

                case 5:
                    activity.showMseCommandStatus((String) msg.obj);
                    break;
            }
        }

        public boolean invalidatePullCommand(Integer commandId) {
            // Because the argument is an Integer object, this calls remove(Object) rather than
            // remove(int index). It returns true only if the id was present. For example, after id
            // 12 is registered, the first call returns true and a second returns false.
            return commandList.remove(commandId);
        }
    }

    @Override
    protected final void scheduleParentalRecheck(long recheckTime, Playable toCheck) {
        ItvLog.i(TAG, "Scheduling parental control for " + recheckTime);
        // The delay is an absolute time minus now. A recheck due 60000 ms from now waits 60000 ms.
        // A time already past gives a negative delay, which Handler treats as zero, so the recheck
        // runs at once.
        MseBundle data = new MseBundle(toCheck, 0, null, Integer.MAX_VALUE);
        Message msg = playbackHandler.obtainMessage(Integer.MAX_VALUE, data);
        playbackHandler.sendMessageDelayed(msg, recheckTime - System.currentTimeMillis());
    }

    @Override
    protected final CommonInfo setPlaybackDetails(CommonInfo details) {
        return setDisplayedDetails(details);
    }

    protected final void showMseCommandStatus(final String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    private void displayNonHls() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext());
        builder.setMessage(R.string.video_error);
        builder.setTitle(R.string.error);
        builder.setCancelable(true);
        // show() returns the created dialog, and only then can outside touches be set to cancel
        // it.
        builder.show().setCanceledOnTouchOutside(true);
    }

    private void displayParentalAlert() {
        // Returning early when the overlay already exists keeps repeated parental stops from
        // stacking several overlays.
        if (findViewById(R.id.parental_alert_view) != null) {
            //the alert was already created, save some time and skip it
            return;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The view is inflated without a parent, so its size and centering come only from params
        // when it is added to the player holder.
        View alertView = LayoutInflater.from(this).inflate(R.layout.parental_overlay, null);
        ((RelativeLayout) findViewById(R.id.main_player_holder)).addView(alertView, params);
    }


    @Override
    protected final void playbackTechnicallyUnavailable(MseBundle data) {
        displayNonHls();
        // The error dialog is shown even when there is no command source or id to report back to.
        if ((data.commandSource == null) || (data.commandId == null)) {
            return;
        }
        // A true result means this screen had registered the id, and the id is now consumed. The
        // player manager receives UNKNOWN_ERROR and the sender receives OK. A later failure for
        // the same id takes the else branch.
        if (playbackHandler.invalidatePullCommand(data.commandId)) {
            getPlayerManager().onNotificationReceived(THIS_SCREEN, data.commandId, PlayStatus.UNKNOWN_ERROR);
            sendStatusUpdate(data, PlayStatus.OK);
        } else {
            sendStatusUpdate(data, PlayStatus.UNKNOWN_ERROR);
        }
    }

    @Override
    protected final void playbackNotPurchased(MseBundle data) {
        if ((data.commandSource == null) || (data.commandId == null)) {
            return;
        }
        if (playbackHandler.invalidatePullCommand(data.commandId)) {
            getPlayerManager().onNotificationReceived(THIS_SCREEN, data.commandId, PlayStatus.NOT_PURCHASED);
            sendStatusUpdate(data, PlayStatus.OK);
        } else {
            sendStatusUpdate(data, PlayStatus.NOT_PURCHASED);
        }
    }

    @Override
    protected final void playbackRestricted(MseBundle data) {
        // Unlike the other failure callbacks, this one also reports nothing when the command came
        // from this screen itself.
        if ((data.commandSource == null) || (data.commandSource == THIS_SCREEN) || (data.commandId == null)) {
            return;
        }
        if (playbackHandler.invalidatePullCommand(data.commandId)) {
            getPlayerManager().onNotificationReceived(THIS_SCREEN, data.commandId, PlayStatus.PARENTAL);
            sendStatusUpdate(data, PlayStatus.OK);
        } else {
            sendStatusUpdate(data, PlayStatus.PARENTAL);
        }
    }

    @Override
    protected final void playbackNonExistent(MseBundle data) {
        ItvLog.i(TAG, "Could not get playable");
        if ((data.commandSource == null) || (data.commandId == null)) {
            return;
        }
        if (playbackHandler.invalidatePullCommand(data.commandId)) {
            getPlayerManager().onNotificationReceived(THIS_SCREEN, data.commandId, PlayStatus.UNKNOWN_ERROR);
            sendStatusUpdate(data, PlayStatus.OK);
        } else {
            sendStatusUpdate(data, PlayStatus.UNKNOWN_ERROR);
        }

    }

    @Override
    protected final void requestTranscoding(Playable toPlay, ParentalyRestricted restrictedObj) {
        try {
            // Only the first listed transcoding device is used. A null or empty list sends
            // nothing, and both exception types are only logged.
            List<ItvScreenDevice> transcoders = StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING);
            if ((transcoders != null) && (!transcoders.isEmpty())) {
                ItvScreenDevice transcoder = transcoders.get(0);
                ItvLog.d(TAG, "found available transcoder " + transcoder.getName());
                StbManager.getInstance().sendTranscodeCommand(transcoder, toPlay.getUri(), toPlay.getExternalSourceType());
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (StbManager.DeviceNotFoundException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    protected final void stopRestrictedPlayback() {
        ItvLog.d(TAG, "Stopping player due to parental control");
        try {
            // If the player instance cannot be obtained, the exception is logged and the parental
            // overlay is still shown.
            ItvFusionApp.getInstance(MinervaPlayer.class).stop(true);
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
        displayParentalAlert();
    }

    protected boolean hasRemoteControlledCompanion() {
        // All three conditions must hold: a companion is set, it has the REMOTE capability, and
        // the session allows a soft remote.
        return ((companionDevice != null) && (companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE)) &&
                (SessionDataManager.getInstance().hasSoftRemote()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_manage_devices);
        if (item != null) {
            // An empty URL resource both disables and hides the item, so one string resource
            // controls the entry.
            boolean enabled = !"".equals(getString(R.string.url_manage_devices));
            item.setEnabled(enabled);
            item.setVisible(enabled);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void linkOut(MenuItem item) {
        final int itemId = item.getItemId();
        // Only the manage-devices item is handled. Other item ids fall through without action.
        switch (itemId) {
            case R.id.menu_manage_devices:
                final String url = getString(R.string.url_manage_devices);
                if (!"".equals(url)) {
                    // A VIEW intent with the URL as data lets the system pick an app to open the
                    // link. The empty check mirrors the one in onCreateOptionsMenu.
                    final Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                }
                break;

        }
    }
}
