/*
 * Tests buying an ad campaign against a store's balance held by the test server, the statement
 * screen, and how the total changes as languages and scope are picked. open sets App.Loja_ID,
 * builds CampaignBuyActivity and waits for its list adapter. fill enters a name and dates and
 * presses next once, after which rows of camp_buy_list can be tapped and the total read from
 * camp_buy_tot.
 */
package com.evrano.oneapp.publicity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;
import com.evrano.oneapp.publicity.campaign.CampaignBuyActivity;
import com.evrano.oneapp.publicity.campaign.CampaignExtrato;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BuyingTest extends AppTest {

    @Test
    public void buysWithinTheBalanceAndRefusesBeyondIt() {
        // Store 1 starts with 1000; picking row 1 costs 100, and reopening the screen after the
        // buy shows 900 left.
        CampaignBuyActivity buy = open("1");
        assertEquals("1000", text(buy, R.id.camp_buy_saldo));
        fill(buy);
        tap(buy.findViewById(R.id.camp_buy_list), 1);
        assertEquals("100", text(buy, R.id.camp_buy_tot));
        buy.findViewById(R.id.action_button_next).performClick();
        // A successful buy finishes the screen and starts CampaignActivity.
        waitFor(buy::isFinishing);
        assertEquals(CampaignActivity.class.getName(),
                shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
        assertEquals("900", text(open("1"), R.id.camp_buy_saldo));

        // Store 2 holds 50, so the same 100 campaign is refused with a toast naming both amounts,
        // and the balance stays 50.
        CampaignBuyActivity poor = open("2");
        fill(poor);
        tap(poor.findViewById(R.id.camp_buy_list), 1);
        poor.findViewById(R.id.action_button_next).performClick();
        waitFor(poor::isFinishing);
        assertEquals("Insufficient balance: the campaign costs 100, the balance is 50", ShadowToast.getTextOfLatestToast());
        assertEquals("50", text(open("2"), R.id.camp_buy_saldo));
    }

    @Test
    public void statementListsTheStoreEntries() {
        App.Loja_ID = "2";
        // The statement lists store 2's single entry: a 50 credit that leaves a balance of 50.
        CampaignExtrato extrato = Robolectric.buildActivity(CampaignExtrato.class, new Intent()).setup().get();
        ListView list = extrato.findViewById(R.id.extrato_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Credit purchase", text(row, R.id.descricao));
        assertEquals("50", text(row, R.id.valor));
        assertEquals("50", text(row, R.id.saldo));
        assertEquals("2015-10-05", text(row, R.id.data));
    }

    @Test
    public void totalsAddLanguagesAsPercentagesOfTheZoneScaledByScope() {
        CampaignBuyActivity buy = open("1");
        ListView list = buy.findViewById(R.id.camp_buy_list);
        fill(buy);
        // Pressing next with no language selected is refused.
        buy.findViewById(R.id.action_button_next).performClick();
        assertEquals("Select at least 1", ShadowToast.getTextOfLatestToast());

        // Rows 1 and 2 give 150, which row 0 also shows; adding row 6 brings it to 210.
        tap(list, 1);
        tap(list, 2);
        assertEquals("150", text(buy, R.id.camp_buy_tot));
        assertEquals("150", text(list.getAdapter().getView(0, null, list), R.id.camp_buy_saldo));
        tap(list, 6);
        assertEquals("210", text(buy, R.id.camp_buy_tot));
        // Scope 3 doubles 210 to 420; a second tap on row 1 then lowers the total to 320.
        buy.findViewById(R.id.camp_buy_ambito3).performClick();
        assertEquals("420", text(buy, R.id.camp_buy_tot));
        tap(list, 1);
        assertEquals("320", text(buy, R.id.camp_buy_tot));
        // Under scope 2, adding rows 9 and 11 brings the total to 318.
        buy.findViewById(R.id.camp_buy_ambito2).performClick();
        tap(list, 9);
        tap(list, 11);
        assertEquals("318", text(buy, R.id.camp_buy_tot));
    }

    /**
     * Waits until the list has an adapter before the test reads or taps anything.
     */
    private static CampaignBuyActivity open(String loja) {
        App.Loja_ID = loja;
        CampaignBuyActivity buy = Robolectric.buildActivity(CampaignBuyActivity.class, new Intent()).setup().get();
        ListView list = buy.findViewById(R.id.camp_buy_list);
        waitFor(() -> list.getAdapter() != null);
        return buy;
    }

    private static void fill(CampaignBuyActivity buy) {
        ((TextView) buy.findViewById(R.id.camp_name)).setText("Lunch week");
        ((TextView) buy.findViewById(R.id.camp_datai)).setText("01-12-2015");
        ((TextView) buy.findViewById(R.id.camp_dataf)).setText("07-12-2015");
        buy.findViewById(R.id.action_button_next).performClick();
    }

    private static void tap(ListView list, int position) {
        // Clicks a row with its built view and asserts that a click listener handled it.
        assertTrue(list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
    }

    /**
     * Searches the whole window, so ids in the action bar are found too.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
