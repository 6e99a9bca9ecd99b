package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talnorio.sigmadataentry.activities.frontscreen.FrontScreen;
import com.talnorio.sigmadataentry.comms.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

    @Test
    public void signsInOnline() throws Exception {
        startGateway();
        Intent next = signIn("acme", "reader", "secret");
        assertEquals(FrontScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(State.getInstance().isWorkingOnline());
        assertEquals("Main", State.getInstance().getDatabase().getDatabaseName());
    }
}
