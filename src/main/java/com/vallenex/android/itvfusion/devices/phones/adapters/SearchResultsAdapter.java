/*
 * Shows search results in a RecyclerView, picking a row layout and view holder from each result's
 * object type, with an optional footer row placed after the results. getItemViewType turns a
 * position into a layout id, createViewHolder turns that layout id into a holder class, and
 * onBindViewHolder passes non-footer rows to the base adapter for binding. The holders are inner
 * classes that read adapter state set up once in the constructor: branding colors, poster sizes,
 * localized labels, one shared SimpleDateFormat whose pattern each time format rewrites, and one
 * shared Date. The footer is a fixed sentinel that is never presented, and it always sits after
 * the last result.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.utils.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchResultsAdapter extends RecyclerAdapter<CommonInfo> {
    /**
     * The footer's view type is its layout id, just as every other row's view type is a layout id.
     */
    private static final int TYPE_FOOTER = R.layout.search_footer;
    /**
     * Sentinel that getItem returns for the footer position; because it is static, every adapter
     * instance uses the same object.
     */
    private static final CommonInfo FOOTER_INFO = new ItvCommonObject();

    static {
        // Gives the sentinel a fixed URI that marks it apart from real results.
        FOOTER_INFO.setUri("search://FOOTER");
    }

    /**
     * Holds the caller's list itself, not a copy, and addAll appends to it in place.
     */
    private List<CommonInfo> mDataset;
    /**
     * "HH:mm" or "h:mm a", chosen by the device's 24-hour setting; every time part is formatted
     * with it.
     */
    protected final String timePattern;
    /**
     * Shared by all holders. getFormattedTime switches its pattern on each call, so its current
     * pattern is whatever the last call applied.
     */
    private final SimpleDateFormat mDateFormatter;
    /**
     * The locale's short date pattern, read before any applyPattern call changes the formatter.
     */
    protected final String dateYearPattern;
    protected final String datePattern;
    /**
     * One Date reused across binds. presentRecording overwrites its time before formatting, and
     * ChannelVH passes it to getTimeSpan.
     */
    protected final Date mDateInstance;
    private final DateFormat timeFormatter;

    /**
     * Labels placed around the date and the time in getFormattedTime.
     */
    private final String on;
    private final String at;
    protected final String mRestricted;
    protected final String mSeason;

    /**
     * Height used for channel logos in place of posterHeight, while the width stays posterWidth.
     */
    private final int channelHeight;
    /**
     * One LayoutParams object is set on every holder's poster frame and centers it vertically in
     * its parent.
     */
    private final RelativeLayout.LayoutParams mPosterParams;
    private final LayoutInflater mLayoutInflater;

    /**
     * A value of -1 in these three color fields means no branding color, so the layout's own
     * colors are kept.
     */
    private final int titleColor;
    private final int contentColor;
    private final int unplayableTintColor;
    /**
     * When true, getItemCount adds one row after the dataset for the footer.
     */
    private boolean showFooter;

    public SearchResultsAdapter(Context context, List<CommonInfo> results) {
        super(context);
        // Stable ids come from getItemId, which uses each item's hashCode.
        setHasStableIds(true);
        mDataset = results;
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            this.timePattern = "HH:mm";
        } else {
            this.timePattern = "h:mm a";
        }
        Resources res = context.getResources();
        // The cast expects the default locale's short date formatter to be a SimpleDateFormat,
        // because toPattern and applyPattern are needed later.
        mDateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
        this.dateYearPattern = mDateFormatter.toPattern();
        this.datePattern = UIUtils.getCurrentYearDatePattern(dateYearPattern);
        this.mDateInstance = new Date();
        timeFormatter = new SimpleDateFormat(timePattern, Locale.getDefault());
        on = res.getString(R.string.search_tv_schedule_date);
        at = res.getString(R.string.search_tv_schedule_time);
        mRestricted = res.getString(R.string.restricted);
        mSeason = res.getString(R.string.season);
        channelHeight = res.getDimensionPixelSize(R.dimen.channel_logo_search_height);
        posterWidth = res.getDimensionPixelSize(R.dimen.poster_list_width);
        posterHeight = res.getDimensionPixelSize(R.dimen.poster_list_height);
        this.mPosterParams = new RelativeLayout.LayoutParams(posterWidth, posterHeight);
        mPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BrandingDataManager branding = null;
        // If the branding manager cannot be created, the exception is dropped and the -1 colors
        // below are used.
        try {
            branding = ItvFusionApp.getInstance(BrandingDataManager.class);
        } catch (InstantiationException ignored) {
        }
        if (branding != null) {
            titleColor = branding.getTitleTextColor();
            contentColor = branding.getContenetTextColor();
            unplayableTintColor = branding.getUnplayableTintColor();
        } else {
            // A chained assignment sets all three colors to the -1 sentinel.
            unplayableTintColor = contentColor = titleColor = -1;
        }
    }

    @Override
    public CommonInfo getItem(int position) {
        // The footer position returns the sentinel, and every other position indexes the dataset
        // directly.
        return isFooterPosition(position) ? FOOTER_INFO : mDataset.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public void addAll(List<CommonInfo> next) {
        // Insertion starts at the old size, which is also where the footer sat. For example, with
        // 10 results and the footer at 10, adding 5 notifies positions 10 to 14, and the footer
        // moves to 15.
        int positionStart = mDataset.size();
        int itemCount = next.size();
        mDataset.addAll(next);
        notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public RecyclerVH createViewHolder(View view, int layoutRes) {
        RecyclerVH vh;
        // TYPE_FOOTER is the search_footer layout, so footer rows get the empty holder here before
        // the switch is reached.
        if (TYPE_FOOTER == layoutRes) {
            vh = createFooterHolder(view);
        } else {
            switch (layoutRes) {
                case R.layout.search_phone_asset:
                    vh = new AssetVH(view);
                    break;
                case R.layout.search_phone_live_channel:
                    vh = new ChannelVH(view);
                    break;
                case R.layout.search_phone_series:
                    vh = new SeriesVH(view);
                    break;
                case R.layout.search_phone_schedule:
                    vh = new ScheduleVH(view);
                    break;
                // Any other layout id gets the plain holder, which only sets the title,
                // description and icon.
                default:
                    vh = new BasicViewHolder(view);
                    break;
                case R.layout.search_footer:
                    vh = createFooterHolder(view);
                    break;
            }
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerVH adapterVH, int position) {
        // Footer rows skip the base binding, so nothing is presented for the sentinel.
        if (!isFooterPosition(position)) {
            super.onBindViewHolder(adapterVH, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        final int res;

        if (isFooterPosition(position)) {
            res = TYPE_FOOTER;
        } else {
            final CommonInfo item = getItem(position);

            // Several object types share one layout. BUNDLE and ASSET both use the asset row, and
            // RECORDING and TV_SCHEDULE share the schedule row, whose holder splits them apart
            // again.
            switch (item.getType()) {
                case BUNDLE:
                case ASSET:
                    res = R.layout.search_phone_asset;
                    break;

                case TV_CHANNEL:
                    res = R.layout.search_phone_live_channel;
                    break;

                case SEASON:
                case SHOW:
                case MOVIE:
                    res = R.layout.search_phone_series;
                    break;

                case RECORDING:
                case TV_SCHEDULE:
                    res = R.layout.search_phone_schedule;
                    break;

                default:
                    // Types without a row layout fail at once instead of binding with the wrong
                    // holder.
                    throw new IllegalArgumentException("No resource defined for item type: " + item.getType());
            }
        }
        return res;
    }

    @Override
    public int getItemCount() {
        // For example, 3 results with the footer shown give 4 rows.
        int count = mDataset.size();

        if (showFooter)
            ++count;

        return count;
    }

    private boolean isFooterPosition(int position) {
        // Only the last row can be the footer. With 3 results and the footer shown, position 3 is
        // the footer and positions 0 to 2 are results.
        return showFooter && position == getItemCount() - 1;
    }

    public void setShowFooter(boolean showFooter) {
        // Notifies only on a real change, so repeated calls with the same value never insert or
        // remove a second footer row.
        if (this.showFooter != showFooter) {
            this.showFooter = showFooter;
            // The footer's index is the dataset size, both when it appears and when it is removed.
            if (showFooter)
                notifyItemInserted(mDataset.size());
            else
                notifyItemRemoved(mDataset.size());
        }
    }

    /**
     * Builds a holder whose presentItem does nothing, since the footer has no data.
     */
    private RecyclerVH createFooterHolder(View view) {
        RecyclerVH<CommonInfo> viewHolder = new RecyclerVH<CommonInfo>(view) {
            @Override
            public void presentItem(CommonInfo item) throws InstantiationException {

            }
        };
        // Removes any click listener already set on the footer view.
        view.setOnClickListener(null);
        return viewHolder;
    }

    /**
     * Base holder for every result row. Subclasses add their type-specific views on top of the
     * title, description, icon, poster and tint looked up here.
     */
    private class BasicViewHolder extends RecyclerVH<CommonInfo> {
        protected final TextView assetCallsign;
        protected final TextView assetTime;
        protected final TextView description;
        protected final View posterFrame;
        protected final ImageView poster;
        protected final TextView title;
        protected final ImageView titleIcon;
        protected final View unplayableTint;
        protected int iconId = -1;

        public BasicViewHolder(View view) {
            super(view);
            // assetCallsign and assetTime may be absent from some row layouts, hence the null
            // checks below. The other views looked up here are used without checks.
            assetCallsign = (TextView) view.findViewById(R.id.vod_phone_asset_callsign);
            assetTime = (TextView) view.findViewById(R.id.vod_phone_asset_time);
            description = (TextView) view.findViewById(R.id.vod_phone_asset_description);
            posterFrame = view.findViewById(R.id.vod_poster_callsign_frame);
            poster = (ImageView) view.findViewById(R.id.vod_phone_asset_poster);
            title = (TextView) view.findViewById(R.id.vod_phone_asset_title);
            titleIcon = (ImageView) view.findViewById(R.id.title_icon);
            unplayableTint = view.findViewById(R.id.vod_phone_asset_tint);
            posterFrame.setLayoutParams(mPosterParams);
            // The content color is applied to the title too, then replaced by the title color
            // below when branding supplies one.
            if (SearchResultsAdapter.this.contentColor != -1) {
                description.setTextColor(SearchResultsAdapter.this.contentColor);
                title.setTextColor(SearchResultsAdapter.this.contentColor);
                if (assetTime != null)
                    assetTime.setTextColor(SearchResultsAdapter.this.contentColor);
                if (assetCallsign != null)
                    assetCallsign.setTextColor(SearchResultsAdapter.this.contentColor);
            }

            if (SearchResultsAdapter.this.titleColor != -1) {
                title.setTextColor(SearchResultsAdapter.this.titleColor);
            }
            if (SearchResultsAdapter.this.unplayableTintColor != -1 && unplayableTint != null) {
                unplayableTint.setBackgroundColor(SearchResultsAdapter.this.unplayableTintColor);
            }
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            // The poster starts hidden on every bind, and the branches that fall back to a default
            // drawable make it visible again.
            poster.setVisibility(View.INVISIBLE);
            // Restricted items show the generic restricted label instead of their own title.
            if (!item.isRestricted()) {
                title.setText(item.getTitle());
            } else {
                title.setText(R.string.restricted);
            }
            description.setText(item.getDescription());
            // iconId stays -1 in the plain holder and in ScheduleVH, so the title icon is left as
            // it is here; ScheduleVH sets it later in its own presenters.
            if (iconId != -1)
                titleIcon.setImageResource(iconId);
        }

        /**
         * Shows the channel call sign. It then either asks EpgDataManager to load the channel
         * thumbnail at posterWidth by channelHeight into the poster, or falls back to the given
         * drawable. A null channel clears the call sign and shows the fallback.
         */
        protected void setChannelImage(TvChannel channel, int defaultDrawable) throws InstantiationException {
            if (channel != null) {
                assetCallsign.setText(channel.getCallSign());
                if (channel.hasDefaultImage()) {
                    ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(channel, posterWidth, channelHeight, poster);
                } else {
                    poster.setImageResource(defaultDrawable);
                    poster.setVisibility(View.VISIBLE);
                }
            } else {
                assetCallsign.setText("");
                poster.setImageResource(defaultDrawable);
                poster.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The tint shows only for items that are not technically playable and not restricted.
         * Playable items hide it, and so do restricted items whatever their playability.
         */
        protected void markUnplayableTint(CommonInfo item) {
            int visibility = !item.isTechnicallyPlayable()
                    ? item.isRestricted() ? View.GONE : View.VISIBLE
                    : View.GONE;
            unplayableTint.setVisibility(visibility);
        }

        /**
         * Formats with the adapter's date pattern and the device time pattern.
         */
        protected String getFormattedTime(Date date) {
            return getFormattedTime(date, datePattern, timePattern);
        }

        /**
         * Builds "<on> <date> <at> <time>" from the localized labels. Both parts go through the
         * shared formatter, so each part applies its own pattern first, and the formatter is left
         * on the time pattern.
         */
        protected String getFormattedTime(Date date, String datePattern, String timePattern) {
            StringBuilder builder = new StringBuilder(on).append(" ");
            mDateFormatter.applyPattern(datePattern);
            builder.append(mDateFormatter.format(date));
            builder.append(" ").append(at).append(" ");
            mDateFormatter.applyPattern(timePattern);
            builder.append(mDateFormatter.format(date));
            return builder.toString();
        }
    }

    private class AssetVH extends BasicViewHolder {
        public AssetVH(View view) {
            super(view);
            // Sets the VOD icon that the base presentItem then shows.
            iconId = R.drawable.search_vod_icon;
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            super.presentItem(item);
            markUnplayableTint(item);
            // Loads the detail-usage thumbnail at full poster size.
            ItvFusionApp.getInstance(VodDataManager.class).putThumbnail(item, ImageUsage.DETAILS, posterWidth, posterHeight, poster);
        }
    }

    /**
     * Shows a live channel row, with "number | title" on the title line and what is airing now
     * when the result carries a schedule.
     */
    private class ChannelVH extends BasicViewHolder {
        private final TextView nowAiring;
        private final TextView scheduleTitle;

        public ChannelVH(View view) {
            super(view);
            iconId = R.drawable.search_channel_icon;
            nowAiring = (TextView) view.findViewById(R.id.vod_phone_channel_now_airing_label);
            scheduleTitle = (TextView) view.findViewById(R.id.vod_phone_schedule_title);
            if (contentColor != -1) {
                nowAiring.setTextColor(contentColor);
                scheduleTitle.setTextColor(contentColor);
            }
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            super.presentItem(item);

            posterFrame.setBackgroundResource(R.drawable.default_background);
            // The cast expects every TV_CHANNEL result to implement ChannelScheduleCarrier.
            ChannelScheduleCarrier carrier = (ChannelScheduleCarrier) item;
            TvChannel channel = carrier.getChannel();

            if (channel == null) {
                throw new IllegalArgumentException("channel cannot be null");
            }

            // Tags the row view with the channel.
            view.setTag(channel);
            TvProgram schedule = carrier.getSchedule();
            setChannelImage(channel, R.drawable.default_epg);
            String episodeTitle = null;
            String seasonEpisode = null;
            String timeFrame = null;
            // Without a schedule, the episode title, season/episode and time frame stay null when
            // passed to setTextOrGone, and the now-airing label is hidden.
            boolean hasSchedule = schedule != null ? true : false;
            if (hasSchedule) {
                // A restricted program shows the restricted label and an empty season/episode
                // string instead of its own data.
                if (schedule.isRestricted()) {
                    episodeTitle = mRestricted;
                    seasonEpisode = "";
                } else {
                    episodeTitle = schedule.getTitle();
                    seasonEpisode = schedule.getSeasonEpisodeString(view.getContext(), R.string.season_brief, R.string.episode_brief);
                }
                // The time span uses the shared Date and the time-only formatter.
                timeFrame = UIUtils.getTimeSpan(schedule.getStartDateTime(), schedule.getEndDateTime(), mDateInstance, timeFormatter);
            }
            // For example, channel number 101 titled News gives "101 | News".
            title.setText(channel.getChannelNumber() + " | " + channel.getTitle());
            nowAiring.setVisibility(hasSchedule ? View.VISIBLE : View.GONE);
            UIUtils.setTextOrGone(scheduleTitle, episodeTitle);
            UIUtils.setTextOrGone(description, seasonEpisode);
            UIUtils.setTextOrGone(assetTime, timeFrame);
            markUnplayableTint(item);
        }
    }

    /**
     * Shows recordings and TV schedule entries, both handled as TvProgram items, with each
     * program's channel looked up by id.
     */
    private class ScheduleVH extends BasicViewHolder {
        public ScheduleVH(View view) {
            super(view);
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            super.presentItem(item);
            posterFrame.setBackgroundResource(R.drawable.default_background);
            TvProgram program = (TvProgram) item;
            // The channel can be null here, and both presenters check for that.
            TvChannel channel = ItvFusionApp.getInstance(EpgDataManager.class).getChannelWithId(program.getChannelId());

            // Anything that is not a recording is treated as an ItvProgramObject; TV_SCHEDULE is
            // the only other type mapped to this layout.
            if (ItvObjectType.RECORDING == item.getType()) {
                presentRecording(program, channel);
            } else {
                presentTvSchedule((ItvProgramObject) program, channel);
            }
        }

        private void presentRecording(TvProgram item, TvChannel channel) throws InstantiationException {
            // Check for valid thumbnail.
            if (channel != null && channel.getThumbnail() != null) {
                ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(channel, ImageUsage.DETAILS, posterWidth, channelHeight, poster);
            } else {
                poster.setImageResource(R.drawable.default_rec);
            }

            // Recordings from the current year show a weekday before the date, using "EEE, " plus
            // the date pattern.
            String pattern = "EEE, " + datePattern;
            final long startDateTime = item.getStartDateTime();
            // The current year is read before the calendar is moved to the recording start.
            // Reversing these two steps would compare the recording year with itself.
            Calendar date = Calendar.getInstance();
            final int currentYear = date.get(Calendar.YEAR);

            date.setTimeInMillis(startDateTime);

            final int recordingYear = date.get(Calendar.YEAR);

            // If recording is not in the current year, use the year based formatter.
            if (currentYear != recordingYear) {
                // The year pattern replaces the weekday form entirely, so recordings from another
                // year show no weekday.
                pattern = dateYearPattern;
            }

            // Reuses the shared Date instead of allocating a new one on each bind.
            mDateInstance.setTime(startDateTime);
            assetTime.setText(getFormattedTime(mDateInstance, pattern, timePattern));
            if (channel != null)
                assetCallsign.setText(channel.getCallSign());
            posterFrame.setBackgroundResource(R.drawable.default_background);
            markUnplayableTint(item);
            // Made visible after either the thumbnail request or the default recording image.
            poster.setVisibility(View.VISIBLE);
            titleIcon.setImageResource(R.drawable.search_pvr_icon);
        }

        private void presentTvSchedule(ItvProgramObject program, TvChannel channel) throws InstantiationException {
            // Uses a new Date here, so the shared one is left unchanged for schedule entries.
            assetTime.setText(getFormattedTime(new Date(program.getStartDateTime())));
            markUnplayableTint(program);
            int iconId;
            // Catch-up styling applies only when catch-up is enabled and the program has already
            // ended. A catch-up program that is still running or upcoming gets the normal EPG
            // look.
            if (program.isCatchupEnabled() && program.getEndDateTime() < System.currentTimeMillis()) {
                posterFrame.setBackgroundResource(R.drawable.search_catch_up_bkg);
                iconId = R.drawable.channel_cutv;
            } else {
                posterFrame.setBackgroundResource(R.drawable.default_background);
                iconId = R.drawable.search_epg_icon;
            }
            setChannelImage(channel, R.drawable.default_tv);
            titleIcon.setImageResource(iconId);
        }

        @Override
        protected void markUnplayableTint(CommonInfo item) {
            if (item.getType() == ItvObjectType.TV_SCHEDULE) {
                TvProgram program = (TvProgram) item;
                TvChannel channel = program.getChannel();
                int visibility = (program.isCurrentlyRunning() && (channel == null || !channel.isTechnicallyPlayable()))
                        ? program.isRestricted() ? View.GONE : View.VISIBLE
                        : View.GONE;
                unplayableTint.setVisibility(visibility);
            } else {
                super.markUnplayableTint(item);
            }
        }
    }

    /**
     * Shows seasons, shows and movies with a browse thumbnail, and replaces the description line
     * with a season label or clears it.
     */
    private class SeriesVH extends BasicViewHolder {
        public SeriesVH(View view) {
            super(view);
            iconId = R.drawable.search_epg_icon;
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            super.presentItem(item);
            switch (item.getType()) {
                case SEASON:
                    ItvTvSeasonItemObject season = (ItvTvSeasonItemObject) item;
                    ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(season, ImageUsage.BROWSE, posterWidth, posterHeight, 20, 20, poster);
                    String seasonString = "";
                    // A season number of -1 leaves the description empty.
                    if (season.getNumber() != -1)
                        seasonString = season.getNumberAsString(mSeason, 2);
                    description.setText(seasonString);
                    break;
                case MOVIE:
                case SHOW:
                    // Shows and movies have no season label, so the description set by the base
                    // presentItem is cleared.
                    ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(item, ImageUsage.BROWSE, posterWidth, posterHeight, poster);
                    description.setText("");
                    break;
            }
        }
    }
}
