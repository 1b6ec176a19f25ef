/*
 * Keeps app settings in one private SharedPreferences file named "eloc" and offers key constants
 * plus typed put and get helpers over it. init must run first, because every other method uses the
 * static preferences field without a null check. init compares the stored schema number with
 * VERSION and runs upgrade to migrate older data. If the migration succeeds it writes the new
 * number; otherwise it wipes the file. Each putAndApply opens its own editor and applies it, while
 * getEditor lets callers batch several changes before one apply.
 */
package com.velnotix.elocsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class KVData
{
    /**
     * Holds the schema number that init compares against VERSION; it is stored as an int.
     */
    public static final String KEY_VERSION = "version";
    public static final String KEY_PAGER = "pager_version";
    @Deprecated public static final String KEY_TOKEN = "token";
    public static final String KEY_EXPIRE_IN = "expire_in";
    public static final String KEY_TOKEN_TIME = "token_time";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    @Deprecated public static final String KEY_TOKEN_TYPE = "token_type";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_MODE = "mode";
    public static final String KEY_SHAKE = "shake";
    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_VOLUME_MUSIC = "music_volume";
    public static final String KEY_VOLUME_DATA = "data_volume";
    public static final String KEY_BLE_MODE = "ble_mode";
    public static final String KEY_SH_NAME = "sh_name";
    public static final String KEY_SH_PASSWORD = "sh_password";
    public static final String KEY_SH_ADD_TIME = "sh_add_time";
    public static final String KEY_NEXT_UPDATE_KEY_TIME = "next_update_key_time";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_EULA = "eula_version";
    public static final String KEY_REGION_ID = "region_id";
    public static final String KEY_REGION_CODE = "region_code";
    public static final String KEY_LOG = "log";
    @Deprecated public static final String KEY_PHONE = "phone";
    /**
     * Current schema number: upgrade's case 0 and case 1 carry data from schema 0 up to this
     * value.
     */
    public static final int VERSION = 2;
    /**
     * Stays null until init is called.
     */
    private static SharedPreferences preferences = null;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("eloc", Context.MODE_PRIVATE);
        // A fresh file or one written before versioning reads as 0, so it runs the whole upgrade
        // chain from step 0.
        int from = preferences.getInt(KEY_VERSION, 0);
        // A stored number above VERSION makes upgrade's loop run zero times and return true, so
        // the number is rewritten to VERSION and the data is left as it is.
        if (from != VERSION) {
            if (upgrade(from, VERSION)) {
                putAndApply(KEY_VERSION, VERSION);
            } else {
                // Reached only when upgrade returns false, that is when a step number has no case;
                // every stored key is then dropped.
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.apply();
            }
        }
    }

    public static void removeAndApply(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public static void putAndApply(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putAndApply(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putAndApply(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putAndApply(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putAndApply(String key, float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void putAndApply(String key, Set<String> value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public static Set<String> getStringSet(String key, Set<String> defValue) {
        return preferences.getStringSet(key, defValue);
    }

    /**
     * Runs one migration for each step i from fromVer up to toVer - 1, in order. A move from 0 to
     * 2 runs case 0 and then case 1, and any step without a case returns false. apply updates the
     * in-memory map at once, so a later step reads what an earlier one wrote.
     */
    private static boolean upgrade(int fromVer, int toVer) {
        for (int i = fromVer; i < toVer; ++i) {
            switch (i) {
                // Step 0 merges the legacy token_type and token into access_token as "type token",
                // so "Bearer" with "abc" gives "Bearer abc". If any of the three legacy values is
                // missing, all token keys are removed so no half-migrated credentials remain.
                case 0: {
                    String token = getString("token", null);
                    String refresh_token = getString("refresh_token", null);
                    String token_type = getString("token_type", null);
                    if (token == null || refresh_token == null || token_type == null) {
                        SharedPreferences.Editor editor = getEditor();
                        editor.remove("token");
                        editor.remove("token_type");
                        editor.remove("access_token");
                        editor.remove("refresh_token");
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = getEditor();
                        editor.remove("token");
                        editor.remove("token_type");
                        editor.putString("access_token", String.format("%s %s", token_type, token));
                        editor.putString("refresh_token", String.format("%s", refresh_token));
                        editor.apply();
                    }
                    break;
                }
                // Step 1 drops everything up to and including the first space in refresh_token, so
                // "Bearer xyz" becomes "xyz". A value with no space, or a missing value read as
                // "", is left untouched.
                case 1: {
                    String token = getString("refresh_token", "");
                    int index = token.indexOf(' ');
                    if (index != -1) {
                        putAndApply("refresh_token", token.substring(index+1));
                    }
                    break;
                }
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns a new editor on each call; nothing is saved until the caller calls apply or commit
     * on it.
     */
    public static SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Writes every entry as "key:value;" in the map's iteration order, for example
     * "mode:1;shake:true;".
     */
    public static String dump() {
        StringBuilder builder = new StringBuilder();
        Map<String, ?> map = preferences.getAll();
        for (String s : map.keySet()) {
            builder.append(s);
            builder.append(':');
            builder.append(map.get(s));
            builder.append(';');
        }
        return builder.toString();
    }
}
