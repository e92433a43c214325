/*
 * Static helpers that describe the device: a readable manufacturer and model label, the GSF
 * Android ID in hex, a hardware serial with a fallback, and the device's IP addresses. The id,
 * serial and address getters return the fixed string "Error~404" on the failures they check
 * instead of null, and getGsfAndroidId supplies the per-device node key used by TukTukRobot.
 */
package com.sytarix.tuktuk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class UserDeviceInfo {


    /**
     * Uppercases only the first character and leaves the rest as is, e.g. "acme" becomes "Acme";
     * null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getDeviceManufacturer()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already begins with it, ignoring case:
        // manufacturer "acme" with model "acme X1" gives "Acme X1", and with model "X1" also gives
        // "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getGsfAndroidId(Context context) {
        // Queries the Google Services Framework content provider, passing the key as the selection
        // argument; the value comes back in the cursor's second column.
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String[] params = { ID_KEY };
        Cursor c = context.getContentResolver().query(URI, null, null, params, null);

        if (c == null)
            return "Error~404";

        // An empty cursor or one with fewer than two columns means no id; the cursor is closed on
        // this and every later exit.
        if (!c.moveToFirst() || c.getColumnCount() < 2) {
            if (!c.isClosed())
                c.close();
            return "Error~404";
        }

        try {
            // The stored id is a decimal string returned in hex, e.g. "255" becomes "ff"; a null
            // or non-numeric value makes parseLong throw NumberFormatException.
            String gsfId = Long.toHexString(Long.parseLong(c.getString(1)));
            if (!c.isClosed())
                c.close();

            return gsfId;
        } catch (NumberFormatException e) {
            if (!c.isClosed())
                c.close();
            return "Error~404";
        }


    }

    public static String getHardwareSerialNumber(Context context) {
        String val = "";
        try {
            // When the platform reports the serial as unknown, Settings.Secure's android_id is
            // used instead; any exception while reading either returns the error string.
            if (Build.UNKNOWN.equals(Build.SERIAL))
                val = Settings.Secure.getString(context.getContentResolver(), "android_id");
            else
                val = Build.SERIAL;
        } catch (Exception e) {
            return "Error~404";
        }

        // A null or empty value from either source also yields the error string.
        if(val == null || val.equals("") || val.isEmpty())
            return "Error~404";
        else
            return val;
    }


    /**
     * Returns the first non-loopback address as text.
     */
    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback address in interface order, IPv4 or IPv6, and logs
            // it; only SocketException is caught here.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // The address as text: dotted for IPv4, colon-separated for IPv6
                        String ipString = inetAddress.getHostAddress();
                        Log.i("TAG", "***** IP=" + ipString);
                        return ipString;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("TAG", ex.toString());
        }
        return "Error~404";
    }

    /**
     * The flag, not the method name, picks the family: true returns the first non-loopback IPv4
     * address, false the first IPv6. Text without ':' counts as IPv4.
     */
    public static String getIPAddressIpv4(boolean getIPv4isTrue) {
        try {
            List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nis) {
                List<InetAddress> iAs = Collections.list(ni.getInetAddresses());
                for (InetAddress iA : iAs) {
                    if (iA.isLoopbackAddress())
                        continue;
                    String host = iA.getHostAddress();
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (getIPv4isTrue) {
                        if (isIPv4)
                            return host;
                    } else {
                        if (!isIPv4) {
                            // An IPv6 zone suffix after '%' is cut and the rest uppercased, e.g.
                            // "fe80::1a2b%wlan0" becomes "FE80::1A2B".
                            int i = host.indexOf('%');
                            if (i < 0)
                                return host.toUpperCase();
                            return host.substring(0, i).toUpperCase();
                        }
                    }
                }
            }
        }
        catch (Exception e) { }
        // for now eat exceptions
        return "Error~404";
    }

    /**
     * Same body as getIPAddressIpv4, so the argument alone picks the family; getIpAddressInfo
     * passes false to get IPv6.
     */
    public static String getIPAddressIpv6(boolean getIPv4isTrue) {
        try {
            List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nis) {
                List<InetAddress> iAs = Collections.list(ni.getInetAddresses());
                for (InetAddress iA : iAs) {
                    if (iA.isLoopbackAddress())
                        continue;
                    String host = iA.getHostAddress();
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (getIPv4isTrue) {
                        if (isIPv4)
                            return host;
                    } else {
                        if (!isIPv4) {
                            int i = host.indexOf('%');
                            if (i < 0)
                                return host.toUpperCase();
                            return host.substring(0, i).toUpperCase();
                        }
                    }
                }
            }
        }
        catch (Exception e) { }
        // for now eat exceptions
        return "Error~404";
    }

    public static String getIpAddressInfo() {
        getLocalIpAddress();

        String ipV4 = getIPAddressIpv4(true), ipV6 = getIPAddressIpv6(false);
        String info = "Ipv4 | Local ~ "+ipV4+" Ipv6 ~ "+ipV6;

        Log.i("IP", info);

        return info;

    }

}
