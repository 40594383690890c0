/*
 * Shows a phone live TV guide: a scrollable strip of day tabs above an EpgView grid, a drawer of
 * channels for quick jumps, and a size toggle. getTitleView builds the day tabs; getContentView
 * builds the grid, its listener and the drawer, then attaches the shared static RefreshHandler.
 * That handler redraws the guide one second after each minute boundary and reschedules itself, and
 * refresh, layout and data notifications all post into it. Scrolling the grid selects the day tab
 * that contains the reported time, and tapping a tab scrolls the grid to that tab's time. Hiding
 * the fragment clears the handler queue, and detaching also drops the handler's reference to it.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.QuickChannelNavigationHelper;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.devices.shared.views.ExtendedHorizontalScrollView;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LiveTvFragment extends ItvFragment<ItvRootObject> {

    /**
     * One handler is shared by every instance and holds only a weak reference to the attached
     * fragment, so queued messages do not keep a detached fragment alive.
     */
    private static final RefreshHandler refreshHandler = new RefreshHandler();
    private static final String TAG = LiveTvFragment.class.getSimpleName();

    private EpgView epgView;
    private LinearLayout daysHolder;
    private long currentStartTime;
    private EpgDataManager epgDataManager;
    private DrawerLayout drawer;
    private View thumb;
    private ListView quickChannelsList;
    /**
     * Pixel offset of today's tab in the day strip: reverse EPG days times the day width, so 7
     * days at 80 px gives 560. saveState stores it.
     */
    private int titleScrollPosition;
    /**
     * While true, taps on day tabs are ignored.
     */
    private boolean locked;
    // Reverse EPG days plus two weeks ahead
    private final int MAX_DISPLAYED_DAYS =
            ((SessionDataManager.getInstance().hasReverseEpg() ? SessionDataManager.getInstance().getReverseEpgDays() : 0) + 14);
    /**
     * Short date pattern for the locale, adjusted by UIUtils.getCurrentYearDatePattern;
     * getFormattedDate uses it for every tab after "tomorrow" and before "yesterday".
     */
    private String datePattern;

    // Reused for every date that gets formatted
    private Date mDateInstance = new Date();
    /**
     * Created in onCreateView; getFormattedDate reapplies datePattern before each use.
     */
    private SimpleDateFormat mDateFormatter;

    public LiveTvFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the root of live_tv to be a RelativeLayout.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.live_tv, container, false);

        try {
            // A branding value of -1 means no custom color, so the layout's own background stays;
            // a failed manager lookup is logged and has the same result.
            int bgColor = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            if (bgColor != -1) {
                view.setBackgroundColor(bgColor);
            }
        } catch (java.lang.InstantiationException ex) {
            ItvLog.w(TAG, ex.toString());
        }

        view.findViewById(R.id.live_tv_size_controller).setOnClickListener(sizeChangeClickListener);

        // The cast requires getDateInstance to return a SimpleDateFormat for this locale, and
        // container must be non-null because its context supplies the locale.
        mDateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT,
                container.getContext().getResources().getConfiguration().locale);
        datePattern = UIUtils.getCurrentYearDatePattern(mDateFormatter.toPattern());

        presentView(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateChannelLineup();
        View view = getView();

        if (view != null) {
            // The focus request is posted so it runs after layout, and getView is checked again
            // because the view can be gone by the time the runnable runs.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && getView().findViewById(R.id.live_tv_size_controller) != null) {
                        getView().findViewById(R.id.live_tv_size_controller).requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Reloads the lineup for the filter the grid already shows, scrolls to the channel that
     * setChannelLineup returns, and queues a refresh. It does nothing until getContentView has
     * created epgView.
     */
    private void updateChannelLineup() {
        if (epgView != null) {
            EpgDataManager.ChannelFilter channelFilter = epgView.getChannelFilter();
            TvChannel[] channelLineup = epgDataManager.getChannelLineupForFilter(channelFilter);
            TvChannel current = epgView.setChannelLineup(channelLineup, channelFilter);
            epgView.goToChannel(current, true);
            refresh();
        }
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle state) {

    }

    @Override
    public void notifyLayoutChanged(boolean fullscreen) {
        super.notifyLayoutChanged(fullscreen);
        // Refresh almost at once, then once more a second later.
        epgView.forceRefresh(10);
        // The delayed message runs the full handler refresh after the layout has settled, and it
        // restarts the minute cycle.
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void notifyDataChanged(AbsDataManager source, ItvCommonObject data) {
        super.notifyDataChanged(source, data);
        ItvLog.d(TAG, source.getClass().getSimpleName() + " received update");

        // Classes are compared exactly, so subclasses of these managers do not trigger a refresh.
        if (source.getClass() == EpgDataManager.class || source.getClass() == RecordingsDataManager.class) {
            postRefresh();
        }
    }

    /**
     * switchSize can throw FragmentDetachedException; the tap is then logged and dropped.
     */
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    /**
     * Adds span day tabs, starting reverseDays days before today, and tags each tab with its local
     * midnight. It then posts the initial jump with -1 and selects today's tab.
     */
    private void populateDays(LinearLayout holder, int span) throws java.lang.InstantiationException {
        daysHolder = holder;
        ViewGroup.LayoutParams daylp = new ViewGroup.LayoutParams(getActivity().getResources().getDimensionPixelSize(
                R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
        // This shifts the current time into local time, rounds it down to a whole day, then
        // shifts it back by the zone offset to get local midnight.
        long nowMillis = System.currentTimeMillis();
        long zoneOffset = TimeZone.getDefault().getOffset(nowMillis);
        // Example at UTC+2 (offset 7,200,000): 23:30 UTC on day N plus 2 h is 01:30 of N+1,
        // floored to 00:00 of N+1, minus 2 h gives 22:00 UTC on N, which is local midnight of N+1.
        long today = ((nowMillis + zoneOffset) / (86400 * 1000)) * (86400 * 1000) - zoneOffset;
        GregorianCalendar lastDate = new GregorianCalendar();
        lastDate.set(Calendar.MILLISECOND, 0);
        lastDate.set(Calendar.SECOND, 0);
        lastDate.set(Calendar.MINUTE, 0);
        // Hour 24 on the lenient calendar moves it to tomorrow's midnight; adding -1-R days then
        // gives the first tab, e.g. R=7 gives midnight seven days before today.
        lastDate.set(Calendar.HOUR_OF_DAY, 24);
        lastDate.add(Calendar.DATE, -1 - SessionDataManager.getInstance().getReverseEpgDays());

        BrandingDataManager bdm = ItvFusionApp.getInstance(BrandingDataManager.class);
        int selectedColor = bdm.getSelectedTabTextColor();
        int nonselectedColor = bdm.getNonselectedTabTextColor();

        for (int i = 0; i < span; i++) {
            TextView tv = (TextView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.epg_day, holder, false);
            tv.setLayoutParams(daylp);
            // The untagged value is what dayClickListener passes to goToTime, while the keyed
            // R.id.epg_day_timestamp value is what setSelectedDay compares. That lets today's tab
            // carry -1 for clicks and still be matched by its midnight.
            tv.setTag(lastDate.getTimeInMillis());
            tv.setTag(R.id.epg_day_timestamp, lastDate.getTimeInMillis());

            // With R reverse days, index R is today, R-1 yesterday and R+1 tomorrow; for R=7 those
            // are 6, 7 and 8. With R=0 no tab is labelled yesterday.
            if (i == SessionDataManager.getInstance().getReverseEpgDays() - 1) {
                tv.setText(R.string.yesterday);
            } else if (i == SessionDataManager.getInstance().getReverseEpgDays()) {
                tv.setText(R.string.today);
                tv.setTag(-1l);
            } else if (i == SessionDataManager.getInstance().getReverseEpgDays() + 1) {
                tv.setText(R.string.tomorrow);
            } else {
                tv.setText(getFormattedDate(lastDate.getTimeInMillis()));
            }

            tv.setOnClickListener(dayClickListener);
            tv.setBackgroundResource(R.drawable.day_selector_doublesided);
            // A custom color list is built only if branding supplies at least one color. A missing
            // one is taken from the tab's current colors, and because the variable is overwritten,
            // that fallback is reused for later tabs.
            if (selectedColor != -1 || nonselectedColor != -1) {
                ColorStateList csl = tv.getTextColors();
                int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, // selected
                        new int[]{} // default
                };
                if (selectedColor == -1) {
                    selectedColor = csl.getColorForState(new int[]{android.R.attr.state_selected}, -1);
                }
                if (nonselectedColor == -1) {
                    nonselectedColor = csl.getDefaultColor();
                }

                int[] colors = new int[]{
                        selectedColor,
                        nonselectedColor
                };

                csl = new ColorStateList(states, colors);

                tv.setTextColor(csl);
            }
            holder.addView(tv);
            // Rolling DATE does not carry into the month, so the month is advanced when the day
            // wraps to 1 and the year when the month wraps to January. For example, Dec 31 rolls
            // to Dec 1, then Jan 1, then Jan 1 of the next year.
            lastDate.roll(Calendar.DATE, true);
            if (lastDate.get(Calendar.DATE) == 1) {
                lastDate.roll(Calendar.MONTH, true);
                if (lastDate.get(Calendar.MONTH) == 0) {
                    lastDate.roll(Calendar.YEAR, true);
                }
            }
        }

        // Posted so the initial jump runs after the current layout pass.
        holder.post(new Runnable() {
            @Override
            public void run() {
                goToTime(-1, true);
            }
        });

        setSelectedDay(today);
    }

    private void goToTime(long stamp) {
        goToTime(stamp, false);
    }

    /**
     * now chooses epgView.setTime; otherwise epgView.goToTime scrolls to the time.
     */
    private void goToTime(long timestamp, boolean now) {
        if (now) {
            epgView.setTime(timestamp);
        } else {
            epgView.goToTime(timestamp);
        }
    }

    /**
     * Selects the tab whose [midnight, midnight + 24 h) range contains the timestamp; for example,
     * 10:00 today selects today. It reads MAX_DISPLAYED_DAYS children, which populateDays creates
     * when called with that span, and it keeps the timestamp for getContentRoot.
     */
    private void setSelectedDay(long timestamp) {
        for (int i = 0; i < MAX_DISPLAYED_DAYS; i++) {
            Long stamp = (Long) daysHolder.getChildAt(i).getTag(R.id.epg_day_timestamp);

            if (stamp <= timestamp && stamp + 24 * 60 * 60 * 1000 > timestamp) {
                daysHolder.getChildAt(i).setSelected(true);
            } else {
                daysHolder.getChildAt(i).setSelected(false);
            }
        }
        currentStartTime = timestamp;
    }

    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!locked) {
                // Reads the untagged click value, which is -1L on today's tab.
                goToTime((Long) v.getTag());
            }
        }
    };

    @Override
    public void refresh() {
        ItvLog.d(TAG, "refresh, send empty message");
        // Message 0 goes to RefreshHandler, which clears pending messages first, so repeated calls
        // collapse into one refresh and one rescheduled tick.
        refreshHandler.sendEmptyMessage(0);
    }

    public void resize(boolean miniplayer) {
        // Forces a near-immediate EPG redraw.
        epgView.forceRefresh(10);
    }

    public void playbackChanged(ItvCommonObject playable) {
        epgView.setCurrentPlayable(playable, true);
        try {
            epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.LIVE_TV;
    }

    @Override
    public void notifyShrinkStarted() {
    }

    @Override
    public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
        // Must run before any method that uses epgView or epgDataManager. The grid starts with the
        // ALL filter.
        epgDataManager = ItvFusionApp.getInstance(EpgDataManager.class);

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_content, container, false);

        drawer = (DrawerLayout) contentView.findViewById(R.id.drawer_layout);
        thumb = contentView.findViewById(R.id.thumb);
        quickChannelsList = (ListView) contentView.findViewById(R.id.channels_list);
        epgView = (EpgView) contentView.findViewById(R.id.epg_view);
        epgView.setEpgListener(epgListener);

        EpgDataManager.ChannelFilter filter = EpgDataManager.ChannelFilter.ALL;
        TvChannel[] channelLineup = epgDataManager.getChannelLineupForFilter(filter);
        epgView.setChannelLineup(channelLineup, filter);

        // 48 half-hour slots per day; with 7 reverse days, 21 days give 1008 slots, of which 336
        // lie in the past.
        epgView.setMaxSlots(MAX_DISPLAYED_DAYS * 48);
        epgView.setReverseEpgSlots(SessionDataManager.getInstance().getReverseEpgDays() * 48);

        // Waits until one second past the next whole minute: at 12:00:20.500 that is 39,500 + 1000
        // = 40,500 ms, firing at 12:01:01.
        refreshHandler.sendEmptyMessageDelayed(0,
                ((System.currentTimeMillis() / 1000 / 60) + 1) * 1000 * 60 - System.currentTimeMillis() + 1000);
        // 1800000 ms is the 30-minute slot length that matches the 48 slots per day.
        epgView.setBeginTime(epgDataManager.getStartTime(1800000L));

        quickChannelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // Each row view of the quick-channel adapter must be tagged with its TvChannel.
                TvChannel ch = (TvChannel) v.getTag();
                epgView.goToChannel(ch);
                drawer.closeDrawer(Gravity.LEFT);
            }
        });

        drawer.setDrawerListener(QuickChannelNavigationHelper.newDrawerListener(thumb));

        // Attached only after epgView and the other views exist, because the handler reads them.
        refreshHandler.attach(this);

        return contentView;
    }

    private EpgView.EpgListener epgListener = new EpgView.EpgListener() {

        @Override
        public void onScroll(int position, long stamp) {
            // Keeps the selected day tab in step with grid scrolling.
            setSelectedDay(stamp);
        }

        @Override
        public void onScrollStopped(final Rect realRect, final TvChannel[] newChannels, final EpgView.EpgHandler handler) {
            try {
                EpgDataManager epgManager = ItvFusionApp.getInstance(EpgDataManager.class);

                // realRect.top counts seconds from the manager's start time; left and width select
                // channels, and +1 makes both ranges inclusive, so left 3 to right 7 covers 5
                // channels.
                long time = epgManager.getStartTime() + realRect.top * 1000l;

                EpgPage page = epgManager.optEpgPage(
                        realRect.left,
                        realRect.width() + 1,
                        time,
                        realRect.height() + 1,
                        epgView.getChannelLineup());
                // Cached data is sent to the grid at once as message -1. The same window is then
                // requested again for newChannels through the multithreaded loader.
                Message msg = handler.obtainMessage(-1, new EpgView.EpgData(realRect, page));
                handler.sendMessage(msg);

                epgManager.getMultithreadedEpgPage(realRect.left, realRect.width() + 1, time, realRect.height() + 1, newChannels);

            } catch (java.lang.InstantiationException ex) {
                ItvLog.w(TAG, ex.toString());
            }
        }

        @Override
        public void needChannelThumbnail(TvChannel channel, int width, int height, Message msg) {
            // The check avoids creating the manager only to serve thumbnails. The manager is
            // passed msg so it can reply to the grid.
            if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
                try {
                    ItvFusionApp.getInstance(EpgDataManager.class).getBitmap(channel, width, height, msg);
                } catch (java.lang.InstantiationException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
            }
        }

        @Override
        public void onClick(CommonInfo item) {
            if (item != null) {
                try {
                    // Only schedule and channel items are handled; other types are ignored.
                    switch (item.getType()) {
                        case TV_SCHEDULE:
                            getMainActivity().presentNewFragment(newInstance(DetailsFragment.class, item)
                                    .setActionBarTitle(item.getTitle()));
                            break;
                        case TV_CHANNEL:
                            // Switches to half screen only when playing on this device and the
                            // item can play.
                            if (getMainActivity().getCompanionScreenType() == CompanionScreenType.LOCAL
                                    && item.isTechnicallyPlayable()) {
                                getMainActivity().setInstantHalfscreen();
                            }
                            startPlaybackOf(item);
                            break;
                    }
                } catch (FragmentDetachedException ex) {
                    ItvLog.e(TAG, ex.getMessage());
                } catch (Fragment.InstantiationException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
            }
        }

        @Override
        public void onLongClick(CommonInfo item, int x, int y) {
        }

        @Override
        public void onFilterClick(EpgView epg, EpgDataManager.ChannelFilter selectedFilter) {
            // The manager picks the filter after selectedFilter and returns it together with its
            // lineup.
            Pair<EpgDataManager.ChannelFilter, TvChannel[]> newFilter = epgDataManager.getNextFilteredLineup(selectedFilter);

            epg.setChannelLineup(newFilter.second, newFilter.first);
            refresh();
        }

        @Override
        public void onChannelLineupChanged(TvChannel[] channels) {
            Context context = getActivity();
            // The callback can arrive after detach, when there is no activity to build the adapter
            // from.
            if (context != null) {
                ArrayAdapter<TvChannel> adapter = QuickChannelNavigationHelper.getAdapterForLineup(getActivity(), channels);
                // A null adapter locks the drawer closed and hides its thumb.
                setDrawerEnabled(adapter != null);
                quickChannelsList.setAdapter(adapter);
            }
        }
    };

    private void setDrawerEnabled(boolean on) {
        if (on) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            thumb.setVisibility(View.VISIBLE);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            thumb.setVisibility(View.GONE);
        }
    }

    private static class RefreshHandler extends Handler {

        private WeakReference<LiveTvFragment> mFragmentRef = new WeakReference<>(null);

        /**
         * attach replaces any previous fragment; detach clears the reference only if it still
         * points at the caller, so a newer instance stays attached when an older one detaches.
         */
        void attach(@NonNull LiveTvFragment frag) {
            mFragmentRef = new WeakReference<>(frag);
        }

        void detach(@NonNull LiveTvFragment frag) {
            if (frag == mFragmentRef.get()) {
                mFragmentRef = new WeakReference<>(null);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            LiveTvFragment fragment = mFragmentRef.get();
            if (fragment == null) { // If reference has been lost; ignore.
                return;
            }
            try {
                ItvLog.d(TAG, "update received");
                // Clears the queue so that only the message rescheduled below remains.
                stop();
                if (fragment.epgView.getVisibility() != View.VISIBLE) {
                    ItvLog.d(TAG, "epg view is invisible, skipping refresh");
                }

                // Same delay as the first tick: one second past the next whole minute.
                long delay = ((System.currentTimeMillis() / 1000 / 60) + 1) * 1000 * 60 - System.currentTimeMillis() + 1000;
                if (fragment.epgView != null && ItvFusionApp.isInstantiated(EpgDataManager.class)) {
                    ItvLog.d(TAG, "Refreshing EPG");
                    // Moves the grid's begin time to the manager's current 30-minute start and
                    // re-applies the current playback before asking for fresh data.
                    fragment.epgView.updateBeginTime(ItvFusionApp.getInstance(EpgDataManager.class).getStartTime(1800000L));
                    fragment.epgView.setCurrentPlayable(fragment.getMainActivity().getCurrentPlayback(), false);
                    fragment.epgView.setCurrentPlaybackDateTime(fragment.getMainActivity().getCurrentPlaybackDateTime());
                    fragment.epgView.requestDataUpdate();
                } else {
                    ItvLog.d(TAG, "missing refresh, view is null?");
                }
                ItvLog.d(TAG, "rescheduling refresh");
                // Rescheduled even when the refresh was skipped; if an exception escapes above,
                // nothing is queued until refresh is called again.
                sendEmptyMessageDelayed(0, delay);
            } catch (java.lang.InstantiationException ex) {
                ItvLog.w(TAG, ex.toString());
            } catch (FragmentDetachedException ex) {
                ItvLog.w(TAG, ex.toString());
            }
        }

        public void stop() {
            ItvLog.d(TAG, "removing all updates");
            // A null token removes every pending message and callback.
            removeCallbacksAndMessages(null);
        }
    }

    @Override
    public View getTitleView(ViewGroup container) throws java.lang.InstantiationException {
        // Computed before populateDays so the strip opens scrolled to today's tab.
        titleScrollPosition = SessionDataManager.getInstance().getReverseEpgDays()
                * (int) getActivity().getResources().getDimension(R.dimen.day_width);
        View titleView = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_title, container, false);
        populateDays((LinearLayout) titleView.findViewById(R.id.live_tv_days_holder), MAX_DISPLAYED_DAYS);
        ((ExtendedHorizontalScrollView) titleView.findViewById(R.id.live_tv_days_selector))
                .setInitialScrollPosition(titleScrollPosition);
        return titleView;
    }

    public Long[] getContentRoot() {
        // The first element is always 0; the second is the last timestamp given to setSelectedDay.
        return new Long[]{0l, currentStartTime};
    }

    @Override
    public Bundle saveState() {
        // Stores the content root, the day-strip offset, the grid scroll positions and the name of
        // the active filter.
        Bundle state = new Bundle();
        Long[] root = getContentRoot();
        state.putLongArray("CONTENT_STATE", new long[]{
                root[0], root[1]});
        state.putInt("SCROLL_POSITION", titleScrollPosition);
        state.putIntArray("EPG_POSITIONS", epgView.getScrollPositions());
        state.putString("CHANNEL_FILTER", epgView.getChannelFilter().name());
        return state;
    }

    @Override
    public void notifyParentalLockChanged() {
        // The lineup is reloaded first, so the base class and the playback replay see the filtered
        // channels.
        updateChannelLineup();
        super.notifyParentalLockChanged();
        try {
            notifyPlaybackChanged(getMainActivity().getCurrentPlayback());
        } catch (FragmentDetachedException exception) {
            ItvLog.w(TAG, exception.toString());
        }
    }

    @Override
    public void onFragmentShown() throws FragmentDetachedException {
        updateChannelLineup();
        super.onFragmentShown();
    }

    @Override
    public void onFragmentHidden() {
        // Stops the minute cycle; onStart and onFragmentShown restart it through
        // updateChannelLineup, which calls refresh.
        refreshHandler.stop();
        super.onFragmentHidden();
    }

    @Override
    public void onDetach() {
        ItvLog.d(TAG, "Detach");
        // Detaching before stop means any message that slips in finds no fragment and returns.
        refreshHandler.detach(this);
        refreshHandler.stop();
        super.onDetach();
    }

    protected String getFormattedDate(long millis) {
        // The pattern is reapplied on every call.
        mDateFormatter.applyPattern(datePattern);
        mDateInstance.setTime(millis);
        return mDateFormatter.format(mDateInstance);
    }
}
