package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

/**
 * Base adapter presenting items in a RecyclerView
 */
public abstract class RecyclerAdapter<T extends CommonInfo> extends RecyclerView.Adapter<RecyclerAdapter.RecyclerVH> implements View.OnClickListener {
    private static final String TAG = RecyclerAdapter.class.getSimpleName();
    private RecyclerView recycler;
    private AdapterView.OnItemClickListener mClickListener;
    private OnDataPresentedListener mDataListener;
    private int lastNotifiedPresentedItem = -1;

    protected final String mRestricted;

    protected int posterWidth;
    protected int posterHeight;

    public RecyclerAdapter(Context ctx) {
        final Resources resources = ctx.getResources();
        posterWidth = resources.getDimensionPixelSize(R.dimen.poster_width);
        posterHeight = resources.getDimensionPixelSize(R.dimen.poster_height);
        mRestricted = resources.getString(R.string.restricted);
    }

    @Override
    public RecyclerVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is saved so that onDataPresented can be given the RecyclerView.
        recycler = (RecyclerView) parent;
        // viewType is used as the layout resource id, so getItemViewType in subclasses must return
        // layout ids.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return createViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerVH holder, int position) {
        T item = getItem(position);
        // The tag is set before presentItem, so clicks map to this position even if presenting
        // fails.
        holder.setTag(item, position);
        try {
            holder.presentItem(item);
            // Fires only when a position beyond any earlier one is first bound. Scrolling back or
            // rebinding never notifies again until a higher position appears.
            if ((mDataListener != null) && (position > lastNotifiedPresentedItem)) {
                lastNotifiedPresentedItem = position;
                mDataListener.onDataPresented(recycler, holder.view, position, getItemCount());
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (Resources.NotFoundException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * append items to the list.
     *
     * @param items the list of items to append
     */
    public abstract void addAll(List<T> items);

    /**
     * Creates a view holder based on the view it receives.
     *
     * @param view     the view to create a view holder for
     * @param viewType the layout resource the view was inflated from
     * @return a new view holder created to hold the given view
     */
    public abstract RecyclerVH createViewHolder(View view, int viewType);

    /**
     * Same as {@code ListView} {@code getItem}
     *
     * @param position the index to look at
     * @return the item that corresponds to the given index
     */
    public abstract T getItem(int position);

    /**
     * Register a callback to be invoked when an item in this RecyclerView has
     * been clicked.
     *
     * @param listener The callback that will be invoked.
     */
    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mClickListener = listener;
    }

    public final void setOnDataPresentedListener(OnDataPresentedListener listener) {
        mDataListener = listener;
    }

    @Override
    public final void onClick(View view) {
        if (mClickListener != null) {
            // The AdapterView argument is always null and the id is always 0. The position comes
            // from the R.id.index tag written in setTag.
            mClickListener.onItemClick(null, view, (Integer) view.getTag(R.id.index), 0);
        }
    }

    /**
     * Interface definition for a callback to be invoked when an item data was presented
     */
    public interface OnDataPresentedListener {
        /**
         * Will be called when an item beyond the last notified position is presented
         *
         * @param recyclerView parent
         * @param itemView current item view
         * @param itemPosition item position (count from 0)
         * @param baseCount total items count
         */
        void onDataPresented(RecyclerView recyclerView, View itemView, int itemPosition, int baseCount);
    }


    public abstract class RecyclerVH<U> extends RecyclerView.ViewHolder {
        protected final View view;

        public RecyclerVH(View view) {
            super(view);
            this.view = view;
            // Every holder reports clicks to the adapter, which then forwards them to the item
            // click listener.
            view.setOnClickListener(RecyclerAdapter.this);
        }

        protected void setTag(Object object, int index) {
            view.setTag(object);
            view.setTag(R.id.index, index);
        }

        public abstract void presentItem(U item) throws InstantiationException;
    }


    public static class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        public HorizontalDividerItemDecoration(Drawable divider) {
            // mutate keeps setBounds from affecting other users of the same drawable's shared
            // state.
            this.divider = divider.mutate();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int height = divider.getIntrinsicHeight();
            // Draws one divider fewer than there are visible children, so no divider appears below
            // the last visible child.
            for (int i = 0, dividersCount = parent.getChildCount() - 1; i < dividersCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts just below the child's bottom margin, and its height is the
                // drawable's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + height;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
