/*
 * A form screen for one campaign, with its name, start and end dates, start and end times and an
 * on/off switch. On create it asks the backoffice for the campaign identified by the "Camp_ID"
 * extra with action "1", and fills the fields from the reply. Save sends every field with action
 * "6". Both requests go through rwStoreServer, whose single listener handles either reply. A "sv"
 * reply makes CampaignActivity reload on its next resume and closes this screen.
 */
package com.evrano.oneapp.publicity.campaign;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.ToastManager;
import com.evrano.oneapp.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CadCampaign extends Activity {

	Utils utils;
	private String Camp_ID = "";
	/**
	 * Static flag read in onResume: when true, the form is fetched again and the flag cleared. The
	 * shown code only resets it to false.
	 */
	public static boolean dadosAlterados = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cad_campaign);

		utils = new Utils(this, R.string.title_campaign);
		utils.bloqTela(true);

		// CampaignActivity passes an empty string from its add menu, or a campaign row's code. The
		// server reply's "idc" being empty then leaves the fields as the layout defines them.
		Camp_ID = getIntent().getStringExtra("Camp_ID");

		findViewById(R.id.action_button_back).setVisibility(View.INVISIBLE);
		utils.setTextView(R.id.action_button_next, R.string.save);

		findViewById(R.id.action_button_next).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						save();
					}
				});

		findViewById(R.id.camp_datai).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The picker parses the field text as dd-MM-yyyy, or starts at today when
						// the text is empty. The "datai" tag tells it which field to write the
						// chosen date back to.
						DialogFragment newFragment = new StartDatePicker(
								((TextView) v).getText()
										.toString());
						newFragment.show(getFragmentManager(), "datai");
					}
				});

		findViewById(R.id.camp_dataf).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						DialogFragment newFragment = new StartDatePicker(
								((TextView) v).getText()
										.toString());
						newFragment.show(getFragmentManager(), "dataf");
					}
				});
		
		findViewById(R.id.switch_onoff).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { }
		});

		findViewById(R.id.camp_horai).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The field text is split at ':', so "09:30" gives h "09" and m "30",
						// which StartTimePicker parses as integers. The field must already hold a
						// colon-separated value before it is clicked.
						String h = ((TextView) v).getText().toString()
								.split(":")[0];
						String m = ((TextView) v).getText().toString()
								.split(":")[1];
						DialogFragment newFragment = new StartTimePicker(
								h, m);
						newFragment.show(getFragmentManager(), "horai");
					}
				});

		findViewById(R.id.camp_horaf).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String h = ((TextView) v).getText().toString()
								.split(":")[0];
						String m = ((TextView) v).getText().toString()
								.split(":")[1];
						DialogFragment newFragment = new StartTimePicker(
								h, m);
						newFragment.show(getFragmentManager(), "horaf");
					}
				});

		// onResume runs right after onCreate, so a flag left true by an earlier instance would
		// otherwise trigger a second load on top of this one.
		dadosAlterados = false;
		getDados();
	}

	protected void onResume() {
		super.onResume();
		if (dadosAlterados) {
			getDados();
			dadosAlterados = false;
		}
	}

	/**
	 * Builds the action "6" request from the current field values, sending the switch as a
	 * boolean. The reply is handled by the same listener as the load reply.
	 */
	private void save() {

		JSONObject js = new JSONObject();

		try {
			js.put("x", "CAMP");
			js.put("a", "6");
			js.put("i", Locale.getDefault().toString());
			js.put("nam", utils.getEditText(R.id.camp_name));
			js.put("u", App.deviceNumber);
			js.put("idc", Camp_ID);
			js.put("di", utils.getTextView(R.id.camp_datai));
			js.put("df", utils.getTextView(R.id.camp_dataf));
			js.put("hi", utils.getTextView(R.id.camp_horai));
			js.put("hf", utils.getTextView(R.id.camp_horaf));
			js.put("sw", ((Switch)findViewById(R.id.switch_onoff)).isChecked());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		rwStoreServer(js.toString(), "");

	}

	/**
	 * Action "1" asks for one campaign by id, with the device locale and device number.
	 */
	private void getDados() {

		JSONObject js = new JSONObject();

		try {
			js.put("x", "CAMP");
			js.put("a", "1");
			js.put("i", Locale.getDefault().toString());
			js.put("u", App.deviceNumber);
			js.put("idc", Camp_ID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		rwStoreServer(js.toString(), "");
	}

	/**
	 * Posts the JSON to App.urlBackoffice and shows the wait state until the listener clears it at
	 * the start of onSuccess.
	 */
	private void rwStoreServer(final String JSON, final String contArquivo) {

		ConnServer wServer = new ConnServer(App.urlBackoffice, JSON,
				contArquivo, this);
		utils.wait(true);

		wServer.onWServerEvent(new OnWServerListener() {

			public void onSuccess(JSONObject obj) {

				utils.wait(false);
				try {

					String rsp = obj.getString("rsp");

					// A saved reply skips the field filling: it flags the list for reload and
					// finishes this activity.
					if (rsp.equalsIgnoreCase("sv")) {
						CampaignActivity.dadosalterados = true;
						finish();
						return;
					}

					// On "inc", the server message "e" is shown as a toast, and parsing still
					// continues. A reply lacking "lb" or "idc" then ends in the caught
					// JSONException.
					if (rsp.equalsIgnoreCase("inc"))
						ToastManager.show(CadCampaign.this,
								obj.getString("e"), Toast.LENGTH_LONG);

					JSONObject lb = obj.getJSONObject("lb");
					String idc = obj.getString("idc");

					if (!idc.equalsIgnoreCase("")) {

						// "dd" carries the stored values. The "name" entry of "lb" is passed along
						// with the name, and a status of 1 turns the switch on while any other
						// value turns it off.
						JSONObject dd = obj.getJSONObject("dd");
						utils.setEditText(R.id.camp_name, dd.getString("nome"),
								lb.getString("name"));
						utils.setTextView(R.id.camp_datai,
								dd.getString("datai"));
						utils.setTextView(R.id.camp_dataf,
								dd.getString("dataf"));
						utils.setTextView(R.id.camp_horai,
								dd.getString("horai"));
						utils.setTextView(R.id.camp_horaf,
								dd.getString("horaf"));
						((Switch) findViewById(R.id.switch_onoff))
							.setChecked(dd.getInt("status") == 1);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("http", "Sucess fora");
			}
		});
	}

}
