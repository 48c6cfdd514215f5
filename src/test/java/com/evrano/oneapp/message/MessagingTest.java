/*
 * End-to-end Robolectric tests of messaging between two numbers over the AppTest server: adding
 * contacts, sending text and audio, message status changes, unread counts and the chat list's date
 * format. Another device is simulated over HTTP: gtsd posts a GTSD request hex-encoded in msg, and
 * receiveAll polls as a given number until the server has nothing more for it, each poll
 * confirming the previous reply through cr. openMenu logs a number in through frmLogin and
 * openChat taps the first chat row. status and notRead read the TALK and PHONE_CONTACTS columns
 * that the app updates as messages move.
 */
package com.evrano.oneapp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.menu.MenuActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagingTest extends AppTest {

    private static final String MARIA = "556599990001", JOAO = "556599990002";

    /**
     * Zeroes the App statics used by the background message exchange, so each test starts with no
     * pending time, recording, open chat, search or push flag.
     */
    @Before
    public void idleKeepAlive() {
        App.msgTimePendente = 0;
        App.recordingStatus = 0;
        App.talkActive = false;
        App.buscaMsg = false;
        App.rxGCM = false;
    }

    @Test
    public void contactListAddsKnownNumberWithPictureAndRefusesUnknown() throws Exception {
        // Drains anything the server still holds for Joao before he logs in.
        receiveAll(JOAO);
        MenuActivity menu = openMenu(JOAO).get();
        ListView list = chatList(menu);
        // Opens the add-contact dialog through FragChat's menu item.
        chat(menu).onOptionsItemSelected(new RoboMenuItem(R.id.add_contatos));
        // A number the server does not know is refused: a toast appears, a new dialog replaces the
        // first, and the list stays empty.
        AlertDialog first = typeNumber("5565000000000");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals(menu.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        // The number goes into the newer dialog, which typeNumber fetches as the latest one.
        typeNumber(MARIA);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Maria Oliveira", text(row, R.id.tv_name));
        assertEquals(MARIA, text(row, R.id.tv_phone));
        // The picture downloads after the row appears, so the row is rebuilt once the file exists
        // and then compared with the icauser bitmap.
        waitFor(() -> new File(App.PathPerfil + "maria.png").exists());
        row = list.getAdapter().getView(0, null, list);
        Bitmap placeholder = ((BitmapDrawable) menu.getDrawable(R.drawable.icauser)).getBitmap();
        assertFalse(((BitmapDrawable) ((ImageView) row.findViewById(R.id.tv_image)).getDrawable()).getBitmap().sameAs(placeholder));

        // Maria's row reused for a contact with no picture shows the placeholder
        App.sqlHandler.executeQuery("INSERT INTO PHONE_CONTACTS (user_id,name) values ('556599990003','Ana Lopes')");
        // showList reloads the adapter, so the row inserted straight into the table becomes
        // position 1.
        chat(menu).showList();
        row = list.getAdapter().getView(1, row, list);
        assertEquals("Ana Lopes", text(row, R.id.tv_name));
        assertTrue(((BitmapDrawable) ((ImageView) row.findViewById(R.id.tv_image)).getDrawable()).getBitmap().sameAs(placeholder));
    }

    @Test
    public void chatSendsTextSeesItDeliveredReceivesAndSendsAudio() throws Exception {
        // Maria starts with an empty queue and Joao as her only stored contact, so the first row
        // of her chat list is Joao's.
        receiveAll(MARIA);
        App.sqlHandler.executeQuery("INSERT INTO PHONE_CONTACTS (user_id,name) values ('" + JOAO + "','Joao Lima')");
        MenuActivity menu = openMenu(MARIA).get();
        Conversation talk = openChat(menu);
        assertEquals("Joao Lima", text(talk.getWindow().getDecorView(), R.id.action_bar_titulo));

        send(talk, "Hi Joao");
        // Right after sending, the status is 0; it becomes 1 once the background exchange has
        // reached the server.
        assertEquals("0", status("Hi Joao"));
        waitFor(() -> "1".equals(status("Hi Joao")));
        // Joao collects the message, then answers with a text addressed to Maria.
        receiveAll(JOAO);
        gtsd("Add", JOAO, MARIA, "Hi Maria", "");

        View record = talk.findViewById(R.id.conversation_gravar);
        // Holding the record button down starts recording; the test waits until the timer shows
        // one second before releasing.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> text(talk.getWindow().getDecorView(), R.id.conversation_tempo).equals("0:01"));
        // MediaRecorder writes nothing under Robolectric: the test writes the file Conversation named
        Field name = Conversation.class.getDeclaredField("arquivoAudio");
        name.setAccessible(true);
        String audio = (String) name.get(talk);
        Files.write(new File(App.PathAudio + audio).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Releasing the button ends the recording and sends the audio message.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        // One wait covers three changes: the audio reaches the server, Joao's collection brings Hi
        // Joao to 2, and Hi Maria, received by Maria, also stands at 2.
        waitFor(() -> "1".equals(status(audio)) && "2".equals(status("Hi Joao")) && "2".equals(status("Hi Maria")));
        ListView list = talk.findViewById(R.id.conversation_list);
        // Rows follow the order of the messages: the text, then the audio with its control
        // visible, then the reply.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Hi Joao", text(list.getAdapter().getView(0, null, list), R.id.cont));
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.ctrl).getVisibility());
        assertEquals("Hi Maria", text(list.getAdapter().getView(2, null, list), R.id.cont));
        // The reply is stored as a received row under Joao's number, not Maria's.
        Cursor r = App.sqlHandler.selectQuery("SELECT dir,user_id FROM TALK WHERE content='Hi Maria'");
        assertTrue(r.moveToFirst());
        assertEquals("R", r.getString(0));
        assertEquals(JOAO, r.getString(1));
    }

    @Test
    public void messageStatesSentConfirmedDeliveredAndFailed() throws Exception {
        receiveAll(MARIA);
        App.sqlHandler.executeQuery("INSERT INTO PHONE_CONTACTS (user_id,name) values ('" + JOAO + "','Joao Lima')");
        Conversation talk = openChat(openMenu(MARIA).get());

        // Binding port 0 picks a free port, and closing it leaves an address where connections are
        // refused, so the next send fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        App.urlString = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        send(talk, "lost");
        assertEquals("0", status("lost"));
        // A failed send moves the status from 0 to 3.
        waitFor(() -> "3".equals(status("lost")));

        // Restoring the server URL lets later sends through.
        App.urlString = server.url();
        send(talk, "I'm here, got it");
        waitFor(() -> "1".equals(status("I'm here, got it")));
        // After Joao collects the message, the wait covers the next send's exchange, which brings
        // the earlier text to 2 while next stands at 1.
        receiveAll(JOAO);
        send(talk, "next");
        waitFor(() -> "2".equals(status("I'm here, got it")) && "1".equals(status("next")));
        // The failed message keeps status 3 through these later exchanges.
        assertEquals("3", status("lost"));
    }

    @Test
    public void unreadCountsRiseForChatsNotOpenAndClearWhenOpened() throws Exception {
        receiveAll(JOAO);
        // Maria has no PHONE_CONTACTS row yet: her first message is an audio (GTSD Add with its file)
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "?json=" + URLEncoder.encode(new JSONObject().put("x", "GTSD")
                .put("fc", "Add").put("tp", "Audio").put("uo", MARIA).put("ud", JOAO).toString(), "UTF-8")).openConnection();
        // The multipart body holds the five bytes sound as the audio file; reading the Content
        // header below is what sends it.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=a");
        c.getOutputStream().write("--a\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"f\"\r\n\r\nsound\r\n--a--\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        // The received audio is stored as R_ plus the server id plus .m4a, the name that status
        // and the file check rely on.
        String audio = "R_" + new JSONObject(c.getHeaderField("Content")).getString("is") + ".m4a";
        gtsd("Add", MARIA, JOAO, "second", "");
        ActivityController<MenuActivity> menu = openMenu(JOAO);
        ListView list = chatList(menu.get());
        // Once second is at 2, the earlier audio has been received too, with its file saved in
        // PathAudio holding the uploaded bytes.
        waitFor(() -> "2".equals(status("second")));
        assertEquals("2", status(audio));
        assertEquals("sound", new String(Files.readAllBytes(new File(App.PathAudio + audio).toPath()), StandardCharsets.ISO_8859_1));
        // Both messages count as unread on Maria's row, and the chat list shows that count.
        assertEquals(2, notRead(MARIA));
        assertEquals("2", text(list.getAdapter().getView(0, null, list), R.id.tv_notread));

        // Opening the chat clears the count, and a message arriving while the chat is open leaves
        // it at 0.
        Conversation talk = openChat(menu.get());
        assertEquals(0, notRead(MARIA));
        gtsd("Add", MARIA, JOAO, "third", "");
        send(talk, "ok");
        waitFor(() -> "2".equals(status("third")));
        assertEquals(0, notRead(MARIA));
        talk.finish();
        // Pausing and resuming the menu refreshes its list, whose unread field is then empty
        // rather than 0.
        menu.pause().resume();
        assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.tv_notread));
    }

    @Test
    public void formataDataShowsTimeTodayOntemYesterdayAndDateBefore() {
        // formataData needs no rows, so the adapter gets an empty list.
        ContactListAdapter adapter = new ContactListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<ContactListItems>());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar day = Calendar.getInstance();
        // A time today prints as HH:mm, yesterday prints as ONTEM, an older date as dd/MM/yyyy
        // (2015-02-03 23:59:00 gives 03/02/2015), and an empty string stays empty.
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 5);
        assertEquals("09:05", adapter.formataData(format.format(day.getTime())));
        // Moves back one calendar day and keeps 09:05.
        day.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("ONTEM", adapter.formataData(format.format(day.getTime())));
        assertEquals("03/02/2015", adapter.formataData("2015-02-03 23:59:00"));
        assertEquals("", adapter.formataData(""));
    }

    /** The user's stored row, then frmLogin opens the menu as for a returning user. */
    private static ActivityController<MenuActivity> openMenu(String number) {
        // The stored USU row lets frmLogin start MenuActivity as it would for a returning user;
        // the controller is returned so callers can pause and resume the menu.
        App.sqlHandler.executeQuery("INSERT INTO USU (user_id,name,loja_id) values ('" + number + "','','')");
        frmLogin login = Robolectric.buildActivity(frmLogin.class).setup().get();
        return Robolectric.buildActivity(MenuActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    private static FragChat chat(MenuActivity menu) {
        return (FragChat) menu.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ListView chatList(MenuActivity menu) {
        return (ListView) chat(menu).getView().findViewById(R.id.list);
    }

    private static Conversation openChat(MenuActivity menu) {
        ListView list = chatList(menu);
        // Taps row 0 with its built view, then builds the started Conversation from the recorded
        // Intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return Robolectric.buildActivity(Conversation.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /**
     * Fills number_entry of the newest dialog and presses OK, then returns that dialog so callers
     * can wait for a different one to appear.
     */
    private static AlertDialog typeNumber(String number) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.number_entry)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static void send(Conversation talk, String text) {
        ((EditText) talk.findViewById(R.id.conversation_texto)).setText(text);
        talk.findViewById(R.id.conversation_enviar).performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Matches TALK content exactly through a bound parameter and returns null when no row matches,
     * so waits written as constant.equals(status(...)) stay false until the row exists.
     */
    private static String status(String content) {
        try (Cursor c = App.sqlHandler.selectQuery("SELECT status FROM TALK WHERE content=?", new String[] {content})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Returns -1 when the number has no PHONE_CONTACTS row.
     */
    private static int notRead(String number) {
        try (Cursor c = App.sqlHandler.selectQuery("SELECT notread FROM PHONE_CONTACTS WHERE user_id=?", new String[] {number})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** A GTSD request of another device, sent as keepAlive sends it (hex of the JSON-ish text). */
    private static JSONObject gtsd(String fc, String from, String to, String text, String cr) throws Exception {
        // The request is a one-item array in single quotes: ct is the text, cr the confirmation
        // passed back, and x names the GTSD call.
        String msg = "[{'fc':'" + fc + "','tp':'Text','il':'','uo':'" + from + "','ud':'" + to + "','ct':'" + text
                + "','ky':'','cr':'" + cr + "','pd':'','x':'GTSD'}]";
        StringBuilder hex = new StringBuilder();
        // Each UTF-8 byte of the text is appended in hex.
        for (byte b : msg.getBytes(StandardCharsets.UTF_8)) {
            hex.append(Integer.toHexString(b));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "?msg=" + hex).openConnection();
        c.setRequestMethod("POST");
        // Reading the Content header sends the POST, and the reply is parsed as JSON.
        JSONObject reply = new JSONObject(c.getHeaderField("Content"));
        c.disconnect();
        return reply;
    }

    /** The device of number takes every message waiting for it, confirming each in its next cr. */
    private static void receiveAll(String number) throws Exception {
        String cr = "";
        // Polls as number with fc Keep; while the reply's fc has its 2 bit set, it polls again
        // with the reply's ie as cr, and it stops at the first reply without that bit.
        for (JSONObject o = gtsd("Keep", number, "", "", cr); (o.getInt("fc") & 2) != 0; o = gtsd("Keep", number, "", "", cr)) {
            cr = o.getString("ie");
        }
    }
}
