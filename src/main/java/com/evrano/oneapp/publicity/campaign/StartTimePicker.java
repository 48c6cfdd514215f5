package com.evrano.oneapp.publicity.campaign;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.evrano.oneapp.R;
import com.evrano.oneapp.utils.Utils;

/**
 * A 24-hour dialog. h and m must parse as integers, or construction throws NumberFormatException.
 */
class StartTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	
	final int startHour;
	final int startMin;
	final Activity campaign;
	final Utils utils;

	public StartTimePicker(CadCampaign campaign, String h, String m) {
		this(campaign, campaign.utils, h, m);
	}

	public StartTimePicker(CampaignBuyActivity activity, String h, String m) {
		this(activity, activity.utils, h, m);
	}

	StartTimePicker(Activity campaign, Utils utils, String h, String m) {
		
		super();
		this.campaign = campaign;
		this.utils = utils;
		startHour = Integer.valueOf(h);
		startMin = Integer.valueOf(m);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		TimePickerDialog dialog = new TimePickerDialog(campaign, this, startHour, startMin, true);
		return dialog;
	}

	public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
		
		String h = String.valueOf(selectedHour);
		String m = String.valueOf(selectedMinute);
		
		// Zero padding keeps the text "HH:MM": 9 and 5 give "09:05". CadCampaign splits this text
		// on ":" again.
		if (selectedHour < 10) h = "0" + h;
		if (selectedMinute < 10) m = "0" + m;
		
		String hora = h + ":" + m;
		
		// "horai" writes the start time. Any other tag writes camp_horaf.
		if (getTag().equalsIgnoreCase("horai"))
	    	utils.setTextView(R.id.camp_horai, hora);
	    else
	    	utils.setTextView(R.id.camp_horaf, hora);
	}
}
