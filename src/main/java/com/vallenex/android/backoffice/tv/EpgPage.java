package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvProgram;

import java.util.Arrays;
import java.util.List;

/**
 * A block of EPG rows: the programs of numChannels consecutive channels of a lineup, starting at
 * startChannel, from startDateTime on. Rows are stored by their slot within the page; lookups by
 * channel take the lineup index.
 */
public class EpgPage {

    /**
     * A lineup index, not a slot. Slot = lineup index - startChannel. For example, a page starting
     * at 20 with 10 channels covers lineup 20 to 29, and index 23 is slot 3.
     */
    private final int startChannel;
    private final long startDateTime;
    private final ItvList<TvProgram>[] channels;

    @SuppressWarnings("unchecked")
    public EpgPage(int startChannel, int numChannels, long startDateTime) {
        this.startChannel = startChannel;
        this.startDateTime = startDateTime;
        // A negative count gives an empty page instead of a NegativeArraySizeException.
        this.channels = new ItvList[Math.max(numChannels, 0)];
    }

    /**
     * Sets the programs of the row at the given slot, counted from the page's first channel.
     */
    public void set(int slot, ItvList<TvProgram> programs) {
        // The slot is not offset or range-checked, and one outside 0..size()-1 throws
        // ArrayIndexOutOfBoundsException.
        channels[slot] = programs;
    }

    /**
     * Returns the programs of the channel at the given lineup index, or null when that channel is
     * outside the page or has no data.
     */
    public ItvList<TvProgram> getChannelWithIndex(int channelIndex) {
        int slot = channelIndex - startChannel;
        if (slot < 0 || slot >= channels.length) {
            return null;
        }
        return channels[slot];
    }

    /**
     * Returns the program of the channel at the given lineup index that runs at the given time, or
     * null if there is none.
     */
    public TvProgram getProgram(int channelIndex, long dateTime) {
        ItvList<TvProgram> programs = getChannelWithIndex(channelIndex);
        if (programs != null) {
            for (TvProgram program : programs) {
                // The start is inclusive and the end exclusive, so at a boundary the next program
                // matches. If programs overlap, the first in list order wins.
                if (program.getStartDateTime() <= dateTime && dateTime < program.getEndDateTime()) {
                    return program;
                }
            }
        }
        return null;
    }

    /**
     * The rows in slot order; a row without data is null.
     */
    public List<ItvList<TvProgram>> getChannels() {
        // The list is backed by the page's array, so setting an element on it changes the page.
        // Its size is fixed.
        return Arrays.asList(channels);
    }

    public int getStartChannel() {
        return startChannel;
    }

    public int size() {
        return channels.length;
    }

    public long getStartDateTime() {
        return startDateTime;
    }

    /**
     * The latest end among the page's programs; the start time when the page holds none.
     */
    public long getEndDateTime() {
        // Starting from startDateTime means programs that end earlier never lower the result.
        long end = startDateTime;
        for (ItvList<TvProgram> programs : channels) {
            if (programs != null) {
                for (TvProgram program : programs) {
                    end = Math.max(end, program.getEndDateTime());
                }
            }
        }
        return end;
    }
}
