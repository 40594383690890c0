/*
 * Drop strip laid over an HLS player that links it with other screens. Dropping JSON text on it
 * opens a chooser of devices that can take a push. Tapping the stb icon hides the player's
 * controller and opens a chooser of devices to pull from. setHlsPlayer must run before either,
 * because it supplies the parent view whose context builds the dialogs, and it adds the strip to
 * that parent hidden. Device lists come from the StbManager instance filtered by capability, and
 * an empty list opens no dialog.
 */
package com.vallenex.android.itvfusion.devices.shared.players.system;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HlsDropBox {

	private static final String TAG = HlsDropBox.class.getSimpleName();

	private HlsPlayer mHlsPlayer;
	private LinearLayout mHlsDropBox;
	private RelativeLayout parentView;

	private ImageView stbIcon;

	/**
	 * Mirrors the strip's visibility; only show and hide change it.
	 */
	private boolean shown;

	public HlsDropBox(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHlsDropBox = (LinearLayout) inflater.inflate(R.layout.hls_drop_box, null);

		stbIcon = (ImageView) mHlsDropBox.findViewById(R.id.stb_icon);

		// Returns true for every drag action, and answering true to the drag-start event is what
		// lets the view receive the later drop.
		mHlsDropBox.setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {
				if (event.getAction() == DragEvent.ACTION_DROP) {
					try {
						// Only the first clip item's text is read, and it must parse as a JSON
						// object; a parse failure is logged as a warning, and the strip is hidden
						// after every drop whatever the outcome.
						JSONObject json = new JSONObject(event.getClipData().getItemAt(0).getText().toString());
						ItvLog.d(TAG, json.toString());
						pushToItvScreen(json);
					} catch (JSONException e) {
						ItvLog.w(TAG, e.toString());
					} catch (InstantiationException e) {
					}
					hide();
				}
				return true;
			}
		});

		stbIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Hiding with root true also removes the controller's toggle view before the
					// chooser appears.
					mHlsPlayer.getController().hide(true);
					pullFromItvScreen();
				} catch (InstantiationException e) {
				}
			}
		});
	}

	public void setHlsPlayer(HlsPlayer video) {
		mHlsPlayer = video;
		// Starts hidden, then joins the player's parent at full width; a second call would add the
		// same view again, which Android rejects for a view that already has a parent.
		hide();
		parentView = mHlsPlayer.getParent();
		parentView.addView(mHlsDropBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void show() {
		mHlsDropBox.setVisibility(View.VISIBLE);
		mHlsDropBox.bringToFront();
		shown = true;
	}

	public void hide() {
		mHlsDropBox.setVisibility(View.INVISIBLE);
		shown = false;
	}

	public boolean isShowing() {
		return shown;
	}

	private void pushToItvScreen(JSONObject json) throws InstantiationException {
		final ArrayList<ItvScreenDevice> devices = StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PUSH);
		if (devices.size() == 0) {
			return;
		}
		String[] deviceNames = new String[devices.size()];
		for (int i = 0; i < deviceNames.length; i++) {
			// Each entry reads name, colon, host address, in the same order as devices, so a
			// clicked index maps straight back to its device.
			deviceNames[i] = devices.get(i).getName() + " : " + devices.get(i).getAddress().getHostAddress();
		}

		// -1 leaves no entry preselected.
		int selectedIndex = -1;

		AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
		builder.setTitle("Push to...");
		builder.setCancelable(true);

		builder.setSingleChoiceItems(deviceNames, selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				ItvScreenDevice device = devices.get(item);
				dialog.dismiss();
			}

		});

		builder.show();
	}

	private void pullFromItvScreen() throws InstantiationException {
		final ArrayList<ItvScreenDevice> devices = StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PULL);
		if (devices.size() == 0) {
			return;
		}
		String[] deviceNames = new String[devices.size()];
		for (int i = 0; i < deviceNames.length; i++) {
			deviceNames[i] = devices.get(i).getName() + " : " + devices.get(i).getAddress().getHostAddress();
		}

		int selectedIndex = -1;

		AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
		builder.setTitle("Pull from...");
		builder.setCancelable(true);

		builder.setSingleChoiceItems(deviceNames, selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				ItvScreenDevice device = devices.get(item);
				try {
					// A device StbManager no longer finds is only logged, and the dialog closes
					// either way.
					StbManager.getInstance().sendPullCommand(device);
				} catch (StbManager.DeviceNotFoundException e) {
					ItvLog.d(TAG, e.getDevice() + " not found");
				} catch (InstantiationException e) {
				}
				dialog.dismiss();
			}

		});

		builder.show();
	}
}
