/*
 * Shows the recordings from the recordings data manager as an expandable list of groups and child
 * rows, with a title bar of sort toggles and an expand/collapse-all control. Each sort clones
 * `groups`, sorts the clone, rebuilds the child lists with `expandRecordings` and hands both to
 * the adapter, so `groups` itself keeps the data manager's order. `currentCriteriaBtnId` records
 * which criterion is in ascending order. `refresh` and the add/remove tasks reload the list and
 * reapply the checked sort. `getTitleView` ends with a click that reads `groups` and `adapter`, so
 * `getContentView` must run first.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecordingsAdapter;
import com.vallenex.android.remotescheduler.ItvRecordingObject;
import com.vallenex.android.remotescheduler.RSUser;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class RecordingsFragment extends ItvFragment {

    private static final String TAG = RecordingsFragment.class.getSimpleName();

    private View recordingsFragment;
    /**
     * Group items as returned by the data manager; sorting never reorders this list itself, only
     * clones of it.
     */
    private ArrayList<UIRecItem> groups;
    private RecordingsAdapter adapter;
    private ExpandableListView expandbleList;

    private ToggleButton titleBtn;
    private ToggleButton dateBtn;
    private ToggleButton channelBtn;
    private ToggleButton deviceBtn;

    /**
     * Id of the sort button whose criterion is in ascending order, or 0 when the last sort was
     * descending or none has run yet.
     */
    private int currentCriteriaBtnId = 0;

    /**
     * Lets the size-control button switch the fragment size; a detached fragment only logs the
     * failure.
     */
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    /**
     * Handles clicks from row views built by the adapter, which receives this listener in
     * `getContentView`; the view's tag carries the data each case needs.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.recordings_item_tree:
                // Here the tag must be the group position as an `Integer`; the click toggles only
                // that group.
                int pos = (Integer) v.getTag();
                if (expandbleList.isGroupExpanded(pos)) {
                    expandbleList.collapseGroup(pos);
                } else {
                    expandbleList.expandGroup(pos);
                }
                break;
            case R.id.recordings_item_management_btn:
                UIRecItem item = (UIRecItem) v.getTag();
                // Enabled items are removed after a confirmation dialog; disabled ones are enabled
                // again, which requires the item to be a `RecTask` for the cast.
                if (item.isEnabled()) {
                    removeItem(item);
                } else {
                    ItemAddTask addTask = new ItemAddTask((RecTask) item);
                    addTask.setCtx(getActivity());
                    addTask.exec();
                }
                break;
            }
        }
    };

    /**
     * Removes one recording in the background, behind a progress dialog, then reloads the list.
     */
    private class ItemRemovalTask extends ParallelTask<UIRecItem, Void, Void> {

        private ProgressDialog dialog;

        private Context ctx;

        /**
         * Must be called before `exec`, because `onPreExecute` builds the progress dialog from
         * this context.
         */
        public void setCtx(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(ctx);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.show();
        }

        @Override
        protected Void doInBackground(UIRecItem... item) {

            try {
                // Only the first argument is used. Failures are logged but not shown to the user,
                // and the list is still refreshed afterwards.
                ItvFusionApp.getInstance(RecordingsDataManager.class).removeItem(item[0]);
            } catch (RemoteSchedulerException e) {
                ItvLog.e(TAG, e.getMessage());
            } catch (java.lang.InstantiationException e) {
                ItvLog.e(TAG, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Reloads from the data manager so the removed item disappears with the current sort
            // kept.
            refresh();
            dialog.dismiss();
        }
    }

    /**
     * Handles the expand/collapse-all icon and the four sort toggles in the title bar.
     */
    private View.OnClickListener titleButtonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // `ArrayList.clone` is a shallow copy: items are shared, but sorting the copy leaves
            // the order of `groups` unchanged.
            ArrayList<UIRecItem> clonedGroups = (ArrayList<UIRecItem>) groups.clone();

            switch (v.getId()) {
            case R.id.title_expand_btn:
                // The tag holds whether all groups are expanded; `getTitleView` starts it at
                // false. A click with false expands every group, stores true and shows the
                // collapse icon; the next click reverses this.
                boolean areGroupsExpanded = (Boolean) v.getTag();
                if (!areGroupsExpanded) {
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (!expandbleList.isGroupExpanded(i)) {
                            expandbleList.expandGroup(i);
                        }
                    }

                    v.setTag(!areGroupsExpanded);
                    ((ImageView) v).setImageResource(R.drawable.icon_collapse);
                } else {
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (expandbleList.isGroupExpanded(i)) {
                            expandbleList.collapseGroup(i);
                        }
                    }

                    v.setTag(areGroupsExpanded ? false : true);
                    ((ImageView) v).setImageResource(R.drawable.icon_expand);
                }

                break;
            case R.id.title_title_btn:
                // Repeated clicks alternate direction: the first sorts ascending and stores this
                // id, the second sorts descending and resets the id to 0, so a third is ascending
                // again.
                if (currentCriteriaBtnId != R.id.title_title_btn) {
                    RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_title_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }

                // The sort helper reorders the list passed to it in place; the child lists are
                // then rebuilt from the sorted groups.
                ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(clonedGroups);
                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                // The clicked `ToggleButton` has already toggled itself, so a second click would
                // uncheck it; forcing it checked and the others unchecked keeps exactly one
                // criterion shown as active.
                titleBtn.setChecked(true);
                dateBtn.setChecked(false);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(false);
                break;
            case R.id.title_date_btn:
                if (currentCriteriaBtnId != R.id.title_date_btn) {
                    RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_date_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }

                children = RecordingsDataManager.expandRecordings(clonedGroups);
                // Only the date sort also orders the rows inside each group, in the same direction
                // as the groups.
                for (ArrayList<UIRecItem> child : children) {
                    if (currentCriteriaBtnId == R.id.title_date_btn) {
                        RecordingsDataManager.sortScheduleGroupsByDate(child, "asc");
                    } else {
                        RecordingsDataManager.sortScheduleGroupsByDate(child, "desc");
                    }
                }

                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                titleBtn.setChecked(false);
                dateBtn.setChecked(true);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(false);
                break;
            case R.id.title_channel_btn:
                if (currentCriteriaBtnId != R.id.title_channel_btn) {
                    RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_channel_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }

                children = RecordingsDataManager.expandRecordings(clonedGroups);
                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                titleBtn.setChecked(false);
                dateBtn.setChecked(false);
                channelBtn.setChecked(true);
                deviceBtn.setChecked(false);
                break;
            case R.id.title_device_btn:
                if (currentCriteriaBtnId != R.id.title_device_btn) {
                    RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_device_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }

                children = RecordingsDataManager.expandRecordings(clonedGroups);
                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                titleBtn.setChecked(false);
                dateBtn.setChecked(false);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(true);
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        recordingsFragment = inflater.inflate(R.layout.recordings, container, false);

        try {
            // A value of -1 means no branding background, so the layout's own background stays.
            int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            if (background != -1) {
                recordingsFragment.setBackgroundColor(background);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        recordingsFragment.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);
        try {
            // The size-control icon reflects the current size when the view is created.
            if (isFullscreen()) {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }

        presentView(recordingsFragment);
        return recordingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This fragment contributes no options-menu items.
        setHasOptionsMenu(false);
    }

    @Override
    public ItvFragmentType getType() {

        return ItvFragmentType.RECORDINGS;
    }

    @Override
    public void notifyDataChanged(final AbsDataManager dataManager, ItvCommonObject root) {
        super.notifyDataChanged(dataManager, root);
        // Exact class comparison: only changes from `RecordingsDataManager` itself, not a
        // subclass, trigger a reload.
        if (dataManager.getClass() == RecordingsDataManager.class) {
            refresh();
        }
    }

    /**
     * Asks for confirmation; only the positive button starts the removal task, the negative one
     * just closes the dialog.
     */
    private void removeItem(final UIRecItem item) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.confirm).setMessage(R.string.remove_recording).setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ItemRemovalTask removeTask = new ItemRemovalTask();
                removeTask.setCtx(getActivity());
                removeTask.exec(item);
            }
        }).setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Enables a disabled recording task in the background and reports a remote-scheduler failure
     * with a dialog.
     */
    private class ItemAddTask extends ParallelTask<Void, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Set only when the scheduler call fails with `RemoteSchedulerException`; an
         * `InstantiationException` is only logged and shows no dialog.
         */
        private RemoteSchedulerException recordingException;
        private RecTask mTask;
        private Context mContext;

        public ItemAddTask(RecTask task) {
            mTask = task;
        }

        public void setCtx(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected void onPreExecute() {

            // Cleared before each run so `onPostExecute` only reports an error from this run.
            recordingException = null;
            dialog = new ProgressDialog(mContext);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ItvFusionApp.getInstance(RecordingsDataManager.class).enableRecording(mTask);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (RemoteSchedulerException e) {
                ItvLog.w(TAG, e.toString());
                recordingException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The progress dialog is closed before any error dialog appears, and the list is
            // reloaded whether or not the call failed.
            dialog.dismiss();
            if (recordingException != null) {
                showRSError(recordingException);
            }
            refresh();
        }

        private void showRSError(RemoteSchedulerException exception) {

            switch (exception.getService()) {
            default:
                break;
            }

            // The same generic error message is shown for every exception; the dialog can also be
            // closed by touching outside it.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setTitle(R.string.error);
            dialogBuilder.setMessage(R.string.recording_unhandled_error);
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            dialogBuilder.show().setCanceledOnTouchOutside(true);
        }

    }

    /**
     * Reapplies the checked sort to fresh data after `refresh` reloads `groups`. The direction
     * follows `currentCriteriaBtnId`: if it equals the checked button's id the sort is ascending,
     * otherwise descending. Example: date clicked twice leaves the id 0 with date checked, so this
     * sorts by date descending.
     */
    private void sortAfterListReorder() {

        ArrayList<UIRecItem> clonedGroups = (ArrayList<UIRecItem>) groups.clone();

        // If no toggle is checked, no sort runs and the groups keep the data manager's order.
        if (titleBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_title_btn) {
                RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "desc");
            }
        } else if (dateBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_date_btn) {
                RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "desc");
            }
        } else if (channelBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_channel_btn) {
                RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "desc");
            }
        } else if (deviceBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_device_btn) {
                RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "desc");
            }
        }

        // As in the click handler, only the date criterion also sorts each group's children.
        ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(clonedGroups);
        if (dateBtn.isChecked()) {
            for (ArrayList<UIRecItem> child : children) {
                if (currentCriteriaBtnId == R.id.title_date_btn) {
                    RecordingsDataManager.sortScheduleGroupsByDate(child, "asc");
                } else {
                    RecordingsDataManager.sortScheduleGroupsByDate(child, "desc");
                }
            }
        }

        adapter.changeListsAndNotifyDataSet(clonedGroups, children);
    }

    /**
     * Builds the list view, wires group and child clicks, loads the recordings for the current
     * time and creates the adapter that the title buttons and `refresh` later use.
     */
    @Override
    public View getContentView(ViewGroup parent) throws InstantiationException {

        expandbleList = (ExpandableListView) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_content, parent, false);
        expandbleList.setDividerHeight(2);
        expandbleList.setGroupIndicator(null);
        expandbleList.setChildIndicator(null);
        expandbleList.setClickable(false);
        // Returning true consumes the click and stops the list from expanding the group; returning
        // false keeps the default expand/collapse.
        expandbleList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                UIRecItem recItem = (UIRecItem) v.getTag();

                if (recItem == null) {
                    return false;
                } else {
                    try {
                        // Only when the data manager exists and its API level is at least
                        // `REMOTE_SCHEDULER_20` does a group marked forced-to-single open details
                        // instead of expanding.
                        if (ItvFusionApp.isInstantiated(RecordingsDataManager.class) && ItvFusionApp.getInstance(RecordingsDataManager.class).getApiLevel() >= RSUser.REMOTE_SCHEDULER_20) {
                            if (recItem.isForcedToSingle()) {
                                ItvRecordingObject recordingObject = new ItvRecordingObject(recItem);
                                getMainActivity().previewDetails(recordingObject);
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } catch (JSONException e) {
                        ItvLog.e(TAG, e.toString());
                        return false;
                    } catch (java.lang.InstantiationException e) {
                        ItvLog.e(TAG, e.toString());
                        return false;
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.toString());
                        return false;
                    }
                }
            }

        });

        try {
            // The child click listener is installed only at that API level; below it, child clicks
            // fall through to the list's default handling.
            if (ItvFusionApp.isInstantiated(RecordingsDataManager.class) && ItvFusionApp.getInstance(RecordingsDataManager.class).getApiLevel() >= RSUser.REMOTE_SCHEDULER_20) {
                expandbleList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                        try {
                            ItvRecordingObject recordingObject = new ItvRecordingObject((UIRecItem) v.getTag());
                            getMainActivity().previewDetails(recordingObject);
                        } catch (JSONException e) {
                            ItvLog.e(TAG, e.toString());
                        } catch (FragmentDetachedException e) {
                            ItvLog.e(TAG, e.toString());
                        }
                        // Always consumed, even when building or showing the details failed and
                        // was only logged.
                        return true;
                    }
                });
            }

            // Recordings are fetched relative to the current time in milliseconds.
            long currDate = Calendar.getInstance().getTimeInMillis();
            groups = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllRecordings(currDate);
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        // If the data manager was missing, `groups` keeps its earlier value; on the first call
        // that is null.
        ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(groups);
        adapter = new RecordingsAdapter(getActivity(), groups, children, listener);
        expandbleList.setAdapter(adapter);
        return expandbleList;
    }

    /**
     * Builds the title bar, wires the expand control and sort toggles, applies branding text
     * colors and triggers an initial ascending title sort.
     */
    @Override
    public View getTitleView(ViewGroup parent) throws java.lang.InstantiationException {

        View recordingsTitle = LayoutInflater.from(getActivity()).inflate(R.layout.recordings_title, parent, false);

        // expand/collapse btn
        View expandBtn = recordingsTitle.findViewById(R.id.title_expand_btn);
        // False means the groups are not all expanded, so the first click expands them.
        expandBtn.setTag(false);
        expandBtn.setOnClickListener(titleButtonsListener);

        // titles btns
        titleBtn = (ToggleButton) recordingsTitle.findViewById(R.id.title_title_btn);
        dateBtn = (ToggleButton) recordingsTitle.findViewById(R.id.title_date_btn);
        channelBtn = (ToggleButton) recordingsTitle.findViewById(R.id.title_channel_btn);
        deviceBtn = (ToggleButton) recordingsTitle.findViewById(R.id.title_device_btn);
        titleBtn.setOnClickListener(titleButtonsListener);
        dateBtn.setOnClickListener(titleButtonsListener);
        channelBtn.setOnClickListener(titleButtonsListener);
        deviceBtn.setOnClickListener(titleButtonsListener);

        BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
        // Branding colors of -1 mean unset; the custom color list is built only when at least one
        // is set.
        if (branding.getSelectedTabTextColor() != -1 || branding.getNonselectedTabTextColor() != -1) {
            ColorStateList defaultColors = titleBtn.getTextColors();
            int[] defaultState = new int[] {};
            // Example: a selected color set and the nonselected one -1 gives unchecked text the
            // button's default color and checked text the branding color.
            int defaultColor = branding.getNonselectedTabTextColor();
            defaultColor = defaultColor == -1 ? defaultColors.getDefaultColor() : defaultColor;
            int[] checkedState = new int[] { android.R.attr.state_checked };
            int checkedColor = branding.getSelectedTabTextColor();
            checkedColor = checkedColor == -1 ? defaultColors.getColorForState(checkedState, defaultColors.getDefaultColor()) : checkedColor;
            // Order matters: the empty state set matches every state, so the checked entry must
            // come first to be reached.
            ColorStateList tabColors = new ColorStateList(new int[][] { checkedState, defaultState }, new int[] { checkedColor, defaultColor });
            titleBtn.setTextColor(tabColors);
            dateBtn.setTextColor(tabColors);
            channelBtn.setTextColor(tabColors);
            deviceBtn.setTextColor(tabColors);
        }

        // Reset so the click below counts as a first click on title and sorts ascending, checking
        // the title toggle.
        currentCriteriaBtnId = 0;
        titleBtn.performClick();

        return recordingsTitle;
    }

    @Override
    public void refresh() {

        try {
            // A missing data manager leaves the current list untouched with no log; the sort and
            // the extra notify are skipped before the title buttons and the adapter are created.
            groups = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllRecordings(Calendar.getInstance().getTimeInMillis());
            // `titleBtn` is null until `getTitleView` has run, so no sort is reapplied before the
            // title bar exists.
            if (titleBtn != null) {
                sortAfterListReorder();
            }
        } catch (java.lang.InstantiationException e) {
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * No settings are saved, so `restoreState` has nothing to read.
     */
    @Override
    public Bundle saveSettings() {

        return null;
    }

    @Override
    public void restoreState(Bundle state) {

    }
}
