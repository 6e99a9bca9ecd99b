/*
 * Tests the meter lists against seed meters 100, 200 and 300. The assertions show their names to
 * be Town Hall Electricity, Town Hall Gas and Library Water. The tests create and choose lists
 * through FrontScreen's dialogs, filter, reorder and remove meters in OfflineMeter, rename and
 * delete a list, and sort it by distance. storedNames reads the SiSQL database directly, so each
 * check compares what the screen shows with what was saved.
 */
package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.talnorio.sigmadataentry.activities.offlinemeters.OfflineMeter;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.tools.AppState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeterListTest extends AppTestSupport {

    /**
     * Returns the meters' names in list order.
     */
    private static List<String> names(List<Meter> meters) {
        List<String> names = new ArrayList<String>();
        for (Meter m : meters) {
            names.add(m.getName());
        }
        return names;
    }

    /**
     * Opens SiSQL, reads the list's meters in their stored order and closes it again, so the check
     * does not rely on the screen.
     */
    private static List<String> storedNames(String list) {
        SiSQL sql = SiSQL.getInstance(RuntimeEnvironment.getApplication());
        List<String> names = names(sql.getMeters(list));
        sql.close();
        return names;
    }

    /**
     * OfflineMeter loads its meters asynchronously, so this waits until the adapter exists and
     * holds at least one item.
     */
    private static Activity openList(String name) {
        Activity list = start(new Intent(RuntimeEnvironment.getApplication(), OfflineMeter.class).putExtra("syncListName", name));
        ListView meters = (ListView) list.findViewById(R.id.off_synclist);
        waitFor(() -> meters.getAdapter() != null && meters.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Reads the Meter items from the adapter itself, which lists the meters now shown after any
     * filter.
     */
    private static List<String> shown(Activity list) {
        ListView meters = (ListView) list.findViewById(R.id.off_synclist);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < meters.getAdapter().getCount(); i++) {
            shown.add(((Meter) meters.getAdapter().getItem(i)).getName());
        }
        return shown;
    }

    @Test
    public void choosesAndCreatesMeterLists() throws Exception {
        startGateway();
        Activity front = start(signIn("acme", "reader", "secret"));
        tapEntry(front, "View/Edit meter lists");
        // createText in the list-choice dialog opens the dialog for a new list.
        ShadowDialog.getLatestDialog().findViewById(R.id.createText).performClick();

        Dialog create = ShadowDialog.getLatestDialog();
        // OK with an empty name must set an error on the name field and not create the list.
        create.findViewById(R.id.okButton).performClick();
        assertEquals(front.getString(R.string.list_name_must_not_be_empty_),
                ((EditText) create.findViewById(R.id.meterName)).getError().toString());
        ((EditText) create.findViewById(R.id.meterName)).setText(" Round 1 ");
        create.findViewById(R.id.okButton).performClick();
        // The name is trimmed, so " Round 1 " becomes "Round 1" in the intent that opens the new
        // list.
        assertEquals("Round 1", next(front).getStringExtra("syncListName"));

        tapEntry(front, "View/Edit meter lists");
        ListView lists = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.meter_list);
        assertEquals("[Round 1]", row(lists, 0).toString());
        // Clicking the first row opens OfflineMeter for that list.
        lists.performItemClick(null, 0, 0);
        Intent opened = next(front);
        assertEquals(OfflineMeter.class.getName(), opened.getComponent().getClassName());
        assertEquals("Round 1", opened.getStringExtra("syncListName"));
    }

    @Test
    public void filtersReordersAndRemovesMeters() throws Throwable {
        startGateway();
        signIn("acme", "reader", "secret");
        listWith("Round 1", 100, 200, 300);
        listWith("Round 2", 300);
        // No list named "Gone" exists, so filtering there must show the no-results text instead of
        // failing.
        Activity unloaded = start(new Intent(RuntimeEnvironment.getApplication(), OfflineMeter.class).putExtra("syncListName", "Gone"));
        ((TextView) unloaded.findViewById(R.id.filterMeters)).setText("gas");
        assertTrue(texts(unloaded.getWindow().getDecorView()).contains("No results matched your criteria"));
        Activity list = openList("Round 1");
        DragSortListView meters = (DragSortListView) list.findViewById(R.id.off_synclist);

        ((TextView) list.findViewById(R.id.filterMeters)).setText("gas");
        // Filtering runs asynchronously; "gas" matches Town Hall Gas even though the case differs.
        waitFor(() -> meters.getAdapter().getCount() == 1);
        assertEquals("[Town Hall Gas]", shown(list).toString());
        ((TextView) list.findViewById(R.id.filterMeters)).setText("");
        // An empty filter brings back all three meters.
        waitFor(() -> meters.getAdapter().getCount() == 3);

        // Dragging the first meter to position 2 turns [Town Hall Electricity, Town Hall Gas,
        // Library Water] into [Town Hall Gas, Library Water, Town Hall Electricity], and the new
        // order is saved at once.
        meters.moveItem(0, 2);
        assertEquals("[Town Hall Gas, Library Water, Town Hall Electricity]", storedNames("Round 1").toString());

        // Removing a meter first asks for confirmation in an AlertDialog; the positive button
        // confirms.
        meters.removeItem(1);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> meters.getAdapter().getCount() == 2);
        assertEquals("[Town Hall Gas, Town Hall Electricity]", shown(list).toString());
        assertEquals("[Town Hall Gas, Town Hall Electricity]", storedNames("Round 1").toString());
        // Library Water leaves Round 1 but stays in Round 2, so removing a meter affects only the
        // open list.
        assertEquals("[Library Water]", storedNames("Round 2").toString());
    }

    @Test
    public void renamesAndDeletesTheList() throws Throwable {
        startGateway();
        signIn("acme", "reader", "secret");
        listWith("Round 1", 100);
        listWith("Round 2", 200);
        Activity list = openList("Round 1");

        shadowOf(list).clickMenuItem(R.id.meter_list_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name1)).setText("Round 2");
        rename.findViewById(R.id.okButton).performClick();
        assertEquals(list.getString(R.string.this_list_name_already_exists_in_the_database),
                ((EditText) rename.findViewById(R.id.name1)).getError().toString());
        ((EditText) rename.findViewById(R.id.name1)).setText("Tuesday");
        rename.findViewById(R.id.okButton).performClick();
        // The title changes once the rename has finished in the background.
        waitFor(() -> "Tuesday".equals(list.getTitle().toString()));
        // After a rename the old name is no longer known to AppState, and the meter moves to the
        // new name.
        assertNull(AppState.getInstance(null).getSyncList("Round 1"));
        assertEquals("[Town Hall Electricity]", storedNames("Tuesday").toString());

        shadowOf(list).clickMenuItem(R.id.meter_list_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the list finishes the activity once it is confirmed; then AppState and SiSQL
        // both have nothing under that name.
        waitFor(list::isFinishing);
        assertNull(AppState.getInstance(null).getSyncList("Tuesday"));
        assertEquals("[]", storedNames("Tuesday").toString());
    }

    @Test
    public void sortsTheListByDistanceWhenSet() throws Throwable {
        startGateway();
        signIn("acme", "reader", "secret");
        listWith("Round 1", 100, 200, 300);
        // Sorting by distance is on only while the gps_sort default preference is true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("gps_sort", true).commit();
        Location here = new Location("gps");
        here.setLatitude(51.5201);
        here.setLongitude(-0.1001);
        // The location is set on AppState directly, so the sort uses this fixed point.
        AppState.getInstance(null).setLocation(here);

        Activity list = openList("Round 1");
        // The expected order differs from the order the meters were added in (Electricity, Gas,
        // Water), so it must come from the distance sort.
        assertEquals("[Library Water, Town Hall Electricity, Town Hall Gas]", shown(list).toString());
    }
}
