/*
 * Binds a mixed list of search results to rows of a RecyclerAdapter: TV schedule entries,
 * recordings, shows, seasons, movies, channels and VOD assets. getItemViewType maps each item's
 * ItvObjectType to a layout id. SHOW, SEASON and MOVIE get the series layout, and every other type
 * gets the layout id given to the constructor. createViewHolder then maps that layout id to one of
 * four holder classes. The constructor prepares the patterns, formatters, labels and tint color
 * that the holders read while binding. The holders also change the shared mDateFormatter pattern
 * and the shared mDateInstance on each bind.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The list passed to the constructor is kept as the dataset itself, so addAll and getItemCount
 * work on the caller's list object.
 */
public class SearchResultsAdapter extends RecyclerAdapter<CommonInfo> {

    private static final String TAG = SearchResultsAdapter.class.getSimpleName();

    /**
     * The value -1 means no branding tint was read, and each holder then leaves its tint view's
     * background as inflated.
     */
    private int unplayableTintColor = -1;
    /**
     * Layout id returned for every non-series type; createViewHolder throws unless it is one of
     * the four layouts it knows.
     */
    private int resId;
    private String atLabel;
    private String mSeason;
    private List<CommonInfo> mDataset;
    /**
     * Pixel size that only the season branch passes to putThumbnail, in two argument slots.
     */
    private final int seriesPosterShadow;
    private ViewGroup.MarginLayoutParams channelThumbParams;

    /**
     * The locale's short date formatter; getFormattedTime overwrites its pattern on every call, so
     * its pattern between calls means nothing.
     */
    private SimpleDateFormat mDateFormatter;
    /**
     * One Date object reused by the recording branch and the channel time span instead of
     * allocating a new one per bind.
     */
    private Date mDateInstance;
    /**
     * Short date pattern for dates in the current year, derived by UIUtils from dateYearPattern.
     */
    private String datePattern = "";
    /**
     * The locale's full short date pattern, which keeps the year; recordings from other years use
     * it.
     */
    private String dateYearPattern = "";
    private String timePattern = "";
    private DateFormat dateFormatter;
    private DateFormat timeFormatter;
    private int channelLogoHeight;

    public SearchResultsAdapter(Context context, int textViewResourceId, List<CommonInfo> objects) {
        super(context);
        seriesPosterShadow = context.getResources().getDimensionPixelSize(R.dimen.series_poster_shadow);
        this.resId = textViewResourceId;
        this.mDataset = objects;

        // The device's 24-hour setting picks the time pattern, so 14:05 shows as "14:05" or as
        // "2:05 PM".
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            this.timePattern = "HH:mm";
        }
        else {
            this.timePattern = "h:mm a";
        }

        // The cast needs getDateInstance to return a SimpleDateFormat, because the code calls
        // toPattern and applyPattern on it.
        mDateFormatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        dateYearPattern = mDateFormatter.toPattern();
        datePattern = UIUtils.getCurrentYearDatePattern(dateYearPattern);
        mDateInstance = new Date();
        // This call must come after timePattern is set, because initializeAdapter builds
        // timeFormatter from it.
        initializeAdapter(context);
    }

    private void initializeAdapter(Context context) {

        channelThumbParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        context.getResources().getDimensionPixelSize(R.dimen.channel_logo_search_height));
        channelThumbParams.topMargin = 30;
        // The logo height comes from the same dimension as the layout params above, and the
        // holders pass it to putThumbnail.
        channelLogoHeight = context.getResources().getDimensionPixelSize(R.dimen.channel_logo_search_height);

        // Label placed between the date and the time by getFormattedTime.
        atLabel = context.getString(R.string.search_tv_schedule_time);
        mSeason = context.getString(R.string.season);
        dateFormatter = new SimpleDateFormat(" MMM d ", Locale.getDefault());
        timeFormatter = new SimpleDateFormat(timePattern, Locale.getDefault());

        // If the branding manager cannot be obtained, the error is only logged and the tint color
        // stays at -1.
        try {
            unplayableTintColor = ItvFusionApp.getInstance(BrandingDataManager.class).getUnplayableTintColor();
        }
        catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
    }

    /**
     * Uses the year-free date pattern, so schedule start times never show a year.
     */
    private String getFormattedTime(Date date) {
        return getFormattedTime(date, datePattern, timePattern);
    }

    /**
     * Builds "<date> <atLabel> <time>" by applying the date pattern and then the time pattern to
     * the one shared formatter. For example, with patterns "M/d" and "h:mm a" and an atLabel of
     * "at", 2:05 PM on March 7 gives "3/7 at 2:05 PM".
     */
    private String getFormattedTime(Date date, String datePattern, String timePattern) {
        StringBuilder sb = new StringBuilder();
        mDateFormatter.applyPattern(datePattern);
        sb.append(mDateFormatter.format(date));
        sb.append(" ").append(atLabel).append(" ");
        // The formatter keeps the time pattern after this call, which is why every call applies
        // the date pattern first.
        mDateFormatter.applyPattern(timePattern);
        sb.append(mDateFormatter.format(date));
        return sb.toString();
    }

    @Override
    public CommonInfo getItem(int position) {
        return mDataset.get(position);
    }

    @Override
    public void addAll(List<CommonInfo> nextCollection) {
        mDataset.addAll(nextCollection);
    }

    /**
     * For example, a SEASON item gets R.layout.series_assets_item (SeriesVH), and a TV_SCHEDULE or
     * RECORDING item gets resId.
     */
    @Override
    public int getItemViewType(int position) {
        CommonInfo item = getItem(position);
        ItvObjectType type = item.getType();
        int viewType;
        switch (type) {
            case SHOW:
            case SEASON:
            case MOVIE:
                viewType = R.layout.series_assets_item;
                break;
            default:
                viewType = resId;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return this.mDataset.size();
    }

    @Override
    public RecyclerVH createViewHolder(View itemView, int viewType) {
        // Any layout id without a case here falls through to the IllegalArgumentException below.
        switch (viewType) {
            case R.layout.tv_assets_item:
                return new ScheduleVH(itemView);
            case R.layout.series_assets_item:
                return new SeriesVH(itemView);
            case R.layout.channel_assets_item:
                return new ChannelVH(itemView);
            case R.layout.vod_assets_item:
                return new AssetVH(itemView);
        }
        throw new IllegalArgumentException("cannot present view for " + viewType);
    }

    /**
     * Presents TV_SCHEDULE and RECORDING items; any other type is only logged.
     */
    private class ScheduleVH extends RecyclerVH<CommonInfo> {

        private final ImageView poster;
        private final TextView title;
        private final TextView channelTitle;
        private final TextView on;
        private final CharSequence onDefaultText;
        private final TextView startTime;
        private final View tint;
        private final ImageView icon;

        public ScheduleVH(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.title_icon);
            poster = (ImageView) view.findViewById(R.id.assets_item_poster);
            channelTitle = (TextView) view.findViewById(R.id.assets_channel_title);
            title = (TextView) view.findViewById(R.id.assets_subcat_title);
            on = (TextView) view.findViewById(R.id.assets_subcat_on);
            // Keeps the label from the inflated layout so a recycled row can undo the "recorded
            // on" text set for catch-up programs.
            onDefaultText = on.getText();
            startTime = (TextView) view.findViewById(R.id.assets_subcat_starttime);
            tint = view.findViewById(R.id.assets_item_tint);
            // Tint color is applied once per holder; binding only toggles the tint's visibility.
            if (unplayableTintColor != -1) {
                tint.setBackgroundColor(unplayableTintColor);
            }
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {

            boolean isItemRestricted = item.isRestricted();
            ItvObjectType type = item.getType();
            // The poster is cleared first so a recycled row never shows the previous item's image,
            // including when the channel is not found.
            poster.setImageBitmap(null);

            if (type == ItvObjectType.TV_SCHEDULE) {

                int vis;
                EpgDataManager dm = ItvFusionApp.getInstance(EpgDataManager.class);
                // TV_SCHEDULE items must implement TvProgram, or this cast throws.
                TvChannel channel = dm.getChannelWithId(((TvProgram) item).getChannelId());

                if (channel != null) {
                    // The tint shows only when the channel is not playable, the program is running
                    // now and the item is not restricted; a not-yet-started program on an
                    // unplayable channel gets no tint.
                    if (channel.isTechnicallyPlayable() || !((TvProgram)item).isCurrentlyRunning()) {
                        vis = View.GONE;
                    }
                    else {
                        if (isItemRestricted) {
                            vis = View.GONE;
                        }
                        else {
                            vis = View.VISIBLE;
                        }
                    }

                    tint.setVisibility(vis);

                    // A channel with a default image shows its logo in the poster and hides the
                    // call sign; otherwise the call sign text stands in for the logo.
                    if (channel.hasDefaultImage()) {
                        dm.putThumbnail(channel, posterWidth, channelLogoHeight, poster);
                        channelTitle.setVisibility(View.GONE);
                    }
                    else {
                        channelTitle.setText(channel.getCallSign());
                        channelTitle.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Unknown channel: no tint and an empty call sign, with the poster left
                    // cleared.
                    tint.setVisibility(View.GONE);
                    channelTitle.setText("");
                }

                title.setVisibility(View.VISIBLE);

                String titleString = item.getTitle();
                // Restricted items show the mRestricted text inherited from the adapter instead of
                // their real title.
                if (isItemRestricted) {
                    titleString = mRestricted;
                }

                // A finished catch-up program gets the catch-up background and the "recorded on"
                // label. The other branch restores the label the layout started with.
                if (((ItvProgramObject)item).isCatchupEnabled() && ((ItvProgramObject)item).getEndDateTime() < System.currentTimeMillis()) {
                    ((View)poster.getParent()).setBackgroundResource(R.drawable.search_catch_up_bkg);
                    on.setText(R.string.recorded_on);
                }
                else {
                    ((View)poster.getParent()).setBackgroundResource(R.drawable.default_background);
                    on.setText(onDefaultText);
                }
                title.setText(titleString);
                // The start time uses the year-free pattern through the two-argument overload.
                startTime.setText(getFormattedTime(new Date(((TvProgram) item).getStartDateTime())));
            }
            else if (type == ItvObjectType.RECORDING) {
                // Recordings hide the call sign and use the channel logo or a default recording
                // image as the poster.
                EpgDataManager dm = ItvFusionApp.getInstance(EpgDataManager.class);
                int vis;

                channelTitle.setVisibility(View.GONE);
                tint.setVisibility(View.GONE);

                TvChannel channel = dm.getChannelWithId(((TvProgram) item).getChannelId());

                // The tint shows only when the recording is not playable and not restricted.
                if (!item.isTechnicallyPlayable()) {
                    if (item.isRestricted()) {
                        vis = View.GONE;
                    }
                    else {
                        vis = View.VISIBLE;
                    }
                }
                else {
                    vis = View.GONE;
                }
                tint.setVisibility(vis);

                title.setVisibility(View.VISIBLE);
                String titleString = item.getTitle();
                // Here restriction is not checked; only a null title falls back to mRestricted.
                if (titleString == null) {
                    titleString = mRestricted;
                }
                title.setText(titleString);

                on.setText(R.string.recorded_on);

                // recordings from another year show the year in the date
                String recordingDatePattern = datePattern;
                long startDate = ((TvProgram) item).getStartDateTime();
                Calendar currentCalendar = Calendar.getInstance();
                int currentYear = currentCalendar.get(Calendar.YEAR);

                // The current year is read before the calendar is moved to the start time, because
                // both years come from the same Calendar object.
                currentCalendar.setTimeInMillis(startDate);
                int recordedYear = currentCalendar.get(Calendar.YEAR);

                if (currentYear != recordedYear) {
                    // For example, a recording from last year shows a full short date such as
                    // "3/7/23" rather than "3/7".
                    recordingDatePattern = dateYearPattern;
                }

                // Reuses the shared Date instead of creating a new one for each recording row.
                mDateInstance.setTime(startDate);
                startTime.setText(getFormattedTime(mDateInstance, recordingDatePattern, timePattern));

                // The default recording image is used when the channel is missing or has neither
                // an image nor a thumbnail; otherwise the channel logo is loaded into the poster.
                if (channel == null || (channel.getImage() == null && channel.getThumbnail() == null)) {
                    poster.setImageResource(R.drawable.default_rec);
                    poster.setVisibility(View.VISIBLE);
                }
                else {
                    dm.putThumbnail(channel, posterWidth, channelLogoHeight, poster);
                }

            }
            else {
                // Unsupported types are only logged; the row keeps the cleared poster and whatever
                // its other views held before.
                ItvLog.e(TAG, getClass().getName() + " cannot present " + type.name());
            }
        }

    };

    /**
     * Presents a channel together with its optional current schedule entry.
     */
    private class ChannelVH extends RecyclerVH<ChannelScheduleCarrier> {

        private final ImageView channelLogo;
        private final TextView channelCallSign;
        private final TextView channelNumberTitle;
        private final TextView currentScheduleTitle;
        private final TextView airTime;
        private final View tint;

        public ChannelVH(View view) {
            super(view);

            channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
            channelCallSign = (TextView) view.findViewById(R.id.channel_callsign);
            channelNumberTitle = (TextView) view.findViewById(R.id.channel_number_title);
            currentScheduleTitle = (TextView) view.findViewById(R.id.current_schedule_title);
            airTime = (TextView) view.findViewById(R.id.schedule_air_time);
            tint = view.findViewById(R.id.assets_item_tint);
            if (unplayableTintColor != -1) {
                tint.setBackgroundColor(unplayableTintColor);
            }
        }

        @Override
        protected void setTag(Object object, int position) {
            // The view tag holds the carrier's channel rather than the carrier itself; any other
            // tag object throws.
            if (!(object instanceof ChannelScheduleCarrier)) {
                throw new IllegalArgumentException("tag is not a ChannelScheduleCarrier");
            }
            super.setTag(((ChannelScheduleCarrier) object).getChannel(), position);
        }

        @Override
        public void presentItem(ChannelScheduleCarrier item) throws InstantiationException {
            EpgDataManager tvDataManager = ItvFusionApp.getInstance(EpgDataManager.class);
            TvProgram schedule = item.getSchedule();
            TvChannel channel = item.getChannel();
            // A carrier without a channel cannot be shown and throws.
            if (channel == null) {
                throw new IllegalArgumentException("channel cannot be null");
            }

            // Unlike the other holders, the tint here depends only on whether the channel is
            // playable, not on restriction.
            tint.setVisibility(channel.isTechnicallyPlayable() ? View.GONE : View.VISIBLE);

            if (channel.hasDefaultImage()) {
                tvDataManager.putThumbnail(channel, posterWidth, channelLogoHeight, channelLogo);
                channelCallSign.setVisibility(View.GONE);
            }
            else {
                channelCallSign.setText(channel.getCallSign());
                channelCallSign.setVisibility(View.VISIBLE);
            }

            String currentChannelTitle = channel.getTitle();
            if (channel.isRestricted()) {
                currentChannelTitle = mRestricted;
            }

            // Builds two lines, number and title, for example "101\nNews"; getChannelNumber must
            // not return null, or concat throws.
            channelNumberTitle.setText(channel.getChannelNumber().concat("\n").concat(currentChannelTitle));
            if (schedule != null) {
                // When a schedule exists, the number text sits at the top to leave room for the
                // schedule title and air time below it; without one it is centered and those views
                // are hidden.
                channelNumberTitle.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                boolean isItemRestricted = schedule.isRestricted();
                currentScheduleTitle.setVisibility(View.VISIBLE);
                airTime.setVisibility(View.VISIBLE);
                currentScheduleTitle.setText(isItemRestricted ? mRestricted : schedule.getTitle());
                // UIUtils builds the air time span from the start and end times, using the shared
                // Date and the time-only formatter.
                String timeFrame = UIUtils.getTimeSpan(schedule.getStartDateTime(), schedule.getEndDateTime(), mDateInstance, timeFormatter);
                airTime.setText(timeFrame);
            }
            else {
                channelNumberTitle.setGravity(Gravity.CENTER);
                currentScheduleTitle.setVisibility(View.GONE);
                airTime.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Presents SEASON, MOVIE and SHOW items as posters; any other type is only logged.
     */
    private class SeriesVH extends RecyclerVH<CommonInfo> {

        private final ImageView poster;
        private final TextView season;
        private final TextView title;

        public SeriesVH(View view) {
            super(view);
            poster = (ImageView) view.findViewById(R.id.assets_item_poster);
            title = (TextView) view.findViewById(R.id.assets_subcat_title);
            season = (TextView) view.findViewById(R.id.assets_subcat_season);
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            boolean isItemRestricted = item.isRestricted();

            ItvObjectType type = item.getType();

            if (type == ItvObjectType.SEASON) {

                view.setBackgroundDrawable(null);
                ItvTvSeasonItemObject seasonItem = (ItvTvSeasonItemObject) item;

                // The thumbnail is requested only if EpgDataManager already exists; otherwise the
                // poster is not touched.
                if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
                    ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(item, ImageUsage.BROWSE, posterWidth, posterHeight, seriesPosterShadow, seriesPosterShadow,  poster);
                }

                String titleString = "";
                String seasonNum = "";

                // Title and season number are shown only for unrestricted items whose browse image
                // is not flagged direct. A season number of -1 leaves the number empty.
                if (!isItemRestricted) {
                    if (!seasonItem.getImage(ImageUsage.BROWSE).direct) {
                        titleString = seasonItem.getTitle();
                        if (seasonItem.getNumber() != -1) {
                            seasonNum = seasonItem.getNumberAsString(mSeason, 2);
                        }
                    }
                }
                if (isItemRestricted) {
                    titleString = mRestricted;
                }
                title.setText(titleString);
                // The season text is always set, even to "", so a recycled row does not keep the
                // previous item's season.
                this.season.setText(seasonNum);
            }
            else if (type == ItvObjectType.MOVIE || type == ItvObjectType.SHOW) {
                view.setBackgroundDrawable(null);

                if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
                    ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(item, ImageUsage.BROWSE, posterWidth, posterHeight, poster);
                }

                String titleString = "";
                if (!isItemRestricted) {
                    // Same rule as for seasons: a direct browse image suppresses the title text.
                    if (!(item.getImage(ImageUsage.BROWSE)).direct) {
                        titleString = item.getTitle();
                    }
                }
                if (isItemRestricted) {
                    titleString = mRestricted;
                }
                title.setText(titleString);
                // Movies and shows have no season, so the field is cleared.
                season.setText("");
            }
            else {
                ItvLog.e(TAG, getClass().getName() + " cannot present " + type.name());
            }
        }
    };

    /**
     * Presents ASSET and BUNDLE items; any other type is only logged.
     */
    private class AssetVH extends RecyclerVH<CommonInfo> {

        private final ImageView poster;
        private final TextView title;
        private final View tint;

        public AssetVH(View view) {
            super(view);
            poster = (ImageView) view.findViewById(R.id.assets_item_poster);
            title = (TextView) view.findViewById(R.id.assets_subcat_title);
            tint = view.findViewById(R.id.assets_item_tint);
            if (unplayableTintColor != -1) {
                tint.setBackgroundColor(unplayableTintColor);
            }
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            ItvObjectType type = item.getType();

            if (type == ItvObjectType.ASSET || type == ItvObjectType.BUNDLE) {
                boolean isItemRestricted = item.isRestricted();
                int vis;

                // The tint shows only for unplayable, unrestricted items.
                if (!item.isTechnicallyPlayable()) {
                    if (isItemRestricted) {
                        vis = View.GONE;
                    }
                    else {
                        vis = View.VISIBLE;
                    }
                }
                else {
                    vis = View.GONE;
                }
                tint.setVisibility(vis);

                // The poster is requested with the DETAILS image usage and only if VodDataManager
                // already exists.
                if (ItvFusionApp.isInstantiated(VodDataManager.class)) {
                    ItvFusionApp.getInstance(VodDataManager.class).putThumbnail(item, ImageUsage.DETAILS, posterWidth, posterHeight, poster);
                }

                // The title is shown only for items without a default image, and restricted items
                // show mRestricted instead.
                if (!item.hasDefaultImage()) {
                    title.setVisibility(View.VISIBLE);
                    String titleString = item.getTitle();
                    if (isItemRestricted) {
                        titleString = mRestricted;
                    }
                    title.setText(titleString);
                }
                else {
                    title.setVisibility(View.GONE);
                }

            }
            else {
                ItvLog.e(TAG, getClass().getName() + " cannot present " + type.name());
            }
        }

    };

}
