/*
 * Caches each channel's linear EPG as a program list held in parallel arrays indexed by the
 * channel's position in the lineup. A browse runnable locks the channel object and fetches forward
 * pages from the edge manager until isEpgCollected reports the requested window covered. It also
 * queues a single reverse fetch whose past programs are put at the head of the list, then notifies
 * the data manager. Start values at or below a fixed threshold are read as schedule offsets
 * counted from the first program that has not yet ended, not as millisecond timestamps.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class LinearEpgCacheProvider extends AbsEpgCacheProvider {

    private static final String TAG = LinearEpgCacheProvider.class.getSimpleName();

    /**
     * Field initializers run after super(...) returns, so these arrays are sized from the lineup
     * the base constructor received, one slot per channel.
     */
    protected ItvList<TvProgram>[] epgData = new ItvList[channelLineup.length];
    /**
     * End time in ms of the last program of the most recent non-empty forward page; stays 0 until
     * one arrives.
     */
    protected long[] epgLastDateTime = new long[channelLineup.length];
    /**
     * End of the latest window marked as requested; Long.MIN_VALUE means no window has been marked
     * for that channel yet.
     */
    private long[] epgLastRequested = new long[channelLineup.length];
    /**
     * Set when a forward page comes back short or the forward request fails; stops all later
     * forward fetches for the channel.
     */
    protected boolean[] endOfEpgReached = new boolean[channelLineup.length];
    /**
     * True means no reverse fetch will be queued for the channel, either because one already ran
     * or because reverse EPG is disabled.
     */
    protected boolean[] reverseEpgRequested = new boolean[channelLineup.length];

    public LinearEpgCacheProvider(EpgDataManager dm, final TvChannel[] channelLineup) {
        super(dm, channelLineup);

        boolean reverseEpgDisabled = !dm.isReverseEpgEnabled();

        for (int i = 0; i < this.channelLineup.length; i++) {
            this.epgData[i] = new ItvList<>();
            this.endOfEpgReached[i] = false;
            // With reverse EPG disabled, the channel starts out marked as already requested, so
            // the browse runnable never queues a reverse fetch.
            this.reverseEpgRequested[i] = reverseEpgDisabled;
            this.epgLastRequested[i] = Long.MIN_VALUE;
        }
    }

    @Override
    public boolean isEpgBeingRequestedFor(int channelNum, long dateTime, int timeSpanSeconds) {
        // True when the marked window ends at or after this one; e.g. marked 1000+60=1060, query
        // 1000 with span 30 gives 1030 <= 1060, so true. The two values are added without unit
        // conversion, matching setEpgBeingRequestedFor.
        return (epgLastRequested[channelNum] >= dateTime + timeSpanSeconds);
    }

    @Override
    public void setEpgBeingRequestedFor(
            int channelNum, long dateTime, int timeSpanSeconds) {

        // Overwrites the previous mark, so a later, shorter window lowers the recorded end.
        this.epgLastRequested[channelNum] = dateTime + timeSpanSeconds;
    }

    @Override
    public boolean isEpgCollected(int channelNum, long startDateTime, int timeSpan) {

        // values up to this point in time are treated as schedule indices rather than timestamps
        if (startDateTime <= 946684800000L) {
            // Counts the programs at the head of the list that have already ended. Collected means
            // the rest covers offset plus span; e.g. 10 programs with 3 ended, start 2, span 5:
            // 10-3=7 >= 7, so true.
            long now = System.currentTimeMillis();

            int reverse = 0;
            final ItvList<TvProgram> channelEpg = getChannelEpg(channelNum);
            int size = channelEpg.size();
            for (int i = 0; i < size; i++) {
                TvProgram schedule = channelEpg.get(i);
                if (schedule.getEndDateTime() >= now) {
                    break;
                }

                ++reverse;
            }

            return (channelEpg.size() > 0 && channelEpg.size() - reverse >= startDateTime + timeSpan) || endOfEpgReached[channelNum];
        } else {
            // Timestamp mode: covered once the forward data reaches start plus span in ms; e.g.
            // span 3600 needs epgLastDateTime >= start + 3,600,000. Either mode also returns true
            // once the end of EPG is reached.
            return (epgLastDateTime[channelNum] >= startDateTime + (timeSpan * 1000)) || endOfEpgReached[channelNum];
        }
    }

    @Override
    public Runnable getChannelBrowseRunnable(
            final TvChannel channel, final long startDateTime, final int timeSpan,
            final Class<? extends TvProgram> type) {

        return new Runnable() {
            @Override
            public void run() {
                // Loads for one channel run under that channel's monitor, which serializes them
                // with the reverse runnable that locks the same object.
                synchronized (channel) {
                    EpgDataManager aDataManager = getDataManager();
                    if (aDataManager == null) {
                        return;
                    }

                    ItvLog.d(TAG, "will collect epg for " + channel.getCallSign() + " from " + startDateTime + " to " + timeSpan);

                    boolean notifyForNewEpg = false;

                    // Converts the channel object into its lineup index for all of the per-channel
                    // arrays.
                    int realIndex = findChannel(channel);

                    long loadStartTime = System.currentTimeMillis();

                    // The loop ends when the window is covered, the end of EPG is flagged (a short
                    // page or a failed request sets it), the data manager disappears, or a fetch
                    // throws.
                    while (!isEpgCollected(realIndex, startDateTime, timeSpan)) {
                        if (getDataManager() == null) {
                            break;
                        }
                        try {
                            getNextPage(realIndex, type);
                            notifyForNewEpg = true;

                            if (!reverseEpgRequested[realIndex]) {
                                // reverseEpgRequested only flips when getReverseEpg runs, so
                                // several iterations may queue the runnable; the later ones return
                                // early. The last argument is larger for channels earlier in the
                                // lineup.
                                aDataManager.queueForExecution(getReverseEpgBrowseRunnable(channel, realIndex, type), 0, channelLineup.length - realIndex);
                            }
                        } catch (EdgeCommException e) {
                            ItvLog.e(TAG, e.toString());
                            break; // don't bother trying more pages if we didn't get one
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                            break; // don't bother trying more pages if we didn't get one
                        } catch (IOException e) {
                            ItvLog.w(TAG, e.toString());
                            break; // don't bother trying more pages if we didn't get one
                        }
                    }

                    // Notifies only if at least one page call returned normally, even when that
                    // page was empty.
                    if (notifyForNewEpg

                            ) {
                        ItvLog.d(TAG, "EPG loaded for " + channel.getChannelNumber() + " index " + realIndex + " took "
                                + (System.currentTimeMillis() - loadStartTime) + " ms");
                        try {
                            aDataManager.notifyForUpdate(channel);
                        } catch (IllegalStateException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                }
            }
        };
    }

    @Override
    public ItvList<TvProgram> getTimeSpan(int channelNum, long timeStart,
            int timeSpan) {
        // Window end in ms; the 1000L keeps the product in long arithmetic.
        long endTime = timeStart + (timeSpan * 1000L);

        ItvList<TvProgram> result = new ItvList<>();
        ItvList<TvProgram> channelEpg = getChannelEpg(channelNum);
        if (channelEpg.size() == 0) {
            ItvLog.d(TAG, "still no data for " + channelLineup[channelNum].getCallSign());
        } else {
            // Skips the programs that ended at or before timeStart.
            int index = 0;
            while (index < channelEpg.size()) {
                if (channelEpg.get(index).getEndDateTime() > timeStart) {
                    break;
                }
                ++index;
            }

            // Adds consecutive programs until the first one that starts at or after endTime, so
            // the result relies on the list being in time order.
            while (index < channelEpg.size()
                    && (channelEpg.get(index).getStartDateTime() < endTime
                || channelEpg.get(index).getEndDateTime() < timeStart)) {
                result.add(channelEpg.get(index));

                ++index;
            }
        }

        return result;
    }

    @Override
    public long getNextProgramStartTime(TvChannel channel) {
        // Returns the start of the first program in list order that begins after now, or -1 when
        // the list is empty or no such program exists.
        final long RESULT_IF_NO_DATA = -1;

        long now = System.currentTimeMillis();

        int realIndex = findChannel(channel);

        final ItvList<TvProgram> channelEpg = getChannelEpg(realIndex);
        int size = channelEpg.size();
        if (size == 0) {
            return RESULT_IF_NO_DATA;
        } else {
            for (int i = 0; i < size; i++) {
                if (channelEpg.get(i).getStartDateTime() > now) {
                    return channelEpg.get(i).getStartDateTime();
                }
            }

            return RESULT_IF_NO_DATA;
        }
    }

    @Override
    public boolean isEndOfEpgReached(int channelNum) {
        return endOfEpgReached[channelNum];
    }

    @Override
    public boolean[] getEndOfEpgReachedData() {
        // Returns the array object itself, so callers see later flag changes and can modify the
        // flags.
        return endOfEpgReached;
    }

    @Override
    public long getNextEpgUpdateTime(long now) {
        // Takes the earliest start after now across all channels. In each channel the scan stops
        // at the first future start that beats the current minimum. Returns -1 when there is none.
        long result = Long.MAX_VALUE;
        for (int i = 0; i < epgData.length; i++) {
            ItvList<TvProgram> epg = getChannelEpg(i);
            for (TvProgram schedule : epg) {
                long scheduleStart = schedule.getStartDateTime();
                if (scheduleStart > now && scheduleStart < result) {
                    result = scheduleStart;
                    break;
                }
            }
        }

        return result == Long.MAX_VALUE ? -1 : result;
    }

    @Override
    public ItvList<TvProgram>[] getCachedEpg(TvChannel[] channelProjection) {
        ItvLog.d(TAG, "coping cache");
        // Entries follow the order of the projection, not the lineup.
        ItvList<TvProgram>[] result = new ItvList[channelProjection.length];
        for (int i = 0; i < result.length; i++) {
            int realIndex = findChannel(channelProjection[i]);
            result[i] = getChannelEpg(realIndex);
        }
        return result;
    }

    @Override
    public long getLastProgramStartTime(int channelNum) {
        final ItvList<TvProgram> channelEpg = getChannelEpg(channelNum);
        // Start of the last program in the list, or -1 for an empty channel.
        return channelEpg.size() == 0 ? -1 : channelEpg.get(channelEpg.size() - 1).getStartDateTime();
    }

    @Override
    public ItvList<TvProgram> getChannelEpg(int channelNum) {
        return new ItvList<>(epgData[channelNum]);
    }

    @Override
    public List<TvProgram> getCollectedEpg(
            int channelNum, long fromDateTime, int timeSpanSeconds) {

        List<TvProgram> result = null;
        // Offset mode: skips the programs that have ended, then returns the entries at offsets
        // fromDateTime through fromDateTime+timeSpanSeconds inclusive. E.g. 3 ended, from 0, span
        // 2 gives list indices 3, 4 and 5.
        if (fromDateTime <= 946684800000L) {
            ItvLog.d(TAG, "getting already collected epg for channel " + channelNum + " from " + fromDateTime + " span "
                    + timeSpanSeconds);

            long now = System.currentTimeMillis();

            int reverse = 0;
            final ItvList<TvProgram> channelEpg = getChannelEpg(channelNum);
            int size = channelEpg.size();
            if (channelEpg.isEmpty()) {
                // Returns null both for an empty channel and, through result staying null, when
                // fewer than fromDateTime programs remain.
                return null;
            }
            for (TvProgram schedule : channelEpg) {
                if (schedule.getEndDateTime() >= now) {
                    break;
                }
                ++reverse;
            }

            if (channelEpg.size() - reverse >= fromDateTime) {
                result = new ItvList<>();
                for (int i = (int) fromDateTime; i <= fromDateTime + timeSpanSeconds; i++) {
                    int realIndex = i + reverse;
                    // A negative offset that reaches before the head of the list makes the whole
                    // call return null.
                    if (realIndex < 0) {
                        ItvLog.e(TAG, "requested " + fromDateTime + ":" + timeSpanSeconds + " on a channel with " + size
                                + " of which reverse are " + reverse);
                        return null;
                    }

                    // Stops quietly at the end of the list, so the result can hold fewer entries
                    // than asked for.
                    if (channelEpg.size() <= realIndex) {
                        break;
                    }

                    result.add(channelEpg.get(realIndex));
                }

                ItvLog.d(TAG, "found " + result.size() + " collected schedules");
            }
        } else if (epgLastDateTime[channelNum] >= fromDateTime) {
            // Timestamp mode is used only when the forward data reaches fromDateTime. It keeps the
            // programs ending at or after fromDateTime and stops at the first one starting at or
            // after the window end.
            final ItvList<TvProgram> channelEpg = getChannelEpg(channelNum);
            if (channelEpg.isEmpty()) {
                return null;
            }
            result = new ItvList<>();
            for (TvProgram schedule : channelEpg) {
                if (schedule.getStartDateTime() >= fromDateTime + (timeSpanSeconds * 1000L)) {
                    break;
                }

                if (schedule.getEndDateTime() >= fromDateTime) {
                    result.add(schedule);
                }
            }
        }

        return result;
    }

    @Override
    public boolean setSchedule(TvProgram schedule) {
        // Finds the channel by id and hands the program to the base class's list overload. The
        // method returns false on every path.
        int channelIndex = findChannelWithId(schedule.getChannelId());
        if (channelIndex != -1) {
            setSchedule(epgData[channelIndex], schedule);
        }
        return false;
    }

    /**
     * Fetches one forward page, appends it, and advances epgLastDateTime. It returns an empty list
     * without any request when there is no data manager or the end is already flagged.
     */
    private <T extends TvProgram> ItvList<T> getNextPage(int channelNum, Class<T> type)
            throws EdgeCommException, IOException, InstantiationException {

        ItvList<T> nextPage = null;

        EpgDataManager aDataManager = getDataManager();
        if (aDataManager == null) {
            nextPage = new ItvList<>();
        } else if (this.endOfEpgReached[channelNum]) {
            nextPage = new ItvList<>();
        } else {
            try {
                long before = System.currentTimeMillis();
                // VideoDetails types take two requests: the page yields a "uri" per entry, and
                // those ids are then fetched in one bulk call.
                if (VideoDetails.class.isAssignableFrom(type)) {
                    JSONArray originalEpgPage = ItvFusionApp.getInstance(ItvEdgeManager.class).getNextEpgPage(getChannel(channelNum));
                    int length = originalEpgPage.length();
                    String[] publicIds = new String[length];
                    for (int i = 0; i < length; i++) {
                        try {
                            // If an entry cannot be read, its slot stays null and is still passed
                            // on to the bulk call.
                            publicIds[i] = originalEpgPage.getJSONObject(i).getString("uri");
                        } catch (JSONException e) {
                            ItvLog.e(TAG, e.toString());
                        }
                    }
                    nextPage = new ItvList<T>().parseFromJSONArray(
                            ItvFusionApp.getInstance(ItvEdgeManager.class).getAsBulk(publicIds, aDataManager.getRoot()),
                            type
                    );
                } else {
                    nextPage = new ItvList<T>().parseFromJSONArray(
                            ItvFusionApp.getInstance(ItvEdgeManager.class).getNextEpgPage(getChannel(channelNum)),
                            type
                    );
                }
                long timeTaken = System.currentTimeMillis() - before;
                ItvLog.d(TAG, "EPG loading request for " + channelNum + " took " + timeTaken + " ms, received " + type.getSimpleName());

                setChannelForProgram(nextPage, channelLineup[channelNum]);
            } catch (EdgeCommException e) {
                // A failed request flags the end of EPG before rethrowing, so browse runnables
                // stop asking for this channel.
                this.endOfEpgReached[channelNum] = true;

                throw e;
            }

            // A page shorter than the request size means the server has nothing more.
            if (nextPage.size() < ItvEdgeManager.REQUEST_PAGE_SIZE) {
                this.endOfEpgReached[channelNum] = true;
            }

            if (nextPage.size() == 0) {
                nextPage = new ItvList<>();
            } else {
                this.epgData[channelNum].addAll(nextPage);
                TvProgram lastProgram = nextPage.get(nextPage.size() - 1);
                // Duration is scaled by 1000 to ms; e.g. start S with duration 1800 gives S +
                // 1,800,000.
                this.epgLastDateTime[channelNum] = lastProgram.getStartDateTime() + lastProgram.getDuration()
                        * 1000;
            }
        }

        return nextPage;
    }

    /**
     * Makes one reverse fetch under the channel's lock and notifies the data manager when it does
     * not throw.
     */
    private Runnable getReverseEpgBrowseRunnable(
            final TvChannel channel, final int realIndex, final Class<? extends TvProgram> type) {

        return new Runnable() {

            @Override
            public void run() {
                synchronized (channel) {
                    EpgDataManager aDataManager = getDataManager();
                    if (aDataManager == null) {
                        return;
                    }

                    boolean notifyForNewEpg = false;
                    long loadStartTime = System.currentTimeMillis();
                    try {
                        getReverseEpg(realIndex, type);
                        notifyForNewEpg = true;
                    } catch (EdgeCommException e) {
                        ItvLog.e(TAG, e.toString());
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (IOException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    if (notifyForNewEpg) {
                        ItvLog.d(TAG, "reverse EPG loaded for " + channel.getChannelNumber() + " index " + realIndex + " took "
                                + (System.currentTimeMillis() - loadStartTime) + " ms");
                        try {
                            aDataManager.notifyForUpdate(channel);
                        } catch (IllegalStateException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                }
            }
        };
    }

    private <T extends TvProgram> ItvList<T> getReverseEpg(int channelNum, Class<T> clazz)
            throws EdgeCommException, IOException, InstantiationException {
        EpgDataManager aDataManager = getDataManager();
        if (aDataManager == null) {
            return new ItvList<>();
        }

        // Returns null when already done. The runnable still counts that as success and notifies.
        if (this.reverseEpgRequested[channelNum]) {
            return null;
        }

        // Set before the request, so a failed reverse fetch is not attempted again.
        this.reverseEpgRequested[channelNum] = true;

        ItvList<T> result;
        if (VideoDetails.class.isAssignableFrom(clazz)) {
            JSONArray originalEpgPage = ItvFusionApp.getInstance(ItvEdgeManager.class).getReverseEpg(getChannel(channelNum));
            int length = originalEpgPage.length();
            String[] publicIds = new String[length];
            for (int i = 0; i < length; i++) {
                try {
                    publicIds[i] = originalEpgPage.getJSONObject(i).getString("uri");
                } catch (JSONException e) {
                    ItvLog.e(TAG, e.toString());
                }
            }
            result = new ItvList<T>().parseFromJSONArray(
                    ItvFusionApp.getInstance(ItvEdgeManager.class).getAsBulk(publicIds, aDataManager.getRoot()),
                    clazz
            );
        } else {
            result = new ItvList<T>().parseFromJSONArray(
                    ItvFusionApp.getInstance(ItvEdgeManager.class).getReverseEpg(getChannel(channelNum)),
                    clazz
            );
        }
        setChannelForProgram(result, channelLineup[channelNum]);
        // Puts the past programs in front of the existing forward data at index 0.
        this.epgData[channelNum].addAll(0, (ItvList<TvProgram>)result, false);

        return result;
    }

}
