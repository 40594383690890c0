/*
 * Draws a scrollable programme guide on a canvas: a time header across the top, a channel column
 * on the left, and one row of programmes per channel. Rows carry tints for past, restartable and
 * catch-up programmes, recording markers, a now line and a playback progress bar. Scrolling is
 * held as pixel offsets (currentX, currentY) that touch gestures, a Scroller and a ValueAnimator
 * ticking that Scroller all update, and that snap to whole timeslots and rows. When a scroll
 * settles or the layout changes, the listener gets the visible channel/second rectangle and an
 * EpgHandler; programme pages and channel logos come back as messages on that handler. Drawing and
 * layout read timeLables and mChannels, so setMaxSlots, setBeginTime and setChannelLineup must run
 * before the first layout and draw.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Comparator;

public class EpgView extends FrameLayout {
    private static final String TAG = EpgView.class.getSimpleName();
    /**
     * Value of the orientation attribute for the layout with the channel number beside the logo;
     * any other value gives the stacked layout, where the number sits above a logo at the bottom
     * of the row.
     */
    private static final int HORIZONTAL = 1;

    /**
     * Divisor applied to fling velocity before it is handed to the Scroller, so a fling starts
     * from half the raw velocity at the value 2.
     */
    private static int FLING_SCALE = 2;

    /**
     * Also used for channel markers, programme separators and bitmaps; onDraw changes its color
     * and stroke width and restores them, because later steps assume the grid color and a width of
     * 1.
     */
    private Paint mPaint; // grid paint
    private Paint mNowTimelinePaint;
    private Paint mChannelSelectorPaint;
    private Paint mNowTimelineMarkerPaint;
    private TextPaint mTextPaint;
    private Paint mBackgroundPaint;

    /**
     * Spare space used to center text: vertically in header cells and rows, and for the logo
     * either vertically or horizontally depending on orientation.
     */
    private float mTimeslotPadding;
    private float mChannelPadding;
    private float mThumbnailPadding; // top/left padding for channel icons. depending on layout orientation, either vertical, or horizontal

    /**
     * Width in pixels of one timeslot, computed in calculateParams as the program area width
     * divided by the number of visible slots.
     */
    private double mTimeslotWidth;
    private double mSecondWidth; // px per second

    /**
     * The Scroller only computes positions; mScrollAnimator calls tickScrollAnimation on each
     * frame to read them, and the animator's end is where scrolling counts as stopped.
     */
    private Scroller mScroller;
    private ValueAnimator mScrollAnimator;

    /**
     * Horizontal offset in pixels from startMillis and vertical offset in pixels from the top of
     * the first row; setCurrentX and setCurrentY keep both at zero or above.
     */
    private int currentX;
    private int currentY;

    /**
     * Number of timeslots in the whole guide; it sets the length of timeLables and, multiplied by
     * mTimeslotWidth, the horizontal scroll limit.
     */
    private int mSlotCount;
    /**
     * One header label per slot, filled by setBeginTime with a localized clock time or the "now"
     * string.
     */
    private String[] timeLables;
    /**
     * Epoch milliseconds at x offset zero; every programme, now and playback position is measured
     * from here.
     */
    private long startMillis;
    private long nowMillis;
    /**
     * Pixel offset of the current time from startMillis, recomputed on every draw.
     */
    private int nowX;

    /**
     * Number of slots placed before the starting position, set by setReverseEpgSlots.
     */
    private int mReverseSlotCount;
    /**
     * Slot whose start equals the current slot start, found by setBeginTime; slots before it get
     * the past-text color in the header and it gets the highlighted cell.
     */
    private int mNowTimeslotIndex;
    /**
     * Pixel offset of the first slot after the reverse slots, computed once in the pre-draw hook.
     */
    private int nowTimeSlotStartX;

    /**
     * Built with the device's time format, so header labels follow its 12/24-hour setting.
     */
    private DateFormat localizedFormat;

    /**
     * Callbacks the view uses to report scrolling and clicks and to ask its owner for programme
     * pages and channel logos; replies go back through the EpgHandler it passes along.
     */
    public interface EpgListener {
        /**
         *
         * @param channelIndex current channel index.
         */
        void onScroll(final int channelIndex, final long startTime);
        /**
         * Receives the channel or programme under a tap, or null when the tap is in the header, no
         * page is loaded or nothing is found at that point.
         */
        void onClick(CommonInfo data);
        /**
         * Called for a tap on the top-left corner, and only when more than one channel filter
         * exists.
         */
        void onFilterClick(EpgView view, EpgDataManager.ChannelFilter currentFilter);
        /**
         * Receives the channel of the long-pressed row rather than a programme, with the touch
         * position in view pixels.
         */
        void onLongClick(CommonInfo data, int x, int y);
        /**
         * The message has what set to the channel's hashCode and arg2 to its position counted from
         * the end of the lineup; sending it back with a Bitmap in obj installs the logo for that
         * channel.
         */
        void needChannelThumbnail(TvChannel channel, int width, int height, Message handler);
        /**
         * Asks for programme data covering currentContainer (channel indices left to right,
         * seconds since startMillis top to bottom); an EpgData posted to handler is kept only if
         * its container equals the visible or target rectangle.
         */
        void onScrollStopped(Rect currentContainer,
                             final TvChannel[] channelLineup,
                             final EpgHandler handler);
        /**
         * Receives a copy of the lineup right after setChannelLineup installs it.
         */
        void onChannelLineupChanged(final TvChannel[] channels);
    }

    /**
     * Optional; every place that calls back checks it for null first.
     */
    private EpgListener mListener;

    /**
     * Width seen by the last calculateParams; zero means the layout values are not computed yet,
     * which onLayout checks.
     */
    private int width = 0;
    /**
     * Scroll limits in pixels: mMaxX is the width of all slots, mMaxY the height of all rows, or
     * -1 when every row fits and vertical scrolling is off.
     */
    private int mMaxX;
    private int mMaxY;

    /**
     * Defaults that stay in effect when branding returns -1 for a color.
     */
    private int backgroundColor = 0xFF0C2F4D;
    private int selectedColor = 0xFF092033;

    private int progressBackgroundColor = 0xFF000000;
    private int progressColor = 0xFF2480CC;

    private int textColor = 0xFFA0A0A0;
    private int runningScheduleTextColor = 0xFFFFFFFF;
    /**
     * Both set from textColor in initializeEpgView, after branding has been applied.
     */
    private int restartScheduleTextColor;
    private int catchupScheduleTextColor;
    /**
     * Text color for past programmes that cannot be played; reset to textColor when the session
     * has no playback.
     */
    private int unrecordedScheduleTextColor = 0xFF666666;

    private int gridColor = 0xFF0E1319;
    private int timelineColor = 0x5500CCFF;
    private int timelineMarkerColor = 0x5500CCFF;
    private int playingChannelColor = 0x8000CCFF;

    private int ndvrChannelMarkerColor = 0xFF520027;
    private int cutvChannelMarkerColor = 0xFF1186C0;
    private int defaultChannelMarkerColor = 0xFF002040;

    /**
     * Percentages passed to lightenColor: positive values move the background toward white,
     * negative ones toward black.
     */
    private final int RESTART_TINT = 10; // percents
    private int restartTvBackgroundColor;
    private final int CATCHUP_TINT = 20; // percents
    private int catchupTvBackgroundColor;
    private final int UNRECORDED_TINT = -50; // percents
    private int unrecordedTvBackgroundColor;

    /**
     * The page drawn now, and the EpgData wrapper whose container setEpgData compares and merges
     * with incoming data.
     */
    private EpgPage mData;
    private EpgData mEpgData;
    /**
     * Scratch reference that onDraw points at each row's programmes in turn.
     */
    private ItvList<TvProgram> currentChannelData;
    private TvChannel[] mChannels;
    /**
     * Maps channel numbers to lineup positions; rebuilt for each lineup.
     */
    private ChannelNumbers mChannelIntNumbers;
    /**
     * Parallel to mChannels and reallocated with each lineup: the logo per row, whether drawing
     * may use it, and the channel hash that matches returning logo messages.
     */
    private ChannelLogo[] channelThumbnails;
    private boolean[] channelThumbnailReceived;
    private int[] channelHashes;
    /**
     * Row highlighted as playing; derived from the current playable in setCurrentPlayable.
     */
    private CommonInfo mCurrentChannel;
    private CommonInfo mCurrentPlayable;
    private boolean mPlayingCUTV;
    /**
     * Pixel offset from startMillis of the catch-up playback position, or -1 when none is known.
     */
    private boolean mPlayingLiveChannel;
    private int mCurrentPlaybackX;

    /**
     * Set by postInvalidate and cleared at the start of onDraw, so many postInvalidate calls
     * between two frames post a single redraw.
     */
    private boolean invalidateScheduled = false;

    /**
     * Will be true if restart TV is enabled in session data manager.
     */
    private boolean mRestartTvEnabled;

    /**
     * Will be true if catchup TV is enabled in session data manager.
     */
    private boolean mCatchupTvEnabled;

    /**
     * Will be true if remote scheduling is enabled in
     * {@link RecordingsDataManager}
     */
    private boolean mRemoteSchedulingEnabled;
    /**
     * Layout dimensions read from XML attributes in the two-argument constructor; the other
     * constructors leave them at zero.
     */
    private float mChannelWidth;
    private float mChannelHeight;
    private float mTimeslotHeight;
    private int mTimeslotMin;
    private int mTimeslotCount;
    private float mTextSize;
    private float mProgramDelimiterWidth;
    private float mThumbnailWidth;
    private float mThumbnailHeight;
    private float playingChannelMarkerWidth;
    private float mChannelMarkerSize;
    private int mChannelOrientation;
    private float mThumbnailMargin;
    private float timelineMarkerWidth;
    /**
     * Icons come from branding or bundled drawables; mChannelFilterCutvIcon stays null unless
     * catch-up is enabled.
     */
    private Bitmap mChannelCutvMarker;
    private Bitmap mChannelNdvrMarker;
    private Bitmap mChannelFilterIcon;
    private Bitmap mChannelFilterCutvIcon;
    private Bitmap mChannelFilterAllIcon;
    private Bitmap mChannelFilterHlsIcon;
    private Bitmap mRecordMarker;
    private Bitmap mSeriesRecordMarker;
    private Bitmap mRecordMarkerDisabled;
    private Bitmap mSeriesRecordMarkerDisabled;
    private Bitmap mRecordCurrentMarker;
    private Bitmap mRecordWarningMarker;
    private Bitmap mRecordAssetMarker;
    private Bitmap mRecordFailedMarker;
    private EpgHandler mHandler;

    private EpgDataManager.ChannelFilter mCurrentFilter;

    /**
     * Number of channel filters; the filter icon and the filter tap are active only above 1.
     */
    private int channelFiltersCount = 1;
    /**
     * One-shot action run and cleared at the end of the next scroll animation; set by
     * updateBeginTime.
     */
    private Runnable onAnimationEndRunnable;

    /**
     * SparseIntArray keeps its keys sorted ascending, so this map from channel number to lineup
     * position can be walked in number order; a repeated number keeps the position of the later
     * channel, because put replaces.
     */
    private static class ChannelNumbers extends SparseIntArray {
        private final int length;

        private ChannelNumbers(TvChannel[] channels) {
            super(channels.length);
            length = channels.length;

            for (int i = 0; i < length; i++) {
                put(channels[i].getChannelIntNumber(), i);
            }
        }

        /**
         * Returns the position of the first channel whose number is greater than number, or of the
         * highest-numbered channel when none is. Example: numbers 1, 5, 9 at positions 0, 1, 2:
         * number 5 gives 2 (the channel numbered 9), and number 20 also gives 2. An empty lineup
         * gives 0.
         */
        private int getIndexOf(int number) {
            if (length == 0) {
                return 0;
            }
            int index = length - 1;
            for (int i = 0; i < length; i++) {
                if (keyAt(i) > number) {
                    index = i;
                    break;
                }
            }
            return valueAt(index);
        }

        /**
         * Highest channel number, since keys are sorted; 0 for an empty lineup.
         */
        private int getMaxNumber() {
            return length == 0 ? 0 : keyAt(length - 1);
        }
    }

    /**
     * Holds a logo and the offsets that center it in the thumbnail box; offsets are negative when
     * the bitmap is larger than the box and stay zero for a null bitmap.
     */
    private class ChannelLogo {
        float paddingX = 0;
        float paddingY = 0;
        Bitmap logo;

        ChannelLogo(Bitmap bmp) {
            logo = bmp;
            if (bmp != null) {
                paddingX = (mThumbnailWidth - bmp.getWidth()) / 2;
                paddingY = (mThumbnailHeight - bmp.getHeight()) / 2;
            }
        }
    }

    /**
     * Skips the attributes, so the dimensions stay zero, and goes straight to the shared setup.
     */
    public EpgView(Context context) {
        super(context);
        initializeEpgView(context);
    }

    public EpgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each value falls back to the given pixel default when the attribute is absent; thumbnail
        // and marker defaults derive from the channel size read just before, so these reads must
        // stay in this order.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.EpgView, 0, 0);

        try {
            mChannelWidth = a.getDimension(R.styleable.EpgView_channel_width,
                    140);
            mChannelHeight = a.getDimension(
                    R.styleable.EpgView_channel_height, 48);
            mTimeslotHeight = a.getDimension(
                    R.styleable.EpgView_timeslot_height, 48);
            mTimeslotMin = a.getInt(R.styleable.EpgView_timeslot, 30);
            mTimeslotCount = a.getInt(R.styleable.EpgView_timeslot_count, 4);
            mTextSize = a.getDimension(R.styleable.EpgView_text_size, 18);
            mProgramDelimiterWidth = a.getDimension(
                    R.styleable.EpgView_program_delimiter_width, 4f);
            mThumbnailWidth = a.getDimension(
                    R.styleable.EpgView_thumbnail_width, (int) mChannelWidth / 2);
            mThumbnailHeight = a.getDimension(
                    R.styleable.EpgView_thumbnail_height, (int)mChannelHeight / 2);
            mChannelMarkerSize = a.getDimension(
                    R.styleable.EpgView_marker_size, (int)mChannelHeight / 3);
            mChannelOrientation = a.getInt(R.styleable.EpgView_orientation, HORIZONTAL);
            mThumbnailMargin = a.getDimension(R.styleable.EpgView_thumbnail_margin, 10);
        } finally {
            a.recycle();
        }

        // Widens the channel column by the amount the font scale enlarges its text area (column
        // minus thumbnail, marker and 25 px). Example: width 140, thumbnail 70, marker 16 leaves
        // 29 px; at fontScale 1.3 that becomes 37.7, so the column grows by 8.7 to 148.7.
        float fontScale = getResources().getConfiguration().fontScale;
        if (mChannelOrientation == HORIZONTAL) {
            float textWidthGrowth = (mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 25);
            textWidthGrowth *= fontScale;
            textWidthGrowth = textWidthGrowth - (mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 25);
            mChannelWidth += textWidthGrowth;
        }

        initializeEpgView(context);
    }

    public EpgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initializeEpgView(context);
    }

    /**
     * Loads branding colors and icons, builds paints, the scroller with its animator, the gesture
     * detector and the handler, and registers a one-shot pre-draw hook that sets the first scroll
     * position. An InstantiationException from a manager is logged or ignored, and the defaults
     * stay.
     */
    public void initializeEpgView(Context context) {
        mCatchupTvEnabled = SessionDataManager.getInstance().hasCatchupTV();
        try {
            channelFiltersCount = ItvFusionApp.getInstance(EpgDataManager.class).getChannelFiltersCount();
            BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
            // A value of -1 from branding means no override; each color below follows the same
            // rule.
            if (branding.getEpgBackground() != -1) {
                backgroundColor = branding.getEpgBackground();
            }
            // Applied right after the override so the view background matches the base color the
            // tints are derived from.
            setBackgroundColor(backgroundColor);
            if (branding.getEpgSelectedBackground() != -1) {
                selectedColor = branding.getEpgSelectedBackground();
            }
            if (branding.getEpgProgressBackground() != -1) {
                progressBackgroundColor = branding.getEpgProgressBackground();
            }
            if (branding.getEpgProgressBar() != -1) {
                progressColor = branding.getEpgProgressBar();
            }
            if (branding.getEpgTextColor() != -1) {
                textColor = branding.getEpgTextColor();
            }
            if (branding.getEpgRunningScheduleTextColor() != -1) {
                runningScheduleTextColor = branding.getEpgRunningScheduleTextColor();
            }
            if (branding.getEpgGridColor() != -1) {
                gridColor = branding.getEpgGridColor();
            }
            if (branding.getUnplayableTextColor() != -1) {
                unrecordedScheduleTextColor = branding.getUnplayableTextColor();
            }
            if (branding.getTimelineColor() != -1) {
                timelineColor = branding.getTimelineColor();
            }
            if (branding.getTimelineMarkerColor() != -1) {
                timelineMarkerColor = branding.getTimelineMarkerColor();
            }
            if (branding.getChannelSelectorColor() != -1) {
                playingChannelColor = branding.getChannelSelectorColor();
            }
            if (branding.getEpgMarkerCutvBackground() != -1) {
                cutvChannelMarkerColor = branding.getEpgMarkerCutvBackground();
            }
            if (branding.getEpgMarkerNdvrBackground() != -1) {
                ndvrChannelMarkerColor = branding.getEpgMarkerNdvrBackground();
            }
            if (branding.getEpgMarkerDefaultBackground() != -1) {
                defaultChannelMarkerColor = branding.getEpgMarkerDefaultBackground();
            }

            // The catch-up filter icon is loaded only when catch-up exists; getFilterIcon maps
            // that filter to another icon otherwise.
            if(mCatchupTvEnabled) {
                mChannelFilterCutvIcon = brandIcon(branding.getEpgFilterCutvIcon(), R.drawable.filter_cutv);
            }

            mChannelFilterAllIcon = brandIcon(branding.getEpgFilterAllIcon(), R.drawable.filter_all);
            mChannelFilterHlsIcon = brandIcon(branding.getEpgFilterHlsIcon(), R.drawable.channels_on_device);

            mChannelCutvMarker = brandIcon(branding.getEpgMarkerCutvIcon(), R.drawable.channel_cutv);
            mChannelNdvrMarker = brandIcon(branding.getEpgMarkerNdvrIcon(), R.drawable.channel_ndvr);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        // Derived after branding so the tints follow a branded background. Example with the
        // default background (12, 47, 77): 10% gives (36, 67, 94), 20% gives (60, 88, 112) and
        // -50% gives (6, 24, 39).
        restartTvBackgroundColor = lightenColor(backgroundColor, RESTART_TINT);
        catchupTvBackgroundColor = lightenColor(backgroundColor, CATCHUP_TINT);
        unrecordedTvBackgroundColor = lightenColor(backgroundColor, UNRECORDED_TINT);

        restartScheduleTextColor = textColor;
        catchupScheduleTextColor = textColor;

        playingChannelMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);
        timelineMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);

        mRecordMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_marker, null);
        mSeriesRecordMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_ser_marker, null);
        mRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_marker_disabled, null);
        mSeriesRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_ser_marker_disabled, null);
        mRecordWarningMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_warning_marker, null);
        mRecordAssetMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_asset_marker, null);
        mRecordCurrentMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_current_marker, null);
        mRecordFailedMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_failed_marker, null);

        mHandler = new EpgHandler(this);

        mPaint = new Paint();
        mPaint.setColor(gridColor);
        mNowTimelinePaint = new Paint();
        mNowTimelinePaint.setColor(timelineColor);
        mNowTimelinePaint.setStrokeWidth(timelineMarkerWidth);
        mNowTimelineMarkerPaint = new Paint();
        mNowTimelineMarkerPaint.setColor(timelineMarkerColor);
        mNowTimelineMarkerPaint.setStrokeWidth(1);
        mChannelSelectorPaint = new Paint();
        mChannelSelectorPaint.setColor(playingChannelColor);
        mChannelSelectorPaint.setStrokeWidth(playingChannelMarkerWidth);
        mRestartTvEnabled = SessionDataManager.getInstance().hasRestartTv();

        // Stays false when RecordingsDataManager has not been created yet, so no nDVR channel
        // markers are drawn.
        mRemoteSchedulingEnabled = false;
        try {
            // Only query the DataManager if it has already been instantiated
            if (ItvFusionApp.isInstantiated(RecordingsDataManager.class)) {
                mRemoteSchedulingEnabled = ItvFusionApp.getInstance(
                        RecordingsDataManager.class).hasNDVR();
            }
        } catch (InstantiationException e) {
            // Ignored
        }

        mTextPaint = new TextPaint();
        mTextPaint.setColor(textColor);
        mTextPaint.setSubpixelText(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(selectedColor);

        mTextPaint.setTextSize(mTextSize);

        // Uses a DecelerateInterpolator for startScroll; the false argument turns off the
        // Scroller's flywheel, so a new fling does not add to a running one.
        mScroller = new Scroller(context, new DecelerateInterpolator(),
                false);
        // The 0-to-1 values are not read; the animator serves only as a frame clock whose updates
        // advance the Scroller and whose end, also reached through cancel, reports the settled
        // position.
        mScrollAnimator = ValueAnimator.ofFloat(0, 1);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                tickScrollAnimation();
            }
        });
        mScrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reports the settled area so the owner can load its programmes; the lineup is
                // passed as a clone so changes to that array do not reach mChannels.
                if(EpgView.this.mListener != null) {
                    EpgView.this.mListener.onScrollStopped(getVisibleRect(),
                            mChannels.clone(), mHandler);
                }

                // Runs after the data request and is cleared so it fires only once.
                if (onAnimationEndRunnable != null) {
                    onAnimationEndRunnable.run();
                    onAnimationEndRunnable = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mDetector = new GestureDetector(context, mGestureListener);
        mDetector.setIsLongpressEnabled(true);

        nowMillis = System.currentTimeMillis();
        localizedFormat = android.text.format.DateFormat.getTimeFormat(context);

        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 23) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(LAYER_TYPE_NONE, null);
        }


        // Runs once before the first draw, when getWidth is known: computes the layout values, the
        // start of the first slot after the reverse slots, and requests data for the first view.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);

                calculateParams();
                // Example: 2 reverse slots, width 1060, channel column 140 and 4 visible slots
                // give 2 × 920 / 4 = 460 px.
                nowTimeSlotStartX = (int)(mReverseSlotCount *
                        (getWidth() - mChannelWidth) / mTimeslotCount);

                if (currentX < 0) {
                    setCurrentX(nowTimeSlotStartX);
                }
                if (currentY == -1) {
                    setCurrentY(0);
                }
                if(EpgView.this.mListener != null) {
                    EpgView.this.mListener.onScrollStopped(getVisibleRect(),
                            mChannels.clone(), mHandler);
                }
                return true;
            }
        });

        // Without playback, past programmes use the normal colors instead of the greyed ones,
        // since nothing could be replayed anyway.
        try {
            boolean hasPlayback = ItvFusionApp.getInstance(SessionDataManager.class).hasPlayback();

            if (!hasPlayback) {
                unrecordedTvBackgroundColor = backgroundColor;
                unrecordedScheduleTextColor = textColor;
            }
        } catch (InstantiationException e) {
        }
    }

    /**
     * Called on each animator frame: advances the Scroller, clamps its position into the scroll
     * range, reports the first visible row and the left-edge time, and cancels the animator once
     * the Scroller is done, which ends the animation and triggers the data request.
     */
    private void tickScrollAnimation() {
        int oldCurrentX = currentX;
        int oldCurrentY = currentY;
        if (mScroller.computeScrollOffset()) {
            // X stays between 0 and mMaxX minus the program area width, so the last slot can end
            // exactly at the right edge.
            if (mScroller.getCurrX() >= 0 && mScroller.getCurrX() + getWidth() -
                    mChannelWidth <= mMaxX) {
                setCurrentX(mScroller.getCurrX());
            } else if (mScroller.getCurrX() < 0) {
                setCurrentX(0);
            } else {
                setCurrentX((int) (mMaxX - getWidth() + mChannelWidth));
            }
            // When mMaxY is -1 the upper-bound test fails and the last branch yields a negative
            // value, which setCurrentY turns into 0, so an unscrollable list stays at the top.
            if (mScroller.getCurrY() >= 0 && mScroller.getCurrY() + getHeight() -
                    mTimeslotHeight <= mMaxY) {
                setCurrentY(mScroller.getCurrY());
            } else if (mScroller.getCurrY() < 0) {
                setCurrentY(0);
            } else {
                setCurrentY((int) (mMaxY - getHeight() + mTimeslotHeight));
            }
            // Stops the Scroller once it reaches the top-left corner, or the left edge with Y at
            // mMaxY, instead of letting it keep pressing against the clamps.
            if ((oldCurrentX != 0 || oldCurrentY != 0) &&
                            currentX == 0 && currentY == 0) {
                mScroller.forceFinished(true);
            }
            if ((oldCurrentX != 0 || oldCurrentY != mMaxY) &&
                            currentX == 0 && currentY == mMaxY) {
                mScroller.forceFinished(true);
            }
            if(mListener != null) {
                // Dividing by the truncated row height gives the first visible row; for example
                // 100 / 48 = 2.
                mListener.onScroll(currentY / (int) mChannelHeight, getCurrentTime());
            }
        }

        // Checked on every frame, including frames where computeScrollOffset returned false, so an
        // animator started on an already finished Scroller ends on its first frame.
        if(isScrollerFinished()){
            mScrollAnimator.cancel();
        }

        invalidate();
    }

    /**
     * Computes the layout values on the first layout with a width, and asks the listener for data
     * for the visible area on every layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (width == 0) {
            calculateParams();
        }

        if(mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
        }

    }

    /**
     * Derives all pixel scales from the current width: slot width, pixels per second, the now
     * position, scroll limits and paddings. Example: width 1060, channel column 140 and 4 slots of
     * 30 minutes give 230 px per slot and 230 / 1800 ≈ 0.128 px per second. Does nothing while the
     * width is zero.
     */
    private void calculateParams() {
        width = getWidth();
        if (width > 0) {
            double prevSecondWidth = mSecondWidth;
            mTimeslotWidth = (width - mChannelWidth)
                    /mTimeslotCount;
            mSecondWidth = mTimeslotWidth / (mTimeslotMin * 60F);
            nowMillis = System.currentTimeMillis();
            nowX = (int) ((nowMillis - startMillis) / (float) 1000 * mSecondWidth);
            // Keeps the same time in view when the width changes. On the first pass the previous
            // width is 0, so the position is kept as it is.
            if (prevSecondWidth != 0) {
                // Example: the slot width going from 230 to 115 halves the ratio, so currentX 460
                // becomes 230 and the same slot start stays at the left edge.
                double ratio = mSecondWidth / prevSecondWidth;
                setCurrentX((int) (currentX * ratio));
            }
            mMaxX = (int) (mSlotCount * mTimeslotWidth);
            // Rows are compared against the height below the header; if all of them fit, the -1
            // sentinel disables vertical scrolling everywhere else.
            if (mChannels.length * mChannelHeight > getHeight() - mTimeslotHeight) {
                mMaxY = (int) (mChannels.length * mChannelHeight);
            } else {
                mMaxY = -1;
            }

            // Half the spare height, used to place text baselines so text sits centered in a
            // header cell or a row.
            mTimeslotPadding = (mTimeslotHeight - mTextSize) / (float) 2;
            mChannelPadding = (mChannelHeight - mTextSize) / (float) 2;

            // In the side-by-side layout the logo is centered vertically in its row; in the
            // stacked layout it is centered horizontally in the column left of the marker strip.
            if (mChannelOrientation == HORIZONTAL) {
                mThumbnailPadding = (mChannelHeight - mThumbnailHeight) / (float) 2;
            } else {
                mThumbnailPadding = (mChannelWidth - mChannelMarkerSize - mThumbnailWidth) / (float) 2;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateParams();
        postInvalidate();

    }



    /**
     * Paints in layers, each under its own clip set with REPLACE: filter icon, time header,
     * channel column, programme rows with tints and titles, row grid lines, the now line with its
     * marker, and the frame lines. The shared paints are recolored per element, so each step sets
     * the color and alignment it needs.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        invalidateScheduled = false;
        // The now position is refreshed on every frame so the now line and the past tint move with
        // the clock.
        nowMillis = System.currentTimeMillis();
        nowX = (int) ((nowMillis - startMillis) / (float) 1000 * mSecondWidth);
        int width = getWidth();
        int height = getHeight();

        // Pulls currentY back when the lineup shrank or the view grew, so the last row stays at
        // the bottom edge instead of leaving a gap.
        if (mMaxY == -1) {
            setCurrentY(0);
        } else {
            if (currentY + height - mTimeslotHeight > mMaxY) {
                setCurrentY((int) (mMaxY - height + mTimeslotHeight));
            }
        }

        // Visible rows run from the row at the top edge to the row at the bottom edge, capped at
        // the last channel. Example: row height 48, currentY 100 and 400 px below the header give
        // rows 2 to 10.
        int firstVisibleChannel = Math.max(currentY / Math.round(mChannelHeight), 0);
        int lastVisibleChannel = Math.min(
                (int)((currentY + height - mTimeslotHeight) / mChannelHeight),
                mChannels.length - 1);

        if(lastVisibleChannel >= mChannels.length) {
            lastVisibleChannel = mChannels.length - 1;
        }

        int channelSpan = lastVisibleChannel -  firstVisibleChannel + 1;

        mTextPaint.setColor(textColor);

        // Pixels of the first visible row hidden under the header, 100 - 2 × 48 = 4 in the example
        // above; every row's y is shifted up by this.
        float firstChannelOffset = currentY - firstVisibleChannel * mChannelHeight;

        // draw filter icon first
        if (mChannelFilterIcon != null && channelFiltersCount > 1) {
            canvas.clipRect(0, 0, mChannelWidth, mTimeslotHeight,
                    Region.Op.REPLACE);
            canvas.drawBitmap(mChannelFilterIcon, 0, 0, mPaint);
        }

        // Draw horizontal times
        canvas.clipRect(mChannelWidth, 0, width, mTimeslotHeight, Region.Op.REPLACE);
        // Draws one header cell per slot that fits, starting with the slot at the left edge and
        // stopping at the last label. A cell's x is its slot position minus the part of the first
        // slot scrolled away. Example: currentX 345 and 230 px slots: slot 1 starts 115 px left of
        // the program area (clipped) and slot 2 starts 115 px into it.
        for (int i = 0; i < width / mTimeslotWidth
                && (int)(currentX / mTimeslotWidth + i) < timeLables.length; i++) {
            canvas.drawLine(
                    (float) (mChannelWidth + i * mTimeslotWidth - currentX
                            % mTimeslotWidth), 0,
                    (float) (mChannelWidth + i * mTimeslotWidth - currentX
                            % mTimeslotWidth), mTimeslotHeight, mPaint);
            int timeslotIndex = (int) (currentX / mTimeslotWidth + i);
            // Slots before the now slot use the past-text color.
            if (timeslotIndex < mNowTimeslotIndex) {
                mTextPaint.setColor(unrecordedScheduleTextColor);
            } else {
                mTextPaint.setColor(textColor);
            }

            // The now slot gets the selected background and a centered bold label; alignment and
            // typeface are reset afterwards because mTextPaint is shared with every later step.
            if (timeslotIndex == mNowTimeslotIndex) {
                mBackgroundPaint.setColor(selectedColor);
                canvas.drawRect((float) (mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth + 1.0),
                                0,
                                (float) (mChannelWidth + (i + 1) * mTimeslotWidth - currentX % mTimeslotWidth),
                                mTimeslotHeight, mBackgroundPaint);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText(timeLables[timeslotIndex],
                    (int) (mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth + mTimeslotWidth / 2.0),
                    (int) (mTimeslotHeight - mTimeslotPadding),
                    mTextPaint
                );
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                mTextPaint.setTypeface(Typeface.DEFAULT);
            } else {
                // Other labels are left-aligned 10 px to the right of their slot line.
                canvas.drawText(
                    timeLables[timeslotIndex],
                    (int)(mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth + 10.0),
                    (int)(mTimeslotHeight - mTimeslotPadding),
                    mTextPaint
                );
            }
        }

        // Draw vertical channels
        canvas.clipRect(0, mTimeslotHeight, mChannelWidth, height, Region.Op.REPLACE);
        mTextPaint.setColor(textColor);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);

        // Draw channel background covers

        float channelRectTop;
        float channelRectBottom;

        // For each visible row: selection background, bottom grid line, the marker strip at the
        // right of the column, then logo or call sign and the channel number.
        for (int i = 0; i < channelSpan; i++) {
            int currentIndex = firstVisibleChannel + i;
            ItvChannelObject currChannel = (ItvChannelObject)mChannels[currentIndex];
            // The top is kept below the header for a partly hidden first row; the +1 leaves the
            // grid line above the row uncovered.
            channelRectTop = mTimeslotHeight + Math.max(0, i * mChannelHeight - firstChannelOffset + 1);
            channelRectBottom = mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset;

            if (mCurrentChannel != null && mCurrentChannel.equals(currChannel)) {
                // Draw selected background for channels
                mBackgroundPaint.setColor(selectedColor);
                canvas.drawRect(0, channelRectTop,
                        mChannelWidth, channelRectBottom,
                        mBackgroundPaint);
            }

            // Draw overlay grid
            canvas.drawLine(0, channelRectBottom , mChannelWidth, channelRectBottom, mPaint);

            if (currentIndex == mChannels.length) {
                break;
            }

            // Draw thumbnails and captions
            boolean cutvChannel = mCatchupTvEnabled && currChannel.isCatchupEnabled();
            boolean ndvrChannel = !cutvChannel && mRemoteSchedulingEnabled && currChannel.isNDVREnabled();

            // mPaint carries the grid color; it is saved here and restored after the marker strip.
            int prevColor = mPaint.getColor();

            int markerColor = defaultChannelMarkerColor;
            Bitmap marker = null;

            if (cutvChannel) {
                markerColor = cutvChannelMarkerColor;
                marker = mChannelCutvMarker;
            } else if (ndvrChannel) {
                markerColor = ndvrChannelMarkerColor;
                marker = mChannelNdvrMarker;
            }

            mPaint.setColor(markerColor);
            canvas.drawRect(mChannelWidth - mChannelMarkerSize,
                    channelRectTop,
                    mChannelWidth,
                    channelRectBottom,
                    mPaint);

            if (marker != null) {
                // The y is the row bottom minus half of row height plus marker size, which centers
                // a marker bitmap that is mChannelMarkerSize tall.
                canvas.drawBitmap(marker,
                        mChannelWidth - mChannelMarkerSize,
                        (channelRectBottom - (mChannelHeight + mChannelMarkerSize) / 2),
                        mPaint);
            }

            mPaint.setColor(prevColor);

            // Side-by-side layout: channel number on the left, logo or call sign in the thumbnail
            // box just left of the marker strip.
            if (mChannelOrientation == HORIZONTAL) {
                // A logo is drawn only once it has arrived; until then, or when none was
                // requested, the call sign stands in.
                if (channelThumbnailReceived[currentIndex]
                        && channelThumbnails[currentIndex] != null) {
                    ChannelLogo chLogo = channelThumbnails[currentIndex];
                    canvas.drawBitmap(chLogo.logo,
                            mChannelWidth - mThumbnailWidth - mChannelMarkerSize - mThumbnailMargin + chLogo.paddingX,
                            mTimeslotHeight + i * mChannelHeight - firstChannelOffset + mThumbnailPadding + chLogo.paddingY,
                            mPaint);
                } else {
                    String callSign = currChannel.getCallSign();
                    Paint.Align align;
                    float xCordThumbnail;
                    // breakText counts the characters that fit the thumbnail width; a count below
                    // the length means the call sign overflows.
                    int maxChar = mTextPaint.breakText(callSign, true,
                            mThumbnailWidth, null);
                    boolean couldFit = true;
                    if (maxChar != callSign.length()) {
                        couldFit = false;
                    }

                    // A call sign that fits is centered in the thumbnail box; one that overflows
                    // starts at the box's left edge and runs right, cut off by the clip below
                    // before the marker strip.
                    if (couldFit) {
                        align = Paint.Align.CENTER;
                        xCordThumbnail = mThumbnailWidth / 2;
                    } else {
                        // If it doesn't fit centered, align left
                        align = Paint.Align.LEFT;
                        xCordThumbnail = mThumbnailWidth;

                    }

                    // Keep the call sign out of the marker area
                    canvas.clipRect(0, mTimeslotHeight,
                            mChannelWidth - mChannelMarkerSize, height,
                            Region.Op.REPLACE);

                    mTextPaint.setTextAlign(align);

                    canvas.drawText(callSign,
                            (int) (mChannelWidth - mChannelMarkerSize - mThumbnailMargin - xCordThumbnail),
                            (int) (mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - mChannelPadding),
                            mTextPaint);

                    // Reset the clip
                    canvas.clipRect(0, mTimeslotHeight, mChannelWidth, height,
                            Region.Op.REPLACE);
                }
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                // The number is centered in the strip left of the thumbnail box and its two
                // margins, whose right edge is the divider line drawn at the end of onDraw.
                canvas.drawText(currChannel.getChannelNumber(),
                        (int) ((mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 2 * mThumbnailMargin) / 2),
                        (int) (mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - mChannelPadding),
                        mTextPaint);
            } else {

                // Stacked layout: the number sits above a logo or call sign, all centered in the
                // column width left of the marker strip.
                float noMarkerChannelWidth = mChannelWidth - mChannelMarkerSize;

                if (channelThumbnailReceived[currentIndex]
                        && channelThumbnails[currentIndex] != null) {
                    ChannelLogo chLogo = channelThumbnails[currentIndex];
                    canvas.drawBitmap(chLogo.logo, mThumbnailPadding + chLogo.paddingX,
                            mTimeslotHeight + (i+1) * mChannelHeight - firstChannelOffset - mThumbnailHeight + chLogo.paddingY,
                            mPaint);
                } else {
                    String callSign = currChannel.getCallSign();
                    float callsignLength = mTextPaint.measureText(callSign);

                    // Example: with maxChar 8 the call sign becomes its first 6 characters plus
                    // "..."; maxChar is raised to at least 3, so at least one character is kept.
                    if(callsignLength > noMarkerChannelWidth) {
                        int maxChar = mTextPaint.breakText(callSign, true,
                                noMarkerChannelWidth, null);
                        // Additional safeguard against strange fonts
                        maxChar = Math.min(maxChar, (int)(callSign.length() * (noMarkerChannelWidth / callsignLength)));

                        if (maxChar < 3) {
                            maxChar = 3;
                        }
                        callSign = callSign.substring(0, maxChar - 2).concat("...");
                    }

                    mTextPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(callSign,
                            (int) (noMarkerChannelWidth / 2),
                            (int) ((mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - mThumbnailHeight
                                    + mTextSize)), mTextPaint);
                }
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                // The number sits 5 px above the logo area at the bottom of the row.
                canvas.drawText(currChannel.getChannelNumber(),
                        (int) (noMarkerChannelWidth / 2),
                        (int) ((mTimeslotHeight + (i + 1) * mChannelHeight
                                - firstChannelOffset - mThumbnailHeight - 5))
                        , mTextPaint);

                mTextPaint.setTextAlign(Paint.Align.RIGHT);
            }

        }
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // Draw program background covers and progress bar
        for (int i = 0; i < channelSpan; i++) {
            int currentIndex = firstVisibleChannel + i;
            ItvChannelObject currChannel = (ItvChannelObject)mChannels[currentIndex];

            boolean technicallyPlayable = currChannel.isTechnicallyPlayable();

            // Unlike the channel column, the row rectangle here is also capped at the view height.
            channelRectTop = mTimeslotHeight + Math.max(0, i * mChannelHeight - firstChannelOffset);
            channelRectBottom = Math.min(height, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset);

            canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height, Region.Op.REPLACE);

            boolean currentChannelIsPlaying = false;

            if (mCurrentChannel != null && mCurrentChannel.equals(currChannel)) {
                currentChannelIsPlaying = true;
            }

            // Draw progress background
            if (!technicallyPlayable) {
                mBackgroundPaint.setColor(unrecordedTvBackgroundColor);
                canvas.clipRect(mChannelWidth, channelRectTop, width, channelRectBottom, Region.Op.REPLACE);
                canvas.drawRect(mChannelWidth, channelRectTop, width, channelRectBottom, mBackgroundPaint);
            } else {
                if (nowX > currentX) {

                    int elpassedWidth = Math.min(nowX - currentX, width);

                    mBackgroundPaint.setColor(unrecordedTvBackgroundColor);
                    canvas.drawRect(mChannelWidth, channelRectTop,
                            elpassedWidth + mChannelWidth, channelRectBottom,
                            mBackgroundPaint);
                }
            }

            if (mData != null) {
                // Rows are looked up by absolute lineup index; a row missing from the page draws
                // no programmes.
                currentChannelData = mData.getChannelWithIndex(currentIndex);
                // Draw programs
                if (currentChannelData != null) {
                    for (int j = 0; j < currentChannelData.size(); j++) {
                        TvProgram currentSchedule = currentChannelData.get(j);

                        // Both ends are clipped to the visible program area, so a programme that
                        // started before the left edge begins at 0.
                        float programStartX = getProgramStartX(currentSchedule
                                .getStartDateTime());
                        float programEndX = getProgramEndX(
                                currentSchedule.getEndDateTime(), width);

                        // Per programme: on now, running (the live channel being watched and on
                        // now, or the same URI as the current playable), restartable, catch-up
                        // (ended and still catch-up enabled), or unrecorded (ended and not
                        // catch-up playable).
                        boolean scheduleIsCurrent = nowMillis >= currentSchedule.getStartDateTime()
                                && nowMillis < currentSchedule.getEndDateTime();
                        boolean currentScheduleIsNow = technicallyPlayable && scheduleIsCurrent;
                        boolean currentScheduleIsRunning = (mPlayingLiveChannel
                                && currentChannelIsPlaying && currentScheduleIsNow)
                                || (mCurrentPlayable != null && currentSchedule
                                .getUri().equals(mCurrentPlayable.getUri()));

                        boolean currentScheduleIsRestartTV = mRestartTvEnabled && technicallyPlayable
                                && currentScheduleIsNow && currentSchedule.isRestartEnabled();
                        boolean currentScheduleIsCatchupTV = mCatchupTvEnabled && technicallyPlayable &&
                                nowMillis > currentSchedule.getEndDateTime() &&
                                currentSchedule.isCatchupEnabled(nowMillis);
                        boolean currentScheduleIsUnrecorded = (!mCatchupTvEnabled &&
                                nowMillis > currentSchedule.getEndDateTime()) ||
                                (technicallyPlayable && (nowMillis > currentSchedule.getEndDateTime() &&
                                !currentSchedule.isCatchupEnabled(nowMillis)));

                        // A running programme first gets a progress background across its visible
                        // width, inside its own clip.
                        if (currentScheduleIsRunning) {
                            programEndX = Math.max(programEndX, 0);
                            // Draw background progress
                            mBackgroundPaint.setColor(progressBackgroundColor);
                            canvas.clipRect(mChannelWidth + programStartX,
                                    channelRectTop, mChannelWidth + programEndX,
                                    channelRectBottom, Region.Op.REPLACE);
                            canvas.drawRect(mChannelWidth + programStartX,
                                    channelRectTop, mChannelWidth + programEndX,
                                    channelRectBottom, mBackgroundPaint);
                        }

                        canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height,
                                Region.Op.REPLACE);

                        // Progress fill: for live playback it runs to the now line; for catch-up
                        // to the playback position but never left of the programme start;
                        // otherwise it has zero width.
                        if (currentScheduleIsRunning) {
                            // Draw progress
                            int progressWidth = (int) programStartX;
                            mBackgroundPaint.setColor(progressColor);
                            if (mPlayingLiveChannel) {
                                progressWidth = Math.min(nowX - currentX, width);
                            } else if (mPlayingCUTV){
                                progressWidth = Math.min(mCurrentPlaybackX - currentX, width);
                                progressWidth = Math.max((int) programStartX, progressWidth);
                            }
                            canvas.drawRect(mChannelWidth + programStartX,
                                    channelRectTop, progressWidth
                                            + mChannelWidth, channelRectBottom,
                                    mBackgroundPaint);
                        } else if(currentScheduleIsNow) {
                            int restartWidth = Math.min(nowX - currentX, width);
                            if(currentScheduleIsRestartTV) {
                                // Draw Restart TV background tint
                                mBackgroundPaint.setColor(restartTvBackgroundColor);
                            } else {
                                mBackgroundPaint.setColor(backgroundColor);
                            }
                            canvas.drawRect(mChannelWidth + programStartX,
                                    channelRectTop, restartWidth
                                            + mChannelWidth, channelRectBottom,
                                    mBackgroundPaint);
                        } else if (currentScheduleIsCatchupTV) {
                            // Draw Catchup TV background tint
                            mBackgroundPaint.setColor(catchupTvBackgroundColor);

                            canvas.drawRect(mChannelWidth + programStartX,
                                    channelRectTop, mChannelWidth + programEndX,
                                    channelRectBottom,mBackgroundPaint);
                        }

                        // Draw program separator
                        mPaint.setStrokeWidth(mProgramDelimiterWidth);
                        canvas.drawLine(mChannelWidth + programStartX, mTimeslotHeight
                                + i * mChannelHeight - firstChannelOffset + mChannelPadding
                                / 2,
                                mChannelWidth + programStartX, mTimeslotHeight + (i+1) * mChannelHeight
                                - firstChannelOffset - mChannelPadding / 2, mPaint);
                        // An end separator is drawn only where a gap of more than 3 px follows
                        // before the next programme, or where the last programme ends before the
                        // right edge, so back-to-back programmes share one line.
                        if ((currentChannelData.size() > 0
                                && j != currentChannelData.size() -1 && (programEndX < getProgramStartX(
                                currentChannelData.get(j + 1).getStartDateTime()) - 3)) ||
                                (j == currentChannelData.size()-1 &&
                                    programEndX < (width - mChannelWidth))) {
                            canvas.drawLine(mChannelWidth + programEndX,
                                    mTimeslotHeight + i * mChannelHeight
                                            - firstChannelOffset + mChannelPadding / 2,
                                    mChannelWidth + programEndX,
                                    mTimeslotHeight + (i + 1) * mChannelHeight
                                            - firstChannelOffset - mChannelPadding / 2,
                                    mPaint);
                        }
                        // Draw Program Text

                        // Program Bounds
                        canvas.clipRect(mChannelWidth + programStartX, channelRectTop,
                                mChannelWidth + programEndX
                                        - 5, channelRectBottom, Region.Op.REPLACE);
                        float programWidthX = programEndX - 5 - programStartX;
                        String programTitle = currentSchedule.getTitle();
                        // A null title is shown as the restricted string.
                        if (programTitle == null) {
                            programTitle = getContext().getString(R.string.restricted);
                        }

                        // recOffset shifts the title right past a record marker: the marker's
                        // width plus 10 px, or 0 when there is none.
                        int recOffset = 0;
                        switch (currentSchedule.isScheduled()) {
                            case CONFLICTING_RECORDING:
                                canvas.drawBitmap(mRecordWarningMarker,
                                        (int) (mChannelWidth + programStartX + 5),
                                        (int) (mTimeslotHeight + (i * mChannelHeight)
                                                - firstChannelOffset + mChannelPadding), mPaint);
                                recOffset = mRecordWarningMarker.getWidth() + 10;
                                break;
                            case SERIES_RECORDING:
                                canvas.drawBitmap(mSeriesRecordMarker,
                                        (int) (mChannelWidth + programStartX + 5),
                                        (int) (mTimeslotHeight + (i * mChannelHeight)
                                                - firstChannelOffset + mChannelPadding), mPaint);
                                recOffset = mSeriesRecordMarker.getWidth() + 10;
                                break;
                            case SERIES_RECORDING_DISABLED:
                                canvas.drawBitmap(mSeriesRecordMarkerDisabled,
                                        (int) (mChannelWidth + programStartX + 5),
                                        (int) (mTimeslotHeight + (i * mChannelHeight)
                                                - firstChannelOffset + mChannelPadding), mPaint);
                                recOffset = mSeriesRecordMarkerDisabled.getWidth() + 10;
                                break;
                            case SINGLE_ASSET:
                            case SERIES_ASSET:
                                canvas.drawBitmap(mRecordAssetMarker,
                                        (int) (mChannelWidth + programStartX + 5),
                                        (int) (mTimeslotHeight + (i * mChannelHeight)
                                                - firstChannelOffset + mChannelPadding), mPaint);
                                recOffset = mRecordAssetMarker.getWidth() + 10;
                                break;
                            // A single recording uses a separate marker while the programme is on
                            // now.
                            case SINGLE_RECORDING:
                                if(scheduleIsCurrent) {
                                    canvas.drawBitmap(mRecordCurrentMarker,
                                            (int) (mChannelWidth + programStartX + 5),
                                            (int) (mTimeslotHeight + (i * mChannelHeight)
                                                    - firstChannelOffset + mChannelPadding),
                                            mPaint);
                                    recOffset = mRecordCurrentMarker.getWidth() + 10;
                                    break;
                                } else {
                                    canvas.drawBitmap(mRecordMarker,
                                            (int) (mChannelWidth + programStartX + 5),
                                            (int) (mTimeslotHeight + (i * mChannelHeight)
                                                    - firstChannelOffset + mChannelPadding), mPaint);
                                    recOffset = mRecordMarker.getWidth() + 10;
                                    break;
                                }
                            case FAILED_ASSET:
                                canvas.drawBitmap(mRecordFailedMarker,
                                        (int) (mChannelWidth + programStartX + 5),
                                        (int) (mTimeslotHeight + (i * mChannelHeight)
                                                - firstChannelOffset + mChannelPadding), mPaint);
                                recOffset = mRecordFailedMarker.getWidth() + 10;
                                break;
                            case SINGLE_RECORDING_DISABLED:
                                canvas.drawBitmap(mRecordMarkerDisabled,
                                        (int) (mChannelWidth + programStartX + 5),
                                        (int) (mTimeslotHeight + (i * mChannelHeight)
                                                - firstChannelOffset + mChannelPadding), mPaint);
                                recOffset = mRecordMarkerDisabled.getWidth() + 10;
                                break;
                            default:
                                break;
                        }

                        // Text color priority: running first, then past unplayable or unplayable
                        // channel, then catch-up, restart, and the default.
                        if (currentScheduleIsRunning) {
                            mTextPaint.setColor(runningScheduleTextColor);
                        } else if(currentScheduleIsUnrecorded || !technicallyPlayable) {
                            mTextPaint.setColor(unrecordedScheduleTextColor);
                        } else {
                            if (currentScheduleIsCatchupTV) {
                                mTextPaint.setColor(catchupScheduleTextColor);
                            } else if (currentScheduleIsRestartTV) {
                                mTextPaint.setColor(restartScheduleTextColor);
                            } else {
                                mTextPaint.setColor(textColor);
                            }
                        }
                        // Characters of the title that fit the width left after the marker.
                        int maxChar = mTextPaint.breakText(programTitle, true,
                                programWidthX - recOffset, null);

                        if (mChannelOrientation == HORIZONTAL) {
                            // Example: a title of which 10 characters fit becomes its first 8
                            // characters plus "...".
                            if (maxChar != programTitle.length()) {
                                if (maxChar < 3) {
                                    maxChar = 3;
                                }
                                programTitle = programTitle.substring(0, maxChar - 2).concat("...");
                            }

                            canvas.drawText(programTitle,
                                    (int) (mChannelWidth + programStartX + 5F + recOffset),
                                    (int) (mTimeslotHeight + (i + 1) * mChannelHeight
                                            - firstChannelOffset - mChannelPadding),
                                    mTextPaint);
                        } else {
                            // The stacked layout may split the title over two lines at a space
                            // that lies within the fitting part; a title without such a space is
                            // truncated as in the other layout.
                            boolean singleLine = true;

                            if (maxChar != programTitle.length()) {
                                int firstIndexOfSpace = programTitle.indexOf(" ");
                                if(firstIndexOfSpace != -1 && firstIndexOfSpace < maxChar) {
                                    singleLine = false;
                                } else {
                                    if (maxChar < 3) {
                                        maxChar = 3;
                                    }
                                    programTitle = programTitle.substring(0, maxChar -2).concat("...");
                                }
                            }

                            if (!singleLine) {
                                // Finds the last space before maxChar. Example: "The Late Night
                                // Show" with maxChar 12 steps through spaces at 3 and 8, stops at
                                // 14, and splits into "The Late" and "Night Show".
                                int indexOfSpace = 0;
                                int validIndexOfSpace;
                                do {
                                    validIndexOfSpace = indexOfSpace;
                                    indexOfSpace = programTitle.indexOf(" ", validIndexOfSpace + 1);
                                } while (indexOfSpace != -1 && indexOfSpace < maxChar);
                                String firstLine = programTitle.substring(0, validIndexOfSpace);
                                String secondLine = programTitle.substring(validIndexOfSpace+1);

                                // The second line is measured against the full programme width,
                                // without the marker offset, and truncated the same way.
                                maxChar = mTextPaint.breakText(secondLine, true, programWidthX, null);
                                if (maxChar != secondLine.length()) {
                                    if (maxChar < 3) {
                                        maxChar = 3;
                                    }
                                    secondLine = secondLine.substring(0, maxChar - 2).concat("...");
                                }
                                // The two baselines center a two-line block in the row: the second
                                // sits half the spare height above the row bottom, the first one
                                // text size higher.
                                canvas.drawText(firstLine,
                                        (int) (mChannelWidth + programStartX + 5F + recOffset),
                                        (int) (mTimeslotHeight + (i + 1) * mChannelHeight
                                                - firstChannelOffset - ((mChannelHeight - 2*mTextSize)/2) - mTextSize),
                                        mTextPaint);

                                canvas.drawText(secondLine,
                                        (int) (mChannelWidth + programStartX + 5F + recOffset),
                                        (int) (mTimeslotHeight + (i + 1) * mChannelHeight
                                                - firstChannelOffset - ((mChannelHeight - 2*mTextSize)/2)),
                                        mTextPaint);
                            } else {
                                canvas.drawText(programTitle,
                                        (int) (mChannelWidth + programStartX + 5F + recOffset),
                                        (int) (mTimeslotHeight + (i + 1) * mChannelHeight
                                                - firstChannelOffset - mChannelPadding),
                                        mTextPaint);
                            }

                        }
                    }
                }
                // Separators widened the stroke; it goes back to 1 for the grid lines.
                mPaint.setStrokeWidth(1);
            }

            // Draw channel selector
            if (currentChannelIsPlaying) {
                canvas.clipRect(0, channelRectTop, width,
                        channelRectBottom, Region.Op.REPLACE);
                canvas.drawLine(0, mTimeslotHeight + i * mChannelHeight
                        - firstChannelOffset + 1 + playingChannelMarkerWidth / 2, width,
                        mTimeslotHeight + i * mChannelHeight - firstChannelOffset + 1 + playingChannelMarkerWidth / 2,
                        mChannelSelectorPaint);
                canvas.drawLine(0, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - playingChannelMarkerWidth / 2, width,
                        mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - playingChannelMarkerWidth / 2,
                        mChannelSelectorPaint);
            }

        }

        mPaint.setStrokeWidth(1);
        mPaint.setColor(gridColor);
        // Draw program delimiters and timelines
        canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height, Region.Op.REPLACE);
        // Row borders are drawn again on top of the programme tints.
        for (int i = 0; i < channelSpan; i++) {
            canvas.drawLine(mChannelWidth, mTimeslotHeight + (i + 1) * mChannelHeight
                    - firstChannelOffset, width,
                    mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset,
                    mPaint);
        }

        // The now line is drawn only while it lies within the view; the loop below stacks
        // horizontal lines whose half-width grows by one pixel per step upward from the header
        // edge, forming a downward triangle. Example: marker width 2 draws 8 lines with
        // half-widths 2 to 9.
        int nowOffset = nowX - currentX;
        if (nowOffset >= 0 && nowOffset <= width) {
            canvas.clipRect(mChannelWidth, 0, width, height, Region.Op.REPLACE);
            canvas.drawLine(
                    mChannelWidth + nowOffset,
                    mTimeslotHeight,
                    mChannelWidth + nowOffset,
                    height,
                    mNowTimelinePaint);

            for (int i = (int) (timelineMarkerWidth); i < (int) (5 * timelineMarkerWidth); i++) {
                canvas.drawLine(
                        mChannelWidth + nowOffset - i, mTimeslotHeight - i,
                        mChannelWidth + nowOffset + i, mTimeslotHeight - i,
                        mNowTimelineMarkerPaint);
            }
        }
        canvas.clipRect(0, 0, width, height, Region.Op.REPLACE);
        mPaint.setColor(gridColor);
        // Draw left-top and channel-timeline lines
        canvas.drawLine(mChannelWidth, 0, mChannelWidth, height, mPaint);
        canvas.drawLine(0, mTimeslotHeight, width, mTimeslotHeight, mPaint);

        // Draw channel number divider in horizontal orientation
        if (mChannelOrientation == HORIZONTAL) {
            float channelNumberWidth = mChannelWidth - mThumbnailWidth - mChannelMarkerSize - (2 * mThumbnailMargin);
            canvas.drawLine(channelNumberWidth, 0, channelNumberWidth, height, mPaint);
        }
    }

    private GestureDetector mDetector;

    /**
     * Lets the gesture detector handle the event; when it did not consume an ACTION_UP, as after a
     * drag because onScroll returns false, the position is animated to the nearest slot and row.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean result = mDetector.onTouchEvent(event);
        if (!result) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float[] snapCoords = getSnapCoords(currentX, currentY);

                mScroller.startScroll(currentX, currentY,
                        (int) snapCoords[0] - currentX,
                        (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
        }
        return result;
    }

    /**
     * Locks each gesture to one axis: nothing scrolls until the finger has moved more than 10 px,
     * then only the axis with the larger movement scrolls until the next down event.
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        private static final float MIN_DISTANCE = 10;
        // Set when a press stopped a running scroll, so the tap or long press that follows does
        // not also trigger a click.
        private boolean actionConsumed;

        private boolean directionDetermined;
        private boolean vertical;

        @Override
        public boolean onDown(MotionEvent e) {
            // Resets the per-gesture state; returning true lets the detector deliver the rest of
            // the gesture.
            actionConsumed = false;
            directionDetermined = false;
            vertical = false;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // Ignore fling if direction is not determined
            if(!directionDetermined) {
                return true;
            }
            actionConsumed = false;
            // Velocity is negated because the offset moves opposite the finger, and divided by
            // FLING_SCALE; the locked-out axis gets zero. Bounds are unlimited here because
            // tickScrollAnimation clamps each frame.
            mScroller.fling(currentX, currentY,
                    vertical ? 0 : (int) -velocityX / FLING_SCALE, vertical ? (int) -velocityY
                            / FLING_SCALE : 0,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // The landing point is snapped to a slot and row, and data for that destination is
            // requested now, before the animation runs.
            float[] snapCoords = getSnapCoords(mScroller.getFinalX(), mScroller.getFinalY(), true);
            mScroller.setFinalX((int) snapCoords[0]);
            mScroller.setFinalY((int) snapCoords[1]);
            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();
            return true;

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // Movement before the axis is chosen is dropped; the 10 px test uses the total
            // distance from the down event, not the latest step.
            if(!directionDetermined) {
                float scrollX = Math.abs(e1.getX() - e2.getX());
                float scrollY = Math.abs(e1.getY() - e2.getY());

                if(scrollX > MIN_DISTANCE || scrollY > MIN_DISTANCE) {
                    directionDetermined = true;
                    vertical = scrollY > scrollX;
                }

                // Returning false leaves ACTION_UP unconsumed, so onTouchEvent snaps the position.
                return false;
            }

            actionConsumed = false;
            distanceX = vertical ? 0 : distanceX;
            distanceY = vertical ? distanceY : 0;

            // distanceX is positive when the finger moves left, which increases currentX; the
            // result is clamped as in tickScrollAnimation.
            if (currentX + distanceX >= 0
                    && currentX + distanceX + getWidth() - mChannelWidth <= mMaxX) {
                setCurrentX(currentX + (int)distanceX);
            } else if (currentX + distanceX < 0) {
                setCurrentX(0);
            } else {
                setCurrentX((int) (mMaxX - getWidth()
                        + mChannelWidth));
            }

            // With mMaxY -1 the list cannot scroll vertically, so it is held at the top.
            if (mMaxY == -1) {
                setCurrentY(0);
            } else {
                if (currentY + distanceY >= 0
                        && currentY + distanceY + getHeight() - mTimeslotHeight <= mMaxY) {
                    setCurrentY((int)(currentY + distanceY));
                } else if (currentY + distanceY < 0) {
                    setCurrentY(0);
                } else {
                    setCurrentY((int) (mMaxY - getHeight()
                            + mTimeslotHeight));
                }
            }

            if(mListener != null) {
                // index of the first visible row
                mListener.onScroll(
                        currentY / (int)mChannelHeight,
                        getCurrentTime());
            }
            postInvalidate();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap during a scroll stops it and snaps instead of clicking.
            if (!isScrollerFinished()) {
                float[] snapCoords = getSnapCoords(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY, (int) snapCoords[0]
                        - currentX, (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            } else if (!actionConsumed && mListener != null) {
                float x = e.getX();
                float y = e.getY();
                // The top-left corner is the filter button only when more than one filter exists;
                // taps elsewhere, including the rest of the header, go to onClick with the object
                // found or null.
                if (x < mChannelWidth && y < mTimeslotHeight
                        && channelFiltersCount > 1) {
                    mListener.onFilterClick(EpgView.this, mCurrentFilter);
                } else {
                    CommonInfo object = getClickedObject(e.getX(), e.getY());
                    mListener.onClick(object);
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // A press during a scroll stops it, snaps, and marks the gesture consumed.
            if (!isScrollerFinished()) {
                float[] snapCoords = getSnapCoords(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY,
                        (int) snapCoords[0] - currentX,
                        (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
                actionConsumed = true;
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!isScrollerFinished()) {
                float[] snapCoords = getSnapCoords(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY,
                        (int) snapCoords[0] - currentX,
                        (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            } else if (!actionConsumed && mListener != null) {
                // Reports the row's channel wherever in the row the press lands.
                mListener.onLongClick(getClickedChannel(e.getX(), e
                        .getY()),
                        (int) e.getX(), (int) e.getY());
            }
        }
    };

    public void setEpgListener(EpgListener listener) {
        this.mListener = listener;
    }

    /**
     * Allocates the header labels, so it must come before setBeginTime; mMaxX picks up the new
     * count at the next calculateParams.
     */
    public void setMaxSlots(int maxSlot) {
        this.mSlotCount = maxSlot;
        timeLables = new String[mSlotCount];
    }

    /**
     * Places the view at the start of the first slot after the reverse slots; before the first
     * layout mTimeslotWidth is zero, so this sets 0.
     */
    public void setReverseEpgSlots(int reverseSlotCount) {
        this.mReverseSlotCount = reverseSlotCount;
        setCurrentX((int)(mReverseSlotCount * mTimeslotWidth));
    }

    /**
     *
     * @param lineup Set new lineup for this view.
     * @param filter Channels filter for proper icon display
     * @return Previously visible channel. May return null if lineup was previously empty, or
     * uninitialized {@link EpgView}
     */
    public TvChannel setChannelLineup(TvChannel[] lineup, EpgDataManager.ChannelFilter filter) {
        // Remembers the first visible channel of the old lineup so it can be returned.
        TvChannel result = null;
        if (mChannels != null) {
            int firstVisibleChannel = Math.max(currentY / Math.round(mChannelHeight), 0);

            if (firstVisibleChannel >= 0 && firstVisibleChannel < mChannels.length) {
                result = mChannels[firstVisibleChannel];
            }
        }
        mChannels = lineup;
        // All per-channel arrays are sized to the new lineup, dropping the logos of the previous
        // one.
        mChannelIntNumbers = new ChannelNumbers(lineup);
        channelThumbnails = new ChannelLogo[lineup.length];
        channelThumbnailReceived = new boolean[lineup.length];
        channelHashes = new int[lineup.length];
        // Walks from the last channel to the first, so logo requests go out bottom-up and arg2
        // numbers them from 1 for the last channel to the lineup length for the first. Channels
        // with neither a direct image nor a thumbnail are marked received with no logo and show
        // their call sign. The message's what is the channel hash that setChannelThumbnail
        // matches.
        for(int i = lineup.length - 1; i >= 0; i--){
            TvChannel channel = lineup[i];
            if((channel.getImage() != null && channel.getImage().direct)||channel.getThumbnail() != null){
                channelThumbnailReceived[i] = false;
                Message msg = mHandler.obtainMessage(channel.hashCode());

                if (mListener != null) {
                    msg.arg2 = lineup.length - i;
                    mListener.needChannelThumbnail(channel, (int) mThumbnailWidth, (int) mThumbnailHeight, msg);
                }
            }else{
                channelThumbnailReceived[i] = true;
                channelThumbnails[i] = null;
            }
            channelHashes[i] = lineup[i].hashCode();
        }


        mChannelFilterIcon = getFilterIcon(filter);
        mCurrentFilter = filter;
        // Old programme data is dropped because its row indices refer to the old lineup.
        mEpgData = null;
        mData = null;

        calculateParams();
        requestLayout();

        if (mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
            mListener.onChannelLineupChanged(mChannels.clone());
        }

        return result;
    }

    public EpgDataManager.ChannelFilter getChannelFilter() {
        return mCurrentFilter;
    }

    public TvChannel[] getChannelLineup() {
        return mChannels;
    }

    /**
     * After the delay, starts a snap scroll from the current position, even one of zero length, so
     * the animator's end issues a fresh onScrollStopped data request.
     */
    public void forceRefresh(long delayInMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float[] snapCoords = getSnapCoords(currentX, currentY);

                mScroller.startScroll(currentX, currentY,
                        (int) snapCoords[0] - currentX,
                        (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
        }, delayInMillis);
    }

    /**
     * With catch-up disabled its icon is never loaded, so that filter shows the HLS icon instead.
     * Filters other than the three handled throw.
     */
    private Bitmap getFilterIcon(EpgDataManager.ChannelFilter filter) {
        Bitmap filterIcon;
        EpgDataManager.ChannelFilter resolvedFilter = filter;

        if (!mCatchupTvEnabled && filter == EpgDataManager.ChannelFilter.CATCHUP_ENABLED) {
            resolvedFilter = EpgDataManager.ChannelFilter.HLS_CHANNELS;
        }


        switch (resolvedFilter) {
        case ALL: {
            filterIcon = mChannelFilterAllIcon;
            break;
        }
        case HLS_CHANNELS: {
            filterIcon = mChannelFilterHlsIcon;
            break;
        }
        case CATCHUP_ENABLED: {
            filterIcon = mChannelFilterCutvIcon;
            break;
        }
        default: {
            throw new RuntimeException("How did we get here!");
        }
        }
        return filterIcon;
    }

    private Bitmap brandIcon(Bitmap branded, int defaultResource) {
        return branded == null ? BitmapFactory.decodeResource(getResources(), defaultResource) : branded;
    }

    /**
     * Rounds the current time down to a whole number of slot lengths since the epoch. Example:
     * with 30-minute slots, a time 17 minutes past a half hour gives that half hour.
     */
    private long getNowTimeslotStartTime() {
        return (System.currentTimeMillis() / (1000L * 60 * mTimeslotMin)) * (1000L * 60 * mTimeslotMin);
    }

    /**
     * True when the now line falls within the first slot width of the visible area.
     */
    private boolean isScrolledToNow() {
        boolean result;

        result = nowX >= currentX && nowX < currentX + mTimeslotWidth;

        return result;
    }

    /**
     * Moves the guide start to millis while keeping the view steady. The first and third branches
     * subtract one slot width from currentX, which matches a start moved forward by one slot: the
     * first scrolls to the new start and shifts after the animation, the third shifts at once. The
     * second, taken when now is in view, scrolls to the current time instead.
     */
    public void updateBeginTime(final long millis) {
        if (startMillis != millis) {
            // Compares currentX with the pixel offset of the new start in the old coordinates.
            if (currentX < (millis - startMillis) / 1000
                        * mSecondWidth) {
                onAnimationEndRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setBeginTime(millis);
                        setCurrentX(currentX - (int) mTimeslotWidth);

                        invalidate();
                    }
                };
                goToTime(millis);
            } else if (isScrolledToNow()) {
                setBeginTime(millis);
                goToTime(System.currentTimeMillis());
            } else {
                setBeginTime(millis);
                setCurrentX(currentX - (int) mTimeslotWidth);
                invalidate();
            }
        }
        invalidate();
    }

    private void setCurrentY(int currentY) {
        this.currentY = currentY < 0 ? 0 : currentY;
    }

    private void setCurrentX(int currentX) {
        this.currentX = currentX < 0 ? 0 : currentX;
    }

    /**
     * Sets the time at x = 0 and labels each slot; the slot whose start equals the current slot
     * start gets "now" and becomes mNowTimeslotIndex. A start off slot boundaries matches no slot
     * and keeps the previous index. Example: start 09:00, 30-minute slots, time 10:47: slot 3
     * (10:30) is labeled now.
     */
    public void setBeginTime(final long millis) {
        startMillis = millis;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        final long nowSlotStartTime = getNowTimeslotStartTime();
        for (int i = 0; i < mSlotCount; i++) {
            if (cal.getTimeInMillis() == nowSlotStartTime) {
                timeLables[i] = getContext().getString(R.string.now);
                mNowTimeslotIndex = i;
            } else {
                timeLables[i] = localizedFormat.format(cal.getTime());
            }
            cal.add(Calendar.MINUTE, mTimeslotMin);
        }
    }

    public void setCurrentPlayable(CommonInfo currentPlayable, boolean navigateToPlayable) {
        boolean showChannel = false;

        mCurrentPlayable = currentPlayable;
        // A live channel is its own playing channel with no playback position; a catch-up schedule
        // contributes its channel and the offset of its start; anything else clears the playing
        // channel.
        mPlayingLiveChannel = currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL;
        mPlayingCUTV = currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_SCHEDULE;

        if(mPlayingLiveChannel) {
            mCurrentChannel = currentPlayable;
            mCurrentPlaybackX = -1;
        }else if(mPlayingCUTV){
            mCurrentChannel = ((ItvTvAssetObject)currentPlayable).getChannel();
            // Example: a programme starting 1800 s after startMillis at about 0.128 px/s gives x
            // 230.
            mCurrentPlaybackX = (int) (((((ItvTvAssetObject)mCurrentPlayable).getStartDateTime() - startMillis) / (float)1000) * mSecondWidth);
        }else {
            mCurrentChannel = null;
        }

        if (showChannel && currentPlayable != null && !currentPlayable.isRestricted()) {
            showPlayableInView();
        }
        invalidate();
    }

    public void setCurrentPlaybackDateTime(long startDateTime) {
        // Catch-up playback past the programme end is held at the end; a time at or before
        // startMillis gives -1.
        if (mPlayingCUTV && mCurrentPlayable != null &&
                startDateTime > ((ItvTvAssetObject)mCurrentPlayable).getEndDateTime()) {
            startDateTime = ((ItvTvAssetObject)mCurrentPlayable).getEndDateTime();
        }

        if(startDateTime > startMillis) {
            mCurrentPlaybackX = (int) (((startDateTime - startMillis) / (float) 1000) * mSecondWidth);
        }else{
            mCurrentPlaybackX = -1;
        }
    }

    public void goToChannel(final TvChannel channel) {
        goToChannel(channel, false);
    }

    public void goToChannel(final TvChannel channel, boolean instantly) {
        // Falls back to the playing channel, then to the first row, when the requested channel is
        // null or not in the lineup. The target y is snapped like any scroll; with instantly set,
        // currentY jumps without animation, so no data request follows.
        int channelIndex = -1;

        if (channel != null) {
            for (int i = 0; i < mChannels.length; i++) {
                if (mChannels[i].equals(channel)) {
                    channelIndex = i;
                    ItvLog.d(TAG, "found requested channel index " + channelIndex);
                    break;
                }
            }
        }

        if (channelIndex == -1 && mCurrentChannel != null) {
            for (int i = 0; i < mChannels.length; i++) {
                if (mChannels[i].equals(mCurrentChannel)) {
                    channelIndex = i;
                    ItvLog.d(TAG, "found playing channel index " + channelIndex);
                    break;
                }
            }
        }

        if(channelIndex == -1) {
            channelIndex = 0;
        }

        int dy = (int) getSnapCoords(currentX, channelIndex * mChannelHeight)[1] - currentY;

        if(instantly) {
            currentY += dy;
            postInvalidate();
        } else {
            mScroller.startScroll(currentX, currentY, 0, dy);
            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();
        }
    }

    public void goToTime(final long millis) {
        goToTime(millis, false);
    }

    public void goToTime(final long millis, boolean showActiveChannel) {
        // Scrolls to the slot containing millis, or to the now slot for -1, and does nothing
        // before the first layout while mSecondWidth is zero. When -1 is used during playback, or
        // showActiveChannel is set, it also scrolls vertically to the playing channel if that row
        // is out of view.
        if (mSecondWidth != 0) {
            boolean showChannel = false;


            long startTime = millis;

            if (millis == -1) {
                startTime = getNowTimeslotStartTime();

                if (mPlayingLiveChannel || mPlayingCUTV) {
                    showChannel = true;
                }
            }

            if (showChannel || showActiveChannel) {
                showChannel = true;
            }


            startTime = (startTime / (1000L * 60 * mTimeslotMin)) * (1000L * 60 * mTimeslotMin);

            int dy = 0;

            if (showChannel) {
                int channelIndex = -1;
                if(mCurrentChannel != null) {
                    for (int i = 0; i < mChannels.length; i++) {
                        if (mCurrentChannel.equals(mChannels[i])) {
                            channelIndex = i;
                            break;
                        }
                    }
                }

                int firstVisibleChannel = Math.max((int) (currentY / mChannelHeight), 0);

                int lastVisibleChannelAll = mChannels.length - 1;

                if (mMaxY != -1) {
                    lastVisibleChannelAll =
                            Math.min(
                                    (int) ((currentY + getHeight() - mTimeslotHeight) / mChannelHeight),
                                    mChannels.length - 1);
                }

                if (channelIndex < firstVisibleChannel || channelIndex > lastVisibleChannelAll) {
                    dy = (int) getSnapCoords(currentX, channelIndex * mChannelHeight)[1]  - currentY;
                }
            }

            // The x distance uses whole seconds from startMillis, scaled to pixels and rounded up,
            // so the target lands on or just past the slot boundary.
            mScroller.startScroll(
                    currentX,
                    currentY,
                    (int) Math.ceil(((startTime - startMillis) / 1000)
                            * mSecondWidth - currentX), dy
            );
            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();
        }
    }

    /**
     * Jumps to the slot containing millis, or the now slot for -1, without animation, then
     * requests data for it.
     */
    public void setTime(final long millis) {
        long startTime = millis;
        if (millis == -1) {
            startTime = getNowTimeslotStartTime();
        }

        startTime = (startTime / (1000L * 60 * mTimeslotMin)) * (1000L * 60 * mTimeslotMin);

        setCurrentX((int) Math.ceil(((startTime - startMillis) / 1000)
                * mSecondWidth));

        invalidate();
        requestDataUpdate();
    }

    public void requestDataUpdate() {
        if(mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), mChannels.clone(),
                    mHandler);
        }
    }

    /**
     * Jumps to the playing channel when its row is at or beyond either visible edge; for catch-up
     * playback it also moves x to the slot nearest the playback position.
     */
    private void showPlayableInView() {
        int channelIndex = -1;

        if(mCurrentChannel != null) {
            for (int i = 0; i < mChannels.length; i++) {
                if (mCurrentChannel.equals(mChannels[i])) {
                    channelIndex = i;
                    break;
                }
            }
        }

        if(channelIndex >= 0 && channelIndex < mChannels.length) {
            int firstVisibleChannel = currentY / Math.round(mChannelHeight);
            int lastVisibleChannel = (int)Math.floor((currentY + getHeight() - mTimeslotHeight) / mChannelHeight);

            if(channelIndex <= firstVisibleChannel || channelIndex >= lastVisibleChannel) {
                float[] snaps = getSnapCoords(
                        mCurrentPlaybackX == -1 ? currentX : mCurrentPlaybackX,
                        channelIndex * mChannelHeight);

                if (mCurrentPlaybackX != -1) {
                    setCurrentX((int) snaps[0]);
                }

                setCurrentY((int)snaps[1]);


                if(mListener != null) {
                    mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
                }
            }
        }
    }

    /**
     *
     * @param data Epg data
     * @return True if data was accepted, false if ignored. Data may be ignored if was received for invisible range.
     */
    private boolean setEpgData(EpgData data) {

        // Data is matched by exact container: equal to the visible rectangle, it replaces what is
        // held; equal to where a running scroll will end, it is merged into what is held; anything
        // else is discarded as stale.
        Rect targetRect = null;
        if (!mScroller.isFinished()) {
            int x = mScroller.getFinalX();
            int y = mScroller.getFinalY();
            targetRect = getVisibleRect(x, y);
        }
        Rect visibleRect = getVisibleRect();
        Rect dataRect = data.getContainer();
        if (dataRect.equals(visibleRect)) {
            mEpgData = data;
            mData = data.getData();
        } else if (dataRect.equals(targetRect)) {
            // merge channels
            mEpgData = data.mergeWith(mEpgData);
            mData = mEpgData.getData();
        } else {
            return false;
        }
        invalidate();
        return true;
    }

    /**
     * Time at the left edge of the program area plus one second. Example: currentX 230 at about
     * 0.128 px/s is 1800 s, giving startMillis + 1,801,000 ms.
     */
    public long getCurrentTime() {
        return startMillis + (long)((currentX / mSecondWidth + 1) * 1000);
    }

    /**
     *
     * @return int array containing the x and y scroll positions of the view.
     */
    public int[] getScrollPositions(){
      return new int[]{currentX, currentY};
    }

    /**
     * Sets the scroll positions of the view to the x,y in the given array. array cannot be null and should have exactly two indexes.
     */
    public void setScrollPositions(int[] scrollPositions){
      // Values are clamped at zero but not at the scroll limits; the next draw pulls currentY back
      // within mMaxY.
      setCurrentX(scrollPositions[0]);
      setCurrentY(scrollPositions[1]);
    }

    /**
     * Finds the row by channel hash; with repeated hashes the last row wins since the loop does
     * not stop. A hash from an earlier lineup matches nothing and the bitmap is dropped.
     */
    private void setChannelThumbnail(int channelHash, Bitmap icon) {

        int index = -1;
        for (int i = 0; i < channelThumbnails.length; i++) {
            if (channelHashes[i] == channelHash) {
                index = i;
            }
        }

        if (index != -1) {
            channelThumbnails[index] = new ChannelLogo(icon);
            channelThumbnailReceived[index] = true;
        }
        postInvalidate();
    }

    @Override
    public void postInvalidate() {
        // Posts at most one redraw until onDraw clears the flag; a plain invalidate does not touch
        // it.
        if (!invalidateScheduled) {
            invalidateScheduled = true;

            super.postInvalidate();
        }
    }

    private float[] getSnapCoords(final float currentX, final float currentY) {
        return getSnapCoords(currentX, currentY, false);
    }

    /**
     * Rounds x to the nearest slot boundary: 345 with 230 px slots is 1.5, rounded to 2, giving
     * 460. Y becomes 0 when the list cannot scroll or y is 0, the bottom limit when the bottom
     * edge already reaches the last row, and the nearest row otherwise. With requestData set, the
     * listener is asked for data at the snapped position.
     */
    private float[] getSnapCoords(final float currentX, final float currentY, final boolean requestData) {
        float[] result = new float[2];

        result[0] = (float) Math.ceil(Math.round(currentX / mTimeslotWidth) * mTimeslotWidth);
        if (result[0] < 0) {
            result[0] = 0;
        }

        if (mMaxY != -1 && currentY != 0) {
            // The left side is the row under the bottom edge for this y.
            if ((int)((getHeight() + currentY - mTimeslotHeight) / mChannelHeight) < mChannels.length - 1) {
                result[1] = ((float) Math.ceil(Math.round(currentY / mChannelHeight) * mChannelHeight));
            } else {
                result[1] = mMaxY - getHeight() + mTimeslotHeight;
            }
        } else {
            result[1] = 0;
        }
        if (result[1] < 0) {
            result[1] = 0;
        }


        if(requestData && mListener != null) {
            mListener.onScrollStopped(getVisibleRect(result[0], result[1]), mChannels.clone(), mHandler);
        }

        return result;
    }

    public Rect getVisibleRect(){
        return getVisibleRect(currentX, currentY);
    }

    /**
     * Builds the rectangle in grid units, not pixels: left and right are the first and last
     * visible channel indices, top and bottom the first and last visible seconds since
     * startMillis. Example: x 230, y 100, 0.128 px/s, 920 px program width, 48 px rows and 400 px
     * below the header give channels 2 to 10 and seconds 1800 to 9000.
     */
    public Rect getVisibleRect(float x, float y) {
        int firstVisibleChannelAll = Math.max((int) (y / mChannelHeight), 0);

        int lastVisibleChannelAll = mChannels.length - 1;

        if(mMaxY != -1) {
            lastVisibleChannelAll =
            Math.min(
                    (int) ((getHeight() + y - mTimeslotHeight) / mChannelHeight),
                    mChannels.length - 1);
        }

        int firstVisibleSecond = (int) (x / mSecondWidth) ;
        int lastVisibleSecond = (int) ((getWidth() + x - mChannelWidth) / mSecondWidth);

        return new Rect(firstVisibleChannelAll, firstVisibleSecond,
                lastVisibleChannelAll, lastVisibleSecond);
    }

    public EpgHandler getEpgHandler() {
        return mHandler;
    }

    /**
     * Start in pixels relative to the visible program area, floored at 0; the time is cut to whole
     * seconds before scaling.
     */
    private float getProgramStartX(long startDateTime) {
        return (float) Math.max(0, ((startDateTime - startMillis) / 1000)
                * mSecondWidth - currentX);
    }

    /**
     * End in the same units, capped at the program area width so it never reaches past the right
     * edge.
     */
    private float getProgramEndX(long endDateTime, int width) {
        return (float) Math.min(width - mChannelWidth,
                ((endDateTime - startMillis) / 1000) * mSecondWidth
                        - currentX);
    }

    /**
     * Turns a tap into a row from currentY and the header height; taps in the channel column
     * return that channel, taps in the program area ask the page for the programme on that row at
     * the tapped time.
     */
    private CommonInfo getClickedObject(float x, float y) {
        CommonInfo info = null;

        if (!(y <= mTimeslotHeight)) {
            if (x < mChannelWidth) {
                int index = (int) ((currentY + y - mTimeslotHeight) / mChannelHeight);
                if (index >= 0 && index < mChannels.length) {
                    info = mChannels[index];
                }
            } else if (mData != null) {
                // The tapped time is the left-edge time from getCurrentTime plus the tap's
                // distance into the area in whole seconds.
                long time = getCurrentTime() + (long) ((x - mChannelWidth)
                        / mSecondWidth) * 1000;
                info = mData.getProgram(
                        (int) ((currentY + y - mTimeslotHeight) / mChannelHeight), time);
            }
        }
        return info;
    }

    private TvChannel getClickedChannel(float x, float y) {
        TvChannel channel = null;
        if (!(y <= mTimeslotHeight)) {
            // The tap is below the header and currentY is never negative, so the index is zero or
            // above.
            int index = (int) (currentY + y - mTimeslotHeight) / (int) mChannelHeight;
            if (index < mChannels.length) {
                channel = mChannels[index];
            }
        }
        return channel;
    }

    /**
     * For positive percentages each color channel moves toward 255 by that share of its distance;
     * for negative ones toward 0 by that share of its value; alpha becomes opaque. Example: red 12
     * at 10% becomes 12 + 24 = 36, at -50% becomes 12 - 6 = 6.
     */
    private int lightenColor(int color, int percentage) {
        int sourceRed = Color.red(color);
        int sourceGreen = Color.green(color);
        int sourceBlue = Color.blue(color);

        int diffRed = percentage > 0 ? 255 - sourceRed : sourceRed;
        int diffGreen = percentage > 0 ? 255 - sourceGreen : sourceGreen;
        int diffBlue = percentage > 0 ? 255 - sourceBlue : sourceBlue;

        int destRed = Math.max(0, percentage * diffRed / 100 + sourceRed);
        int destGreen = Math.max(0, percentage * diffGreen / 100 + sourceGreen);
        int destBlue = Math.max(0, percentage * diffBlue / 100 + sourceBlue);

        return Color.argb(255, destRed, destGreen, destBlue);
    }

    private boolean isScrollerFinished(){
        // calling Scroller#isFinished() doesn't update the scroller; computeScrollOffset() does
        mScroller.computeScrollOffset();
        return mScroller.isFinished();
    }

    /**
     * A programme page tagged with the rectangle it covers, in channel indices and epoch seconds;
     * setEpgData compares these rectangles and mergeWith grows them.
     */
    public static class EpgData {
        /**
         * Orders by start time; it never returns 0, so programmes with equal starts are ordered by
         * argument position.
         */
        private static Comparator<TvProgram> comparator = new Comparator<TvProgram>() {
            @Override
            public int compare(TvProgram lhs, TvProgram rhs) {
                return lhs.getStartDateTime() > rhs.getStartDateTime() ? 1 : -1;
            }
        };
        private Rect mDataContainer;
        private EpgPage mData;

        /**
         * right is the start channel plus the page size, one past the last channel; top and bottom
         * are the page's epoch times in seconds cast to int.
         */
        public EpgData(EpgPage data){
            this.mData = data;
            mDataContainer = new Rect();
            int startChannel = data.getStartChannel();
            int startingSecond = (int)(data.getStartDateTime() / 1000);
            int endingSecond = (int)(data.getEndDateTime() / 1000);
            mDataContainer.left = startChannel;
            mDataContainer.right = startChannel + data.size();
            mDataContainer.top = startingSecond;
            mDataContainer.bottom = endingSecond;
        }

        public EpgData(Rect dataContainer, EpgPage data) {
            this.mDataContainer = dataContainer;
            this.mData = data;
        }

        public Rect getContainer(){
            return mDataContainer;
        }

        public EpgPage getData(){
            return mData;
        }

        /**
         * Adds the contents of the given data to this one. A null argument leaves this data unchanged.
         * @return this data
         */
        private synchronized EpgData mergeWith(EpgData data) {
            // Grows this container to the union of both rectangles and builds a fresh page over
            // it; per channel it copies this page's list and adds the other's in start order, and
            // a channel present in only one page takes that list as it is. This object is changed
            // and returned.
            if (data != null) {
                EpgPage page = data.getData();
                Rect mergingRect = data.getContainer();

                mDataContainer.left = Math.min(mDataContainer.left, mergingRect.left);
                mDataContainer.top = Math.min(mDataContainer.top, mergingRect.top);
                mDataContainer.right = Math.max(mDataContainer.right, mergingRect.right);
                mDataContainer.bottom = Math.max(mDataContainer.bottom, mergingRect.bottom);

                int startingChannel = mDataContainer.left;
                int span = mDataContainer.width();

                EpgPage newPage = new EpgPage(startingChannel,
                                              span,
                                              mDataContainer.top * 1000L);

                // Rows are looked up by absolute channel index and stored at their position
                // relative to the new start channel.
                for (int i = startingChannel; i < startingChannel + span; i++) {
                    ItvList<TvProgram> current = mData.getChannelWithIndex(i);
                    ItvList<TvProgram> merging = page.getChannelWithIndex(i);
                    ItvList<TvProgram> result = null;

                    if (current != null && merging != null) {
                        result = new ItvList<>(current);
                        result.accumulate(merging, comparator);
                    } else {
                        if (current != null) {
                            result = current;
                        } else if (merging != null) {
                            result = merging;
                        }
                    }

                    newPage.set(i - startingChannel, result);
                }

                mData = newPage;
            }
            return this;
        }
    }

    /**
     * Delivers replies to the view: an EpgData is offered to setEpgData, a Bitmap becomes the logo
     * of the channel whose hash is in what, and anything else is ignored. It is created without a
     * looper argument, so it runs on the thread that built the view.
     */
    public static class EpgHandler extends Handler {
        private EpgView mEpgView;

        private EpgHandler(EpgView epgView) {
            mEpgView = epgView;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                if (msg.obj instanceof EpgData) {
                    mEpgView.setEpgData((EpgData)msg.obj);
                } else if (msg.obj instanceof Bitmap) {
                    mEpgView.setChannelThumbnail(msg.what, (Bitmap)msg.obj);
                }
            }
        }

        /**
         * Lets the code holding the handler read the view's current visible rectangle.
         */
        public Rect getVisibleRect() {
            return mEpgView.getVisibleRect();
        }
    }
}
