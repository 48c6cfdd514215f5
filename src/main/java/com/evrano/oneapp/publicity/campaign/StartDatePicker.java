package com.evrano.oneapp.publicity.campaign;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.TextView;

import com.evrano.oneapp.R;

import java.util.Calendar;

/**
 * Date dialog for camp_datai and camp_dataf of CadCampaign and CampaignBuyActivity. The fragment
 * tag picks the target field.
 */
public class StartDatePicker extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	int startYear;
	int startMonth;
	int startDay;

	/**
	 * Used by Android when it re-creates the dialog; the start date comes back from the arguments.
	 */
	public StartDatePicker() {
	}

	public StartDatePicker(String data) {
		
		super();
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
		Bundle args = new Bundle();
		args.putIntArray("start", new int[] { startYear, startMonth, startDay });
		setArguments(args);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		int[] start = getArguments().getIntArray("start");
		Settings.System.getString(getActivity().getContentResolver(), Settings.System.DATE_FORMAT);
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, start[0], start[1], start[2]);
		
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
	    	((TextView) getActivity().findViewById(R.id.camp_datai)).setText(data);
	    else
	    	((TextView) getActivity().findViewById(R.id.camp_dataf)).setText(data);
	}
}
