/*
 * Flips between a device list, child 0, and an action panel for the chosen device, child 1.
 * showList stores the content item on the list and shows it. Clicking a row reads the device from
 * that row's tag and switches to the action panel, and if only one action exists it clicks that
 * action at once. Actions must be added through addAction, and the list needs an adapter set
 * through setListAdapter.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;
import com.vallenex.android.multiscreen.ItvScreenDevice;

public class MseFlipper extends ViewFlipper implements AdapterView.OnItemClickListener,
		VisibilitySwitcher
{
	private LinearLayout mList, mActions;
	/**
	 * -1 means no title attribute was given, so the layout's own title text is kept.
	 */
	private int mListTitle = -1;
	private ArrayAdapter<ItvScreenDevice> mAdapter;

	public MseFlipper(Context aContext)
	{
		super(aContext);
		initializeMseFlipper(aContext);
	}

	public MseFlipper(Context aContext, AttributeSet aAttrs)
	{
		super(aContext, aAttrs);

		// Read before initializeMseFlipper runs, because that method applies mListTitle to the
		// inflated title view.
		TypedArray attributes = aContext.getTheme().obtainStyledAttributes(aAttrs,
				R.styleable.MseFlipper, 0, 0);
		try
		{
			// -1 means no title was given, and the default title is kept.
			mListTitle = attributes.getResourceId(R.styleable.MseFlipper_listTitle, -1);
		}
		finally
		{
			// Recycled in finally so the TypedArray is returned even if reading the attribute
			// throws.
			attributes.recycle();
		}

		initializeMseFlipper(aContext);
	}

	private void initializeMseFlipper(Context aContext)
	{
		mList = (LinearLayout) LayoutInflater.from(aContext).inflate(
				R.layout.mse_list, null);

		if (mListTitle != -1)
			((TextView) mList.findViewById(R.id.mse_list_title))
					.setText(mListTitle);

		((ListView) mList.findViewById(R.id.mse_list))
				.setOnItemClickListener(this);

		mActions = (LinearLayout) LayoutInflater.from(aContext).inflate(
				R.layout.mse_actions, null);

		// The order of these two calls fixes the child indices that setDisplayedChild and
		// isShowingActions rely on.
		addView(mList);
		addView(mActions);
	}

	public void showList(ItvScreenDevice aDevice, CommonInfo aItvObject)
	{
		// The item is stored as the list's tag, where onItemClick reads it back through
		// aParent.getTag().
		mList.findViewById(R.id.mse_list).setTag(aItvObject);
		setVisibility(VISIBLE);
		setDisplayedChild(0);
	}

	private void showActions(ItvScreenDevice aDevice, ItvCommonObject aItvObject)
	{
		// update actions per selected device

		setVisibility(VISIBLE);

		// Rebinds every action row for the selected device: icon, enabled state and device tag.
		int count = ((LinearLayout) mActions
				.findViewById(R.id.mse_actions_holder)).getChildCount();
		for (int i = 0; i < count; i++)
		{
			View v = ((LinearLayout) mActions
					.findViewById(R.id.mse_actions_holder)).getChildAt(i);
			if (aDevice != null)
			{
				ImageView iconView = (ImageView) v
						.findViewById(R.id.itv_screen_action_icon);

				// Push and pull rows take the device's own icons; any other action gets the
				// generic companion-screen icon.
				if (v.getId() == R.id.mse_list_push)
					iconView.setImageResource(aDevice.getPushIconRes());
				else if (v.getId() == R.id.mse_list_pull)
					iconView.setImageResource(aDevice.getPullIconRes());
				else
					iconView.setImageResource(R.drawable.mse_companion_screen);

				// A device without a communicator class enables only the actions that addAction
				// marked as allowed for local use; other devices enable every action.
				if (aDevice.getCommunicatorClass() == null)
				{
					if ((Boolean) v.getTag(R.id.allowed_for_local))
					{
						v.setEnabled(true);
					}
					else
					{
						v.setEnabled(false);
					}
				} else
					v.setEnabled(true);
			}

			// The action row's tag becomes the device, or null when the device has no identifier,
			// so the row's click listener can read its target from the tag.
			if (aDevice.getIdentifier() != null)
			{
				v.setTag(aDevice);
			} else
				v.setTag(null);
		}

		((TextView) mActions.findViewById(R.id.mse_actions_title))
				.setText(aDevice.getName());

		setDisplayedChild(1);
	}

	@Override
	public void hide()
	{
		setVisibility(GONE);
	}

	@Override
	public void show()
	{
		setVisibility(VISIBLE);
	}

	public boolean isShowingActions()
	{
		// True only while the flipper is visible and the action panel, child 1, is the one
		// showing.
		return isShown() && getDisplayedChild() == 1;
	}

	/**
	 * Unlike View.isShown, this checks only this view's own visibility, not its ancestors'.
	 */
	public boolean isShown()
	{
		return getVisibility() == VISIBLE;
	}

	public void setListAdapter(ArrayAdapter<ItvScreenDevice> aAdapter)
	{
		mAdapter = aAdapter;
		((ListView) mList.findViewById(R.id.mse_list)).setAdapter(mAdapter);
	}

	public void update()
	{
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * aAction is a string resource for the label. aActionId is compared against the push and pull
	 * ids in showActions, and aEnabledForLocal is read back there for devices without a
	 * communicator class.
	 */
	public void addAction(int aAction, int aActionId, boolean aEnabledForLocal,
			OnClickListener aListener)
	{
		LinearLayout container = (LinearLayout) mActions
				.findViewById(R.id.mse_actions_holder);
		View childLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.itv_screen_actions, container, false);
		childLayout.setId(aActionId);
		childLayout.setOnClickListener(aListener);
		childLayout.setTag(R.id.allowed_for_local, aEnabledForLocal);
		TextView action = (TextView) childLayout
				.findViewById(R.id.itv_screen_action_name);
		action.setTextAppearance(getContext(),
				android.R.style.TextAppearance_Holo_Medium);
		action.setMaxLines(2);
		action.setGravity(Gravity.CENTER_VERTICAL);
		action.setText(aAction);
		container.addView(childLayout);
	}

	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition,
			long aId)
	{
		// showing the platform actions

		int count = ((LinearLayout) mActions
				.findViewById(R.id.mse_actions_holder)).getChildCount();

		showActions((ItvScreenDevice) aView.getTag(),
				(ItvCommonObject) aParent.getTag());
		// When exactly one action exists, the panel is shown and that action fires immediately, so
		// the user needs no second tap.
		if (count == 1)
		{
			((LinearLayout) mActions.findViewById(R.id.mse_actions_holder))
					.getChildAt(0).performClick();
		}
	}


}
