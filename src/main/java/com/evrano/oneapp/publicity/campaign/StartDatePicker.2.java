package com.evrano.oneapp.publicity.campaign;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import com.evrano.oneapp.R;

import java.util.Calendar;

/**
 * Date picker for the start and end fields, chosen by the fragment tag "datai" or "dataf".
 */
class StartDatePicker extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {
	final CampaignBuyActivity activity;
	int startYear, startMonth, startDay;
	
	public StartDatePicker(CampaignBuyActivity act, String data) {
		activity = act;

		// Text is read as day-month-year separated by "-". The picker's month is 0-based, hence
		// the -1. Empty text opens on today.
		if(!data.equalsIgnoreCase("")) {
			startYear = Integer.valueOf(data.split("-")[2]);
			startMonth = Integer.valueOf(data.split("-")[1]) - 1;
			startDay = Integer.valueOf(data.split("-")[0]);
		} else {
			Calendar c = Calendar.getInstance();
			startYear = c.get(Calendar.YEAR);
			startMonth = c.get(Calendar.MONTH);
			startDay = c.get(Calendar.DAY_OF_MONTH);
		}
		
		Log.i("data mes", String.valueOf(startMonth));
		
	}

	@Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {


	    // Create a new instance of DatePickerDialog and return it
	    DatePickerDialog datePicker = new DatePickerDialog(activity, this, startYear, startMonth, startDay);
	    
	    return datePicker;
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Converts back to the 1-based month and zero-pads. Day 5 with month index 2 gives
		// "05-03-" followed by the year.
		monthOfYear = monthOfYear + 1;
		String d = String.valueOf(dayOfMonth);
		String m = String.valueOf(monthOfYear);
		String y = String.valueOf(year);
		
		if(dayOfMonth < 10)
			d = "0" + d;
		if(monthOfYear < 10)
			m = "0" + m;
		
		String data = d + "-" + m + "-" + y;
		
		// Any tag other than "datai" writes the end date.
		if(this.getTag().equalsIgnoreCase("datai")) {
			activity.utils.setTextView(R.id.camp_datai, data);
		} else {
			activity.utils.setTextView(R.id.camp_dataf, data);
		}
		
	    Log.i("data", data);
	    
	}

}
