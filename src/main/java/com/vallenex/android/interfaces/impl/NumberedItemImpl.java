/*
 * Wraps a fixed integer and formats it as a prefixed, zero-padded string, caching the last result
 * with the prefix and width that produced it.
 */
package com.vallenex.android.interfaces.impl;

import com.vallenex.android.interfaces.NumberedItem;

public class NumberedItemImpl implements NumberedItem {

    private String prefix = null;
    private int minChars = -1;

    private String mFormattedNumber = null;

    private final int mNumber;

    public NumberedItemImpl(int number) {
        mNumber = number;
    }

    @Override
    public int getNumber() {
        return mNumber;
    }

    @Override
    public String getNumberAsString(String prefix, int minChars) {
        // Reformats only when the width or prefix differs from the cached pair; the initial
        // minChars of -1 and null prefix make the first call format. For example, number 7 with
        // prefix "Ch" and minChars 3 builds format "%03d" and yields "Ch007".
        if (!( this.minChars == minChars
                && prefix.equals(this.prefix))) {

            // Update the value
            this.prefix = prefix;
            this.minChars = minChars;

            if (mNumber >= 0) {
                String format = "%0" + this.minChars + "d";
                mFormattedNumber = this.prefix + String.format(format, mNumber);
            } else {
                // Negative numbers format to an empty string, whatever the prefix.
                mFormattedNumber = "";
            }
        }

        return mFormattedNumber;
    }
}
