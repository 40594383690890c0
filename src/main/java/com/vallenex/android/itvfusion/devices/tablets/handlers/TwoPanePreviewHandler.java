/*
 * Two-pane preview with an expandable list on the left, holding a season's episodes or an item's
 * sources, and a details pane on the right. Each fetched result passes through showDetails, which
 * builds or updates the list and then fills the right pane inside a ViewFlipper. clearDetails
 * returns that flipper to its first child while loading. The list's tag holds the item the list
 * was built for and decides how later clicks and results are handled. Clicks load the chosen item
 * through getAndShowDetailedInfo, which first asks for an unlock when the item is restricted.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.utils.ItvLog;

public class TwoPanePreviewHandler extends BasicPreviewHandler implements
ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    private static final String TAG = TwoPanePreviewHandler.class.getName();
    /**
     * Rebuilt for each new list; the code always casts it to MultipleEpisodesAdapter.
     */
    private ExpandableListAdapter mAdapter = null;

    protected TwoPanePreviewHandler(AbsPreviewHandler handler,
            CommonInfo itvObject) {
        super(handler, itvObject);
    }

    /**
     * Cancels the current fetch before any unlock prompt. selectedPosition is either empty or a
     * group and child pair; for example (2, 0) marks group 2's first child active once the new
     * fetch starts.
     */
    private void getAndShowDetailedInfo(final CommonInfo itvObject,
            final int... selectedPosition) {
        stopTaskIfRunning();
        Runnable runOnUnlock = new Runnable() {
            @Override
            public void run() {
                task = new GetDetailedInfoTask().exec(itvObject);
                if (selectedPosition != null && selectedPosition.length > 0) {
                    ((MultipleEpisodesAdapter) mAdapter).setActivatedItem(
                            selectedPosition[0], selectedPosition[1]);
                }
            }
        };
        // Restricted items pass the load to MainActivity's unlock dialog instead of running it
        // here.
        if (itvObject.isRestricted()) {
            ((MainActivity) getActivity()).showUnlockDialog(runOnUnlock);
        } else {
            runOnUnlock.run();
        }
    }

    private void showEpisodesList(TvSeason season, ExpandableListView list) {
        mAdapter = new MultipleEpisodesAdapter(mContext,
                (CommonInfo[]) season.getEpisodes());
        list.setAdapter(mAdapter);
        // The season tag tells the click handlers and showSourcesList that this list holds
        // episodes.
        list.setTag(season);
        list.setOnGroupClickListener(this);
        list.setOnChildClickListener(this);
        list.setGroupIndicator(null);
        list.setChildIndicator(null);
        // A non-empty season opens and loads its first episode. An empty season shows the season
        // itself and flips straight to the details child.
        if (season.getEpisodes().length > 0) {
            ((MultipleEpisodesAdapter) mAdapter).setLoading(0);
            list.expandGroup(0);
            getAndShowDetailedInfo((CommonInfo) season.getEpisodes()[0]);
        } else {
            super.showDetails(
                    (VideoDetails) season,
                    (FrameLayout) previewDialog
                    .findViewById(R.id.two_pane_preview_content));
            ((ViewFlipper) previewDialog
                    .findViewById(R.id.two_pane_preview_content_flipper))
                    .setDisplayedChild(1);
        }
    }

    private void showSourcesList(MultipleSources sourcedItem, ExpandableListView list) {
        CommonInfo parent = (CommonInfo) list.getTag();
        // No tag means no list was built yet, so the list shows the item's own sources, with
        // nothing activated and child clicks turned off.
        if (parent == null) {
            mAdapter = new MultipleEpisodesAdapter(mContext, sourcedItem.getSources());
            ((MultipleEpisodesAdapter) mAdapter).setActivatedItem(-1, -1);
            list.setAdapter(mAdapter);
            list.setTag(sourcedItem);
            list.setOnGroupClickListener(this);
            list.setOnChildClickListener(null);
            list.setGroupIndicator(null);
            list.setChildIndicator(null);
        } else {
            TvEpisode episode = (TvEpisode) sourcedItem;

            // Otherwise the list holds a season and the item is one of its episodes; setSources
            // yields its group, which is expanded with animation only for a non-negative index.
            int episodeIndex = ((MultipleEpisodesAdapter) mAdapter).setSources(episode);
            if (episodeIndex >= 0) {
                ItvLog.d(TAG, "found episode index " + episodeIndex);
                list.expandGroup(episodeIndex, true);
            }
        }
    }

    private void showRightPaneDetails(VideoDetails details, FrameLayout rightPane) {
        ((ViewFlipper) previewDialog.findViewById(R.id.two_pane_preview_content_flipper))
        .setDisplayedChild(1);
        // Seasons flip the pane but get no right-pane details from here.
        if (details.getType() != ItvObjectType.SEASON) {
            super.showDetails(details, rightPane);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView list, View v,
            int groupPosition, int childPosition, long id) {
        CommonInfo parent = (CommonInfo) list.getTag();
        switch (parent.getType()) {
        case SEASON:
            // In a season list, the clicked child's view tag is the item to load, and its group
            // and child positions become the activated entry.
            getAndShowDetailedInfo((CommonInfo) v.getTag(),
                    groupPosition,
                    childPosition);
            break;
        case EPISODE:
            break;
        }
        // Returning true consumes every child click, including those that trigger no action.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView list, View v,
            int groupPosition, long id) {
        CommonInfo parent = (CommonInfo) list.getTag();
        CommonInfo details = (CommonInfo) v.getTag();
        if (parent instanceof TvSeason) {
            // Clicking an already expanded group leaves expansion as it is. Clicking any other
            // group collapses every group, then marks the clicked one as loading and expands it.
            boolean anotherGroupIsExpanding = !list.isGroupExpanded(groupPosition);
            if (anotherGroupIsExpanding) {
                if (mAdapter != null) {
                    int count = mAdapter.getGroupCount();
                    for (int i = 0; i < count; i++) {
                        list.collapseGroup(i);
                    }
                }
                ((MultipleEpisodesAdapter) mAdapter).setLoading(groupPosition);
                list.expandGroup(groupPosition);
            }
        }
        ((MultipleEpisodesAdapter) mAdapter).setActivatedItem(groupPosition, -1);
        getAndShowDetailedInfo(details);
        // True tells ExpandableListView the click is handled, so the list does not toggle the
        // group itself.
        return true;
    }

    @Override
    protected void showDetails(VideoDetails details, ViewGroup frame) {
        ExpandableListView list = (ExpandableListView) frame
                .findViewById(R.id.two_pane_preview_list);
        // EPISODE, MOVIE and SHOW fall through into default, so the sources list is built or
        // updated and the right pane is then shown. SEASON only builds the episode list, and the
        // right pane is filled later by the first episode's fetch.
        switch (details.getType()) {
        case EPISODE:
        case MOVIE:
        case SHOW:
            showSourcesList((MultipleSources) details, list);
        default:
            showRightPaneDetails(details,
                    (FrameLayout) frame.findViewById(R.id.two_pane_preview_content));
            break;
        case SEASON:
            showEpisodesList((TvSeason) details, list);
            break;
        }
    }

    @Override
    protected void clearDetails(ViewGroup dialogContentView) {
        // Flips to the loading child and empties the right pane before a new fetch.
        ItvLog.d(TAG, "" + dialogContentView);
        ((ViewFlipper) dialogContentView
                .findViewById(R.id.two_pane_preview_content_flipper))
                .setDisplayedChild(0);
        ((FrameLayout) dialogContentView
                .findViewById(R.id.two_pane_preview_content))
                .removeAllViews();
    }

    @Override
    protected int getDialogContentLayoutResource() {
        return R.layout.two_pane_preview;
    }

    @Override
    protected FrameLayout.LayoutParams getDialogLayoutParams() {
        // Uses a wider width dimension than the single-pane preview but the same height dimension.
        return new FrameLayout.LayoutParams(
                (int) mContext.getResources().getDimension(R.dimen.two_pane_preview_width),
                (int) mContext.getResources().getDimension(R.dimen.preview_height));
    }

}
