/*
 * Drives the place lists of a campaign: PlaceActivity is opened with a Camp_ID and
 * PlaceActivityBack with a Cod_Campaign, and both hand the campaign id on to CadPlace when the add
 * menu item is chosen. The editor is built from the intent the list started, saves through its
 * inserir button and finishes; pausing and resuming the list controller is then expected to make
 * the list show the changed or added row. name reads android.R.id.text1, so both lists must show
 * their place names in that view.
 */
package com.evrano.oneapp.publicity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.publicity.objeto.ObjetoActivity;
import com.evrano.oneapp.publicity.place.CadPlace;
import com.evrano.oneapp.publicity.place.PlaceActivity;
import com.evrano.oneapp.publicity.place.PlaceActivityBack;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class PlacesTest extends AppTest {

    @Test
    public void placeIsRenamedAndOpensItsObjects() {
        ActivityController<PlaceActivity> controller =
                Robolectric.buildActivity(PlaceActivity.class, new Intent().putExtra("Camp_ID", "1")).setup();
        PlaceActivity places = controller.get();
        ListView list = places.findViewById(R.id.list);
        // The adapter is set only once the places have loaded, so no row is read before that
        // point.
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Breakfast week", ((TextView) places.findViewById(R.id.place_camp_name)).getText().toString());
        assertEquals("Downtown", name(list, 0));

        // Calling onOptionsItemSelected with a RoboMenuItem skips inflating the options menu; the
        // started intent carries Camp_ID "1", the extra the screen was opened with.
        places.onOptionsItemSelected(new RoboMenuItem(R.id.add_objeto));
        Intent add = shadowOf(places).getNextStartedActivity();
        assertEquals(CadPlace.class.getName(), add.getComponent().getClassName());
        assertEquals("1", add.getStringExtra("Camp_ID"));

        // A long press on the row opens the editor only, not also the row's objects.
        View row = list.getChildAt(0);
        // down is the time of both events, and ACTION_UP comes with that same downTime on the same
        // spot; idleFor between them lets the ListView's long-press timer fire, so the gesture
        // counts as a long press rather than a tap.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent edit = shadowOf(places).getNextStartedActivity();
        assertEquals(CadPlace.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra("Place_ID"));
        // The second getNextStartedActivity returning null proves that the long press did not also
        // start ObjetoActivity.
        assertNull(shadowOf(places).getNextStartedActivity());
        CadPlace cad = Robolectric.buildActivity(CadPlace.class, edit).setup().get();
        TextView explain = cad.findViewById(R.id.camp_name_explain);
        // Waiting for the explanation text shows the editor has finished loading, so the typed
        // name is set after the loaded record and not before it.
        waitFor(() -> explain.getText().toString().equals("The name of the campaign or place."));
        ((TextView) cad.findViewById(R.id.camp_name)).setText("Old Town");
        cad.findViewById(R.id.inserir).performClick();
        waitFor(cad::isFinishing);

        // pause and resume take the list through onResume, after which it is expected to reload;
        // the waitFor below fails if the row still reads "Downtown".
        controller.pause().resume();
        waitFor(() -> name(list, 0).equals("Old Town"));
        // A plain click on row 0, now "Old Town", starts ObjetoActivity with that row's Place_ID
        // "1".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent objects = shadowOf(places).getNextStartedActivity();
        assertEquals(ObjetoActivity.class.getName(), objects.getComponent().getClassName());
        assertEquals("1", objects.getStringExtra("Place_ID"));
    }

    @Test
    public void backListAddsAPlaceToItsCampaign() {
        // This list takes the campaign under the key Cod_Campaign but passes it on to CadPlace as
        // Camp_ID, as the add-intent assertions check.
        ActivityController<PlaceActivityBack> controller = Robolectric.buildActivity(PlaceActivityBack.class,
                new Intent().putExtra("Cod_Campaign", "1")).setup();
        PlaceActivityBack places = controller.get();
        ListView list = places.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // before is the row count on first load; the new place is expected at index before, for
        // example position 2 when the list held two rows.
        int before = list.getAdapter().getCount();

        places.onOptionsItemSelected(new RoboMenuItem(R.id.add_objeto));
        Intent add = shadowOf(places).getNextStartedActivity();
        assertEquals(CadPlace.class.getName(), add.getComponent().getClassName());
        assertEquals("1", add.getStringExtra("Camp_ID"));
        // Without a Place_ID, CadPlace opens blank and saves a new place instead of editing one.
        assertNull(add.getStringExtra("Place_ID"));
        CadPlace cad = Robolectric.buildActivity(CadPlace.class, add).setup().get();
        ((TextView) cad.findViewById(R.id.camp_name)).setText("Harbour");
        cad.findViewById(R.id.inserir).performClick();
        waitFor(cad::isFinishing);

        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == before + 1);
        assertEquals("Harbour", name(list, before));
    }

    /**
     * Inflates the row through getView, so it reads what the adapter holds now, even when the list
     * has not laid that row out.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }
}
