/*
 * Holds the live-TV channel lineup fetched from the edge server and serves EPG data for it from an
 * EpgCacheProvider, scheduling background requests when a page of schedules is not cached yet. The
 * constructor loads the lineup, reads the reverse-EPG and filter settings from SessionDataManager,
 * and calls setChannelLineup, which resets every derived lineup and cache. Lookups by index or by
 * channel normally go through getChannelLineup, which hides adult channels while parental control
 * is locked, while the EPG cache is always indexed by position in the full channelLineup. Schedule
 * and channel details are fetched on demand, kept in per-time-window maps, and reported to the
 * activity through onDataManagerUpdate.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Message;
import android.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Manages the channel lineup and the EPG data of the LIVE_TV root.
 */
public class EpgDataManager extends AbsDataManager {

    /**
     * Default slot length in milliseconds (30 minutes) that getStartTime() rounds the EPG start
     * down to.
     */
    private static final long DEFAULT_EPG_TIME_SLOT = 1800000L;

    /**
     * Read once from the session in the constructor; exposed to the package through
     * isReverseEpgEnabled().
     */
    private final boolean reverseEpgEnabled;

    /**
     * Checked exception (it extends Throwable directly) thrown by getCurrentScheduledProgram when
     * none of the collected programs covers the current time; callers such as searchChannels catch
     * it and fall back to a direct edge request.
     */
    public static class EpgNotCollectedException extends Throwable {

        private static final long serialVersionUID = 8080307246009297963L;

        public TvChannel channel;
        private EpgNotCollectedException(TvChannel channel) {

            // The message includes the wall-clock time when the check failed, so log lines from
            // repeated failures for the same channel can be told apart.
            super(channel.getTitle() + " is still missing EPG data for " +
                  System.currentTimeMillis());
            this.channel = channel;
        }
    }


    private static final String TAG = EpgDataManager.class.getSimpleName();
    private static final boolean DAY_BASED_CACHE = false;

    public static final ItvRootObject LIVE_CHANNELS_ROOT = new ItvChannelsRoot();

    public enum ChannelFilter {

        ALL,
        CATCHUP_ENABLED,
        HLS_CHANNELS
    }

    /**
     * Lineup exactly as received from the edge; kept so restoreChannelLineup() can undo
     * deleteNonPlayableChannels().
     */
    private TvChannel receivedLineup[];
    /**
     * Detail caches for schedules, split by whether the program had ended, was running, or had not
     * started; getFromCache picks the map from the program's times at lookup time.
     */
    protected HashMap<TvProgram, VideoDetails> pastSchedulesCache;
    protected HashMap<TvProgram, VideoDetails> presentSchedulesCache;
    protected HashMap<TvProgram, VideoDetails> futureSchedulesCache;
    /**
     * Full working lineup; its positions are the channel indexes used by cacheProvider, even when
     * callers browse a filtered lineup.
     */
    protected TvChannel channelLineup[];
    /**
     * The filtered lineups below are built lazily on first use and set back to null by
     * setChannelLineup so they are rebuilt from the new lineup.
     */
    private TvChannel hlsChannelLineup[];
    protected TvChannel nonAdultChannelLineup[];
    protected TvChannel catchupChannelLineup[];
    protected TvChannel nonAdultCutvChannelLineup[];
    private TvChannel nonAdultHlsChannelLineup[];
    protected EpgCacheProvider cacheProvider;
    private ItvRootObject rootObject;
    /**
     * Channel details keyed by channel URI, filled by getDetailedInfo.
     */
    protected HashMap<String, TvChannel> channelsCache;
    /**
     * Bounds of the browsable EPG window: minTime is now minus the session's reverse-EPG days and
     * maxTime is now plus 14 days, both fixed when the manager is created.
     */
    public final long minTime;
    public final long maxTime;
    private List<ChannelFilter> channelFilters;

    protected EpgDataManager() throws InstantiationException {

        // The LIVE_TV root is required for every edge request this class makes, so construction
        // fails outright without it.
        rootObject = ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.LIVE_TV);

        if (rootObject == null) {

            throw new InstantiationException("could not find LIVE_TV root object");
        }

        ItvList<TvChannel> receivedChannelList;
        try {
            receivedChannelList = new ItvList<TvChannel>().parseFromJSONArray(
                    ItvFusionApp.getInstance(ItvEdgeManager.class).getAll(rootObject),
                                                                                  ItvChannelObject.class);
            // On success this is the only assignment of receivedLineup in the constructor; the
            // catch blocks below substitute an empty array so later steps never see null.
            receivedLineup = receivedChannelList.toCastArray(ItvChannelObject.class);
            ItvLog.d(TAG, "got " + receivedLineup.length + " channels");
        } catch (EdgeCommException e) {

            ItvLog.w(TAG, e.toString());
            // receivedLineup is never assigned before this point in the constructor, so a
            // communication error always leaves an empty lineup. An IOException is handled the
            // same way.
            if (receivedLineup == null) {

                receivedLineup = new ItvList<TvChannel>().toCastArray(ItvChannelObject.class);
            }
        } catch (IOException e) {

            ItvLog.w(TAG, e.toString());
            if (receivedLineup == null) {

                receivedLineup = new ItvList<TvChannel>().toCastArray(ItvChannelObject.class);
            }
        }

        SessionDataManager sessionDataManager = ItvFusionApp.getInstance(SessionDataManager.class);

        reverseEpgEnabled =sessionDataManager.hasReverseEpg();

        Calendar cal = GregorianCalendar.getInstance();
        // Going back by calendar days keeps the same time of day; for example 7 reverse-EPG days
        // at 20:00 gives 20:00 seven days earlier.
        cal.add(Calendar.DAY_OF_MONTH, -sessionDataManager.getReverseEpgDays());
        minTime = cal.getTimeInMillis();

        cal = GregorianCalendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 14);
        maxTime = cal.getTimeInMillis();

        // Must run after receivedLineup is set, since the HLS filter depends on the received
        // channels.
        initFilters(sessionDataManager);

        setChannelLineup(receivedLineup);
        // Notified only after the lineup and caches exist, so anything reacting to this can
        // already query the manager.
        sessionDataManager.onDataManagerInstantiated(rootObject);
    }

    /**
     * Builds the list of filters the user can cycle through, in the order the session returns
     * them, keeping only those that make sense for this lineup and session.
     */
    private void initFilters(SessionDataManager sessionDataManager) {
        channelFilters = new LinkedList<ChannelFilter>();
        for (ChannelFilter filter: sessionDataManager.getFilters()) {
            switch (filter) {
                case ALL:
                    channelFilters.add(ChannelFilter.ALL);
                    break;
                // HLS_CHANNELS is offered only when at least one received channel is not playable
                // directly; the break leaves the channel loop so the filter is added once per
                // occurrence in the session list.
                case HLS_CHANNELS:
                    for (TvChannel channel: receivedLineup) {
                        if (!channel.isPlayableDirectly()) {
                            channelFilters.add(ChannelFilter.HLS_CHANNELS);
                            break;
                        }
                    }
                    break;
                case CATCHUP_ENABLED:
                    // CATCHUP_ENABLED is offered only when the session has catch-up TV.
                    if (sessionDataManager.hasCatchupTV()) {
                        channelFilters.add(ChannelFilter.CATCHUP_ENABLED);
                    }
                    break;
            }
        }
    }

    /**
     * Creates the singleton if it does not exist yet and the session has live TV.
     *
     * @throws InstantiationException
     */
    public static void instantiate(ItvFusionApp app) throws InstantiationException {

        // Does nothing when the singleton already exists or the session has no live TV; in the
        // latter case no instance is registered.
        if (!ItvFusionApp.isInstantiated(EpgDataManager.class)) {

            if (SessionDataManager.getInstance().hasLiveTv()) {

                ItvFusionApp.onSingletonInstantiated(new EpgDataManager());
            }
        }
    }

    public int getChannelFiltersCount() {
        return channelFilters.size();
    }

    /**
     * Shrinks the lineup to technically playable channels and returns how many were removed;
     * restoreChannelLineup() brings back the received list.
     */
    public int deleteNonPlayableChannels() throws InstantiationException {

        int unplayable = 0;
        int playableChannelsCount = 0;
        // The first pass only counts, so the new array can be sized exactly before copying.
        for (TvChannel channel : channelLineup) {
                if (channel.isTechnicallyPlayable()) {
                    playableChannelsCount++;
                }
        }
        TvChannel lineup[] = new TvChannel[playableChannelsCount];
        for (int i = 0; i < channelLineup.length; i++) {

            if (channelLineup[i].isTechnicallyPlayable()) {

                // Each kept channel moves left by the number of unplayable channels seen so far;
                // for playability [yes, no, yes] the third channel goes to slot 2 - 1 = 1.
                lineup[i - unplayable] = channelLineup[i];
            } else {

                ItvLog.d(TAG, channelLineup[i].getTitle() + " is unplayable");
                unplayable++;
            }
        }
        // setChannelLineup replaces every schedule and channel cache and the cache provider,
        // because cached EPG is indexed by lineup position. The derived filtered lineups
        // (non-adult, HLS, catchup) are reset too and rebuilt on next access.
        setChannelLineup(lineup);
        ItvLog.d(TAG, "removed " + unplayable + " unplayable channels");
        return unplayable;
    }

    /**
     * Replaces any reduced lineup with the one received at construction; all caches are rebuilt,
     * so EPG collected so far is dropped.
     */
    public void restoreChannelLineup() {

        setChannelLineup(receivedLineup);
    }

    public int getChannelLineupSize() {
        return channelLineup.length;
    }

    /**
     * Cached EPG is indexed by lineup position, so every cache and the cache provider are
     * recreated whenever the lineup array changes.
     */
    private void setChannelLineup(TvChannel[] lineup) {

        channelLineup = lineup;
        hlsChannelLineup = null;
        nonAdultChannelLineup = null;
        catchupChannelLineup = null;
        nonAdultCutvChannelLineup = null;
        nonAdultHlsChannelLineup = null;

        channelsCache = new HashMap<String, TvChannel>();
        pastSchedulesCache = new HashMap<TvProgram, VideoDetails>();
        presentSchedulesCache = new HashMap<TvProgram, VideoDetails>();
        futureSchedulesCache = new HashMap<TvProgram, VideoDetails>();
        cacheProvider = new LinearEpgCacheProvider(this, lineup);
    }

    /**
     * Same as the overload below, requesting plain ItvProgramObject schedules.
     */
    public void getMultithreadedEpgPage(int firstChannel, int numChannels,
                                        long startDateTime, int timeSpanSeconds,
                                        TvChannel[] channelLineup) {

        getMultithreadedEpgPage(firstChannel, numChannels, startDateTime, timeSpanSeconds, channelLineup,
                                ItvProgramObject.class);
    }

    /**
     * Queues background work so that the EPG for a page of channels becomes available: channels
     * whose time span is not collected get a browse request, and when clazz is a VideoDetails
     * type, collected schedules that are not yet detailed are gathered into one bulk request.
     */
    public void getMultithreadedEpgPage(int firstChannel, int numChannels,
                                        long startDateTime, int timeSpanSeconds,
                                        TvChannel[] channelLineup, final Class<? extends TvProgram> clazz) {

        long pageRequestTime = System.currentTimeMillis();
        ItvList<TvProgram> bulkGetObjects=null;
        boolean shouldMakeBulkGet = VideoDetails.class.isAssignableFrom(clazz);
        for (int i = 0; i < numChannels; i++) {

            // Page positions wrap around the given lineup in both directions; with 10 channels,
            // firstChannel -2 and i 0, -2 % 10 is -2 and adding 10 gives index 8.
            int requestedChannelIndex = (firstChannel + i) % channelLineup.length;
            if (requestedChannelIndex < 0) {

                requestedChannelIndex += channelLineup.length;
            }
            TvChannel requestedChannel = channelLineup[requestedChannelIndex];

            // The requested channel may come from a filtered lineup, so its index in the full
            // lineup is looked up because the cache provider uses that numbering.
            int realChannelIndex = findChannel(requestedChannel, this.channelLineup);

            if (!isEpgCollected(realChannelIndex, startDateTime, timeSpanSeconds)) {

                // Marking the span as requested before queuing keeps a second page request for the
                // same span from queuing a duplicate browse.
                if (!isEpgBeingRequestedFor(realChannelIndex, startDateTime, timeSpanSeconds)) {

                    setEpgBeingRequestedFor(realChannelIndex, startDateTime, timeSpanSeconds);
                    // For a detailed clazz the browse asks for its superclass, the plain schedule
                    // type, and details are fetched later by the bulk request.
                    Runnable runnable = getChannelBrowseRunnable(requestedChannel, startDateTime,
                                                                 timeSpanSeconds, VideoDetails.class.isAssignableFrom(clazz)? (Class<? extends TvProgram>)clazz.getSuperclass():clazz);
                    // The priority value is larger for channels nearer the start of the full
                    // lineup; with 20 channels, index 0 gets 20 and index 19 gets 1.
                    this.execute(runnable, pageRequestTime, this.channelLineup.length - realChannelIndex);
                }
    			// A channel whose span is still missing contributes nothing to the bulk request in
    			// this call.
    			continue;
    		}

    		if (shouldMakeBulkGet) {

    		      List<TvProgram> collectedEpgData = getCollectedEpg(realChannelIndex, startDateTime, timeSpanSeconds);
    		      if (collectedEpgData!=null) {

    		        for (TvProgram schedule : collectedEpgData) {

    		          // Only schedules that are still plain programs need details; already
    		          // detailed ones are left out.
    		          if (!VideoDetails.class.isAssignableFrom(schedule.getClass())) {

    		            if (bulkGetObjects==null) {

    		              bulkGetObjects = new ItvList<TvProgram>();
    		            }

    		            bulkGetObjects.add(schedule);
    		          }
    		        }
    		      }
    		}
        }

        // At most one bulk request is queued per page, and only when some schedule needs details.
        if (bulkGetObjects!=null) {

          ItvLog.d(TAG, "scheduling a bulk get for " + bulkGetObjects.size() + " schedules");

          Runnable runnable = getBulkScheduleGetRunnable(bulkGetObjects, clazz);
          this.execute(runnable, pageRequestTime, 0);
        }
    }

    private boolean isEpgBeingRequestedFor(int channelIndex, long startDateTime,
											        int timeSpanSeconds) {

		return cacheProvider.isEpgBeingRequestedFor(channelIndex, startDateTime, timeSpanSeconds);
	}

    private void setEpgBeingRequestedFor(int channelIndex, long startDateTime, int timeSpanSeconds) {

		cacheProvider.setEpgBeingRequestedFor(channelIndex, startDateTime, timeSpanSeconds);
	}

    private List<TvProgram> getCollectedEpg(int channelIndex, long startDateTime, int timeSpanSeconds) {

		return cacheProvider.getCollectedEpg(channelIndex, startDateTime, timeSpanSeconds);
	}

    private boolean isEpgCollected(int channelIndex, long startDateTime, int timeSpanSeconds){

		return cacheProvider.isEpgCollected(channelIndex, startDateTime, timeSpanSeconds);
	}

    private Runnable getChannelBrowseRunnable(final TvChannel requestedChannel,
                                              final long startDateTime, final int timeSpanSeconds,
                                              final Class<? extends TvProgram> clazz) {

        return cacheProvider.getChannelBrowseRunnable(requestedChannel, startDateTime, timeSpanSeconds,
                clazz);
    }


    /**
     * Builds the task that replaces plain schedules with detailed objects of clazz fetched in one
     * bulk edge request, then notifies the activity once if the cache changed.
     */
    private <T extends TvProgram> Runnable getBulkScheduleGetRunnable(final ItvList<TvProgram> schedules, final Class<T> clazz) {

      return new Runnable() {


        @SuppressWarnings("unchecked")
        @Override
        public void run() {

          ItvLog.d(TAG, "Executing the bulk get runnable, initial request is for " + schedules.size() + " schedules");
          ArrayList<String> uris = null;
          for (TvProgram schedule : schedules) {

            // The cached copy is checked again when the task runs, since another task may already
            // have replaced the schedule; schedules no longer found in their channel's EPG are
            // skipped.
            TvProgram cachedSchedule = getSchedule(schedule);
            if (cachedSchedule != null && cachedSchedule.getClass() != clazz) {

              if (uris == null) {

                uris = new ArrayList<String>();
              }

              uris.add(schedule.getUri());
            }
          }

          if (uris != null) {

            ItvLog.d(TAG, "Only " + uris.size() + " are not instances of " + clazz.getSimpleName());
            String stringArray[] = new String[uris.size()];
            boolean changed = false;
            try {

              ItvList<T> receivedSchedules= new ItvList<T>().parseFromJSONArray(
                      ItvFusionApp.getInstance(ItvEdgeManager.class).getAsBulk(uris.toArray(stringArray), rootObject),
                      clazz);
              ItvLog.d(TAG, "received " + receivedSchedules.size() + " schedules from the bulk get request");
              for (T schedule : receivedSchedules) {

                // Received schedules come without a channel object, so it is attached by channel
                // id before they are stored.
                setChannelForProgram(schedule);

                // setSchedule reports whether the cache changed, and only a change triggers the
                // update notification.
                if (setSchedule(schedule)) {

                  changed = true;
                }
              }
            } catch (InstantiationException e) {
              ItvLog.w(TAG, e.toString());
            } catch (EdgeCommException e) {
              ItvLog.w(TAG, e.toString());
            } catch (IOException e) {
              ItvLog.w(TAG, e.toString());
            }

            if (changed) {

              try {

                // The activity is notified with a null object, meaning the whole EPG may have
                // changed.
                getMinervaActivity().onDataManagerUpdate(EpgDataManager.this, null);
              } catch (IllegalStateException e){

                ItvLog.w(TAG, e.toString());
              }
            }
          }
        }
      };
    }

    /**
     * Returns the index in the full lineup of the first channel with this id, or -1 when there is
     * none.
     */
    private int findChannelWithId(int channelId) {

      for (int i=0;i<channelLineup.length;i++) {

        if (channelLineup[i].getChannelId()==channelId) {

          return i;
        }
      }

      return -1;
    }

    /**
     * Finds the cached copy of a schedule by matching its URI within its channel's EPG; returns
     * null when the channel id or URI is not found.
     */
    private TvProgram getSchedule(TvProgram schedule) {

      int channelIndex = findChannelWithId(schedule.getChannelId());
      if (channelIndex!=-1) {

        ItvList<TvProgram> channelEpg = getChannelEpg(channelIndex);
        for (TvProgram tvProgram : channelEpg) {

          if (tvProgram.getUri().equals(schedule.getUri())) {

            return tvProgram;
          }
        }
      }

      return null;
    }

    private boolean setSchedule(TvProgram programObject) {

      return cacheProvider.setSchedule(programObject);
    }

    /**
     * Builds a page from cached EPG only, without any network request; unlike
     * getMultithreadedEpgPage it does not wrap, so a page running past the end is cut short.
     */
    public EpgPage optEpgPage(int firstChannel, int numChannels,
                              long startDateTime, int timeSpanSeconds,
                              TvChannel[] channelLineup) {

        EpgPage epgPage;

        int channelsInIteration = numChannels;

        epgPage = new EpgPage(firstChannel, numChannels, startDateTime);

        if (firstChannel + numChannels > channelLineup.length) {

            // With 10 channels, firstChannel 8 and numChannels 4, only 2 rows are filled:
            // positions 8 and 9.
            channelsInIteration = channelLineup.length - firstChannel;
        }

        for (int i = 0; i < channelsInIteration; i++) {

            TvChannel requestedChannel = channelLineup[firstChannel + i];
            int realChannelIndex = findChannel(requestedChannel, this.channelLineup);

            if (realChannelIndex == -1) {

                // The channel is not in the full lineup, so there is no EPG for it.
                continue;
            }

            epgPage.set(i, getTimeSpan(realChannelIndex, startDateTime, timeSpanSeconds));
        }

        // Mark recorded programs.
        try {

            // Recording marks are added only when the recordings manager already exists; it is not
            // created here.
            if (ItvFusionApp.isInstantiated(RecordingsDataManager.class)) {

                ItvFusionApp.getInstance(RecordingsDataManager.class).mark(epgPage);
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        }

        return epgPage;
    }

    /**
     * Obtains channel data from its uri
     */
    public TvChannel getChannelByUri(String uri) {

        // Searches the full lineup, so adult channels are found even while parental control is
        // locked; returns null when no URI matches.
        for (TvChannel channel : channelLineup) {

            if (channel.getUri().equals(uri)) {

                return channel;
            }
        }

        return null;
    }


    /**
     * Cycles to the filter after currentFilter, wrapping to the first; a filter not in the list
     * gives index -1, so the first filter is chosen. The filter list must not be empty.
     */
    public Pair<ChannelFilter, TvChannel[]> getNextFilteredLineup(ChannelFilter currentFilter) {

        int currentFilterIndex = channelFilters.indexOf(currentFilter);
        int newIndex = currentFilterIndex + 1;
        if (newIndex >= channelFilters.size()) newIndex = 0;

        ChannelFilter selectedFilter = channelFilters.get(newIndex);
        TvChannel[] filteredLineup = getChannelLineupForFilter(selectedFilter);

        return new Pair<ChannelFilter, TvChannel[]>(selectedFilter, filteredLineup);
    }

    public TvChannel[] getChannelLineupForFilter(ChannelFilter filter) {

        // Stays null when getChannelLineup fails or the parental-control manager cannot be
        // obtained, and is then replaced by an empty array, so callers always get an array.
        TvChannel[] filteredLineup = null;
        try {
            switch (filter) {
                case ALL:
                    filteredLineup = getChannelLineup();
                    break;
                case HLS_CHANNELS:
                    filteredLineup = getHlsChannels();
                    break;
                case CATCHUP_ENABLED:
                    filteredLineup = getCutvChannels();
                    break;
            }
        } catch (InstantiationException ie) {
            ItvLog.w(TAG, ie.getMessage());
        }

        if (filteredLineup == null) {
            filteredLineup = new TvChannel[]{};
        }

        return filteredLineup;
    }

    /**
     * While parental control is locked, adult channels are removed from the catch-up list.
     */
    public TvChannel[] getCutvChannels() throws InstantiationException {
        if (ItvFusionApp.getInstance(ParentalControlManager.class).isLocked()) {
            return getNonAdultCutvChannels();
        }
        return getAllCutvChannels();
    }

    /**
     * While parental control is locked, adult channels are removed from the HLS list.
     */
    public TvChannel[] getHlsChannels() throws InstantiationException {
        if (ItvFusionApp.getInstance(ParentalControlManager.class).isLocked()) {
            return getNonAdultHlsChannels();
        }
        return getAllHlsChannels();
    }

    /**
     * Built from the full HLS list and kept until the lineup changes.
     */
    private TvChannel[] getNonAdultHlsChannels() {
        if (nonAdultHlsChannelLineup == null) {
            ItvList<TvChannel> tempList = new ItvList<TvChannel>();
            for (TvChannel channel : getAllHlsChannels()) {
                if (!channel.isAdult()) {
                    tempList.add(channel);
                }
            }
            nonAdultHlsChannelLineup = tempList.toCastArray(ItvChannelObject.class);
        }
        return nonAdultHlsChannelLineup;
    }

    /**
     * Keeps channels that are playable directly; built once per lineup.
     */
    private TvChannel[] getAllHlsChannels() {
        if (hlsChannelLineup == null) {
            ItvList<TvChannel> tempList = new ItvList<TvChannel>();
            for (TvChannel channel : channelLineup) {
                if (channel.isPlayableDirectly()) {
                    tempList.add(channel);
                }
            }
            hlsChannelLineup = tempList.toCastArray(ItvChannelObject.class);
        }
        return hlsChannelLineup;
    }

    /**
     * Returns the non-adult channels whose title or call sign contains the given filter, ignoring case
     *
     * @param filter not null
     * @return new ItvList that all channel which contains in their title or callsign filter string
     */
    public ItvList<TvChannel> filterChannels(String filter) {
        // Matching is a case-insensitive substring test on title or call sign, so "news" matches a
        // channel titled "World News". Adult channels are always excluded, whatever the
        // parental-control state.
        String lowerCaseFilter = filter.toLowerCase();
        TvChannel[] channels = getNonAdultChannels();
        ItvList<TvChannel> matchingChannels = new ItvList<TvChannel>();
        for (TvChannel channel: channels) {
            String title = channel.getTitle().toLowerCase();
            String callsign = channel.getCallSign().toLowerCase();
            if (title.contains(lowerCaseFilter) || callsign.contains(lowerCaseFilter)) {
                matchingChannels.add(channel);
            }
        }
        return matchingChannels;
    }

    /**
     * Returns matching channels containing schedules from search param
     *
     * @param search not nullable
     * @return matching channels with their current schedules
     */
    public ItvList<CommonInfo> searchChannels(String search) {

        // Each matching channel is returned wrapped with its current program, which may be null
        // when the EPG cannot be obtained.
        ItvList<CommonInfo> channelsWithSchedules = new ItvList<CommonInfo>();
        ItvList<TvChannel> matchingChannels = filterChannels(search);
        for (TvChannel channel: matchingChannels) {

            TvProgram tvProgram = null;
            try {
                // The cached EPG is tried first; only when it has no program covering now does the
                // code make a blocking edge request, whose failures are logged and leave the
                // program null.
                tvProgram = getCurrentScheduledProgram(channel);
            } catch (EpgNotCollectedException e) {
                try {
                    tvProgram = browseCurrentProgram(channel);
                } catch (EdgeCommException e1) {
                    ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e1.toString());
                } catch (IOException e1) {
                    ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e1.toString());
                } catch (InstantiationException e1) {
                    ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e1.toString());
                }
            }
            channelsWithSchedules.add(new ItvChannelWithSchedule(channel, tvProgram));
        }
        return channelsWithSchedules;
    }

    /**
     * Keeps channels with catch-up enabled; built once per lineup.
     */
    private TvChannel[] getAllCutvChannels() {
        if (catchupChannelLineup == null) {
            ItvList<TvChannel> tempList = new ItvList<TvChannel>();
            for (TvChannel channel : channelLineup) {
                if (channel.isCatchupEnabled()) {
                    tempList.add(channel);
                }
            }
            catchupChannelLineup = tempList.toCastArray(ItvChannelObject.class);
        }
        return catchupChannelLineup;
    }

	/**
	 * Adult channels are dropped from the full lineup; used both for the locked lineup and for
	 * channel search.
	 */
	private TvChannel[] getNonAdultChannels() {

	    if (nonAdultChannelLineup == null) {

	        ItvList<TvChannel> tempList = new ItvList<TvChannel>();
	        for (TvChannel channel : channelLineup) {

	            if (!channel.isAdult()) {

	                tempList.add(channel);
	            }
	        }

	        nonAdultChannelLineup = tempList.toCastArray(ItvChannelObject.class);
	        ItvLog.d(TAG, "there are only " + nonAdultChannelLineup.length + " non restricted channels");
	    }

		return nonAdultChannelLineup;
	}

	/**
	 * Built from the full catch-up list minus adult channels and kept until the lineup changes.
	 */
	private TvChannel[] getNonAdultCutvChannels() {

	      if (nonAdultCutvChannelLineup == null) {

	          ItvList<TvChannel> tempList = new ItvList<TvChannel>();
	          for (TvChannel channel : getAllCutvChannels()) {

	              if (!channel.isAdult()) {

	                  tempList.add(channel);
	              }
	          }

	          nonAdultCutvChannelLineup = tempList.toCastArray(ItvChannelObject.class);
	      }

	      return nonAdultCutvChannelLineup;

	  }

    /**
     * Returns the cached programs of the channel at this position in the full lineup.
     */
    private ItvList<TvProgram> getChannelEpg(int channelIndex) {

        return cacheProvider.getChannelEpg(channelIndex);
    }

    /**
     * The index refers to the lineup visible under the current parental-control state, not to the
     * full lineup.
     */
    public TvChannel getChannel(int channelIndex) {

    	return getChannel(channelIndex, getChannelLineup());
    }

    /**
     * Returns a TvChannel object
     */
    private TvChannel getChannel(int channelIndex, TvChannel[] channelLineup) {

        TvChannel channel = null;

        // Out-of-range indexes, negative ones included, give null instead of an exception.
        if (channelIndex >= 0  && channelIndex < channelLineup.length) {

            channel = channelLineup[channelIndex];
        }

        return channel;
    }

    private ItvList<TvProgram> getTimeSpan(int channelNumber, long startDateTime, int timeSpanSeconds) {

        return cacheProvider.getTimeSpan(channelNumber, startDateTime, timeSpanSeconds);
    }

    /**
     * Attaches one known channel to every program in the list, without looking channels up by id.
     */
    private void setChannelForProgram(ItvList<? extends TvProgram> nextPageList, TvChannel tvChannelObject) {

        for (TvProgram currentProgram : nextPageList) {

            currentProgram.setChannel(tvChannelObject);
        }
    }

    /**
     * Looks the channel up by id in the full lineup; a program whose channel id is unknown gets
     * null as its channel.
     */
    public void setChannelForProgram(TvProgram program) {

        program.setChannel(getChannelWithId(program.getChannelId()));
    }

    public void setChannelForProgram(ItvList<? extends TvProgram> programList) {

        for (TvProgram program : programList) {

            setChannelForProgram(program);
        }
    }

    public void setChannelForProgram(TvProgram[] programList) {

        for (TvProgram program : programList) {

            setChannelForProgram(program);
        }
    }

    /**
     * Returns the non-adult lineup while parental control is locked, otherwise the full lineup;
     * returns null if the parental-control manager cannot be obtained.
     */
    public TvChannel[] getChannelLineup() {
        TvChannel[] channelLineup = null;
        try {
            if (ItvFusionApp.getInstance(ParentalControlManager.class).isLocked()) {
                channelLineup = getNonAdultChannels();
            } else {
                channelLineup = this.channelLineup;
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString() + " returning null channel lineup");
        }
        return channelLineup;
    }

    /**
     * Searches the full lineup, so adult channels are found even while locked; returns null when
     * no channel has the id.
     */
    public TvChannel getChannelWithId(int channelId) {

        int realChannelIndex = -1;

        for (int i = 0; i < channelLineup.length; i++) {

            if (channelLineup[i].getChannelId() == channelId) {

                realChannelIndex = i;
                break;
            }
        }

        if (realChannelIndex == -1) {

           return null;
        } else {

            ItvLog.d(TAG, "Found channel index: " + realChannelIndex);
            return this.channelLineup[realChannelIndex];
        }
    }

    public long getStartTime() {

    	return getStartTime(DEFAULT_EPG_TIME_SLOT);
    }

    /**
     * Subtracts the reverse-EPG offset from now and rounds down to a multiple of slotLength; with
     * slotLength 1800000 and a difference of 7000000, 7000000 / 1800000 is 3 in integer division,
     * giving 5400000.
     */
    public long getStartTime(long slotLength) {

        return ((System.currentTimeMillis() - SessionDataManager.getInstance().getReverseEpgMillis()) / slotLength) * slotLength;
    }

    public ItvRootObject getRoot() {

    	return rootObject;
    }

    /**
     * Returns the position in the visible lineup, which differs from the full-lineup index used
     * for EPG while parental control is locked.
     */
    public int findChannel(TvChannel channel) {

    	return findChannel(channel, getChannelLineup());
    }


    /**
     * Uses equals on the channels; a null channel or one not in the lineup gives -1 and a warning.
     */
    private int findChannel(TvChannel channel, TvChannel[] channelLineup) {

        int realChannelIndex = -1;

        if (channel != null) {

            for (int i = 0; i < channelLineup.length; i++) {

                if (channelLineup[i].equals(channel)) {

                    realChannelIndex = i;
                    break;
                }
            }
        }

        if (realChannelIndex == -1) {

            ItvLog.w(TAG, "Channel not found in the lineup");
        }

        return realChannelIndex;
    }


    /**
     * Walks forward from channelIndex to the first channel that has a playback URL; returns null
     * when the end is reached without wrapping or when the walk comes back to the starting
     * channel.
     */
    public TvChannel getNextPlayableChannel(final int channelIndex, final boolean doWrap) {

        int nextChannelIndex = channelIndex;
        TvChannel[] channelLineup = getChannelLineup();
        TvChannel nextChannel = null;

        do {

            // With 5 channels, starting at 4 and wrapping, the walk goes 0, 1, 2, 3 and stops if
            // it reaches 4 again.
            if (nextChannelIndex < channelLineup.length-1) {

                nextChannelIndex++;

            } else if (doWrap) {

                nextChannelIndex = 0;

            } else {

                ItvLog.d(TAG, "Next playable channel not found, wrap is " + doWrap);
                break;
            }

            if (nextChannelIndex == channelIndex) {

                ItvLog.d(TAG, "Next playable channel not found, wrap is " + doWrap + ", got to " + channelIndex + " again");
                break;
            }

            ItvLog.d(TAG, channelLineup[nextChannelIndex].getCallSign() + " <" +
                          channelLineup[nextChannelIndex].getPlaybackUrl() + ">");
        } while (!channelLineup[nextChannelIndex].hasPlaybackUrl());

        // The loop can also end by a break on a channel without a URL, so the URL is checked again
        // before the channel is returned.
        if (nextChannelIndex != channelIndex && channelLineup[nextChannelIndex].hasPlaybackUrl()) {

            ItvLog.d(TAG, "Next playable channel found: " + nextChannelIndex);
            nextChannel = channelLineup[nextChannelIndex];
        }

        return nextChannel;
    }

    /**
     * Mirror of getNextPlayableChannel walking backward; wrapping moves from index 0 to the last
     * channel.
     */
    public TvChannel getPrevPlayableChannel(final int channelIndex, final boolean doWrap) {

        int prevChannelIndex = channelIndex;
        TvChannel[] channelLineup = getChannelLineup();
        TvChannel prevChannel = null;

        do {

            if (prevChannelIndex > 0) {

                prevChannelIndex--;

            } else if (doWrap) {

                prevChannelIndex = channelLineup.length-1;

            } else {

                ItvLog.d(TAG, "Prev playable channel not found, wrap is " + doWrap);
                break;
            }

            if (prevChannelIndex == channelIndex) {

                ItvLog.d(TAG, "Prev playable channel not found, wrap is " + doWrap + ", got to " + channelIndex + " again");
                break;
            }

            ItvLog.d(TAG, channelLineup[prevChannelIndex].getCallSign() + " <" +
                          channelLineup[prevChannelIndex].getPlaybackUrl() + ">");
        } while (!channelLineup[prevChannelIndex].hasPlaybackUrl());

        // As in the forward walk, a loop ended by break may stand on a channel without a URL,
        // hence the second check.
        if (prevChannelIndex != channelIndex && channelLineup[prevChannelIndex].hasPlaybackUrl()) {

            ItvLog.d(TAG, "Previous playable channel found: " + prevChannelIndex);
            prevChannel = channelLineup[prevChannelIndex];
        }

        return prevChannel;
    }

    public long getNextProgramStartTime(TvChannel channel) {

        return cacheProvider.getNextProgramStartTime(channel);
    }

    public long getLastProgramStartTime(int channelIndex) {

        return cacheProvider.getLastProgramStartTime(channelIndex);
    }


    /**
     * The index is a position in the full lineup, as used by the cache provider.
     */
    public boolean isEndOfEpgReached(int realChannelIndex) {

        return cacheProvider.isEndOfEpgReached(realChannelIndex);
    }

    public boolean[] getEndOfEpgReachedData() {

        return cacheProvider.getEndOfEpgReachedData();
    }

    /**
     * Displays the image of the object for its default image usage.
     *
     * @param itvObject
     * @param width
     * @param height
     */
    public void getBitmap(CommonInfo itvObject, int width,
                          int height, Message msg) throws InstantiationException {

        // Uses the object's own default image usage.
        getBitmap(itvObject, itvObject.getDefaultImageUsage(), width, height, msg);
    }

    /**
     * Retrieves a bitmap given an image usage
     *
     * @param itvObject       ItvObject to retrieve the associated image of
     * @param imageUsage      Usage type of the image
     * @param width           Desired width
     * @param height          Desired height
     * @param msg             Message for retrieval
     * @throws InstantiationException
     */
    public void getBitmap(CommonInfo itvObject, ImageUsage imageUsage,
                          int width, int height, Message msg) throws InstantiationException {

        // The image manager delivers the result through msg rather than returning it.
        ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().
              displayImage(itvObject, imageUsage, width, height, msg);
    }

    /**
     *  Returns scheduled program of the specified channel or null, if there is just break
     */
    public TvProgram getCurrentScheduledProgram(TvChannel channel) throws EpgNotCollectedException {

        long currentTime = System.currentTimeMillis();
        // Looked up in the full lineup because the EPG cache is indexed by it.
        int index = findChannel(channel, channelLineup);
        if (index == -1) {

            return null;
        }

        ItvList<TvProgram> channelPrograms = getChannelEpg(index);
        TvProgram program;

        // When the cache holds all EPG for the channel, a current time outside the collected range
        // means there is no program now, so null is returned instead of throwing.
        boolean channelEpgCollected = isEndOfEpgReached(index);
        int collectedPrograms = channelPrograms.size();

        if (channelEpgCollected) {

            // Durations are in seconds; a last program starting at 1000000 ms with duration 1800
            // ends at 1000000 + 1800000 = 2800000 ms.
            if (collectedPrograms == 0 || channelPrograms.get(0).getStartDateTime() > currentTime || (channelPrograms.get(collectedPrograms - 1).getStartDateTime() + (channelPrograms.get(collectedPrograms - 1).getDuration() * 1000l)) < currentTime) {
                return null;
            }
        }

        for (int i = 0; i < collectedPrograms; i++) {

            program = channelPrograms.get(i);
            // A program covers now when it started at or before now and ends strictly after it, so
            // a program ending exactly now is not current.
            if (program.getStartDateTime() <= currentTime && (program.getStartDateTime() + (program.getDuration() * 1000l)) > currentTime) {

                return program;
            }
        }

        // Reaching here means the collected programs do not cover now; callers are expected to
        // fetch the EPG themselves.
        throw new EpgNotCollectedException(channel);
    }

    public ItvTvAssetObject getCurrentProgram(final TvChannel channel) throws EdgeCommException, IOException, InstantiationException   {

      TvProgram program = browseCurrentProgram(channel);
      // A program that is not already an ItvTvAssetObject is replaced by its details from get(),
      // which may call the edge server.
      return program != null? program instanceof ItvTvAssetObject ? (ItvTvAssetObject)program :  (ItvTvAssetObject)get(program):null;
    }

    /**
     * Returns the program running now for the channel, or null when the channel is not in the full
     * lineup or the edge returns no schedule.
     */
    private TvProgram browseCurrentProgram(final TvChannel channel) throws
            EdgeCommException, IOException, InstantiationException   {

      int index = findChannel(channel, channelLineup);
      if (index == -1) {

        return null;
      }

      // The cached programs in a 1-second span starting now are tried first. The edge request is
      // made only when that span is empty.
      ItvList<TvProgram> currentProgram = getTimeSpan(index, System.currentTimeMillis(), 1);
      if (currentProgram.size() != 0) {

        return currentProgram.get(0);
      }

      // Programs fetched here are only returned, not stored in the EPG cache.
      currentProgram = new ItvList<TvProgram>().parseFromJSONArray(
              ItvFusionApp.getInstance(ItvEdgeManager.class).getCurrentEpgSchedule(channel), ItvProgramObject.class);

      // The known channel is attached directly instead of looking it up by id.
      setChannelForProgram(currentProgram, channel);
      return currentProgram.size()!=0?currentProgram.get(0):null;
    }

    public ItvTvAssetObject getTvAssetObject(CommonInfo itvObject) throws EdgeCommException, IOException, InstantiationException {

		ItvTvAssetObject tvAssetObject;

		// A channel resolves to its current program, a schedule to its details; any other type
		// logs a warning and gives null.
		switch (itvObject.getType()) {

        case TV_CHANNEL:
            tvAssetObject = getCurrentProgram((ItvChannelObject) itvObject);
            break;

        case TV_SCHEDULE:
            tvAssetObject = (ItvTvAssetObject)get(itvObject);
            break;
        default:

            ItvLog.w(TAG, "Unexpected type: " + itvObject.getType().name());
            tvAssetObject = null;
      }
		return tvAssetObject;
	}

    /**
     * return the time when next thread of populating cache will be executed
     */
    public long getNextEpgUpdateTime(long startTime) {

      return cacheProvider.getNextEpgUpdateTime(startTime);
    }

    /**
     * The lineup passed in may be a filtered one; the cache provider returns the cached EPG for
     * those channels.
     */
    public ItvList<TvProgram>[] getCachedEpg(TvChannel channelLineup[]) {

      return cacheProvider.getCachedEpg(channelLineup);
    }
    /**
     * Obtains the details of the given object.
     *
     * <p>The proper details request is made automatically for the type of object provided.</p>
     *
     * @param asset  The object to obtain the details of
     * @return       The details of the provided object
     */
	protected ItvCommonObject getDetailedInfo(final CommonInfo asset)
            throws EdgeCommException, IOException, InstantiationException {

		ItvCommonObject details = null;

        try {
            // Types other than channel and schedule give null.
            switch (asset.getType()) {

            case TV_CHANNEL:

                details = ItvJSONParser.parse(ItvChannelObject.class,
                        ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(asset));
                // Channel details are cached by URI, which getFromCache uses on later calls to
                // get().
                channelsCache.put(asset.getUri(), (ItvChannelObject) details);
                break;

            case TV_SCHEDULE:

                details = ItvJSONParser.parse(ItvTvAssetObject.class,
                        ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(asset));

                setChannelForProgram((TvProgram)details);
                // The details are cached under the original schedule object, the key getFromCache
                // later looks up with.
                putProgramInCache((TvProgram)asset, (VideoDetails)details);
                break;
            default:
            }
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        }

		return details;
	}

    /**
     * Returns an empty trailer object instead of null when the edge request or parsing fails.
     */
    private ItvTrailerObject getTrailerObject(final ItvTvAssetObject asset) throws InstantiationException {

        try {
            return ItvJSONParser.parse(ItvTrailerObject.class,
                    ItvFusionApp.getInstance(ItvEdgeManager.class).getTrailer(asset));
        } catch (EdgeCommException e) {
            ItvLog.w(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }

        return new ItvTrailerObject();
    }

    public ItvTrailerObject getTrailer(ItvTvAssetObject asset) throws InstantiationException {

        // Returns null only for a null asset; otherwise always an object, possibly empty.
        return asset != null ? getTrailerObject(asset) : null;
    }

	/**
	 *
	 * <p>This method should be executed as a separate thread, due to its possible
	 * latency.</p>
	 *
	 */
	@Override
	public CommonInfo get(CommonInfo parent) throws EdgeCommException, IOException, InstantiationException {

        CommonInfo details = null;

        // Items without a URI skip the cache and always go to the edge server.
        if (parent.getUri() != null) {
          details = getFromCache(parent);
        }

        if (details == null) {

            details = getDetailedInfo(parent);
        }

        return details;
	}


  /**
   * Removing the schedule from all three maps first means it ends up in at most one of them; it is
   * then stored only if it has not started yet.
   */
  private void putProgramInCache(TvProgram schedule, VideoDetails programDetails) {

    long currentTime = System.currentTimeMillis();
    pastSchedulesCache.remove(schedule);
    presentSchedulesCache.remove(schedule);
    futureSchedulesCache.remove(schedule);
    if (schedule.getEndDateTime() >= currentTime) {

      if (schedule.getStartDateTime() >= currentTime) {

        futureSchedulesCache.put(schedule, programDetails);
      }
    }
  }

  /**
   * Picks the map from the program's times at the moment of the lookup; a program running now is
   * looked up in the present map, and a channel is looked up by URI.
   */
  private CommonInfo getFromCache(CommonInfo item) {

    if (item instanceof TvChannel) {

      return channelsCache.get(item.getUri());

    } else if (item instanceof TvProgram) {

      TvProgram program = (TvProgram)item;
      long currentTime = System.currentTimeMillis();
      // A program ending before now reads the past map, one that started before now the present
      // map, and any other the future map.
      return program.getEndDateTime()<currentTime? pastSchedulesCache.get(item)
              : program.getStartDateTime()<currentTime? presentSchedulesCache.get(item) : futureSchedulesCache.get(item);
    }

    return null;
  }

  /**
   * Parses a JSON object into an ItvCommonObject. The JSON object must represent an object
   * which the underlying library parsing can interpret, i.e. it must represent an object type
   * which it can handle.
   *
   * <p>This method should be executed as a separate thread, due to its possible
   * latency.</p>
   *
   * @param json The JSON object which represents the object to be parsed
   * @return The ItvCommonObject representing the content of the JSON
   */
  @Override
  public ItvCommonObject parse(final JSONObject json) {

      ItvCommonObject detailedInfo = null;
      try {
            // The JSON field "contentType" must be the name of an ItvObjectType constant; any
            // failure, an unknown name included, is logged and gives null.
            detailedInfo = ItvJSONParser.parse(ItvObjectType.valueOf(json.getString("contentType")).getDefaultClass(), json);

            if (detailedInfo instanceof TvProgram) {

                // Parsed programs get their channel attached by id, like programs from the edge
                // requests.
                setChannelForProgram((TvProgram)detailedInfo);
            }
        } catch (Exception e) {
            ItvLog.w(TAG, e.toString());
            detailedInfo = null;
        }

        return detailedInfo;
  }

  @Override
  public void cleanup() {
  }

  boolean isReverseEpgEnabled() {
	  return reverseEpgEnabled;
  }

  /**
   * Tells the activity that the data for the given object changed.
   */
  void notifyForUpdate( CommonInfo channel) {

	  getMinervaActivity().onDataManagerUpdate(this, (ItvCommonObject)channel);
  }

  /**
   * Package-level access to the inherited execute(), taking the same post time and priority as the
   * page requests above.
   */
  void queueForExecution(Runnable runnable, long postTime, long priority) {

	  execute(runnable, postTime, priority);
	}
}
