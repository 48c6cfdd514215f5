/*
 * Checks two screens driven by server data: the help wizard, whose texts arrive after setup and
 * whose next and back buttons step a ViewAnimator through five pages before finishing, and the
 * store menu fragment, whose rows depend on App.Loja_ID. The menu test mounts Frag_Store_Trade
 * inside MenuActivity through tapRow, clicks one row, and returns the class name of the activity
 * that click started, so each assertion pairs a row with its target screen.
 */
package com.evrano.oneapp.publicity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.menu.Frag_Store_Trade;
import com.evrano.oneapp.menu.MenuActivity;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;
import com.evrano.oneapp.publicity.store.HelpActivity;
import com.evrano.oneapp.publicity.store.StoreEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpAndStoreMenuTest extends AppTest {

    @Test
    public void helpPagesThroughTheServerTexts() {
        // setup() takes the activity through create, start and resume, so the text request is
        // already under way when the test starts waiting.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent()).setup().get();
        TextView first = help.findViewById(R.id.help_text1);
        // The test waits for the first help text to arrive before it reads help_text26, so the
        // last field is checked only after the texts have loaded.
        waitFor(() -> first.getText().toString().startsWith("Your store on the map"));
        assertEquals("Need more help? Contact support from the company menu.",
                ((TextView) help.findViewById(R.id.help_text26)).getText().toString());

        ViewAnimator pages = help.findViewById(R.id.animator);
        Button next = help.findViewById(R.id.action_button_next);
        // Each click advances one page: after four clicks the animator shows child 4, the last
        // page, and the next button's label has changed to the save string.
        for (int i = 1; i <= 4; i++) {
            next.performClick();
            assertEquals(i, pages.getDisplayedChild());
        }
        assertEquals(help.getString(R.string.save), next.getText().toString());
        // Back from page 4 returns to page 3; the next click returns to page 4, and the one after
        // that goes past the last page, which finishes the activity.
        help.findViewById(R.id.action_button_back).performClick();
        assertEquals(3, pages.getDisplayedChild());
        next.performClick();
        next.performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void storeMenuRowsOpenEditOrCampaigns() {
        // An empty Loja_ID gives a one-row menu whose only row opens the store editor; a non-empty
        // id gives three rows, where rows 0 and 1 open CampaignActivity and row 2 opens the
        // editor.
        App.Loja_ID = "";
        assertEquals(StoreEditActivity.class.getName(), tapRow(1, 0, "Edit company"));
        App.Loja_ID = "1";
        assertEquals(CampaignActivity.class.getName(), tapRow(3, 0, "My campaigns"));
        assertEquals(CampaignActivity.class.getName(), tapRow(3, 1, "Company"));
        assertEquals(StoreEditActivity.class.getName(), tapRow(3, 2, "Edit company"));
    }

    /**
     * Builds a fresh MenuActivity on every call, so the rows reflect the Loja_ID set just before
     * the call; it checks the row count and the title at position, then returns the started class
     * name.
     */
    private static String tapRow(int rows, int position, String title) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // executePendingTransactions applies the commit at once, and the looper idle runs any
        // posted work, so home_list exists and is filled before findViewById.
        menu.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Frag_Store_Trade()).commit();
        menu.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = menu.findViewById(R.id.home_list);
        assertEquals(rows, list.getAdapter().getCount());
        // A null convertView makes getView inflate a new row, which serves both for reading the
        // title and as the view passed to performItemClick.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.home_buton_title)).getText().toString());
        list.performItemClick(row, position, position);
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }
}
