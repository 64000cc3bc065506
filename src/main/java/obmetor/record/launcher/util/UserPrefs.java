/*
 * Lazily created singleton that reads and writes user and app settings in the default
 * SharedPreferences. Each accessor takes the passed context's application context, so any context
 * reaches the same store. Each setter starts a new editor for one key and calls apply(), which
 * updates memory at once and writes to disk asynchronously. When a key is missing, token, phone
 * number and scene default to an empty string, both first-use flags default to true, and sort
 * defaults to "setup".
 */
package obmetor.record.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserPrefs {
    /**
     * Created on the first getInstance() call. It keeps no state of its own, because all values
     * live in SharedPreferences.
     */
    public static UserPrefs instance;

    public static UserPrefs getInstance() {
        // The second check inside the lock stops a thread that waited on the lock from creating
        // another instance after the first thread already set one.
        if (instance == null) {
            synchronized (UserPrefs.class) {
                if (instance == null) {
                    instance = new UserPrefs();
                }
            }
        }
        return instance;
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public String getTokenId(Context context) {
        return getPrefs(context).getString("TOKEN_ID", "");
    }
    public void setTokenId(Context context, String tokenid) {
        getEditor(context).putString("TOKEN_ID", tokenid).apply();
    }

    public void setFirstUse(Context context, boolean isfirstuse) {
        getEditor(context).putBoolean("FIRSTUSE", isfirstuse).apply();
    }
    public boolean isFirstUse(Context context) {
        return getPrefs(context).getBoolean("FIRSTUSE", true);
    }

    public void setSort(Context context, String sort) {
        getEditor(context).putString("SORT", sort).apply();
    }
    public String getSort(Context context) {
        return getPrefs(context).getString("SORT", "setup");
    }

    public String getPhoneNum(Context context) {
        return getPrefs(context).getString("PHONENUM", "");
    }
    public void setPhoneNum(Context context, String phonenum) {
        getEditor(context).putString("PHONENUM", phonenum).apply();
    }

    public void setFirstLogin(Context context, boolean islogin) {
        getEditor(context).putBoolean("FIRSTLOGIN", islogin).apply();
    }
    public boolean isFirstLogin(Context context) {
        return getPrefs(context).getBoolean("FIRSTLOGIN", true);
    }

    public String getScene(Context context) {
        return getPrefs(context).getString("SCENE", "");
    }

    public void setScene(Context context, String scene) {
        getEditor(context).putString("SCENE", scene).apply();
    }

    /**
     * These keys are written in this class but never read here, so any reader must use the same
     * key names in the default preferences.
     */
    public void setUserId(Context context, String userid) {
        getEditor(context).putString("USER_ID", userid).apply();
    }

    public void setDeviceId(Context context, String deviceid) {
        getEditor(context).putString("DEVICE_ID", deviceid).apply();
    }

}
