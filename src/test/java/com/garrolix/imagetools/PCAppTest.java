/*
 * Checks that the application object is PCApp, that it has registered itself as the app instance
 * and that its startup opened the database.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PCAppTest {

    @Test
    public void manifestApplicationIsPCAppAndItsStartRuns() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must name PCApp, as the casts in the other tests rely on it.
        assertTrue(app instanceof PCApp);
        assertSame(app, PCApp.getAppInstance());
        // initSdk ran from the base: the encrypted database is open
        assertNotNull(PCApp.getAppInstance().getDatabase());
    }
}
