package com.sytarix.tuktuk.utilities;

import android.content.Context;

/** The signed-in Google account's key: its e-mail with '.' turned into '@'. */
public class UserInfo {
    public static String Email = "";

    public static void getUserDetail(Context context, String email) {
        Email = email;
    }
}
