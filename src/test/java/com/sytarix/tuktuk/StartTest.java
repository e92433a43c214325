/*
 * Covers the first start. The splash shows both sign-in cards, and either sign-in button first
 * shows a terms dialog that must be accepted before anything goes on. Google sign-in is driven by
 * handing the splash a result for the sign-in intent it started. An OK result must open Home as a
 * "google-" user marked online, while a cancel leaves the cards in place. Home opened directly
 * with no signed-in user must still show its stranger text.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Boots with no stored version code, which shows both sign-in cards.
     */
    private SplashScreen firstRun() throws Exception {
        Device.boot();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Device.run(500);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.SS_CARD_1).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.SS_CARD_2).getVisibility());
        return splash;
    }

    /**
     * Accepts the terms dialog, which must be showing, and then runs for 200 ms.
     */
    private static void acceptTerms() {
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.DAT_ACCEPT).performClick();
        Device.run(200);
    }

    @Test
    public void homeOpensWithNoUserSignedIn() throws Exception {
        Device.boot();
        Home home = Device.bringUp(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class));
        Device.run(500);
        assertTrue(Device.visibleTexts(home.getWindow().getDecorView()).contains("Meet new stranger"));
    }

    @Test
    public void googleSignInOpensHomeOnItsStrangersTab() throws Exception {
        SplashScreen splash = firstRun();
        splash.findViewById(R.id.SS_SIGN_IN_WITH_GOOGLE).performClick();
        acceptTerms();
        // The sign-in is started for a result, so it is taken from the for-result queue and
        // answered with receiveResult.
        Intent signIn = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "42").putExtra(GoogleSignIn.EXTRA_EMAIL, "a.b@example.com"));
        Device.run(2500);

        Activity home = Device.follow(splash);
        assertTrue(home instanceof Home);
        Device.run(500);
        assertNotNull(home.findViewById(R.id.Meet_New_Stranger));
        assertTrue(AppInfo.validatePackage());
        // The user id is "google-" followed by the account id, so "42" gives "google-42".
        assertEquals("google-42", User.UserId);
        assertEquals("online", Device.read("Users/google-42/LastSeen"));
    }

    @Test
    public void cancelledGoogleSignInLeavesTheCardsForAnotherTry() throws Exception {
        SplashScreen splash = firstRun();
        splash.findViewById(R.id.SS_SIGN_IN_WITH_GOOGLE).performClick();
        acceptTerms();
        Intent signIn = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        Device.run(2000);
        // The only started activity recorded is the sign-in intent, no Home follows, and the first
        // card stays visible.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(splash).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.SS_CARD_1).getVisibility());
    }

    @Test
    public void cancellingTheTermsKeepsThemComing() throws Exception {
        SplashScreen splash = firstRun();
        splash.findViewById(R.id.SS_SIGN_IN_ANONYMOUSLY).performClick();
        Device.run(200);
        // Cancelling closes the terms without going on, and a second click must show the dialog
        // again.
        ShadowDialog.getLatestDialog().findViewById(R.id.DAT_CANCEL).performClick();
        Device.run(200);
        splash.findViewById(R.id.SS_SIGN_IN_ANONYMOUSLY).performClick();
        Device.run(200);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
