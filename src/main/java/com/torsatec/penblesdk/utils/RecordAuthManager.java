/*
 * Checks an app key and a device serial against a licence server, caches online successes in this
 * instance, and allows a limited offline window when the server gives no response. Each request
 * URL carries a query with the apikey, a timestamp in seconds and an MD5 signature over a secret
 * and that timestamp. checkCustomer and checkSn share one stored first-failure time in
 * SharedPreferences, so an outage seen by either starts the same window, and any received response
 * clears it. isCustomerAuthorized and isSnAuthorized report an online success or the offline flag.
 */
package com.torsatec.penblesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class RecordAuthManager {
    /**
     * Created lazily by getInstance under a class lock; the public constructor still allows
     * separate instances.
     */
    private static RecordAuthManager instance;

    private String customerAppKey;
    private boolean customerAuthorized;
    private boolean customerOffline;

    private String sn;
    private String ssn;
    private String swVersion;
    private boolean snAuthorized;
    private boolean snOffline;

    /**
     * Set from the data object of a successful checkCustomer response; tokenTime is the local time
     * in seconds when it was read.
     */
    private String token;
    private long tokenTime = 0L;
    private long tokenExpire = 0L;

    private String prefsName = "tnt_record_sdk";
    /**
     * Key under which the first failure time is stored as now / 2 - 6666 and read back as (value +
     * 6666) * 2.
     */
    private String failTimeKey = "tnt_record_sdk_fail";
    private long offlineValidityMs = 604800000L;//7天

    public RecordAuthManager() {
        snAuthorized = false;
        customerAuthorized = false;
        snOffline = false;
        customerOffline = false;
    }

    public static RecordAuthManager getInstance() {
        if (RecordAuthManager.instance == null) {
            synchronized (RecordAuthManager.class) {
                if (RecordAuthManager.instance == null) {
                    RecordAuthManager.instance = new RecordAuthManager();
                }
            }
        }
        return RecordAuthManager.instance;
    }

    /**
     * System property naming the licence server (scheme, host and port); without it the server
     * named here is used.
     */
    public static final String HOST_PROPERTY = "penblesdk.auth.host";

    /**
     * Host comes from the system property, then the path, then a freshly signed query; Uri.encode
     * leaves the listed punctuation as is, so only other characters such as spaces are
     * percent-encoded.
     */
    private String buildUrl(String method) {
        String url = System.getProperty(HOST_PROPERTY, "https://auth-server.example:8008") + method + "?" + buildQuery();

        String uri = Uri.encode(url, "~!@#$%^&*()_+:|\\=-,./?><;'][");
        return uri;
    }

    private String sign(String timestamp) {
        // The same timestamp string is also sent in the query beside this signature.
        String base = "SIGN_SECRET_PLACEHOLDER," + timestamp;
        String sign = HexMd5Utils.md5HexOfString(base);
        return sign.toLowerCase();
    }

    private String buildQuery() {
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        String sign = sign(timestamp);
        String query = "apikey=API_KEY_PLACEHOLDER&timestamp="+timestamp+"&sign="+sign;
        return query;
    }

    //鉴权用户
    public boolean checkCustomer(Context context, String appKey) {
        if (context == null || TextUtils.isEmpty(appKey)) return false;

        // Only an online success sets customerAuthorized, so after an offline pass each call tries
        // the network again.
        if (customerAuthorized && Objects.equals(customerAppKey, appKey)) {
            return true;
        }

        String packageName = context.getPackageName();
        String url = buildUrl("/recorder/device/checkCustomer");
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("packageName", packageName);
        params.put("appKey", appKey);
        String result = HttpUtils.postForm(url, params);
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // Example: with no stored value the default -9999 gives (-9999 + 6666) * 2 = -6666, which
        // is negative, so the current time is stored and the call passes. A later null result at
        // time t reads back the first failure time f (to within 1 ms) and passes only while t > f
        // and t - f < offlineValidityMs.
        if (result == null) {
            long l = sharedPreferences.getLong(failTimeKey, -9999);
            long l1 = (l + 6666) * 2;
            long currentTimeMillis = System.currentTimeMillis();
            if ((currentTimeMillis > l1 && currentTimeMillis - l1 < offlineValidityMs) || l1 < 0) {
                if (l1 < 0) {
                    long l2 = System.currentTimeMillis() / 2 - 6666;
                    sharedPreferences.edit().putLong(failTimeKey, l2).apply();
                }
                customerOffline = true;
                return true;
            } else {
                customerOffline = false;
                token = "";
                this.tokenExpire = 0L;
                return false;
            }
        }
        // Any response, even a rejection, clears the failure time, so the next outage starts a new
        // window.
        if (sharedPreferences.contains(failTimeKey)) {
            sharedPreferences.edit().remove(failTimeKey).apply();
        }

        // Cleared first so a rejected check or a response without data leaves no old token behind.
        token = "";
        this.tokenExpire = 0L;
        // Success needs this exact text at the start of the body; other key order or spacing
        // counts as rejection.
        customerAuthorized = result.startsWith("{\"errcode\":0,\"errmsg\":\"success\"");
        if (customerAuthorized) {
            customerAppKey = appKey;

            try {
                JSONObject obj = new JSONObject(result);
                if (obj.has("data")) {
                    JSONObject token_p = obj.getJSONObject("data");
                    if (token_p.has("token")) {
                        token = token_p.getString("token");
                    }
                    if (token_p.has("expire")) {
                        tokenExpire = token_p.getLong("expire");
                    }
                    tokenTime = System.currentTimeMillis() / 1000;
                }
            } catch (Exception e) {
                SdkLogger.error("checkCustomer", e, "checkCustomer result get Token info fail");
            }
        } else {
            // A rejection drops the offline pass, so isCustomerAuthorized becomes false.
            customerOffline = false;
        }
        return customerAuthorized;
    }

    //鉴权设备
    public boolean checkSn(Context context, String sn, String ssn, String swVersion) {
        // Any null context or empty argument returns false without a request.
        if (context == null) return false;
        if (TextUtils.isEmpty(sn)) {
            return false;
        }
        if (TextUtils.isEmpty(ssn)) {
            return false;
        }
        if (TextUtils.isEmpty(swVersion)) {
            return false;
        }

        // The cache applies only when all three values match the last online success.
        if (snAuthorized && Objects.equals(this.sn, sn)
                && Objects.equals(this.ssn, ssn)
                && Objects.equals(this.swVersion, swVersion)) {
            return true;
        }

        String url = buildUrl("/recorder/device/checkSn");
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("sn", sn);
        params.put("ssn", ssn);
        params.put("swVersion", swVersion);
        String result = HttpUtils.postForm(url, params);
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Same offline window as checkCustomer, but the token fields are left untouched here.
        if (result == null) {
            long fail = sharedPreferences.getLong(failTimeKey, -9999);
            long l1 = (fail + 6666) * 2;
            long currentTimeMillis = System.currentTimeMillis();
            if ((currentTimeMillis > l1 && currentTimeMillis - l1 < offlineValidityMs) || l1 < 0) {
                if (l1 < 0) {
                    sharedPreferences.edit().putLong(failTimeKey, System.currentTimeMillis() / 2 - 6666).apply();
                }
                snOffline = true;
                return true;
            } else {
                snOffline = false;
                return false;
            }
        }
        if (sharedPreferences.contains(failTimeKey)) {
            sharedPreferences.edit().remove(failTimeKey).apply();
        }

        snAuthorized = result.startsWith("{\"errcode\":0,\"errmsg\":\"success\"");
        if (snAuthorized) {
            this.sn = sn;
            this.ssn = ssn;
            this.swVersion = swVersion;
        } else {
            snOffline = false;
        }
        return snAuthorized;
    }

    /**
     * No offline fallback: a null response or any body without the success prefix gives false.
     */
    boolean saveOperation(String operation) {
        String url = buildUrl("/recorder/device/saveOperation");
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("operation", operation);
        String result = HttpUtils.postForm(url, params);
        return result != null && result.startsWith("{\"errcode\":0,\"errmsg\":\"success\"");
    }

    public boolean isSnAuthorized() {
        // True after an online success or while an offline pass is active.
        return (snAuthorized || snOffline);
    }

    public boolean isCustomerAuthorized() {
        return (customerAuthorized || customerOffline);
    }

}
