/*
 * Robolectric tests of the chat screens, run against the server that AppTest provides: a contact
 * profile with its hear-now switch and full-size picture, the picture pager that downloads a
 * missing image, and the announcement strip inside a chat. Each test seeds SQLite rows through
 * App.sqlHandler, then opens the menu and taps Maria's row through openChat. Each started Intent
 * is then followed with next, which checks the target class and builds that screen from the same
 * Intent so its extras carry over.
 */
package com.evrano.oneapp.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.menu.MenuActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatScreensTest extends AppTest {

    private static final String MARIA = "556599990001";

    /**
     * Sets the App statics the screens read, so state left behind by another test does not leak
     * in; the user number is not Maria's.
     */
    @Before
    public void unregisteredUser() {
        App.userNumber = "556511111111";
        App.intervaloAnuncio = false;
        App.talkActive = false;
        App.recordingStatus = 0;
    }

    @Test
    public void contactProfileShowsContactStoresHearNowAndShowsPicture() {
        Conversation chat = openChat();
        // The contact row points its image at the server, so waiting for the saved file keeps the
        // later drawable assertions from racing the download.
        waitFor(() -> new File(App.PathPerfil + "maria.png").exists());
        chat.findViewById(R.id.action_bar_titulo).performClick();
        PerfilConversation perfil = next(chat, PerfilConversation.class);
        assertEquals("Maria Oliveira", text(perfil, R.id.perfil_image_explain));
        assertEquals(MARIA, text(perfil, R.id.perfil_celular));
        assertEquals("Available", text(perfil, R.id.perfil_status));

        // The switch starts off, and each click writes the hearnow column of Maria's
        // PHONE_CONTACTS row: on stores 1, off stores 0.
        Switch hear = perfil.findViewById(R.id.switch_onoff);
        assertFalse(hear.isChecked());
        hear.performClick();
        assertEquals(1, hearNow());
        // A second PerfilConversation built with no Intent still shows the switch on, so the
        // setting outlives the screen that changed it.
        assertTrue(((Switch) Robolectric.buildActivity(PerfilConversation.class).setup().get()
                .findViewById(R.id.switch_onoff)).isChecked());
        hear.performClick();
        assertEquals(0, hearNow());

        perfil.findViewById(R.id.perfil_imagem).performClick();
        ImageViewPerfil picture = next(perfil, ImageViewPerfil.class);
        assertEquals("Maria Oliveira", text(picture, R.id.action_bar_titulo));
        assertNotNull(((ImageView) picture.findViewById(R.id.perfil_imagem_grande)).getDrawable());
    }

    @Test
    public void picturePagerFetchesMissingPictureWithDown() throws Exception {
        // Fetches Maria's picture bytes from the server and uploads them as her picture message
        // b.png, so the server holds b under the returned id while the device has no copy.
        byte[] picture;
        try (InputStream in = new URL(server.url() + "media/perfil/maria.png").openStream()) {
            picture = in.readAllBytes();
        }
        String idSrv = sendPictureFromMaria("b.png", picture);
        // Row 1 (a.png, server id '0') already has its file on the device; row 2 (b.png) carries
        // the real server id and has no local file.
        App.sqlHandler.executeQuery("INSERT INTO TALK(id,user_id,id_srv,dir,status,type,content) VALUES "
                + "(1,'" + MARIA + "','0','R','2','Imagem','a.png'),(2,'" + MARIA + "','" + idSrv + "','R','2','Imagem','b.png')");
        try (OutputStream out = new FileOutputStream(App.PathAudio + "a.png")) {
            out.write(picture);
        }
        // p_a.png is written as a's preview next to the full file; b gets neither.
        Files.write(new File(App.PathAudio + "p_a.png").toPath(), picture);
        Conversation chat = openChat();
        // the chat shows a's preview; b has none yet, so a's row reused for b shows no picture
        ListView talk = chat.findViewById(R.id.conversation_list);
        View row = talk.getAdapter().getView(0, null, talk);
        assertNotNull(((ImageView) row.findViewById(R.id.imgView)).getDrawable());
        assertNull(((ImageView) talk.getAdapter().getView(1, row, talk).findViewById(R.id.imgView)).getDrawable());
        // Tapping row 0 starts the viewer with the tapped file name as midiaSelecionada.
        talk.performItemClick(null, 0, 0);
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals("a.png", intent.getStringExtra("midiaSelecionada"));

        ImageViewPager pager = Robolectric.buildActivity(ImageViewPager.class, intent).setup().get();
        ExtendedViewPager view = pager.findViewById(R.id.view_pager);
        // The pager holds both image messages of the chat, not only the tapped one; moving to page
        // 1 makes it download b.png into PathAudio, and those bytes must equal the uploaded ones.
        assertEquals(2, view.getAdapter().getCount());
        view.setCurrentItem(1);
        File fetched = new File(App.PathAudio + "b.png");
        waitFor(fetched::exists);
        assertArrayEquals(picture, Files.readAllBytes(fetched.toPath()));
        assertNotNull(((ImageView) view.getChildAt(1)).getDrawable());
    }

    @Test
    public void announcementShowsPictureTitleAndTextInChat() {
        Conversation chat = openChat();
        View door = chat.findViewById(R.id.anuncio_door);
        // Waits for the strip to turn visible before reading its fields.
        waitFor(() -> door.getVisibility() == View.VISIBLE);
        // Either of the two seeded announcements may be shown, but whichever title is on screen
        // must come with its own text.
        Map<String, String> seeded = Map.of("Central Bakery", "Fresh bread every morning from 6am",
                "Corner Bar", "Happy hour from 6pm to 8pm");
        assertEquals(seeded.get(text(chat, R.id.anuncio_titulo)), text(chat, R.id.anuncio_texto));
        assertNotNull(((ImageView) chat.findViewById(R.id.anuncio_image)).getDrawable());
    }

    /** Maria as a stored contact, her chat opened by tapping her row in FragChat. */
    private Conversation openChat() {
        // The image column holds a URL on the test server, which is where the profile picture
        // later comes from.
        App.sqlHandler.executeQuery("INSERT INTO PHONE_CONTACTS(user_id,name,image,msgstatus,version) VALUES ('"
                + MARIA + "','Maria Oliveira','" + server.url() + "media/perfil/maria.png','Available','1')");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Idling the main looper lets posted work finish, so Maria's row is at position 0 before
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, 0, 0);
        return next(menu, Conversation.class);
    }

    /**
     * Checks that the last started Intent targets the expected class, then builds the screen from
     * that same Intent; if nothing was started, intent is null and the call throws a
     * NullPointerException.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads Maria's hearnow column and assumes her row exists, as openChat inserts it.
     */
    private static int hearNow() {
        Cursor c = App.sqlHandler.selectQuery("SELECT hearnow FROM PHONE_CONTACTS WHERE user_id='" + MARIA + "'");
        c.moveToFirst();
        return c.getInt(0);
    }

    /** What Maria's phone sends: a picture message (GTSD Add) to this user, answered with its server id. */
    private static String sendPictureFromMaria(String name, byte[] file) throws Exception {
        // The request travels in the query string as URL-encoded JSON: uo is Maria, ud the current
        // user and ct the file name the message carries.
        JSONObject add = new JSONObject().put("x", "GTSD").put("fc", "Add").put("tp", "Imagem").put("il", "1")
                .put("uo", MARIA).put("ud", App.userNumber).put("ct", name);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "?json="
                + URLEncoder.encode(add.toString(), "UTF-8")).openConnection();
        c.setDoOutput(true);
        // The body is a hand-built multipart form with one part named userfile; ISO-8859-1 turns
        // the ASCII boundary lines into bytes one to one around the raw file bytes.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=pic");
        try (OutputStream out = c.getOutputStream()) {
            out.write("--pic\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"f\"\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(file);
            out.write("\r\n--pic--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        // Reading the Content header sends the request, and the is field of that header's JSON is
        // the server id of the stored message.
        return new JSONObject(c.getHeaderField("Content")).getString("is");
    }
}
