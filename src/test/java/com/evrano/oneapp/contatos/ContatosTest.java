/*
 * Tests the contacts screens against a fake address book registered as the ContactsContract
 * provider. Agenda answers the contacts query with one id per person, and each per-contact data
 * query with a phone row plus an e-mail row when there is one. The screens list every phone
 * contact, and syncing stores in PHONE_CONTACTS only the ones the test server knows. Both tests
 * end by checking that exactly one contact was stored, with the country prefix on her number.
 */
package com.evrano.oneapp.contatos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.menu.MenuActivity;
import com.evrano.oneapp.message.App;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContatosTest extends AppTest {

    /** The phone's address book: Maria is registered on the server (without her country code), Pedro is not. */
    public static class Agenda extends ContentProvider {
        /**
         * Each entry is name, phone and e-mail, and its index is the contact id. An empty e-mail
         * means no e-mail row is returned.
         */
        static final String[][] PEOPLE = {{"Maria Oliveira", "6599990001", "maria@example.com"}, {"Pedro Alves", "6591234567", ""}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts table query returns ids 0 and 1, the indices into PEOPLE.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
                for (int i = 0; i < PEOPLE.length; i++) c.addRow(new Object[] {i});
                return c;
            }
            // Any other query is treated as a data query whose selection ends in "=<id>".
            // Everything after the first '=' is parsed as the index, so a selection ending in "=1"
            // returns the second person's rows.
            String[] p = PEOPLE[Integer.parseInt(selection.substring(selection.indexOf('=') + 1))];
            MatrixCursor c = new MatrixCursor(new String[] {Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2});
            // DATA1 holds the value and DATA2 its type: the phone is marked mobile and the e-mail
            // home.
            c.addRow(new Object[] {p[0], Phone.CONTENT_ITEM_TYPE, p[1], Phone.TYPE_MOBILE});
            if (!p[2].isEmpty()) c.addRow(new Object[] {p[0], Email.CONTENT_ITEM_TYPE, p[2], Email.TYPE_HOME});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone with no contacts at all. */
    public static class AgendaVazia extends Agenda {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, per-contact ones included, gets an empty id cursor, so the phone has no
            // contacts.
            return new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
        }
    }

    @Before
    public void addressBook() {
        // Registered under the contacts authority before each test, so the app's contact queries
        // reach Agenda.
        Robolectric.buildContentProvider(Agenda.class).create(ContactsContract.AUTHORITY);
        App.userNumber = "556511111111";
        // UserName_Selec is the name quoted in the SMS invite.
        App.UserName_Selec = "Ana";
    }

    @Test
    public void contatosListsPhoneContactsInvitesAndSyncsRegisteredOnes() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.btn_rod_contatos).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(Contatos.class.getName(), open.getComponent().getClassName());
        Contatos contatos = Robolectric.buildActivity(Contatos.class, open).setup().get();
        ListView list = contatos.findViewById(R.id.lst_contacts);
        // Both phone contacts are listed, whether or not the server knows them.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Pedro Alves", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_name)).getText().toString());

        // The first contact's profile offers invites. SMS starts ACTION_VIEW with address and
        // sms_body extras. E-mail starts a chooser whose EXTRA_INTENT is the ACTION_SEND with the
        // address.
        list.performItemClick(null, 0, 0);
        ContatoView view = Robolectric.buildActivity(ContatoView.class, shadowOf(contatos).getNextStartedActivity()).setup().get();
        assertEquals("Maria Oliveira", ((TextView) view.findViewById(R.id.perfil_image_explain)).getText().toString());
        view.findViewById(R.id.convidar_sms).performClick();
        Intent sms = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("6599990001", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").contains("your friend Ana invites you"));
        view.findViewById(R.id.convidar_email).performClick();
        Intent mail = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"maria@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The sync action stores the registered contacts and then closes the list.
        contatos.findViewById(R.id.action_bar_sinc).performClick();
        waitFor(contatos::isFinishing);
        assertStoredOnlyMaria();
    }

    @Test
    public void contatosSincronizaSyncsAtOnceAndCloses() {
        ContatosSincroniza sync = Robolectric.buildActivity(ContatosSincroniza.class).setup().get();
        waitFor(sync::isFinishing);
        assertStoredOnlyMaria();

        // An empty address book synced afterwards must leave the earlier row in place, so reading
        // no contacts does not clear the table.
        Robolectric.buildContentProvider(AgendaVazia.class).create(ContactsContract.AUTHORITY);
        ContatosSincroniza empty = Robolectric.buildActivity(ContatosSincroniza.class).setup().get();
        waitFor(empty::isFinishing);
        assertStoredOnlyMaria();
    }

    private static void assertStoredOnlyMaria() {
        // One row is expected: the local number 6599990001 stored as 556599990001, with a picture
        // link on the test server and the Available status.
        Cursor c = App.sqlHandler.selectQuery("SELECT user_id,name,image,msgstatus FROM PHONE_CONTACTS");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("556599990001", c.getString(0));
        assertEquals("Maria Oliveira", c.getString(1));
        assertEquals(server.url() + "media/perfil/maria.png", c.getString(2));
        assertEquals("Available", c.getString(3));
    }
}
