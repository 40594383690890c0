/*
 * Shows the live TV programme guide: an EpgView grid, a row of day tabs above it, and a drawer for
 * jumping to a channel. One static RefreshHandler holds the current fragment through a weak
 * reference. It pushes the begin time, current playback and playback date-time into the EpgView,
 * asks it to reload, and then reschedules itself for the next minute boundary. EpgView reports
 * scroll, click, filter and lineup events through epgListener. When scrolling stops, the listener
 * fetches a page from EpgDataManager and hands it back through the view's handler. Saved state
 * arrives through restoreState and is read by getContentView, and getFormattedDate relies on
 * onCreateView having built the formatter.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager.ChannelFilter;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.QuickChannelNavigationHelper;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.devices.shared.views.ExtendedHorizontalScrollView;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LiveTvFragment extends ItvFragment {
	private final static String TAG = LiveTvFragment.class.getSimpleName();
	/**
	 * Static, so every instance shares it, and only the most recently attached fragment receives
	 * its updates.
	 */
	private static final RefreshHandler refreshHandler = new RefreshHandler();
	
	private static class RefreshHandler extends Handler {
		
		@NonNull
		private WeakReference<LiveTvFragment> mFragmentRef = new WeakReference<LiveTvFragment>(null);
		
		void attach(@NonNull LiveTvFragment fragment) {
			mFragmentRef = new WeakReference<LiveTvFragment>(fragment);
		}
		
		/**
		 * Clears the reference only when it still points at this fragment, so an older instance
		 * detaching late cannot cut off a newer one that has already attached.
		 */
		void detach(@NonNull LiveTvFragment fragment) {
			if (fragment == mFragmentRef.get()) {
				mFragmentRef = new WeakReference<LiveTvFragment>(null);
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			ItvLog.d(TAG, "update message received");
			
			// Dropping pending what-0 messages collapses repeated refresh requests into one and
			// keeps a single rescheduling chain alive.
			removeMessages(0);
			
			final LiveTvFragment fragment = mFragmentRef.get();
			
			// With no fragment attached nothing is rescheduled, so the per-minute chain stops here
			// until something sends a new message.
			if (fragment != null) {
				try {
					if (null != fragment && null != fragment.epgView && ItvFusionApp.isInstantiated(EpgDataManager.class)) {
						fragment.epgView.updateBeginTime(ItvFusionApp.getInstance(EpgDataManager.class).getStartTime(1800000L));
						fragment.epgView.setCurrentPlayable(fragment.getMainActivity().getCurrentPlayback(), false);
						fragment.epgView.setCurrentPlaybackDateTime(fragment.getMainActivity().getCurrentPlaybackDateTime());
						fragment.epgView.requestDataUpdate();
					}
				}
				catch (java.lang.InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
                catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
				
				// reschedule at the start of the next minute
				sendEmptyMessageDelayed(0, (System.currentTimeMillis() / 1000 / 60 + 1) * 1000 * 60 - System.currentTimeMillis());
			}
		}
	}

    private LinearLayout daysHolder;

    /**
     * Read once per instance at construction; it is 0 when the session has no reverse EPG.
     */
    private final int REVERSE_DAYS = SessionDataManager.getInstance().hasReverseEpg() ? SessionDataManager.getInstance().getReverseEpgDays() : 0;
    /**
     * Past days plus today and 13 following days; for example, 7 reverse days gives 21 tabs.
     */
    private final int MAX_DISPLAYED_DAYS = (REVERSE_DAYS + 14);
    private EpgDataManager epgDataManager;
    private EpgView epgView;
	private ListView quickChannelsList;
	private DrawerLayout drawer;
	private SimpleDateFormat mDateFormatter;
	private String datePattern;
	private int titleScrollPosition;
    private Date mDateInstance = new Date();
    private View thumb;
	
	/**
	 * Builds one tab per day, starting REVERSE_DAYS before today, and selects today's tab. The
	 * tabs are added to daysSelector, which is kept as daysHolder for setSelectedDay.
	 */
	private void populateDays(final LinearLayout daysSelector, final int days) throws java.lang.InstantiationException {
		daysHolder = daysSelector;
        ItvLog.i(TAG, "" + daysSelector.getWidth());
		
		final ViewGroup.LayoutParams dayParams = new ViewGroup.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
		// The current time shifted into local time, rounded down to a whole day and shifted back by
		// the zone offset gives local midnight. It is used only to pick the initially selected tab.
		long zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		long currentDayMillis = (System.currentTimeMillis() + zoneOffset) / (1000L * 60 * 60 * 24) * (1000L * 60 * 60 * 24) - zoneOffset;
		
		final GregorianCalendar calendar = new GregorianCalendar();

		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		// Setting the hour to 24 on a lenient calendar moves to the next local midnight.
		// Subtracting 1 + REVERSE_DAYS days then lands on the first tab's midnight; with 2 reverse
		// days, that is midnight two days before today.
		calendar.set(Calendar.HOUR_OF_DAY, 24);
		calendar.add(Calendar.DAY_OF_MONTH, -1 - REVERSE_DAYS);
		
		int selectedDayColor = ItvFusionApp.getInstance(BrandingDataManager.class).getSelectedTabTextColor();
        int unselectedDayColor = ItvFusionApp.getInstance(BrandingDataManager.class).getNonselectedTabTextColor();

		for (int i = 0; i < days; i++) {
			final TextView day = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, daysSelector, false);
			day.setLayoutParams(dayParams);
            // The plain tag is what dayClickListener jumps to, and the keyed tag keeps the real
            // midnight for setSelectedDay.
            day.setTag(calendar.getTimeInMillis());
            day.setTag(R.id.epg_day_timestamp, calendar.getTimeInMillis());

			// Index REVERSE_DAYS is today. When REVERSE_DAYS is 0, no index equals −1, so no
			// "yesterday" tab appears.
			if (i == REVERSE_DAYS - 1) {
				day.setText(R.string.yesterday);
			}
			else if (i == REVERSE_DAYS) {
				day.setText(R.string.today);
                // Today's click target is replaced with −1, the same value used for the first jump
                // after layout.
                day.setTag(-1l);
			}
			else if (i == REVERSE_DAYS + 1) {
				day.setText(R.string.tomorrow);
			}
			else {
				day.setText(getFormattedDate(calendar.getTimeInMillis()));
			}

			day.setOnClickListener(dayClickListener);

            // The branding returns −1 for an unset color. A selector is built only when at least
            // one color is set, and the other falls back to the inflated tab's own colors.
            if (selectedDayColor != -1 || unselectedDayColor != -1) {
                ColorStateList textColors = day.getTextColors();
                // ColorStateList takes the first matching state set, and the empty set matches
                // every state, so it must stay last.
                int [][] states = new int[][] {
                        new int[] { android.R.attr.state_selected },
                        new int[] {}
                };
                // These variables are overwritten here, so the colors resolved from the first tab
                // are reused for every later tab.
                selectedDayColor = (selectedDayColor == -1 ? textColors.getColorForState(new int [] { android.R.attr.state_selected }, -1) : selectedDayColor);
                unselectedDayColor = (unselectedDayColor == -1 ? textColors.getDefaultColor() : unselectedDayColor);
                int[] colors = new int[] {
                        selectedDayColor,
                        unselectedDayColor
                };
                ColorStateList selectorColors = new ColorStateList(states, colors);

                day.setTextColor(selectorColors);
            }
			
			daysSelector.addView(day);
			
			// Rolling the day wraps within the month without carrying, so month and year are
			// carried by hand. For example, 31 Dec rolls to 1 Dec, the month rolls to January, and
			// the year advances.
			calendar.roll(Calendar.DAY_OF_MONTH, true);
			if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
				calendar.roll(Calendar.MONTH, true);
				if (calendar.get(GregorianCalendar.MONTH) == Calendar.JANUARY) {
					calendar.roll(Calendar.YEAR, true);
				}
			}
		}
		
		// Posted so the jump runs after the tab row has been laid out.
		daysSelector.post(new Runnable() {
            @Override
            public void run() {
                goToTime(-1l, true);
            }
        });

        // Selects the tab whose 24-hour window contains today's local midnight.
        setSelectedDay(currentDayMillis);
	}

    private void goToTime(long time) {
        goToTime(time, false);
    }

    /**
     * When instant is true, this calls EpgView.setTime; otherwise it calls EpgView.goToTime.
     */
    private void goToTime(long time, boolean instant) {
        if (instant) {
            epgView.setTime(time);
        } else {
            epgView.goToTime(time);
        }
    }

    /**
     * Reads exactly MAX_DISPLAYED_DAYS children, so daysHolder must already hold that many tabs. A
     * time outside every window leaves no tab selected.
     */
    private void setSelectedDay(long day) {
        for (int i = 0; i < MAX_DISPLAYED_DAYS; i++) {
            Long time = (Long)daysHolder.getChildAt(i).getTag(R.id.epg_day_timestamp);
            // The window includes its start and excludes its end: a tab at 1,000,000 covers times
            // up to but not including 87,400,000.
            if (time <= day && time + 24 * 60 * 60 * 1000 > day) {
                daysHolder.getChildAt(i).setSelected(true);
            } else {
                daysHolder.getChildAt(i).setSelected(false);
            }
        }
    }
	
	private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the plain tag, which holds the day's midnight or −1 for today.
            goToTime((long) v.getTag());
        }
    };

	@Override
	public void refresh() {
		// Duplicate requests are merged because handleMessage removes pending messages first.
		refreshHandler.sendEmptyMessage(0);
	}
	
	private EpgView.EpgListener epgListener = new EpgView.EpgListener() {
		@Override
		public void onScroll(int channel, long time) {
            // Keeps the highlighted day tab in step with the grid while it scrolls.
            setSelectedDay(time);
		}

		@Override
		public void onScrollStopped(Rect scrollPosition, TvChannel[] channels, EpgView.EpgHandler handler) {
			try {
				// scrollPosition.top is an offset in seconds from the manager's start time, hence
				// the multiplication by 1000.
				long beginTime = epgDataManager.getStartTime() + scrollPosition.top * 1000L;
				// Whatever page optEpgPage returns right away is delivered first, as message what
				// −1, carrying both the rectangle and the data. The multithreaded request follows.
				// A manager reporting through notifyDataChanged later leads to postRefresh.
				EpgPage rawData = epgDataManager.optEpgPage(scrollPosition.left, scrollPosition.width() + 1, beginTime, scrollPosition.height() + 1, epgView.getChannelLineup());
				handler.sendMessage(handler.obtainMessage(-1, new EpgView.EpgData(scrollPosition, rawData)));
				epgDataManager.getMultithreadedEpgPage(scrollPosition.left, scrollPosition.width() + 1, beginTime, scrollPosition.height() + 1, channels);
				epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
			}
			catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

		@Override
		public void needChannelThumbnail(TvChannel channel, int width, int height, Message msg) {
			try {
				if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
					ItvFusionApp.getInstance(EpgDataManager.class).getBitmap(channel, width, height, msg);
				}
			}
			catch (java.lang.InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

		@Override
		public void onClick(CommonInfo clickedObject) {
			// A schedule opens its details and a channel starts playback; other types and null are
			// ignored.
			if (clickedObject != null) {
				switch (clickedObject.getType()) {
					case TV_SCHEDULE:
						try {
							previewDetails(clickedObject);
						}
						catch (FragmentDetachedException e) {
							ItvLog.e(TAG, e.getMessage());
						}
						break;
					case TV_CHANNEL:
						// Assumes channel objects implement Playable; the encryption flag is only
						// logged.
						boolean isChannelEncrypted = ((Playable) clickedObject).isEncrypted();
						ItvLog.d(TAG, "channel clicked, content is encrypted " + isChannelEncrypted);
						try {
							startPlaybackOf(clickedObject);
						}
						catch (FragmentDetachedException e) {
							ItvLog.e(TAG, e.getMessage());
						}
						break;
					default:
						break;
				}
			}
		}

		@Override
		public void onLongClick(CommonInfo clickedObject, int screenX, int screenY) {
		}

		@Override
		public void onFilterClick(EpgView sourceObject, ChannelFilter currentFilter) {
			// The pair holds the next filter in first and its lineup in second; both go to the
			// view before the refresh.
			Pair<ChannelFilter, TvChannel[]> data = epgDataManager.getNextFilteredLineup(currentFilter);
			sourceObject.setChannelLineup(data.second, data.first);
			refresh();
		}

		@Override
		public void onChannelLineupChanged(TvChannel[] newLineup) {
			final Context context = getActivity();
			// getActivity is null once the fragment is detached, so the list is left untouched
			// then.
			if (null != context) {
				ArrayAdapter<TvChannel> adapter = QuickChannelNavigationHelper.getAdapterForLineup(getActivity(), newLineup);
				// A null adapter locks the drawer closed and hides its thumb.
				setDrawerEnabled(null != adapter);
				quickChannelsList.setAdapter(adapter);
			}
		}
	};

	private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				switchSize();
			}
			catch (FragmentDetachedException e) {
				ItvLog.e(TAG, e.getMessage());
			}
		}
	};

    /**
     * Starts as an empty bundle, so getContentView can read it even if restoreState was never
     * called.
     */
    private Bundle savedState = new Bundle();
	
	@Override
	public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
		// Sets epgDataManager, which epgListener and updateChannelLineup use later, so this must
		// run before those callbacks fire.
		epgDataManager = ItvFusionApp.getInstance(EpgDataManager.class);
		
		final View tvContent = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_content, parent, false);
		thumb = tvContent.findViewById(R.id.thumb);
		drawer = (DrawerLayout) tvContent.findViewById(R.id.drawer_layout);
		quickChannelsList = (ListView) tvContent.findViewById(R.id.channels_list);
		epgView = (EpgView) tvContent.findViewById(R.id.epg_view);
		epgView.setEpgListener(epgListener);

		final ChannelFilter filter;
        ChannelFilter tempFilter;
        tempFilter = ChannelFilter.ALL;
        // A missing name makes valueOf throw on null, and an unknown name throws too; either way
        // the filter stays ALL.
        try {
            String filterString = getSavedState().getString("CHANNEL_FILTER");
            tempFilter = ChannelFilter.valueOf(filterString);
        } catch (Exception e) {
            ItvLog.w(TAG, e.toString());
        }

        filter = tempFilter;
		TvChannel[] channels = epgDataManager.getChannelLineupForFilter(filter);
		
		epgView.setChannelLineup(channels, filter);
		// 48 slots per day means 30-minute slots; with 21 days that is 1,008 slots, of which the
		// reverse days take the first REVERSE_DAYS × 48.
		epgView.setMaxSlots(MAX_DISPLAYED_DAYS * 48);
        epgView.setReverseEpgSlots(REVERSE_DAYS * 48);
		int[] savedScroll = getSavedState().getIntArray("EPG_POSITIONS");
		if (null == savedScroll) {
			// {−1, −1} is passed when no positions were saved.
			savedScroll = new int[] { -1, -1 };
		}
		epgView.setScrollPositions(savedScroll);
		
		refreshHandler.sendEmptyMessageDelayed(0, (System.currentTimeMillis() / 1000 / 60 + 1) * 1000 * 60 - System.currentTimeMillis() + 1000);
		epgView.setBeginTime(epgDataManager.getStartTime(1800000L));
		
		try {
			epgView.setCurrentPlayable(getMainActivity().getCurrentPlayback(), false);
			epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
		}
		catch (FragmentDetachedException e) {
			ItvLog.w(TAG, e.toString());
		}
		
		// Attaching must come before the message below; otherwise the handler finds no fragment
		// and the chain stops.
		refreshHandler.attach(this);
		// Handling this message removes the delayed one queued above and starts the handler's own
		// per-minute chain.
		refreshHandler.sendEmptyMessage(0);
		
		quickChannelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each item view carries its TvChannel as its tag, as set by the helper's adapter.
				TvChannel channel = (TvChannel) view.getTag();
				epgView.goToChannel(channel);
				drawer.closeDrawer(Gravity.LEFT);
			}
		});
		drawer.setDrawerListener(QuickChannelNavigationHelper.newDrawerListener(thumb));
		
		return tvContent;
	}
	
	private void setDrawerEnabled(boolean enabled) {
		if (enabled) {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			thumb.setVisibility(View.VISIBLE);
		}
		else {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			thumb.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View getTitleView(ViewGroup parent) throws java.lang.InstantiationException {
		// Scrolls the tab row past the reverse days so today sits at the left edge; for example, 7
		// days × 120 px = 840 px.
		titleScrollPosition = REVERSE_DAYS * (int) getActivity().getResources().getDimension(R.dimen.day_width);
		
		final View tvTitle = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_title, parent, false);
		populateDays((LinearLayout) tvTitle.findViewById(R.id.live_tv_days_holder), MAX_DISPLAYED_DAYS);
		((ExtendedHorizontalScrollView) tvTitle.findViewById(R.id.live_tv_days_selector)).setInitialScrollPosition(titleScrollPosition);
		
		return tvTitle;
	}
	
	@Override
	public Bundle saveSettings() {
		// Nothing is persisted as settings.
		return null;
	}
	
	@Override
	public Bundle saveState() {
		final Bundle result = new Bundle();
		// CONTENT_STATE is always saved as two zeros.
		result.putLongArray("CONTENT_STATE", new long[] { 0L, 0L });
		result.putInt("SCROLL_POSITION", titleScrollPosition);
		// Reads epgView, so getContentView must have run first.
		result.putIntArray("EPG_POSITIONS", epgView.getScrollPositions());
		// name() here and valueOf in getContentView round-trip the filter.
		result.putString("CHANNEL_FILTER", epgView.getChannelFilter().name());
		
		return result;
	}
	
	@Override
	public void restoreState(Bundle savedState) {
		// Kept only for the next getContentView call, which reads the filter and scroll positions
		// from it.
		this.savedState = savedState;
	}
	
	private Bundle getSavedState() {
		return savedState;
	}
	
	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.LIVE_TV;
	}
	
	@Override
	public void notifyLayoutChanged(boolean isFullscreen) {
		super.notifyLayoutChanged(isFullscreen);
		// Forces an immediate grid refresh, then queues a handler update one second later.
		epgView.forceRefresh(10);
		refreshHandler.sendEmptyMessageDelayed(0, 1000);
	}
	
	@Override
	public void notifyDataChanged(AbsDataManager dataManager, ItvCommonObject result) {
		super.notifyDataChanged(dataManager, result);
		
		ItvLog.d(TAG, dataManager.getClass().getSimpleName() + " update received");
		// Compares exact classes, so subclasses of these managers do not trigger a refresh.
		if (dataManager.getClass() == EpgDataManager.class || dataManager.getClass() == RecordingsDataManager.class) {
			postRefresh();
		}
	}
	
	@Override
	public void notifyParentalLockChanged() {
		// Reloads the lineup for the new lock state before the superclass reacts, then reapplies
		// the current playback to the grid.
		updateChannelLineup();
		super.notifyParentalLockChanged();
		try {
			notifyPlaybackChanged(getMainActivity().getCurrentPlayback());
		}
		catch (FragmentDetachedException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	
	private void updateChannelLineup() {
		if (null != epgView) {
			final ChannelFilter currentFilter = this.epgView.getChannelFilter();
			final TvChannel[] lineup = epgDataManager.getChannelLineupForFilter(currentFilter);
			
			// setChannelLineup returns a channel, which the grid then scrolls to.
			TvChannel current = epgView.setChannelLineup(lineup, currentFilter);
			epgView.goToChannel(current, true);
			refresh();
		}
	}
	
	@Override
	public void notifyPlaybackChanged(CommonInfo newItem) {
		playbackChanged(newItem);
	}
	
	public void playbackChanged(CommonInfo newItem) {
		if (null != epgView) {
			// Highlighting is requested only for a non-null, unrestricted item.
			epgView.setCurrentPlayable(newItem, newItem == null || newItem.isRestricted() ? false : true);
			if (null != newItem) {
				try {
					// Only channels and schedules move the grid to the playback time.
					if (newItem.getType() == ItvObjectType.TV_CHANNEL || newItem.getType() == ItvObjectType.TV_SCHEDULE) {
						long playbackTime = getMainActivity().getCurrentPlaybackDateTime();
						epgView.setCurrentPlaybackDateTime(playbackTime);
						epgView.goToTime(playbackTime, true);
					}
				}
				catch (FragmentDetachedException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the chain that onPause cleared.
		refreshHandler.sendEmptyMessage(0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears every callback and message on the shared static handler, including any queued by
		// another instance.
		refreshHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onDetach() {
		// After detaching, any message still delivered finds no fragment and does not reschedule.
		refreshHandler.detach(this);
		refreshHandler.removeCallbacksAndMessages(null);
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ItvLog.d(TAG, "getView()");
		View view = inflater.inflate(R.layout.live_tv, container, false);
        try {
            int bkgColor = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            if (bkgColor != -1) {
                view.setBackgroundColor(bkgColor);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
		
		view.findViewById(R.id.live_tv_size_controller).setOnClickListener(sizeChangeClickListener);
		
		try {
			if (isFullscreen()) {
				((ImageView) view.findViewById(R.id.live_tv_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
			}
			else {
				((ImageView) view.findViewById(R.id.live_tv_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
			}
		}
		catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.toString());
		}
		
		// Short date format for the configured locale; UIUtils derives the pattern that
		// getFormattedDate applies.
		mDateFormatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance(java.text.DateFormat.SHORT, container.getContext().getResources().getConfiguration().locale);
		datePattern = UIUtils.getCurrentYearDatePattern(mDateFormatter.toPattern());
		
		presentView(view);
		
		return view;
	}
	
	/**
	 * Reuses one formatter and one Date instance and reapplies datePattern on every call; both
	 * must have been set up by onCreateView.
	 */
	protected String getFormattedDate(long date) {
		mDateFormatter.applyPattern(datePattern);
		mDateInstance.setTime(date);
		return mDateFormatter.format(mDateInstance);
	}
}
