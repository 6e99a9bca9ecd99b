package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.offline.Sync;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.tools.AppState;

import gateway.GatewayStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/**
 * Base of the tests: the app's singletons outlive a test in Robolectric's sandbox, so each test
 * starts them afresh; jobs that talk to the gateway start the stand-in on a free port.
 */
public abstract class AppTestSupport {
    protected GatewayStub gateway;

    @Before
    public void resetApp() throws Exception {
        set(AppState.class, "instance", null);
        set(AppState.class, "applicationContext", null);
        set(State.class, "instance", null);
        set(Comms.class, "instance", null);
        ItemCache.clear();
        AppState.setCurrentContext(RuntimeEnvironment.getApplication());
        AppState.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopSyncAndGateway() throws Exception {
        Object thread = get(Sync.class, AppState.getInstance(null).getSync(), "syncThread");
        if (thread != null) {
            ((Sync.SyncThread) thread).stopNow();
            ((Thread) thread).join(5000);
        }
        if (gateway != null) {
            gateway.stop();
        }
    }

    /** Starts the gateway stand-in on the seed data and points the app's setting at it. */
    protected GatewayStub startGateway(String seed, int port) throws Exception {
        gateway = new GatewayStub(port, new File(seed));
        gateway.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_hostname", "http://127.0.0.1:" + gateway.getPort() + "/").commit();
        return gateway;
    }

    protected GatewayStub startGateway() throws Exception {
        return startGateway("stubs/gateway/seed.xml", 0);
    }

    /** Signs in through the sign-in screen as a user would and returns the FrontScreen intent. */
    protected Intent signIn(String company, String username, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.company)).setText(company);
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> login.findViewById(R.id.login_status).getVisibility() != View.VISIBLE);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Makes a meter list holding these seed meters, as adding them from the search does. */
    protected static void listWith(String name, int... meterIds) throws Throwable {
        AppState.getInstance(null).createSyncList(name);
        SiSQL sql = SiSQL.getInstance(RuntimeEnvironment.getApplication());
        for (int id : meterIds) {
            sql.addMeter((Meter) Comms.getInstance().getItemOrCached(Meter.class.getName(), id), -1, name);
        }
        sql.close();
    }

    /** Picks "Add photo" on a meter's view and answers as the camera app: a JPEG where it asked. */
    protected static File takePhoto(Activity meter) throws Exception {
        Menu menu = new RoboMenu(meter);
        meter.onPrepareOptionsMenu(menu);
        assertEquals("Add photo", menu.getItem(1).getTitle().toString());
        meter.onMenuItemSelected(0, menu.getItem(1));

        ShadowActivity.IntentForResult camera = shadowOf(meter).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(meter).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        return photo;
    }

    /** Opens the activity that an intent names, as Android would. */
    protected static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The labels of the FrontScreen's entries. */
    protected static List<String> entries(Activity front) {
        GridView grid = (GridView) front.findViewById(R.id.gridview);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.addAll(texts(grid.getAdapter().getView(i, null, grid)));
        }
        return labels;
    }

    /** Clicks the FrontScreen entry with this label, as a user taps its text. */
    protected static void tapEntry(Activity front, String label) {
        GridView grid = (GridView) front.findViewById(R.id.gridview);
        int position = entries(front).indexOf(label);
        if (position < 0) {
            throw new AssertionError("no entry " + label + " in " + entries(front));
        }
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.icon_text).performClick();
    }

    /** The texts shown by one row of a list. */
    protected static List<String> row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** Runs the main looper until the condition holds, giving background threads time to work. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews below a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> found = new ArrayList<String>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                found.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    found.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return found;
    }

    protected static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
