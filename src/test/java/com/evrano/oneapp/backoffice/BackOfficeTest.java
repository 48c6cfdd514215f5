/*
 * Drives the back-office screens end to end under Robolectric against the test server `server`,
 * plus two throwaway endpoints. A bare ServerSocket lets a test inspect the login request, and an
 * unreachable port provokes failures. Each test starts from the same contract fields in App. It
 * reaches a screen either through MenuActivity's drawer and the back-office home, or by building
 * an activity directly. It then follows each started intent with next() and reads list rows
 * through their adapters. Replies arrive asynchronously, so assertions use waitFor until a list
 * has an adapter, a dialog closes or a view changes.
 */
package com.evrano.oneapp.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.backoffice.contrato.ContratoActivity;
import com.evrano.oneapp.backoffice.extrato.ExtratoActivity;
import com.evrano.oneapp.backoffice.ganhos.GanhosActivity;
import com.evrano.oneapp.backoffice.loja.ItemView;
import com.evrano.oneapp.backoffice.loja.ItensActivity;
import com.evrano.oneapp.backoffice.loja.StoreActivity;
import com.evrano.oneapp.backoffice.parceiro.CadParceiro;
import com.evrano.oneapp.backoffice.parceiro.PaisesActivity;
import com.evrano.oneapp.backoffice.parceiro.ParceirosActivity;
import com.evrano.oneapp.backoffice.saldos.FragSaldos;
import com.evrano.oneapp.backoffice.saldos.SaldosActivity;
import com.evrano.oneapp.menu.Frag_Home;
import com.evrano.oneapp.menu.MenuActivity;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.message.FragChat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BackOfficeTest extends AppTest {

    /** A server address where nothing answers. */
    private static final String NO_SERVER = "http://127.0.0.1:1/";

    /**
     * App fields are static and outlive a test, so they are reset before each one. Screens read
     * them as the logged-in contract: the new-partner form, for example, shows Contrato_Login as
     * sponsor and Contrato_PaisNome as country.
     */
    @Before
    public void contract() {
        App.Contrato_ID = "54257";
        App.Contrato_Login = "demo";
        App.Contrato_idPais = "1";
        App.Contrato_PaisNome = "Brazil";
    }

    @Test
    public void loginOpensHomeAndLogoutShowsLoginAgain() throws IOException {
        // Forces the logged-out state, so the drawer's back-office item opens the login fragment
        // rather than the home.
        App.logBackOffice = false;
        App.Nome = "";
        MenuActivity m = backOffice();
        View left = container(m).getView();
        ((EditText) left.findViewById(R.id.login)).setText("demo");
        ((EditText) left.findViewById(R.id.senha)).setText("demo123");
        // A backlog-of-one socket on a free loopback port stands in for the back office. The test
        // reads the raw first line of the login request and never answers it. The 10 second
        // timeout bounds accept().
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            s.setSoTimeout(10000);
            App.urlBackoffice = "http://127.0.0.1:" + s.getLocalPort() + "/";
            left.findViewById(R.id.logar).performClick();
            try (Socket c = s.accept()) {
                // For HTTP the first line is the request line with the URL, so the password must
                // not appear in it.
                assertFalse(new BufferedReader(new InputStreamReader(c.getInputStream())).readLine().contains("demo123"));
                m.onBackPressed();                          // the user leaves before the reply
                // Applies the back navigation at once, while the request is still unanswered.
                // Closing the socket afterwards makes the request fail with the login screen
                // already gone.
                m.getSupportFragmentManager().executePendingTransactions();
            }
        }
        // Later requests go to the test server. Waiting for the latest dialog to close checks that
        // the abandoned request's dialog did not stay on screen.
        App.urlBackoffice = server.url();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Drawer position 2 is the back-office entry. With logBackOffice still false, it shows the
        // login fragment again.
        click((ListView) m.findViewById(R.id.drawerList), 2);
        View login = container(m).getView();
        ((EditText) login.findViewById(R.id.login)).setText("demo");
        ((EditText) login.findViewById(R.id.senha)).setText("wrong");
        login.findViewById(R.id.logar).performClick();
        // A refused login only shows a toast, and the container must still hold FragBackLogin.
        waitFor(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(container(m) instanceof FragBackLogin);

        ((EditText) login.findViewById(R.id.senha)).setText("demo123");
        login.findViewById(R.id.logar).performClick();
        // The fragment can be in place before its view exists, hence the second condition.
        waitFor(() -> container(m) instanceof Frag_Home && container(m).getView() != null);
        assertTrue(App.logBackOffice);
        assertEquals("Hello Ana Souza", text(container(m).getView(), R.id.home_titulo));

        ListView home = (ListView) container(m).getView().findViewById(R.id.home_list);
        // Row 3 of the home list is Logout. Tapping it clears logBackOffice and swaps FragChat
        // into the same activity, which is why no activity start is recorded.
        assertEquals("Logout", row(home, 3, R.id.home_buton_title));
        click(home, 3);
        assertFalse(App.logBackOffice);
        assertTrue(container(m) instanceof FragChat);
        assertNull(shadowOf(m).getNextStartedActivity());
        click((ListView) m.findViewById(R.id.drawerList), 2);
        assertTrue(container(m) instanceof FragBackLogin);
    }

    @Test
    public void balancesOpenTheStatementOfTheTappedAccount() {
        MenuActivity m = home(0);
        // home(0) taps the first home row, which starts SaldosActivity.
        SaldosActivity saldos = next(m, SaldosActivity.class);
        ListView list = list(saldos, R.id.list, 2);
        assertEquals("Purchases", row(list, 1, R.id.descricao));
        assertEquals("175.00", row(list, 1, R.id.saldo));
        // Tapping the second balance row opens its statement. The header repeats the row's
        // description, and the last entry's running balance, 175.00, matches the balance shown in
        // the list.
        click(list, 1);
        ExtratoActivity extrato = next(saldos, ExtratoActivity.class);
        ListView entries = list(extrato, R.id.extrato_list, 2);
        assertEquals("Purchases", text(extrato.getWindow().getDecorView(), R.id.labelConta));
        assertEquals("Sales guide", row(entries, 1, R.id.rede_contacorrente_descricao));
        assertEquals("-25.00", row(entries, 1, R.id.rede_contacorrente_valor));
        assertEquals("175.00", row(entries, 1, R.id.rede_contacorrente_saldo));

        // The balances also exist as FragSaldos inside the menu. The commit is asynchronous, so
        // the main looper is idled before the view is read.
        m.getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragSaldos()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ListView frag = (ListView) container(m).getView().findViewById(R.id.list);
        waitFor(() -> frag.getAdapter() != null);
        assertEquals("Earnings", row(frag, 0, R.id.descricao));
        click(frag, 1);
        // The second row is sent as account "2" in the Conta extra.
        assertEquals("2", started(m, ExtratoActivity.class).getStringExtra("Conta"));

        // With the back office unreachable, the fragment's request fails. The test checks only
        // that the progress dialog closes rather than staying up.
        App.urlBackoffice = NO_SERVER;
        m.getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragSaldos()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void contractListsItsData() {
        MenuActivity m = home(1);
        // Ten rows come back. Rows 1, 2 and 7 are checked against the test server's contract data,
        // with row 1 echoing Contrato_Login.
        ListView list = list(next(m, ContratoActivity.class), R.id.contrato_list, 10);
        assertEquals("Login", row(list, 1, R.id.contract_cel_title));
        assertEquals("demo", row(list, 1, R.id.contract_cel_value));
        assertEquals("Ana Souza", row(list, 2, R.id.contract_cel_value));
        assertEquals("Gold", row(list, 7, R.id.contract_cel_value));
    }

    @Test
    public void partnerIsAddedWithACountryThenEdited() {
        MenuActivity m = home(2);
        // Kept as a controller, not just an instance, so it can be paused and resumed later and
        // the list checked again after each resume.
        ActivityController<ParceirosActivity> partners =
                Robolectric.buildActivity(ParceirosActivity.class, started(m, ParceirosActivity.class)).setup();
        ListView list = list(partners.get(), R.id.list, 2);
        assertEquals("Carlos Pereira", row(list, 0, android.R.id.text1));

        partners.get().findViewById(R.id.add_parceiro).performClick();
        ActivityController<CadParceiro> cad =
                Robolectric.buildActivity(CadParceiro.class, started(partners.get(), CadParceiro.class)).setup();
        // A new partner starts prefilled from contract(): sponsor from Contrato_Login, country
        // from Contrato_PaisNome.
        assertEquals("demo", edit(cad.get(), R.id.patrocinador).getText().toString());
        assertEquals("Brazil", edit(cad.get(), R.id.pais).getText().toString());
        edit(cad.get(), R.id.pais).performClick();
        PaisesActivity paises = next(cad.get(), PaisesActivity.class);
        // Picking the second of four countries finishes PaisesActivity. The form shows the pick
        // only after a pause and resume, when it returns to the foreground.
        click(list(paises, R.id.list, 4), 1);
        assertTrue(paises.isFinishing());
        cad.pause().resume();
        assertEquals("Portugal", edit(cad.get(), R.id.pais).getText().toString());
        // A valid submission finishes the form. After the list's resume it holds three rows, with
        // the new partner last at position 2.
        fill(cad.get(), "demo", "diana", "Diana Reis", "555.666.777-88", "diana@example.com");
        waitFor(() -> cad.get().isFinishing());

        partners.pause().resume();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Diana Reis", row(list, 2, android.R.id.text1));
        // Tapping an existing row opens the same form for editing, filled asynchronously from the
        // server, including the country picked when the partner was added.
        click(list, 2);
        CadParceiro edit = next(partners.get(), CadParceiro.class);
        waitFor(() -> "diana@example.com".equals(edit(edit, R.id.email).getText().toString()));
        assertEquals("Portugal", edit(edit, R.id.pais).getText().toString());
        edit(edit, R.id.nome).setText("Diana Reis Lima");
        edit.findViewById(R.id.action_button_next).performClick();
        waitFor(edit::isFinishing);
        // Editing keeps the count at three and changes only the name at position 2.
        partners.pause().resume();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Diana Reis Lima", row(list, 2, android.R.id.text1));

        // Another partner's form shows its own stored country even after a pause and resume, so
        // the earlier pick from PaisesActivity is not reused for it.
        click(list, 0);
        ActivityController<CadParceiro> other =
                Robolectric.buildActivity(CadParceiro.class, started(partners.get(), CadParceiro.class)).setup();
        waitFor(() -> "carlos@example.com".equals(edit(other.get(), R.id.email).getText().toString()));
        other.pause().resume();
        assertEquals("Brazil", edit(other.get(), R.id.pais).getText().toString());

        // With the back office unreachable, the partner list must still hide its progress bar, and
        // a fresh country picker must not leave its dialog showing.
        App.urlBackoffice = NO_SERVER;
        partners.pause().resume();
        waitFor(() -> partners.get().findViewById(R.id.myProgress).getVisibility() == View.GONE);
        Robolectric.buildActivity(PaisesActivity.class).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void partnerFieldsTheServerRefusesShowTheirError() {
        // Each attempt corrects only the field refused last time, so the refusal moves on in turn:
        // sponsor, login, official document, then e-mail.
        CadParceiro cad = Robolectric.buildActivity(CadParceiro.class).setup().get();
        fill(cad, "nobody", "carlos", "Eva", "222.333.444-55", "bia@example.com");
        waitFor(() -> edit(cad, R.id.patrocinador).getError() != null);
        assertEquals("Sponsor Does not exist", edit(cad, R.id.patrocinador).getError().toString());
        fill(cad, "demo", "carlos", "Eva", "222.333.444-55", "bia@example.com");
        waitFor(() -> edit(cad, R.id.login).getError() != null);
        assertEquals("Login Already exists", edit(cad, R.id.login).getError().toString());
        fill(cad, "demo", "eva", "Eva", "222.333.444-55", "bia@example.com");
        waitFor(() -> edit(cad, R.id.documento_oficial).getError() != null);
        assertEquals("Official document Already exists", edit(cad, R.id.documento_oficial).getError().toString());
        fill(cad, "demo", "eva", "Eva", "999.000.111-22", "bia@example.com");
        waitFor(() -> edit(cad, R.id.email).getError() != null);
        assertEquals("E-mail Already exists", edit(cad, R.id.email).getError().toString());
        // A refused form stays open.
        assertFalse(cad.isFinishing());
    }

    @Test
    public void advertsShowInTurnAndTheConfirmedViewingIsCredited() {
        ActivityController<GanhosActivity> ganhos = Robolectric.buildActivity(GanhosActivity.class).setup();
        GanhosActivity g = ganhos.get();
        ImageView banner = (ImageView) g.findViewById(R.id.anuncioBanner);
        View confirm = g.findViewById(R.id.confirm);
        Set<String> shown = new HashSet<>();
        // The banner cycles through the adverts. Each poll records the file a decoded bitmap was
        // created from, until all three have been seen and the confirm control is visible.
        waitFor(() -> {
            if (banner.getDrawable() instanceof BitmapDrawable)
                shown.add(new File(shadowOf(((BitmapDrawable) banner.getDrawable()).getBitmap()).getCreatedFromPath()).getName());
            return shown.size() == 3 && confirm.getVisibility() == View.VISIBLE;
        });
        assertEquals(new HashSet<>(Arrays.asList("ad_1.png", "ad_2.png", "ad_3.png")), shown);
        assertEquals("Confirm viewing", ((TextView) confirm).getText().toString());

        // The confirm control is driven by a raw ACTION_DOWN at (1,1) rather than a click. Both
        // event times use uptime, the clock MotionEvent works in.
        long t = SystemClock.uptimeMillis();
        confirm.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> confirm.getVisibility() == View.GONE);
        // Crediting hides the control and reports the 0.50 amount.
        assertTrue(text(g.getWindow().getDecorView(), R.id.msgMidia).startsWith("Viewing confirmed: 0.50"));
        Object last = banner.getDrawable();
        // Destroying the screen and then running ten seconds of main-looper time checks that no
        // rotation step is still scheduled to swap the drawable.
        ganhos.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(last, banner.getDrawable());             // the rotation stopped with the screen

        // Account 1 now has four entries. The last one is the credited viewing, with a running
        // balance of 73.00.
        Intent i = new Intent(g, ExtratoActivity.class).putExtra("Conta", "1");
        ListView entries = list(Robolectric.buildActivity(ExtratoActivity.class, i).setup().get(), R.id.extrato_list, 4);
        assertEquals("Advert viewing", row(entries, 3, R.id.rede_contacorrente_descricao));
        assertEquals("73.00", row(entries, 3, R.id.rede_contacorrente_saldo));
    }

    @Test
    public void storeItemsOpenTheItem() {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        ListView stores = list(store, R.id.list, 2);
        assertEquals("Products", row(stores, 1, R.id.name));
        // Tapping the first store stores its id, "1", in App.Store_ID before ItensActivity starts
        // and shows that store's name.
        click(stores, 0);
        assertEquals("1", App.Store_ID);
        ItensActivity itens = next(store, ItensActivity.class);
        assertEquals("Training", text(itens.getWindow().getDecorView(), R.id.loja_name));
        ListView items = list(itens, R.id.list, 2);
        assertEquals("Sales guide", row(items, 0, R.id.name));
        assertEquals("25.00", row(items, 0, R.id.valor));
        // Item pictures are saved under App.PathStore. The test waits for the file so ItemView can
        // load it; the decoded picture is 48 pixels wide.
        waitFor(() -> new File(App.PathStore + "item_11.png").exists());
        click(items, 0);
        ItemView item = next(itens, ItemView.class);
        waitFor(() -> "Sales guide".equals(text(item.getWindow().getDecorView(), R.id.titulo)));
        assertEquals("A practical guide to presenting the products, 80 pages.", text(item.getWindow().getDecorView(), R.id.descricao));
        assertEquals("25.00", text(item.getWindow().getDecorView(), R.id.valor));
        assertEquals(48, ((BitmapDrawable) ((ImageView) item.findViewById(R.id.imagem)).getDrawable()).getBitmap().getWidth());

        click(stores, 1);                                   // its second item has no picture
        ItensActivity products = next(store, ItensActivity.class);
        ListView noPicture = list(products, R.id.list, 2);
        assertEquals("Price list", row(noPicture, 1, R.id.name));
        click(noPicture, 1);
        ItemView priceList = next(products, ItemView.class);
        // An item without a picture still opens, and its price shows 0.00.
        waitFor(() -> "0.00".equals(text(priceList.getWindow().getDecorView(), R.id.valor)));
    }

    /** MenuActivity after its drawer's back-office item. */
    private static MenuActivity backOffice() {
        MenuActivity m = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // click() idles the looper, so the fragment the drawer item commits is in place when this
        // returns.
        click((ListView) m.findViewById(R.id.drawerList), 2);
        return m;
    }

    /** The logged-in back office's home after a tap on one of its rows. */
    private static MenuActivity home(int row) {
        // With logBackOffice set, the back-office item shows the home list instead of the login
        // fragment.
        App.logBackOffice = true;
        MenuActivity m = backOffice();
        click((ListView) container(m).getView().findViewById(R.id.home_list), row);
        return m;
    }

    private static Fragment container(MenuActivity m) {
        // Reads whatever fragment currently fills R.id.container. It changes as drawer and home
        // taps replace it, so callers re-read it after each step.
        return m.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(ListView l, int position) {
        // With a null view, performItemClick still calls the list's item listener for the
        // position. Idling the main looper then runs what the listener posted, such as fragment
        // commits.
        l.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity from, Class<? extends Activity> c) {
        // getNextStartedActivity removes the start it returns, so each recorded start is checked
        // once. The assertion fails if the latest start targets another class.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static <T extends Activity> T next(Activity from, Class<T> c) {
        // Builds and fully sets up the activity from the intent the previous screen started, so
        // its extras reach it as they would on a device.
        return Robolectric.buildActivity(c, started(from, c)).setup().get();
    }

    /** The list once its reply has filled it with rows. */
    private static ListView list(Activity a, int id, int rows) {
        // The adapter is set only when the reply has been parsed, so the test waits for it and
        // then checks the exact row count.
        ListView l = (ListView) a.findViewById(id);
        waitFor(() -> l.getAdapter() != null);
        assertEquals(rows, l.getAdapter().getCount());
        return l;
    }

    private static String row(ListView l, int position, int id) {
        // Inflates a fresh row from the adapter, so the row can be read whether or not the list
        // has laid out its children.
        return text(l.getAdapter().getView(position, null, l), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static EditText edit(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private static void fill(CadParceiro cad, String sponsor, String login, String name, String doc, String email) {
        // Fills the five fields and submits. The country field is left as it is.
        edit(cad, R.id.patrocinador).setText(sponsor);
        edit(cad, R.id.login).setText(login);
        edit(cad, R.id.nome).setText(name);
        edit(cad, R.id.documento_oficial).setText(doc);
        edit(cad, R.id.email).setText(email);
        cad.findViewById(R.id.action_button_next).performClick();
    }
}
