package com.evrano.oneapp.publicity.campaign;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.DatePicker;

import com.evrano.oneapp.R;
import com.evrano.oneapp.utils.Utils;

import java.util.Calendar;

/**
 * Date dialog for camp_datai and camp_dataf of CadCampaign and CampaignBuyActivity. The fragment
 * tag picks the target field.
 */
class StartDatePicker extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	int startYear;
	int startMonth;
	int startDay;
	final Activity campaign;
	final Utils utils;

	public StartDatePicker(CadCampaign campaign, String data) {
		this(campaign, campaign.utils, data);
	}

	public StartDatePicker(CampaignBuyActivity activity, String data) {
		this(activity, activity.utils, data);
	}

	StartDatePicker(Activity campaign, Utils utils, String data) {
		
		super();
		this.campaign = campaign;
		this.utils = utils;
		// Empty text opens the dialog at today. Any other text must be dd-MM-yyyy, or parsing
		// throws.
		if (!data.equalsIgnoreCase("")) {
			
			// text is dd-MM-yyyy, the picker wants a zero-based month
			startYear = Integer.valueOf(data.split("-")[2]);
			startMonth = Integer.valueOf(data.split("-")[1]) - 1;
			startDay = Integer.valueOf(data.split("-")[0]);
			
		} else {
			
			Calendar c = Calendar.getInstance();
			startYear = c.get(Calendar.YEAR);
			startMonth = c.get(Calendar.MONTH);
			startDay = c.get(Calendar.DAY_OF_MONTH);
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Settings.System.getString(campaign.getContentResolver(), Settings.System.DATE_FORMAT);
		DatePickerDialog dialog = new DatePickerDialog(campaign, this, startYear, startMonth, startDay);
		
		return dialog;
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		String d = String.valueOf(dayOfMonth);
		// monthOfYear is zero-based. dayOfMonth 5 and monthOfYear 2 give the prefix "05-03-", the
		// same form the constructor parses.
		String m = String.valueOf(monthOfYear + 1);
		String y = String.valueOf(year);

		if (dayOfMonth < 10) d = "0" + d;
	    if (monthOfYear + 1 < 10) m = "0" + m;
	    
	    String data = d + "-" + m + "-" + y;
	    
	    if (getTag().equalsIgnoreCase("datai"))
	    	utils.setTextView(R.id.camp_datai, data);
	    else
	    	utils.setTextView(R.id.camp_dataf, data);
	}
}
