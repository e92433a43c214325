/*
 * Checks internet reachability off the main thread and records the outcome in
 * NetworkStateUtility.networkState. doInBackground first asks ConnectivityManager for an active,
 * connected network, and only then requests ProbeUrl. It counts success only for a 204 reply with
 * zero content length. onPostExecute then runs on the main thread and maps true to 1, and false or
 * null to 0, replacing the initial -1.
 */
package com.sytarix.tuktuk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckInternetAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /** The address that answers 204 with an empty body where there is internet access. */
    public static String ProbeUrl = "https://clients3.google.com/generate_204";

    /**
     * Held for the task's lifetime so the background step can reach the connectivity service.
     */
    private Context context;

    public CheckInternetAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        ConnectivityManager conxMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert conxMgr != null;
        NetworkInfo activeNetwork = conxMgr.getActiveNetworkInfo();
        // With no active network, or one not yet connected, the probe is skipped and the task
        // yields false.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) new URL(ProbeUrl).openConnection();
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                // Connecting and reading the reply are each bounded at 1500 ms.
                urlc.setConnectTimeout(1500);
                urlc.setReadTimeout(1500);
                urlc.connect();
                // Both checks must hold, so a 200 reply or a 204 that carries a body does not
                // count as online.
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlc.getContentLength() == 0) {
                    return true;
                }
                // Any other reply from a reachable host returns null, which onPostExecute treats
                // the same as false.
                return null;
            } catch (IOException e) {
                // Timeouts, lookup failures and refused connections are logged here and fall
                // through to the false return.
                Log.e("TAG", "Error checking internet connection", e);
            } finally {
                // The finally block runs on every path, including the early returns, so the
                // connection is released each time.
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        } else {
            Log.d("TAG", "No network available!");
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d("TAG", "result" + result);
        // Null and false both end as 0, so only a confirmed empty 204 sets the shared state to 1.
        if (result != null) {
            if (result) {
                NetworkStateUtility.networkState = 1;
            } else {
                NetworkStateUtility.networkState = 0;
            }
        } else {
            NetworkStateUtility.networkState = 0;
        }
    }
}
