/*
 * Turns taps, swipes and double taps on a touchpad, plus clicks on color, playback, interface and
 * number-pad buttons, into RCListener.Keys events sent to one registered listener. After
 * inflation, onFinishInflate looks up the child views and wires each button to a shared click
 * dispatcher and the touchpad to a GestureDetector. That detector is built in onAttachedToWindow,
 * together with a one-shot pre-draw hook that resizes the touchpad to a square and spreads the
 * button rows across its width once real sizes exist. The touchpad and keypad share one slot, and
 * the keyboard button swaps which of them is visible.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;

/**
 * Provides a layout that will organize the various remote controls
 * to the end user.
 */
public class RemoteControlLayout extends RelativeLayout implements VisibilitySwitcher {

    /**
     * Interface definition for a callback to be invoked when a remote control button is pressed.
     */
    public interface RCListener {
        /**
         * Indicates which key was pressed
         */
        enum Keys {
            UP,
            DOWN,
            LEFT,
            RIGHT,
            VOLUME_UP,
            VOLUME_DOWN,
            PG_UP,
            PG_DOWN,
            GREEN,
            YELLOW,
            RED,
            BLUE,
            CH_SWITCH,
            MUTE,
            REC,
            STOP,
            MENU,
            EPG,
            EXIT,
            KEYBOARD,
            SCROLL_UP,
            SCROLL_DOWN,
            SCROLL_LEFT,
            SCROLL_RIGHT,
            LONG_PRESS,
            DOUBLE_TAP,
            PINCH_OUT,
            PINCH_IN,
            CENTER,
            KEY_ZERO,
            KEY_ONE,
            KEY_TWO,
            KEY_THREE,
            KEY_FOUR,
            KEY_FIVE,
            KEY_SIX,
            KEY_SEVEN,
            KEY_EIGHT,
            KEY_NINE,
            KEY_ENTER,
            KEY_DELETE }

        /**
         * Called when one of the remote control buttons is pressed down.
         *
         * @param key the key that was pressed.
         */
        void onRCKeyPressed(Keys key);
    }

    private static final String TAG = RemoteControlLayout.class.getSimpleName();

    /**
     * Receives every key event from both the click dispatcher and the gesture listener; it is
     * called without a null check, so setRCLister must run before the user can touch anything.
     */
    private RCListener listener;
    private GestureDetector navigationDetector;
    /**
     * Set true by onDown at the start of each gesture and cleared once a swipe has fired, so one
     * continuous drag yields at most one scroll key however many onScroll callbacks follow.
     */
    private boolean isNewAction = false;

    // all control items
    private ImageView colorRed;
    private ImageView colorBlue;
    private ImageView colorGreen;
    private ImageView colorYellow;
    private View controlMenu;
    private View controlExit;
    private View controlEpg;
    private View controlKeyboard;
    private View controlSwitch;
    private View controlMute;
    private View controlRec;
    private View controlStop;

    // two main helpers
    private View keypad;
    private View touchpad;

    //Control sections
    private View colorControls;
    private View playbackControls;
    private View interfaceControls;

    /**
     * Shared by every button: it maps the clicked view's id to a key and forwards it; the keyboard
     * button is the one id that sends no key and instead swaps touchpad and keypad.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            if (id == R.id.color_red)
                listener.onRCKeyPressed(RCListener.Keys.RED);
            else if (id == R.id.color_blue)
                listener.onRCKeyPressed(RCListener.Keys.BLUE);
            else if (id == R.id.color_green)
                listener.onRCKeyPressed(RCListener.Keys.GREEN);
            else if (id == R.id.color_yellow)
                listener.onRCKeyPressed(RCListener.Keys.YELLOW);
            else if (id == R.id.control_channel_switch)
                listener.onRCKeyPressed(RCListener.Keys.CH_SWITCH);
            else if (id == R.id.control_mute)
                listener.onRCKeyPressed(RCListener.Keys.MUTE);
            else if (id == R.id.control_rec)
                listener.onRCKeyPressed(RCListener.Keys.REC);
            else if (id == R.id.control_stop)
                listener.onRCKeyPressed(RCListener.Keys.STOP);
            else if (id == R.id.control_menu)
                listener.onRCKeyPressed(RCListener.Keys.MENU);
            else if (id == R.id.control_epg)
                listener.onRCKeyPressed(RCListener.Keys.EPG);
            else if (id == R.id.control_exit)
                listener.onRCKeyPressed(RCListener.Keys.EXIT);
            else if (id == R.id.control_keyboard) {
                // change the navigation
                v.setActivated(!v.isActivated());
                // Toggling the activated state first lets the button's drawable reflect which pad
                // is now showing.
                showNext();
            }
            else if (id == R.id.pad_one)
                listener.onRCKeyPressed(RCListener.Keys.KEY_ONE);
            else if (id == R.id.pad_two)
                listener.onRCKeyPressed(RCListener.Keys.KEY_TWO);
            else if (id == R.id.pad_three)
                listener.onRCKeyPressed(RCListener.Keys.KEY_THREE);
            else if (id == R.id.pad_four)
                listener.onRCKeyPressed(RCListener.Keys.KEY_FOUR);
            else if (id == R.id.pad_five)
                listener.onRCKeyPressed(RCListener.Keys.KEY_FIVE);
            else if (id == R.id.pad_six)
                listener.onRCKeyPressed(RCListener.Keys.KEY_SIX);
            else if (id == R.id.pad_seven)
                listener.onRCKeyPressed(RCListener.Keys.KEY_SEVEN);
            else if (id == R.id.pad_eight)
                listener.onRCKeyPressed(RCListener.Keys.KEY_EIGHT);
            else if (id == R.id.pad_nine)
                listener.onRCKeyPressed(RCListener.Keys.KEY_NINE);
            else if (id == R.id.pad_ok)
                listener.onRCKeyPressed(RCListener.Keys.KEY_ENTER);
            else if (id == R.id.pad_zero)
                listener.onRCKeyPressed(RCListener.Keys.KEY_ZERO);
            else if (id == R.id.pad_delete)
                listener.onRCKeyPressed(RCListener.Keys.KEY_DELETE);
        }
    };

    /**
     * Splits the touchpad into a 3x3 grid and turns gestures into keys: single taps hit any cell,
     * swipes become scroll keys, and double taps press only the two volume cells or the centre.
     */
    private GestureDetector.SimpleOnGestureListener navigationListener = new GestureDetector.SimpleOnGestureListener() {

        // Distances are compared against MotionEvent coordinates, so these thresholds are in
        // pixels.
        private static final int SWIPE_MIN_Y_DISTANCE = 50;
        private static final int SWIPE_MIN_X_DISTANCE = 50;
        private static final int SWIPE_MAX_OFF_PATH = 100;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A null zone list means every one of the nine cells is accepted.
            return tap(e, (int[])null);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            float dX = e2.getX() - e1.getX();
            // Y is reversed (start minus end) so that moving the finger upward gives a positive dY
            // and maps to SCROLL_UP.
            float dY = e1.getY() - e2.getY();

            boolean handled = false;

            // A swipe counts as horizontal when it moves at least 50 px sideways while drifting
            // under 100 px vertically; e.g. dragging from (100,200) to (180,210) gives dX=80,
            // dY=-10 and sends SCROLL_RIGHT. A diagonal such as dX=120, dY=120 fails both branches
            // and sends nothing.
            if (Math.abs(dY) < SWIPE_MAX_OFF_PATH && Math.abs(dX) >= SWIPE_MIN_X_DISTANCE
                    && isNewAction) {

                // horizontal swipe
                if (dX > 0)
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_RIGHT);
                else
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_LEFT);

                handled = true;
                isNewAction = false;
            } else if (Math.abs(dX) < SWIPE_MAX_OFF_PATH && Math.abs(dY) >= SWIPE_MIN_Y_DISTANCE && isNewAction) {
                // vertical swipe
                if (dY > 0)
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_UP);
                else
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_DOWN);

                handled = true;
                isNewAction = false;
            }

            return handled;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Restricted to zones 0 and 2, the top-left and bottom-left cells, so it can only
            // repeat volume up or down.
            tap(e, 0, 2);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            int x = (int)e.getX();
            int y = (int)e.getY();

            // A double tap on a volume cell is treated as a second volume press; elsewhere the
            // grid is recomputed below to test for the centre.
            boolean handled = tap(e, 0, 2);

            if (!handled) {
                // obtain the size info, so we can correctly
                // divide in three sections
                int width = touchpad.getWidth();
                int height = touchpad.getHeight();

                // determine the zone size without tolerance
                int w = width / 3;
                int h = height / 3;

                // from the x/y coordinates, determine where has been the touch
                int col = x / w;
                int line = y / h;

                if (col * 3 + line == 4) {
                    listener.onRCKeyPressed(RCListener.Keys.DOUBLE_TAP);
                }
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true is needed for the detector to keep delivering the rest of the
            // gesture; this is also the point where a new swipe is re-armed.
            isNewAction = true;
            return true;
        }

        private boolean tap(MotionEvent e, int... zones) {
            int x = (int)e.getX();
            int y = (int)e.getY();

            // obtain the size info, so we can correctly
            // divide in three sections
            int width = touchpad.getWidth();
            int height = touchpad.getHeight();

            // determine the zone size without tolerance
            int w = width / 3;
            int h = height / 3;

            // from the x/y coordinates, determine where has been the touch
            int col = x / w;
            int line = y / h;

            int touchedZone = col * 3 + line;
            boolean handled = false;

            // Returns true only when a key was sent, which is how onDoubleTap knows whether to
            // fall back to its centre check.
            if (zones == null || Arrays.binarySearch(zones, touchedZone) >= 0) {

                switch (touchedZone) {
                    case 0: // top left
                        listener.onRCKeyPressed(RCListener.Keys.VOLUME_UP);
                        break;
                    case 1: // center left
                        listener.onRCKeyPressed(RCListener.Keys.LEFT);
                        break;
                    case 2: // bottom left
                        listener.onRCKeyPressed(RCListener.Keys.VOLUME_DOWN);
                        break;
                    case 3: // top middle
                        listener.onRCKeyPressed(RCListener.Keys.UP);
                        break;
                    case 4: // center
                        listener.onRCKeyPressed(RCListener.Keys.CENTER);
                        break;
                    case 5: // bottom middle
                        listener.onRCKeyPressed(RCListener.Keys.DOWN);
                        break;
                    case 6: // top right
                        listener.onRCKeyPressed(RCListener.Keys.PG_UP);
                        break;
                    case 7: // center right
                        listener.onRCKeyPressed(RCListener.Keys.RIGHT);
                        break;
                    case 8: // bottom right
                        listener.onRCKeyPressed(RCListener.Keys.PG_DOWN);
                        break;
                }

                handled = true;
            }

            return handled;
        }
    };

    public RemoteControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, each time creating a new detector and registering another pre-draw
        // hook.
        initRemoteControlLayout(getContext());
    }

    /**
     * Initializes the touch detector and sets the layout changes
     * listener.
     *
     * @param context the context that the layout lives in.
     */
    private void initRemoteControlLayout(Context context) {
        navigationDetector = new GestureDetector(context, navigationListener);
        // With long press disabled, holding a finger down never triggers onLongPress.
        navigationDetector.setIsLongpressEnabled(false);

        // align the controls once, right before the first draw
        ViewTreeObserver vto = getViewTreeObserver();

        // Passing a fresh exception makes the log entry carry the current call stack, showing
        // which path attached the view.
        Log.d(TAG, "************** adding listener to " + vto.hashCode(), new RuntimeException());
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                boolean readyToDraw = true;// todo: determine under which condition we are safe for drawing

                boolean proceedWithDraw = true;
                if(readyToDraw)
                {
                    ViewTreeObserver vto = getViewTreeObserver();
                    ItvLog.d(TAG, "************** removing listener from " + vto.hashCode());
                    // The hook removes itself on its first call, so alignment happens once per
                    // registration; it is fetched again because the observer captured at
                    // registration may no longer be the live one.
                    vto.removeOnPreDrawListener(this);
                    // Returning false cancels this draw pass, so the first frame is drawn only
                    // after the new layout params have been applied.
                    proceedWithDraw = false;

                    // align the views
                    alignRemoteControls();
                }


                // Pre-draw runs after layout, so the touchpad and row sizes read in
                // alignRemoteControls are real measured values rather than zero.
                return proceedWithDraw;
            }
        });
    }

    /**
     * Resizes the controls to such a degree that they become visible
     * and usable.
     */
    @SuppressWarnings("deprecation")
    private void alignRemoteControls() {

        // the pad/keyboard is in the middle. we just need to reduce the size based
        // on the minimum dimension

        int w = touchpad.getWidth();
        int h = touchpad.getHeight();

        ItvLog.d(TAG, "touchpad dimensions: " + touchpad.getWidth() + "x" + touchpad.getHeight());
        ItvLog.d(TAG, "keypad dimensions: " + keypad.getWidth() + "x" + keypad.getHeight());

        // Uses the smaller side as the square edge; e.g. a 600x800 touchpad becomes 600x600, and
        // since h > w the extra 200 px is split by giving a 100 px bottom margin.
        int square = Math.min(w, h);
        // we want to make it square
        RelativeLayout.LayoutParams squareParams = new RelativeLayout.LayoutParams(square, square);
        squareParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // we also need to set the correct height, to not overlap the controls below
        squareParams.addRule(RelativeLayout.ABOVE, R.id.color_controls);
        // and if needed let's reduce the insets, to correctly layout the controls
        if (h > w)
            squareParams.bottomMargin = (h - w) / 2;

        // set the layout to the pad/navigation control
        touchpad.setLayoutParams(squareParams);

        // Each button row is fitted to the square's width so the rows line up with the pad's
        // edges.
        setButtonLayoutParams(square, (ViewGroup) colorControls);
        setButtonLayoutParams(square, (ViewGroup) playbackControls);
        setButtonLayoutParams(square, (ViewGroup) interfaceControls);
    }

    /**
     * Sizes the children of a row to the row's current height and spaces them to fill totalWidth
     * exactly. The first child must be an ImageView with a drawable, whose aspect ratio is applied
     * to every button, and the row needs at least two children because the gap divides by
     * childCount - 1.
     */
    private void setButtonLayoutParams(int totalWidth, final ViewGroup viewGroup) {
        // and obtain channel buttons, preserving ratios
        int controlButtonHeight = viewGroup.getHeight();

        ImageView template = (ImageView) viewGroup.getChildAt(0);
        float ratio = (float) template.getDrawable().getIntrinsicWidth()
                / template.getDrawable().getIntrinsicHeight();

        int childCount = viewGroup.getChildCount();
        int maxTabWidth = totalWidth / childCount;
        int tabWidth;

        int desiredWidth = (int) (controlButtonHeight * ratio);

        // Buttons keep their drawable ratio unless that would overflow their share; e.g. width
        // 600, four children, height 80, drawable 120x80 gives desired 120, max 150, so each is
        // 120 wide.
        tabWidth = Math.min(desiredWidth, maxTabWidth);

        // Continuing the example, the leftover (600 - 4 * 120) / 3 = 40 px becomes the gap after
        // each of the first three buttons, so 480 + 120 fills the 600 px exactly.
        int deltaMargin = (totalWidth - childCount * tabWidth)
                / (childCount - 1);
        android.widget.LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                tabWidth, controlButtonHeight);
        // The same params object is shared by all but the last child, which is fine because none
        // of them is changed afterwards.
        buttonParams.rightMargin = deltaMargin;

        for (int i = 0; i < childCount - 1; i++) {
            viewGroup.getChildAt(i).setLayoutParams(buttonParams);
        }

        // the last child gets its own params, with no right margin
        buttonParams = new LinearLayout.LayoutParams(tabWidth, controlButtonHeight);
        viewGroup.getChildAt(childCount - 1).setLayoutParams(
                buttonParams);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void hide() {
        // GONE removes the layout from its parent's layout pass as well as hiding it, unlike the
        // INVISIBLE used when swapping pads.
        setVisibility(GONE);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs once the XML children exist; these lookups and casts require every listed id to be
        // present in the inflated layout.
        colorRed = (ImageView) findViewById(R.id.color_red);
        colorBlue = (ImageView) findViewById(R.id.color_blue);
        colorGreen = (ImageView) findViewById(R.id.color_green);
        colorYellow = (ImageView) findViewById(R.id.color_yellow);
        colorRed.setOnClickListener(clickListener);
        colorBlue.setOnClickListener(clickListener);
        colorGreen.setOnClickListener(clickListener);
        colorYellow.setOnClickListener(clickListener);

        controlMenu = findViewById(R.id.control_menu);
        controlEpg = findViewById(R.id.control_epg);
        controlExit = findViewById(R.id.control_exit);
        controlKeyboard = findViewById(R.id.control_keyboard);
        controlMenu.setOnClickListener(clickListener);
        controlEpg.setOnClickListener(clickListener);
        controlExit.setOnClickListener(clickListener);
        controlKeyboard.setOnClickListener(clickListener);

        controlSwitch = findViewById(R.id.control_channel_switch);
        controlMute = findViewById(R.id.control_mute);
        controlRec = findViewById(R.id.control_rec);
        controlStop = findViewById(R.id.control_stop);
        controlSwitch.setOnClickListener(clickListener);
        controlMute.setOnClickListener(clickListener);
        controlRec.setOnClickListener(clickListener);
        controlStop.setOnClickListener(clickListener);

        findViewById(R.id.pad_one).setOnClickListener(clickListener);
        findViewById(R.id.pad_two).setOnClickListener(clickListener);
        findViewById(R.id.pad_three).setOnClickListener(clickListener);
        findViewById(R.id.pad_four).setOnClickListener(clickListener);
        findViewById(R.id.pad_five).setOnClickListener(clickListener);
        findViewById(R.id.pad_six).setOnClickListener(clickListener);
        findViewById(R.id.pad_seven).setOnClickListener(clickListener);
        findViewById(R.id.pad_eight).setOnClickListener(clickListener);
        findViewById(R.id.pad_nine).setOnClickListener(clickListener);
        findViewById(R.id.pad_ok).setOnClickListener(clickListener);
        findViewById(R.id.pad_zero).setOnClickListener(clickListener);
        findViewById(R.id.pad_delete).setOnClickListener(clickListener);

        // Starts the keyboard toggle inactive, matching the touchpad being the visible pad.
        findViewById(R.id.control_keyboard).setActivated(false);

        keypad = findViewById(R.id.keyboard);
        // Making the keypad clickable lets it consume touches on its background instead of passing
        // them to the views behind.
        keypad.setClickable(true);

        touchpad = findViewById(R.id.navigation);
        touchpad.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // All touchpad input goes straight to the gesture detector, so navigationDetector
                // must have been created in onAttachedToWindow before the first touch arrives.
                return navigationDetector.onTouchEvent(event);
            }
        });

        colorControls = findViewById(R.id.color_controls);
        playbackControls = findViewById(R.id.playback_controls);
        interfaceControls = findViewById(R.id.interface_controls);

        // consume all touches on the layout itself
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Sets the listener that will be notified when a pad
     * button is touched.
     *
     * @param lister the object to notify about the touched keys.
     */
    public void setRCLister(RCListener lister) {
        this.listener = lister;
    }

    /**
     * Swaps the two pads with INVISIBLE rather than GONE so the hidden one keeps its space and the
     * sizes set by alignRemoteControls stay in place.
     */
    private void showNext() {
        final int visibility = touchpad.getVisibility();

        if (visibility == VISIBLE) {
            touchpad.setVisibility(INVISIBLE);
            keypad.setVisibility(VISIBLE);
        } else {
            keypad.setVisibility(INVISIBLE);
            touchpad.setVisibility (VISIBLE);
        }

        ItvLog.d(TAG, "touchpad dimensions: " + touchpad.getWidth() + "x" + touchpad.getHeight());
        ItvLog.d(TAG, "keypad dimensions: " + keypad.getWidth() + "x" + keypad.getHeight());
    }
}
