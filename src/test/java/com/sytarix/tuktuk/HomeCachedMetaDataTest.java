/*
 * Checks that when the stored metadata version matches the database's, Home takes its limits from
 * the App preferences and not from the database. The cache holds MaxEverything 8 while the
 * database says 7, so reading 8 shows the cache won. AdTimer 3, StrangerFinder 1 and the hidden
 * announcement come from the same cache.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.StrangerFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeCachedMetaDataTest {

    @Test
    public void anUnchangedMetaDataVersionTakesTheCachedLimits() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("App", 0).edit().putString("MD_V", "2").putInt("M_E", 8)
                .putInt("A_T", 3).putString("R_L_F", "false").putString("SF", "1").putString("An_D_Display", "false").commit();
        Device.write("NewApps/TukTuk/MetaData/MDVersion", "2");
        Device.write("NewApps/TukTuk/MetaData/MaxEverything", "7");

        Home home = Device.home();
        assertEquals(8, AppInfo.MaxEverything);
        assertEquals(3, AppInfo.AdTimer);
        assertEquals(1, StrangerFinder.loopRound);
        assertEquals(View.GONE, home.findViewById(R.id.D3rdS_ANNOUNCEMENT).getVisibility());
    }
}
