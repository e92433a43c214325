/*
 * Wraps one private SharedPreferences file named SP_User. It holds the user's ids, nickname, DOJ,
 * last ad time and profile review flags. Each load method reads one key and falls back to a fixed
 * default. Each set method writes one key through its own editor and calls commit, so the value is
 * written before the setter returns. Instances keep no state beyond the preferences handle.
 */
package com.sytarix.tuktuk.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SP_User {
    SharedPreferences preferences;
    final String prefsName = "SP_User";
    final String userIdKey = "UserId";
    /**
     * User compares loaded ids and DOJ against this exact string to decide that nothing is cached
     * yet.
     */
    final String defaultValue = "default";
    final String nicknameKey = "Nickname";
    final String dojKey = "DOJ";
    final String accountIdKey = "AcId";
    final String generalIdKey = "GenId";
    final String lastAdDisplayedTimeKey = "LADT";
    /**
     * A single space rather than an empty string; User.setNickname checks for this value to detect
     * an unset nickname.
     */
    final String nicknameDefault = " ";
    /**
     * Until a time is stored, loadLastAdDisplayedTime returns 0.
     */
    final long lastAdDisplayedTimeDefault = 0;
    final String profileReviewStatusKey = "PRS";
    final String profileReviewedStatusShownKey = "PRSS";
    /**
     * User.updateProfileReviewStatus attaches its listener only while the stored status equals
     * this value, so a fresh install starts out listening.
     */
    final String profileReviewStatusDefault = "UR";
    final boolean profileReviewedStatusShownDefault = false;

    public SP_User(Context context) {
        // MODE_PRIVATE limits the file to this app; every instance built with the same name reads
        // and writes the same store.
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public String loadAccountId() {
        return preferences.getString(accountIdKey, defaultValue);
    }

    public String loadDOJ() {
        return preferences.getString(dojKey, defaultValue);
    }

    public String loadGeneralId() {
        return preferences.getString(generalIdKey, defaultValue);
    }

    public long loadLastAdDisplayedTime() {
        return preferences.getLong(lastAdDisplayedTimeKey, lastAdDisplayedTimeDefault);
    }

    public String loadNickname() {
        return preferences.getString(nicknameKey, nicknameDefault);
    }

    public String loadProfileReviewStatus() {
        return preferences.getString(profileReviewStatusKey, profileReviewStatusDefault);
    }

    public boolean loadProfileReviewedStatusShown() {
        return preferences.getBoolean(profileReviewedStatusShownKey, profileReviewedStatusShownDefault);
    }

    public String loadUserId() {
        return preferences.getString(userIdKey, defaultValue);
    }

    public void setAccountId(String acId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(accountIdKey, acId);
        // commit writes synchronously, so a caller on the main thread waits for the disk write.
        editor.commit();
    }

    public void setDOJ(String DOJ) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(dojKey, DOJ);
        editor.commit();
    }

    public void setGeneralId(String generalId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(generalIdKey, generalId);
        editor.commit();
    }

    /**
     * Stored as a long under its own key; the caller chooses the time unit.
     */
    public void setLastAdDisplayedTime(long ts) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(lastAdDisplayedTimeKey, ts);
        editor.commit();
    }

    public void setNickname(String Nickname) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(nicknameKey, Nickname);
        editor.commit();
    }

    public void setProfileReviewStatus(String profileReviewStatus) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(profileReviewStatusKey, profileReviewStatus);
        editor.commit();
    }

    public void setProfileReviewedStatusShown(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(profileReviewedStatusShownKey, status);
        editor.commit();
    }

    public void setUserId(String UserId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(userIdKey, UserId);
        editor.commit();
    }
}
