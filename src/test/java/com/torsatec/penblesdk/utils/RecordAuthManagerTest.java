/*
 * Runs RecordAuthManager's customer and serial checks against a local LicenceServer. Both checks
 * must return false and leave their authorised flags false.
 */
package com.torsatec.penblesdk.utils;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.torsatec.penblesdk.stubs.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The licence check asks the server named by its setting; the stand-in refuses, and a refusal is no offline pass. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordAuthManagerTest {
    private LicenceServer server;

    @Before
    public void start() throws Exception {
        server = LicenceServer.start();
        // The property is set before the manager is created and cleared in stop, so no later test
        // points at this server.
        System.setProperty(RecordAuthManager.HOST_PROPERTY, server.url());
    }

    @After
    public void stop() {
        System.clearProperty(RecordAuthManager.HOST_PROPERTY);
        server.stop();
    }

    @Test
    public void refusedCustomerAndSn() {
        Context context = RuntimeEnvironment.getApplication();
        // A new instance is used, not the shared one from getInstance, so no other test's state is
        // involved.
        RecordAuthManager auth = new RecordAuthManager();
        assertFalse(auth.checkCustomer(context, "customer-key"));
        assertFalse(auth.isCustomerAuthorized());
        assertFalse(auth.checkSn(context, "0A1B2C3D", "SSN123", "V0012"));
        assertFalse(auth.isSnAuthorized());
    }
}
