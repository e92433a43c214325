/*
 * Starts the splash screen on a connected device and checks that NetworkStateUtility.networkState
 * reads 1. It then removes the active network and sends the connectivity broadcast. After that the
 * state must read 0 and the splash must show its no-connection view.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.sytarix.tuktuk.network.NetworkStateUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    @Test
    public void theReceiverAndTheProbeFollowTheDevicesNetwork() throws Exception {
        Application application = Device.boot();
        SplashScreen screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Device.run(1500);
        assertEquals(1, NetworkStateUtility.networkState);

        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection, and the broadcast is what lets the
        // receiver see the change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.run(300);
        assertEquals(0, NetworkStateUtility.networkState);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.SS_NO_INTERNET_CONNECTION).getVisibility());
        screen.finish();
    }
}
