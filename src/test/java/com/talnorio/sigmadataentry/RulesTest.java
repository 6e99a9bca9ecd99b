/*
 * Robolectric tests for the rules the app's jobs rely on: field conversion by type name, failure
 * ids mapped to exceptions, ordering and key handling in the SQL store, the item cache, a sync
 * list's generation counter, filtering of the meter list, distance sorting, fetching an item
 * skipped while offline, and sync progress arithmetic. They share the meter builder and mostly
 * call the classes directly rather than through screens.
 */
package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;
import android.widget.ListView;

import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.offline.Sync;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.NonPeriodicChannel;
import com.talnorio.sigmadataentry.comms.rest.FailureType;
import com.talnorio.sigmadataentry.comms.rest.Field;
import com.talnorio.sigmadataentry.comms.rest.FieldType;
import com.talnorio.sigmadataentry.comms.rest.exceptions.CommandException;
import com.talnorio.sigmadataentry.comms.rest.exceptions.ValidatorFailedException;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.eventbus.ItemChangedEvent;
import com.talnorio.sigmadataentry.listadapters.MeterListAdapter;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.SyncList;
import com.talnorio.sigmadataentry.utils.DistanceComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {

    /**
     * Builds a detached Meter. The identifier and the MeterNumber field are set only when an
     * identifier is given; otherwise both stay unset.
     */
    private static Meter meter(int id, String name, String identifier, String number, double lat, double lon) {
        Meter m = new Meter();
        m.setId(id);
        m.setName(name);
        if (identifier != null) {
            m.setIdentifier(identifier);
            m.setField("MeterNumber", number);
        }
        m.setGpsLat(lat);
        m.setGpsLon(lon);
        return m;
    }

    @Test
    public void fieldsConvertByTheirTypeName() {
        // Type names must match exactly, as the lowercase "double" case below shows.
        assertEquals(2.5, Field.fieldFrom("2.5", "Double").doubleValue(), 0);
        assertEquals(7, Field.fieldFrom("7", "Integer").intValue());
        assertEquals(1.5f, Field.fieldFrom("1.5", "Float").floatValue(), 0);
        assertTrue(Field.fieldFrom("true", "Boolean").booleanValue());
        assertEquals("7", Field.fieldFrom(7, "String").stringValue());
        // An unrecognised type name yields UNKNOWN and keeps the raw value unconverted.
        Field unknown = Field.fieldFrom("2.5", "double");
        assertEquals(FieldType.UNKNOWN, unknown.getType());
        assertEquals("2.5", unknown.getField());
        assertEquals(FieldType.UNKNOWN, FieldType.getFieldTypeForName(null));
        assertEquals(FieldType.ITEM, FieldType.getFieldTypeForName("Item"));
        try {
            // A known type with an unparseable value throws NumberFormatException instead of
            // falling back to UNKNOWN.
            Field.fieldFrom("seven", "Integer");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void failureTypesMapToTheirExceptions() {
        assertEquals(FailureType.ITEM_DELETED_EXCEPTION, FailureType.getClassForId(3));
        // An unknown id such as 42 falls back to COMMAND_EXCEPTION.
        assertEquals(FailureType.COMMAND_EXCEPTION, FailureType.getClassForId(42));
        // Id 4 builds a ValidatorFailedException, the subclass whose message the override dialogs
        // in the reading tests display.
        CommandException validator = FailureType.create(4, "too low");
        assertTrue(validator instanceof ValidatorFailedException);
        assertEquals("too low", validator.getMessage());
        // For an unknown id, the exact class is the base CommandException.
        assertEquals(CommandException.class, FailureType.create(42, "odd").getClass());
    }

    @Test
    public void theStoreKeepsListOrderAndOneObjectPerKey() throws Exception {
        SiSQL sql = SiSQL.getInstance(RuntimeEnvironment.getApplication());
        // The sync list is created before meters are added under its name.
        AppState.getInstance(null).createSyncList("A");
        for (int id = 1; id <= 3; id++) {
            sql.addMeter(meter(id, "M" + id, null, null, 0, 0), -1, "A");
        }
        List<String> names = new ArrayList<String>();
        for (Meter m : sql.getMeters("A")) {
            names.add(m.getName());
        }
        // Meters come back in the order they were added.
        assertEquals("[M1, M2, M3]", names.toString());
        assertEquals(3, sql.countMeters("A"));
        // A list name that was never used counts zero.
        assertEquals(0, sql.countMeters("none"));
        SyncList a = AppState.getInstance(null).getSyncList("A");
        // After the in-memory list is cleared, initialLoad rebuilds it from the database, giving
        // all three meters back.
        a.clear();
        a.initialLoad(RuntimeEnvironment.getApplication());
        assertEquals(3, a.getMeters().size());
        AppState.getInstance(null).createSyncList("B");
        // The same meter id stored under list B is kept when list A is cleared, so rows are held
        // per list.
        sql.addMeter(meter(1, "M1", null, null, 0, 0), -1, "B");
        sql.clearMeters("A");
        assertEquals(0, sql.countMeters("A"));
        assertEquals(1, sql.countMeters("B"));

        // The key holds a space and a quote, and the read-back under docs:1_a_b shows both become
        // underscores. The second put replaces the first, so only [new] remains.
        sql.storePutData("docs:1 a\"b", new ArrayList<String>(Arrays.asList("old")));
        sql.storePutData("docs:1 a\"b", new ArrayList<String>(Arrays.asList("new")));
        assertEquals("[new]", sql.storeGetData("docs:1_a_b", ArrayList.class).toString());
        assertNull(sql.storeGetData("missing", ArrayList.class));

        Meter stored = meter(9, "Stored", "ID-9", "N-9", 1, 2);
        // Clearing ItemCache after the store forces the read to come from the database.
        sql.storePutItemProxy(stored);
        ItemCache.clear();
        Meter read = (Meter) sql.storeGetItemProxy(Meter.class, 9, 0);
        assertEquals("ID-9", read.getIdentifier());
        // The same id under another class finds nothing, so proxies are keyed by class as well as
        // id.
        assertNull(sql.storeGetItemProxy(NonPeriodicChannel.class, 9, 0));
        sql.close();
    }

    @Test
    public void theItemCacheKeysByIdAndClass() {
        Meter meter = meter(12, "M", null, null, 0, 0);
        NonPeriodicChannel channel = new NonPeriodicChannel();
        channel.setId(12);
        ItemCache.put(meter);
        ItemCache.put(channel);
        assertSame(meter, ItemCache.get(Meter.class, 12));
        // A lookup by class name finds the same object as a lookup by class.
        assertSame(meter, ItemCache.get(Meter.class.getName(), 12));
        assertSame(channel, ItemCache.get(NonPeriodicChannel.class, 12));
        // putIfAbsent keeps the meter already held for the same class and id.
        ItemCache.putIfAbsent(meter(12, "Other", null, null, 0, 0));
        assertSame(meter, ItemCache.get(Meter.class, 12));
        ItemCache.discard(meter);
        assertNull(ItemCache.get(Meter.class, 12));
    }

    @Test
    public void aSyncListCountsItsChanges() {
        SyncList list = AppState.getInstance(null).createSyncList("A");
        // The generation is read first because the list may already have changed before this
        // point.
        long start = list.getGeneration();
        list.addMeter(meter(1, "M1", null, null, 0, 0));
        // Re-adding id 1 neither adds a second meter nor bumps the generation, so two adds give
        // only start + 1.
        list.addMeter(meter(1, "M1 again", null, null, 0, 0));
        assertEquals(1, list.getMeters().size());
        assertEquals(start + 1, list.getGeneration());
        // Removing a meter that is not in the list still bumps the generation, to start + 2.
        list.removeMeter(meter(2, "M2", null, null, 0, 0));
        assertEquals(start + 2, list.getGeneration());
        // A database-refresh event leaves the count alone, while an item-edited event bumps it to
        // start + 3.
        AppState.getInstance(null).post(new ItemChangedEvent(meter(1, "M1", null, null, 0, 0), ItemChangedEvent.CHANGE_TYPE_DATABASE_REFRESH));
        assertEquals(start + 2, list.getGeneration());
        AppState.getInstance(null).post(new ItemChangedEvent(meter(1, "M1", null, null, 0, 0), ItemChangedEvent.CHANGE_TYPE_ITEM_EDITED));
        assertEquals(start + 3, list.getGeneration());
    }

    @Test
    public void theMeterListFiltersOnNumberIdentifierAndName() {
        List<Meter> meters = Arrays.asList(meter(1, "Gas main", "EL-1", "S100", 0, 0), meter(2, "Water", "WA-2", "S200", 0, 0));
        ListView view = new ListView(RuntimeEnvironment.getApplication());
        MeterListAdapter adapter = new MeterListAdapter(RuntimeEnvironment.getApplication(), meters, view, R.layout.meter_adapter, null);
        // Matching ignores case and checks the identifier, the MeterNumber field and the name. "s"
        // matches both meters through S100 and S200.
        String[][] cases = {{"el-1", "[Gas main]"}, {"s200", "[Water]"}, {"GAS", "[Gas main]"}, {"s", "[Gas main, Water]"}, {"zzz", "[]"}};
        for (String[] c : cases) {
            // Filtering runs asynchronously, so each case polls until the adapter shows the
            // expected names.
            adapter.getFilter().filter(c[0]);
            waitFor(() -> names(adapter).equals(c[1]));
        }
        // A null filter brings back the full list of two.
        adapter.getFilter().filter(null);
        waitFor(() -> adapter.getCount() == 2);
        // Inserting at position 0 puts the new meter ahead of the filtered-back list.
        adapter.insert(meter(3, "Oil", "OI-3", "S300", 0, 0), 0);
        assertEquals("[Oil, Gas main, Water]", names(adapter));
    }

    private static String names(MeterListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (Meter m : adapter.getMeters()) {
            names.add(m.getName());
        }
        return names.toString();
    }

    @Test
    public void metersSortNearestFirstFromTheLastLocationOrFromZero() {
        Meter far = meter(1, "Far", null, null, 50, 50);
        Meter near = meter(2, "Near", null, null, 10, 10);
        // With no location set, distance is measured from latitude 0, longitude 0, so (10,10)
        // sorts before (50,50).
        assertTrue(new DistanceComparator().compare(near, far) < 0);
        Location here = new Location("gps");
        here.setLatitude(49);
        here.setLongitude(49);
        AppState.getInstance(null).setLocation(here);
        // From (49,49), the far meter is now nearer, so the order reverses.
        assertTrue(new DistanceComparator().compare(near, far) > 0);
        assertEquals(0, new DistanceComparator().compare(near, near));
        Meter halfAMetreOn = meter(3, "Half a metre on", null, null, 49.000004, 49);
        // 0.000004 degrees of latitude is about 111,000 m × 0.000004 ≈ 0.44 m. The comparator
        // still orders this point after the exact position.
        assertTrue(new DistanceComparator().compare(meter(4, "Here", null, null, 49, 49), halfAMetreOn) < 0);
    }

    @Test
    public void anItemSkippedWhileOfflineIsFetchedOnceOnline() throws Throwable {
        startGateway();
        signIn("acme", "reader", "secret");
        Meter meter = new Meter();
        meter.setId(100);
        // The first retrieveFully runs offline. The online call that follows must still fetch the
        // name, so the skipped attempt must not count as a retrieval.
        State.getInstance().setWorkingOnline(false);
        meter.retrieveFully();
        State.getInstance().setWorkingOnline(true);
        meter.retrieveFully();
        assertEquals("Town Hall Electricity", meter.getName());
    }

    @Test
    public void syncProgressFillsUploadThenDownload() {
        Sync sync = AppState.getInstance(null).getSync();
        // The arguments read as done, total, end and start. Here 5/10 of the span from 0 to 33 is
        // 16.5, truncated to 16. With start 33 and end 100, none done gives 33, and half gives 33
        // + 33.5 = 66.5, truncated to 66.
        assertEquals(16, sync.calcProgress(5, 10, 33, 0));
        assertEquals(33, sync.calcProgress(0, 10, 100, 33));
        assertEquals(66, sync.calcProgress(5, 10, 100, 33));
    }
}
