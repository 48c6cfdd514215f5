package com.evrano.oneapp.publicity.campaign;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.evrano.oneapp.R;

/**
 * 24-hour time picker for the start and end fields, chosen by the tag "horai" or "horaf".
 */
class StartTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	final CampaignBuyActivity activity;
	final int startHour, startMin;
	
	public StartTimePicker(CampaignBuyActivity act, String h, String m) {
		activity = act;

		startHour = Integer.valueOf(h);
		startMin = Integer.valueOf(m);
		
	}

	@Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		
		TimePickerDialog timePD = new TimePickerDialog(activity, this, startHour, startMin, true);
	    
	    return timePD;
	}
	
	public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
		String h = String.valueOf(selectedHour);
		String m = String.valueOf(selectedMinute);
		
		// Zero-pads both parts, so 9 and 5 give "09:05".
		if(selectedHour < 10)
			h = "0" + h;
		if(selectedMinute < 10)
			m = "0" + m;
		
		String hora = h + ":" + m;
		
		// Any tag other than "horai" writes the end time.
		if(this.getTag().equalsIgnoreCase("horai")) {
			activity.utils.setTextView(R.id.camp_horai, hora);
		} else {
			activity.utils.setTextView(R.id.camp_horaf, hora);
		}
	    
	}

}
