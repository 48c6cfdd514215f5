/*
 * Tests sign-up, returning login, profile editing and login-step refusals for frmLogin and
 * PerfilActivity against the test server. Sign-up sends a number and name, waits for the code
 * field, then submits the code the server issued for that number. Success starts PerfilActivity
 * with inicial set, and saving there starts MenuActivity and leaves the user in USU. A USU row
 * already present sends frmLogin straight to the menu. App.Authenticate marks the login step and
 * is polled to tell when a reply has been handled.
 */
package com.evrano.oneapp.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.menu.MenuActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    @Test
    public void signUpSavesUserAndGoesThroughProfileToMenu() throws Exception {
        String number = "5565988887777";
        frmLogin login = Robolectric.buildActivity(frmLogin.class).setup().get();
        // The code field appears once the server answers the number request.
        sendNumber(login, number, "Rita D'Avila");
        EditText code = login.findViewById(R.id.e_code);
        waitFor(() -> code.getVisibility() == View.VISIBLE);

        // the first code's request is lost: the periodic login check brings the code step back
        ServerSocket closed = new ServerSocket(0);
        // Closing the socket leaves a free port with nothing listening, so the code request made
        // while urlString points there fails.
        closed.close();
        App.urlString = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        code.setText(server.code(number));
        login.findViewById(R.id.sender_login).performClick();
        // The URL is restored right after the tap so the login check reaches the server.
        // Authenticate back at 1 shows the code step is active again.
        App.urlString = server.url();
        waitFor(() -> App.Authenticate == 1);

        // The code is fetched from the server again for the second attempt.
        code.setText(server.code(number));
        login.findViewById(R.id.sender_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent perfil = shadowOf(login).getNextStartedActivity();
        assertEquals(PerfilActivity.class.getName(), perfil.getComponent().getClassName());
        // inicial marks the first profile visit after sign-up. frmLogin also finishes, so Back
        // does not return to it.
        assertTrue(perfil.getBooleanExtra("inicial", false));
        assertTrue(login.isFinishing());

        PerfilActivity profile = Robolectric.buildActivity(PerfilActivity.class, perfil).setup().get();
        EditText name = profile.findViewById(R.id.perfil_name);
        // The profile is prefilled with the sign-up name, apostrophe included, and USU stores it
        // unchanged.
        waitFor(() -> name.getText().toString().equals("Rita D'Avila"));
        profile.findViewById(R.id.action_button_next).performClick();
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(MenuActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        Cursor usu = App.sqlHandler.selectQuery("SELECT user_id,name FROM USU");
        assertTrue(usu.moveToFirst());
        assertEquals(number, usu.getString(0));
        assertEquals("Rita D'Avila", usu.getString(1));
    }

    @Test
    public void returningUserGoesStraightToMenu() {
        // With a stored user, frmLogin starts MenuActivity during setup and sets userNumber from
        // the row.
        App.sqlHandler.executeQuery("INSERT INTO USU (user_id,name,loja_id) values ('556599990002','Joao Lima','')");
        frmLogin login = Robolectric.buildActivity(frmLogin.class).setup().get();

        assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("556599990002", App.userNumber);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes pictures as a device does: a non-picture gives null
    public void ownProfileLoadsAndSavesWithPickedPicture() throws Exception {
        // The name is left empty locally; the profile fetched from the server supplies name,
        // status and picture.
        App.sqlHandler.executeQuery("INSERT INTO USU (user_id,name,loja_id) values ('556599990001','','')");
        frmLogin login = Robolectric.buildActivity(frmLogin.class).setup().get();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ((FragChat) menu.getSupportFragmentManager().findFragmentById(R.id.container)).getView()
                .findViewById(R.id.btn_rod_perfil).performClick();
        PerfilActivity profile = Robolectric.buildActivity(PerfilActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        EditText name = profile.findViewById(R.id.perfil_name);
        EditText status = profile.findViewById(R.id.perfil_status);
        ImageView picture = profile.findViewById(R.id.perfil_imagem);
        // The picture is downloaded under App.PathPerfil and replaces the icauser placeholder.
        waitFor(() -> new File(App.PathPerfil + "maria.png").exists());
        Bitmap placeholder = ((BitmapDrawable) profile.getDrawable(R.drawable.icauser)).getBitmap();
        assertFalse(((BitmapDrawable) picture.getDrawable()).getBitmap().sameAs(placeholder));
        assertEquals("Maria Oliveira", name.getText().toString());
        assertEquals("Available", status.getText().toString());

        // A file that does not decode as an image must not produce a cropped file. Only the
        // 300x150 PNG picked next does.
        File junk = new File(profile.getCacheDir(), "junk.png");
        Files.write(junk.toPath(), "not a picture".getBytes());
        pickPicture(profile, junk);
        File shot = new File(profile.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickPicture(profile, shot);
        name.setText("Maria O.");
        status.setText("Busy");
        profile.findViewById(R.id.action_button_next).performClick();
        waitFor(profile::isFinishing);

        // Exactly one file in the profile folder shows the junk pick left nothing behind.
        File[] cropped = new File(App.PathPerfil).listFiles();
        assertEquals(1, cropped.length);
        // Reads the saved profile back from the test server with a POST. Its JSON arrives in a
        // Content header. img must name the cropped file, and link must serve the same bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "?x=PERF&a=1&o=556599990001").openConnection();
        c.setRequestMethod("POST");
        JSONObject dd = new JSONObject(c.getHeaderField("Content")).getJSONObject("dd");
        assertEquals("Maria O.", dd.getString("name"));
        assertEquals("Busy", dd.getString("status"));
        assertEquals(cropped[0].getName(), dd.getString("img"));
        try (InputStream in = new URL(dd.getString("link")).openStream()) {
            assertArrayEquals(Files.readAllBytes(cropped[0].toPath()), in.readAllBytes());
        }

        // a number the server does not know gives no picture size: a picked picture is left out
        App.userNumber = "556500000000";
        PerfilActivity unknown = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        waitFor(() -> unknown.findViewById(R.id.myProgress).getVisibility() == View.GONE);
        pickPicture(unknown, shot);
        // Still one file: the pick for the unknown number wrote nothing.
        assertEquals(1, new File(App.PathPerfil).listFiles().length);
    }

    /** Taps the picture, chooses the gallery and answers with the file. */
    private static void pickPicture(PerfilActivity profile, File file) {
        profile.findViewById(R.id.perfil_imagem).performClick();
        // Item 1 of the picture dialog is the gallery. The answer carries the file's URI as its
        // data, as a gallery result would.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void loginStepRefusals() {
        frmLogin login = Robolectric.buildActivity(frmLogin.class).setup().get();
        EditText numero = login.findViewById(R.id.e_numero);
        EditText nome = login.findViewById(R.id.e_nome);
        EditText code = login.findViewById(R.id.e_code);

        // Each of these three is refused locally before any request, so Authenticate stays 0.
        sendNumber(login, "5565977776666", "");
        assertEquals("Entry_Name!", nome.getError().toString());
        sendNumber(login, "", "Rita Alves");
        assertEquals("Insert_Number!", numero.getError().toString());
        sendNumber(login, "5565977", "Rita Alves");
        assertEquals(login.getString(R.string.invalid_number), numero.getError().toString());
        assertEquals(0, App.Authenticate);

        sendNumber(login, "5565977776666", "Rita Alves");
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        // Four wrong codes. After each of the first three the code step stays on screen; the
        // fourth returns to the number and name step with Authenticate reset to 0. Each round
        // waits until Authenticate leaves 2 before reading the toast.
        for (int i = 1; i <= 4; i++) {
            code.setText("0000");
            login.findViewById(R.id.sender_login).performClick();
            waitFor(() -> App.Authenticate != 2);
            assertEquals(login.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
            if (i < 4) {
                assertEquals(View.VISIBLE, code.getVisibility());
                assertEquals(View.GONE, numero.getVisibility());
            }
        }
        assertEquals(0, App.Authenticate);
        assertEquals(View.GONE, code.getVisibility());
        assertEquals(View.VISIBLE, numero.getVisibility());
        assertEquals(View.VISIBLE, nome.getVisibility());
    }

    private static void sendNumber(Activity login, String number, String name) {
        ((EditText) login.findViewById(R.id.e_numero)).setText(number);
        ((EditText) login.findViewById(R.id.e_nome)).setText(name);
        login.findViewById(R.id.sender_login).performClick();
    }
}
