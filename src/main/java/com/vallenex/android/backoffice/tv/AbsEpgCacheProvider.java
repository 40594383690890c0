package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import java.lang.ref.WeakReference;

/**
 * Base of the EPG caches: holds the full channel lineup the cache slots are indexed by, and a weak
 * reference to the data manager, which is null once the manager is gone.
 */
abstract class AbsEpgCacheProvider implements EpgCacheProvider {

    /**
     * Every entry must be non-null, since the lookups call methods on each entry without a check.
     * An index into this array is a channel number.
     */
    protected TvChannel[] channelLineup;
    private final WeakReference<EpgDataManager> dataManager;

    AbsEpgCacheProvider(EpgDataManager dm, TvChannel[] channelLineup) {
        this.dataManager = new WeakReference<EpgDataManager>(dm);
        this.channelLineup = channelLineup;
    }

    /**
     * Returns null once the manager has been collected, and callers must handle that.
     */
    EpgDataManager getDataManager() {
        return dataManager.get();
    }

    /**
     * @return the index of the channel in this cache's lineup, or -1
     */
    int findChannel(TvChannel channel) {
        // A null channel gives -1. With duplicate entries the lowest index wins.
        if (channel != null) {
            for (int i = 0; i < channelLineup.length; i++) {
                if (channelLineup[i].equals(channel)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the index in this cache's lineup of the channel with the given id, or -1
     */
    int findChannelWithId(int channelId) {
        for (int i = 0; i < channelLineup.length; i++) {
            if (channelLineup[i].getChannelId() == channelId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An index out of range gives null instead of throwing.
     */
    TvChannel getChannel(int channelIndex) {
        TvChannel channel = null;
        if (channelIndex >= 0 && channelIndex < channelLineup.length) {
            channel = channelLineup[channelIndex];
        }
        return channel;
    }

    void setChannelForProgram(ItvList<? extends TvProgram> programs, TvChannel channel) {
        for (TvProgram program : programs) {
            program.setChannel(channel);
        }
    }

    /**
     * Replaces the program with the same uri in the collected list.
     *
     * @return true if a program was replaced
     */
    boolean setSchedule(ItvList<TvProgram> collected, TvProgram schedule) {
        // Only the first program with that uri is replaced. The list keeps its size and order.
        int index = collected.indexOfUri(schedule.getUri());
        if (index == -1) {
            return false;
        }
        collected.set(index, schedule);
        return true;
    }
}
