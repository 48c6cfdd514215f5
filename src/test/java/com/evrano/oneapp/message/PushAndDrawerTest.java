/*
 * Tests a pushed message travelling from a broadcast to a notification and a TALK row, and each
 * drawer entry of MenuActivity opening its fragment or screen. The push test follows the chain
 * step by step: the broadcast, the recorded service Intent, then the service run through
 * Robolectric's service controller. The drawer test taps positions and reads either the container
 * fragment or the next started activity.
 */
package com.evrano.oneapp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.backoffice.FragBackLogin;
import com.evrano.oneapp.gcm.GcmIntentService;
import com.evrano.oneapp.menu.MenuActivity;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;
import com.evrano.oneapp.publicity.search.CategoriaActivity;
import com.evrano.oneapp.publicity.store.StoreEditActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PushAndDrawerTest extends AppTest {

    @Test
    public void pushedTextLandsInTalkAndIsNotified() throws Exception {
        App.talkActive = false;
        App.contatosAberta = false;
        // Every MediaPlayer data source gets media info of 500 ms with no preparation delay, so
        // any sound played while notifying has media info under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = RuntimeEnvironment.getApplication();
        // As the final assertion checks, ie becomes the TALK id_srv, uo the user_id and ct the
        // content.
        JSONObject message = new JSONObject().put("ie", "41").put("uo", "556599990001").put("nm", "Maria Oliveira")
                .put("tp", "Text").put("ct", "See you at six").put("vs", "1");
        // The broadcast uses the push receive action with the package as its category, and the
        // receiver answers by starting GcmIntentService.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", message.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test creates the service and delivers
        // the start command itself.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Maria Oliveira", shadowOf(shown).getContentTitle());
        assertEquals("See you at six", shadowOf(shown).getContentText());
        Cursor talk = App.sqlHandler.selectQuery("SELECT user_id,dir,id_srv,content FROM TALK");
        // requery refreshes the cursor on each poll until the single received row appears; that
        // row is stored with direction R.
        waitFor(() -> talk.requery() && talk.getCount() == 1);
        talk.moveToFirst();
        assertEquals("556599990001 R 41 See you at six",
                talk.getString(0) + " " + talk.getString(1) + " " + talk.getString(2) + " " + talk.getString(3));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // With no back-office login and no store id, drawer entries open their default targets.
        App.logBackOffice = false;
        App.Loja_ID = "";
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ListView drawer = menu.findViewById(R.id.drawerList);
        // Item 2 shows FragBackLogin in the container, and back then returns to FragChat without
        // finishing the activity.
        assertTrue(tap(menu, drawer, 2) instanceof FragBackLogin);
        menu.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isFinishing());
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragChat);
        assertTrue(tap(menu, drawer, 1) instanceof FragChat);
        assertOpens(menu, drawer, 3, CategoriaActivity.class);
        // Item 5 depends on Loja_ID: when it is empty it opens StoreEditActivity, and with a store
        // id it opens CampaignActivity.
        assertOpens(menu, drawer, 5, StoreEditActivity.class);
        App.Loja_ID = "1";
        assertOpens(menu, drawer, 5, CampaignActivity.class);
        assertOpens(menu, drawer, 7, PerfilActivity.class);
    }

    /**
     * Clicks a drawer position, idles the main looper so the fragment transaction runs, then
     * returns the container's fragment.
     */
    private static Fragment tap(MenuActivity menu, ListView drawer, int position) {
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return menu.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Asserts that the tap started an activity of the given class.
     */
    private static void assertOpens(MenuActivity menu, ListView drawer, int position, Class<?> screen) {
        tap(menu, drawer, position);
        assertEquals(screen.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
