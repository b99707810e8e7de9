/*
 * Static wrapper around one private SharedPreferences file that holds the hashtag, its visibility
 * and an optional server address. init must run before any getter or setter, because both static
 * fields stay null until then. Setters use commit, which writes synchronously.
 */
package com.dallaza.partypix.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

public class SettingsUtil {

    /**
     * Fallback used when no user server address is stored.
     */
    static final String STANDARD_SERVER_ADDRESS = "10.0.0.1";

    private static final String SETTING_HASHTAG = "HASHTAG";
    private static final String SETTING_HASHTAG_VISIBILITY = "HASHTAG_VISIBILITY";
    private static final String SETTING_USER_SERVER_ADDRESS = "USER_SERVER_ADDRESS";

    private static SharedPreferences.Editor settingsEditor;
    private static SharedPreferences settings;

    public static void init(Activity activity){
        settings = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
    }

    public static void setHashtag(String hashtag) {
        settingsEditor.putString(SETTING_HASHTAG, hashtag).commit();
    }

    public static String getHashtag() {
        // Falls back to HashtagUtil.NO_HASHTAG when nothing is stored.
        return settings.getString(SETTING_HASHTAG, HashtagUtil.NO_HASHTAG);
    }

    public static String getHashtagFilename() {
        // Used as the name part of the upload header; for example, hashtag "party" gives
        // "party.jpg".
        return getHashtag() + ".jpg";
    }

    public static void setHashtagVisibility(int visibility) {
//        TODO: Check settings Strings for UTF
        settingsEditor.putInt(SETTING_HASHTAG_VISIBILITY, visibility).commit();
    }
    public static int getHashtagVisibility() {
        // Defaults to View.VISIBLE when nothing is stored.
        return settings.getInt(SETTING_HASHTAG_VISIBILITY, View.VISIBLE);
    }

    public static String getServerAddress() {
        return settings.getString(SETTING_USER_SERVER_ADDRESS, STANDARD_SERVER_ADDRESS);
    }
}
