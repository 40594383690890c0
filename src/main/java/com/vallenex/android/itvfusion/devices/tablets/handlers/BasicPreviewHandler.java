/*
 * Builds the preview popup for a TV program, a recording or a VOD item: it inflates a content
 * layout, fills its text slots from mInfoProvider and adds a row of action buttons chosen by the
 * item's type. Each button carries its payload in keyed view tags (detailed_object,
 * playback_object, playback_position, rec_dest), and the shared onClick reads those tags to start
 * playback, start a purchase or select a DVR. The record toggle drives the popup_switcher
 * ViewFlipper in previewDialog: page 0 shows details, 1 the DVR and record-type choice, 2 the
 * existing schedules and 3 a yes/no confirmation. The Record, UnRecord and Purchase tasks call the
 * recordings or VOD data manager in doInBackground and then refresh the record icon, the flipper
 * page and the progress overlay. Most recording steps do nothing when previewDialog is null.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecSchedulesAdapter;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the play, resume, restart, trailer and rent buttons and for
 * the DVR items, and as the checked-change listener for the record toggle, so every action is
 * routed through onClick or onCheckedChanged below.
 */
public class BasicPreviewHandler extends AbsPreviewHandler implements OnClickListener, OnCheckedChangeListener {

    /**
     * Log tag passed to every ItvLog call in this class and its inner tasks.
     */
    private static final String TAG = BasicPreviewHandler.class.getSimpleName();

    public BasicPreviewHandler(MinervaActivity context) {
        super(context);
    }

    protected BasicPreviewHandler(AbsPreviewHandler handler, CommonInfo itvObject) {
        super(handler, itvObject);
    }

    /**
     * The content view is inflated before displayDetails runs, because displayDetails finds every
     * slot by id inside that view.
     */
    @Override
    protected void showDetails(VideoDetails details, ViewGroup parent) {
        final View view = getContentView(details, parent);
        displayDetails(details, view);
    }

    /**
     * This handler supplies no dialog content layout resource of its own; it returns 0 here and
     * null for the layout params below.
     */
    @Override
    protected int getDialogContentLayoutResource() {
        return 0;
    }

    @Override
    protected LayoutParams getDialogLayoutParams() {
        return null;
    }

    /**
     * Nothing is reset here; the content is rebuilt by showDetails each time.
     */
    @Override
    protected void clearDetails(ViewGroup contentView) {
    }

    /**
     * Decides whether a purchase needs confirmation first. An item that is not technically
     * playable and is neither free nor purchased gets a video_not_hls prompt, and OK then leads to
     * the PIN dialog or straight to Purchase. Any other item skips that prompt. Example: a paid,
     * playable item with a PIN-required account goes directly to showPinPurchaseDialog.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void purchaseAndPlay(final Purchasable details) {
        ItvLog.d(TAG, "purchaseAndPlay called for " + ((CommonInfo) details).getTitle());
        // All three conditions must hold for the prompt; a free or already purchased item never
        // sees it, even when it is not technically playable.
        if (!isTechnicallyPlayable((Playable) details) && !details.isFree() && !details.isPurchased()) {
            //this is not HLS, so we need to check if
            //user wants to purchase this item

            AlertDialog.Builder dialogBuilder = new Builder(mContext);

            dialogBuilder.setMessage(R.string.video_not_hls);
            dialogBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The PIN requirement is checked only after the user has accepted the
                            // prompt.
                            if (SessionDataManager.getInstance().isPinRequired()) {
                                showPinPurchaseDialog(details);
                            } else {
                                new Purchase().exec(details);
                            }
                            // The prompt is dismissed after the PIN dialog or the Purchase task
                            // has been started.
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            dialogBuilder.show();
        } else {
            // Free items skip the PIN even when the account requires one.
            if (SessionDataManager.getInstance().isPinRequired() && !details.isFree()) {
                showPinPurchaseDialog(details);
            } else {
                new Purchase().exec(details);
            }
        }
    }

    /**
     * Asks for the account PIN before purchasing. The OK and Cancel buttons get null listeners,
     * and the real OK handler is attached in onShow, because AlertDialog buttons only exist after
     * the dialog is shown. Setting the handler on the Button view itself replaces the dialog's
     * automatic dismissal, so a wrong PIN leaves the dialog open for another attempt.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void showPinPurchaseDialog(final Purchasable asset) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.confirm_purchase);
        final EditText edit = new EditText(mContext);
        // Password variation masks the typed characters.
        edit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        edit.setHint(R.string.pin_hint);
        builder.setView(edit);

        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The asset travels on the button's tag and is read back from the clicked view in
                // onClick.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(asset);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String enteredPin = edit.getEditableText().toString();
                        // Exact string comparison against the current account's PIN.
                        boolean pinIsRight = enteredPin.equals(SessionDataManager.getInstance().getCurrentAccount().getPIN());
                        if (pinIsRight) {
                            new Purchase().exec((ItvVodAssetObject) view.getTag());
                            dialog.dismiss();
                        } else {
                            // On a wrong PIN the field is cleared and its hint changed to the
                            // wrong_pin text, and the dialog stays open.
                            edit.setHint(R.string.wrong_pin);
                            edit.setText("");
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Gets call status for provided programs id, and changes icon accordingly
     */
    private Task setRecordButtonStatus(TvProgram program) throws InstantiationException {
        // Passing null makes the overload below look up details_record_btn in previewDialog.
        return setRecordButtonStatus(null, program);
    }

    /**
     * Set Recording status on button according to selected TvProgram
     *
     * @param buttonToSet - optional button, if null, default will be assumed
     */
    private Task setRecordButtonStatus(ToggleButton buttonToSet, TvProgram program)
            throws InstantiationException {
        // Returns the program's scheduled state, or null when previewDialog is null,
        // RecordingsDataManager is not instantiated or program is null. Callers compare the result
        // with UNSCHEDULED only, so null is handled like a scheduled state.
        Task recState = null;

        if (previewDialog != null) {
            ToggleButton button = buttonToSet;
            // Icon used when no state is found and for UNSCHEDULED.
            int recIconResourceId = R.drawable.rec_btn;

            // When no button is passed, the record toggle inside previewDialog is used.
            if (button == null) {
                button = (ToggleButton) previewDialog.findViewById(R.id.details_record_btn);
            }

            (button).setText("");
            (button).setTextOn("");
            (button).setTextOff("");

            // Without an instantiated RecordingsDataManager the button is disabled; for the toggle
            // built in getRecordButton this also hides it, because its setEnabled override sets
            // visibility.
            if (ItvFusionApp.isInstantiated(RecordingsDataManager.class)) {
                if (program != null) {
                    // Find what is Status for this task
                    recState = ItvFusionApp.getInstance(RecordingsDataManager.class).getScheduledState(program);
                    // Each state maps to one icon; enabled and disabled variants of single and
                    // series share an icon.
                    switch (recState) {
                        case UNSCHEDULED:
                            recIconResourceId = R.drawable.rec_btn;
                            // The toggle is unchecked only while the details page (child 0) is
                            // showing; on the recording pages it stays checked because it stands
                            // for the expanded panel.
                            if (((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).getDisplayedChild() == 0) {
                                button.setChecked(false);
                            }
                            break;

                        case SINGLE_RECORDING:
                        case SINGLE_RECORDING_DISABLED:
                            recIconResourceId = R.drawable.rec_single_btn;
                            break;
                        case SERIES_RECORDING:
                        case SERIES_RECORDING_DISABLED:
                            recIconResourceId = R.drawable.rec_series_btn;
                            break;
                        case CONFLICTING_RECORDING:
                            recIconResourceId = R.drawable.rec_warning_btn;
                            break;
                    }
                    // Stored as the plain view tag, separate from the keyed detailed_object tag
                    // that onCheckedChanged reads.
                    button.setTag(program);
                    long endTime = program.getEndDateTime();

                    // Enabled while the program has not ended; for example, with an end time of
                    // 1000 ms and a current time of 1001 ms the button is disabled.
                    button.setEnabled(endTime >= System.currentTimeMillis());	//Lets not show record button
                    // if program is done
                }
            } else {
                button.setEnabled(false);
            }
            // The background is applied on every path once previewDialog exists, so the icon
            // always matches the state found above.
            button.setBackgroundResource(recIconResourceId);
        }
        return recState;
    }

    /**
     * Invoked to handle schedule for recording for single or series
     */
    private void scheduleForRecording(VideoDetails details) throws InstantiationException {

        // Prepares flipper page 1: wires the single and series buttons, fills the DVR choices (one
        // WHDVR overlay entry, or one item per DVR for this program) and then shows page 1.
        if (previewDialog != null) {
            // Only ItvTvAssetObject instances reach this path, through onCheckedChanged.
            ItvTvAssetObject tvAsset = (ItvTvAssetObject) details;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            final ToggleButton singleButton = (ToggleButton) previewDialog.findViewById(R.id.live_tv_preview_single_rec);
            final ToggleButton seriesButton = (ToggleButton) previewDialog.findViewById(R.id.live_tv_preview_series_rec);

            // The click handlers read the program back from this keyed tag.
            singleButton.setTag(R.id.detailed_object, details);
            seriesButton.setTag(R.id.detailed_object, details);

            // An empty series id means the program has no series, so series recording stays
            // disabled and gets no listener.
            if (!tvAsset.getSeriesId().equals("")) {
                seriesButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Single and series are exclusive, so clicking one unchecks the other.
                        // When the click unchecks the button, rec is null and executeSchedule does
                        // nothing.
                        singleButton.setChecked(false);
                        Task rec = seriesButton.isChecked() ? Task.SERIES_RECORDING : null;
                        TvProgram program = (TvProgram) v.getTag(R.id.detailed_object);
                        // The DVR comes from the rec_dest tag set by setRecordTypeButtonStates; it
                        // stays null until a DVR is chosen.
                        Dvr dvr = (Dvr) v.getTag(R.id.rec_dest);
                        executeSchedule(dvr, rec, program);
                    }
                });
            } else {
                seriesButton.setEnabled(false);
            }
            singleButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    seriesButton.setChecked(false);
                    Task rec = singleButton.isChecked() ? Task.SINGLE_RECORDING : null;
                    TvProgram program = (TvProgram) v.getTag(R.id.detailed_object);
                    Dvr dvr = (Dvr) v.getTag(R.id.rec_dest);
                    executeSchedule(dvr, rec, program);
                }
            });
            // The list is cleared first, because this page is rebuilt each time the record toggle
            // is checked.
            LinearLayout dvrList = (LinearLayout) previewDialog.findViewById(R.id.live_tv_preview_dvr_list);
            // Clean the content before adding new one
            dvrList.removeAllViews();
            // With WHDVR a single overlay entry is shown, already activated, the normal DVR list
            // is hidden and the record-type buttons are enabled for WHDVR at once.
            if (ItvFusionApp.getInstance(RecordingsDataManager.class).hasWHDVR()) {
                RelativeLayout whdvrOverlay = (RelativeLayout) previewDialog.findViewById(R.id.live_tv_preview_whdvr_overlay);
                // In case of WHDVR, only whdvr button should be visible
                View whdvrView = inflater.inflate(R.layout.dvr_item, whdvrOverlay);
                ((ImageView) whdvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_whdvr);
                ((TextView) whdvrView.findViewById(R.id.dvr_item_name)).setText("WHDVR");
                whdvrOverlay.setVisibility(View.VISIBLE);
                ((View)dvrList.getParent()).setVisibility(View.GONE);
                // The plain tag holds the destination and setActivated marks it as the selected
                // entry.
                whdvrView.setTag(Dvr.WHDVR);
                whdvrView.setActivated(true);
                // Enable record type buttons
                setRecordTypeButtonStates(tvAsset, Dvr.WHDVR);

            } else {
                // Otherwise there is one clickable item per DVR the data manager returns for this
                // program.
                ArrayList<Dvr> dvrs = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllDVRsForProgram(tvAsset);

                for (Dvr dvr : dvrs) {
                    // Inflated without attaching, so that addView below can supply explicit layout
                    // params.
                    LinearLayout dvrView = (LinearLayout) inflater.inflate(R.layout.dvr_item, dvrList, false);
                    // Every DVR item shares this id, which routes its clicks to the DVR-selection
                    // branch of onClick.
                    dvrView.setId(R.id.details_record_dst);
                    dvrView.setTag(R.id.rec_dest, dvr);
                    dvrView.setTag(R.id.detailed_object, details);

                    // Only running DVRs respond to clicks; a stopped DVR and each of its child
                    // views are disabled so the whole item appears inactive.
                    if (dvr.isRunning()) {
                        dvrView.setOnClickListener(this);
                    } else {
                        dvrView.setEnabled(false);
                        for (int i = 0; i < dvrView.getChildCount(); ++i) {
                            dvrView.getChildAt(i).setEnabled(false);
                        }
                    }

                    // The icon distinguishes network DVRs from local ones.
                    if (dvr.isNDVR()) {
                        ((ImageView) dvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_ndvr);
                    } else {
                        ((ImageView) dvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_dvr);
                    }

                    ((TextView) dvrView.findViewById(R.id.dvr_item_name)).setText(dvr.getName());

                    if (ItvFusionApp.getInstance(RecordingsDataManager.class).hasWHDVR()) {
                        previewDialog.findViewById(R.id.live_tv_preview_whdvr_overlay).setVisibility(View.VISIBLE);
                    }

                    // Each item is 100 dp wide, converted to pixels by LayoutUtils, and fills the
                    // list's height.
                    dvrList.addView(dvrView, new FrameLayout.LayoutParams(LayoutUtils.dpToPixels(100), FrameLayout.LayoutParams.MATCH_PARENT));
                }
                // With no DVR chosen yet, both record-type buttons start disabled until a DVR item
                // is clicked.
                setRecordTypeButtonStates(tvAsset, null);
            }
            ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(1);
        }
    }

    /**
     * Set states of single/series recording buttons
     */
    private void setRecordTypeButtonStates(ItvTvAssetObject details, Dvr dvr) {
        // Stores the chosen DVR on both type buttons, where their click handlers read it, and
        // enables them. Single needs only a DVR, while series also needs a non-empty series id.
        // Example: a DVR is chosen and the series id is "", so single is enabled and series is
        // disabled.
        if (previewDialog != null) {
            boolean isDvrSelected = dvr != null;
            boolean isSeriesAllowed = !details.getSeriesId().equals("");
            boolean isSingleAllowed = true;
            previewDialog.findViewById(R.id.live_tv_preview_single_rec).setTag(R.id.rec_dest, dvr);
            previewDialog.findViewById(R.id.live_tv_preview_series_rec).setTag(R.id.rec_dest, dvr);
            previewDialog.findViewById(R.id.live_tv_preview_single_rec).setEnabled(isDvrSelected && isSingleAllowed);
            previewDialog.findViewById(R.id.live_tv_preview_series_rec).setEnabled(isDvrSelected && isSeriesAllowed);
        }
    }

    /**
     * Invoked from Click event of either _Single or _Series recording button, with previous set parameters.
     *
     * @param dvr     - Destination. If null, nothing is scheduled.
     * @param rec     - Requested type (Single/Series)
     * @param program -  program for which we are scheduling
     */
    private void executeSchedule(Dvr dvr, Task rec, TvProgram program) {
        // Runs only when both a DVR and a type are set. It shows the progress overlay before
        // starting Record, and Record.onPostExecute restores the content afterwards.
        if (previewDialog != null) {
            if ((dvr != null) && (rec != null)) {
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);

                // The series flag is true only for SERIES_RECORDING.
                new Record(dvr, rec.equals(Task.SERIES_RECORDING)).exec(program);
            }
        }
    }

    /**
     * Runs if we actually want to unrecord something!
     */
    private void unscheduleForRecording(VideoDetails details) throws InstantiationException {

        // Prepares flipper page 2 with the program's existing schedules, so the user can delete or
        // re-enable one.
        if (previewDialog != null) {
            ItvTvAssetObject tvAsset = (ItvTvAssetObject) details;

            // Order matters: markScheduled is called on the asset before its isScheduled() value
            // is read below.
            ItvFusionApp.getInstance(RecordingsDataManager.class).markScheduled(tvAsset);
            ArrayList<ExtendedRecTask> records = null;
            Task recVal = tvAsset.isScheduled();

            // Series and disabled-series states list the series schedules; every other state, such
            // as single or conflicting, lists the single schedules.
            if (recVal != Task.SERIES_RECORDING && recVal != Task.SERIES_RECORDING_DISABLED) {
                records = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllSchedulesForSingle(tvAsset);
            } else {
                records = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllSchedulesForSeries(tvAsset);
            }

            RecSchedulesAdapter recAdapter = new RecSchedulesAdapter(mContext, R.layout.rec_schedule_item, records, details);
            // A tap on an enabled schedule asks for confirmation before deleting it, and a tap on
            // a disabled one re-enables it; see ButtonOnClickListener.
            recAdapter.setOnClickListener(new ButtonOnClickListener());
            ((ListView) previewDialog.findViewById(R.id.live_tv_preview_schedules_list)).setAdapter(recAdapter);
            // Set visibility to unrecord list, instead of details.
            ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(2);
        }
    }

    /**
     * Simple method to display Remote Scheduler error to user.
     */
    private void showRSError(com.vallenex.android.throwables.RemoteSchedulerException rsException) {

        rsException.getService().ordinal();

        // The message is the same fixed string for every exception; the dialog closes on OK or on
        // a tap outside it.
        AlertDialog.Builder dialogBuilder = new Builder(mContext);
        dialogBuilder.setTitle(R.string.error);
        dialogBuilder.setMessage(R.string.recording_unhandled_error);

        dialogBuilder.setPositiveButton(android.R.string.ok, null);

        dialogBuilder.show().setCanceledOnTouchOutside(true);
    }

    /**
     * With a non-null parent, inflate attaches the layout and returns the parent itself, so the
     * returned view is parent and later lookups search all of it.
     */
    protected View getContentView(VideoDetails itvObject, ViewGroup parent) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.preview_popup_content, parent);
        final ViewStub stub = (ViewStub) view.findViewById(R.id.popup_stub);
        // TV schedule items get the switcher layout, which holds the recording pages; every other
        // type gets popup_detailed.
        int layout = R.layout.popup_detailed;

        if (itvObject.getType() == ItvObjectType.TV_SCHEDULE) {
            layout = R.layout.popup_switcher;
        }

        stub.setLayoutResource(layout);
        // Inflating replaces the stub with the chosen layout inside the content view.
        stub.inflate();
        return view;
    }

    private void displayDetails(VideoDetails details, View view) {
        ImageView poster = (ImageView) view.findViewById(R.id.popup_poster);
        try {
            // The poster is loaded by the item type's default data manager at the preview poster
            // size; if that manager cannot be created, only the stack trace is printed and the
            // text still fills in.
            details.getType().getDefaultDataManager().putThumbnail(details, mContext.getResources()
                    .getDimensionPixelSize(R.dimen.poster_preview_width), mContext.getResources()
                    .getDimensionPixelSize(R.dimen.poster_preview_height), poster);
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        // Numbered slots: c1 title, c2 secondary title, c3 season/duration, c4 rating/genre, c5
        // channel, c6 and c7 timing, c9 button row, c10 description, c11 cast, c12 director, c13
        // expiration, c14 red notice.
        TextView c1 = (TextView) view.findViewById(R.id.popup_c1);
        TextView c2 = (TextView) view.findViewById(R.id.popup_c2);
        TextView c3 = (TextView) view.findViewById(R.id.popup_c3);
        TextView c4 = (TextView) view.findViewById(R.id.popup_c4);
        TextView c5 = (TextView) view.findViewById(R.id.popup_c5);
        TextView c6 = (TextView) view.findViewById(R.id.popup_c6);
        TextView c7 = (TextView) view.findViewById(R.id.popup_c7);
        LinearLayout c9 = (LinearLayout) view.findViewById(R.id.popup_c9);
        TextView c10 = (TextView) view.findViewById(R.id.popup_c10);
        TextView c11 = (TextView) view.findViewById(R.id.popup_c11);
        TextView c12 = (TextView) view.findViewById(R.id.popup_c12);
        TextView c13 = (TextView) view.findViewById(R.id.popup_c13);
        TextView c14 = (TextView) view.findViewById(R.id.popup_c14);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.popup_c7_bar);

        // Every text comes from mInfoProvider, so the formatting per item type lives there.
        String title = mInfoProvider.getTitle(details);
        String secondaryTitle = mInfoProvider.getSecondaryTitle(details);
        Spannable seasonDuration = mInfoProvider.getSeasonDurationSpannable(details);
        Spannable ratingGenre = mInfoProvider.getRatingGenreSpannable(details);
        Spannable channelNumberCallSign = mInfoProvider.getChannelNumberCallSign(details);
        String timingString = mInfoProvider.getTimingString(details);
        String timingValue = mInfoProvider.getTimingValue(details);
        String cast = mInfoProvider.getCast(details);
        String director = mInfoProvider.getDirector(details);
        String description = mInfoProvider.getDescription(details);
        String expiration = mInfoProvider.getExpiration(details);

        c1.setText(title);
        c2.setText(secondaryTitle);
        c3.setText(seasonDuration);
        c4.setText(ratingGenre);
        c5.setText(channelNumberCallSign);
        c6.setText(timingString);
        c7.setText(timingValue);

        // Only playable items get an action row; any other type leaves c9 empty.
        if (details instanceof Playable) {
            addButtons(details, c9);
        }

        c11.setText(cast);
        c12.setText(director);
        c10.setText(description);

        // The expiration icon and text are set only for a non-empty expiration; otherwise the
        // layout's own defaults remain.
        if (!"".equals(expiration)) {
            view.findViewById(R.id.popup_c13_icon).setVisibility(View.VISIBLE);
            c13.setText(expiration);
        }

        // INVISIBLE rather than GONE keeps c14's space in the layout when hidden.
        if (mInfoProvider.shouldShowRedText(details)) {
            c14.setVisibility(View.VISIBLE);
        } else {
            c14.setVisibility(View.INVISIBLE);
        }

        // With a progress bar, the timing value is aligned to the parent's end; without one, it
        // sits after the poster. API 17 and later use start/end rules, which follow layout
        // direction, and older versions use the right-based rules.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) c7.getLayoutParams();
        if (mInfoProvider.shouldShowProgressBar(details)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            progress.setVisibility(View.VISIBLE);
            // Max and current values both come from mInfoProvider, so the bar shows their ratio.
            progress.setMax(mInfoProvider.getMaxProgressValue(details));
            progress.setProgress(mInfoProvider.getCurrentProgressValue(details));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.END_OF, R.id.popup_poster);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, R.id.popup_poster);
            }
        }

    }

    /**
     * Picks buttons by type. The instanceof checks run in this order and the first match wins, so
     * an item implementing several of these interfaces gets the first matching branch's buttons.
     * Disabled buttons are hidden, so only the usable actions appear.
     */
    private void addButtons(VideoDetails details, LinearLayout holder) {
        // A recording plays and resumes itself.
        if (details instanceof TvRecording) {
            Playable playable = (Playable) details;
            holder.addView(getPlayButton(details, playable), getButtonLayoutParams());
            holder.addView(getResumeButton(details, playable), getButtonLayoutParams());
        } else if (details instanceof TvAsset) {
            Playable live = null;
            Playable replay = null;
            Playable restart = null;
            // Type cast details to TvAsset so that isCurrentlyRunning could be used
            TvAsset tvAsset = (TvAsset) details;
            if (tvAsset.isCurrentlyRunning()) {
                live = ((TvProgram) details).getChannel();
            }
            // For a finished program, replay uses catch-up when it is enabled now, or else the
            // matching recording when RecordingsDataManager exists; if neither applies, replay
            // stays null and both buttons are hidden.
            if (tvAsset.getEndDateTime() < System.currentTimeMillis()) {		//program is over
                if (tvAsset.isCatchupEnabled(System.currentTimeMillis())) {	//check if catchup is available
                    replay = (Playable) tvAsset;
                } else if (ItvFusionApp.isInstantiated(RecordingsDataManager.class)) {		//if not, check if its recorded!
                    replay = mInfoProvider.getRecording(tvAsset);
                }

                holder.addView(getPlayButton(details, replay), getButtonLayoutParams());
                holder.addView(getResumeButton(details, replay), getButtonLayoutParams());
            } else {
                // For a program that has not ended, play targets the live channel, which is null
                // before the program starts, and restart targets the program itself only while it
                // runs.
                if (tvAsset.isCurrentlyRunning()) {
                    restart = (Playable) tvAsset;
                }
                holder.addView(getPlayButton(details, live), getButtonLayoutParams());
                holder.addView(getRestartButton(details, restart), getButtonLayoutParams());
            }
            // Every TV program gets the record toggle, which hides itself when recording is not
            // possible.
            holder.addView(getRecordButton(details, tvAsset), getButtonLayoutParams());
        } else if (details instanceof VodBundle) {
            // Bundle: a purchased bundle plays its inner playable, a free one plays the bundle
            // itself and any other bundle gets a rent button. Resume always uses the inner
            // playable.
            Playable playable = ((VodBundle) details).getPlayable();
            if (((Purchasable) details).isPurchased()) {
                holder.addView(getPlayButton(details, playable), getButtonLayoutParams());
            } else if (((Purchasable) details).isFree()) {
                holder.addView(getPlayButton(details, (Playable) details), getButtonLayoutParams());
            } else {
                holder.addView(getRentButton((Purchasable) details), getButtonLayoutParams());
            }
            holder.addView(getResumeButton(details, playable), getButtonLayoutParams());
        } else if (details instanceof VodAsset) {
            // VOD asset: rent when neither free nor purchased, otherwise play. Resume and trailer
            // are always added and hide themselves when their stream cannot play.
            Playable playable = (Playable) details;
            Playable trailer = ((VodAsset) details).getTrailerPlayable();
            if (!((Purchasable) details).isFree() && !((Purchasable) details).isPurchased()) {
                holder.addView(getRentButton((Purchasable) details), getButtonLayoutParams());
            } else {
                holder.addView(getPlayButton(details, playable), getButtonLayoutParams());
            }
            holder.addView(getResumeButton(details, playable), getButtonLayoutParams());
            holder.addView(getTrailerButton(details, trailer), getButtonLayoutParams());
        }
    }

    /**
     * Creates a new params object for each button, since each added view needs its own: a 48 dp
     * square with a 10 dp right margin.
     */
    private LinearLayout.LayoutParams getButtonLayoutParams() {
        int defaultButtonSize = mContext.getResources().getDimensionPixelSize(R.dimen.fourty_eight_dp);
        int defaultButtonMargin = mContext.getResources().getDimensionPixelSize(R.dimen.ten_dp);
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(defaultButtonSize, defaultButtonSize);
        result.rightMargin = defaultButtonMargin;
        return result;
    }

    /**
     * Enabled only when purchases are allowed and the item is not restricted. The item is tagged
     * as both the detailed and the playback object, so onClick sends it to purchaseAndPlay. No
     * position tag is set, so onClick uses -1.
     */
    private ImageButton getRentButton(Purchasable vod) {
        ImageButton btn = new DisappearingButton(mContext);
        btn.setId(R.id.details_rent_btn);
        btn.setBackgroundResource(R.drawable.rent_btn);
        if (ItvEdgeManager.PURCHASE_ALLOWED && !((CommonInfo) vod).isRestricted()) {
            btn.setEnabled(true);
            btn.setTag(R.id.detailed_object, vod);
            btn.setTag(R.id.playback_object, vod);
            btn.setOnClickListener(this);
        } else {
            btn.setEnabled(false);
        }
        return btn;
    }

    /**
     * Recording tasks get a disabled, hidden play button. Otherwise the button is active only for
     * a technically playable stream and sends position 0 to startPlaybackOf, whereas resume sends
     * -1.
     */
    private ImageButton getPlayButton(VideoDetails details, Playable stream) {
        ImageButton btn = new DisappearingButton(mContext);
        btn.setId(R.id.details_play_btn);
        btn.setBackgroundResource(R.drawable.play_btn);
        boolean isRecordingTask = (details instanceof TvRecording) && ((TvRecording) details).isTask();
        if (isRecordingTask) {
            btn.setEnabled(false);
        } else {
            btn.setTag(R.id.detailed_object, details);
            if (stream != null && isTechnicallyPlayable(stream)) {
                btn.setEnabled(true);
                btn.setTag(R.id.playback_position, 0);
                btn.setTag(R.id.playback_object, stream);
                btn.setOnClickListener(this);
            } else {
                btn.setEnabled(false);
            }
        }
        return btn;
    }

    /**
     * Resume is offered only when the stream has a saved position greater than 0, and it passes -1
     * as the position.
     */
    private ImageButton getResumeButton(VideoDetails details, Playable stream) {
        ImageButton btn = new DisappearingButton(mContext);
        btn.setId(R.id.details_resume_btn);
        btn.setBackgroundResource(R.drawable.resume_btn);
        btn.setTag(R.id.detailed_object, details);
        boolean isRecordingTask = (details instanceof TvRecording) && ((TvRecording) details).isTask();
        if (isRecordingTask) {
            btn.setEnabled(false);
        } else if (stream != null && isTechnicallyPlayable(stream) && stream.getPosition() > 0) {
            btn.setEnabled(true);
            btn.setTag(R.id.playback_position, -1);
            btn.setTag(R.id.playback_object, stream);
            btn.setOnClickListener(this);
        } else {
            btn.setEnabled(false);
        }
        return btn;
    }

    /**
     * Restart needs a TvProgram whose restart flag is set, as well as a playable stream; for any
     * other item type isRestartAllowed stays false.
     */
    private ImageButton getRestartButton(VideoDetails details, Playable stream) {
        ImageButton btn = new DisappearingButton(mContext);
        btn.setId(R.id.details_restart_btn);
        btn.setBackgroundResource(R.drawable.restart_btn);
        btn.setTag(R.id.detailed_object, details);
        boolean isRecordingTask = (details instanceof TvRecording) && ((TvRecording) details).isTask();
        if (isRecordingTask) {
            btn.setEnabled(false);
        } else {
            boolean isRestartAllowed = false;
            if (details instanceof TvProgram) {
                isRestartAllowed = ((TvProgram) details).isRestartEnabled();
            }
            if (stream != null && isTechnicallyPlayable(stream) && isRestartAllowed) {
                btn.setEnabled(true);
                btn.setTag(R.id.playback_position, 0);
                btn.setTag(R.id.playback_object, stream);
                btn.setOnClickListener(this);
            } else {
                btn.setEnabled(false);
            }
        }
        return btn;
    }

    /**
     * The trailer button is active only for a technically playable trailer stream; a null trailer
     * hides it.
     */
    private ImageButton getTrailerButton(VideoDetails details, Playable stream) {
        ImageButton btn = new DisappearingButton(mContext);
        btn.setId(R.id.details_trailer_btn);
        btn.setBackgroundResource(R.drawable.trailer_btn);
        btn.setTag(R.id.detailed_object, details);
        boolean isRecordingTask = (details instanceof TvRecording) && ((TvRecording) details).isTask();
        if (isRecordingTask) {
            btn.setEnabled(false);

        } else if (stream != null && isTechnicallyPlayable(stream)) {
            btn.setEnabled(true);
            btn.setTag(R.id.playback_position, 0);
            btn.setTag(R.id.playback_object, stream);
            btn.setOnClickListener(this);
        } else {
            btn.setEnabled(false);
        }
        return btn;
    }

    /**
     * The anonymous ToggleButton hides itself when disabled, like DisappearingButton. Its icon and
     * enabled state come from setRecordButtonStatus when the program is recordable.
     */
    private ToggleButton getRecordButton(VideoDetails details, TvProgram stream) {
        ToggleButton btn = new ToggleButton(mContext) {
            @Override
            public void setEnabled(boolean enabled) {
                setVisibility(enabled ? View.VISIBLE : View.GONE);
                super.setEnabled(enabled);
            }
        };
        btn.setId(R.id.details_record_btn);
        btn.setBackgroundResource(R.drawable.rec_btn);
        btn.setTag(R.id.detailed_object, details);

        btn.setTextOn("");
        btn.setTextOff("");
        try {
            // Any failure to obtain the data manager, or a program that is not recordable, leaves
            // the toggle disabled and hidden.
            if (ItvFusionApp.isInstantiated(RecordingsDataManager.class) && ItvFusionApp.getInstance(RecordingsDataManager.class).isRecordable(stream)) {
                setRecordButtonStatus(btn, stream);
            } else {
                btn.setEnabled(false);
            }
        } catch (InstantiationException e) {
            btn.setEnabled(false);
        }

        // The listener is attached last, so checked-state changes made during setup do not trigger
        // onCheckedChanged.
        btn.setOnCheckedChangeListener(this);
        return btn;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clicking the active DVR item does nothing. Otherwise all siblings are deactivated,
            // the clicked item is activated and the type buttons are enabled for its DVR.
            case R.id.details_record_dst: {
                if (!v.isActivated()) {
                    LinearLayout parent = (LinearLayout) v.getParent();
                    parent.setActivated(false);
                    for (int i = 0, end = parent.getChildCount(); i < end; ++i) {
                        parent.getChildAt(i).setActivated(false);
                    }
                    v.setActivated(true);
                    Dvr dvr = (Dvr) v.getTag(R.id.rec_dest);
                    ItvTvAssetObject obj = (ItvTvAssetObject) v.getTag(R.id.detailed_object);
                    setRecordTypeButtonStates(obj, dvr);
                }
                return; //no closing the dialog
            }
            case R.id.details_rent_btn:
            case R.id.details_restart_btn:
            case R.id.details_play_btn:
            case R.id.details_resume_btn:
            case R.id.details_trailer_btn:
                // The stream and start position come from the tags set when the button was built.
                Playable playback = (Playable) v.getTag(R.id.playback_object);
                Integer position = (Integer) v.getTag(R.id.playback_position);
                // A missing position tag, as on the rent button, falls back to -1.
                if(position == null){
                	position = -1;
                }

                // An unpurchased item goes to purchaseAndPlay instead of playback; the break still
                // reaches dismiss(), so the preview closes while the purchase continues in its own
                // dialog or task.
                if (playback instanceof Purchasable) {
                    Purchasable vod = (Purchasable) playback;
                    if(!vod.isPurchased()){
                    	purchaseAndPlay(vod);
                    	break;
                    }
                }

            	((MainActivity) mContext.getBaseContext()).startPlaybackOf(playback, false, true, position);
                break;
        }
        dismiss();
    }

    /**
     * Handles clicks on "More buttons" such as Record
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void onCheckedChanged(
            CompoundButton buttonView, boolean isChecked) {

        // The program is read from the keyed tag set in getRecordButton.
        ItvTvAssetObject schedule = (ItvTvAssetObject) buttonView
                .getTag(R.id.detailed_object);

        // Implementation of record button.
        if (isChecked) {

            try {
                // Checking the toggle opens the schedules page when the program has any schedule,
                // or the DVR page when it has none.
                if (ItvFusionApp.getInstance(RecordingsDataManager.class)
                        .getScheduledState(schedule) != Task.UNSCHEDULED) {
                    unscheduleForRecording(schedule);
                } else {
                    scheduleForRecording(schedule);
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        } else { // If we are collapsing the view, return, to choose other
            // recording.
            ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher))
                    .setDisplayedChild(0);
        }

        // Lets also set the icon on bottom bar
        try {
            // The icon is refreshed after the page switch. Because setRecordButtonStatus unchecks
            // only when page 0 is showing, the toggle stays checked while a recording page is
            // open.
            setRecordButtonStatus(schedule);
        } catch (InstantiationException e) {
        }
    }

    /**
     * Disabled means GONE, so unusable actions vanish and the remaining buttons close up in the
     * row.
     */
    private static class DisappearingButton extends ImageButton {
        public DisappearingButton(Context context) {
            super(context);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles taps in the schedules list. It reads the recording_task and detailed_object tags of
     * the clicked view and clears any error first.
     */
    private class ButtonOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            final ExtendedRecTask task = (ExtendedRecTask) v
                    .getTag(R.id.recording_task);
            final TvProgram details = (TvProgram) v
                    .getTag(R.id.detailed_object);
            previewDialog.findViewById(R.id.preview_error).setVisibility(
                    View.INVISIBLE);

            // An enabled task leads to confirmation page 3, and Yes starts UnRecord. A disabled
            // task is re-enabled at once through Record's task mode.
            if (task.isEnabled()) {
                ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher))
                        .setDisplayedChild(3);
                // The Yes and No listeners are replaced on each tap, so they always act on the
                // most recently tapped task.
                previewDialog.findViewById(R.id.btn_yes).setOnClickListener(
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                previewDialog.findViewById(R.id.preview_content)
                                        .setVisibility(View.INVISIBLE);
                                previewDialog.findViewById(R.id.preview_progress)
                                        .setVisibility(View.VISIBLE);
                                new UnRecord(task).exec(details);
                            }

                        });
                previewDialog.findViewById(R.id.btn_no).setOnClickListener(
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((ViewFlipper) previewDialog
                                        .findViewById(R.id.popup_switcher))
                                        .setDisplayedChild(2);
                            }

                        });

            } else {
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
                new Record(task).exec(details);
            }
        }

    }

    /**
     * Runs one recording change in two modes: with a DVR and series flag it schedules a new
     * recording for the program, and with a RecTask it enables that existing task.
     */
    private class Record extends ParallelTask<TvProgram, Void, TvProgram> {

        private Dvr mDvr;
        private boolean mSeriesRec;
        private RecTask mTask;
        private boolean mEnableTask;
        /**
         * Set in doInBackground and read in onPostExecute to choose between refreshing the UI and
         * showing the error dialog.
         */
        private RemoteSchedulerException recordingException;

        public Record(Dvr dvr, boolean seriesRec) {
            mDvr = dvr;
            mSeriesRec = seriesRec;
            mEnableTask = false;
        }

        public Record(RecTask task) {
            mTask = task;
            mEnableTask = true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            // Cleared before each run so that a previous error is not reported again.
            recordingException = null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected TvProgram doInBackground(TvProgram... params) {
            // Only RemoteSchedulerException reaches the user; an InstantiationException is logged
            // and onPostExecute then proceeds as on success.
            try {
                if (mEnableTask) {
                    ItvFusionApp
                            .getInstance(RecordingsDataManager.class)
                            .enableRecording(mTask);
                } else {
                    ItvFusionApp
                            .getInstance(RecordingsDataManager.class)
                            .scheduleForRecording(mDvr, (ItvTvAssetObject) params[0],
                                    mSeriesRec);
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (RemoteSchedulerException e) {
                ItvLog.w(TAG, e.toString());
                recordingException = e;
            }

            // The input program is returned, so onPostExecute refreshes the same program.
            return params[0];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @SuppressWarnings("rawtypes")
		protected void onPostExecute(TvProgram program) {
            // On success the current fragment is told to refresh, which is ignored when it is
            // detached. If the program still has a schedule, the schedules page is reloaded;
            // otherwise page 0 is shown. The second setRecordButtonStatus call runs after the page
            // switch, so its page-0 check can uncheck the toggle.
            if (recordingException == null) {
                try {
                    ((MainActivity) mContext.getBaseContext()).getCurrentFragment().notifyLayoutChanged(false);
                } catch (FragmentDetachedException e) {
                }
                try {
                    Task recState = setRecordButtonStatus(program);
                    if (recState != Task.UNSCHEDULED) {
                        unscheduleForRecording((VideoDetails) program);
                    } else if (previewDialog != null) {
                        ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher))
                                .setDisplayedChild(0);
                    }
                    setRecordButtonStatus(program);
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            } else {
                showRSError(recordingException);
            }

            // The progress overlay is hidden in every outcome, matching executeSchedule and
            // ButtonOnClickListener, which showed it.
            if (previewDialog != null) {
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
                previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Buys or resolves a VOD item. doInBackground returns the item's details, which onPostExecute
     * reports to analytics, and stores the stream to play in playable. A null return shows the
     * communication error.
     */
    private class Purchase extends ParallelTask<Purchasable, Void, Playable> {
        /**
         * Written in doInBackground and read in onPostExecute to start playback.
         */
        Playable playable;

        @SuppressWarnings("rawtypes")
        @Override
        protected Playable doInBackground(Purchasable... params) {

            VodDataManager dm = null;

            try {
                try {
                    dm = ItvFusionApp.getInstance(VodDataManager.class);
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }

                Purchasable details = params[0];
                // With no data manager or no item, nothing happens and null is returned, which
                // leads to comm_error.
                if (dm != null && details != null) {
                    // An already purchased item only needs its stream resolved; otherwise
                    // dm.purchase runs first and its returned details are resolved.
                    if (details.isPurchased()) {
                        playable = getPlayable((VideoDetails) details, dm);
                        return (Playable) details;
                    } else {

                        VideoDetails assetDetails = dm.purchase(getActivity(), (Purchasable) details);
                        playable = getPlayable(assetDetails, dm);
                        return (Playable) assetDetails;
                    }

                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (EdgeCommException e) {
                // The exception is kept in error and the task is cancelled, so onCancelled can
                // check its return code.
                ItvLog.w(TAG, e.toString());
                error = e;
                cancel(true);
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
                cancel(true);
            }

            return null;
        }

        /**
         * A bundle resolves to its first content item, fetched through dm.get, and yields null
         * when the bundle is empty or that item is not playable; a playable item resolves to
         * itself.
         */
        @SuppressWarnings("rawtypes")
        private Playable getPlayable(VideoDetails assetDetails, VodDataManager dm) throws EdgeCommException, InstantiationException, IOException {

            Playable result = null;

            if ((assetDetails != null) && (dm != null)) {
                if (assetDetails instanceof VodBundle) {
                    List<CommonInfo> assets = ((VodBundle) assetDetails).getContents();

                    if (!assets.isEmpty()) {
                        CommonInfo asset = assets.get(0);
                        VideoDetails details = dm.get(asset);
                        if (details instanceof Playable) {
                            result = (Playable) details;
                        }
                    }
                } else if (assetDetails instanceof Playable) {
                    result = (Playable) assetDetails;
                }
            }

            return result;
        }

        /**
         * Set only for EdgeCommException; an IOException cancels with this still null.
         */
        EdgeCommException error = null;

        @Override
        protected void onPostExecute(Playable result) {

            ItvLog.d(TAG, "Purchased asset " + result);
            // A null result shows comm_error; otherwise the purchase is reported to analytics and
            // the resolved playable starts.
            if (result == null) {
                displayError(R.string.comm_error);
            } else {
                ((MainActivity) mContext.getBaseContext()).getAnalyticsListener().onVodPurchase(result);
                ((MainActivity) mContext.getBaseContext()).startPlaybackOf(playable, false, true);
            }
        }

        @Override
        protected void onCancelled(Playable playable2) {
            // Return code 1304 shows the limit_exceeded toast; every other cancellation, including
            // one with no error stored, shows comm_error.
            if (error != null && error.getError() != null && error.getError().getReturnCode() == 1304) {
                Toast.makeText(mContext, R.string.limit_exceeded, Toast.LENGTH_SHORT).show();
            } else {
                displayError(R.string.comm_error);
            }

        }
    }

    /**
     * Deletes one schedule in the background and then refreshes the record icon and the flipper
     * page like Record.
     */
    private class UnRecord extends ParallelTask<TvProgram, Void, TvProgram> {

        private ExtendedRecTask mTask;
        private RemoteSchedulerException recordingException;
        /**
         * Kept from doInBackground so that onPostExecute refreshes the icon for the same program.
         */
        private ItvTvAssetObject details;

        public UnRecord(ExtendedRecTask task) {
            mTask = task;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            recordingException = null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected TvProgram doInBackground(TvProgram... params) {
            try {
                // Get ItvTvAssetObject. Needed for final call to set recording icon on bottom bar
                details = (ItvTvAssetObject) params[0];

                // With a null program nothing is unscheduled, but the task still completes and
                // refreshes the UI.
                if (details != null) {
                    // The flag is true only for a master task that is not forced to single; for
                    // example, a master task forced to single passes false.
                    ItvFusionApp
                            .getInstance(RecordingsDataManager.class)
                            .unscheduleForRecording(mTask,
                                    mTask.isMasterTask()
                                            && (!mTask.isForcedToSingle()));
                }

            } catch (RemoteSchedulerException e) {
                recordingException = e;
                ItvLog.w(TAG, e.toString());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            return params[0];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @SuppressWarnings("rawtypes")
        protected void onPostExecute(TvProgram program) {
            // On success the fragment is refreshed, the schedules page is reloaded while any
            // schedule remains, or page 0 is shown, and the icon is set again after the page
            // switch.
            if (recordingException == null) {
                try {
                    ((MainActivity) mContext.getBaseContext()).getCurrentFragment().notifyLayoutChanged(false);
                } catch (FragmentDetachedException e) {
                }
                try {
                    Task recState = setRecordButtonStatus(details);
                    if (recState != Task.UNSCHEDULED) {
                        unscheduleForRecording((VideoDetails) program);
                    } else if (previewDialog != null) {
                        ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher))
                                .setDisplayedChild(0);
                    }
                    setRecordButtonStatus(details);
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            } else {
                showRSError(recordingException);
            }

            // The progress overlay shown by the Yes handler is removed in every outcome.
            if (previewDialog != null) {
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
                previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
            }
        }

    }


}
