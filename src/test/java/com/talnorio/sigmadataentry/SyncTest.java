/*
 * Robolectric tests of offline work and syncing. A list synced while online keeps its meters,
 * readings and photos for offline use, and readings and photos entered offline are uploaded at the
 * next sign-in. A reading the server refuses shows up under failed sync items, where it can be
 * opened or removed. Further tests cover the background service's notifications and stored
 * location, and a log-out that waits for a running sync. The tests share the AppState singleton
 * and its Sync, so the helpers here read both fresh on every call and poll them with waitFor
 * instead of assuming timing.
 */
package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnorio.sigmadataentry.activities.frontscreen.FrontScreen;
import com.talnorio.sigmadataentry.activities.objectview.ObjectView;
import com.talnorio.sigmadataentry.activities.offlinemeters.OfflineMeter;
import com.talnorio.sigmadataentry.activities.viewerrors.ViewErrors;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.offline.Sync;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.NonPeriodicChannel;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.service.BackgroundService;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.SyncList;
import com.talnorio.sigmadataentry.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {

    private static Sync sync() {
        return AppState.getInstance(null).getSync();
    }

    /** Waits until the sync thread has synchronised the list, or has failed on it. */
    private static void waitForSync(String name) {
        waitFor(() -> {
            SyncList list = AppState.getInstance(null).getSyncList(name);
            // Checking hasErrors lets a failed pass end the wait too, since a failure leaves the
            // two generations apart; a list at generation 3 whose synced generation is still 2
            // keeps the wait going while no error is recorded.
            return !sync().isSynchronising() && (sync().hasErrors() || list.getSyncedGeneration() == list.getGeneration());
        });
    }

    /** Logs out on the FrontScreen, then works offline from the sign-in screen. */
    private static Activity logOutAndWorkOffline(Activity front) {
        tapEntry(front, "Log out");
        // Log-out can hold back the login screen while a sync runs, as the last test shows, so the
        // started intent is polled for before next reads it.
        waitFor(() -> shadowOf(front).peekNextStartedActivity() != null);
        Activity login = start(next(front));
        // The offline button moves from the login screen to the offline front screen, which is
        // returned so that its menu entries can be tapped.
        login.findViewById(R.id.offlinebutton).performClick();
        return start(next(login));
    }

    private static Activity openMeter() {
        // Meter 100 is opened by class name and id extras, the same pair of extras ViewErrors is
        // shown to put on the intent it starts.
        Activity meter = start(new Intent(RuntimeEnvironment.getApplication(), ObjectView.class)
                .putExtra("itemClass", Meter.class.getName()).putExtra("itemId", 100));
        // The channel list may not be inflated yet, hence the null check, and meter 100 has two
        // channels, so a count of two means the screen has loaded.
        waitFor(() -> meter.findViewById(R.id.channelslistview) != null
                && ((ListView) meter.findViewById(R.id.channelslistview)).getAdapter().getCount() == 2);
        return meter;
    }

    private static int documents(Activity meter) {
        LinearLayout documents = (LinearLayout) meter.findViewById(R.id.vertlayoutDocs);
        // The wait ends when the documents layout is hidden or its first child is an image; a
        // hidden layout counts as 0 photos, and a visible one with one image counts as 1.
        waitFor(() -> documents.getVisibility() != View.VISIBLE || documents.getChildAt(0) instanceof ImageView);
        return documents.getVisibility() == View.VISIBLE ? documents.getChildCount() : 0;
    }

    /** Signs in, fills list "Round 1" with meter 100 and waits for its first sync. */
    private Activity syncedList() throws Throwable {
        startGateway();
        // The front screen is returned so callers can tap Synchronize or Log out on it.
        Activity front = start(signIn("acme", "reader", "secret"));
        listWith("Round 1", 100);
        waitForSync("Round 1");
        return front;
    }

    @Test
    public void worksOfflineWithTheListsAndDataKeptFromOnlineWork() throws Throwable {
        Activity front = syncedList();
        // The photo is taken online and Synchronize is tapped afterwards, so the data kept for
        // offline work includes it; the offline meter must later show one document.
        takePhoto(openMeter());
        tapEntry(front, "Synchronize");
        waitForSync("Round 1");

        Activity offline = logOutAndWorkOffline(front);
        tapEntry(offline, "View meter lists");
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.meter_list)).performItemClick(null, 0, 0);
        Activity list = start(next(offline));
        ListView meters = (ListView) list.findViewById(R.id.off_synclist);
        waitFor(() -> meters.getAdapter() != null && meters.getAdapter().getCount() == 1);
        assertEquals("Town Hall Electricity (2 channels)", row(meters, 0).get(0));
        meters.performItemClick(null, 0, 0);

        Activity meter = start(next(list));
        ListView channels = (ListView) meter.findViewById(R.id.channelslistview);
        waitFor(() -> channels.getAdapter().getCount() == 2);
        // The shown reading ends with its time, so only the start of the row is checked.
        assertTrue(row(channels, 0).get(0).startsWith("Main register 1262.5 at "));
        assertEquals(1, documents(meter));
    }

    @Test
    public void uploadsReadingsAndPhotosTakenOffline() throws Throwable {
        Activity front = syncedList();
        logOutAndWorkOffline(front);
        // The reading is typed with a leading zero while offline; after upload it reads back as
        // 1,300.5 in grouped form.
        ReadingTest.enterReading(ReadingTest.openChannel(), "01300.5");
        Activity meter = openMeter();
        takePhoto(meter);
        waitFor(() -> documents(meter) == 1);

        signIn("acme", "reader", "secret");
        // No Synchronize is tapped here, so signing in again must start the pass that uploads the
        // offline reading and photo.
        waitForSync("Round 1");
        assertFalse(sync().hasErrors());
        // The cache is cleared so the channel and meter reopened below are loaded again after the
        // upload.
        ItemCache.clear();
        assertEquals("1,300.5", ((TextView) ReadingTest.openChannel().findViewById(R.id.lastReadingEdit)).getText().toString());
        assertEquals(1, documents(openMeter()));
    }

    @Test
    public void listsFailedItemsOpensThemAndIgnoresOne() throws Throwable {
        Activity front = syncedList();
        logOutAndWorkOffline(front);
        // A value of 1000.0 is below the channel's last reading of 1262.5, so the upload of this
        // reading fails with the message asserted below.
        ReadingTest.enterReading(ReadingTest.openChannel(), "01000.0");

        Activity online = start(signIn("acme", "reader", "secret"));
        waitFor(() -> sync().hasErrors() && !sync().isSynchronising());
        waitFor(() -> entries(online).contains("Failed sync items"));
        tapEntry(online, "Failed sync items");
        Activity errors = start(next(online));
        assertEquals(ViewErrors.class, errors.getClass());
        ListView failed = (ListView) errors.findViewById(R.id.failedlist);
        // The row's texts are, in order, the channel name, the error heading, the server's message
        // and the remove button label.
        assertEquals("[Main register, Error when committing, Reading 1000.0 is lower than the last reading 1262.5, Remove]",
                row(failed, 0).toString());

        // The next sync pass starts by clearing the sync's errors and then finds the same one.
        sync().clearErrors();
        // Tapping the failed row opens its channel: class NonPeriodicChannel, id 101, parent meter
        // 100.
        failed.performItemClick(null, 0, 0);
        Intent opened = next(errors);
        assertEquals(NonPeriodicChannel.class.getName(), opened.getStringExtra("itemClass"));
        assertEquals(101, opened.getIntExtra("itemId", 0));
        assertEquals(100, opened.getIntExtra("itemParentId", 0));
        // The reading is still too low, so the new pass records the same error again.
        sync().triggerSync();
        waitFor(() -> sync().hasErrors() && !sync().isSynchronising());

        // getView builds a fresh row for the first item so its remove button can be pressed;
        // confirming the dialog must empty the list and leave the sync with no errors.
        failed.getAdapter().getView(0, null, failed).findViewById(R.id.removeMeter).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> failed.getAdapter().getCount() == 0);
        assertFalse(sync().hasErrors());
    }

    @Test
    public void notifiesOfSyncStateAndPendingItemsAndKeepsTheLastLocation() throws Throwable {
        Activity front = syncedList();
        // Robolectric only records the service that signing in started, so the test builds and
        // creates BackgroundService itself from that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        LocationManager locations = (LocationManager) front.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.52);
        here.setLongitude(-0.1);
        // The GPS provider is enabled with a known last location, which the created service must
        // copy into AppState; a delta of 0 demands the exact latitude.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        BackgroundService service = Robolectric.buildService(BackgroundService.class, started).create().get();
        waitFor(() -> AppState.getInstance(null).getLocation() != null);
        assertEquals(51.52, AppState.getInstance(null).getLocation().getLatitude(), 0);

        NotificationManager notifications = (NotificationManager) front.getSystemService(Context.NOTIFICATION_SERVICE);
        tapEntry(front, "Synchronize");
        waitForSync("Round 1");
        waitFor(() -> shadowOf(notifications).getNotification(Tools.NOTIFICATION_SYNC_OK) != null);
        Notification ok = shadowOf(notifications).getNotification(Tools.NOTIFICATION_SYNC_OK);
        assertEquals("Last sync with server completed ok", shadowOf(ok).getContentText().toString());
        // The success notification's content intent must open FrontScreen.
        assertEquals(FrontScreen.class.getName(), shadowOf(ok.contentIntent).getSavedIntent().getComponent().getClassName());

        logOutAndWorkOffline(front);
        // setup().pause() runs the list screen through to onPause; the last test shows that this
        // leaves a sync pass running.
        Robolectric.buildActivity(OfflineMeter.class, new Intent().putExtra("syncListName", "Round 1")).setup().pause();
        ReadingTest.enterReading(ReadingTest.openChannel(), "01300.5");
        // checkState is called directly so the pending notification is raised at once; while
        // offline, its content intent must lead to LoginActivity.
        service.checkState();
        Notification pending = shadowOf(notifications).getNotification(Tools.NOTIFICATION_PENDING);
        assertEquals("Items waiting to sync", shadowOf(pending).getContentText().toString());
        assertEquals(LoginActivity.class.getName(), shadowOf(pending.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void logsOutOnceTheRunningSyncHasFinished() throws Throwable {
        Activity front = syncedList();
        Robolectric.buildActivity(OfflineMeter.class, new Intent().putExtra("syncListName", "Round 1")).setup().pause();
        // A sync is running at this point, so Log out must wait for it.
        assertTrue(sync().isSynchronising());

        tapEntry(front, "Log out");
        // Log out first shows a progress dialog and starts no screen; only after the sync finishes
        // does the login screen start.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(front).peekNextStartedActivity());
        waitFor(() -> shadowOf(front).peekNextStartedActivity() != null);
        assertFalse(sync().isSynchronising());
        assertEquals(LoginActivity.class.getName(), next(front).getComponent().getClassName());
        assertFalse(State.getInstance().isWorkingOnline());
        // Log-out must leave the app offline with Comms's username field cleared.
        assertNull(get(Comms.class, Comms.getInstance(), "username"));
    }
}
