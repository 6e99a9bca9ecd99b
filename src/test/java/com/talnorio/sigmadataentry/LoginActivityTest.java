package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.talnorio.sigmadataentry.activities.frontscreen.FrontScreen;
import com.talnorio.sigmadataentry.comms.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    @Test
    public void workOfflineOpensTheFrontScreenWithItsOfflineEntries() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.offlinebutton).performClick();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(FrontScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(!State.getInstance().isWorkingOnline());

        Activity front = Robolectric.buildActivity(FrontScreen.class, next).setup().get();
        GridView grid = (GridView) front.findViewById(R.id.gridview);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        assertEquals("[View meter lists, Settings, Log out, Contact TEAM]", texts(grid).toString());
    }
}
