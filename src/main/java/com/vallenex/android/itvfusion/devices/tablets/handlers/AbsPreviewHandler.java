/*
 * Shows a tablet preview popup for a catalog item and fills it with details fetched in the
 * background. A handler inflates the shared preview frame into a dialog and swaps a
 * subclass-chosen layout into its stub. It then starts GetDetailedInfoTask, whose callbacks first
 * clear the content and then show either the details or an error view. present picks a one- or
 * two-pane subclass by item type and opens a new dialog, while morph hands the open dialog to a
 * two-pane handler. previewDialog and task are the state shared across these steps, and both are
 * cleared when the dialog is dismissed.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.FrameLayout;

import com.vallenex.android.MinervaActivity;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailedInfoProvider;
import com.vallenex.android.itvfusion.devices.shared.utils.VideoDetailsTask;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.utils.ItvLog;

public abstract class AbsPreviewHandler implements DialogInterface.OnDismissListener {

    private static final String TAG = AbsPreviewHandler.class.getSimpleName();
    /**
     * The dialog this handler currently draws into; null before one is shown, after dismissal, or
     * once another handler has taken it over.
     */
    protected Dialog previewDialog = null;
    /**
     * Detail-loading task, kept so it can be cancelled when the dialog is dismissed or handed off.
     */
    protected AsyncTask<?, ?, ?> task = null;
    protected final ContextThemeWrapper mContext;
    protected DetailedInfoProvider mInfoProvider;

    /**
     * Playback state is read from MainActivity each time a view is set, and is passed on to
     * DetailedInfoProvider.
     */
    protected CommonInfo mCurrentlyPlaying;
    protected long mPlaybackTime;

    public AbsPreviewHandler(MinervaActivity activity) {
        // The popup theme wraps the activity; getActivity unwraps it again through getBaseContext.
        mContext = new ContextThemeWrapper(activity, R.style.Minerva_Popup);

    }

    /**
     * With a non-null itvObject this takes over the other handler's dialog; with null it only
     * shares the context and leaves previewDialog and task null until showDialog is called.
     */
    protected AbsPreviewHandler(AbsPreviewHandler handler, CommonInfo itvObject) {
        mContext = handler.mContext;
        if (itvObject != null) {
            Dialog dialog = handler.previewDialog;
            // The old handler's reference is cleared before its task is cancelled, so that task's
            // callbacks, which read the old handler's previewDialog, find null and leave the
            // dialog now owned here untouched.
            handler.previewDialog = null;
            handler.stopTaskIfRunning();
            setViewToDialog(dialog, itvObject);
        }
    }

    protected final MinervaActivity getActivity() {
        return mContext != null ? (MinervaActivity) mContext.getBaseContext() : null;
    }

    protected final AbsPreviewHandler showDialog(CommonInfo itvObject) {
        // A fresh untitled dialog is made on each call; no earlier dialog is reused.
        Dialog prev = new Dialog(mContext);
        prev.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return setViewToDialog(prev, itvObject);
    }

    protected final AbsPreviewHandler setViewToDialog(Dialog previewDialog, CommonInfo itvObject) {


        // These casts assume the hosting activity is MainActivity.
        mCurrentlyPlaying = ((MainActivity)getActivity()).getCurrentPlayback();
        mPlaybackTime = ((MainActivity) getActivity()).getCurrentPlaybackDateTime();
        mInfoProvider = new DetailedInfoProvider(getActivity(), mCurrentlyPlaying, mPlaybackTime);
        mInfoProvider.setCompanionDevice(((MainActivity) getActivity()).getCompanionDevice());
        ItvLog.d(TAG, "received playback position " + mPlaybackTime);

        View preview = LayoutInflater.from(mContext).inflate(R.layout.preview, null);
        // The stub's layout must be chosen before the stub is inflated further down.
        int resId = getDialogContentLayoutResource();
        ((ViewStub) preview.findViewById(R.id.preview_content)).setLayoutResource(resId);
        // Registers this handler as the dismiss listener, replacing whichever handler owned the
        // dialog before.
        setDisplayedDilaog(previewDialog);
        previewDialog.setContentView(preview);
        previewDialog.setCanceledOnTouchOutside(true);
        previewDialog.show();
        // The subclass size is applied after the dialog is shown, and the stub is inflated only
        // after that.
        preview.setLayoutParams(this.getDialogLayoutParams());
        ((ViewStub) preview.findViewById(R.id.preview_content)).inflate();
        // Started last because its onPreExecute looks up preview_content in previewDialog, which
        // must already be assigned and inflated.
        task = new GetDetailedInfoTask().exec(itvObject);
        return this;
    }

    private void setDisplayedDilaog(Dialog dialog) {
        previewDialog = dialog;
        previewDialog.setOnDismissListener(this);
    }

    /**
     * Returns true whenever a task reference was held, whether or not that task had already
     * finished, and drops the reference either way.
     */
    protected boolean stopTaskIfRunning() {
        boolean wasRunning = true;
        if (task != null) {
            task.cancel(true);
            task = null;
        } else {
            wasRunning = false;
        }
        return wasRunning;
    }

    /**
     * Seasons, movies and shows get a two-pane handler, and schedules, assets, bundles and
     * recordings get a single-pane one. Any other type returns this with no dialog opened. The new
     * handler opens its own dialog rather than reusing this one.
     */
    public final AbsPreviewHandler present(CommonInfo itvObject)
            throws InstantiationException {
        AbsPreviewHandler handler = this;
        switch (itvObject.getType()) {
            case TV_SCHEDULE:
            case ASSET:
            case BUNDLE:
            case RECORDING:
                handler = new SinglePanePreviewHandler(this, null).showDialog(itvObject);
                break;
            case SEASON:
            case MOVIE:
            case SHOW:
                handler = new TwoPanePreviewHandler(this, null).showDialog(itvObject);
                break;
        }

        return handler;
    }


    /**
     * Only seasons, movies and episodes switch to a two-pane handler that reuses this dialog;
     * other types return this unchanged. Callers keep using whichever handler is returned.
     */
    public final AbsPreviewHandler morph(CommonInfo itvObject)
            throws InstantiationException {
        AbsPreviewHandler handler = this;
        switch (itvObject.getType()) {
            case SEASON:
            case MOVIE:
            case EPISODE:
                handler = new TwoPanePreviewHandler(this, itvObject);
                break;
        }

        return handler;
    }

    public final void dismiss() {
        if (previewDialog != null) {
            previewDialog.dismiss();
        }
    }

    protected abstract int getDialogContentLayoutResource();

    protected abstract FrameLayout.LayoutParams getDialogLayoutParams();

    protected abstract void showDetails(VideoDetails info, ViewGroup dialogContentView);

    protected abstract void clearDetails(ViewGroup dialogContentView);

    protected static final int MINUTE = 0;
    protected static final int HOUR = 1;
    protected static final int DAY = 2;
    /**
     * Seconds in a minute, an hour and a day.
     */
    private static final int MIN_DURATION = 60;
    private static final int HR_DURATION = 3600;
    private static final int DAY_DURATION = 86400;

    /**
     * checks if the Assets is playable by the companion device.
     */
    protected boolean isTechnicallyPlayable(Playable obj)
    {
        // mInfoProvider is set only in setViewToDialog, so this relies on a dialog having been
        // shown first.
        return mInfoProvider.isCompanionDeviceCapableOfPlaying(obj);
    }

    protected void displayError(int errorMessageStringId) {

        if (mContext != null){
            // Modal alert with a single OK button that just closes it; setCancelable(false) stops
            // the back key from dismissing it.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setMessage(errorMessageStringId);
            dialogBuilder.setTitle(R.string.error);
            dialogBuilder.setPositiveButton(R.string.ok, null);
            dialogBuilder.setCancelable(false);
            android.app.AlertDialog alert = dialogBuilder.create();
            alert.show();
        }



    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared first so that the cancelled task's callbacks find no dialog to update.
        this.previewDialog = null;
        this.stopTaskIfRunning();
    }

    /**
     * Callbacks read the outer handler's previewDialog at call time, so after a handoff or
     * dismissal they find null.
     */
    protected class GetDetailedInfoTask extends VideoDetailsTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ViewGroup dialogContentView = (ViewGroup) AbsPreviewHandler.this.previewDialog
                    .findViewById(R.id.preview_content);
            clearDetails(dialogContentView);

        }

        @Override
        protected void onPostExecute(VideoDetails result) {
            // A null result is treated the same as a communication failure.
            if (result == null) {
                onCommError();
            } else {
                // Skipped when the dialog has been dismissed while loading.
                if (previewDialog != null) {
                    previewDialog.findViewById(R.id.preview_progress)
                            .setVisibility(View.INVISIBLE);
                    previewDialog.findViewById(R.id.preview_error)
                            .setVisibility(View.INVISIBLE);
                    previewDialog.findViewById(R.id.preview_content).setVisibility(
                            View.VISIBLE);

                    ViewGroup dialogContentView = (ViewGroup) AbsPreviewHandler.this.previewDialog
                            .findViewById(R.id.preview_content);
                    showDetails(result, dialogContentView);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation shows the same error view as a failed fetch, if the dialog is still
            // set.
            onCommError();
        }

        /**
         * Hides the progress and content views and reveals the error view.
         */
        private void onCommError() {
            if (previewDialog != null) {
                previewDialog.findViewById(R.id.preview_progress)
                        .setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(
                        View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_error)
                        .setVisibility(View.VISIBLE);
            }
        }

    }
}
