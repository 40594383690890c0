package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallenex.android.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class UIUtils
{
    private static final String TAG = "UIUtils";

    /**
     * The Date is changed and left holding air_end.
     */
    public static String getTimeSpan(long air_start, long air_end, Date d, DateFormat timeFormat)
    {
        d.setTime(air_start);
        StringBuilder sb = new StringBuilder();
        sb.append(timeFormat.format(d));
        sb.append(" - ");
        d.setTime(air_end);
        sb.append(timeFormat.format(d));

        return sb.toString();
    }

    /**
     * Sets text label to view, or sets visibility GONE if text is empty.
     * 
     * @param view
     *            the view to set to
     * @param text
     *            the string to set as a text
     */
    public static void setTextOrGone(TextView view, String text)
    {
        view.setText(text);

        // Null counts as empty and hides the view.
        if (TextUtils.isEmpty(text))
            view.setVisibility(View.GONE);
        else
            view.setVisibility(View.VISIBLE);
    }
    
    public static Rect getSystemUiInsets(Window window) {
        // get content top and bottom
        View ourView = window.findViewById(android.R.id.content);
        Rect our = new Rect(ourView.getLeft(), ourView.getTop(), ourView.getRight(), ourView.getBottom());
        
        // get full window size
        Rect decor = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(decor);

        // calculate compensation: keyboard, status bar, etc.
        return new Rect(decor.left, decor.top, our.right - decor.right, our.bottom - decor.bottom);
    }

    public static String getSeasonEpisodeString(Context context, int season, int episode) {
        String result;
        // Gives, for example, the season prefix with 02 and the episode prefix with 05; a negative
        // season gives an empty string.
        if (season > 0) {
            result = String.format(Locale.getDefault(), "%s%02d %s%02d",
                    context.getString(R.string.season_brief), season,
                    context.getString(R.string.episode_brief), episode);
        } else if (season == 0) {
            // season == 0 means in extras
            result = context.getString(R.string.extras);
        } else {
            result = "";
        }
        return result;
    }

    public static float drawText(final String text, float x, float y, float width, TextPaint paint, Canvas canvas) {
        // Returns the width drawn, so empty text reports zero.
        if (text == null || text.equals(""))
            return 0;

        // measure string for the given width and trim it, if needed
        int charsLeft = paint.breakText(text, true, width, null);
        float measuredWidth = 0;

        // One character is dropped to leave room for the ellipsis; if nothing is left, nothing is
        // drawn.
        if (charsLeft != text.length()) {
            charsLeft--;
            if (charsLeft <= 0)
                return 0;

            String fit = text.substring(0, charsLeft);
            canvas.drawText(fit + "\u2026", x, y, paint); // horizontal ellipsis
            measuredWidth = paint.measureText(fit + "\u2026"); // horizontal ellipsis
        } else {
            canvas.drawText(text, x, y, paint);
            measuredWidth = paint.measureText(text);
        }

        return measuredWidth;
    }

    /**
     * Remove any occurrences in the pattern of years, for formatting dates
     * in the current year.
     *
     * @param pattern the pattern to modify
     * @return the new pattern without year.
     */
    public static String getCurrentYearDatePattern(String pattern) {
        // Removes year letters with the separators around them, then a trailing quoted dot left
        // behind.
        return pattern.replaceAll("[^\\p{Alpha}']*y+[^\\p{Alpha}']*", "").replaceAll("'.'\\.$", "");
    }
    
}
