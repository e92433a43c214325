/*
 * Checks that choosing anonymous sign-in on the splash screen and accepting the terms dialog shows
 * an error toast and starts no activity when the code flags the device.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlaggedDeviceTest {

    /** Robolectric's device has no hardware serial and no android_id: the code flags it. */
    @Test
    public void aFlaggedDeviceGetsTheCodesMessageInsteadOfAnonymousSignIn() throws Exception {
        // Boot alone leaves the user signed out, unlike Device.home, so the splash screen offers
        // sign-in.
        Device.boot();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Device.run(500);
        splash.findViewById(R.id.SS_SIGN_IN_ANONYMOUSLY).performClick();
        Device.run(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.DAT_ACCEPT).performClick();
        // Two seconds gives the sign-in attempt time to fail before the toast is read.
        Device.run(2000);
        assertEquals("Sorry an error occurred try Google sign in.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
