/*
 * Drives the tablet main screen. A background task first brings up the data managers. A completion
 * runnable then builds up to five navigation tabs from the services the session offers, wires the
 * player and starts playback of an NFC-supplied item or the last tuned channel. Each tab listener
 * keeps its fragment, its saved state and a mirror of its nested fragment stack, so switching tabs
 * rebuilds that stack. Playback requests pass through the startPlaybackOf overloads, which either
 * push the item to a companion screen after parental checks or start local playback. The current
 * playable, companion device, fragment size and parental lock are kept in step with the menu, the
 * fragment and player callbacks.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.DataUpdate;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.Initializer;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.itvfusion.devices.tablets.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.tablets.adapters.SpinnerNavItem;
import com.vallenex.android.itvfusion.devices.tablets.adapters.TitleNavigationAdapter;
import com.vallenex.android.itvfusion.devices.tablets.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecommendationsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecordingsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFragment;
import com.vallenex.android.itvfusion.devices.tablets.handlers.AbsPreviewHandler;
import com.vallenex.android.itvfusion.devices.tablets.handlers.BasicPreviewHandler;
import com.vallenex.android.itvfusion.devices.tablets.views.OverlayHolder;
import com.vallenex.android.multiscreen.ItvAndroidTabDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.ListUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tablet activity that also acts as the NFC push source: when a beam is requested it describes the
 * current playback in an NDEF message, and onNewIntent reads the same layout back from a received
 * message.
 */
public class MainActivity extends SharedMain implements NfcAdapter.CreateNdefMessageCallback {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Created in Initialize.onPreExecute and cleared once it has run; whichever of onPostExecute
	 * or onResume sees it ready first runs it, so tab setup happens once per initialization.
	 */
	private InitCompleteRunnable initializationComplete;

	/**
	 * True while the fragment holder is stretched over the player area; expandFragment and
	 * shrinkFragment test it so each animation runs only from the opposite state.
	 */
	private boolean fragmentFullScreen = false;

	private OverlayHolder mseHolder;

	/**
	 * Replaced by the value that present returns, so the next preview goes through whatever
	 * handler the previous one selected.
	 */
	private AbsPreviewHandler previewPresenter;

	/**
	 * Last asset that passed the recommendation threshold in showRecommendations; it can stay set
	 * after the player moves on to content that does not qualify.
	 */
	private ItvPlayableObject currentAssetPlayable;

	private TitleNavigationAdapter adapter;

	private ArrayList<SpinnerNavItem> navSpinner;
	/**
	 * Index into tabListeners of the shown tab, or -1 before any tab is selected; presentFragment
	 * and onBackPressed use it directly, so they need a tab to have been selected first.
	 */
	int lastSelectedTab = -1;

	/**
	 * Stays null until onCreateOptionsMenu runs, so menu updates in mseDevicesUpdated,
	 * setCompanionDevice and setParentalIconState are skipped before that.
	 */
	private Menu menuHandle;

	private DetailsHandler detailsHandler;

	private MseFlipper mseFlipper;

	private ItvScreenAdapter mseAdapter;

	/**
	 * Set by release so onDestroy skips its own teardown after the activity has already handed
	 * over to the initializer.
	 */
	private boolean emergencyRelease;

	/**
	 * False on the first onResume after onCreate and true on every later one, so the restart-only
	 * work in onResume runs only after a pause.
	 */
	private boolean resumingFromPause;

	private ItvFragmentType mFragmentType = null;

	/**
	 * The item the player last accepted in play, or set directly for NFC launches; onStop clears
	 * it, and fragments, analytics, the multiscreen flipper and parental rechecks all read it.
	 */
	private CommonInfo currentPlayable;

	/**
	 * Holo Light themed context used for dialogs, the progress dialog and toasts, and returned by
	 * getThemedContext.
	 */
	private ContextThemeWrapper mWrapper;

	private NfcAdapter nfcAdapter;

	private PendingIntent pendingIntent;

	private IntentFilter[] intentFiltersArray;

	private String[][] techListsArray;

	/**
	 * Item to restart in onResume after a pause: onPause fills it from the player, and
	 * onNewIntent, which Android calls between those two, can replace it with content received
	 * over NFC.
	 */
	private ItvPlayableObject resumePlayable;

	private RemoteControlLayout remoteControl;

	private OverlayHolder rcHolder;

	private ProgressDialog pd;

	/**
	 * Kept in the same order as the action bar tabs and the list-navigation items, so a navigation
	 * position is also an index into this list.
	 */
	private List<TabListener> tabListeners;

	/**
	 * Keeps one root fragment instance per tab and restores it on every selection, along with the
	 * bundle saved when the tab was left and the nested fragments opened on top of it.
	 */
	private class TabListener implements ActionBar.TabListener {
		private ItvFragment mFragment;
		private Bundle savedState = new Bundle();
		/**
		 * Mirror of the fragment manager's back stack for this tab; presentFragment appends to it
		 * and onBackPressed removes from its end, so it can be replayed when the tab comes back.
		 */
		private List<FragmentDescriptor> stack = new ArrayList<FragmentDescriptor>();

		/**
		 * Holds just enough to rebuild a nested fragment through ItvFragment.newInstance: its
		 * class and the list it was opened with.
		 */
		private class FragmentDescriptor {
			private final Class<? extends ItvFragment> clazz;
			private final List<? extends CommonInfo> parentList;

			public FragmentDescriptor(Class<? extends ItvFragment> clazz, List<? extends CommonInfo> parentList) {
				this.clazz = clazz;
				this.parentList = parentList;
			}
		}

		public TabListener(Fragment tab) {
			mFragment = (ItvFragment) tab;
		}

		public TabListener(Fragment tab, ItvCommonObject rootObj) {
			this(tab);
		}
		/**
		 * The given bundle replaces the empty default state, so the first onTabSelected restores
		 * from it.
		 */
		public TabListener(Fragment tab, Bundle params, ItvCommonObject rootObj) {
			this(tab, rootObj);
			savedState = params;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Keeps the shared index in step when the action bar drives selection rather than the
			// list navigation callback.
			lastSelectedTab = tabListeners.indexOf(this);
			mseHolder.hide();
			rcHolder.hide();
			try {
				// Any previous search results are dropped whenever a tab is entered; a missing
				// search manager is only logged.
				if(ItvFusionApp.isInstantiated(SearchDataManager.class)) {
					ItvFusionApp.getInstance(SearchDataManager.class).clear();
				}
			} catch (InstantiationException e) {
				ItvLog.d(TAG, e.toString());
			}

			mFragmentType = mFragment.getType();
			// restore fragment state before attaching to the view
			mFragment.restoreState(savedState);

			// Called before the fragment is attached so it already knows what is playing when it
			// first draws.
			mFragment.notifyPlaybackChanged(getCurrentPlayback());

			// clear backstack before replacing main fragment
			FragmentManager fm = getFragmentManager();
			// Each popBackStack call is asynchronous and removes one entry; with three nested
			// fragments the loop queues three pops ahead of the replace below.
			int presentedFragments = fm.getBackStackEntryCount();
			for (int i=0; i<presentedFragments; ++i) {
				fm.popBackStack();
			}
			// The root fragment is kept off the back stack, so back from the root falls through to
			// the options menu in onBackPressed.
			fm.beginTransaction()
				.replace(R.id.main_fragment_holder, mFragment)
				.disallowAddToBackStack()
				.commit();
			// recreate previous backstack
			for (FragmentDescriptor fd : stack) {
				// Each saved nested fragment is rebuilt fresh and pushed under the URI of its
				// first parent item, the same name presentFragment uses, so back navigation
				// behaves as before the switch.
				fm.beginTransaction()
					.add(R.id.main_fragment_holder, ItvFragment.newInstance(fd.clazz, fd.parentList))
					.addToBackStack(fd.parentList.get(0).getUri())
					.commit();
			}

			getAnalyticsListener().onTabEnter(mFragment.getType().ordinal());

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			mseHolder.hide();
			rcHolder.hide();
			return;
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The state returned here is what onTabSelected restores the next time this tab is
			// chosen.
			savedState = mFragment.saveState();
			getAnalyticsListener().onTabExit(mFragment.getType().ordinal());
		}

		private void addToBackstack(ItvFragment fragment) {
			if (!(fragment instanceof SearchFragment)) { // do not store search fragment on backstack
				stack.add(new FragmentDescriptor(fragment.getClass(), fragment.getParentList()));
			}
		}

		private boolean popBackstack() {
			int size = stack.size();
			if (size > 0) {
				stack.remove(size-1);
			}
			// returns true if there was at least one entry in backstack
			return size!=0;
		}

	}

	/**
	 * Runs the network-bound setup off the main thread under a wake lock, then leaves the result
	 * in initializationComplete for the main thread to apply.
	 */
	private class Initialize extends ParallelTask<Void, Void, Void> {

		TvChannel currentChannelObject = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The runnable must exist before doInBackground starts, because the background step
			// writes the loaded channel into it.
			initializationComplete = new InitCompleteRunnable();
			((ItvFusionApp)getApplication()).acquireWakeLock();
		}

		@Override
		protected Void doInBackground(Void... v) {

			try {
				// Each manager below is set up in its own try block, so one that fails to
				// instantiate does not stop the others.
				instantiateEdgeDataManagers();
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}

			/*
			 * Retrieve and store the accounts for this box
			 */
			try{
				// The user manager is only needed to fetch and store the accounts for this
				// device's MAC address, so it is released right after.
				final UsersDataManager userDataManager = getInstance(UsersDataManager.class);
				final SessionDataManager session = ItvFusionApp.getInstance(SessionDataManager.class);
				userDataManager.retrieveAndStoreAccounts(session.getMacAddress());

				MinervaActivity.release(UsersDataManager.class);

			} catch (InstantiationException e){
				ItvLog.e(TAG, "InstantiationException!");
			}

			// Recommendation managers are created only when the session offers recommendations;
			// the JSON data from the session feeds both of them.
			if (SessionDataManager.getInstance().hasRecommendations()) {
				try {
					JSONObject reco = SessionDataManager.getInstance().getRecommendationsData();
					RecommendationsDataManager.instantiate(reco, getString(R.string.recommendations_title),
							getString(R.string.recommendation_for_last_seen), (ItvFusionApp)getApplication());
					MXRecommendationManager.instantiate(MainActivity.this, reco);
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}

			if (SessionDataManager.getInstance().hasRS()) {
				try {
					RecordingsDataManager.instantiate((ItvFusionApp)getApplication());
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}

			if (SessionDataManager.getInstance().hasAnalytics()) {
				try {
					AnalyticsManager.instantiate(getContext(), SessionDataManager.getInstance().getAnalyticsData(), R.raw.edgekeystore);
				} catch (JSONException e) {
					ItvLog.w(TAG, e.toString());
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
			try {
				// The saved value is a position in the channel lineup; with a lineup of 10, a
				// stored 12 or -1 is reset to 0.
				int currentChannel = getPreferences(Activity.MODE_PRIVATE).getInt("LAST_PLAYED_CHANNEL", 0);
				if ((currentChannel < 0) || (currentChannel >= getInstance(EpgDataManager.class).getChannelLineup().length)) {
					currentChannel = 0;
				}
				// An empty lineup leaves currentChannelObject null, so the completion runnable
				// starts no playback.
				if(getInstance(EpgDataManager.class).getChannelLineup().length != 0){
					try{
						currentChannelObject = (TvChannel) getInstance(EpgDataManager.class).get(getInstance(EpgDataManager.class).getChannel(currentChannel));
					}catch (EdgeCommException e) {
						ItvLog.w(TAG, e.toString());
					} catch (IOException e) {
						ItvLog.w(TAG, e.toString());
					}
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}

			// Reached whether or not the steps above succeeded, so a login is reported even with
			// some managers missing.
			getAnalyticsListener().onLogin();

			// hand the loaded channel over to the completion runnable
			initializationComplete.initTaskCompleted = true;
			initializationComplete.currentChannelObject = currentChannelObject;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The runnable runs here only when releasing the wake lock reports success; otherwise
			// it stays set and onResume runs it, since the ready flag was already set in
			// doInBackground.
			if (initializationComplete != null && ((ItvFusionApp)getApplication()).releaseWakeLock()) {
				initializationComplete.run();
				initializationComplete = null;
			}
		}
	}

	/**
	 * Builds the navigation on the main thread once initialization is done; initTaskCompleted
	 * tells onResume whether running it now is allowed.
	 */
	private class InitCompleteRunnable implements Runnable {
		private boolean initTaskCompleted = false;
		private TvChannel currentChannelObject = null;

		@Override
		public void run() {
			// Starts every session locked, which also refreshes the lock icon and any attached
			// fragment.
			lockParental();
			ActionBar actionBar = getActionBar();

			// These four lists grow together, one entry per tab in the same order, which keeps
			// navigation positions aligned with tabListeners.
			navSpinner = new ArrayList<SpinnerNavItem>();
			tabListeners = new ArrayList<TabListener>();
			List<ItvRootObject> searchables = new ItvList<ItvRootObject>();
			List<ActionBar.Tab> tabs = new ArrayList<ActionBar.Tab>();

			// The guide tab needs live TV in the session, an EPG manager and at least one channel;
			// its fragment opens with the live TV root and the live channels root.
			try{
				if(SessionDataManager.getInstance().hasLiveTv() &&
						isInstantiated(EpgDataManager.class) &&
						getInstance(EpgDataManager.class).getChannelLineup().length != 0) {
					ItvRootObject liveTvRoot = getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.LIVE_TV);
					ItvRootObject tvChannelsRoot = EpgDataManager.LIVE_CHANNELS_ROOT;
					ItvList<ItvRootObject> liveTabRoot = new ItvList<ItvRootObject>();
					liveTabRoot.add(liveTvRoot);
					liveTabRoot.add(tvChannelsRoot);
					TabListener listener =
						new TabListener(
								ItvFragment.newInstance(LiveTvFragment.class, liveTabRoot),
								new Bundle(), getInstance(EpgDataManager.class).getRoot());
					tabListeners.add(listener);
					navSpinner.add(new SpinnerNavItem(R.string.guide, R.drawable.ic_tab_live));
					tabs.add(getActionBar().newTab()
							.setText(R.string.guide)
							.setIcon(R.drawable.ic_tab_live)
							.setTabListener(listener));
					if (liveTvRoot.isSearchable()){
						searchables.add(liveTvRoot);
					}
					// The live channels root is added without a searchable check; the filter below
					// drops it if it is not searchable.
					searchables.add(EpgDataManager.LIVE_CHANNELS_ROOT);
				}
			} catch(InstantiationException e){
				ItvLog.w(TAG, e.toString());
			}


			try{
				if(SessionDataManager.getInstance().hasVod() &&
						isInstantiated(VodDataManager.class) &&
						getInstance(VodDataManager.class).getAllRootCategories().length != 0){
					ItvRootObject vodRoot = ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.VOD);
					TabListener listener = 
							new TabListener(
									ItvFragment.newInstance(VodFragment.class, getInstance(VodDataManager.class).getAllRootCategories()[0]),
									new Bundle(), getInstance(VodDataManager.class).getRoot());
					tabListeners.add(listener);
					navSpinner.add(new SpinnerNavItem(R.string.on_demand, R.drawable.ic_tab_ondemand));

					tabs.add(getActionBar().newTab()
							.setText(R.string.on_demand)
							.setIcon(R.drawable.ic_tab_ondemand)
							.setTabListener(listener));
					if (vodRoot.isSearchable()){
						searchables.add(vodRoot);
					}
				}
			} catch(InstantiationException e){
				ItvLog.w(TAG, e.toString());
			}

			try{
				// The recordings tab needs both the session flag and a recordings manager that
				// Initialize managed to create.
				if(SessionDataManager.getInstance().hasRS() && isInstantiated(RecordingsDataManager.class)){
					final ItvRootObject recordingsRoot = getInstance(RecordingsDataManager.class).getRoot();
					TabListener listener = new TabListener(
									ItvFragment.newInstance(RecordingsFragment.class, recordingsRoot),
									new Bundle(), recordingsRoot
					);
					tabListeners.add(listener);
					navSpinner.add(new SpinnerNavItem(R.string.recordings, R.drawable.ic_dvr));
					tabs.add(getActionBar().newTab()
							.setText(R.string.recordings)
							.setIcon(R.drawable.ic_dvr)
							.setTabListener(listener));
					if (recordingsRoot.isSearchable()) searchables.add(recordingsRoot);
				}
			} catch(InstantiationException e){
				ItvLog.w(TAG, e.toString());
			}

			//setup search roots and tab
			if (searchables.size() > 0) {
				//sort list
				searchables = ListUtils.sortListByType(searchables, ItvObjectType.VOD, ItvObjectType.LIVE_TV, ItvObjectType.DVR, ItvObjectType.LIVE_CHANNEL);
				// Sorting puts on-demand, live TV, recordings and channels in that order, and the
				// filter keeps only searchable roots, so the search tab is added only if at least
				// one remains.
				searchables = ListUtils.filter(searchables, new ListUtils.F1<Boolean, ItvRootObject>() {
					@Override
					public Boolean apply(ItvRootObject arg) {
						return arg.isSearchable();
					}
				});
				if (searchables.size() > 0) {
					TabListener listener =
						new TabListener(
								ItvFragment.newInstance(SearchFragment.class, searchables));
					tabListeners.add(listener);
					navSpinner.add(new SpinnerNavItem(R.string.search, R.drawable.ic_search));
					tabs.add(getActionBar().newTab()
							.setText(R.string.search)
							.setIcon(R.drawable.ic_search)
							.setTabListener(listener));
				}

			}


			// The recommendations tab depends only on its manager existing, which Initialize
			// creates when the session has recommendation data.
			if (isInstantiated(MXRecommendationManager.class)) {
				TabListener listener =
					new TabListener(
							ItvFragment.newInstance(RecommendationsFragment.class, MXRecommendationManager.ROOT));
				tabListeners.add(listener);
				navSpinner.add(new SpinnerNavItem(R.string.recommendations_title, R.drawable.ic_tab_ondemand));
				tabs.add(getActionBar().newTab()
						.setText(R.string.recommendations_title)
						.setIcon(R.drawable.ic_tab_ondemand)
						.setTabListener(listener));
			}

			// title drop down adapter
			adapter = new TitleNavigationAdapter(getApplicationContext(), navSpinner);

			// assigning the spinner navigation
			actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {

				// List navigation does not fire the tab callbacks, so this selects and unselects
				// the listeners directly; they ignore the null tab and transaction.
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					ItvLog.d(TAG, String.format(
							"onNavigationItemSelected (position: %d) (itemId: %d) (previousPosition: %d)",
							itemPosition, itemId, lastSelectedTab)
					);

					if (lastSelectedTab > -1) {
						tabListeners.get(lastSelectedTab).onTabUnselected(null, null);
					}
					lastSelectedTab = itemPosition;
					tabListeners.get(itemPosition).onTabSelected(null, null);
					return true;
				}
			});

			// A drop-down list is used only with more than three tabs and the resource flag set;
			// with live, on-demand, recordings and search that is four, so the list is used.
			if (tabListeners.size() > 3 && getResources().getBoolean(R.bool.enable_actionbar_list_navigation)) {
				// enabling list navigation
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			} else {
				// enabling tabs
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			}

			// Tabs are added only after the navigation mode is set, and the first one added is
			// selected, which runs its onTabSelected.
			for (ActionBar.Tab tab : tabs) {
				actionBar.addTab(tab);
			}

			try {
				// The player is given this activity's size manager and listener, and its details
				// overlay is handed to the details handler.
				if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
					ItvFusionApp.getInstance(MinervaPlayer.class).setFullScreenManager(playerManager);
					ItvFusionApp.getInstance(MinervaPlayer.class).setPlayerListener(playerListener);
					detailsHandler.setDetailsOverlay(ItvFusionApp.getInstance(MinervaPlayer.class).getDetailsOverlay());
				}
			} catch (InstantiationException e) {
				ItvLog.d(TAG, e.toString());
			}

			// starting playback

				/*
				 * Started with content from an NFC tag
				 */
			if(getIntent().getStringExtra("NFC_URI") != null) {
				// A launch intent carrying an NFC URI wins over the last channel; it is played
				// locally and forced, starting at the given position.
				currentPlayable = new ItvCommonObject();
				currentPlayable.setUri(getIntent().getStringExtra("NFC_URI"));
				int currentPlayablePosition = 0;
				try {
					// A missing or non-numeric position is logged and playback starts at 0.
					currentPlayablePosition = Integer.valueOf(getIntent().getStringExtra("NFC_POSITION"));
				} catch (NumberFormatException e) {
					ItvLog.w(TAG, e.toString());
				}
				startPlaybackOf(currentPlayable, true, true, currentPlayablePosition);
			}
				/*
				 * Otherwise tune to the last played channel
				 */
				else{
					// Only reached without an NFC URI; null here means no lineup or a failed
					// channel lookup.
					if (currentChannelObject != null) {
						startPlaybackOf(currentChannelObject, true);
					}
				}


			// applying multiscreen
			if (SessionDataManager.getInstance().hasMultiScreen()) {
				// The multiscreen manager may already exist from onResume, so it is created only
				// if missing before being started.
				try {
					if (!StbManager.isInstantiated()) {
						StbManager.instantiate((ItvFusionApp) getApplication());
					}
					StbManager.getInstance().start(getContext(), R.raw.edgekeystore);
				} catch (InstantiationException e) {
					ItvLog.d(TAG, e.toString());
				}
			}

			// The fragment holder is pinned below the player holder at its current measured
			// height; the expand and shrink animations change this height later.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					findViewById(R.id.main_fragment_holder).getHeight());
			lp.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
			findViewById(R.id.main_fragment_holder).setLayoutParams(lp);

			// The progress dialog shown in onCreate is dismissed only here, so it stays up until
			// the tabs are ready.
			pd.dismiss();

			// Without a player the fragment takes over the player area; posting to the view queue
			// runs this after the pending layout pass.
			if (!ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
				findViewById(R.id.main_fragment_holder).post(new Runnable() {

					@Override
					public void run() {
						expandFragment();
					}
				});
			}
		}
	}



	/**
	 * Checks the core managers, builds the layout, overlays, menu look, NFC dispatch data and
	 * player, then starts Initialize, which finishes the setup later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Reset before the manager check, so only a release from this run can skip teardown in
		// onDestroy.
		emergencyRelease = false;
		setAnalyticsEventListener(new AnalyticsEventListenerImpl());

		/*
		 * ItvEdgeManager is not instantiated, the facade is corrupted. Ending application
		 */
		if (!isInstantiated(ItvEdgeManager.class) || !isInstantiated(BrandingDataManager.class) || !isInstantiated(SessionDataManager.class)) {
			/*
			 * Calling super onCreate() is necessary even with the release()
			 */
			super.onCreate(new Bundle());
			// Android requires super.onCreate to be called even when the activity leaves at once,
			// which is why it runs with an empty bundle above.
			release();
			return;
		}

		// From here on the three core managers are known to exist.
		super.onCreate(savedInstanceState);
		mWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);

		isInstantiated(RecordingsDataManager.class);

		// The local device entry is built once here; onResume may later set it to null when the
		// session has no playback.
		THIS_SCREEN = createDevice();

		setContentView(R.layout.main);

		// The remote control view is hidden after its first layout, so it is measured before being
		// hidden; returning false cancels that one frame so it never appears.
		findViewById(R.id.main_remote_control).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				View remote = findViewById(R.id.main_remote_control);
				remote.getViewTreeObserver().removeOnPreDrawListener(this);
				remote.setVisibility(View.GONE);
				return false;
			}
		});

		mseFlipper = (MseFlipper) findViewById(R.id.main_mse_flipper);
		mseHolder = (OverlayHolder) findViewById(R.id.mse_overlay_holder);
		remoteControl = (RemoteControlLayout) findViewById(R.id.main_remote_control);
		rcHolder = (OverlayHolder) findViewById(R.id.rc_overlay_holder);
		// The companion, pull and push actions and the remote control are wired only when the
		// session offers multiscreen; otherwise both overlay holders hold nothing.
		if (SessionDataManager.getInstance().hasMultiScreen()) {
			mseHolder.hold(R.id.main_mse_flipper);
			mseFlipper.addAction(R.string.mse_action_set_companion, R.id.mse_list_companion, true, mseActionListener);
			mseFlipper.addAction(R.string.mse_action_pull, R.id.mse_list_pull, false, mseActionListener);
			mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push, false, mseActionListener);

			rcHolder.hold(R.id.main_remote_control);
			remoteControl.setRCLister(rcListener);
			remoteControl.setBackgroundColor(0xff3f3f3f);
		}

		if (SessionDataManager.getInstance().hasAnalytics()) {
			AnalyticsManager.startWorkerThread();
		}

		// Details are shown in the main details frame; play, setParentalIconState and the player
		// listener read back what is displayed there.
		detailsHandler = new DetailsHandler(this, (FrameLayout) findViewById(R.id.main_details));

		previewPresenter = new BasicPreviewHandler(this);

		resumingFromPause = false;

		// set defaults
		getActionBar().setDisplayShowTitleEnabled(false);
		// Opening or closing the overflow menu closes both overlays so they never sit over the
		// menu.
		getActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
			
			@Override
			public void onMenuVisibilityChanged(boolean isVisible) {
				mseHolder.hide();
				rcHolder.hide();
			}
		});
		try {
			// The operator logo from branding is used when present, otherwise the built-in logo.
			if (getInstance(BrandingDataManager.class).getOperatorLogo() != null) {
				getActionBar().setLogo(
						new BitmapDrawable(getResources(),
								getInstance(BrandingDataManager.class).getOperatorLogo()));
			} else {
				getActionBar().setLogo(R.drawable.logo_itvfusion);
			}
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		getActionBar().setDisplayUseLogoEnabled(true);

		// Hides the system status bar for the whole window.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Null on devices without NFC, which is why every later NFC call checks for it.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// The single-top flag makes foreground dispatch reuse this activity, so tags arrive in
		// onNewIntent instead of a new instance.
		pendingIntent = PendingIntent.getActivity(
				this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			ItvLog.w(TAG, e.toString());
		}
		intentFiltersArray = new IntentFilter[] {
				ndef,
		};

		// Foreground dispatch listens for NDEF messages with the app's MIME type and for the NfcF
		// technology.
		techListsArray = new String[][] { new String[] { NfcF.class.getName() } };

		// Dialog shown for preparation of the app
		pd = ProgressDialog.show(mWrapper, null, getResources().getText(R.string.initializing), false);

		// The player is created only when the session allows playback; any reflection error is
		// logged and leaves no player registered.
		if (SessionDataManager.getInstance().hasPlayback()) {
			try {
				Class c = MinervaPlayer.class;
				// The player class is named in a string resource and must have a constructor
				// taking a Context and a RelativeLayout; it is built into the player holder view.
				Class clazz = Class.forName(getString(R.string.hls_player));
				Constructor playerConstructor = clazz.getDeclaredConstructor(
						new Class[]{Context.class, RelativeLayout.class});
				MinervaPlayer player = (MinervaPlayer)playerConstructor.newInstance(getContext(), (RelativeLayout) findViewById(R.id.main_player_holder));
				// Registers the object as the MinervaPlayer singleton, which later isInstantiated
				// and getInstance calls find.
				ItvFusionApp.onSingletonInstantiated(c, player);
			} catch (ClassNotFoundException e) {
				ItvLog.e(TAG, "error creating player: " + e.toString());
			} catch (InstantiationException e) {
				ItvLog.e(TAG, "error creating player: " + e.toString());
			} catch (IllegalAccessException e) {
				ItvLog.e(TAG, "error creating player: " + e.toString());
			} catch (IllegalArgumentException e) {
				ItvLog.e(TAG, "error creating player: " + e.toString());
			} catch (InvocationTargetException e) {
				ItvLog.e(TAG, "error creating player: " + e.toString());
			} catch (NoSuchMethodException e) {
				ItvLog.e(TAG, "error creating player: " + e.toString());
			}
		}

		chacheFragmentLayout();

		if (nfcAdapter != null) {
			// Lets the system ask this activity for a message each time a beam starts.
			nfcAdapter.setNdefPushMessageCallback(this, this);
		}

		// Must come last: the completion runnable uses the progress dialog, the details handler
		// and the player created above.
		new Initialize().exec();
	}

	/**
	 * Emergency exit when core managers are missing: marks the user logged out in the login
	 * screen's preferences and returns to the initializer.
	 */
	@Override
	public void release() {
		ItvLog.w(TAG, "ItvEdgeManager has died");

		SharedPreferences prefs = getSharedPreferences(Login.class.getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putString("LOGGED_IN",  "NO");
		prefsEditor.commit();

		// Set before finish so the onDestroy that follows skips releasing managers.
		emergencyRelease = true;
		final Intent initializationIntent = new Intent(this, Initializer.class);
		initializationIntent.putExtra("LOGGED_IN", false);
		startActivity(initializationIntent);
		finish();

		ItvLog.w(TAG, "Emergency release");
	}

    /**
     * Builds four MIME records in a fixed order, then an application record; onNewIntent reads the
     * first four by index, so the order must match.
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
    	Playable currentPlayback;
		String currentPlaybackURI;
		String currentPlaybackPosition;
		boolean isPlayback;
		String customerID;


		try {
			// Any failure here, including a null playable or a missing player, falls back to the
			// placeholder values below.
			currentPlayback = playerManager.pullContent();
			currentPlaybackURI = currentPlayback.getUri();
			currentPlaybackPosition = String.valueOf(currentPlayback.getPosition());
			customerID = SessionDataManager.getInstance().getCustomerId();
			isPlayback = true;
		} catch (Exception e) {
			// With isPlayback false, onNewIntent on the receiving side ignores the message.
			isPlayback = false;
			currentPlaybackURI = "NULL";
			currentPlaybackPosition = "0";
			customerID = "NO_CUSTOMER";
            ItvLog.i(TAG, "No playable for NFC");
		}

            // Payloads are string bytes in the default charset, which onNewIntent decodes with new
            // String; the position is a decimal string.
            return new NdefMessage(
                    new NdefRecord[] {
                    		createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                    				String.valueOf(isPlayback).getBytes()),
                            createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                            		customerID.getBytes()),
                            createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                            		currentPlaybackURI.getBytes()),
                            createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                            		currentPlaybackPosition.getBytes()),                            		
                            NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices")});

    }
    /**
     * The MIME type is encoded as US-ASCII, as NDEF requires for type fields; the record ID is
     * empty.
     */
    public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                mimeBytes, new byte[0], payload);
    }
    /**
     * Reads a message in the layout that createNdefMessage writes and keeps it in resumePlayable,
     * which onResume starts after the pause that precedes this call.
     */
    @Override
    public void onNewIntent(Intent intent) {
        ItvLog.d(TAG, intent.toString());
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);

        // Only the first NDEF message is used; anything else leaves resumePlayable unchanged.
        if (rawMsgs == null || rawMsgs.length == 0 || !(rawMsgs[0] instanceof NdefMessage)) {
            return;
        }
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        NdefRecord[] records = msg.getRecords();
        // Accepted only with at least four records, a playback flag of true and the same customer
        // ID as this session; anything else clears resumePlayable.
        if(records != null && records.length >= 4 &&
        		Boolean.valueOf(new String(records[0].getPayload())) &&
        		new String(records[1].getPayload()).equals(SessionDataManager.getInstance().getCustomerId())) {
        	try {
        		// The position record is trimmed before parsing; a value that does not parse
        		// clears resumePlayable instead of starting at 0.
        		resumePlayable = new ItvPlayableObject(new String(records[2].getPayload()),Integer.valueOf((new String(records[3].getPayload()).trim())));
        	} catch (NumberFormatException e) {
        		ItvLog.w(TAG, e.toString());
        		resumePlayable = null;
        	}
        }else{
        	resumePlayable = null;
        }
    }

	/**
	 * Runs the deferred completion if ready, re-registers services and NFC dispatch, rebuilds the
	 * multiscreen list, and after a pause re-locks parental control and restarts playback.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Data managers report to this activity only while it is resumed; onPause sets this back
		// to null.
		AbsDataManager.setMinervaActivity(this);

		ItvLog.d(TAG, "onResume() called");

		// run initialization completion if the init task has already finished
		if (initializationComplete != null && initializationComplete.initTaskCompleted) {
			initializationComplete.run();
			initializationComplete = null;
		}

		if(isInstantiated(AnalyticsManager.class)) {
			try {
				AnalyticsManager.resume();
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

		// multiscreen
		if (SessionDataManager.getInstance().hasMultiScreen() && !StbManager.isInstantiated()) {
			// Recreated here because onPause releases the multiscreen manager.
			StbManager.instantiate((ItvFusionApp)getApplication());
		}

		// Leaves through release if the edge or branding manager is gone, for example after the
		// process was recreated.
		if (!isInstantiated(ItvEdgeManager.class) || !isInstantiated(BrandingDataManager.class)) {
			release();
			return;
		}

		LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));
		// initializing nfc foreground dispatch
        if (nfcAdapter != null) {
            // Foreground dispatch must be enabled in onResume and disabled in onPause, as the NFC
            // API requires.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
        }

		//updating ItvScreen adapter
        List<ItvScreenDevice> mseList = new ArrayList<ItvScreenDevice>();
        
		try {
			if (isInstantiated(RecommendationsDataManager.class)) {
				getInstance(RecommendationsDataManager.class).initializeLastSeenAsset(this);
			}
		} catch (InstantiationException e1) {
			ItvLog.d(TAG, e1.toString());
		}

        // The first list entry is always this device; without playback a fresh entry is listed and
        // THIS_SCREEN is set null, so it can never be the companion.
        if (SessionDataManager.getInstance().hasPlayback()) {
            mseList.add(THIS_SCREEN);
        } else {
            ItvScreenDevice thisDevice = createDevice();
            mseList.add(thisDevice);
            THIS_SCREEN = null;
        }

	    // Each resume resets the companion to this screen, or to null when playback is off, which
	    // makes startPlaybackOf ignore non-local requests.
	    companionDevice = THIS_SCREEN;

		try {
			if (SessionDataManager.getInstance().hasMultiScreen()) {
				// Remote devices that can take push, pull or remote key commands are listed after
				// the local device.
				mseList.addAll(StbManager.getInstance().getDevicesWithAnyCapability(
						ItvScreenDevice.ItvScreenCapability.PUSH,
						ItvScreenDevice.ItvScreenCapability.PULL,
						ItvScreenDevice.ItvScreenCapability.REMOTE));

				mseAdapter = new ItvScreenAdapter(getContext(), R.layout.itv_screen, mseList);
				mseFlipper.setListAdapter(mseAdapter);
				StbManager.getInstance().setPlayerCommunicator(playerManager);
				StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
				mseDevicesUpdated(mseAdapter.getAllDevices());
			}
		} catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}

		// Only after a real pause: a session that was unlocked is locked again, the multiscreen
		// manager is restarted and playback from before the pause resumes.
		if (resumingFromPause) {

			try {
				if (!getInstance(ParentalControlManager.class).isLocked()) {
					lockParental();
				}
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.toString());
			}
			if (SessionDataManager.getInstance().hasMultiScreen()) {
				try {
					StbManager.getInstance().start(getContext(), R.raw.edgekeystore);
				} catch (InstantiationException e) {
					ItvLog.d(TAG, e.toString());
				}
			}
			try {
				getInstance(RecordingsDataManager.class).resume();
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			try {
				AnalyticsManager.resume();
			} catch (Exception e) {
				ItvLog.w(TAG, e.toString());
			}

			// Forced local playback from the saved position, whether the item came from the player
			// or from NFC.
			if(resumePlayable != null){
				startPlaybackOf(resumePlayable, true, true, resumePlayable.getPosition());
			}
		}

		// Tracking is released in onPause, so it is rebuilt here once a player exists to supply
		// the tracking provider.
		if (!TrackingDataManager.isInstantiated() && ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
			try {
				TrackingDataManager.instantiate(this, SessionDataManager.getInstance().getTrackingData(), ItvFusionApp.getInstance(MinervaPlayer.class).getTrackingProvider(), (ItvFusionApp)getApplication());
			} catch (InstantiationException e) {
				ItvLog.d(TAG, e.toString());
			}
		}

		// Set last so every later resume counts as returning from a pause.
		resumingFromPause = true;
	}


	/**
	 * Returning from the stopped state with the edge manager gone leaves through release.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if (!isInstantiated(ItvEdgeManager.class)) {
			release();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private Context getContext() {
		return this;
	}

	/**
	 * Checks the player's current item first, so an asset watched past the threshold becomes the
	 * result; otherwise the last recorded asset, or null, is returned.
	 */
	public ItvPlayableObject getCurrentAssetPlayable() {
		try {
			showRecommendations(ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable());
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
		}
		return currentAssetPlayable;
	}

	public void presentFragment(ItvFragment fragment) {
		presentFragment(fragment, false);

	}	
	/**
	 * Stacks the fragment over the tab root instead of replacing it and mirrors it in the current
	 * tab's stack; the replace flag is not used.
	 */
	public void presentFragment(ItvFragment fragment, boolean replace) {

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		ft.add(R.id.main_fragment_holder, fragment);

		// The first item of the parent list names the back-stack entry, so the list must not be
		// empty.
		ft.addToBackStack(fragment.getParentList().get(0).getUri());
		ft.commit();
		// Needs lastSelectedTab to be a valid index, so a tab must have been selected first.
		tabListeners.get(lastSelectedTab).addToBackstack(fragment);
	}

	/**
	 * The multiscreen menu item is enabled only when some device other than this screen is listed.
	 */
	private void mseDevicesUpdated(ItvScreenDevice[] devices) {
		if (menuHandle != null) {
			boolean hasDevices = devices != null && devices.length != 0;
			// With the list [this screen] the item is disabled; with [this screen, set-top box] it
			// is enabled.
			boolean onlyThisDevice = devices != null && devices.length == 1 && devices[0] == THIS_SCREEN;
			boolean showMseMenu = hasDevices && !onlyThisDevice;

			ItvLog.d(TAG, "mse devices updated, has devices " + hasDevices + " only this screen " + onlyThisDevice);

			MenuItem mseMenu = menuHandle.findItem(R.id.menu_mse);
			setMenuItemEnabled(mseMenu, showMseMenu);

		}
	}

	/**
	 * The local device reports itself as local and as JSON-capable; its name is the "your device"
	 * string and the manager's device name on two lines.
	 */
	private ItvScreenDevice createDevice() {
		ItvScreenDevice device = new ItvAndroidTabDevice() {
			@Override
			public boolean isLocal() {
				// this device is always reported as local
				return true;
			}
			
			/**
			 * This device always supports JSON.
			 */
			@Override
			public boolean supportsJSON() {
				return true;
			}

		};
		device.setName(getString(R.string.your_device)
				+ System.getProperty("line.separator")
				+ StbManager.deviceName);
		// Without a session manager the device has no identifier, and the activity falls back to
		// the initializer through release.
		try {
			device.setIdentifier(ItvFusionApp.getInstance(SessionDataManager.class).getDeviceId());
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
			release();
		}
		return device;
	}

	public ItvFragmentType getRootFragmentType() {
		return mFragmentType;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		ItvLog.d(TAG, "Level: " + level);
	}

	/**
	 * Only refreshes the screen list on the UI thread; the device passed in is not stored.
	 */
	public void setItvScreenDevice(ItvScreenDevice device) {
		final ListView v = (ListView) findViewById(R.id.main_itvscreen_list);
		final ArrayAdapter adapter = (ArrayAdapter) v.getAdapter();
		if (adapter != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Restricted items open only after the unlock dialog succeeds, which runs the same preview
	 * runnable.
	 */
	public void previewDetails(final CommonInfo itvObject)  {

		final Runnable preview = new Runnable() {
			
			@Override
			public void run() {
				try {
					// present returns the handler to use next time, which replaces the current
					// one.
					previewPresenter = previewPresenter.present(itvObject);
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
		};
		if (itvObject.isRestricted()) {
			showUnlockDialog(preview);
		} else {
			preview.run();
		}

	}

	/**
	 * Defaults to remote playback: with a companion other than this screen the item goes there,
	 * with no companion the request is ignored.
	 */
	public void startPlaybackOf(CommonInfo playable) {
		startPlaybackOf(playable, false);
	}

	public void startPlaybackOf(CommonInfo playable, boolean startLocally) {
		startPlaybackOf(playable, startLocally, false);
	}

	public void startPlaybackOf(CommonInfo playable, boolean startLocally, boolean forceStartPlayback) {
		startPlaybackOf(playable, startLocally, forceStartPlayback, 0);
	}

	@Override
	public void startPlaybackOf(CommonInfo playable, boolean startLocally, boolean forcePlayback, int position) {
		// Wraps the item in a bundle with no command source or ID, so no status update is sent
		// back for it.
		MseBundle bundle = new MseBundle(playable, position, null, null);
		startPlaybackOf(bundle, startLocally, forcePlayback);
	}

	/**
	 * Chooses between reporting an error, sending to the companion and playing locally;
	 * forcePlayback is only passed on to the local start task.
	 */
	@Override
	public void startPlaybackOf(final MseBundle bundle, boolean startLocally, boolean forcePlayback) {
		// Requests not marked local need a companion, which is null when the session has no
		// playback.
		if (!startLocally && companionDevice == null) {
			ItvLog.w(TAG, "No companion screen detected and no playback allowed - ignoring");
			return;
		}

		CommonInfo playable = bundle.playback;
		// A null item is reported to the player listener, and if the request came from another
		// screen that screen gets status -1 for its command.
		if (playable == null) {
			playerListener.onError(null, MinervaPlayer.PlayMode.UNKNOWN);
			if (bundle.commandSource != null && bundle.commandId != null) {
				try {
					StbManager.getInstance().sendStatusUpdate(bundle.commandSource, -1, bundle.commandId);
				} catch (StbManager.DeviceNotFoundException e) {
					ItvLog.d(TAG, e.getDevice() + " not found");
				} catch (InstantiationException e) {
				}
			}
		} else if (!startLocally && companionDevice != THIS_SCREEN) {
			// playback goes to the companion device
			final Runnable sendToCompanion = new Runnable() {

				@Override
				public void run() {
					try {
						StbManager.getInstance().sendPushCommand(companionDevice, bundle.playback, bundle.position);
					} catch (StbManager.DeviceNotFoundException e) {
						showCompanionDeviceUnavailable();
					} catch (InstantiationException e) {
						ItvLog.d(TAG, e.toString());
					}
				}
			};
			// For channels the check uses the program now scheduled; an EPG that is not collected
			// yet drops the request after logging.
			if (bundle.playback.getType() == ItvObjectType.TV_CHANNEL) {
				try {
					if (getInstance(ParentalControlManager.class).getPermissions(
							getInstance(EpgDataManager.class).getCurrentScheduledProgram((ItvChannelObject) bundle.playback)).isAllowed()) {
						sendToCompanion.run();
					} else {
						ItvLog.d(TAG, "sending restricted programs is not allowed");
						playbackHandler.post(new Runnable() {

							@Override
							public void run() {
								showUnlockDialog(sendToCompanion);
							}
						});
					}
				} catch (EpgDataManager.EpgNotCollectedException e) {
					ItvLog.w(TAG, e.toString());
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			} else if (!bundle.playback.isRestricted()) {
				sendToCompanion.run();
			} else {
				// Restricted non-channel items wait for the unlock dialog, which then runs the
				// same send.
				playbackHandler.post(new Runnable() {

					@Override
					public void run() {
						showUnlockDialog(sendToCompanion);
					}
				});
			}
		} else {
			// local playback
			if (findViewById(R.id.replay_frame) != null) {
				((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.replay_frame));
			}
			if (findViewById(R.id.parental_alert_view) != null) {
				((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.parental_alert_view));
			}
			// Removes any pending Integer.MAX_VALUE messages and any replay or parental overlays
			// from the player holder before the new start.
			playbackHandler.removeMessages(Integer.MAX_VALUE);
			try {
				// An IllegalStateException from starting the task is only logged, so that request
				// starts nothing.
				new MinervaActivity.StartPlaybackTask(this).exec(bundle);
			} catch (IllegalStateException e) {
				ItvLog.e(TAG, e.toString());
			}
		}
	}

	@Override
	protected PlayerManager getPlayerManager() {
		return playerManager;
	}

	/**
	 * Hands the item to the player; on success it becomes the current playable, the fragment and
	 * any requesting screen are told, and a channel's lineup position is saved for the next start.
	 */
	@Override
	protected void play(final MseBundle bundle, final Playable playable, ParentalyRestricted parental) {
		try {
			// An expanded fragment would cover the player, so it shrinks back unless the player is
			// already full screen.
			if (!playerManager.isFullScreen() && fragmentFullScreen) {
				shrinkFragment();
			}
			
			if (ItvFusionApp.getInstance(MinervaPlayer.class).setItvObject(playable)) {
				currentPlayable = playable;
				try {
					notifyFragmentForPlayable(playable);
				} catch (FragmentDetachedException e) {
					ItvLog.w(TAG, e.toString());
				}
				// A request from another screen is answered with OK; if it was a pull command
				// still pending, this screen is also notified.
				if (bundle.commandSource != null && bundle.commandId != null) {
					if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
						playerManager.onNotificationReceived(
								THIS_SCREEN, bundle.commandId, PlayStatus.OK);
					}
					sendStatusUpdate(bundle, PlayStatus.OK);
				}
				
				// save last tuned channel to preferences
				try {
					if (isInstantiated(EpgDataManager.class)) {
						if (playable.getType() == ItvObjectType.TV_CHANNEL) {
							SharedPreferences.Editor edit = ((Activity)getContext()).getPreferences(Context.MODE_PRIVATE).edit();
							// Stores the position of the channel in the lineup, which Initialize
							// reads back and range-checks on the next start.
							edit.putInt("LAST_PLAYED_CHANNEL", getInstance(EpgDataManager.class).findChannel(getInstance(EpgDataManager.class).getChannelByUri(playable.getUri())));
							edit.commit();
						}
					}
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			} else {
				// When the player rejects the item, status goes only to a requesting screen; local
				// requests get no reply here.
				if (bundle.commandSource != null && bundle.commandId != null) {
					if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
						playerManager.onNotificationReceived(
								THIS_SCREEN, bundle.commandId, PlayStatus.UNKNOWN_ERROR);
						sendStatusUpdate(bundle, PlayStatus.OK);
					} else {
						sendStatusUpdate(bundle, PlayStatus.UNKNOWN_ERROR);
					}
				}
			}
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	@Override
	protected CommonInfo setDisplayedDetails(CommonInfo itvObject) {
		return detailsHandler.displayDetails(itvObject);
	}

	@Override
	protected Context getThemedContext() {
		return mWrapper;
	}

	public CommonInfo getCurrentPlayback() {
		return currentPlayable;
	}

	/**
	 * Returns -1 without a player. For a program it is the start time plus the position scaled by
	 * 1000, for example 1,000,000 plus 90 gives 1,090,000; channels give the current time; other
	 * items give the raw player position.
	 */
	public long getCurrentPlaybackDateTime() {
		long result = -1;
		try {
			if (ItvFusionApp.isInstantiated(MinervaPlayer.class) 
					&& currentPlayable instanceof TvProgram) {					
				result = ((TvProgram)currentPlayable).getStartDateTime() + ItvFusionApp.getInstance(MinervaPlayer.class).getPosition() * 1000L;
			} else if (ItvFusionApp.isInstantiated(MinervaPlayer.class) && currentPlayable instanceof TvChannel) {
				result = System.currentTimeMillis();
			} else if (ItvFusionApp.isInstantiated(MinervaPlayer.class) && currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL) {
				result = System.currentTimeMillis();
			} else if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
				result = ItvFusionApp.getInstance(MinervaPlayer.class).getPosition();
			}
		} catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}
		return result;
	}

	/**
	 * Back closes layers in order: the multiscreen overlay, the remote overlay, full screen
	 * playback, a nested fragment, and finally opens the options menu.
	 */
	@Override
	public void onBackPressed() {
		// In the multiscreen overlay, back from the action view returns to the device list before
		// closing.
		if (!mseHolder.isHidden()) {
			if (mseFlipper.isShowingActions()) {
				mseFlipper.showList(companionDevice, currentPlayable);
			} else {
				mseHolder.hide();
			}
		} else if (!rcHolder.isHidden()) {
			rcHolder.hide();
		} else {
			try {
				// Leaving full screen is handled here and stops there, so no fragment is popped in
				// the same press.
				if (ItvFusionApp.isInstantiated(MinervaPlayer.class) && playerManager.isFullScreen()) {
					ItvFusionApp.getInstance(MinervaPlayer.class).goFullScreen(false);
					return;
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			// The fragment manager and the tab's mirror stack are popped together so onTabSelected
			// rebuilds the same stack later.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				super.onBackPressed();
				tabListeners.get(lastSelectedTab).popBackstack();
			} else {
				openOptionsMenu();
			}
		}
	}

	/**
	 * Forwards remote control keys to the companion; keys are dropped when there is no companion,
	 * when the companion is this screen or when the key has no mapping.
	 */
	private RemoteControlLayout.RCListener rcListener = new RemoteControlLayout.RCListener() {
		
		@Override
		public void onRCKeyPressed(RemoteControlLayout.RCListener.Keys pressedKey) {
			final ItvScreenRemoteKey key = RCMapper.getKeyFor(pressedKey);
			if (companionDevice == null || companionDevice == THIS_SCREEN || key == null) {
				return;
			}
			try {
				StbManager.getInstance().sendKeyCommand(companionDevice, key);
			} catch (StbManager.DeviceNotFoundException e) {
				showCompanionDeviceUnavailable();
			} catch (InstantiationException e) {
				ItvLog.d(TAG, e.toString());
			}
		}
	};

	/**
	 * The clicked view's ID chooses the action and its tag carries the target device; the overlay
	 * closes after every click.
	 */
	private View.OnClickListener mseActionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int action = v.getId();
			final ItvScreenDevice device = (ItvScreenDevice) v.getTag();

			// Push sends the player's current item and position; if nothing is playing, no command
			// is sent.
			if (action == R.id.mse_list_push) {
				if (device != null) {
					try {
						final Playable currentContent = playerManager.pullContent();
						if (currentContent != null) {
							StbManager.getInstance().sendPushCommand(device, (ItvCommonObject) currentContent, currentContent.getPosition());
						}
					} catch (InstantiationException e) {
						ItvLog.d(TAG, e.toString());
					} catch (StbManager.DeviceNotFoundException e) {
						ItvLog.d(TAG, e.getDevice() + " not found");
					}
				}
			} else if (action == R.id.mse_list_pull) {
				if (device != null) {
					try {
						// The command ID of the pull is posted to the playback handler as message
						// code 7 with that ID as its first argument.
						final int commandId = StbManager.getInstance().sendPullCommand(device);
						playbackHandler.sendMessage(
								playbackHandler.obtainMessage(7, commandId, 0));
					} catch (StbManager.DeviceNotFoundException e) {
						ItvLog.d(TAG, e.getDevice() + " not found");
					} catch (InstantiationException e) {
						ItvLog.d(TAG, e.toString());
					}
				}
			} else if (action == R.id.mse_list_companion) {
				setCompanionDevice(device);
			}
			mseHolder.hide();
		}
	};

	/**
	 * Builds the menu only while the edge manager exists; multiscreen, remote and parental items
	 * are then set from the session and current state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without the edge manager the activity is on its way out, so no items are added.
		if (!isInstantiated(ItvEdgeManager.class)) {
			return super.onCreateOptionsMenu(menu);
		}
	    getMenuInflater().inflate(R.menu.main_menu, menu);
	    menuHandle = menu;
	    
		MenuItem menuMse = menuHandle.findItem(R.id.menu_mse);
		MenuItem menuRemote = menuHandle.findItem(R.id.menu_remote);
		if (SessionDataManager.getInstance().hasMultiScreen()) {
			//handle mse
			setCompanionDevice(companionDevice);
			menuMse.setVisible(true);
			mseDevicesUpdated(mseAdapter.getAllDevices());
			menuRemote.setVisible(true);
		} else {
			//hide mse
			menuMse.setVisible(false);
			menuRemote.setVisible(false);
		}
		
		// This check runs after the multiscreen branch, so the soft-remote flag alone decides
		// whether the remote item is visible.
		if (SessionDataManager.getInstance().hasSoftRemote()) {
			menuRemote.setVisible(true);
		} else {
			menuRemote.setVisible(false);
		}
		// The remote item is enabled only when the companion can take remote control, even if it
		// is visible.
		if (hasRemoteControlledCompanion()) {
			setMenuItemEnabled(menuRemote, true);
		} else {
			setMenuItemEnabled(menuRemote, false);
		}

		setParentalIconState();
		
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected CommonInfo getDisplayedDetails() {
		return detailsHandler.getDisplayedDetails();
	}

	@Override
	protected void notifyPlaybackChanged() throws FragmentDetachedException {
		getCurrentFragment().notifyPlaybackChanged(currentPlayable);
	}

	/**
	 * Both overlays are closed first; menu_mse and menu_remote reopen theirs only if it was
	 * hidden, so choosing an item again closes its overlay.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean mseHolderWasHidden = mseHolder.isHidden();
		boolean rcWasHidden = rcHolder.isHidden();
		mseHolder.hide();
		rcHolder.hide();

		ItvLog.d(TAG, "menu " + itemId);

		boolean handled = false;

		if (itemId == R.id.menu_logout) {
			logout();
			handled = true;
		} else if (itemId == R.id.menu_unlock) {
			try {
				// The same item unlocks through the PIN dialog when locked and locks right away
				// when unlocked.
				if (getInstance(ParentalControlManager.class).isLocked()) {
					showUnlockDialog(null);
				} else {
					lockParental();
				}
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.toString());
			}
			handled = true;
		} else if (itemId == R.id.menu_mse) {
			if (mseHolderWasHidden) {
				mseFlipper.showList(companionDevice, currentPlayable);
				mseHolder.show();
			}
			handled = true;
		} else if (itemId == R.id.menu_remote) {
			// The remote overlay closes the multiscreen flipper first so only one overlay shows.
			mseFlipper.hide();
			if (rcWasHidden) {
				rcHolder.show();
			}
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Stops local work for the background: dismisses the preview, disables NFC dispatch, saves and
	 * stops playback and releases the multiscreen, tracking and recordings work and the wake lock.
	 */
	@Override
	public void onPause() {

		// The preview is dismissed before super.onPause so it is gone while the activity still
		// runs.
		previewPresenter.dismiss();

		super.onPause();

		// Data manager updates are not sent to the activity while it is paused; onResume registers
		// it again.
		AbsDataManager.setMinervaActivity(null);
		ItvLog.d(TAG, "onPause() called");

		if(isInstantiated(AnalyticsManager.class)) {
			try {
				AnalyticsManager.pause();
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

		// Removes pending Integer.MAX_VALUE messages so none of them runs while paused.
		playbackHandler.removeMessages(Integer.MAX_VALUE);

		try {
			// The item playing now is kept in resumePlayable and the player is stopped, so
			// onResume can restart it; without a player nothing is resumed.
			if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
				// remember the current playback for resuming
				resumePlayable = ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable();
				ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
			}else{
				resumePlayable = null;
			}
		} catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}

		// Released here and recreated in onResume, which also restarts it after a pause.
		StbManager.release();

		try {
			getInstance(RecordingsDataManager.class).pause();
		} catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}

		TrackingDataManager.release();

		if(isInstantiated(AnalyticsManager.class)){
			try {
				AnalyticsManager.pause();
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

		((ItvFusionApp)getApplication()).releaseWakeLock();
	}

	/**
	 * Releases managers only on a normal exit; after release the initializer screen has taken
	 * over, and without the edge manager there is nothing to release.
	 */
	@Override 
	public void onDestroy() {
		super.onDestroy();

		if (!isInstantiated(ItvEdgeManager.class)) {
			// if ItvEdgeManager is not instantiated, there are no other manager that is to be released
		} else if (!emergencyRelease)  {

			try {
				ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().purgeCache();
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}

			if(isInstantiated(AnalyticsManager.class)){
				try {
					AnalyticsManager.stop();
				} catch (CalledFromWrongThreadException e) {
					ItvLog.d(TAG, e.toString());
				} catch (InstantiationException e) {
					ItvLog.d(TAG, e.toString());
				}
			}

			// The singletons are released one by one after the image cache is purged and analytics
			// is stopped.
			release(EpgDataManager.class);
			release(VodDataManager.class);
			release(ItvEdgeManager.class);
			release(MinervaPlayer.class);
			release(RecommendationsDataManager.class);
			release(RecordingsDataManager.class);
			release(SearchDataManager.class);

		}

	}

	/**
	 * Logout chosen by the user is reported to analytics before the common logout with no message.
	 */
	private void logout() {
		getAnalyticsListener().onLogout();
		logout(null);
	}

	/**
	 * Clears the image hard cache, marks the user logged out in this activity's preferences and
	 * opens the login screen; the message, if any, is shown there.
	 */
	private void logout(String message) {
		try {
			ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().clearHardCache();
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putString("LOGGED_IN",  "NO");
		prefsEditor.commit();

		final Intent loginIntent = new Intent(this, Login.class);

		loginIntent.putExtra("LOGGED_IN", false);
		loginIntent.putExtra("LOGIN_MESSAGE", message);

		startActivity(loginIntent);
		finish();
	}

	/**
	 * Checks the current program's parental permission in the background, then either plays the
	 * channel locally or asks for the PIN first.
	 */
	private void tuneToChannel(final TvChannel channel) {
		new ParallelTask<TvChannel, Void, TvChannel>() {
			// Starts false, so any failure in the lookup leads to the unlock dialog instead of
			// playing.
			boolean currentProgramAllowed = false;
			@Override
			protected TvChannel doInBackground(TvChannel... channel) {
				try {
					currentProgramAllowed = getInstance(ParentalControlManager.class).getPermissions(
							getInstance(EpgDataManager.class).getCurrentProgram(channel[0])).isAllowed();
				} catch (EdgeCommException e) {
					ItvLog.d(TAG, e.toString());
				} catch (InstantiationException e) {
					ItvLog.d(TAG, e.toString());
				} catch (IOException e) {
					ItvLog.d(TAG, e.toString());
				}
				return channel[0];
			}

			@Override
			protected void onPostExecute(final TvChannel channel) {
				if (currentProgramAllowed) {
					startPlaybackOf(channel, true);
				} else {
					showUnlockDialog(new Runnable() {
						
						@Override
						public void run() {
							startPlaybackOf(channel, true);
						}
					});
				}
			}
		}.exec(channel);
	}

	/**
	 * Records an asset as last seen only when its position exceeds the manager's threshold times
	 * 60; with a threshold of 5, a position of 301 passes and 300 does not.
	 */
	private void showRecommendations(ItvPlayableObject itvPlayableObject) throws InstantiationException {
		if (itvPlayableObject != null && itvPlayableObject.getType() == ItvObjectType.ASSET
				&& itvPlayableObject.getPosition() > getInstance(RecommendationsDataManager.class).getTimeThreshold() * 60) {
			currentAssetPlayable = itvPlayableObject;
			
			// Title and ID are written to the default shared preferences, not this activity's
			// private ones.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("LAST_SEEN_ASSET_TITLE", currentAssetPlayable.getTitle());
			editor.putInt("LAST_SEEN_ASSET_ID", currentAssetPlayable.getPlayableId());
			editor.commit();
		}
	}

	/**
	 * Throws instead of returning null, so callers decide how to handle a missing fragment; most
	 * only log it.
	 */
	public ItvFragment getCurrentFragment() throws FragmentDetachedException{
		ItvFragment fragment = (ItvFragment)getFragmentManager().findFragmentById(R.id.main_fragment_holder);
		if (fragment == null) {
			throw new FragmentDetachedException("No fragment attached");
		}
		return fragment;
	}

	private void chacheFragmentLayout() {
	}

	/**
	 * Hides the player and animates the fragment holder up to the player holder's top; the
	 * listener grows its height when the animation starts.
	 */
	private void expandFragment() {
		if (!fragmentFullScreen) {
			try {
				if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
					ItvFusionApp.getInstance(MinervaPlayer.class).hide();
				}
			} catch (InstantiationException e) {
				ItvLog.d(TAG, e.toString());
			}
			fragmentFullScreen = true;
			findViewById(R.id.main_fragment_holder)
			.animate()
			.y(findViewById(R.id.main_player_holder).getY())
			.setListener(expandListener);
		}
	}

	/**
	 * At the start of the expand animation, the fragment holder's height grows by the player's;
	 * with 600 and 400 it becomes 1000.
	 */
	private final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator a) {
			try {
				// Registers the size listener so the fragment learns of the new layout once its
				// size changes.
				getCurrentFragment().setSizeChangedListener(sizeListener);
			} catch (FragmentDetachedException e1) {
				ItvLog.w(TAG, e1.toString());
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					findViewById(R.id.main_fragment_holder).getHeight() + findViewById(R.id.main_player_holder).getHeight());
			findViewById(R.id.main_fragment_holder).setLayoutParams(lp);
		}
		@Override
		public void onAnimationRepeat(Animator a) {}
		@Override
		public void onAnimationEnd(Animator a) {
			ItvLog.d(TAG, "Fragment height " + findViewById(R.id.main_fragment_holder).getHeight());
		}

		@Override
		public void onAnimationCancel(Animator a) {}
	};

	/**
	 * Only sessions with playback can shrink back; the fragment moves to just below the player
	 * holder and the player restarts.
	 */
	private void shrinkFragment() {
		if (fragmentFullScreen && SessionDataManager.getInstance().hasPlayback()) {
			fragmentFullScreen = false;
			findViewById(R.id.main_fragment_holder)
			.animate()
			.y(findViewById(R.id.main_player_holder).getY()
					+ findViewById(R.id.main_player_holder).getHeight())
			.setInterpolator(interpolator)
			.setListener(shrinkListener);

			try {
				if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
					ItvFusionApp.getInstance(MinervaPlayer.class).start();
				}
			} catch (InstantiationException e) {
				ItvLog.d(TAG, e.toString());
			}
		}
	}

	/**
	 * At the end of the shrink animation the height drops by the player's, for example 1000 back
	 * to 600, and the player shows again if still active.
	 */
	private final Animator.AnimatorListener shrinkListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator a) {
		}
		@Override
		public void onAnimationRepeat(Animator a) {}
		@Override
		public void onAnimationEnd(Animator a) {
			try {
				getCurrentFragment().setSizeChangedListener(sizeListener);
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					findViewById(R.id.main_fragment_holder).getHeight() - findViewById(R.id.main_player_holder).getHeight());
			findViewById(R.id.main_fragment_holder).setLayoutParams(lp);

			try {
				if (ItvFusionApp.isInstantiated(MinervaPlayer.class) && ItvFusionApp.getInstance(MinervaPlayer.class).isActive()) {
					ItvFusionApp.getInstance(MinervaPlayer.class).show();
				}
			} catch (InstantiationException e) {
				ItvLog.d(TAG, e.toString());
			}
		}

		@Override
		public void onAnimationCancel(Animator a) {}
	};

	private final TimeInterpolator interpolator = new AccelerateInterpolator();

	/**
	 * Passes each size change of the fragment on as a layout change, together with whether it is
	 * now expanded.
	 */
	private SizeChangedListener sizeListener = new SizeChangedListener() {

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			try {
				getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	};

	public void switchFragmentSize() {
		if (fragmentFullScreen) {
			shrinkFragment();
		} else {
			expandFragment();
		}
	}

	public boolean isFragmentFullscreen() {
		return fragmentFullScreen;
	}

	/**
	 * A communication failure ends the session and shows the error text on the login screen.
	 */
	public void onEdgeCommError() {
		logout(getResources().getString(R.string.comm_error));
	}

	/**
	 * Asks for the PIN or password; a correct entry unlocks parental control and runs the given
	 * action, a wrong one clears the field and keeps the dialog open.
	 */
	@Override
	public void showUnlockDialog(final Runnable runOnUnlock) {
		// parental is inactive if no password is set
		if (SessionDataManager.getInstance().getParentalUnlockString() == null) {
			// No unlock string in the session means parental control is off, so the action runs
			// straight away.
			if (runOnUnlock != null) runOnUnlock.run();
			return;
		}

		// Focus moves to the action bar before the dialog opens.
		findViewById(R.id.main_action_bar).requestFocus();
		AlertDialog.Builder builder = new AlertDialog.Builder(mWrapper);
		builder.setTitle(R.string.unlock_title);

		final EditText edit = new EditText(mWrapper);
		int hint = 0;
		try {
			// The edge API level picks the hint: level 4 and up asks for a PIN, lower levels for a
			// password.
			if (getInstance(ItvEdgeManager.class).getApiLevel() >= 4) {
				hint = R.string.pin_hint;
			} else {
				hint = R.string.password_hint;
			}
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		edit.setHint(hint);

		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(edit);

		// The buttons get null listeners here; the real positive listener is set in onShow.
		builder.setPositiveButton(R.string.unlock, null);
		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface d) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				// Setting the button's own click listener replaces the dialog's default one, which
				// would always dismiss, so a wrong PIN keeps the dialog open.
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						boolean unlocked = unlockParental(edit.getEditableText().toString(), runOnUnlock);
						if (unlocked) {
							dialog.dismiss();
						} else {
							int hint = 0;
							try {
								if (getInstance(ItvEdgeManager.class).getApiLevel() >= 4) {
									hint = R.string.wrong_pin;
								} else {
									hint = R.string.wrong_password;
								}
							} catch (InstantiationException e) {
								ItvLog.w(TAG, e.toString());
							}
							edit.setHint(hint);
							// After a wrong entry the field is cleared and the hint changes to the
							// error text.
							edit.setText("");
						}
					}
				});
			}
		});

		// Touching outside cancels the dialog without running the action.
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	/**
	 * The fragment is told of the playable only while this screen is the companion, so playback
	 * shown elsewhere does not change it.
	 */
	private void notifyFragmentForPlayable(CommonInfo playable) throws FragmentDetachedException {
		if (companionDevice != null && companionDevice == THIS_SCREEN) {
			getCurrentFragment().notifyPlaybackChanged(playable);
		}
	}

	private void notifyFragmentForPlayable() throws FragmentDetachedException {
		notifyFragmentForPlayable(currentPlayable);
	}

	/**
	 * Locks parental control, then updates the fragment and the lock icon; with no fragment
	 * attached, only the icon changes.
	 */
	private void lockParental() {
		try {
			getInstance(ParentalControlManager.class).lock();
			try{
				getCurrentFragment().notifyParentalLockChanged();
				notifyFragmentForPlayable();
			}catch(FragmentDetachedException e){
				ItvLog.d(TAG, e.toString());
			}
			setParentalIconState();
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
		}
	}

	/**
	 * A wrong PIN also re-locks through lockParental, so a failed try never leaves the session
	 * unlocked.
	 */
	private boolean unlockParental(String pin, Runnable runOnUnlock) {
		try {
			boolean success = getInstance(ParentalControlManager.class).unlock(pin);

			if (success) {

				try{
					getCurrentFragment().notifyParentalLockChanged();
					notifyFragmentForPlayable();
				}catch(FragmentDetachedException e){
					ItvLog.d(TAG, e.toString());
				}

				if (runOnUnlock != null) {
					runOnUnlock.run();
				}

				setParentalIconState();
			} else {
				lockParental();
			}
			return success;
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
		}
		return false;
	}

	/**
	 * Sets the lock item from the session and manager state, then rechecks or redraws the current
	 * item's details, since the lock state may change what can be shown.
	 */
	private void setParentalIconState() {
		if (menuHandle != null) {
			MenuItem item = menuHandle.findItem(R.id.menu_unlock);
			//if parental is not active, hide parental control icon
			if (SessionDataManager.getInstance().getParentalUnlockString() == null) {
				item.setVisible(false);
				return;
			} else {
				item.setVisible(true);
			}

			// A disabled manager shows the item greyed out; the icon and title still follow the
			// lock state.
			try {
				if (ItvFusionApp.getInstance(ParentalControlManager.class).isDisabled()) {
					setMenuItemEnabled(item, false);
				} else {
					setMenuItemEnabled(item, true);
				}
				if (getInstance(ParentalControlManager.class).isLocked()) {
					item.setIcon(R.drawable.ic_action_locked);
					item.setTitle(R.string.unlock);
				} else {
					item.setIcon(R.drawable.ic_action_unlocked);
					item.setTitle(R.string.lock);
				}
				// Playback is rechecked when the shown details are restricted, or when there are
				// no details and unrated content is not allowed; otherwise the details are
				// redrawn.
				CommonInfo currentlyDisplayedDetails = detailsHandler.getDisplayedDetails();
				//if the currently displayed item is restricted, do this
				if (currentPlayable != null && currentlyDisplayedDetails != null
					&& currentlyDisplayedDetails.isMarkedAsRestricted()) {
					scheduleParentalRecheck(0, (Playable)currentPlayable);
				} else if (currentPlayable != null && currentlyDisplayedDetails == null
						//if not rated content is not allowed
						&& !getInstance(ParentalControlManager.class).isNotRatedAllowed()) {
					scheduleParentalRecheck(0, (Playable)currentPlayable);
				}
				else {
					detailsHandler.displayDetails(currentlyDisplayedDetails);
				}
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Falls back to this screen as the companion and tells the user with a short toast.
	 */
	private void showCompanionDeviceUnavailable() {
		setCompanionDevice(THIS_SCREEN);
		Toast.makeText(mWrapper, R.string.companion_lost, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Updates the flipper and the menu; a null device restores the generic title and icon and
	 * disables the remote item.
	 */
	private void setCompanionDevice(ItvScreenDevice device) {
		companionDevice = device;
		mseFlipper.update();
		if (menuHandle != null) {
			MenuItem mse = menuHandle.findItem(R.id.menu_mse);
			MenuItem menuRemote = menuHandle.findItem(R.id.menu_remote);
			
			if (device == null) {
				mse.setTitle(R.string.mse_list_title);
				mse.setIcon(R.drawable.ic_action_androidtablet);
				setMenuItemEnabled(menuRemote, false);
			} else {
				mse.setTitle(device.getName());
				mse.setIcon(device.getActionBarIconRes());
				setMenuItemEnabled(menuRemote, hasRemoteControlledCompanion());
			}
		}
	}

	public ContextThemeWrapper getContextWrapper() {
		return mWrapper;
	}

	/**
	 * Manager updates can come from other threads, so the fragment is told on the UI thread.
	 */
	@Override
	public void onDataManagerUpdate(final AbsDataManager manager, final ItvCommonObject root) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					getCurrentFragment().notifyDataChanged(manager, root);
				} catch (FragmentDetachedException e) {
					ItvLog.d(TAG, e.toString());
				}
			}
		});
	}

	@Override
	public void onDataUpdate(DataUpdate u) {
		// do nothing
	}

	/**
	 * Turns player events into analytics messages on the playback handler, updates the fragment
	 * and details, and shows the error dialog; events with a null playable or no player are
	 * ignored.
	 */
	private PlayerListener playerListener = new PlayerListener() {

		@Override
		public void onError(Playable playable, MinervaPlayer.PlayMode mode) {
			// A pending message with code 3 is removed and a message with code 4 is posted with
			// first argument 1 and an analytics bundle.
			if (ItvFusionApp.isInstantiated(MinervaPlayer.class) && playable != null) {
				playbackHandler.removeMessages(3);

				playbackHandler.sendMessage(
						playbackHandler.obtainMessage(
								4,
								1, 0, new AnalyticsBundle(playable, detailsHandler.getDisplayedDetails(), mode.ordinal())));

				ItvLog.w(TAG, "Player encountered error");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							if (playerManager.isFullScreen()) {
								playerManager.restoreSize();
							}
							AlertDialog.Builder error = new AlertDialog.Builder(mWrapper);
							error.setMessage(R.string.video_error);
							error.setCancelable(true);
							error.setPositiveButton(R.string.ok, null);
							error.show().setCanceledOnTouchOutside(true);
							// The player stops after the dialog is shown and full screen has been
							// left.
							ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
						} catch (InstantiationException e) {
							ItvLog.w(TAG, e.toString());
						}
					}
				});
			}
		}

		@Override
		public void onFinish(Playable playable, MinervaPlayer.PlayMode mode) {
			if (ItvFusionApp.isInstantiated(MinervaPlayer.class) && playable != null) {

				playbackHandler.removeMessages(3);

				playbackHandler.sendMessage(
						playbackHandler.obtainMessage(
								4,
								0, 0, new AnalyticsBundle(playable, detailsHandler.getDisplayedDetails(), mode.ordinal())));

				if (playerManager != null) {
					try {
						// A finished item's position and bookmark are reset to 0 so the next start
						// plays from the beginning.
						playable.setPosition(0);
						playerManager.setBookmark(playable, 0);
						if (playerManager.isFullScreen()) {
							playerManager.restoreSize();
						}
					} catch (InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					}
				}

				try {
					if (playable.getType() == ItvObjectType.ASSET) {
						// Assets also go through the recommendation threshold when they end.
						showRecommendations(new ItvPlayableObject(playable));
					}
				} catch (InstantiationException e) {
					ItvLog.d(TAG, e.toString());
				}

				playbackHandler.sendMessage(
						playbackHandler.obtainMessage(6));
			}
		}

		@Override
		public void onStop(Playable playable, MinervaPlayer.PlayMode mode, boolean byParentalControl, boolean playbackIsChanging) {
			// Clears the current playable and, unless a new item is already starting, brings the
			// player back from full screen.
			if (ItvFusionApp.isInstantiated(MinervaPlayer.class) && playable != null) {

				ItvLog.d(TAG, "Listener notified of Stop at " + playable.getPosition());

				playbackHandler.removeMessages(3);

				playbackHandler.sendMessage(
						playbackHandler.obtainMessage(
								4,
								1, 0, new AnalyticsBundle(playable, detailsHandler.getDisplayedDetails(), mode.ordinal())));


				currentPlayable = null;
				if (!playbackIsChanging) {
					try {
						playerManager.restoreSize();
					} catch (InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					}
				}
				
				// A parental stop keeps the details shown; any other stop clears them and updates
				// the fragment.
				if (!byParentalControl) {
					try {
						notifyFragmentForPlayable();
					} catch (FragmentDetachedException e) {
						ItvLog.d(TAG, e.toString());
					}
					//clearing displayed details
					detailsHandler.displayDetails(null);
				}

				try {
					if (playable.getType() == ItvObjectType.ASSET) {
						showRecommendations(new ItvPlayableObject(playable));
					}
				} catch (InstantiationException e) {
					ItvLog.d(TAG, e.toString());
				}

				playbackHandler.sendMessage(
						playbackHandler.obtainMessage(6));

				// Unlike onFinish, this also removes pending Integer.MAX_VALUE messages after
				// posting message code 6.
				playbackHandler.removeMessages(Integer.MAX_VALUE);
			}
		}

		@Override
		public void onStartPlayback(Playable playable, MinervaPlayer.PlayMode mode) {
			if (playable != null) {
				ItvLog.d(TAG, "Listener notified of Start at " + playable.getPosition());

				// Only with analytics API level 1 and a TV channel is the start message delayed by
				// 30*1000 milliseconds, which is 30 seconds; if the analytics manager is missing
				// the delay stays 0.
				int analyticsDelay = 0;
				try {
					if(ItvFusionApp.getInstance(AnalyticsManager.class).apiLevel == 1){
						if(playable.getType() == ItvObjectType.TV_CHANNEL){
							analyticsDelay = 30*1000;
						}
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				}

				playbackHandler.removeMessages(3);
				// Any pending code 3 message is replaced, so a fast zap sends only the last start.
				playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(3,new AnalyticsBundle(playable, detailsHandler.getDisplayedDetails(), mode.ordinal())), analyticsDelay);

				try {
					notifyFragmentForPlayable();
				} catch (FragmentDetachedException e) {
					ItvLog.d(TAG, e.toString());
				}
			}
		}

		@Override
		public void onPause(Playable playback, MinervaPlayer.PlayMode mode) {
			if (playback != null) {
				ItvLog.d(TAG, "Listener notified of Pause at " + playback.getPosition());
				getAnalyticsListener().onTrickplay(
						playback, 
						detailsHandler.getDisplayedDetails(), 
						mode.ordinal(), 
						4,
						playback.getPosition());
			}
		}

		// Fast forward is reported as 1 and rewind as 2, with the seek duration.
		@Override
		public void onSeek(Playable playback, MinervaPlayer.PlayMode mode, boolean ff, int duration) {

			ItvLog.d(TAG, "Listener notified of Seek at " + playback.getPosition());

			try {
				notifyFragmentForPlayable();
			} catch (FragmentDetachedException e) {
				ItvLog.d(TAG, e.toString());
			}

			getAnalyticsListener().onTrickplay(
					playback, 
					detailsHandler.getDisplayedDetails(), 
					mode.ordinal(), 
					ff ? 1 : 2,
							duration
					);
		}

		// Gestures change channel only in full screen while a TV channel plays; tuneToChannel then
		// checks parental permission.
		@Override
		public void onGesture(int gesture) {
			try {
				if (playerManager.isFullScreen() && currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL) {
					int currentChannel = getInstance(EpgDataManager.class).findChannel((ItvChannelObject)currentPlayable);
					ItvLog.d(TAG, "Current channel: " + currentChannel);

					// up gesture tunes to the next channel, down gesture to the previous one
					switch (gesture) {
						case View.FOCUS_UP:
							tuneToChannel(getInstance(EpgDataManager.class).getNextPlayableChannel(currentChannel, true));
							break;
						case View.FOCUS_DOWN:
							tuneToChannel(getInstance(EpgDataManager.class).getPrevPlayableChannel(currentChannel, true));
							break;
					}
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	};

	/**
	 * Keeps the multiscreen adapter in step with devices found or lost, and drops back to this
	 * screen when the companion disappears.
	 */
	private OnItvScreenChangeListener itvScreenChangeListener = new OnItvScreenChangeListener() {

		@Override
		public void itvScreenAdded(ItvScreenDevice itvScreen) {
			mseAdapter.add(itvScreen);
		}

		@Override
		public void itvScreenRemoved(ItvScreenDevice itvScreen) {
			mseAdapter.remove(itvScreen);
			if (itvScreen.equals(companionDevice)) {
				showCompanionDeviceUnavailable();
			}
		}

		@Override
		public void itvScreenListUpdated(ItvScreenDevice[] list) {
			onMultiscreenUpdate(list);
			mseDevicesUpdated(mseAdapter.getAllDevices());
		}
	};

	/**
	 * Controls the player's size and system UI, and answers multiscreen requests by posting
	 * messages to the playback handler.
	 */
	private PlayerManager playerManager = new PlayerManager() {

		// The player holder's layout before full screen, saved on the first goFullScreen and
		// reused by restoreSize.
		private RelativeLayout.LayoutParams playerLayoutParams = null;

		@Override
		public void goFullScreen() throws InstantiationException {
			findViewById(R.id.main_fragment_holder).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_details).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_itvscreen_list).setVisibility(View.INVISIBLE);
			// Saved only once so that a second full screen call does not overwrite the original
			// layout with the full screen one.
			if (playerLayoutParams == null) {
				playerLayoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.main_player_holder).getLayoutParams();
			}
			findViewById(R.id.main_player_holder).setLayoutParams(
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT
					)
			);

			// The surface is reset after layout so it matches the new size.
			findViewById(R.id.main_player_holder).post(new Runnable() {

				@Override
				public void run() {
					try {
						ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
					} catch (InstantiationException e) {
						ItvLog.d(TAG, e.toString());
					}
				}
			});
			findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			getActionBar().hide();
			mseHolder.hide();
			rcHolder.hide();
		}

		@Override
		public void restoreSize() throws InstantiationException {
			// Does nothing until goFullScreen has run once, since there is no saved layout before
			// that.
			if (playerLayoutParams != null) {
				findViewById(R.id.main_fragment_holder).setVisibility(View.VISIBLE);
				findViewById(R.id.main_details).setVisibility(View.VISIBLE);
				findViewById(R.id.main_itvscreen_list).setVisibility(View.VISIBLE);
				findViewById(R.id.main_player_holder).setLayoutParams(playerLayoutParams);
				findViewById(R.id.main_player_holder).post(new Runnable() {

					@Override
					public void run() {
						try {
							ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
						} catch (InstantiationException e) {
							ItvLog.d(TAG, e.toString());
						}
					}
				});
				findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				getActionBar().show();

				try {
					getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
				} catch (FragmentDetachedException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
		}

		@Override
		public boolean isFullScreen() throws InstantiationException {
			// Full screen is read from the fragment holder being invisible, which only
			// goFullScreen and restoreSize change.
			return findViewById(R.id.main_fragment_holder).getVisibility() == View.INVISIBLE;
		}

		@Override
		public void showStatusBar() {
			findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}

		@Override
		public void hideStatusBar() {
			findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		@Override
		public boolean isStatusBarHidden() {
			return findViewById(R.id.main_player_holder).getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}

		@Override
		public void lockBrightness(boolean lock) {
			//do nothing
		}

		@Override
		public Playable pullContent() throws InstantiationException {
			return ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable();
		}

		@Override
		public boolean isHalfscreenSupported() {
			return true;
		}

		// Maps a failure status to a message and posts it as message code 5; OK and other statuses
		// not listed produce no message.
		@Override
		public void onNotificationReceived(ItvScreenDevice itvScreen, int commandId, PlayStatus status) {
			ItvLog.d(TAG, "Notification received from " + itvScreen + ": " + status.toString());
			String message = null;
			switch (status) {
				case STANDBY:
					message = getString(R.string.push_failed_standby);
					break;
				case PARENTAL:
					message = getString(R.string.push_failed_parental);
					break;
				case NOT_PURCHASED:
					message = getString(R.string.push_failed_not_purchased);
					break;
				case RESTRICTED:
					message = getString(R.string.push_failed_legal);
					break;
				case NO_CONTENT:
					message = getString(R.string.pull_failed_no_content);
					break;
				case CANNOT_EXECUTE:
					message = getString(R.string.push_failed_device_busy);
					break;
				case REQUEST_REJECTED:
					message = getString(R.string.command_failed_rejected);
					break;
				case TECHNICALLY_UNPLAYABLE:
					message = getString(R.string.push_failed_technically_unplayable);
					break;
				case UNKNOWN_ERROR:
					message = getString(R.string.command_failed_unknown);
					break;
			}
			// The ##STB_NAME## placeholder is replaced by the device name, or by the lower-case
			// "your device" string when this screen sent it.
			if (message != null && itvScreen != null && itvScreen.getName() != null) {
				String screenName;
				if (itvScreen == THIS_SCREEN) {
					screenName = getString(R.string.your_device).toLowerCase();
				} else {
					screenName = itvScreen.getName();
				}
				playbackHandler.sendMessage(
						playbackHandler.obtainMessage(
								5,
								message.replace("##STB_NAME##", screenName)));
			}
		}

		// Stop requests from other screens are posted as message code 1 with the command ID.
		@Override
		public void stopPlayback(int commandId) throws InstantiationException {
			playbackHandler.sendMessage(
					playbackHandler.obtainMessage(
							1, commandId, 0));
		}

		@Override
		public void availableContent(ItvScreenDevice itvScreen, int commandId, String uri, String playbackUrl) throws InstantiationException {
			ItvLog.d(TAG, "received transcoded content from " + itvScreen.getName() + " uri: " + uri + " url: " + playbackUrl);
			// Content from another screen is built with the URI and playback URL it sent, starts
			// at 0, and is posted as message code 0 with its command ID.
			ItvPlayableObject receivedContent = new ItvPlayableObject(uri, 0);
			receivedContent.setUri(uri);
			receivedContent.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
			receivedContent.setPlaybackUrl(playbackUrl);
			MseBundle bundle = new MseBundle(receivedContent, 0, itvScreen, commandId);
			playbackHandler.sendMessage(playbackHandler.obtainMessage(
					0, commandId, 0, bundle));
		}

		// Saves the position in the background: assets and scheduled programs through the edge
		// manager, recordings through the recordings manager with the old position; other types
		// are skipped.
		@Override
		public void setBookmark(final Playable playable, final int oldPosition) {
			ItvLog.d(TAG, "Setting bookmark of " + playable.getPlayableId() + " to " + playable.getPosition() + " sec");
			new ParallelTask<Playable, Void, Void>() {

				@Override
				protected Void doInBackground(Playable... params) {
					try {
						switch (params[0].getType()) {
							case ASSET:
							case TV_SCHEDULE:
								ItvFusionApp.getInstance(ItvEdgeManager.class).setBookmark(params[0]);
								break;
							case RECORDING:
								getInstance(RecordingsDataManager.class).setBookmark("Network DVR", params[0], oldPosition);
								break;
							// Other types return without logging success.
							default:
								return null;
						}
						ItvLog.d(TAG, "Setting bookmark succeded");
					} catch (Exception e) {
						ItvLog.w(TAG, "Setting bookmark failed");
					}
					return null;
				}
			}.exec(playable);
		}

		// Pushed content is built from its URI and source type and posted as message code 0 with
		// the command ID and start position.
		@Override
		public boolean pushContent(ItvScreenDevice itvScreen, int commandId,
								   String uri, int position, String source) {
			ItvLog.d(TAG, uri);
			ItvLog.d(TAG, position+"");
			// Refreshes the screen list before the content is queued.
			setItvScreenDevice(itvScreen);

			ItvCommonObject receivedContent = new ItvCommonObject();
			receivedContent.setUri(uri);
			receivedContent.setExternalSourceType(ExternalSourceType.parse(source));
			MseBundle bundle = new MseBundle(receivedContent, position, itvScreen, commandId);
			playbackHandler.sendMessage(playbackHandler.obtainMessage(
					0, commandId, position,
					bundle));
			return false;
		}
	};
}
