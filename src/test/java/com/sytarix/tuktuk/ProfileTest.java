/*
 * Opens Edit Profile from the Profile tab and checks what happens to nickname changes. A blank
 * name writes nothing. A padded name is trimmed, sent to ProfileReviews, and the user's review
 * status becomes "UR". User's nickname changes only when the database holds the new name with
 * status "PASS".
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Switches Home to the Profile tab, clicks Edit Profile, and returns the activity that starts,
     * failing if it is not EditProfile.
     */
    private EditProfile openEditProfile(Home home) throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_PROFILE);
        Device.run(300);
        home.findViewById(R.id.P_EDIT_PROFILE).performClick();
        Activity editProfile = Device.follow(home);
        assertTrue(editProfile instanceof EditProfile);
        return (EditProfile) editProfile;
    }

    @Test
    public void aNewNameIsSentForReviewAndAdoptedWhenItPassesAndAnEmptyOneSendsNothing() throws Exception {
        Home home = Device.home();
        EditProfile editProfile = openEditProfile(home);
        ((EditText) editProfile.findViewById(R.id.EP_EDIT_NICKNAME)).setText("   ");
        editProfile.findViewById(R.id.EP_UPDATE).performClick();
        Device.run(300);
        // A name of three spaces counts as empty, so no review entry is written.
        assertNull(Device.read("ProfileReviews/" + User.UserId));

        ((EditText) editProfile.findViewById(R.id.EP_EDIT_NICKNAME)).setText("  Moonlight  ");
        editProfile.findViewById(R.id.EP_UPDATE).performClick();
        Device.run(300);
        // Spaces at both ends are removed, so "  Moonlight  " becomes "Moonlight". The review
        // holds only the Name key, and the screen closes after sending.
        assertEquals(Collections.singletonMap("Name", "Moonlight"), Device.read("ProfileReviews/" + User.UserId));
        assertEquals("UR", Device.read("Users/" + User.UserId + "/ReviewStatus"));
        assertTrue(editProfile.isFinishing());

        // the reviewer passes the name
        Device.write("Users/" + User.UserId + "/Name", "Moonlight");
        Device.write("Users/" + User.UserId + "/ReviewStatus", "PASS");
        Device.run(300);
        assertEquals("Moonlight", User.Nickname);
    }
}
