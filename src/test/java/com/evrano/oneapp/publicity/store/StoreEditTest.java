/*
 * Tests store registration for a signed-up user who has no store. StoreEditActivity walks its
 * wizard pages with a next button, StoreEditActivityGust walks the same pages through action-bar
 * items, and StoreCategoryActivity supplies the category. Each wizard test types into the pages,
 * simulates a GPS fix with locate and a camera shot with takePicture, then expects the new store
 * id in App.Loja_ID, a started CampaignActivity and the same id in the USU table
 * (assertRegistered). takePicture and MediaScanner are public, so other tests reuse this camera
 * path.
 */
package com.evrano.oneapp.publicity.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class StoreEditTest extends AppTest {

    @Before
    public void signedUpWithoutStore() {
        // Every test starts with an empty store id and no chosen category, plus a USU row with an
        // empty loja_id that registration is expected to fill.
        App.Loja_ID = "";
        App.userNumber = "556599990003";
        // Categoria_ID is static, so a value left by an earlier test would otherwise still be set
        // when this test starts.
        StoreCategoryActivity.Categoria_ID = null;
        App.sqlHandler.executeQuery("INSERT INTO USU (user_id,name,loja_id) values ('556599990003','Rita','')");
    }

    @Test
    public void wizardRegistersTheStoreAndOpensItsCampaigns() throws Exception {
        ActivityController<StoreEditActivity> ctl = Robolectric.buildActivity(StoreEditActivity.class).setup();
        StoreEditActivity edit = ctl.get();
        ViewAnimator pages = (ViewAnimator) edit.findViewById(R.id.animator);
        waitFor(() -> text(edit, R.id.store_code_explain).startsWith("Enter the registration code"));

        // Code 7391 is refused with a toast because it belongs to another login, and the page
        // stays at 0; the code 8426 with the same login moves on to page 1.
        type(edit, R.id.store_start_code, "7391");
        type(edit, R.id.store_start_login, "someone");
        next(edit);
        waitFor(() -> "This code belongs to another login".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, pages.getDisplayedChild());
        type(edit, R.id.store_start_code, "8426");
        next(edit);
        waitFor(() -> pages.getDisplayedChild() == 1);

        type(edit, R.id.store_name, "Fish Market");
        type(edit, R.id.store_address, "Rua do Porto, 9");
        type(edit, R.id.store_description, "Fresh fish");
        next(edit);
        assertEquals(2, pages.getDisplayedChild());

        // The category field starts StoreCategoryActivity; the wizard is paused while it runs, and
        // row 1, "Restaurant", appears in the field after resume.
        edit.findViewById(R.id.store_category).performClick();
        ctl.pause();
        Activity categories = Robolectric.buildActivity(StoreCategoryActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        ListView list = (ListView) categories.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.performItemClick(null, 1, 1);
        assertTrue(categories.isFinishing());
        ctl.resume();
        assertEquals("Restaurant", text(edit, R.id.store_category));

        type(edit, R.id.store_contact, "65 3333-0009");
        type(edit, R.id.store_observation, "Closed on Mondays");
        // Two clicks move from page 2 through page 3 to page 4, where the fix is taken.
        next(edit);
        next(edit);
        assertEquals(4, pages.getDisplayedChild());
        // The fix is written to store_latlong as "latitude,longitude" in Java's double text, so
        // -15.5 and -56.25 give "-15.5,-56.25", and a marker is placed at that point.
        GoogleMap map = locate(edit, -15.5, -56.25);
        assertEquals("-15.5,-56.25", text(edit, R.id.store_latlong));
        assertEquals(-56.25, map.getMarkers().get(0).getPosition().longitude, 1e-9);

        ImageView picture = (ImageView) edit.findViewById(R.id.store_image);
        takePicture(edit, picture);
        // The 1000x800 shot appears as 400x200 here, a size set by the store page rather than by
        // the shot.
        assertEquals(400, picture.getDrawable().getIntrinsicWidth());
        assertEquals(200, picture.getDrawable().getIntrinsicHeight());

        next(edit);
        // Loja_ID stays empty until the registration has been answered, so waiting on it marks the
        // end of the request.
        waitFor(() -> !App.Loja_ID.isEmpty());
        assertRegistered(edit);
        // Taking the activity through destroy and then finding no GPS requests left shows that the
        // location updates were removed.
        ctl.pause().stop().destroy();
        LocationManager gps = (LocationManager) edit.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void actionBarWizardRegistersTheStore() throws Exception {
        StoreEditActivityGust edit = Robolectric.buildActivity(StoreEditActivityGust.class).setup().get();
        ViewAnimator pages = (ViewAnimator) edit.findViewById(R.id.animator);
        // The form is not visible at first, so the test waits until store_edit_screen is shown
        // before typing.
        waitFor(() -> edit.findViewById(R.id.store_edit_screen).getVisibility() == View.VISIBLE);

        type(edit, R.id.store_start_code, "9054");
        type(edit, R.id.store_start_login, "newbar");
        shadowOf(edit).clickMenuItem(R.id.store_start_next);
        waitFor(() -> pages.getDisplayedChild() == 1);
        type(edit, R.id.store_name, "Night Bar");
        type(edit, R.id.store_address, "Av. Central, 40");
        type(edit, R.id.store_description, "Live music");
        shadowOf(edit).clickMenuItem(R.id.store_start_next);
        // Back from page 2 returns to page 1; the next click returns to page 2, and the following
        // one reaches page 3, where the fix is simulated.
        shadowOf(edit).clickMenuItem(R.id.store_start_back);
        assertEquals(1, pages.getDisplayedChild());
        shadowOf(edit).clickMenuItem(R.id.store_start_next);
        type(edit, R.id.store_contact, "65 3333-0010");
        type(edit, R.id.store_observation, "Opens at 8pm");
        shadowOf(edit).clickMenuItem(R.id.store_start_next);
        assertEquals(3, pages.getDisplayedChild());

        GoogleMap map = locate(edit, -15.75, -56.5);
        assertEquals("-15.75,-56.5", text(edit, R.id.store_latlong));
        assertEquals(-15.75, map.getCameraTarget().latitude, 1e-9);

        shadowOf(edit).clickMenuItem(R.id.store_start_next);
        assertEquals(4, pages.getDisplayedChild());
        // a gallery item that does not decode leaves the picture as it was
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ImageView picture = (ImageView) edit.findViewById(R.id.store_image);
        Drawable shown = picture.getDrawable();
        picture.performClick();
        // Item 1 of the picture dialog chooses the gallery, and receiveResult answers the started
        // request with an empty .png file that does not decode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = new Intent().setData(Uri.fromFile(File.createTempFile("pick", ".png")));
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, pick);
        // The very same Drawable instance is still shown, so a failed decode does not even reset
        // the picture.
        assertSame(shown, picture.getDrawable());
        shadowOf(edit).clickMenuItem(R.id.store_start_next);
        waitFor(() -> !App.Loja_ID.isEmpty());
        assertRegistered(edit);
    }

    @Test
    public void categoryListTakesARowWithoutIconAndClosesOnAReplyWithoutJson() throws Exception {
        // Reads the stub server's seed data and adds a fourth category with an empty icon, then
        // starts a second StubServer on that file; the property is cleared right after start, so
        // servers started later use the default data.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        seed.getJSONArray("categorias").put(new JSONObject().put("id", "4").put("nome", "Other").put("icon", ""));
        File data = File.createTempFile("data", ".json");
        Files.write(data.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.data", data.getPath());
        StubServer withoutIcon = StubServer.start(0);
        System.clearProperty("server.data");
        // The finally block stops the extra server even when the list never reaches four rows.
        try {
            App.urlBackoffice = withoutIcon.url();
            ListView list = (ListView) Robolectric.buildActivity(StoreCategoryActivity.class).setup().get().findViewById(R.id.list);
            // Four rows show that the category without an icon is listed and not dropped.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        } finally {
            withoutIcon.stop();
        }

        // The loading dialog must close even though the reply holds no JSON.
        App.urlBackoffice = server.url() + "none";   // answered without JSON
        Robolectric.buildActivity(StoreCategoryActivity.class).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * simulateLocation delivers the fix to the GPS listeners, and idling runs the update before
     * the map is read from the store_map fragment.
     */
    private static GoogleMap locate(Activity activity, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.store_map)).getMap();
    }

    /**
     * Compares loja_id in the first USU row, the one inserted before the test, with App.Loja_ID,
     * so the id must be stored in the table as well as in memory.
     */
    private static void assertRegistered(Activity edit) {
        assertTrue(edit.isFinishing());
        assertEquals(CampaignActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        try (Cursor usu = App.sqlHandler.selectQuery("SELECT loja_id FROM USU")) {
            usu.moveToFirst();
            assertEquals(App.Loja_ID, usu.getString(0));
        }
    }

    /** Taps the picture, chooses "take photo" and answers as the camera would, with a 1000x800 shot. */
    public static void takePicture(Activity activity, View picture) throws Exception {
        // MediaScanner is registered under the media authority before the click, because the
        // camera intent makes the framework call that provider for the output file.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        picture.performClick();
        // Item 0 of the picture dialog is the camera choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The shot is written to the EXTRA_OUTPUT file before the answer, as a camera app would;
        // receiveResult then answers the started intent with RESULT_OK and no data.
        try (FileOutputStream out = new FileOutputStream(shot.getPath())) {
            Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /**
     * Stands in for the device's media provider: for an app targeting SDK 22 the framework has it
     * scan the file a camera intent is to write.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * On the last page this click starts the registration, which finishes later, so callers wait
     * on App.Loja_ID after it.
     */
    private static void next(Activity activity) {
        activity.findViewById(R.id.action_button_next).performClick();
    }
}
