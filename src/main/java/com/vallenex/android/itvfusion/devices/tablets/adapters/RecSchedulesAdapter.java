/*
 * Builds the rows of a recording-schedule list drawn as a tree of master tasks and the occurrences
 * beneath them. getView picks one of three row styles per item, testing isForcedToSingle before
 * isMasterTask, and treats every other item as a child occurrence. A child row looks at the next
 * item to choose between a continuing branch and an end-of-branch connector, so the list must
 * place each master directly before its occurrences. Each row's button carries the task and the
 * shared VideoDetails as tags and uses the one click listener, which works out the add or remove
 * action from those tags.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecSchedulesAdapter extends ArrayAdapter<ExtendedRecTask> {
    /**
     * Click listener shared by the buttons of all rows; it is read in getView, so rows bound
     * before setOnClickListener keep whatever listener was set when they were bound.
     */
    private View.OnClickListener mListener;

    /**
     * Details object attached to every row's button so the click listener receives it together
     * with the task.
     */
    private VideoDetails mDetails;

    public RecSchedulesAdapter(Context context, int textViewResourceId, List<ExtendedRecTask> objects, VideoDetails details) {
        super(context, textViewResourceId, objects);
        mDetails = details;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never selectable as a whole; the only way to interact with a row is its button.
        return false;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View recycled, ViewGroup parent) {
        View view = recycled;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.rec_schedule_item, null);
        }

        // Fetched from the backing list; the child branch also reads the item at position + 1.
        ExtendedRecTask item = getItem(position);

        ImageView button = (ImageView) view.findViewById(R.id.rec_schedule_item_button);

        // Forced-to-single tasks are tested first, so a task that is both forced to single and a
        // master always gets this style.
        if (item.isForcedToSingle()) {
            String title = item.getTitle();
            if (title != null && !title.equals("")) {
                ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(title);
            } else {
                ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            }

            String device = item.getDeviceName();
            long time = item.getStartDateTime();
            // Duration is in seconds; multiplying by a long 1000L keeps the product from
            // overflowing int for long durations. Example: start 20:00 and duration 5400 give an
            // end of 21:30.
            long timeTo = item.getStartDateTime() + item.getDuration() * 1000L;

            String duration = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(time)) + " - " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(timeTo));

            // Only forced-to-single rows append the time range after the device name; master rows
            // show the device alone.
            if (device != null) {
                device = getContext().getString(R.string.rec_schedule_on) + " " + device + ", " + duration;
            }

            else {
                device = getContext().getString(R.string.rec_schedule_on_unknown);
            }

            ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setText(device);

            // Enabled tasks offer removal, disabled ones offer adding, and the tree icon matches
            // that state.
            if (item.isEnabled()) {
                button.setImageResource(R.drawable.remove_item);
                ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
            }

            else {
                button.setImageResource(R.drawable.add_item);
                ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_disabled);
            }

            view.setBackgroundResource(R.drawable.rec_schedule_master_bg);
        }

        else if (item.isMasterTask()) {
            // Series masters get the series icon, while other masters share the plain recording
            // icon.
            if (item.isSeriesTask()) {
                ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_ser);
            }

            else {
                ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
            }

            if (item.isForcedToSingle() && !item.isEnabled()) {
                button.setImageResource(R.drawable.add_item);
            }

            else {
                button.setImageResource(R.drawable.remove_item);
            }

            String title = item.getTitle();
            if (title != null && !title.equals("")) {
                ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(title);
            } else {
                ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            }

            String device = item.getDeviceName();
            if (device != null) {
                device = getContext().getString(R.string.rec_schedule_on) + " " + device;
            }

            else {
                device = getContext().getString(R.string.rec_schedule_on_unknown);
            }

            ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setText(device);

            view.setBackgroundResource(R.drawable.rec_schedule_master_bg);
        }

        else {
            // A child continues the branch only when another child follows it. Example: for items
            // [M, a, b, M2], a is followed by b and gets the mid-branch icon, b is followed by
            // master M2 and gets the end icon, and a child in the last position always gets the
            // end icon.
            if (position != getCount() - 1 && !getItem(position + 1).isMasterTask()) {
                if (item.isEnabled()) {
                    ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem);
                }

                else {
                    ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_disabled);
                }
            }

            else {
                if (item.isEnabled()) {
                    ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist);
                }

                else {
                    ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist_disabled);
                }
            }

            if (item.isEnabled()) {
                button.setImageResource(R.drawable.remove_subitem);
            }

            else {
                button.setImageResource(R.drawable.add_subitem);
            }

            ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(getEventDate(item));
            ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setText(getEventDuration(item));

            // The else clears any background a recycled view kept from a master or current row.
            if (item.isCurrentTask()) {
                view.setBackgroundResource(R.drawable.rec_schedule_current_bg);
            } else {
                view.setBackgroundDrawable(null);
            }
        }

        // Tags are keyed by resource ids so the listener can pull the task and details back off
        // the clicked button.
        button.setTag(R.id.recording_task, item);
        button.setTag(R.id.detailed_object, mDetails);
        button.setOnClickListener(mListener);

        return view;
    }

    private String getEventDate(RecTask task) {
        long time = task.getStartDateTime();

        // Date only, in the locale's medium form, after the localized prefix.
        return getContext().getString(R.string.rec_schedule_event_on) + " " + SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new Date(time));
    }

    private String getEventDuration(RecTask task) {
        long time = task.getStartDateTime();
        int duration = task.getDuration();
        // Same seconds-to-milliseconds conversion as in getView, with a long factor to avoid int
        // overflow.
        long timeTo = time + duration * 1000L;

        return getContext().getString(R.string.rec_schedule_duration) + " " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(time)) + " - " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(timeTo));
    }
}
