/*
 * Adapter with two unrelated modes fixed by the constructor. Mode 0 draws the dialog's source
 * buttons as toggle buttons and checks the one that is the very object captured as selected;
 * ImageSelectionDialog.P builds a fresh adapter on each refresh. Mode 1 draws a JSON array of
 * devices as rows with ID, description, app UUID, last ping, number range and an online indicator.
 * The untyped fields hold different objects per mode, so each method switches on kind before
 * casting them.
 */
package app.imagepicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import androidx.fragment.app.FragmentActivity;
import app.async.SystemClock2;
import app.pelsavio.CallbackDispatcher;
import app.files2.Utility;
import app.helper.DbUtility;
import app.model.tse.UIUtility;
import app.settings3.SettingKey;
import time.DateTimeValue;
import time.Clock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ButtonListAdapter extends BaseAdapter {
	public final int kind;
	public Object host;
	public Object selected;
	public Object devices;

	/**
	 * Mode 0: host holds the button list, selected holds the button drawn as checked, and devices
	 * holds the dispatcher.
	 */
	public ButtonListAdapter(CallbackDispatcher dispatcher, ArrayList buttons, SourceButton selectedButton) {
		super();
		kind = 0;
		host = buttons;
		selected = selectedButton;
		devices = dispatcher;
	}

	/**
	 * Mode 1 sets no fields here. Before use, devices must hold a JSONArray, selected a
	 * LayoutInflater and host a FragmentActivity, or the casts in getCount and getView fail.
	 */
	public ButtonListAdapter() {
		super();
		kind = 1;
	}

	@Override
	public int getCount() {
		switch (kind) {
			case 0:
				return ((List) host).size();
			default:
				return ((JSONArray) devices).length();
		}
	}

	@Override
	public Object getItem(int position) {
		switch (kind) {
			case 0:
				return ((List) host).get(position);
			default:
				return null;
		}
	}

	@Override
	public long getItemId(int position) {
		switch (kind) {
			case 0:
				return 0L;
			default:
				return -1L;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (kind) {
			case 0: {
				ToggleButtonWithScaledImage result;

				// do we reuse a button or create a new one?
				if (convertView == null) {
					result = new ToggleButtonWithScaledImage(parent.getContext(), null);
					result.setMinimumHeight(UIUtility.resolveDimensionAttr(parent.getContext(), R.attr.fieldMinimumHeight));
					// The listener is attached only when a button is first created. Recycled
					// buttons keep it and just receive new text, tag and checked state.
					result.setOnCheckedChangeListener(new MultiPurposeCallback(this, result, 12));
				} else {
					result = (ToggleButtonWithScaledImage) convertView;
				}

				// set the content of the button
				SourceButton btnData = ((List<SourceButton>) host).get(position);
				result.setText(btnData.label);
				// Tag and checked state are set on every call, because a recycled button still
				// carries the values of its previous position.
				result.setTag(btnData);
				SourceButton selectedButton = (SourceButton) selected;
				boolean buttonChecked = selectedButton == btnData;
				result.setChecked(buttonChecked);
				return result;
			}
			default: {
				View itemView;
				if (convertView == null) {
					itemView = ((LayoutInflater) selected).inflate(R.layout.fragment_services_devicelist_listitem, parent, false);
				} else {
					itemView = convertView;
				}

				View stateIndicator = itemView.findViewById(R.id.stateIndicator);
				View textBox = itemView.findViewById(R.id.textBox);
				TextView deviceIdTextView = (TextView) itemView.findViewById(R.id.deviceIDTextView);
				TextView appUuidTextView = (TextView) itemView.findViewById(R.id.appUUIDTextView);
				TextView deviceDescTextView = (TextView) itemView.findViewById(R.id.deviceDescTextView);
				TextView lastPingTextView = (TextView) itemView.findViewById(R.id.lastPingTextView);
				TextView numberRangeTextView = (TextView) itemView.findViewById(R.id.numberRangeTextView);
				try {
					JSONObject device = ((JSONArray) devices).getJSONObject(position);
					deviceIdTextView.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_deviceID) + " " + device.optString("DeviceID"));
					String appUuid = device.optString("AppUUID");
					SettingKey appUuidKey = SettingKey.APP_UUID;
					// A device whose AppUUID equals this app's APP_UUID setting gets the
					// lbl_thisDevice text and a semitransparent dark background. Other devices get
					// a transparent one, which also clears the marker on a recycled row.
					if (appUuid.equals(appUuidKey.getStringValue())) {
						deviceDescTextView.setText(device.optString("Description") + "   (" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thisDevice) + ")");
						textBox.setBackgroundColor(((FragmentActivity) host).getResources().getColor(R.color.my_dark_grey_semitransparent));
					} else {
						deviceDescTextView.setText(device.optString("Description"));
						textBox.setBackgroundColor(((FragmentActivity) host).getResources().getColor(R.color.my_transparent));
					}

					deviceDescTextView.setText(device.optString("Description")
							+ (device.optString("AppUUID").equals(appUuidKey.getStringValue())
							? "   (" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thisDevice) + ")" : ""));
					appUuidTextView.setText(device.optString("AppUUID"));
					DateTimeValue lastPing = Utility.parseDateTimeDbUtc(device.optString("LastPingTimestampUTC"), false);
					lastPingTextView.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_lastPing) + " " + lastPing.withZone(Clock.getDefault()).format(Utility.dateTimeFormatter));

					// a device counts as offline after ten missed sync intervals
					int staleSeconds = SettingKey.SERVICE_SYNC_INTERVAL_SECS.getIntValue() * 10;
					DateTimeValue staleLimit = SystemClock2.now();
					// With a zero interval the limit stays at now, so any ping before the current
					// instant counts as offline. Example: a 30 s interval gives 300 s, so a ping
					// older than five minutes turns the indicator red.
					if (staleSeconds != 0) {
						staleLimit = staleLimit.withMillis(staleLimit.chronology.seconds().subtract(staleSeconds, staleLimit.millis));
					}

					if (staleLimit.isAfter(lastPing)) {
						stateIndicator.setBackgroundColor(((FragmentActivity) host).getResources().getColor(R.color.ppm_red_full));
					} else {
						stateIndicator.setBackgroundColor(((FragmentActivity) host).getResources().getColor(R.color.ppm_green_normal));
					}

					// optInt returns -1 when NumberRangeMin is absent, so a missing minimum and a
					// negative one both show "---".
					if (device.optInt("NumberRangeMin", -1) < 0) {
						numberRangeTextView.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_numberRange) + ": ---");
					} else {
						// getString throws JSONException if NumberRangeMax is absent. The catch
						// below then leaves the number range text as it was before.
						numberRangeTextView.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_numberRange) + ": "
								+ Utility.parseLong(-1L, device.getString("NumberRangeMin")) + " - "
								+ Utility.parseLong(-1L, device.getString("NumberRangeMax")));
					}
				} catch (JSONException e) {
					// Errors are only printed, and the row is still returned with whatever fields
					// were set before the failure.
					e.printStackTrace();
				}
				return itemView;
			}
		}
	}
}
