/*
 * Checks that a signed-in user who has not accepted the terms sees the terms dialog on Home, and
 * that cancelling it finishes Home.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTermsTest {

    @Test
    public void rejectingHomesTermsClosesHome() throws Exception {
        // No MessageShown flag is written here, unlike Device.home, so Home shows the terms.
        Device.boot();
        FirebaseAuth.getInstance().signInAnonymously();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Device.run(300);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.DAT_CANCEL).performClick();
        assertTrue(home.isFinishing());
    }
}
