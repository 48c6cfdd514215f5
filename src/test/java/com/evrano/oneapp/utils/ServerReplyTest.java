/*
 * Runs ConnServer and WServer, each from a fresh Robolectric screen, against a loopback HTTP
 * server started once for the class. The test checks which replies finish the screen with a toast
 * and which reach the OnWServerListener. The server answers every request with an empty body. It
 * puts the URL-decoded text after the target's last json= into a Content header, or sends no such
 * header when that text is empty.
 */
package com.evrano.oneapp.utils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrano.oneapp.AppTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** ConnServer and WServer against a server that answers with the Content header the request names. */
public class ServerReplyTest extends AppTest {

    /**
     * Shared by the accept thread and by send, which reads its port; stopEcho closes it after the
     * class.
     */
    private static ServerSocket echo;

    @BeforeClass
    public static void startEcho() throws IOException {
        // Port 0 takes any free port, and the loopback address keeps the server local to the test.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = echo.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
                    // The second word of the request line, which is the path with its query, such
                    // as /?json=... .
                    String target = in.readLine().split(" ")[1];
                    int length = 0;
                    // Header lines run up to the first empty line. 15 is the length of
                    // "content-length:", so the rest of the line is the number.
                    for (String h = in.readLine(); !h.isEmpty(); h = in.readLine())
                        if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                    in.skip(length);
                    // The greedy .* drops everything up to the last json=, so a target with no
                    // json= is kept whole.
                    String json = URLDecoder.decode(target.replaceFirst(".*json=", ""), "UTF-8");
                    // The body is always empty, so the tested text travels only in the Content
                    // header; Connection: close ends each exchange.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/json\r\n"
                            + (json.isEmpty() ? "" : "Content: " + json + "\r\n")
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
                } catch (IOException e) {
                    // Once stopEcho closes the socket, accept fails and this ends the thread.
                    return;
                }
            }
        });
        // As a daemon, the thread blocked in accept never keeps the JVM running.
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopEcho() throws IOException {
        echo.close();
    }

    @Test
    public void repliesCloseTheScreenOrReachTheListener() throws Exception {
        for (boolean conn : new boolean[]{true, false}) {
            // An empty reply, a reply whose st is "empty" and a reply with no st must each finish
            // the screen with the given toast; each case runs for ConnServer first, then for
            // WServer.
            assertClosed(conn, "", "Server Conect Fail!");
            assertClosed(conn, "{\"st\":\"empty\"}", "Not Found!");
            assertClosed(conn, "{\"dd\":[]}", "Server Conect Fail!");
            JSONObject[] got = new JSONObject[1];
            // A reply with st "ok" must reach the listener with its fields intact and leave the
            // screen open.
            Activity a = send(conn, "{\"st\":\"ok\",\"n\":7}", got);
            assertEquals(7, got[0].getInt("n"));
            assertFalse(a.isFinishing());
        }
    }

    private void assertClosed(boolean conn, String content, String toast) throws Exception {
        // The reset makes the toast read below come from this send only.
        ShadowToast.reset();
        JSONObject[] got = new JSONObject[1];
        assertTrue(send(conn, content, got).isFinishing());
        assertNull(got[0]);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** ConnServer (content as its json) or WServer (content in the url) from a fresh screen, until it closes or the listener has the reply. */
    private static Activity send(boolean conn, String content, JSONObject[] got) throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "http://127.0.0.1:" + echo.getLocalPort() + "/";
        OnWServerListener listener = o -> got[0] = o;
        if (conn) new ConnServer(url, content, "", a).onWServerEvent(listener);
        else new WServer(url + "?json=" + URLEncoder.encode(content, "UTF-8"), "", a).onWServerEvent(listener);
        // The condition holds once the screen finishes or the listener has stored a reply in
        // got[0].
        waitFor(() -> a.isFinishing() || got[0] != null);
        return a;
    }
}
