/*
 * Walks the app from its launcher intent through every screen it opens, within a fixed time
 * budget. After the splash screen is set up and shown, an optional sign-in tap is followed by
 * accepting a terms dialog, if one is showing. A pending Google sign-in request is answered before
 * the loop follows further screens.
 */
package com.sytarix.tuktuk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its launcher would, with Robolectric as the host: SplashScreen, then each screen
 * it opens. -Dsign.in=google or -Dsign.in=anonymous taps that sign-in button (accepting the terms),
 * and Google's sign-in screen is answered with an account as the device's Google services would.
 * Prints each screen and its texts, and saves target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TukTukLauncher {

    @Test
    public void start() throws Exception {
        Device.boot();
        String signIn = System.getProperty("sign.in", "");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        Device.run(1000);
        show(screen);
        if (!signIn.isEmpty()) {
            screen.findViewById(signIn.equals("google") ? R.id.SS_SIGN_IN_WITH_GOOGLE : R.id.SS_SIGN_IN_ANONYMOUSLY).performClick();
            Device.run(300);
            Dialog terms = ShadowDialog.getLatestDialog();
            if (terms != null && terms.isShowing()) {
                terms.findViewById(R.id.DAT_ACCEPT).performClick();
                Device.run(300);
            }
            // Peeking leaves the request queued; it is removed only when it is Google's sign-in,
            // so any other request stays queued for Device.follow.
            Intent next = shadowOf(screen).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(screen).peekNextStartedActivityForResult().intent;
            if (next != null && GoogleSignIn.ACTION_SIGN_IN.equals(next.getAction())) {
                shadowOf(screen).getNextStartedActivityForResult();
                // The result is handed to the screen as though the sign-in activity had finished.
                // Both extras are needed, because GoogleSignIn.getSignedInAccountFromIntent fails
                // as cancelled without either.
                shadowOf(screen).receiveResult(next, Activity.RESULT_OK, new Intent()
                        .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "105022004").putExtra(GoogleSignIn.EXTRA_EMAIL, "stranger.one@example.com"));
            }
        }
        // Each of the ten rounds waits 500 ms. A round that finds a new screen gives it 1000 ms
        // more before showing it. The walk therefore ends after ten rounds, whether or not screens
        // keep opening.
        for (int i = 0; i < 10; i++) {
            Device.run(500);
            Activity next = Device.follow(screen);
            if (next != null) {
                screen = next;
                Device.run(1000);
                show(screen);
            }
        }
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Texts: " + Device.visibleTexts(root));
        Device.savePng(root, "target/" + screen.getClass().getSimpleName() + ".png");
    }
}
