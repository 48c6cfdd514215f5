/*
 * Exercises the campaign list and the two screens that set campaign dates and times, CadCampaign
 * and CampaignBuyActivity. Each date or time field is filled by tapping it, which shows a picker
 * dialog (show), then setting the picker and pressing its positive button (pickDate, pickTime);
 * the tests read the field text and reopen the picker to check that the value is parsed back. open
 * and save work with the list controller: the list is paused while the editor is built from the
 * list's last started intent, and resumed once the editor finishes, so that it reloads.
 */
package com.evrano.oneapp.publicity.campaign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CampaignTest extends AppTest {

    /**
     * A store id must be set before CampaignActivity is built, because every test here relies on
     * the list for that store.
     */
    @Before
    public void companyWithStore() {
        App.Loja_ID = "1";
    }

    @Test
    public void campaignListAddsANewCampaignAndEditsOne() {
        ActivityController<CampaignActivity> ctl = Robolectric.buildActivity(CampaignActivity.class).setup();
        ListView list = (ListView) ctl.get().findViewById(R.id.list);
        // The list starts with two rows: row 0 is a campaign read through camp_list_name and row 1
        // a place read through place_list_name, so the adapter mixes two row layouts.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Breakfast week", row(list, 0, R.id.camp_list_name));
        assertEquals("Downtown", row(list, 1, R.id.place_list_name));

        shadowOf(ctl.get()).clickMenuItem(R.id.add_objeto);
        CadCampaign cad = open(ctl);
        ((EditText) cad.findViewById(R.id.camp_name)).setText("Lunch week");
        // DatePicker months are zero-based, so month 0 is January: day 4 appears as "04-01-2016"
        // in day-month-year order, as the assertions below check.
        pickDate(cad, R.id.camp_datai, 2016, 0, 4);
        pickDate(cad, R.id.camp_dataf, 2016, 0, 10);
        pickTime(cad, R.id.camp_horai, 11, 30);
        pickTime(cad, R.id.camp_horaf, 14, 0);
        save(cad, ctl);
        // The saved campaign is appended as the third row, at index 2.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Lunch week", row(list, 2, R.id.camp_list_name));
        assertEquals("04-01-2016", row(list, 2, R.id.camp_list_datei));
        assertEquals("10-01-2016", row(list, 2, R.id.camp_list_datef));

        // A click on row 0 with a null view opens the editor for the existing campaign, and open
        // waits for it to load before its fields are read.
        list.performItemClick(null, 0, 0);
        cad = open(ctl);
        assertEquals("Breakfast week", text(cad, R.id.camp_name));
        assertEquals("06:00", text(cad, R.id.camp_horai));
        ((EditText) cad.findViewById(R.id.camp_name)).setText("Breakfast month");
        save(cad, ctl);
        waitFor(() -> row(list, 0, R.id.camp_list_name).equals("Breakfast month"));
    }

    @Test
    public void pickersWriteZeroPaddedDateAndTimeToTheTaggedFieldAndReadThemBack() {
        // CadCampaign with an empty Camp_ID opens blank; both screens use the same field ids and
        // the same picker behaviour, which the loop checks on each.
        ActivityController<?>[] screens = {
                Robolectric.buildActivity(CadCampaign.class, new Intent().putExtra("Camp_ID", "")).setup(),
                Robolectric.buildActivity(CampaignBuyActivity.class).setup() };
        for (ActivityController<?> controller : screens) {
            Activity screen = (Activity) controller.get();
            // Month 2 is March and month 10 is November, so the fields read "05-03-2016" and
            // "15-11-2016"; single digits are zero-padded, so 9 and 5 give "09:05".
            pickDate(screen, R.id.camp_datai, 2016, 2, 5);
            pickDate(screen, R.id.camp_dataf, 2016, 10, 15);
            pickTime(screen, R.id.camp_horai, 9, 5);
            pickTime(screen, R.id.camp_horaf, 14, 30);
            assertEquals("05-03-2016", text(screen, R.id.camp_datai));
            assertEquals("15-11-2016", text(screen, R.id.camp_dataf));
            assertEquals("09:05", text(screen, R.id.camp_horai));
            assertEquals("14:30", text(screen, R.id.camp_horaf));

            // Reopening a picker shows the current field value: "05-03-2016" is parsed back to
            // year 2016, zero-based month 2 and day 5, and "09:05" to hour 9 and minute 5.
            DatePicker date = ((DatePickerDialog) show(screen, R.id.camp_datai)).getDatePicker();
            assertEquals(2016, date.getYear());
            assertEquals(2, date.getMonth());
            assertEquals(5, date.getDayOfMonth());
            TimePickerDialog time = (TimePickerDialog) show(screen, R.id.camp_horai);
            assertEquals(9, shadowOf(time).getHourOfDay());
            assertEquals(5, shadowOf(time).getMinute());

            // Re-created (e.g. rotated) with both dialogs up, the dialogs come back and still
            // write to the screen's fields.
            controller.recreate();
            // recreate replaces the activity instance, so screen has to be fetched again from the
            // controller before its fields are read.
            screen = (Activity) controller.get();
            // The restored dialogs are found as DialogFragments under the tags "datai" and "horai"
            // in the new activity's fragment manager, so this lookup depends on the screens
            // showing their pickers under those tags.
            for (String tag : new String[] { "datai", "horai" }) {
                ((AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // Idling runs any work posted by the two button clicks before the fields are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("05-03-2016", text(screen, R.id.camp_datai));
            assertEquals("09:05", text(screen, R.id.camp_horai));
        }
    }

    /**
     * The editor is built from the intent the list started last, so this must be called right
     * after the click that opened it; the list is paused first, as it would be while the editor is
     * in front.
     */
    private static CadCampaign open(ActivityController<CampaignActivity> list) {
        list.pause();
        CadCampaign cad = Robolectric.buildActivity(CadCampaign.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        // A hidden progress bar marks the end of the editor's loading, so the fields are final
        // when this returns.
        waitFor(() -> cad.findViewById(R.id.myProgress).getVisibility() == View.GONE);
        return cad;
    }

    /**
     * The list is resumed only after the editor has finished, so the list reloads after the save
     * and sees the saved campaign.
     */
    private static void save(CadCampaign cad, ActivityController<CampaignActivity> list) {
        cad.findViewById(R.id.action_button_next).performClick();
        waitFor(cad::isFinishing);
        list.resume();
    }

    /**
     * Depends on the field's click showing a dialog; after the looper idles, the latest dialog is
     * the one that click opened.
     */
    private static Dialog show(Activity screen, int field) {
        screen.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void pickDate(Activity screen, int field, int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) show(screen, field);
        dialog.updateDate(year, month, day);
        // The positive button passes the chosen value to the screen's listener, and idling
        // afterwards lets the field update before the caller reads it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(Activity screen, int field, int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) show(screen, field);
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
