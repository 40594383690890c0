/*
 * Binds recording items to an expandable list: each group row has a parallel list of child items,
 * kept by index in `children`. A group with no children is drawn as a standalone item with its
 * state icon, device and management button. A group with children is drawn as a summary row whose
 * caption comes from its last child, and its children are drawn as tree rows below it. Both row
 * kinds inflate the same layout and share one date formatter, so each bind resets every view
 * property it relies on. Clicks on the tree arrow and management button go to the one listener
 * passed in, which tells them apart by tag.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ExtendedRecAsset;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.utils.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecordingsAdapter extends BaseExpandableListAdapter {

    private final Context ctx;
    private final LayoutInflater inflater;
    /**
     * Group items, indexed by group position; `children.get(i)` holds the items under
     * `groups.get(i)`.
     */
    private ArrayList<UIRecItem> groups;
    /**
     * May be shorter than `groups`; any group past its end counts as having no children.
     */
    private ArrayList<ArrayList<UIRecItem>> children;
    private final View.OnClickListener listener;
    /**
     * Weekday-prefixed pattern used for dates in the current year; `dateYearPattern` is used
     * otherwise.
     */
    private String datePattern = "";
    private String dateYearPattern = "";
    private String timePattern = "";
    /**
     * Single formatter whose pattern is overwritten on every `getDateString` call, so after each
     * call it holds `timePattern`.
     */
    private SimpleDateFormat mDateFormatter;
    private final Date mDateInstance;
    /**
     * Stays -1 when branding could not be read, which leaves the layout's own text colours in
     * place.
     */
    int titleTextColor = -1;

    /**
     * The caller's lists are stored by reference, not copied, so they must stay parallel by index
     * for as long as the adapter uses them.
     */
    public RecordingsAdapter(Context context, ArrayList<UIRecItem> groups, ArrayList<ArrayList<UIRecItem>> children, View.OnClickListener listener) {
        this.ctx = context;
        this.groups = groups;
        this.children = children;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        // Takes the locale's short date pattern, then reuses the same field for the short time
        // formatter below.
        mDateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
        dateYearPattern = mDateFormatter.toPattern();
        datePattern = UIUtils.getCurrentYearDatePattern(dateYearPattern);
        // Prefixes the abbreviated weekday, so current-year dates render as weekday, comma, then
        // the date.
        datePattern = "EEE, " + datePattern;

        mDateFormatter = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
        timePattern = mDateFormatter.toPattern();
        mDateInstance = new Date();
        // If the branding instance cannot be created, `titleTextColor` keeps its -1 default.
        try {
            initBranding();
        } catch (InstantiationException e) {

        }
    }

    private void initBranding() throws InstantiationException {
        BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
        titleTextColor = branding.getTitleTextColor();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View contentView, ViewGroup parent) {
        // Only a group with zero children is drawn as a standalone item instead of a collapsible
        // summary.
        boolean shouldForceToSingle = getChildrenCount(groupPosition) == 0;

        if (null == contentView) {
            contentView = inflater.inflate(R.layout.recordings_item, parent, false);
        }
        ImageView treeArrow = (ImageView) contentView.findViewById(R.id.recordings_item_tree);

        TextView title = (TextView) contentView.findViewById(R.id.recordings_item_title);
        TextView dateTitle = (TextView) contentView.findViewById(R.id.recordings_item_date_title);
        TextView dateSubtitle = (TextView) contentView.findViewById(R.id.recordings_item_date_subtitle);
        TextView channel = (TextView) contentView.findViewById(R.id.recordings_item_channel);
        TextView device = (TextView) contentView.findViewById(R.id.recordings_item_device_status);
        ImageView deviceIcon = (ImageView) contentView.findViewById(R.id.recordings_item_device);
        ImageView managementBtn = (ImageView) contentView.findViewById(R.id.recordings_item_management_btn);
        if(titleTextColor != -1){
            title.setTextColor(titleTextColor);
            dateTitle.setTextColor(titleTextColor);
            dateSubtitle.setTextColor(titleTextColor);
            channel.setTextColor(titleTextColor);
            device.setTextColor(titleTextColor);
        }
        UIRecItem schedule = getGroup(groupPosition);


        // Semi-transparent black (alpha 100 of 255) marks group rows; child rows set a transparent
        // background on the shared layout.
        contentView.setBackgroundColor(Color.argb(100, 0, 0, 0));

        if (isExpanded)
            treeArrow.setImageResource(R.drawable.cell_group_expanded);
        else
            treeArrow.setImageResource(R.drawable.cell_group_collapsed);

        channel.setVisibility(View.VISIBLE);

        // Standalone rows show the full item controls, like a child row, and hide the summary
        // caption.
        if (shouldForceToSingle) {
            managementBtn.setVisibility(View.VISIBLE);
            device.setVisibility(View.VISIBLE);
            deviceIcon.setVisibility(View.VISIBLE);
            dateTitle.setVisibility(View.GONE);
            if(schedule.isRestricted())
                title.setText(R.string.restricted);
            else {
                String titleStr = schedule.getTitle();
                if(titleStr != null)
                    title.setText(titleStr);
                else
                    title.setText(R.string.no_title);
            }
            String deviceStr = schedule.getDeviceName();
            if(deviceStr == null)
                deviceStr = ctx.getString(R.string.rec_schedule_on_unknown);
            device.setText(deviceStr);
            if (schedule.isEnabled())
                managementBtn.setImageResource(R.drawable.cell_delete);
            else
                managementBtn.setImageResource(R.drawable.cell_add);

            // Replaces the expand/collapse arrow set above with the item's standalone state icon,
            // since there is nothing to expand.
            treeArrow.setImageResource(getRecordingState(schedule).getSingleResource());

            if (schedule.isNetworkDVR())
                deviceIcon.setImageResource(R.drawable.device_ndvr);
            else
                deviceIcon.setImageResource(R.drawable.device_scheduled);

        } else {
            dateTitle.setVisibility(View.VISIBLE);
            //Last child Should be latest such schedule
            ArrayList<UIRecItem> subChildren = children.get(groupPosition);
            // The list is non-empty here because `shouldForceToSingle` was false; the last child
            // supplies the caption.
            UIRecItem childSchedule = subChildren.get(subChildren.size() - 1);
            if (childSchedule instanceof ExtendedRecAsset)
                dateTitle.setText(R.string.last_recorded_on);
            else if (childSchedule instanceof ExtendedRecTask)
                dateTitle.setText(R.string.last_scheduled_on);

            // Summary rows carry no per-item actions, so these stay in the layout but are not
            // shown.
            managementBtn.setVisibility(View.INVISIBLE);
            device.setVisibility(View.INVISIBLE);
            deviceIcon.setVisibility(View.INVISIBLE);
            if(schedule.isRestricted())
                title.setText(R.string.restricted);
            else {
                String titleStr = schedule.getTitle();
                if(titleStr != null)
                    title.setText(titleStr);
                else
                    title.setText(R.string.no_title);
            }
        }

        // The subtitle always uses the group item's own start time, even on summary rows.
        dateSubtitle.setText(getDateString(schedule));
        channel.setText(schedule.getChannelName());

        // The listener receives an Integer group position from the arrow and a `UIRecItem` from
        // the management button.
        treeArrow.setTag(groupPosition);
        managementBtn.setTag(schedule);

        treeArrow.setOnClickListener(listener);
        managementBtn.setOnClickListener(listener);

        // Only standalone rows carry their item as the row tag; summary rows are cleared to null,
        // because a recycled view may still hold an item tag.
        if (shouldForceToSingle) {
            contentView.setTag(schedule);
        } else {
            contentView.setTag(null);
        }

        return contentView;
    }

    /**
     * Builds date, the localised "at" word, then time, all from the item's start in epoch
     * milliseconds, using the shared formatter.
     */
    private String getDateString(UIRecItem schedule){
        String at = ctx.getString(R.string.at);
        String pattern = datePattern;
        long startDateTime = schedule.getStartDateTime();
        Calendar date = Calendar.getInstance();
        // The current year is read before `setTimeInMillis` overwrites the calendar with the
        // recording start.
        int currentYear = date.get(Calendar.YEAR);
        date.setTimeInMillis(startDateTime);
        int recordingYear = date.get(Calendar.YEAR);
        // For example, a recording from a previous year switches to the locale short pattern that
        // shows the year.
        if (currentYear != recordingYear)
            pattern = dateYearPattern;
        mDateInstance.setTime(startDateTime);
        mDateFormatter.applyPattern(pattern);
        String dateString = mDateFormatter.format(mDateInstance);

        // Leaves the shared formatter set to the time pattern, which the next call overwrites
        // anyway.
        mDateFormatter.applyPattern(timePattern);
        String timeString = mDateFormatter.format(mDateInstance);

        StringBuilder strDate = new StringBuilder();
        strDate.append(dateString).append(" ").append(at).append(" ").append(timeString);


        return strDate.toString();
    }

    /**
     * Swaps both lists at once so group and child indexes stay in step, then triggers a redraw.
     */
    public void changeListsAndNotifyDataSet(ArrayList<UIRecItem> groups, ArrayList<ArrayList<UIRecItem>> children) {
        this.groups = groups;
        this.children = children;
        this.notifyDataSetChanged();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View contentView, ViewGroup parent) {
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.recordings_item, parent, false);
        }

        ImageView treeArrow = (ImageView) contentView.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) contentView.findViewById(R.id.recordings_item_title);
        TextView dateTitle = (TextView) contentView.findViewById(R.id.recordings_item_date_title);
        TextView dateSubtitle = (TextView) contentView.findViewById(R.id.recordings_item_date_subtitle);
        TextView device = (TextView) contentView.findViewById(R.id.recordings_item_device_status);
        ImageView deviceIcon = (ImageView) contentView.findViewById(R.id.recordings_item_device);
        ImageView managementBtn = (ImageView) contentView.findViewById(R.id.recordings_item_management_btn);
        if(titleTextColor != -1){
            title.setTextColor(titleTextColor);
            dateTitle.setTextColor(titleTextColor);
            dateSubtitle.setTextColor(titleTextColor);
            device.setTextColor(titleTextColor);
        }
        UIRecItem schedule = getChild(groupPosition, childPosition);

        // Clears any group background that a recycled group view may carry.
        contentView.setBackgroundColor(0);


        // The last child gets the end connector and the others the middle connector, so the tree
        // line stops at the final row.
        if (childPosition == getChildrenCount(groupPosition) - 1)
            treeArrow.setImageResource(getRecordingState(schedule).getEndResource());
        else
            treeArrow.setImageResource(getRecordingState(schedule).getMiddleResource());

        if (schedule.isEnabled())
            managementBtn.setImageResource(R.drawable.cell_delete);
        else
            managementBtn.setImageResource(R.drawable.cell_add);

        if (schedule.isNetworkDVR())
            deviceIcon.setImageResource(R.drawable.device_ndvr);
        else
            deviceIcon.setImageResource(R.drawable.device_scheduled);

        // The caption is only for summary rows; unlike `getGroupView`, the channel view is not
        // touched here.
        dateTitle.setVisibility(View.GONE);
        managementBtn.setVisibility(View.VISIBLE);
        device.setVisibility(View.VISIBLE);
        deviceIcon.setVisibility(View.VISIBLE);

        if(schedule.isRestricted())
            title.setText(R.string.restricted);
        else {
            String titleStr = schedule.getTitle();
            if(titleStr != null)
                title.setText(titleStr);
            else
                title.setText(R.string.no_title);
        }

        String deviceStr = schedule.getDeviceName();
        if(deviceStr == null)
            deviceStr = ctx.getString(R.string.rec_schedule_on_unknown);
        device.setText(deviceStr);

        dateSubtitle.setText(getDateString(schedule));

        managementBtn.setTag(schedule);
        managementBtn.setOnClickListener(listener);
        // Child rows always carry their item as the row tag, like standalone group rows.
        contentView.setTag(schedule);
        return contentView;
    }

    /**
     * Chooses the state by runtime type, then by status; a status not matched falls back to
     * `isEnabled`, where disabled gives DISABLED and enabled gives WARNING.
     */
    private RecordingStates getRecordingState(UIRecItem schedule) {
        if (schedule instanceof ExtendedRecTask) {
            // Pending tasks are SCHEDULED, recording tasks RECORDING, disabled tasks DISABLED and
            // invalid tasks WARNING.
            if (ScheduleStatus.TASK_PENDING == schedule.getStatus())
                return RecordingStates.SCHEDULED;
            else if (ScheduleStatus.TASK_RECORDING == schedule.getStatus())
                return RecordingStates.RECORDING;
            else if (ScheduleStatus.TASK_DISABLED == schedule.getStatus())
                return RecordingStates.DISABLED;
            else if (ScheduleStatus.INVALID == schedule.getStatus())
                return RecordingStates.WARNING;
            else if (!schedule.isEnabled())
                return RecordingStates.DISABLED;
            else
                return RecordingStates.WARNING;
        } else if (schedule instanceof ExtendedRecAsset) {
            // Writable and full assets both count as DONE, ingested ones as INGESTED, and failed
            // or invalid ones as WARNING.
            if (ScheduleStatus.ASSET_WRITABLE == schedule.getStatus())
                return RecordingStates.DONE;

            else if (ScheduleStatus.ASSET_FULL == schedule.getStatus())
                return RecordingStates.DONE;
            else if (ScheduleStatus.ASSET_INGESTED == schedule.getStatus())
                return RecordingStates.INGESTED;
            else if (ScheduleStatus.ASSET_FAILED == schedule.getStatus())
                return RecordingStates.WARNING;
            else if (ScheduleStatus.INVALID == schedule.getStatus())
                return RecordingStates.WARNING;

            else if (!schedule.isEnabled())
                return RecordingStates.DISABLED;
            else
                return RecordingStates.WARNING;
        } else
            return RecordingStates.DEFAULT;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups beyond the end of `children` report zero children instead of throwing.
        return (groupPosition >= children.size()) ? 0 : children.get(groupPosition).size();
    }

    @Override
    public UIRecItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public UIRecItem getChild(int groupPosition, int childPosition) {
        // Returns null for a group with no child list; a child index out of range still throws
        // from the inner list.
        return (groupPosition >= children.size()) ? null : children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0, which matches `hasStableIds` returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Each state holds three drawables: the connector for a middle child, the connector for the
     * last child, and the icon for a standalone group row.
     */
    enum RecordingStates {
        /**
         * INGESTED and DONE use identical drawables, so they look the same on screen.
         */
        INGESTED(R.drawable.cell_tree_done, R.drawable.cell_end_tree_done, R.drawable.cell_done),
        DONE(R.drawable.cell_tree_done, R.drawable.cell_end_tree_done, R.drawable.cell_done),
        RECORDING(R.drawable.cell_tree_recording, R.drawable.cell_end_tree_recording, R.drawable.cell_recording),
        SCHEDULED(R.drawable.cell_tree_scheduled, R.drawable.cell_end_tree_scheduled, R.drawable.cell_scheduled),
        DISABLED(R.drawable.cell_tree_disabled, R.drawable.cell_end_tree_disabled, R.drawable.cell_disabled),
        WARNING(R.drawable.cell_tree_warning, R.drawable.cell_end_tree_warning, R.drawable.cell_warning),
        /**
         * Used for items that are neither tasks nor assets, giving an empty icon in every
         * position.
         */
        DEFAULT(R.drawable.cell_empty, R.drawable.cell_empty, R.drawable.cell_empty);
        int endResource;
        int middleResource;
        int singleResource;

        /**
         * Arguments come in middle, end, single order, which differs from the field declaration
         * order, so new states must follow this signature.
         */
        RecordingStates(int middle, int end, int single) {
            middleResource = middle;
            endResource = end;
            singleResource = single;

        }

        public int getSingleResource() {
            return singleResource;
        }

        public int getMiddleResource() {
            return middleResource;
        }

        public int getEndResource() {
            return endResource;
        }
    }
}
