/*
 * Renders a flat list of ExtendedRecTask as a recording-schedule tree. getView draws each item
 * from its flags as a forced single recording, a master task, or a subitem under the nearest
 * master above it. The rows themselves are disabled; the only interaction is the add/remove image
 * button, which carries its task as a tag and calls the listener set through setOnClickListener.
 * Branding colours are read once in the constructor and applied each time a row is bound.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecSchedulesAdapter extends ArrayAdapter<ExtendedRecTask> {

  /**
   * Shared by all row buttons and attached during getView, so rows bound before a call to
   * setOnClickListener keep the old listener until they are bound again.
   */
  private View.OnClickListener mListener;
  /**
   * -1 keeps the layout colours. The values stay -1 if the branding manager can't be obtained,
   * because that exception is swallowed.
   */
  private int titleColor = -1;
  private int contentColor = -1;

  public RecSchedulesAdapter(Context context, int textViewResourceId, List<ExtendedRecTask> objects) {
    super(context, textViewResourceId, objects);
    try {
      BrandingDataManager brandingDataManager = ItvFusionApp.getInstance(BrandingDataManager.class);
      titleColor = brandingDataManager.getTitleTextColor();
      contentColor = brandingDataManager.getContenetTextColor();
    } catch (InstantiationException e) {}
  }

  @Override
  public boolean isEnabled(int position) {
    // Every row is disabled, so list-level item clicks don't fire; actions go through each row's
    // button.
    return false;
  }

  public void setOnClickListener(View.OnClickListener listener) {
    mListener = listener;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      view = LayoutInflater.from(getContext()).inflate(R.layout.rec_schedule_item, parent, false);
    }
    ExtendedRecTask item = getItem(position);
    final ImageView button = (ImageView) view.findViewById(R.id.rec_schedule_item_button);
    // Colours are applied on every bind, so recycled rows get them too.
    if (titleColor != -1) {      
      ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setTextColor(titleColor);
    }
    if (contentColor != -1) {      
      ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setTextColor(contentColor);
    }
    // A task forced to single shows its title and, when the device is known, the device name with
    // the time span. The button and tree icon show whether the task is enabled.
    if (item.isForcedToSingle() == true) {
      String title = item.getTitle();
      if (title != null && title.equals("") == false) {
        ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(title);
      } else {
        ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
      }
      String deviceName = item.getDeviceName();
      long startTime = item.getStartDateTime();
      // Duration is in seconds, and 1000l makes the product long so it can't overflow int. For
      // example, a start at 20:00 with duration 5400 gives an end at 21:30, shown as a short time
      // pair in the default locale.
      long endTime = item.getStartDateTime() + item.getDuration() * 1000l;
      DateFormat format = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
      String programTime = format.format(new Date(startTime)) + " - " + format.format(new Date(endTime));
      if (deviceName != null) {
        deviceName = getContext().getString(R.string.rec_schedule_on) + " " + deviceName + ", " + programTime;
      } else {
        // Without a device name the time span is not shown at all.
        deviceName = getContext().getString(R.string.rec_schedule_on_unknown);
      }
      ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setText(deviceName);
      if (item.isEnabled() == true) {
        button.setImageResource(R.drawable.remove_item);
        ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
      } else {
        button.setImageResource(R.drawable.add_item);
        ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_disabled);
      }
      view.setBackgroundResource(R.drawable.rec_schedule_master_bg);
    } else if (item.isMasterTask() == true) {
      if (item.isSeriesTask() == true) {
        ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_ser);
      } else {
        ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
      }
      if (item.isForcedToSingle() == true && item.isEnabled() == false) {
        button.setImageResource(R.drawable.add_item);
      } else {
        button.setImageResource(R.drawable.remove_item);
      }
      String title = item.getTitle();
      if (title != null && title.equals("") == false) {
        ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(title);
      } else {
        ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
      }
      String deviceName = item.getDeviceName();
      if (deviceName != null) {
        deviceName = getContext().getString(R.string.rec_schedule_on) + " " + deviceName;
      } else {
        deviceName = getContext().getString(R.string.rec_schedule_on_unknown);
      }
      ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setText(deviceName);
      view.setBackgroundResource(R.drawable.rec_schedule_master_bg);
    } else {
      // A subitem is the last of its group when it is the final row or the next row is a master,
      // and then it gets the end connector. The short-circuit means getItem(position + 1) is never
      // called on the last row.
      if (position == getCount() - 1 || getItem(position + 1).isMasterTask() == true) {
        if (item.isEnabled() == true) {
          ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist);
        } else {
          ((ImageView) view.findViewById(R.id.rec_schedule_item_tree))
              .setImageResource(R.drawable.rec_subitem_endlist_disabled);
        }
      } else {
        if (item.isEnabled() == true) {
          ((ImageView) view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem);
        } else {
          ((ImageView) view.findViewById(R.id.rec_schedule_item_tree))
              .setImageResource(R.drawable.rec_subitem_disabled);
        }
      }
      if (item.isEnabled() == true) {
        button.setImageResource(R.drawable.remove_subitem);
      } else {
        button.setImageResource(R.drawable.add_subitem);
      }
      ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(getEventDate(item));
      ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setText(getEventDuration(item));
      // The background is reset for non-current rows, so a recycled row doesn't keep the
      // current-task highlight.
      if (item.isCurrentTask() == true) {
        view.setBackgroundResource(R.drawable.rec_schedule_current_bg);
      } else {
        view.setBackgroundDrawable(null);
      }
    }
    // The listener gets the task back from the button's tag.
    button.setTag(item);
    button.setOnClickListener(mListener);
    return view;
  }

  /**
   * The event_on string followed by the start date in the default locale's medium date format.
   */
  private String getEventDate(RecTask task) {
    long startTime = task.getStartDateTime();
    DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
    return getContext().getString(R.string.rec_schedule_event_on) + " " + format.format(new Date(startTime));
  }

  /**
   * Same start and end computation as the forced-single row, prefixed with the
   * rec_schedule_duration string.
   */
  private String getEventDuration(RecTask task) {
    long startTime = task.getStartDateTime();
    int duration = task.getDuration();
    long endTime = startTime + duration * 1000l;
    DateFormat format = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
    return getContext().getString(R.string.rec_schedule_duration)
        + " " + format.format(new Date(startTime)) + " - " + format.format(new Date(endTime));
  }

}
