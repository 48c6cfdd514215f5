/*
 * A dialog showing a 24-hour time picker seeded from the hour and minute arguments. The chosen
 * time is written back, zero-padded as HH:mm, to camp_horai or camp_horaf, chosen by the fragment
 * tag.
 */
package com.evrano.oneapp.publicity.campaign;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evrano.oneapp.R;

public class StartTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	/**
	 * Used by Android when it re-creates the dialog; the start time comes back from the arguments.
	 */
	public StartTimePicker() {
	}

	public StartTimePicker(String h, String m) {
		
		super();
		Bundle args = new Bundle();
		// Integer.valueOf reads "09" as 9. Non-numeric text throws NumberFormatException before
		// the dialog is shown.
		args.putInt("startHour", Integer.valueOf(h));
		args.putInt("startMin", Integer.valueOf(m));
		setArguments(args);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, getArguments().getInt("startHour"), getArguments().getInt("startMin"), true);
		return dialog;
	}

	public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
		
		String h = String.valueOf(selectedHour);
		String m = String.valueOf(selectedMinute);
		
		// For example, 9:05 becomes "09:05", the colon form that CadCampaign splits when the field
		// is clicked again.
		if (selectedHour < 10) h = "0" + h;
		if (selectedMinute < 10) m = "0" + m;
		
		String hora = h + ":" + m;
		
		// Any tag other than "horai" writes to camp_horaf.
		if (getTag().equalsIgnoreCase("horai"))
	    	((TextView) getActivity().findViewById(R.id.camp_horai)).setText(hora);
	    else
	    	((TextView) getActivity().findViewById(R.id.camp_horaf)).setText(hora);
	}
}
