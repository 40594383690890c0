/*
 * Shows recordings as expandable groups, ordered by the sort type read from the parent
 * ItvRecordingsRoot. From this screen the user can open details, delete recordings that are
 * enabled or enable ones that are not. getContentView loads every recording from
 * RecordingsDataManager for the current time, builds the adapter and then calls
 * sortAfterListReorder, which sorts a copy and hands it to the adapter. Removal and enabling run
 * as ParallelTask jobs behind a progress dialog, then reload groups and sort again. refresh does
 * the same when a RecordingsDataManager change arrives. sortAfterListReorder needs both groups and
 * adapter to be set first.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.RecordingsAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.remotescheduler.ItvRecordingObject;
import com.vallenex.android.remotescheduler.ItvRecordingsRoot;
import com.vallenex.android.remotescheduler.RSUser;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class RecordingsFragment extends ItvFragment<ItvRecordingsRoot> {
	
    private static final String TAG = RecordingsFragment.class.getSimpleName();
    
	/**
	 * Holds the list in the order the manager returned it. The adapter gets a sorted clone, so the
	 * order here is not the order on screen.
	 */
	private ArrayList<UIRecItem> groups;
	/**
	 * Rebuilt from the sorted clone on each sort, so child list i belongs to displayed group i.
	 */
	private ArrayList<ArrayList<UIRecItem>> children;
	
	private RecordingsAdapter adapter;
	private ExpandableListView expandbleList;
	
	/**
	 * Read only once, in onCreateView. A later change on the parent object takes effect only when
	 * the view is created again.
	 */
	private ItvRecordingsRoot.SortCategories sortType;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// getParentObject must already be set here, because its sort type drives every later sort.
    	sortType = getParentObject().getSortType();
    	
        final FragmentLayout recordingsFragment = (FragmentLayout) inflater.inflate(R.layout.recordings, container, false);
        try {
            int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            if (background != -1) {
                recordingsFragment.setBackgroundColor(background);
            }
            recordingsFragment.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        }
        
        try {
            if (isFullscreen()) {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            }
            else {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        
        presentView(recordingsFragment);
        
        return recordingsFragment;
    }
    
    @Override
    public void onStart() {
        super.onStart();
		try {
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
	public Bundle saveSettings() {
		return null;
	}
	
	@Override
	public void restoreState(Bundle settings) {}

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.RECORDINGS;
	}
	
	@Override
	public void notifyDataChanged(AbsDataManager manager, ItvCommonObject dataObject) {
		super.notifyDataChanged(manager, dataObject);
		// The exact class is compared, so only notifications from a RecordingsDataManager itself
		// trigger a reload. Other managers only reach the superclass handler.
		if (manager.getClass() == RecordingsDataManager.class) {
			refresh();
		}
	}

    @Override
    public Bundle saveState() {
        return new Bundle();
    }
    
	/**
	 * Asks the user to confirm first. Yes starts an ItemRemovalTask using the activity as its
	 * context, and No only closes the dialog.
	 */
	private void removeItem(final UIRecItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm)
                .setMessage(R.string.remove_recording)
                .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ItemRemovalTask task = new ItemRemovalTask();
                        task.setCtx(getActivity());
                        task.exec(item);
                    }
                }).setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
	}
	
	private void sortAfterListReorder() {
		// Sorting works on a shallow copy, so groups keeps its load order and can be sorted again
		// from scratch with another type.
		ArrayList<UIRecItem> clonedGroups = (ArrayList<UIRecItem>) groups.clone();
		// Every case sorts ascending. A sort type outside these four leaves the copy in load
		// order.
		switch (sortType) {
		case TITLE:
			RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "asc");
			break;
		case CHANNEL:
			RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "asc");
			break;
		case DATE:
			RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "asc");
			break;
		case DEVICE:
			RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "asc");
			break;
		}
		// Children are expanded from the sorted copy so that their indexes line up with the groups
		// the adapter shows.
		children = RecordingsDataManager.expandRecordings(clonedGroups);
		adapter.changeListsAndNotifyDataSet(clonedGroups, children);
	}
	
	@Override
	public View getContentView(ViewGroup root) throws java.lang.InstantiationException {
		expandbleList = (ExpandableListView) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_content, root, false);
		expandbleList.setDividerHeight(2);
		// The built-in indicators are removed. Expanding and collapsing are driven by the tree
		// button handled in the listener field below.
		expandbleList.setGroupIndicator(null);
		expandbleList.setChildIndicator(null);
		expandbleList.setClickable(false);

		expandbleList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				UIRecItem recItem = (UIRecItem) v.getTag();
                // A header without a UIRecItem tag returns false, so the list's default expand and
                // collapse handling runs.
                if (recItem == null) {
                    return false;
                }
				try {
                    // With no RecordingsDataManager, or an API level below REMOTE_SCHEDULER_20,
                    // group taps fall back to default expanding.
                    if (!ItvFusionApp.isInstantiated(RecordingsDataManager.class) || ItvFusionApp.getInstance(RecordingsDataManager.class).getApiLevel() < RSUser.REMOTE_SCHEDULER_20) {
                        return false;
                    }
					// A group that is forced to single opens its details directly. Returning true
					// consumes the tap so the group does not also expand.
					if (recItem.isForcedToSingle()) {
						getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, new ItvRecordingObject(recItem)).setActionBarTitle(recItem.getTitle()));
						return true;
					}
                } catch (java.lang.InstantiationException e) {
                    ItvLog.e(TAG, e.toString());
				} catch (JSONException e) {
					ItvLog.w(TAG, e.toString());
				} catch (FragmentDetachedException e) {
					ItvLog.w(TAG, e.toString());
				}
				// After any caught exception, false lets the default expand and collapse handling
				// run.
				return false;
			}
		});

        // The API level is checked once, when the view is built. On older levels no child listener
        // is set, so child taps do nothing here.
        if (ItvFusionApp.isInstantiated(RecordingsDataManager.class) && ItvFusionApp.getInstance(RecordingsDataManager.class).getApiLevel() >= RSUser.REMOTE_SCHEDULER_20) {
            expandbleList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    UIRecItem item = (UIRecItem) v.getTag();
                    if (item == null) {
                        return false;
                    }

                    try {
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, new ItvRecordingObject(item)).setActionBarTitle(item.getTitle()));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, e.toString());
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                    // Returns true even if opening the details failed, so the tap is always
                    // consumed.
                    return true;
                }
            });
        }

		long currDate = Calendar.getInstance().getTimeInMillis();
		// The current time in milliseconds is passed to getAllRecordings. This call is not caught,
		// so an InstantiationException leaves getContentView through its throws clause.
		groups = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllRecordings(currDate);
		children = RecordingsDataManager.expandRecordings(groups);

		// The adapter starts with the unsorted lists, and the sortAfterListReorder call below
		// replaces them with the sorted ones straight away.
		adapter = new RecordingsAdapter(getActivity(), groups, children, listener);
		expandbleList.setAdapter(adapter);		
		sortAfterListReorder();
		
		return expandbleList;
	}
	
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };
    
	/**
	 * Deletes one recording off the UI thread. setCtx must be called before exec, because
	 * onPreExecute builds the progress dialog from that context.
	 */
	private class ItemRemovalTask extends ParallelTask<UIRecItem, Void, Void> {
		private Context ctx;
		private ProgressDialog dialog;
		
		public void setCtx(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ctx);
			dialog.setTitle(R.string.purchase_dialog_message);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(UIRecItem... params) {
            try {
                // Only the first parameter is removed. Failures are logged and never shown to the
                // user.
                ItvFusionApp.getInstance(RecordingsDataManager.class).removeItem(params[0]);
            } catch (RemoteSchedulerException rse) {
                ItvLog.e(TAG, rse.getMessage());
            } catch (java.lang.InstantiationException e) {
                ItvLog.e(TAG, e.getMessage());
            }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			try {
				// The list is reloaded and sorted again whether or not the removal succeeded. The
				// dialog is dismissed afterwards, even if the reload throws.
				groups = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllRecordings(Calendar.getInstance().getTimeInMillis());
				sortAfterListReorder();
            } catch (java.lang.InstantiationException e) {
                ItvLog.e(TAG, e.getMessage());
			}
			dialog.dismiss();
		}
	};
    
    /**
     * Enables a recording task off the UI thread and reports remote-scheduler failures in a dialog
     * once the task finishes.
     */
    private class ItemAddTask extends ParallelTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private Context mContext;
        private RecTask mTask;
        private RemoteSchedulerException recordingException;

        public ItemAddTask(RecTask task) {
            mTask = task;
        }

        public void setCtx(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            // Cleared at the start of each run so that an error from an earlier run is not shown
            // again.
            recordingException = null;
            dialog = new ProgressDialog(mContext);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ItvFusionApp.getInstance(RecordingsDataManager.class).enableRecording(mTask);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (RemoteSchedulerException rse) {
                ItvLog.w(TAG, rse.toString());
                // Kept so that onPostExecute can show it on the UI thread. An
                // InstantiationException is only logged and never shown to the user.
                recordingException = rse;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The progress dialog is closed before any error dialog appears, then the list is
            // reloaded even after a failure.
            dialog.dismiss();
            if (recordingException != null) {
                showRSError(recordingException);
            }
            try {
                groups = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllRecordings(Calendar.getInstance().getTimeInMillis());
                sortAfterListReorder();
            } catch (java.lang.InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }

        private void showRSError(RemoteSchedulerException rse) {
            // The switch has only a default branch, so every service gets the same generic error
            // message.
            switch (rse.getService()) {
            default:
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                String error, message;
                error = mContext.getString(R.string.error);
                message = mContext.getString(R.string.recording_unhandled_error);
                builder.setTitle(error);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show().setCanceledOnTouchOutside(true);
                break;
            }
        }
    }
	
    /**
     * Shared with the adapter for two kinds of button, and the tag's type depends on the id. The
     * tree button carries an Integer group position, and the management button carries its
     * UIRecItem.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.recordings_item_tree:
				int pos = (Integer) v.getTag();
				// Toggles the group at the tagged position. For example, tapping the tree button
				// of an expanded group 3 collapses group 3.
				if (expandbleList.isGroupExpanded(pos)) {
					expandbleList.collapseGroup(pos);
				}
				else {
					expandbleList.expandGroup(pos);
				}
				break;
			case R.id.recordings_item_management_btn:
				UIRecItem recItem = (UIRecItem) v.getTag();
				// An enabled recording is removed after the user confirms. Otherwise the item is
				// cast to RecTask and enabled right away, without asking.
				if (recItem.isEnabled()) {
					removeItem(recItem);
				}
				else {
					ItemAddTask addTask = new ItemAddTask((RecTask) recItem);
					addTask.setCtx(getActivity());
					addTask.exec();
				}
				break;
			}
		}
	};

    @Override
    public View getTitleView(ViewGroup root) {
        return null;
    }

	@Override
	protected void refresh() {
		try {
			groups = ItvFusionApp.getInstance(RecordingsDataManager.class).getAllRecordings(Calendar.getInstance().getTimeInMillis());
			if (adapter != null) {
				sortAfterListReorder();
			}
		} catch (java.lang.InstantiationException e) {}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
