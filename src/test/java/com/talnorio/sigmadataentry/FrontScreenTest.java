/*
 * Tests the screens reached from the sign-in screen and FrontScreen. The settings test sets the
 * gateway address and distance sort through the preference screen, then checks that a sign-in uses
 * that address and that FrontScreen's Settings entry opens SettingsActivity. The contact test goes
 * in offline and checks the contact screen's texts. The last test opens ChosenList on its own and
 * checks its title and menu.
 */
package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.talnorio.sigmadataentry.activities.contactdetails.ContactActivity;
import com.talnorio.sigmadataentry.activities.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class FrontScreenTest extends AppTestSupport {

    @Test
    public void setsTheGatewayAddressAndDistanceSortInSettings() throws Exception {
        startGateway();
        // Clearing the default preferences removes the address that startGateway stored, so the
        // sign-in below works only if the preference screen writes through to them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_app_settings);
        // The login menu's settings item started SettingsActivity; start opens it from that
        // intent.
        PreferenceActivity settings = (PreferenceActivity) start(next(login));
        ((EditTextPreference) settings.findPreference("server_hostname")).setText("http://127.0.0.1:" + gateway.getPort());
        ((CheckBoxPreference) settings.findPreference("gps_sort")).setChecked(true);
        // getSetting reads the default shared preferences, so this shows the checkbox value was
        // saved there.
        assertTrue(SettingsActivity.getSetting(settings, "gps_sort", false));

        // The address above has no trailing slash, unlike the one startGateway writes, and the
        // sign-in still has to reach the gateway.
        Activity front = start(signIn("acme", "reader", "secret"));
        tapEntry(front, "Settings");
        assertEquals(SettingsActivity.class.getName(), next(front).getComponent().getClassName());
    }

    @Test
    public void showsHowToContactTheSupportTeam() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.offlinebutton).performClick();
        Activity front = start(next(login));
        tapEntry(front, "Contact TEAM");
        Activity contact = start(next(front));
        assertEquals(ContactActivity.class, contact.getClass());
        assertEquals("Contact details", contact.getTitle().toString());
        // texts gives the visible non-empty texts in layout order, so this line also fixes their
        // order and expects the app's versionName to be 1.0.
        assertEquals("[For help with Sigma Data Entry please contact the TEAM support team., Version: 1.0]",
                texts(contact.findViewById(android.R.id.content)).toString());
    }

    @Test
    public void showsTheChosenListScreen() {
        Activity chosen = Robolectric.buildActivity(ChosenList.class).setup().get();
        assertEquals("Chosen list", chosen.getTitle().toString());
        Menu menu = new RoboMenu(chosen);
        // onCreateOptionsMenu must return true for the menu to be shown; the settings item must be
        // in it.
        assertTrue(chosen.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
    }
}
