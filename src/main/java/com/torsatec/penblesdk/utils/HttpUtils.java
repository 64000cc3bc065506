/*
 * Sends an HTTP(S) form POST and returns the response body as a string, or null on any failure.
 * postForm opens the connection, writes the form body through writeParams, and checks for status
 * 200. It then reads the response. writeParams builds the key=value body with urlEncode applied to
 * each value. closeQuietly releases every stream in the finally block, so no path leaves a stream
 * open.
 */
package com.torsatec.penblesdk.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

class HttpUtils {
    public static String urlEncode(String s) {
        // A null value is encoded as the empty string rather than throwing.
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return s;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String postForm(String host, Map<String, String> params) {
        SdkLogger.info("Request:", "host：" + host);
        HttpURLConnection conn = null;
        String result = null;
        InputStream is = null;
        BufferedReader reader = null;
        DataOutputStream os = null;
        try {
            // Initialising with null arguments uses the default key and trust managers. The
            // factory is applied only when the URL is HTTPS; plain HTTP connections skip it.
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, null);
            URL url = new URL(host);
            conn = (HttpURLConnection) url.openConnection();
            if(conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsurlconnection = (HttpsURLConnection) conn;
                SSLSocketFactory ssf = sslcontext.getSocketFactory();
                httpsurlconnection.setSSLSocketFactory(ssf);
            }

            // Both timeouts are 10 seconds; a timeout is an IOException, so the method returns
            // null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            os = new DataOutputStream(conn.getOutputStream());

            writeParams(os, params);

            os.flush();
            // The body must be finished before the status is read. Setting os to null stops the
            // finally block from closing the stream a second time.
            closeQuietly(os);
            os = null;

            // Any status other than 200, including other 2xx codes, is thrown as an IOException.
            // The catch below logs it, so the caller gets null.
            int errorCode = conn.getResponseCode();
            if (errorCode != 200) {
                SdkLogger.error("Server Valid", "Http errorCode：" + errorCode);
                throw new IOException("Http errorCode" + errorCode);
            }
            is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();

            String line;
            // Lines are joined without separators, so line breaks in the response are lost.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            result = builder.toString();
            SdkLogger.info("Response:", "result：" + result);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            SdkLogger.warn("Http-Request-error", e, e.getMessage());
        } catch (Exception e) {
            SdkLogger.warn("Http-Request-Exception-error", e, e.getMessage());
        } finally {
            closeQuietly(os);
            closeQuietly(reader);
            closeQuietly(is);

            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Pairs are joined in the map's iteration order. Entries with null values are skipped, and
     * count decides whether to add '&', so a skipped first entry leaves no leading separator. For
     * example, {a="x y", b=null, c="1"} in that order gives "a=x+y&c=1". Keys are written
     * unencoded.
     */
    private static void writeParams(DataOutputStream out, Map<String, String> params) throws IOException {
        if (params == null) {
            return;
        }

        StringBuilder urlBuilder = new StringBuilder();
        int count = 0;
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value == null) {
                continue;
            }
            if (count != 0) {
                urlBuilder.append('&');
            }
            urlBuilder.append(key);
            urlBuilder.append('=');
            urlBuilder.append(urlEncode(value));
            count ++;
        }
        String paramsUrl = urlBuilder.toString();
        SdkLogger.info("Request:", "params：" + paramsUrl);

        // writeBytes writes one byte per char, taking only its low eight bits.
        out.writeBytes(paramsUrl);
    }
}
