/*
 * Follows a customer search: CategoriaActivity lists categories, a click opens SearchActivity for
 * that Categoria_ID, and the store rows lead through a choice dialog to StoreMapa, which shows
 * either a camera target or a route marker. The add menu item opens the category map, with one
 * marker per store. map builds StoreMapa from each started intent and returns the map of its
 * fragment. The last part points the back office at a path that gives no JSON and checks that both
 * lists still close their progress dialog.
 */
package com.evrano.oneapp.publicity.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.store.StoreMapa;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTest {

    @Test
    public void categoryListsItsStoresAndTheMapShowsThem() {
        Activity categorias = Robolectric.buildActivity(CategoriaActivity.class).setup().get();
        // Row 2 of the three is "Bakery", and clicking it sends Categoria_ID "3", so the id comes
        // from the data and not from the position.
        ListView list = loadedList(categorias, 3);
        assertEquals("Bakery", rowText(list, 2, R.id.name));
        list.performItemClick(list.getChildAt(2), 2, 2);

        Intent toSearch = shadowOf(categorias).getNextStartedActivity();
        assertEquals("3", toSearch.getStringExtra("Categoria_ID"));
        Activity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
        list = loadedList(search, 1);
        assertEquals("Central Bakery", rowText(list, 0, R.id.name));
        assertEquals("Fresh bread every morning", rowText(list, 0, R.id.descricao));

        list.getChildAt(0).performLongClick();   // a long press routes to the pressed row
        // Item 0 of the dialog opened by the long press gives a map centred on the store's
        // latitude; only the camera is checked there.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(-15.5989, map(shadowOf(search).getNextStartedActivity()).getCameraTarget().latitude, 1e-9);
        // A plain click on the same row also shows a dialog, and its item 0 gives a map with one
        // marker at the store and the camera on that marker.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        GoogleMap route = map(shadowOf(search).getNextStartedActivity());
        assertEquals(1, route.getMarkers().size());
        assertEquals(-15.5989, route.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-56.0949, route.getCameraTarget().longitude, 1e-9);

        shadowOf(search).clickMenuItem(R.id.add_objeto);
        GoogleMap category = map(shadowOf(search).getNextStartedActivity());
        // The category map adds its markers after loading, so the test waits for the single store
        // before it reads the title and the snippet.
        waitFor(() -> category.getMarkers().size() == 1);
        MarkerOptions store = category.getMarkers().get(0);
        assertEquals("Central Bakery", store.getTitle());
        assertEquals("Fresh bread every morning", store.getSnippet());
        assertEquals(-15.5989, category.getCameraTarget().latitude, 1e-9);

        App.urlBackoffice = server.url() + "none";   // answered without JSON
        Robolectric.buildActivity(CategoriaActivity.class).setup();
        // The loading dialog must close even when the reply holds no JSON; the same is then
        // checked for the search list.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Robolectric.buildActivity(SearchActivity.class, toSearch).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Measuring and laying out the list at 480x800 makes it create child views, which rowText and
     * the click steps reach through getChildAt.
     */
    private static ListView loadedList(Activity activity, int rows) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Building StoreMapa with setup attaches its MapFragment, so getMap returns the map that the
     * test inspects.
     */
    private static GoogleMap map(Intent intent) {
        StoreMapa mapa = Robolectric.buildActivity(StoreMapa.class, intent).setup().get();
        return ((MapFragment) mapa.getFragmentManager().findFragmentById(R.id.store_mapa)).getMap();
    }
}
