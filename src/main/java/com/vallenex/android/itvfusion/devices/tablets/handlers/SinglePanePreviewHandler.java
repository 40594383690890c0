/*
 * Single-pane preview that present uses for schedules, assets, bundles and recordings. It supplies
 * only the content layout and the popup size, and leaves detail display to BasicPreviewHandler.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.widget.FrameLayout;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;

public class SinglePanePreviewHandler extends BasicPreviewHandler {

    protected SinglePanePreviewHandler(AbsPreviewHandler handler,
            CommonInfo itvObject) {
        super(handler, itvObject);
    }

    @Override
    protected int getDialogContentLayoutResource() {
        return R.layout.single_pane_preview;
    }

    @Override
    protected FrameLayout.LayoutParams getDialogLayoutParams() {
        // getDimension returns float pixels, and the casts truncate them.
        return new FrameLayout.LayoutParams(
                (int) mContext.getResources().getDimension(R.dimen.preview_width),
                (int) mContext.getResources().getDimension(R.dimen.preview_height));
    }

}
