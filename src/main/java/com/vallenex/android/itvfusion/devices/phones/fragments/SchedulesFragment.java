/*
 * Shows the recording options for one TV program in a ViewFlipper tagged with that program: page 1
 * offers a DVR choice plus single or series recording, and page 2 lists existing schedules.
 * getContentView asks RecordingsDataManager for the program's scheduled state and fills one of
 * those pages. The choices are kept as view tags on the flipper (rec_dest, rec_type).
 * executeSchedule reads them back and starts a Record background task, and taps in the schedule
 * list start UnRecord, or Record to re-enable a task. Before each request the flipper switches to
 * page 0. Afterwards the fragment notifies about the updated playable, dismisses itself, or shows
 * an error dialog.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.RecSchedulesAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.util.ArrayList;

public class SchedulesFragment extends ItvFragment<TvProgram> {

    private static final String TAG = SchedulesFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RelativeLayout shedulesFragment = (RelativeLayout) inflater.inflate(R.layout.main_fragment, container, false);

        try {
            // A value of -1 means no branding colour, so the layout's own background is kept; an
            // InstantiationException here only logs a warning and the view is still built.
            int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            if (background != -1) {
                shedulesFragment.setBackgroundColor(background);
            }
        } catch (java.lang.InstantiationException exception) {
            ItvLog.w(TAG, exception.toString());
        }
        presentView(shedulesFragment);
        return shedulesFragment;
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {

    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SCHEDULES;
    }

    @Override
    public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
        Task scheduleType = Task.UNSCHEDULED;
        try {
            scheduleType = ItvFusionApp.getInstance(RecordingsDataManager.class).getScheduledState(getParentObject());
        } catch (java.lang.InstantiationException exception) {
            ItvLog.w(TAG, exception.toString());
            // presentView adds the returned view, so a null would crash there: it keeps the old content on this exception.
            throw exception;
        }
        final ViewFlipper recordingView =
                (ViewFlipper) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_flipper, container, false);
        // The program is stored as the flipper's tag, and every helper and background task below
        // reads it back from there as an ItvTvAssetObject.
        recordingView.setTag(getParentObject());
        // Every scheduled state, whether conflicting, series or single and enabled or disabled,
        // leads to the schedule list. Any other Task value builds neither page and leaves the
        // flipper on its first child.
        switch (scheduleType) {
            case UNSCHEDULED:
                scheduleForRecording(recordingView);
                break;
            case CONFLICTING_RECORDING:
            case SERIES_RECORDING:
            case SERIES_RECORDING_DISABLED:
            case SINGLE_RECORDING:
            case SINGLE_RECORDING_DISABLED:
                unscheduleForRecording(recordingView);
                break;
            default:
                break;
        }
        return recordingView;
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    @Override
    public View getTitleView(ViewGroup container) {
        return null;
    }

    /**
     * Builds page 1 and shows it. With a whole-home DVR, that single destination is shown already
     * selected. Otherwise one tile is added for each DVR from getAllDVRsForProgram, none is
     * selected, and both record buttons start disabled until a tile is tapped.
     */
    private void scheduleForRecording(final View preview) throws java.lang.InstantiationException {
        final ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();
        final Button singleButton = (Button) preview.findViewById(R.id.recordings_single_rec);
        final Button seriesButton = (Button) preview.findViewById(R.id.recordings_series_rec);
        // An empty series id means the series button gets no listener and is disabled, so only
        // single recording is offered.
        if (!details.getSeriesId().equals("")) {
            seriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preview.setTag(R.id.rec_type, Task.SERIES_RECORDING);
                    executeSchedule(preview);
                }
            });
        } else {
            seriesButton.setEnabled(false);
        }

        singleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preview.setTag(R.id.rec_type, Task.SINGLE_RECORDING);
                executeSchedule(preview);
            }
        });

        final LinearLayout dvrList = (LinearLayout) preview.findViewById(R.id.recordings_dvr_list);
        // Removes tiles from any earlier build of this page so DVRs are not listed twice.
        dvrList.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        // In this branch the container of the per-DVR list is hidden and an overlay shows one
        // activated tile. rec_dest is set at once, so a record button can be tapped without
        // choosing a destination.
        if (ItvFusionApp.getInstance(RecordingsDataManager.class).hasWHDVR()) {
            RelativeLayout whdvrOverlay = (RelativeLayout) preview.findViewById(R.id.recordings_whdvr_overlay);
            final View whdvrView = inflater.inflate(R.layout.dvr_item, whdvrOverlay, false);
            ((ImageView)whdvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_whdvr);
            ((TextView)whdvrView.findViewById(R.id.dvr_item_name)).setText("WHDVR");
            // The tile is 100 dp wide, the same width as the per-DVR tiles below.
            whdvrOverlay.addView(whdvrView, new ViewGroup.LayoutParams(LayoutUtils.dpToPixels(100), ViewGroup.LayoutParams.WRAP_CONTENT));
            whdvrOverlay.setVisibility(View.VISIBLE);
            ((View)dvrList.getParent()).setVisibility(View.GONE);
            whdvrView.setTag(Dvr.WHDVR);
            whdvrView.setActivated(true);
            preview.setTag(R.id.rec_dest, Dvr.WHDVR);
            // The overlay now holds an enabled, activated tile, so the single button is enabled,
            // and the series button too when a series id exists.
            setRecordTypeButtonStates(preview, whdvrOverlay);
        } else {
            ArrayList<Dvr> dvrs = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllDVRsForProgram(details);

            for (final Dvr dvr : dvrs) {
                LinearLayout dvrView = (LinearLayout) inflater.inflate(R.layout.dvr_item, dvrList, false);
                dvrView.setTag(dvr);
                // Only running DVRs get a click listener. The others are disabled along with each
                // of their children, and setRecordTypeButtonStates skips disabled tiles.
                if (dvr.isRunning()) {
                    dvrView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the tile that is already active does nothing. Otherwise
                            // every sibling is deactivated and this one is activated, so at most
                            // one tile is selected, like a radio group, and its Dvr becomes
                            // rec_dest.
                            if (!view.isActivated()) {
                                LinearLayout holder = (LinearLayout) view.getParent();
                                holder.setActivated(false);
                                int dvrCount = holder.getChildCount();
                                for (int i = 0; i < dvrCount; i++) {
                                    holder.getChildAt(i).setActivated(false);
                                }
                                view.setActivated(true);
                                preview.setTag(R.id.rec_dest, view.getTag());
                                setRecordTypeButtonStates(preview, dvrList);
                            }
                        }
                    });
                } else {
                    dvrView.setEnabled(false);
                    for (int i = 0; i < dvrView.getChildCount(); i++) {
                        dvrView.getChildAt(i).setEnabled(false);
                    }
                }
                if (dvr.isNDVR()) {
                    ((ImageView) dvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_ndvr);
                } else {
                    ((ImageView) dvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_dvr);
                }
                ((TextView) dvrView.findViewById(R.id.dvr_item_name)).setText(dvr.getName());
                dvrList.addView(dvrView, new ViewGroup.LayoutParams(LayoutUtils.dpToPixels(100), ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // No tile is active yet, so both buttons start disabled, and they stay disabled if the
            // DVR list is empty.
            setRecordTypeButtonStates(preview, dvrList);
        }

        ((ViewFlipper) preview).setDisplayedChild(1);
    }

    /**
     * Enables the record buttons only when dvrList has a child that is both enabled and activated;
     * series also needs a non-empty series id. For example, with two running DVRs, the second
     * tapped and the series id empty, single is enabled and series is not.
     */
    private void setRecordTypeButtonStates(final View preview, ViewGroup dvrList) {
        ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();
        boolean dvrSelected = false, singleEnabled = true, seriesEnabled = false;
        if (!details.getSeriesId().equals("")) {
            seriesEnabled = true;
        }
        int dvrCount = dvrList.getChildCount();
        for (int i = 0; i < dvrCount; i++) {
            if (dvrList.getChildAt(i).isEnabled() && dvrList.getChildAt(i).isActivated()) {
                dvrSelected = true;
                break;
            }
        }
        preview.findViewById(R.id.recordings_single_rec).setEnabled(dvrSelected && singleEnabled);
        preview.findViewById(R.id.recordings_series_rec).setEnabled(dvrSelected && seriesEnabled);
    }

    /**
     * Runs only when both tags are set: the record button's listener sets rec_type just before
     * this call, and rec_dest comes from a tile tap or the whole-home branch. The series flag is
     * true only for SERIES_RECORDING.
     */
    private void executeSchedule(final View preview) {
        Dvr dvr = (Dvr) preview.getTag(R.id.rec_dest);
        Task task = (Task) preview.getTag(R.id.rec_type);
        if (dvr != null && task != null) {
            ((ViewFlipper) preview).setDisplayedChild(0);
            new Record(dvr, task.equals(Task.SERIES_RECORDING)).exec(preview);
        }
    }

    /**
     * Builds page 2: marks the program as scheduled, then uses details.isScheduled() to choose
     * between the series and the single schedule list. The list is bound to a RecSchedulesAdapter
     * whose row clicks go to ButtonOnClickListener.
     */
    private void unscheduleForRecording(final View preview) throws java.lang.InstantiationException {
        ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();

        ItvFusionApp.getInstance(RecordingsDataManager.class).markScheduled(details);

        Task recordingType = details.isScheduled();
        ArrayList<ExtendedRecTask> tasks;
        // Both series states load the series schedules; any other value, CONFLICTING_RECORDING
        // included, loads the single schedules.
        if (recordingType == Task.SERIES_RECORDING
                || recordingType == Task.SERIES_RECORDING_DISABLED) {
            tasks = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllSchedulesForSeries(details);
        } else {
            tasks = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllSchedulesForSingle(details);
        }

        RecSchedulesAdapter recAdapter = new RecSchedulesAdapter(getActivity(), R.layout.rec_schedule_item, tasks);
        recAdapter.setOnClickListener(new ButtonOnClickListener(preview));

        // Full Summary
        final ListView recordingsSummary = (ListView) preview.findViewById(R.id.recordings_schedules_list);
        recordingsSummary.setAdapter(recAdapter);

        ((ViewFlipper) preview).setDisplayedChild(2);

    }

    /**
     * A background task with two modes, chosen by the constructor: scheduling a new single or
     * series recording on a DVR, or re-enabling an existing RecTask. A RemoteSchedulerException is
     * kept in a field so that onPostExecute can report it on the UI thread.
     */
    private class Record extends ParallelTask<View, Void, View> {
        private Dvr mDvr;
        private boolean mSeriesRec;
        private boolean mEnableTask;
        private RecTask mTask;
        private RemoteSchedulerException recordingException;

        public Record(Dvr dvr, boolean SeriesRec) {
            mDvr = dvr;
            mSeriesRec = SeriesRec;
            mEnableTask = false;
        }

        /**
         * mDvr and mSeriesRec stay unset here; doInBackground does not read them when mEnableTask
         * is true.
         */
        public Record(RecTask task) {
            mTask = task;
            mEnableTask = true;
        }

        @Override
        protected void onPreExecute() {
            // Cleared before the run so that no error from an earlier run is shown.
            recordingException = null;
        }

        @Override
        protected View doInBackground(View... params) {

            try {
                if (mEnableTask) {
                    ItvFusionApp.getInstance(RecordingsDataManager.class).enableRecording(mTask);
                } else if (params[0].getTag() != null) {
                    ItvFusionApp.getInstance(RecordingsDataManager.class).scheduleForRecording(mDvr, (ItvTvAssetObject) params[0].getTag(), mSeriesRec);
                }
            } catch (java.lang.InstantiationException exception) {
                ItvLog.w(TAG, exception.toString());
            } catch (RemoteSchedulerException exception) {
                ItvLog.w(TAG, exception.toString());
                recordingException = exception;
            }
            // Returns the flipper it was given; each exec call in this file passes exactly one
            // view, so params[0] exists.
            return params[0];
        }

        @Override
        protected void onPostExecute(final View preview) {
            // Listeners are notified even when the request failed, and then the error dialog is
            // shown.
            notifyPlayableUpdated();
            if (recordingException != null) {
                showRSError(recordingException);
            }
        }
    }

    /**
     * A background task that removes one schedule and then decides whether the fragment still has
     * anything to show.
     */
    private class UnRecord extends ParallelTask<View, Void, View> {
        private ExtendedRecTask mTask;

        private ItvTvAssetObject details;

        private RemoteSchedulerException recordingException;

        public UnRecord(ExtendedRecTask task) {
            mTask = task;
        }

        @Override
        protected void onPreExecute() {
            recordingException = null;
        }

        @Override
        protected View doInBackground(View... params) {

            try {
                details = (ItvTvAssetObject) params[0].getTag();
                if (details != null) {
                    // The second argument is true only for a master task not forced to single, so
                    // the whole series is removed. A forced-single master or a non-master task
                    // gives false.
                    ItvFusionApp.getInstance(RecordingsDataManager.class).unscheduleForRecording(mTask, mTask.isMasterTask() && !mTask.isForcedToSingle());
                }
            } catch (RemoteSchedulerException exception) {
                recordingException = exception;
                ItvLog.w(TAG, exception.toString());
            } catch (java.lang.InstantiationException exception) {
                ItvLog.w(TAG, exception.toString());
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(final View preview) {
            // On success the state is checked again: if nothing is scheduled for the program any
            // more, the fragment is dismissed; otherwise listeners are notified. Exceptions from
            // this check are ignored.
            if (recordingException == null) {
                try {
                    Task scheduleType = ItvFusionApp.getInstance(RecordingsDataManager.class).getScheduledState(getParentObject());
                    if (scheduleType == Task.UNSCHEDULED) {
                        getMainActivity().dismissFragment();
                    } else {
                        notifyPlayableUpdated();
                    }
                } catch (java.lang.InstantiationException | FragmentDetachedException exception) {

                }
            } else {
                notifyPlayableUpdated();
                showRSError(recordingException);
            }
        }
    }

    /**
     * Shows the same generic title and message whichever service raised the exception.
     */
    private void showRSError(RemoteSchedulerException exception) {
        exception.getService().ordinal();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.error);
        dialogBuilder.setMessage(R.string.recording_unhandled_error);
        dialogBuilder.show();
    }


    /**
     * Handles taps on schedule rows, each of which holds its ExtendedRecTask as its view tag. An
     * enabled task asks for confirmation and then runs UnRecord. A disabled task is re-enabled at
     * once through Record, without a dialog.
     */
    private class ButtonOnClickListener implements View.OnClickListener {
        private View mPreview;

        private ButtonOnClickListener(View preview) {
            mPreview = preview;
        }

        @Override
        public void onClick(View view) {
            final ExtendedRecTask task = (ExtendedRecTask) view.getTag();

            if (task.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.confirm)
                        .setMessage(R.string.remove_event)
                        .setPositiveButton(getActivity().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ViewFlipper) mPreview).setDisplayedChild(0);
                                        // The flipper switches to page 0 only after "yes"; "no"
                                        // just closes the dialog and leaves the list shown.
                                        new UnRecord(task).exec(mPreview);
                                    }
                                })
                        .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            } else {
                ((ViewFlipper) mPreview).setDisplayedChild(0);
                new Record(task).exec(mPreview);
            }
        }
    }


}
