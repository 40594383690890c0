/*
 * A popup that lists groups of radio-button options, each group under a title, inside a vertical
 * scroll area. Each add call appends one group, and the owner learns which option was picked
 * through a callback carrying the group id and the option index. The displayed flag tracks the
 * popup's state only through the showAtLocation and dismiss overrides.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;

public class MediaStreamSelector extends PopupWindow implements CompoundButton.OnCheckedChangeListener {

    private Context mContext;
    private LinearLayout mContentLayout;
    private OnItemSelectionChangedListener mListener;
    /**
     * Read as an ARGB colour, Integer.MIN_VALUE is 0x80000000, a half-transparent black used as
     * the scroll area's background.
     */
    private int backgroundColor = Integer.MIN_VALUE;
    /**
     * Only the showAtLocation and dismiss overrides below change this flag.
     */
    private boolean displayed = false;

    public MediaStreamSelector(Context aContext) {
        super(aContext);
        initializeMediaStreamSelector(aContext);
    }

    public MediaStreamSelector(Context aContext, AttributeSet aAttr) {
        super(aContext, aAttr);
        initializeMediaStreamSelector(aContext);
    }

    public MediaStreamSelector(Context aContext, AttributeSet aAttr, int aDefStyle) {
        super(aContext, aAttr, aDefStyle);
        initializeMediaStreamSelector(aContext);
    }

    /**
     * Builds the fixed frame: a ScrollView holding a vertical LinearLayout, which add fills and
     * clearAll empties.
     */
    private final void initializeMediaStreamSelector(Context aContext) {
        mContext = aContext;

        final ScrollView scroller = new ScrollView(aContext);
        scroller.setBackgroundColor(backgroundColor);
        mContentLayout = new LinearLayout(aContext);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(mContentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scroller);

        // An empty drawable gives the popup a non-null background, and outside touches are not
        // delivered to it.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(false);
    }

    /**
     * Removes every title and group; the listener stays registered.
     */
    public void clearAll() {
        mContentLayout.removeAllViews();
    }

    /**
     * aTitle is a string resource. Each button carries its group id and position as tags, so the
     * callback can report the pair without looking anything up.
     */
    public void add(int aTitle, int aGroupId, int aPreselectedOption, String... aOptions) {
        // adding the title at its position
        TextView title = new TextView(mContext);
        title.setText(aTitle);
        mContentLayout.addView(title);

        RadioGroup radioGroup = new RadioGroup(mContext);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        // Stays -1 when aPreselectedOption is outside the options, and check(-1) then leaves the
        // group with nothing selected.
        int preSelectedId = -1;
        for (int i = 0; i < aOptions.length; i++) {
            RadioButton radioButton = new RadioButton(mContext);
            radioButton.setText(aOptions[i]);
            radioButton.setTag(R.id.group_id, aGroupId);
            radioButton.setTag(R.id.item_id, i);
            // The id comes from the option text's hash plus its index. For options "A" and "B" the
            // hashes are 65 and 66, giving ids 65 and 67.
            int buttonId = Math.abs(aOptions[i].hashCode()) + i;
            radioButton.setId(buttonId);
            if (i == aPreselectedOption)
                preSelectedId = buttonId;

            // Attached before check is called below, so a preselection already fires
            // onCheckedChanged and notifies any listener registered at that time.
            radioButton.setOnCheckedChangeListener(this);
            radioGroup.addView(radioButton);
        }
        mContentLayout.addView(radioGroup);
        // Runs after the buttons have been added to the group, so the id is found among them.
        radioGroup.check(preSelectedId);
    }

    public void setOnItemSelectionChangedListener(OnItemSelectionChangedListener aListener) {
        mListener = aListener;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.PopupWindow#dismiss()
     */
    @Override
    public void dismiss() {
        displayed = false;
        super.dismiss();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.PopupWindow#showAtLocation(android.view.View, int, int, int)
     */
    @Override
    public void showAtLocation(View aParent, int aGravity, int aX, int aY) {
        displayed = true;
        super.showAtLocation(aParent, aGravity, aX, aY);
    }

    @Override
    public void onCheckedChanged(CompoundButton aSrcButton, boolean aChecked) {
        // The button losing its check also fires this method; ignoring unchecked events gives one
        // callback per selection change.
        if (aChecked) {
            // Tags set in add; the casts assume every button wired to this listener came from add.
            int groupId = (Integer) aSrcButton.getTag(R.id.group_id);
            int itemId = (Integer) aSrcButton.getTag(R.id.item_id);
            if (mListener != null)
                mListener.onItemSelectionChanged(groupId, itemId);
        }
    }

    public interface OnItemSelectionChangedListener {
        public void onItemSelectionChanged(int aGroupId, int aItemId);
    }
}
