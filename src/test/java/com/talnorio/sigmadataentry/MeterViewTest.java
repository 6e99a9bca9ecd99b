/*
 * Robolectric tests that drive the meter screens end to end: the meter list, a meter's details and
 * channels, items the gateway no longer holds, photo documents, a channel's chart and the
 * flashlight menu item. Most tests call startGateway and signIn before opening any activity, so
 * the screens they open load from that gateway. Launched activities are not started on their own;
 * next takes the intent an activity fired, and start launches it. Data loads asynchronously, so
 * each check first polls with waitFor until the expected views and adapters exist.
 */
package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnorio.sigmadataentry.activities.objectview.ObjectView;
import com.talnorio.sigmadataentry.activities.offlinemeters.OfflineMeter;
import com.talnorio.sigmadataentry.comms.proxies.DocumentInformation;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.NonPeriodicChannel;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.utils.Tools;

import java.io.File;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeterViewTest extends AppTestSupport {

    /** Opens the list, taps its first meter and waits for the meter's channels. */
    private Activity openMeter() throws Throwable {
        // The sync list named here must match the syncListName extra two lines down, and listWith
        // gets meter id 100, the meter whose details the tests assert.
        startGateway();
        signIn("acme", "reader", "secret");
        listWith("Round 1", 100);
        Activity list = start(new Intent(RuntimeEnvironment.getApplication(), OfflineMeter.class).putExtra("syncListName", "Round 1"));
        ListView meters = (ListView) list.findViewById(R.id.off_synclist);
        // The adapter is filled asynchronously and starts out null, so the wait checks both. A
        // count of exactly one matches the single meter id given to listWith.
        waitFor(() -> meters.getAdapter() != null && meters.getAdapter().getCount() == 1);
        // Position 0 is the only meter. The click fires an intent that next(list) captures and
        // start launches as the meter screen.
        meters.performItemClick(null, 0, 0);
        Activity meter = start(next(list));
        // The channel list view may be missing until the meter has loaded, hence the null check
        // before the cast. Two rows matches the two channels asserted below.
        waitFor(() -> meter.findViewById(R.id.channelslistview) != null
                && ((ListView) meter.findViewById(R.id.channelslistview)).getAdapter().getCount() == 2);
        return meter;
    }

    @Test
    public void showsAMetersDetailsMapAndChannels() throws Throwable {
        Activity meter = openMeter();
        assertEquals("Town Hall Electricity", ((TextView) meter.findViewById(R.id.meterViewTitle)).getText().toString());
        assertEquals("ID: EL-100", ((TextView) meter.findViewById(R.id.meterViewMeterId)).getText().toString());
        assertEquals("Serial: S1000100", ((TextView) meter.findViewById(R.id.meterViewSerialNumber)).getText().toString());
        assertEquals(View.VISIBLE, meter.findViewById(R.id.mapview).getVisibility());
        ListView channels = (ListView) meter.findViewById(R.id.channelslistview);
        // Only the prefix is compared because each row ends with the reading's time, which is not
        // fixed. The value here is ungrouped (1262.5), while the channel screen shows it grouped.
        assertTrue(row(channels, 0).get(0).startsWith("Main register 1262.5 at "));
        assertTrue(row(channels, 1).get(0).startsWith("Night register 410.5 at "));
    }

    @Test
    public void saysWhenTheGatewayNoLongerHasTheItem() throws Exception {
        startGateway();
        signIn("acme", "reader", "secret");
        // Id 999 is not on the gateway, so the activity finishes itself and leaves a dialog with
        // the message checked below.
        Activity missing = start(new Intent(RuntimeEnvironment.getApplication(), ObjectView.class)
                .putExtra("itemClass", Meter.class.getName()).putExtra("itemId", 999));
        waitFor(missing::isFinishing);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Item missing from server"));
        // A cancelled result is delivered to the finished activity before the second case opens
        // another ObjectView.
        shadowOf(missing).callOnActivityResult(0, Activity.RESULT_CANCELED, null);

        // Channel 101 exists, but its parent meter 999 does not. The missing parent alone is
        // enough to produce the same message.
        Activity orphan = start(new Intent(RuntimeEnvironment.getApplication(), ObjectView.class)
                .putExtra("itemClass", NonPeriodicChannel.class.getName()).putExtra("itemId", 101)
                .putExtra("itemParentClass", Meter.class.getName()).putExtra("itemParentId", 999));
        waitFor(orphan::isFinishing);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Item missing from server"));
    }

    @Test
    public void sendsAPhotoTakenWithTheCamera() throws Throwable {
        Activity meter = openMeter();
        File photo = takePhoto(meter);
        LinearLayout documents = (LinearLayout) meter.findViewById(R.id.vertlayoutDocs);
        // The photo counts as sent once exactly one document view appears in the visible documents
        // layout.
        waitFor(() -> documents.getChildCount() == 1 && documents.getVisibility() == View.VISIBLE);
        // The local photo file is gone after sending.
        assertFalse(photo.exists());
    }

    @Test
    public void showsThePhotosKeptOnAMeterWhenTheGatewayCannotListItsPhotos() throws Throwable {
        startGateway();
        signIn("acme", "reader", "secret");
        // Meter 100 is fetched while the gateway is still up, so a one-byte JPEG document can be
        // attached to it locally.
        Meter kept = (Meter) Comms.getInstance().getItemOrCached(Meter.class.getName(), 100);
        kept.addDocument(new DocumentInformation("image/jpeg", new byte[] {1}, "kept.jpg", kept, -1));
        // With the gateway stopped, listing the meter's photos fails, and the view must fall back
        // to the document kept on the meter.
        gateway.stop();
        Activity meter = start(new Intent(RuntimeEnvironment.getApplication(), ObjectView.class)
                .putExtra("itemClass", Meter.class.getName()).putExtra("itemId", 100));
        waitFor(() -> meter.findViewById(R.id.vertlayoutDocs) != null);
        LinearLayout documents = (LinearLayout) meter.findViewById(R.id.vertlayoutDocs);
        // The first child becomes an ImageView only once the kept image has been rendered; a
        // single child means no other document was added.
        waitFor(() -> documents.getChildAt(0) instanceof ImageView && documents.getVisibility() == View.VISIBLE);
        assertEquals(1, documents.getChildCount());
    }

    @Test
    public void showsAChannelsChartAndLastReading() throws Throwable {
        Activity meter = openMeter();
        ListView channels = (ListView) meter.findViewById(R.id.channelslistview);
        // The row is built through the adapter and clicked directly. The row's click opens the
        // channel, and next(meter) captures that intent.
        channels.getAdapter().getView(0, null, channels).performClick();
        Intent opened = next(meter);
        assertEquals(ObjectView.class.getName(), opened.getComponent().getClassName());

        Activity channel = start(opened);
        waitFor(() -> channel.findViewById(R.id.lastReadingEdit) != null
                && ((TextView) channel.findViewById(R.id.lastReadingEdit)).getText().length() > 0);
        // The channel screen groups thousands (1,262.5), unlike the ungrouped row text on the
        // meter screen.
        assertEquals("1,262.5", ((TextView) channel.findViewById(R.id.lastReadingEdit)).getText().toString());
        assertEquals("Main register", ((TextView) channel.findViewById(R.id.channelViewTitle)).getText().toString());
        assertEquals("ID: CH-101", ((TextView) channel.findViewById(R.id.channelViewId)).getText().toString());
        LinearLayout chart = (LinearLayout) channel.findViewById(R.id.channelGraph);
        // The chart is an achartengine GraphicalView placed as the first child of the graph
        // layout.
        assertTrue(chart.getChildAt(0) instanceof GraphicalView);
    }

    @Test
    public void togglesTheFlashlightWhereTheDeviceHasOne() throws Throwable {
        startGateway();
        signIn("acme", "reader", "secret");
        listWith("Round 1", 100);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), OfflineMeter.class).putExtra("syncListName", "Round 1");
        // Without the camera-flash feature, the menu item stays hidden.
        assertFalse(shadowOf(start(open)).getOptionsMenu().findItem(R.id.meter_list_flashlight).isVisible());

        // The options menu is built when the activity starts, so a new activity is started after
        // the feature is enabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Activity list = start(open);
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.meter_list_flashlight).isVisible());
        shadowOf(list).clickMenuItem(R.id.meter_list_flashlight);
        // The null instance reads the static field named camera in Tools by reflection. Each menu
        // click then switches its flash mode between torch and off.
        Camera camera = (Camera) get(Tools.class, null, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        shadowOf(list).clickMenuItem(R.id.meter_list_flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // Turns the flash off and releases the camera held by Tools before the test ends.
        Tools.turnFlashOffAndReleaseCamera(list);
    }
}
