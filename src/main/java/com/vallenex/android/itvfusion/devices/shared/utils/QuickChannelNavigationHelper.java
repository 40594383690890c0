/*
 * Builds a quick-jump list for a channel drawer. The lineup is bucketed into groups of
 * CHANNEL_GROUP_SIZE channel numbers, and each group is stood for by its lowest-numbered channel,
 * or by a null placeholder if the group is empty. The adapter renders each entry as a TextView,
 * disabled for placeholders, while the drawer listener slides a thumb view sideways with the
 * drawer.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallenex.android.interfaces.TvChannel;

import java.util.ArrayList;
import java.util.List;

public class QuickChannelNavigationHelper {

    /**
     * VOID is null, so every comparison against it is a null check and placeholders are null list
     * items.
     */
    private static final TvChannel VOID = null;

    public static final int CHANNEL_GROUP_SIZE = 100;

    public static DrawerLayout.DrawerListener newDrawerListener(View thumb) {
        return new ThumbDragListener(thumb);
    }

    public static ArrayAdapter<TvChannel> getAdapterForLineup(Context context, TvChannel[] lineup) {
        List<TvChannel> channels = getNavigationalChannels(lineup);
        // An empty lineup yields null rather than an empty adapter, so callers must check for
        // null.
        return (channels != null && channels.size() > 0) ? new QuickChannelNavigationAdapter(context, channels) : null;
    }

    /**
     * One entry per CHANNEL_GROUP_SIZE channel numbers, from group 0 up to the highest: the
     * lowest numbered channel of the group, or VOID where the group has none.
     * @param lineup the channel lineup
     * @return the group entries, empty for an empty lineup
     */
    private static List<TvChannel> getNavigationalChannels(TvChannel[] lineup) {
        List<TvChannel> channels = new ArrayList<TvChannel>();
        for (TvChannel channel : lineup) {
            // Integer division picks the bucket, so channel 257 falls in group 2 and channel 99 in
            // group 0.
            int group = channel.getChannelIntNumber() / CHANNEL_GROUP_SIZE;
            // Pads with placeholders so every group index up to this one exists; a lineup holding
            // only channel 257 gives [VOID, VOID, 257].
            while (channels.size() <= group) {
                channels.add(VOID);
            }
            TvChannel first = channels.get(group);
            // Keeps the lowest number seen in each group, whatever order the lineup arrives in.
            if (first == VOID || channel.getChannelIntNumber() < first.getChannelIntNumber()) {
                channels.set(group, channel);
            }
        }
        return channels;
    }

    private static class QuickChannelNavigationAdapter extends ArrayAdapter<TvChannel> {

        private QuickChannelNavigationAdapter(Context context, List<TvChannel> data) {
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled view is reused, so the tag, enabled state and text below are always
                // overwritten to avoid stale content.
                convertView = new TextView(getContext());
            }

            TvChannel channel = getItem(position);
            convertView.setTag(channel);

            // if the channel is VOID, then disable the view
            convertView.setEnabled(channel != VOID);

            String text = channel == VOID ? "" : channel.getChannelNumber() + " " + channel.getTitle();
            ((TextView) convertView).setText(text);

            return convertView;
        }
    }

    private static class ThumbDragListener implements DrawerLayout.DrawerListener {

        private final View thumb;

        public ThumbDragListener(View thumb) {
            this.thumb = thumb;
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // DrawerLayout reports slideOffset from 0 to 1, so the thumb moves from its rest
            // position to a full drawer width, tracking the drawer edge.
            thumb.setTranslationX(drawerView.getWidth() * slideOffset);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

}
