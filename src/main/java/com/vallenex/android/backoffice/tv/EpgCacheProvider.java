package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import java.util.List;

/**
 * The EPG cache behind EpgDataManager. Channel numbers are indexes into the full channel lineup.
 */
interface EpgCacheProvider {

    /**
     * channelNum here and below is a lineup index, not a channel id. Map a position in a filtered
     * or reordered list through the lineup first.
     */
    boolean isEpgBeingRequestedFor(int channelNum, long dateTime, int timeSpanSeconds);

    void setEpgBeingRequestedFor(int channelNum, long dateTime, int timeSpanSeconds);

    List<TvProgram> getCollectedEpg(int channelNum, long fromDateTime, int timeSpanSeconds);

    boolean isEpgCollected(int channelNum, long startDateTime, int timeSpan);

    Runnable getChannelBrowseRunnable(TvChannel channel, long startDateTime, int timeSpan,
            Class<? extends TvProgram> type);

    /**
     * Replaces the cached program that has the same uri as the given one.
     */
    boolean setSchedule(TvProgram schedule);

    ItvList<TvProgram> getChannelEpg(int channelNum);

    ItvList<TvProgram> getTimeSpan(int channelNum, long timeStart, int timeSpan);

    /**
     * Takes the channel itself, unlike the neighbouring methods, which take a lineup index.
     */
    long getNextProgramStartTime(TvChannel channel);

    long getLastProgramStartTime(int channelNum);

    boolean isEndOfEpgReached(int channelNum);

    boolean[] getEndOfEpgReachedData();

    long getNextEpgUpdateTime(long now);

    ItvList<TvProgram>[] getCachedEpg(TvChannel[] channelProjection);
}
