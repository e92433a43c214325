/*
 * Checks that Home opens NewUpdateAvailable once the database's LatestVersion becomes "6", a value
 * higher than the running version.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewUpdateTest {

    @Test
    public void homeOpensTheUpdateScreenForAHigherLatestVersion() throws Exception {
        Home home = Device.home();
        Device.write("NewApps/TukTuk/MetaData/LatestVersion", "6");
        Device.run(300);
        assertTrue(Device.follow(home) instanceof NewUpdateAvailable);
    }
}
