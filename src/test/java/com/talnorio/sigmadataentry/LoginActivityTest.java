/*
 * Tests sign-in through the real form against the test gateway. It covers a successful online
 * sign-in with saved entries, blank fields, each failure message the gateway or connection can
 * give, and the offline route. failedSignIn and seed let one test try several gateway setups in
 * turn.
 */
package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnorio.sigmadataentry.activities.frontscreen.FrontScreen;
import com.talnorio.sigmadataentry.comms.State;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    /**
     * Returns the text of the TextView with this id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs in and returns what the message dialog says, or null when none was shown. */
    private String failedSignIn(String password) {
        // The latest dialog is taken before and after, so a dialog left from an earlier attempt is
        // not read as this one's message.
        Dialog before = ShadowDialog.getLatestDialog();
        // A failed sign-in starts no activity, so signIn returns null.
        assertNull(signIn("acme", "reader", password));
        Dialog shown = ShadowDialog.getLatestDialog();
        // The dialog's texts are joined with "|" so the caller can test for a message anywhere in
        // them.
        return shown == before ? null : String.join("|", texts(shown.getWindow().getDecorView()));
    }

    /** Starts the gateway stand-in on a seed of its own, on the port given (0: any free one). */
    private void seed(String body, int port) throws Exception {
        File file = File.createTempFile("seed", ".xml");
        // body starts inside the opening tag: seed("version=\"1\">" + account, 0) writes <gateway
        // version="1"><account .../></gateway>.
        Files.write(file.toPath(), ("<gateway " + body + "</gateway>").getBytes("UTF-8"));
        startGateway(file.getPath(), port);
    }

    @Test
    public void signsInOnlineAndKeepsTheEntriesWhenTicked() throws Exception {
        startGateway();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.company)).setText("acme");
        ((TextView) login.findViewById(R.id.username)).setText("reader");
        ((TextView) login.findViewById(R.id.password)).setText("secret");
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        // Waits until FrontScreen has been started, which happens only after onPostExecute saved
        // the preferences.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(FrontScreen.class.getName(), next(login).getComponent().getClassName());
        assertTrue(State.getInstance().isWorkingOnline());
        // The database name comes from the default seed data, and the sign-in picked it.
        assertEquals("Main", State.getInstance().getDatabase().getDatabaseName());
        // A new LoginActivity must show the entries saved because remember was ticked.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("acme", text(again, R.id.company));
        assertEquals("reader", text(again, R.id.username));
        assertEquals("secret", text(again, R.id.password));
        // A wrong password still fails with 401 after an earlier successful sign-in.
        assertTrue(failedSignIn("wrong").contains("Unauthorized (401)"));
    }

    @Test
    public void refusesBlankFieldsAndShowsWhySignInFailed() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.username)).setText("reader");
        login.findViewById(R.id.sign_in_button).performClick();
        // Company and password are blank, so both get errors in one click while username, which is
        // filled, gets none.
        assertEquals("This field is required", ((TextView) login.findViewById(R.id.company)).getError().toString());
        assertEquals("Password must not be blank", ((TextView) login.findViewById(R.id.password)).getError().toString());
        assertNull(next(login));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_hostname", "127.0.0.1:9").commit();
        assertTrue(failedSignIn("secret").contains("Connection Error (1000)"));

        startGateway();
        assertTrue(failedSignIn("wrong").contains("Unauthorized (401)"));
        gateway.stop();

        String account = "<account company=\"acme\" username=\"reader\" password=\"secret\"/>";
        seed("version=\"0\"><database name=\"Main\"/>" + account, 0);
        // A seed with version 0 makes the gateway reply that leads to the out-of-date message.
        assertTrue(failedSignIn("secret").contains("Your gateway software is out of date"));
        gateway.stop();
        // getPort still returns the port of the stopped gateway, so the new one starts on that
        // same port; its seed has no database element.
        seed("version=\"1\">" + account, gateway.getPort());
        assertTrue(failedSignIn("secret").contains("There are no database permissions set on the server"));
        // Every attempt here failed, so State must not have been set online.
        assertFalse(State.getInstance().isWorkingOnline());
    }

    @Test
    public void workOfflineOpensTheFrontScreenWithItsOfflineEntries() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.offlinebutton).performClick();

        Intent next = next(login);
        assertEquals(FrontScreen.class.getName(), next.getComponent().getClassName());
        assertFalse(State.getInstance().isWorkingOnline());
        // Offline, FrontScreen shows these four entries in this order.
        assertEquals("[View meter lists, Settings, Log out, Contact TEAM]", entries(start(next)).toString());
    }
}
