/*
 * Checks the upgrade from a stored version code of 4 for a user whose id is already saved and who
 * is signed in anonymously with Firebase. The splash screen must hide its first card and go on to
 * Home, give the user a generated nickname in three places, and record version code 5.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.sytarix.tuktuk.sharedprefs.SP_User;
import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaterRunTest {

    @Test
    public void anUpgradeFromVersionFourGetsARandomNicknameAndOpensHome() throws Exception {
        // The splash reads "version_code" from the "MyPrefsFile" preferences, and 4 marks a device
        // that ran an earlier build.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit().putInt("version_code", 4).commit();
        new SP_User(RuntimeEnvironment.getApplication()).setUserId("old-user");
        Device.boot();
        FirebaseAuth.getInstance().signInAnonymously();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Device.run(2000);
        assertEquals(View.GONE, splash.findViewById(R.id.SS_CARD_1).getVisibility());
        assertTrue(Device.follow(splash) instanceof Home);

        String name = (String) Device.read("Users/old-user/Name");
        // The nickname is two capitalised words followed by three digits; a name like
        // "BlueRiver042" matches.
        assertTrue(name.matches("[A-Z][a-z]+[A-Z][a-z]+[0-9]{3}"));
        // The same name must be in the database, in SP_User and in the static User.Nickname.
        assertEquals(name, new SP_User(RuntimeEnvironment.getApplication()).loadNickname());
        assertEquals(name, User.Nickname);
        assertEquals(5, RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).getInt("version_code", 0));
    }
}
