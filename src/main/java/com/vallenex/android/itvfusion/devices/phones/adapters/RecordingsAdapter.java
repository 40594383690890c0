/*
 * Renders a two-level list of recordings and scheduled recording tasks, taking a list of group
 * items plus a parallel list of child lists where index i of each belongs together. A group whose
 * child list is missing or empty is drawn as one full row with device, management button and state
 * icon. A group with children is drawn as a header with an expand arrow, and its children are
 * drawn as full rows with middle or end tree connectors. getRecordingState maps each item's type
 * and status to a RecordingStates value that supplies the drawable for each row position.
 * getDateString reuses one formatter and one Date on every call, so its calls must not overlap;
 * branding colors are read once at construction.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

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

    /**
     * Top-level items. children may be shorter than this list, and the missing groups count as
     * having no children.
     */
    private ArrayList<UIRecItem> groups;
    private ArrayList<ArrayList<UIRecItem>> children;
    private final LayoutInflater inflater;
    private final View.OnClickListener listener;
    private final Context ctx;
    /**
     * One formatter holds the date pattern and then the time pattern in turn. getDateString
     * applies a pattern before each format call and leaves timePattern applied afterwards.
     */
    private SimpleDateFormat mDateFormatter;
    /**
     * A Date reused for every formatted row instead of allocating one per row. It is shared,
     * mutable state alongside mDateFormatter.
     */
    private final Date mDateInstance;

    /**
     * Pattern for start times in the current year: a weekday prefix plus the pattern returned by
     * UIUtils.getCurrentYearDatePattern. Other years use dateYearPattern, the locale's raw short
     * date pattern.
     */
    private String datePattern = "";
    private String dateYearPattern = "";
    private String timePattern = "";

    //Branding colors
    private int titleColor = Color.WHITE;

    /**
     * White serves as the "not branded" value. The view methods apply only colors that differ from
     * white, so white from branding leaves the layout's own text colors.
     */
    private int contentColor = Color.WHITE;

    public RecordingsAdapter(Context ctx, ArrayList<UIRecItem> groups, ArrayList<ArrayList<UIRecItem>> children, View.OnClickListener listener) {
        this.ctx = ctx;
        this.groups = groups;
        this.children = children;
        this.listener = listener;
        inflater = LayoutInflater.from(ctx);
        // The casts assume the locale's short date and time instances are SimpleDateFormat, so
        // their patterns can be read and reapplied later.
        mDateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
        dateYearPattern = mDateFormatter.toPattern();
        datePattern = UIUtils.getCurrentYearDatePattern(dateYearPattern);
        // Only the current-year pattern gets the weekday prefix; the year pattern stays as the
        // locale gives it.
        datePattern = "EEE, " + datePattern;
        // The field is reassigned to the time formatter, which getDateString then reuses for both
        // date and time.
        mDateFormatter = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
        timePattern = mDateFormatter.toPattern();
        mDateInstance = new Date();

        //init branding
        try {
            // If the branding manager cannot be obtained, both colors stay white and the rows keep
            // their layout colors.
            initBranding();
        } catch (InstantiationException ee) { /* keep the default colors */}
    }

    private void initBranding() throws InstantiationException {
        BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
        this.titleColor = branding.getTitleTextColor();
        this.contentColor = branding.getContenetTextColor();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group beyond the end of children has zero children. getGroupView then draws it as a
        // standalone row rather than indexing past the list.
        if (groupPosition >= children.size()) {
            return 0;
        }
        return children.get(groupPosition).size();
    }

    @Override
    public UIRecItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public UIRecItem getChild(int groupPosition, int childPosition) {
        // Returns null for the same out-of-range groups that getChildrenCount reports as empty.
        if (groupPosition >= children.size()) {
            return null;
        }
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0 and hasStableIds is false, so the list cannot match rows
        // across data changes by id.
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Zero children, whether the child list is missing or empty, turns the group into a full
        // standalone row.
        boolean isForcedToSingle = getChildrenCount(groupPosition) == 0;
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.recordings_item, parent, false);
        }
        ImageView treeArrow = (ImageView) v.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) v.findViewById(R.id.recordings_item_title);
        TextView dateSubtitle = (TextView) v.findViewById(R.id.recordings_item_date_subtitle);
        TextView channel = (TextView) v.findViewById(R.id.recordings_item_channel);
        TextView device = (TextView) v.findViewById(R.id.recordings_item_device_status);
        ImageView deviceIcon = (ImageView) v.findViewById(R.id.recordings_item_device);
        ImageView managementBtn = (ImageView) v.findViewById(R.id.recordings_item_management_btn);
        // Colors are set only when branded. Rows are recycled, but the same colors apply to every
        // row, so nothing stale carries over.
        if (this.titleColor != Color.WHITE) {
            title.setTextColor(this.titleColor);
        }
        if (this.contentColor != Color.WHITE) {
            dateSubtitle.setTextColor(this.contentColor);
            channel.setTextColor(this.contentColor);
            device.setTextColor(this.contentColor);
        }
        UIRecItem schedule = getGroup(groupPosition);
        // Group rows get semi-transparent black (alpha 100 of 255), and child rows set
        // transparent. Each row sets its own background because views are recycled.
        v.setBackgroundColor(Color.argb(100, 0, 0, 0));
        if (isForcedToSingle) {
            // These controls are shown explicitly because the same recycled view may previously
            // have been a header that hid them.
            managementBtn.setVisibility(View.VISIBLE);
            device.setVisibility(View.VISIBLE);
            deviceIcon.setVisibility(View.VISIBLE);
            if(schedule.isRestricted()){
                title.setText(R.string.restricted);
            }else {
                String titleStr = schedule.getTitle();
                if (titleStr != null) {
                    title.setText(titleStr);
                } else {
                    title.setText(R.string.no_title);
                }
            }
            String deviceStr = schedule.getDeviceName();
            if (deviceStr == null) {
                deviceStr = ctx.getString(R.string.rec_schedule_on_unknown);
            }
            device.setText(deviceStr);
            // Set management button
            if (schedule.isEnabled()) {
                managementBtn.setImageResource(R.drawable.cell_delete);
            } else {
                managementBtn.setImageResource(R.drawable.cell_add);
            }
            // Set recording state
            treeArrow.setImageResource(getRecordingState(schedule).getSingleResource());
            // Set provider icon
            if (schedule.isNetworkDVR()) {
                deviceIcon.setImageResource(R.drawable.device_ndvr);
            } else {
                deviceIcon.setImageResource(R.drawable.device_scheduled);
            }
            // Set date subtitle
            dateSubtitle.setText(getDateString(schedule));
            channel.setText(schedule.getChannelName());
        } else {
            if (isExpanded) {
                treeArrow.setImageResource(R.drawable.cell_group_expanded);
            } else {
                treeArrow.setImageResource(R.drawable.cell_group_collapsed);
            }

            // The type of the last child picks the header label: an asset gives "last recorded on"
            // and a task gives "last scheduled on". The date shown is the group item's own start
            // time, not the child's. For any other type, both text views are left unchanged.
            ArrayList<UIRecItem> subChildren = children.get(groupPosition);
            UIRecItem childSchedule = subChildren.get(subChildren.size() - 1);
            if (childSchedule instanceof ExtendedRecAsset) {
                dateSubtitle.setText(R.string.last_recorded_on);
                channel.setText(getDateString(schedule));
            } else if (childSchedule instanceof ExtendedRecTask) {
                dateSubtitle.setText(R.string.last_scheduled_on);
                channel.setText(getDateString(schedule));
            }
            // Headers hide the device text, device icon and management button.
            managementBtn.setVisibility(View.GONE);
            device.setVisibility(View.GONE);
            deviceIcon.setVisibility(View.GONE);
            if(schedule.isRestricted()){
                title.setText(R.string.restricted);
            }else {
                String titleStr = schedule.getTitle();
                if (titleStr != null) {
                    title.setText(titleStr);
                } else {
                    title.setText(R.string.no_title);
                }
            }
        }
        // One listener serves every row. The arrow carries the group position and the management
        // button carries the item, so the listener can tell them apart by tag.
        treeArrow.setTag(groupPosition);
        managementBtn.setTag(schedule);
        treeArrow.setOnClickListener(listener);
        managementBtn.setOnClickListener(listener);
        // The row itself carries the item only for standalone rows. Header rows are tagged null,
        // so a click on them has no item.
        if (isForcedToSingle) {
            v.setTag(schedule);
        } else {
            v.setTag(null);
        }

        return v;
    }

    /**
     * Formats the start time as "<date> <at> <time>" using the localized "at" string. The date
     * part includes the year only when the start time falls outside the current year.
     */
    private String getDateString(UIRecItem schedule) {
        String at = ctx.getString(R.string.at);
        String pattern = datePattern;
        long startDateTime = schedule.getStartDateTime();

        // Use the pattern with the year only for recordings outside the current year
        Calendar date = Calendar.getInstance();
        // The current year must be read before setTimeInMillis, because the same Calendar is then
        // moved to the recording's time.
        int currentYear = date.get(Calendar.YEAR);
        date.setTimeInMillis(startDateTime);
        int recordingYear = date.get(Calendar.YEAR);
        if (currentYear != recordingYear) {
            pattern = dateYearPattern;
        }

        // The shared Date and formatter are switched to the date pattern, then to the time
        // pattern, so both parts format the same instant.
        mDateInstance.setTime(startDateTime);
        mDateFormatter.applyPattern(pattern);
        String dateString = mDateFormatter.format(mDateInstance);
        mDateFormatter.applyPattern(timePattern);
        String timeString = mDateFormatter.format(mDateInstance);
        StringBuilder strDate = new StringBuilder();
        strDate.append(dateString)
                .append(" ")
                .append(at)
                .append(" ")
                .append(timeString);
        return strDate.toString();
    }

    /**
     * Replaces both lists by reference and redraws. The caller must keep children aligned
     * index-by-index with groups.
     */
    public void changeListsAndNotifyDataSet(ArrayList<UIRecItem> groups, ArrayList<ArrayList<UIRecItem>> children) {
        this.groups = groups;
        this.children = children;
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View contentView, ViewGroup parent) {
        View v = contentView;
        if (v == null) {
            v = inflater.inflate(R.layout.recordings_item, parent, false);
        }
        ImageView treeArrow = (ImageView) v.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) v.findViewById(R.id.recordings_item_title);
        TextView dateSubtitle = (TextView) v.findViewById(R.id.recordings_item_date_subtitle);
        TextView channel = (TextView) v.findViewById(R.id.recordings_item_channel);
        TextView device = (TextView) v.findViewById(R.id.recordings_item_device_status);
        ImageView deviceIcon = (ImageView) v.findViewById(R.id.recordings_item_device);
        ImageView managementBtn = (ImageView) v.findViewById(R.id.recordings_item_management_btn);
        if (this.titleColor != Color.WHITE) {
            title.setTextColor(this.titleColor);
        }
        if (this.contentColor != Color.WHITE) {
            dateSubtitle.setTextColor(this.contentColor);
            channel.setTextColor(this.contentColor);
            device.setTextColor(this.contentColor);
        }
        UIRecItem schedule = getChild(groupPosition, childPosition);
        // A transparent background marks a child row and clears any group tint left by recycling.
        v.setBackgroundColor(0);
        // Set tree arrow
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            treeArrow.setImageResource(getRecordingState(schedule).getEndResource());
        } else {
            treeArrow.setImageResource(getRecordingState(schedule).getMiddleResource());
        }
        // Set management button
        if (schedule.isEnabled()) {
            managementBtn.setImageResource(R.drawable.cell_delete);
        } else {
            managementBtn.setImageResource(R.drawable.cell_add);
        }
        // Set provider icon
        if (schedule.isNetworkDVR()) {
            deviceIcon.setImageResource(R.drawable.device_ndvr);
        } else {
            deviceIcon.setImageResource(R.drawable.device_scheduled);
        }
        // These controls are shown explicitly because a recycled view may have had them hidden.
        managementBtn.setVisibility(View.VISIBLE);
        device.setVisibility(View.VISIBLE);
        deviceIcon.setVisibility(View.VISIBLE);
        if(schedule.isRestricted()){
            title.setText(R.string.restricted);
        }else {
            String titleStr = schedule.getTitle();
            if (titleStr != null) {
                title.setText(titleStr);
            } else {
                title.setText(R.string.no_title);
            }
        }
        String deviceStr = schedule.getDeviceName();
        if (deviceStr == null) {
            deviceStr = ctx.getString(R.string.rec_schedule_on_unknown);
        }
        device.setText(deviceStr);
        // Set date subtitle
        dateSubtitle.setText(getDateString(schedule));
        channel.setText(schedule.getChannelName());

        managementBtn.setTag(schedule);
        managementBtn.setOnClickListener(listener);
        // A child row is always tagged with its item, just like a standalone group row.
        v.setTag(schedule);

        return v;
    }

    /**
     * For a task, pending maps to SCHEDULED, recording to RECORDING, disabled to DISABLED, and
     * invalid to WARNING. For an asset, writable, full and ingested map to DONE, while failed and
     * invalid map to WARNING. Any other status gives DISABLED if the item is not enabled,
     * otherwise WARNING. Items of any other type get DEFAULT.
     */
    private RecordingStates getRecordingState(UIRecItem schedule) {

        if (schedule instanceof ExtendedRecTask) {
            if (ScheduleStatus.TASK_PENDING == schedule.getStatus()) {
                return RecordingStates.SCHEDULED;
            } else if (ScheduleStatus.TASK_RECORDING == schedule.getStatus()) {
                return RecordingStates.RECORDING;
            } else if (ScheduleStatus.TASK_DISABLED == schedule.getStatus()) {
                return RecordingStates.DISABLED;
            } else if (ScheduleStatus.INVALID == schedule.getStatus()) {
                return RecordingStates.WARNING;
            } else if (!schedule.isEnabled()) {
                return RecordingStates.DISABLED;
            } else {
                return RecordingStates.WARNING;
            }
        } else if (schedule instanceof ExtendedRecAsset) {
            if (ScheduleStatus.ASSET_WRITABLE == schedule.getStatus()) {
                return RecordingStates.DONE;
            } else if (ScheduleStatus.ASSET_FULL == schedule.getStatus()) {
                return RecordingStates.DONE;
            } else if (ScheduleStatus.ASSET_INGESTED == schedule.getStatus()) {
                return RecordingStates.DONE;
            } else if (ScheduleStatus.ASSET_FAILED == schedule.getStatus()) {
                return RecordingStates.WARNING;
            } else if (ScheduleStatus.INVALID == schedule.getStatus()) {
                return RecordingStates.WARNING;
            } else if (!schedule.isEnabled()) {
                return RecordingStates.DISABLED;
            } else {
                return RecordingStates.WARNING;
            }
        }
        return RecordingStates.DEFAULT;
    }

    /**
     * Each state holds three drawables: middle for a child that is not last, end for the last
     * child, and single for a standalone group row. DEFAULT uses the empty cell for all three.
     */
    enum RecordingStates {
        DONE(R.drawable.cell_tree_done, R.drawable.cell_end_tree_done, R.drawable.cell_done),
        RECORDING(R.drawable.cell_tree_recording, R.drawable.cell_end_tree_recording, R.drawable.cell_recording),
        SCHEDULED(R.drawable.cell_tree_scheduled, R.drawable.cell_end_tree_scheduled, R.drawable.cell_scheduled),
        DISABLED(R.drawable.cell_tree_disabled, R.drawable.cell_end_tree_disabled, R.drawable.cell_disabled),
        WARNING(R.drawable.cell_tree_warning, R.drawable.cell_end_tree_warning, R.drawable.cell_warning),
        DEFAULT(R.drawable.cell_empty, R.drawable.cell_empty, R.drawable.cell_empty);

        int middleResource;
        int endResource;
        int singleResource;

        RecordingStates(int middleResource, int endResource, int singleResource) {
            this.middleResource = middleResource;
            this.endResource = endResource;
            this.singleResource = singleResource;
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
