/*
 * Robolectric tests of meter search on the SelectMeter screen, covering typed text, a code handed
 * back by a barcode scanner, and adding and removing found meters from a sync list. Each test
 * calls startGateway and signs in first, then works the views by id and uses waitFor to let the
 * screen fill in before asserting.
 */
package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talnorio.sigmadataentry.activities.offlinemeters.OfflineMeter;
import com.talnorio.sigmadataentry.activities.selectmeter.SelectMeter;
import com.talnorio.sigmadataentry.tools.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {

    /**
     * Types the term, presses search and returns the result line once it holds text; the wait ends
     * on any text at all, so it marks a finished search only while the comment starts empty, as on
     * a freshly started screen.
     */
    private static String search(Activity select, String term) {
        ((TextView) select.findViewById(R.id.searchView1)).setText(term);
        select.findViewById(R.id.searchButton).performClick();
        TextView comment = (TextView) select.findViewById(R.id.searchComment);
        waitFor(() -> comment.getText().length() > 0);
        return comment.getText().toString();
    }

    @Test
    public void searchesMetersByName() throws Exception {
        startGateway();
        Activity front = start(signIn("acme", "reader", "secret"));
        tapEntry(front, "Search");
        Activity select = start(next(front));

        assertEquals("2 results found", search(select, "town"));
        ListView results = (ListView) select.findViewById(R.id.searchResults);
        // Rows show the name followed by a bracketed count, so splitting on a space and an opening
        // bracket keeps the name: "Town Hall Electricity (2 channels)" gives "Town Hall
        // Electricity".
        assertEquals("Town Hall Electricity", row(results, 0).get(0).split(" \\(")[0]);
        assertEquals("Town Hall Gas", row(results, 1).get(0).split(" \\(")[0]);
    }

    @Test
    public void searchesByScannedBarcodeOrSaysThatNoScannerIsInstalled() throws Exception {
        startGateway();
        signIn("acme", "reader", "secret");
        // SelectMeter is started directly here, without the front screen, so the intent that
        // signIn returns goes unused.
        Activity select = start(new Intent(RuntimeEnvironment.getApplication(), SelectMeter.class));

        shadowOf(select).clickMenuItem(R.id.menu_barcode_scan);
        // The scan menu item must start an activity for a result with the ZXing SCAN action; the
        // test then acts as the scanner, returning RESULT_OK with "library" as SCAN_RESULT, which
        // the screen searches for.
        ShadowActivity.IntentForResult scan = shadowOf(select).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(select).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "library"));
        TextView comment = (TextView) select.findViewById(R.id.searchComment);
        waitFor(() -> comment.getText().length() > 0);
        assertEquals("1 result found", comment.getText().toString());

        // With activity checks on, Robolectric fails any start whose intent no installed activity
        // resolves, as when no scanner is present, and the screen must then show the install
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(select).clickMenuItem(R.id.menu_barcode_scan);
        assertEquals(select.getString(R.string.please_install_the_zxing_barcode_scanner_from_google_play_to_use_this_feature),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsAndRemovesMetersOfAListFromTheSearch() throws Exception {
        startGateway();
        signIn("acme", "reader", "secret");
        AppState.getInstance(null).createSyncList("Round 1");
        // Opening search from this list's menu ties the select screen to "Round 1", so its add
        // buttons change that list and the badge counts its meters.
        Activity list = start(new Intent(RuntimeEnvironment.getApplication(), OfflineMeter.class).putExtra("syncListName", "Round 1"));
        shadowOf(list).clickMenuItem(R.id.meter_list_search);
        Activity select = start(next(list));
        TextView badge = (TextView) select.findViewById(R.id.badge);

        search(select, "town");
        ListView results = (ListView) select.findViewById(R.id.searchResults);
        // A result count does not yet mean the rows exist as views, and getChildAt needs them laid
        // out, hence the wait for two children.
        waitFor(() -> results.getChildCount() == 2);
        results.getChildAt(0).findViewById(R.id.addMeter).performClick();
        results.getChildAt(1).findViewById(R.id.addMeter).performClick();
        waitFor(() -> "2".equals(badge.getText().toString()));
        assertEquals(2, AppState.getInstance(null).getSyncList("Round 1").getMeters().size());

        // Pressing add on the first row a second time takes Town Hall Electricity back out,
        // leaving only Town Hall Gas and a badge of 1.
        results.getChildAt(0).findViewById(R.id.addMeter).performClick();
        waitFor(() -> "1".equals(badge.getText().toString()));
        assertEquals("Town Hall Gas", AppState.getInstance(null).getSyncList("Round 1").getMeters().get(0).getName());
    }
}
