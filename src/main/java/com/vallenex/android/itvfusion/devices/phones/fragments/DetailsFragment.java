/*
 * Builds the phone details screen for one content item: a TV program, a recording, a VOD asset or
 * a VOD bundle. refresh starts a PresentDetails task for the parent object, and its onPostExecute
 * inflates the details layout. It then calls displayDetails, which fills the text lines from
 * DetailedInfoProvider, and addButtons, which picks the action buttons by the item's type. Each
 * enabled button carries its detailed object, its playback object and its start position as view
 * tags, and routes clicks to onClick. onClick either starts playback through MainActivity, opens
 * SchedulesFragment for recording, or enters the purchase path (purchaseAndPlay, the PIN dialog,
 * then the Purchase task). Playability checks use mInfoProvider, which PresentDetails rebuilds and
 * binds to the activity's companion device before each fetch.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailedInfoProvider;
import com.vallenex.android.itvfusion.devices.shared.utils.VideoDetailsTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.List;

public class DetailsFragment extends ItvFragment<CommonInfo> implements View.OnClickListener{
    private static final String TAG = DetailsFragment.class.getSimpleName();
    /**
     * Source of the text lines, the progress values and the playability checks. It is created in
     * onCreate, then replaced at the start of every PresentDetails run with one bound to the
     * companion device.
     */
    private DetailedInfoProvider mInfoProvider;
    /**
     * Text color for the detail lines, where -1 means unset and displayDetails keeps the layout's
     * colors. It is taken from the app branding in onCreateView, and category branding can
     * override it.
     */
    private int contentColor = -1;
    /**
     * Read only in onCreateView, so setVodCategoryBranding must be called before the view is
     * created to have any effect.
     */
    private BrandingDataManager.VodCategoryBranding categoryBranding = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInfoProvider = new DetailedInfoProvider(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated without attaching, because the framework adds the returned view to the parent
        // itself.
        RelativeLayout detailsFragment = (RelativeLayout) inflater.inflate(R.layout.main_fragment, parent,
                false);

        // If the branding manager cannot be obtained, nothing is recolored and contentColor keeps
        // its earlier value, which is -1 on first creation.
        try {
            BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
            int background = branding.getBackground();

            contentColor = branding.getContenetTextColor();
            // Category values win only when they are not -1. For example, an app background X with
            // a category background of -1 leaves X in use.
            if (this.categoryBranding != null) {
                int categoryBackground = categoryBranding.getBackgroundColor();
                if (categoryBackground != -1) {
                    background = categoryBackground;
                }

                int categoryContentColor = categoryBranding.getContentTextColor();
                if (categoryContentColor != -1) {
                    contentColor = categoryContentColor;
                }
            }

            // A background of -1 from both sources leaves the layout's own background untouched.
            if (background != -1) {
                detailsFragment.setBackgroundColor(background);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        presentView(detailsFragment);
        return detailsFragment;
    }

    /**
     * Stores the branding for the next onCreateView; a view that already exists is not recolored.
     */
    public void setVodCategoryBranding(BrandingDataManager.VodCategoryBranding branding) {
        this.categoryBranding = branding;
    }

    /**
     * No settings or state are persisted here: saveSettings returns null, restoreState ignores its
     * bundle and saveState returns an empty bundle.
     */
    @Override
        public Bundle saveSettings() {
        return null;
    }

    @Override
        public void restoreState(Bundle savedState) {

    }

    @Override
        public ItvFragmentType getType() {
        return ItvFragmentType.DETAILS;
    }

    /**
     * Supplies the flipper layout as the content area, inflated without attaching so the caller
     * adds it.
     */
    @Override
        public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        return LayoutInflater.from(getActivity()).inflate(R.layout.details_flipper, parent, false);
    }

    /**
     * The result depends on the companion device that PresentDetails.onPreExecute sets on the
     * provider.
     */
    private boolean isTechnicallyPlayable(Playable obj) {
        return mInfoProvider.isCompanionDeviceCapableOfPlaying(obj);
    }

    /**
     * Builds a purchase confirmation dialog with a PIN entry field. The positive button gets no
     * listener here; its real listener is installed in onShow so that a click does not dismiss the
     * dialog automatically.
     */
    private void showPinPurchaseDialog(final Purchasable asset) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailsFragment.this.getActivity());
        builder.setTitle(R.string.confirm_purchase);
        final EditText edit = new EditText(DetailsFragment.this.getActivity());
        edit.setInputType(129);
        edit.setHint(R.string.pin_hint);
        builder.setView(edit);

        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        // Forces the soft keyboard open whenever the PIN field gains focus.
        edit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
        );
        // set listener to prevent automatic dismiss before checking pin
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton returns the dialog's buttons only after the dialog is shown, which is
                // why the wiring lives in onShow. The asset travels as the button's tag, and the
                // click handler reads it back from there.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTag(asset);

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Compares the raw entered text with the current account's PIN from the
                        // session.
                        String enteredPin = edit.getEditableText().toString();
                        boolean pinIsRight = enteredPin.equals(
                                SessionDataManager
                                .getInstance()
                                .getCurrentAccount()
                                .getPIN());

                        if (pinIsRight) {
                            // pin ok, purchase asset
                            new Purchase().exec((ItvVodAssetObject) view.getTag());
                            dialog.dismiss();
                        } else {
                            // pin not ok, but don't dismiss and clear text so can reenter pin
                            edit.setHint(R.string.wrong_pin);
                            edit.setText("");
                        }
                    }
                });
            };
        });

        // Showing the dialog fires onShow, which installs the PIN-checking listener on the
        // positive button.
        dialog.show();
    }

    @Override
        public Bundle saveState() {
        return new Bundle();
    }

    @Override
        public View getTitleView(ViewGroup parent) throws Fragment.InstantiationException {
        return null;
    }

    /**
     * Re-fetches and redraws the whole details screen. Purchase uses this after a purchase so that
     * purchase and restriction state are current.
     */
    @Override
        public void notifyPlayableUpdated() {
        ItvLog.d(TAG, "playable updated");
        ItvLog.d(TAG, "Stubbed! calling refresh()");
        refresh();
    }

    /**
     * Each call starts a new PresentDetails task for the parent object; that task's onPostExecute
     * redraws the view.
     */
    @Override
        protected void refresh() {
        ItvLog.d(TAG, "refreshing");
        super.refresh();

        new PresentDetails().exec(getParentObject());
    }

    private void displayDetails(VideoDetails details, View view) {
        //
        // Initialize convenient variables
        //
        ImageView poster = (ImageView) view.findViewById(R.id.details_poster);
        try {
            // The poster is loaded through the data manager of the item's type, at the poster
            // preview dimensions. If that manager cannot be created, the poster is left unset.
            details.getType()
                .getDefaultDataManager()
                .putThumbnail(details,
                                getResources().getDimensionPixelSize(R.dimen.poster_preview_width),
                                getResources().getDimensionPixelSize(R.dimen.poster_preview_height),
                                poster);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        }

        TextView c1 = (TextView) view.findViewById(R.id.details_c1);
        TextView c2 = (TextView) view.findViewById(R.id.details_c2);
        TextView c3 = (TextView) view.findViewById(R.id.details_c3);
        TextView c4 = (TextView) view.findViewById(R.id.details_c4);
        TextView c5 = (TextView) view.findViewById(R.id.details_c5);
        TextView c6 = (TextView) view.findViewById(R.id.details_c6);
        TextView c7 = (TextView) view.findViewById(R.id.details_c7);
        TextView c8 = (TextView) view.findViewById(R.id.details_c8);
        TextView c9 = (TextView) view.findViewById(R.id.details_c9);
        TextView c10 = (TextView) view.findViewById(R.id.details_c10);
        TextView c11 = (TextView) view.findViewById(R.id.details_c11);

        LinearLayout buttons = (LinearLayout) view.findViewById(R.id.details_buttons);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.details_c6_bar);

        // c11 is not recolored and keeps its layout color.
        if (contentColor != -1) {
            c1.setTextColor(contentColor);
            c2.setTextColor(contentColor);
            c3.setTextColor(contentColor);
            c4.setTextColor(contentColor);
            c5.setTextColor(contentColor);
            c6.setTextColor(contentColor);
            c7.setTextColor(contentColor);
            c8.setTextColor(contentColor);
            c9.setTextColor(contentColor);
            c10.setTextColor(contentColor);
        }

        //
        // Get texts for the various lines
        //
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

        //
        // Setup texts and buttons
        //
        // secondary title
        c1.setText(secondaryTitle);
        c2.setText(seasonDuration);
        c3.setText(ratingGenre);
        c4.setText(channelNumberCallSign);
        c5.setText(timingString);
        c6.setText(timingValue);
        c7.setText(cast);
        c8.setText(director);
        c9.setText(description);
        // expiration is shown only if there is one
        if (!"".equals(expiration)) {
            view.findViewById(R.id.details_c10_icon).setVisibility(View.VISIBLE);
            c10.setText(expiration);
        }

        // addButtons clears the bar first, so repeated refreshes rebuild the buttons instead of
        // appending duplicates.
        addButtons(details, buttons);

        // the last line is visible only if it should be shown
        if (mInfoProvider.shouldShowRedText(details)) {
            c11.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the line's space in the layout, whereas GONE would collapse it.
            c11.setVisibility(View.INVISIBLE);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) c6.getLayoutParams();

        if (mInfoProvider.shouldShowProgressBar(details)) {
            // Start and end rules exist from API 17 (JELLY_BEAN_MR1) and follow right-to-left
            // layouts; older versions fall back to the right-based rules.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            progress.setVisibility(View.VISIBLE);
            // The max is set before the progress because ProgressBar clamps progress to the
            // current max. For example, progress 150 set before raising the max from 100 would be
            // stored as 100.
            progress.setMax(mInfoProvider.getMaxProgressValue(details));
            progress.setProgress(mInfoProvider.getCurrentProgressValue(details));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.END_OF, R.id.details_poster);
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.details_poster);
            }
        }
    }

    /**
     * Branches are tested in order: TvRecording before TvAsset, and VodBundle before VodAsset. An
     * object implementing several of these types takes the first match, and one matching none gets
     * no buttons.
     */
    private void addButtons(VideoDetails details, LinearLayout buttonBar) {
        buttonBar.removeAllViews();

        if (details instanceof TvRecording) {
            Playable recording = (Playable) details;
            // A recording uses itself as the playable for both Play and Resume.
            buttonBar.addView(getPlayButton(details, recording), getButtonLayoutParams());
            buttonBar.addView(getResumeButton(details, recording), getButtonLayoutParams());
        } else if (details instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) details;
            Playable playableTvChannel = null;
            Playable playableTvAsset = null;

            if (tvAsset.isCurrentlyRunning()) {
                // The live channel becomes Play's target only while the program is airing.
                playableTvChannel = tvAsset.getChannel();
            }

            // The program counts as ended when its end time is already past. Catch-up content is
            // preferred to a recording. With neither catch-up nor a recordings manager, the
            // playable stays null, so Play and Resume are disabled and disappear.
            if (tvAsset.getEndDateTime() < System.currentTimeMillis()) {
                // asset has ended
                if (tvAsset.isCatchupEnabled(System.currentTimeMillis())) {
                    // asset has catch-up content => use it
                    playableTvAsset = (Playable) tvAsset;
                } else if (ItvFusionApp.isInstantiated(RecordingsDataManager.class)) {
                    // use recording if it exists
                    playableTvAsset = mInfoProvider.getRecording(tvAsset);
                }
                buttonBar.addView(getPlayButton(details, playableTvAsset), getButtonLayoutParams());
                buttonBar.addView(getResumeButton(details, playableTvAsset), getButtonLayoutParams());
            } else {
                // asset hasn't ended, it can be restarted only while it's happening now
                if (tvAsset.isCurrentlyRunning()) {
                    playableTvAsset = (Playable) tvAsset;
                }
                buttonBar.addView(getPlayButton(details, playableTvChannel), getButtonLayoutParams());
                buttonBar.addView(getRestartButton(details, playableTvAsset), getButtonLayoutParams());
            }

            // A TV program always gets a Record button; getRecordButton decides whether it is
            // usable.
            buttonBar.addView(getRecordButton(details, tvAsset), getButtonLayoutParams());
        } else if (details instanceof VodBundle) {
            // Once the bundle is purchased, Play uses the bundle's own playable. A free,
            // unpurchased bundle instead passes itself as the playable, and Resume always uses the
            // bundle's playable.
            Playable vodBundle = ((VodBundle) details).getPlayable();
            Purchasable purchasable = (Purchasable) details;

            if (purchasable.isPurchased()) {
                // purchased so add play option
                buttonBar.addView(getPlayButton(details, vodBundle), getButtonLayoutParams());
            } else if (purchasable.isFree()) {
                // asset is free so can watch it
                buttonBar.addView(getPlayButton(details, (Playable) details), getButtonLayoutParams());
            } else {
                // not purchased and not free so show rent option
                buttonBar.addView(getRentButton(purchasable), getButtonLayoutParams());
            }

            buttonBar.addView(getResumeButton(details, vodBundle), getButtonLayoutParams());
        } else if (details instanceof VodAsset) {
            Playable vodAsset = (Playable) details;
            Playable vodAssetTrailer = ((VodAsset) details).getTrailerPlayable();
            Purchasable purchasable = (Purchasable) details;

            // A purchased or free asset gets Play, anything else gets Rent. The Trailer button is
            // always added and disappears when there is no trailer playable.
            if (purchasable.isFree() || purchasable.isPurchased()) {
                // asset is free or has already been purchased so play
                buttonBar.addView(getPlayButton(details, vodAsset), getButtonLayoutParams());
            } else {
                // asset hasn't been purchased so show rent option
                buttonBar.addView(getRentButton(purchasable), getButtonLayoutParams());
            }

            buttonBar.addView(getResumeButton(details, vodAsset), getButtonLayoutParams());
            buttonBar.addView(getTrailerButton(details, vodAssetTrailer), getButtonLayoutParams());
        }
    }

    /**
     * A new params object is built for each button: full width, height from the 48dp dimension,
     * and a 10dp bottom margin.
     */
    private LinearLayout.LayoutParams getButtonLayoutParams() {
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.fourty_eight_dp);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.ten_dp);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonSize);
        params.bottomMargin = bottomMargin;
        return params;
    }

    /**
     * A button whose setEnabled also sets its visibility: disabled means GONE and enabled means
     * VISIBLE. In the builders below, a later setEnabled(false) for restricted items overrides an
     * earlier setEnabled(true) and hides the button.
     */
    private static class DisappearingButton extends Button {
        public DisappearingButton(Context context) {
            super(context);
        }

        @Override
            public void setEnabled(boolean e) {
            super.setEnabled(e);
            setVisibility(e ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rent is usable only when the static PURCHASE_ALLOWED flag is true and the item is not
     * restricted. The item is cast to CommonInfo for that check. Rent sets no playback position
     * tag, so onClick falls back to -1.
     */
    private Button getRentButton(Purchasable purchasable) {
        Button rentBtn = new DisappearingButton(getActivity());
        rentBtn.setId(R.id.details_rent_btn);
        rentBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_play, 0, 0, 0);
        rentBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rentBtn.setText(R.string.rent_btn);

        if (ItvEdgeManager.PURCHASE_ALLOWED && !((CommonInfo)purchasable).isRestricted()) {
            rentBtn.setEnabled(true);
            rentBtn.setTag(R.id.detailed_object, purchasable);
            rentBtn.setTag(R.id.playback_object, purchasable);
            rentBtn.setOnClickListener(this);
        } else {
            rentBtn.setEnabled(false);
        }

        return rentBtn;
    }

    /**
     * Play is labelled watch_btn for a TV channel and play_btn otherwise. When usable, it tags
     * position 0 so that onClick starts playback from that position.
     */
    private Button getPlayButton(VideoDetails details, Playable playable) {
        Button play = new DisappearingButton(getActivity());
        play.setId(R.id.details_play_btn);
        play.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_play, 0, 0, 0);
        play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        if (playable instanceof TvChannel) {
            play.setText(R.string.watch_btn);
        } else if (playable instanceof Purchasable){
            if (!((Purchasable)playable).isPurchased() && !((Purchasable)playable).isFree()){
                play.setText(R.string.play_btn);
            }else{
                play.setText(R.string.play_btn);
            }
        } else {
            play.setText(R.string.play_btn);
        }

        // A recording that reports isTask gets a disabled, hidden button and no tags. The same
        // rule appears in the Resume, Restart and Trailer builders.
        if (details instanceof TvRecording && ((TvRecording)details).isTask()) {
            play.setEnabled(false);
        } else {
            play.setTag(R.id.detailed_object, details);

            if (playable != null && isTechnicallyPlayable(playable)) {
                play.setEnabled(true);
                play.setTag(R.id.playback_position, 0);
                play.setTag(R.id.playback_object, playable);
                play.setOnClickListener(this);

                // The listener and tags stay attached, but a restricted item leaves the button
                // disabled and gone.
                if (details.isRestricted()) {
                    play.setEnabled(false);
                }
            } else {
                play.setEnabled(false);
            }
        }

        return play;
    }

    /**
     * Resume needs a stored position greater than 0. It tags -1, the same value onClick
     * substitutes when no position tag is present, and that value is passed on to startPlaybackOf.
     */
    private Button getResumeButton(VideoDetails details, Playable playable) {
        Button resume = new DisappearingButton(getActivity());
        resume.setId(R.id.details_resume_btn);
        resume.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_continue, 0, 0, 0);
        resume.setText(R.string.resume_btn);
        resume.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        if (details instanceof TvRecording && ((TvRecording)details).isTask()) {
            resume.setEnabled(false);
        } else {
            resume.setTag(R.id.detailed_object, details);

            if (playable != null && isTechnicallyPlayable(playable) && playable.getPosition() > 0) {
                resume.setEnabled(true);
                resume.setTag(R.id.playback_position, -1);
                resume.setTag(R.id.playback_object, playable);
                resume.setOnClickListener(this);

                if (details.isRestricted()) {
                    resume.setEnabled(false);
                }
            } else {
                resume.setEnabled(false);
            }
        }

        return resume;
    }

    /**
     * Restart is usable only for a TvProgram whose isRestartEnabled is true and whose playable is
     * playable on this device; it tags position 0.
     */
    private Button getRestartButton(VideoDetails details, Playable playable) {
        Button restart = new DisappearingButton(getActivity());
        restart.setId(R.id.details_restart_btn);
        restart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_restart, 0, 0, 0);
        restart.setText(R.string.restart_btn);
        restart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        if (details instanceof TvRecording && ((TvRecording)details).isTask()) {
            restart.setEnabled(false);
        } else {
            boolean restartEnabled = false;

            if (details instanceof TvProgram) {
                restartEnabled = ((TvProgram)details).isRestartEnabled();
            }

            restart.setTag(R.id.detailed_object, details);

            if (playable != null && isTechnicallyPlayable(playable) && restartEnabled) {
                restart.setEnabled(true);
                restart.setTag(R.id.playback_position, 0);
                restart.setTag(R.id.playback_object, playable);
                restart.setOnClickListener(this);

                if (details.isRestricted()) {
                    restart.setEnabled(false);
                }
            } else {
                restart.setEnabled(false);
            }
        }

        return restart;
    }

    /**
     * Trailer follows the same rules as Play: it is usable when the trailer playable exists and
     * can play on this device, and it tags position 0.
     */
    private Button getTrailerButton(VideoDetails details, Playable playable) {
        Button trailer = new DisappearingButton(getActivity());
        trailer.setId(R.id.details_trailer_btn);
        trailer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_trailer, 0, 0, 0);
        trailer.setText(R.string.trailer);
        trailer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        if (details instanceof TvRecording && ((TvRecording)details).isTask()) {
            trailer.setEnabled(false);
        } else {
            trailer.setTag(R.id.detailed_object, details);

            if (playable != null && isTechnicallyPlayable(playable)) {
                trailer.setEnabled(true);
                trailer.setTag(R.id.playback_position, 0);
                trailer.setTag(R.id.playback_object, playable);
                trailer.setOnClickListener(this);

                if (details.isRestricted()) {
                    trailer.setEnabled(false);
                }
            } else {
                trailer.setEnabled(false);
            }
        }           

        return trailer;
    }

    /**
     * Record is usable only when the recordings manager exists and reports the program as
     * recordable. setRecordButtonStatus then sets its look and enabled state, and a restricted
     * item or a failure to create the manager disables it.
     */
    private Button getRecordButton(VideoDetails details, TvProgram program) {
        Button record = new DisappearingButton(getActivity());
        record.setId(R.id.details_record_btn);
        record.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_rec, 0, 0, 0);
        record.setText(R.string.record);
        record.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        record.setTag(R.id.detailed_object, details);

        try {
            if (ItvFusionApp.isInstantiated(RecordingsDataManager.class)
                    && ItvFusionApp.getInstance(RecordingsDataManager.class).isRecordable(program)) {
                setRecordButtonStatus(record, program);
                record.setOnClickListener(this);
                if (details.isRestricted()) {
                    record.setEnabled(false);
                }
            } else {
                record.setEnabled(false);
            }
        } catch (java.lang.InstantiationException e) {
            record.setEnabled(false);
        }

        return record;
    }

    /**
     * Maps the program's scheduled state to an icon, a label and a background. All scheduled
     * states show the cancel label on the red background, and UNSCHEDULED shows the record label
     * on the plain background. It returns the state, or null when the manager is absent or the
     * program is null.
     */
    private Task setRecordButtonStatus(Button recButton, TvProgram details) throws java.lang.InstantiationException {
        Task scheduledState = null;
        // Padding is captured first because setting a background drawable can replace the button's
        // padding with the drawable's. The horizontal padding is restored afterwards and the
        // vertical padding is set to 0.
        int padding = recButton.getPaddingRight();
        String recString = null;
        int recBackground = R.drawable.btn_minerva;

        if (ItvFusionApp.isInstantiated(RecordingsDataManager.class)) {
            if (details != null) {
                scheduledState = ItvFusionApp.getInstance(RecordingsDataManager.class).getScheduledState(details);
                switch(scheduledState) {
                    case CONFLICTING_RECORDING:
                        recButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_details_war_rec, 0, 0, 0);
                        recString = getActivity().getString(R.string.cancel_recording);
                        recBackground = R.drawable.btn_minerva_red;
                        break;
                    case SERIES_RECORDING:
                        recButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_details_ser_rec, 0, 0, 0);
                        recString = getActivity().getString(R.string.cancel_recording);
                        recBackground = R.drawable.btn_minerva_red;
                        break;
                    case SERIES_RECORDING_DISABLED:
                        recButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_details_ser_rec, 0, 0, 0);
                        recString = getActivity().getString(R.string.cancel_recording);
                        recBackground = R.drawable.btn_minerva_red;
                        break;
                    case SINGLE_RECORDING:
                        recButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_details_rec, 0, 0, 0);
                        recString = getActivity().getString(R.string.cancel_recording);
                        recBackground = R.drawable.btn_minerva_red;
                        break;
                    case SINGLE_RECORDING_DISABLED:
                        recButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_details_rec, 0, 0, 0);
                        recString = getActivity().getString(R.string.cancel_recording);
                        recBackground = R.drawable.btn_minerva_red;
                        break;
                    case UNSCHEDULED:
                        recButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_details_rec, 0, 0, 0);
                        recString = getActivity().getString(R.string.record);
                        recBackground = R.drawable.btn_minerva;
                        break;
                    // For any other state recString stays null, so the button shows empty text on
                    // the plain background.
                    default:
                        // Do nothing.
                        break;
                    }

                recButton.setText(recString);
                recButton.setBackgroundResource(recBackground);
                // This untagged tag is separate from the keyed detailed_object tag, which is the
                // one onClick reads.
                recButton.setTag(details);
                recButton.setPadding(padding, 0, padding, 0);
                // The button stays usable until the program's end time has passed. For example, an
                // end of 10:00 checked at 10:05 leaves it disabled and hidden.
                recButton.setEnabled(details.getEndDateTime() >= System.currentTimeMillis());
            }
        } else {
            recButton.setEnabled(false);
        }

        return scheduledState;
    }

    /**
     * Fetches the details off the UI thread through VideoDetailsTask and applies them to the view.
     * onPreExecute runs on the UI thread before the fetch and rebinds the provider to the current
     * companion device, which requires the host activity to be a MainActivity.
     */
    private class PresentDetails extends VideoDetailsTask {
        @Override
            protected void onPreExecute() {
            mInfoProvider = new DetailedInfoProvider(getActivity());
            mInfoProvider.setCompanionDevice(((MainActivity) getActivity()).getCompanionDevice());
        }

        @Override
            protected void onPostExecute(VideoDetails res) {
            // A null view means the fragment's view was destroyed while the task ran, so the
            // result is dropped.
            View v = DetailsFragment.this.getView();
            if (v == null) {
                return;
            }

            ItvLog.d(TAG, "got " + res.toString());
            // A restricted item shows a generic restricted title instead of its real title.
            setActionBarTitle(res.isRestricted() ? getString(R.string.restricted) : res.getTitle());
            View detailsView = v.findViewById(R.id.details_loaded);
            // On the first run the stub is inflated with phone_details. If the lookup no longer
            // returns a ViewStub on later runs, the view found is reused as it is.
            if (detailsView instanceof ViewStub) {
                ((ViewStub) detailsView).setLayoutResource(R.layout.phone_details);
                detailsView = ((ViewStub) detailsView).inflate();
            }
            DetailsFragment.this.displayDetails(res, detailsView);
            // The loading view is hidden with INVISIBLE, so it keeps its place in the layout.
            v.findViewById(R.id.details_loaded).setVisibility(View.VISIBLE);
            v.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
        }

        /**
         * A cancelled fetch is reported as a communication error. If the fragment is already
         * detached, the error is only logged.
         */
        @Override
            protected void onCancelled() {
            try {
                onCommError();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    /**
     * The item must be both Purchasable and Playable. When it can play on this device, there are
     * three paths. A free, unpurchased item runs Purchase. A paid, unpurchased item first shows
     * the PIN dialog if the session requires a PIN, and otherwise runs Purchase. A purchased free
     * item also runs Purchase, which skips the server purchase.
     */
    private void purchaseAndPlay(final Purchasable details) {
        final Playable playableContent = (Playable)details;

        if (isTechnicallyPlayable(playableContent)) {
            if (details.isFree() && !details.isPurchased()) {
                new Purchase().exec(details);
            } else if (!details.isPurchased()) {
                if (SessionDataManager.getInstance().isPinRequired() && !details.isFree()) {
                    showPinPurchaseDialog(details);
                } else {
                    new Purchase().exec(details);
                }
            } else if (details.isFree()) {
                new Purchase().exec(details);
            }
        } else {
            // When the device cannot play the item, a notice is shown. OK still purchases, asking
            // for the PIN whenever the session requires one whether or not the item is free;
            // Cancel only dismisses.
            final AlertDialog notHLS = new AlertDialog.Builder(getActivity()).create();
            notHLS.setTitle("");
            notHLS.setMessage(getActivity().getResources().getString(R.string.video_not_hls));
            notHLS.setButton(DialogInterface.BUTTON_POSITIVE,
                             getActivity().getResources().getString(R.string.ok), 
                             new DialogInterface.OnClickListener() {
                                 @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                     if (SessionDataManager.getInstance().isPinRequired()) {
                                         showPinPurchaseDialog(details);
                                     } else {
                                         new Purchase().exec(details);
                                     }
                                     notHLS.dismiss();
                                 }});

            notHLS.setButton(DialogInterface.BUTTON_NEGATIVE,
                             getActivity().getResources().getString(R.string.cancel),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                     dialog.dismiss();
                                 }
                             });
            notHLS.show();
        }
    }

    /**
     * Purchases an item and starts its playback. pd, set in onPreExecute, is dismissed in both
     * completion paths. error carries an EdgeCommException to onCancelled. playable is the item
     * actually played, which for a bundle differs from the purchased object.
     */
    private class Purchase extends ParallelTask<Purchasable, Void, Playable> {
        ProgressDialog pd;
        EdgeCommException error = null;
        Playable playable = null;

        @Override
            public void onPreExecute() {
            // The dialog is indeterminate and cancelable, and no cancel listener is set, so
            // backing out of it does not stop the purchase.
            pd = ProgressDialog.show(getActivity(), null ,getActivity().getText(R.string.purchase_dialog_message), true, true);
        }

        /**
         * Resolves what to play after purchase. For a bundle, it fetches the details of the first
         * content entry through the data manager and returns them only if they are Playable, so an
         * empty bundle yields null. Any other Playable is returned as is, and null inputs yield
         * null.
         */
        private Playable getPlayable(VideoDetails details, VodDataManager vdm) throws EdgeCommException, java.lang.InstantiationException, IOException {
            Playable result = null;

            if(details != null && vdm != null) {
                if (details instanceof VodBundle) {
                    // for bundles, we want the first item
                    List<CommonInfo> l = ((VodBundle) details).getContents();
                    if (!l.isEmpty()) {
                        VideoDetails det = vdm.get(l.get(0));
                        if (det instanceof Playable) {
                            result = (Playable) det;
                        }
                    }
                }else if(details instanceof Playable) {
                    result = (Playable)details;
                }
            }

            return result;
        }

        @Override
            protected Playable doInBackground(Purchasable... details) {
            // If the VOD manager cannot be created, vdm stays null and the task returns null,
            // which onPostExecute reports with the comm_error toast.
            VodDataManager vdm = null;
            VideoDetails purchasedObject;

            try {
                vdm = ItvFusionApp.getInstance(VodDataManager.class);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            try {
                if (vdm != null && details[0] != null) {
                    // Already purchased items skip the server call and only resolve their
                    // playable.
                    if (details[0].isPurchased()) {
                        purchasedObject = (VideoDetails) details[0];
                        playable = getPlayable(purchasedObject, vdm);
                    }else{
                        purchasedObject = vdm.purchase(getActivity(), details[0]);
                        playable = getPlayable(purchasedObject, vdm);                    
                    }
                } else {
                    purchasedObject = null;
                    playable = null;
                }
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
                purchasedObject = null;
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
                purchasedObject = null;
                this.cancel(true);
            } catch (EdgeCommException exc) {
                ItvLog.w(TAG, exc.toString());
                exc.printStackTrace();
                error = exc;
                this.cancel(true);
                purchasedObject = null;
            }

            // The purchased object itself is returned as the asset, while the playable field holds
            // what will be played, such as a bundle's first item.
            return (Playable) purchasedObject;
        }

        @Override
            protected void onPostExecute(Playable asset) {
            // The dialog is dismissed before the activity check so that it does not stay on screen
            // when the fragment has been detached.
            pd.dismiss();

            if (getActivity() == null) {
                return;
            }

            if (asset != null) {
                ((MainActivity) getActivity()).getAnalyticsListener().onVodPurchase(asset);

                // The purchase is reported to the analytics listener first. If the session allows
                // playback, the resolved playable starts at position 0, after a refresh when it
                // does not report itself technically playable.
                if (SessionDataManager.getInstance().hasPlayback()) {
                    if (!playable.isTechnicallyPlayable()) {
                        notifyPlayableUpdated();
                    }

                    ((MainActivity) getActivity()).startPlaybackOf(playable, false, true, 0);
                } else {
                    // if we can't play it immediately, force a refresh so that the purchase/restriction status is correct
                    notifyPlayableUpdated();
                }
            } else {
                Toast.makeText(getActivity(), R.string.comm_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
            protected void onCancelled(Playable result) {
            pd.dismiss();

            if (getActivity() == null) {
                return;
            }

            // An EdgeCommException carrying return code 1304 shows the limit_exceeded toast. Every
            // other cancellation, including an IOException where error stays null, goes to
            // onCommError.
            if(error != null && error.getError() != null && error.getError().getReturnCode() == 1304) {
                Toast.makeText(getActivity(), R.string.limit_exceeded, Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    onCommError();
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Single click handler for every generated button. The five playback ids read their tags, and
     * a missing position tag, as on Rent, becomes -1.
     */
    @Override
        public void onClick(View view) {
        VideoDetails detailedObject;
        CommonInfo playbackObject;
        Integer position;

        switch (view.getId()) {
        case R.id.details_play_btn:
        case R.id.details_rent_btn:
        case R.id.details_resume_btn:
        case R.id.details_restart_btn:
        case R.id.details_trailer_btn:
            detailedObject = (VideoDetails) view.getTag(R.id.detailed_object);
            playbackObject = (CommonInfo) view.getTag(R.id.playback_object);
            position = (Integer) view.getTag(R.id.playback_position);
            if (position == null) {
                position = -1;
            }

            // In case if asset is a vod asset and is not purchased - make purchase dialog
            if (playbackObject instanceof Purchasable && !((Purchasable)detailedObject).isPurchased()) {
                purchaseAndPlay((Purchasable)detailedObject);
            } else {
                // everything is ok - we can play in now
                CommonInfo vi;

                // for bundles, we want to play the first item
                if (detailedObject instanceof VodBundle) {
                    vi = null;
                    List<CommonInfo> l = ((VodBundle) detailedObject).getContents();

                    if (!l.isEmpty()) {
                        vi = l.get(0);
                    }
                } else {
                    vi = playbackObject;
                }

                try {
                    getMainActivity().startPlaybackOf(vi, false, true, position);
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
            }

            break;

        // Opens the scheduling screen for the program stored in the keyed detailed_object tag,
        // titled with the program's title.
        case R.id.details_record_btn:
            TvProgram tvProgram = (TvProgram) view.getTag(R.id.detailed_object);
            try {
                getMainActivity().presentNewFragment(
                        ItvFragment.newInstance(SchedulesFragment.class, tvProgram)
                        .setActionBarTitle(tvProgram.getTitle()));
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
            break;
        }
    }
}
