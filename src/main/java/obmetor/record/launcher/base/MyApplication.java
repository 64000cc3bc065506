/*
 * Keeps the process-wide state of the recorder launcher: login and device data, server addresses,
 * the scene list, record settings and the Socket.IO client. At start it restores saved settings
 * from private SharedPreferences, reads the box MAC and sends an asynchronous POST for the server
 * config. The reply fills in the gRPC address, the web URL (which also builds the socket client)
 * and the scenes. Code that needs those values waits through afterServerConfig, whose task runs
 * once the request has either succeeded or failed. Three setters and fetchBoxMac also write their
 * value back to the preferences, so it survives a restart.
 */
package obmetor.record.launcher.base;

import io.socket.client.IO;
import io.socket.client.Socket;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.bean.FtpBean;
import obmetor.record.launcher.bean.SceneBean;
import obmetor.record.launcher.util.CrashHandler;

public class MyApplication extends Application {
    private String authToken = "";
    private String webToken = "";
    private String deviceName = "";
    private String sceneId = "";
    private String loginName = "";
    private String recordingName = "";

    public String username = "", password = "", terminalName = "", serviceAddress = "";
    public boolean pending = false;
    public boolean enabled = true;
    public int recordSeconds = 0;
    public String message = "";
    public String checkPower = "";
    /**
     * Replaced as a whole by setScenes from the OkHttp callback thread; volatile makes the new
     * list reference visible to readers on other threads.
     */
    private volatile ArrayList<SceneBean> scenes = new ArrayList<>();
    private String serverUrl = "";

    private String webUrl;
    private String webProtocol;
    private String webIp;
    private String webPort;

    private String firmwareVersion;
    private String firmwareUrl;
    private boolean ftpEnable;
    private ArrayList<FtpBean> ftpBeans;

    private boolean recording = false;

    private String grpcIp;
    private String grpcPort;

    private String cloudAddress;

    private String boxMac = "";

    public boolean debugMode = true;
    private boolean initialization;

    private SharedPreferences preferences;
    private boolean onlineOpus = true;
    private float recordGain = 1.0f;

    private String sessionId;

    /**
     * Stays null until setWebUrl is first called, which onCreate reaches only through a config
     * reply that carries a complete WEB block.
     */
    private Socket socketClient;
    private String recordDir = "";

    private String storageRoot = "";

    /**
     * configEnded and afterConfig are touched only inside the synchronized afterServerConfig and
     * serverConfigEnded, so the check of the flag and the hand-off of the task cannot interleave.
     */
    private boolean configEnded;
    private Runnable afterConfig;

    private static final String KEY = "123456789";

    @Override
    public void onCreate() {
        super.onCreate();
        //set the flag of initialization
        initialization = true;

        Log.i("aaa", "MyApplication");

        CrashHandler.getInstance().init(this);
        obmetor.record.launcher.util.ActivityStack.register(this);

        //init SharePreference
        preferences = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        //read saved box mac and server url
        boxMac = preferences.getString("obmetor_box_mac", "");
        // The default "pen.recorder.example:443" ends in "43", so on a first start the config
        // request goes over https.
        serverUrl = preferences.getString("obmetor_url", "pen.recorder.example:443");

        // The request is asynchronous, so the lines below run before any reply arrives and must
        // not rely on values the reply sets.
        requestServerConfig();

        username = preferences.getString("username", "");
        password = preferences.getString("password", "");
        terminalName = preferences.getString("terminalname", "");
        serviceAddress = preferences.getString("serviceaddress", "");
        checkPower = preferences.getString("checkpower", "");


        onlineOpus = preferences.getBoolean("obmetor_online_opus", true);
        recordGain = preferences.getFloat("obmetor_record_gain", 1.0f);
        //init FTP list
        ftpBeans = new ArrayList<FtpBean>();

        // Replaces the saved MAC with a fresh read; when no interface or address is found, the
        // fixed fallback string is used and the saved value is left as it was.
        boxMac = this.fetchBoxMac();

        com.torsatec.penblesdk.TntAgent.getInstance(this, "YOUR_PEN_SDK_KEY");

        //wei xin id
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).registerApp("YOUR_WECHAT_APP_ID");
    }

    private void requestServerConfig() {
        String url = null;
        if (serverUrl.endsWith("43")) {
            //https
            url = "https://" + serverUrl + "/huisheng_api/getServerConfig";
        } else {
            //http
            url = "http://" + serverUrl + "/huisheng_api/getServerConfig";
        }
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // enqueue runs both callbacks on an OkHttp worker thread rather than the main thread,
        // which is why the waiting task is later posted to the main looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                String result = response.body().string();
                Log.e("zxcv", "success" + result);
                // Each getX call throws JSONException on a missing key, so parsing stops at the
                // first gap: the gRPC values may already be set while the web values and the
                // scenes keep their old values.
                try {
                    JSONObject obj = new JSONObject(result);
                    JSONObject data = obj.getJSONObject("data");
                    JSONObject grpc = data.getJSONObject("GRPC");
                    String ip = grpc.getString("ip");
                    String port = grpc.getString("port");
                    MyApplication.this.setGrpcIp(ip);
                    MyApplication.this.setGrpcPort(port);

                    JSONObject web = data.getJSONObject("WEB");
                    String webIp = web.getString("ip");
                    String webPort = web.getString("port");
                    String webProtocol = web.getString("protocol");
                    MyApplication.this.setWebIp(webIp);
                    MyApplication.this.setWebPort(webPort);
                    MyApplication.this.setWebProtocol(webProtocol);
                    String webUrl = webProtocol + "://" + webIp + ":" + webPort;
                    // Besides storing the URL, this builds a new socket client for it.
                    MyApplication.this.setWebUrl(webUrl);

                    JSONArray scenes = data.getJSONArray("SCENES");
                    // Filled apart and then set whole, so readers on other threads never see it half made.
                    ArrayList<SceneBean> sceneList = new ArrayList<>();
                    for (int i = 0; i < scenes.length(); i++) {
                        SceneBean bean = new SceneBean();
                        // The cast assumes every element of SCENES is an object; any other element
                        // throws ClassCastException, which the JSONException handler does not
                        // catch.
                        JSONObject sceneJson = (JSONObject) scenes.get(i);
                        int id = sceneJson.getInt("id");
                        String scene = sceneJson.getString("scene");
                        String name = sceneJson.getString("name");
                        bean.setId(id);
                        bean.setScene(scene);
                        bean.setName(name);
                        sceneList.add(bean);
                    }
                    MyApplication.this.setScenes(sceneList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called on both the success path and the failure path, so a waiting task runs
                // even when the server could not be reached or the reply did not parse.
                serverConfigEnded();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                serverConfigEnded();
            }
        });
    }

    /**
     * Runs the task once the server config request of the start has ended (at once when it has;
     * else later on the main thread).
     */
    public synchronized void afterServerConfig(Runnable task) {
        // When the config has already ended, the task runs at once on the caller's own thread, not
        // on the main thread.
        if (configEnded) {
            task.run();
        } else {
            // Only one task is held; a second call before the reply replaces a first task that has
            // not run yet.
            afterConfig = task;
        }
    }

    private synchronized void serverConfigEnded() {
        configEnded = true;
        if (afterConfig != null) {
            // Posting moves the task off the OkHttp thread onto the main thread; clearing the slot
            // makes sure it runs only once.
            new Handler(Looper.getMainLooper()).post(afterConfig);
            afterConfig = null;
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * set record gain value and save it
     *
     * @param recordGain
     */
    public void setRecordGain(float recordGain) {
        this.recordGain = recordGain;
        Log.e("aaa", recordGain + "..");

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putFloat("obmetor_record_gain", recordGain);
        // commit writes synchronously and blocks the calling thread until the value is stored.
        editor.commit();
    }

    /**
     * set record scene
     *
     * @param sceneId
     */
    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * set the scene list from server config
     *
     * @param sceneBeans
     */
    public void setScenes(ArrayList<SceneBean> sceneBeans) {
        // The caller's list is stored as it is, so later changes the caller makes to it show
        // through getScenes.
        this.scenes = sceneBeans;
    }

    public void addFtpBean(FtpBean ftpBean) {
        this.ftpBeans.add(ftpBean);
    }

    public void setFtpEnabled(boolean ftpEnable) {
        this.ftpEnable = ftpEnable;
    }

    /**
     * set token from server
     * @param authToken
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setInitialized(boolean value) {
        this.initialization = value;
    }

    public boolean getRecording() {
        return recording;
    }

    public Socket getSocketClient() {
        return socketClient;
    }

    /**
     * set the web server's token of the logged-in user
     *
     * @param webToken
     */
    public void setWebToken(String webToken) {
        this.webToken = webToken;
    }

    /**
     * set online opus flag and save it
     * @param onlineOpus
     */
    public void setOnlineOpus(boolean onlineOpus) {
        this.onlineOpus = onlineOpus;

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("obmetor_online_opus", onlineOpus);
        editor.commit();
    }


    public String getAuthToken() {
        return authToken;
    }

    /**
     * set device name of own box
     * @param deviceName
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getWebToken() {
        return webToken;
    }

    /**
     * set the logged-in user's name
     * @param loginName
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * set recording name
     * @param recordingName
     */
    public void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setWebProtocol(String webProtocol) {
        this.webProtocol = webProtocol;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebIp(String webIp) {
        this.webIp = webIp;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setWebPort(String webPort) {
        this.webPort = webPort;
    }

    public String getFirmwareUrl() {
        return firmwareUrl;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setFirmwareUrl(String firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    public boolean getFtpEnabled() {
        return ftpEnable;
    }

    public String getGrpcPort() {
        return grpcPort;
    }

    /**
     * set storage root path
     * @param storageRoot
     */
    public void setStorageRoot(String storageRoot) {
        this.storageRoot = storageRoot;
    }

    public String getGrpcIp() {
        return grpcIp;
    }

    public void setGrpcPort(String grpcPort) {
        this.grpcPort = grpcPort;
    }

    public String getRecordingName() {
        return recordingName;
    }

    public void setGrpcIp(String grpcIp) {
        this.grpcIp = grpcIp;
    }

    public String getUsername() {
        return username;
    }

    /**
     * set cloud address
     * @param cloudAddress
     */
    public void setCloudAddress(String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }

    public boolean getInitialized() {
        return initialization;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        // Each call creates a new client, while holders of the previous client keep using that
        // one; URI.create throws IllegalArgumentException for a malformed URL.
        socketClient = IO.socket(java.net.URI.create(webUrl));
    }

    public ArrayList<SceneBean> getScenes() {
        return scenes;
    }

    /**
     * set server address and save it
     * @param url
     */
    public void setServerUrl(String url) {
        this.serverUrl = url;

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("obmetor_url", url);
        editor.commit();
    }
    public String getServerUrl() {
        return this.serverUrl;
    }
    /**
     * set session id
     *
     * @param sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean getOnlineOpus() {
        return this.onlineOpus;
    }

    public float getRecordGain() {
        return this.recordGain;
    }

    /**
     * path of recording file saved
     */
    public String getRecordDir() {
        // record directory not prepared yet and storage permission granted
        if (recordDir.equals("") && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Fills recordDir lazily, only while it is still empty and write permission is
            // granted; otherwise the current value is returned, which may be empty.
            prepareRecordDir();
        }

        return recordDir;
    }

    public void prepareRecordDir() {
        // Empty when external storage is not mounted, in which case recordDir keeps its previous
        // value.
        String storagePath = getExternalStoragePath();
        if (!storagePath.equals("")) {
            // A storage root of /sdcard gives /sdcard/ObmeTor_ASR/, with a trailing slash.
            recordDir = storagePath + "/ObmeTor_ASR/";

            File dir = new File(recordDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        Log.i("aaa", recordDir);

        // Reads the MAC again only when the value set in onCreate is still empty.
        if (boxMac.equals("")) {
            boxMac = fetchBoxMac();
        }

        File path = new File(recordDir);
        File[] files = path.listFiles();

        // listFiles gives null when the path is not a readable directory, for example while
        // recordDir is still empty.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // 文件夹
                if (file.isDirectory()) {
                    File[] subfiles = file.listFiles();
                    for (File subfile : subfiles) {
                        if (subfile.getName().endsWith(".pcm")) {

                        } else if (subfile.getName().endsWith(".wav")) {

                        }
                    }
                }
            }
        }
    }

    public String getExternalStoragePath() {
        File sdDir = null;
        // Storage counts as present only in the MEDIA_MOUNTED state; in any other state, such as
        // read-only or removed, the method returns an empty string.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        }
        if (sdDir != null) {
            return sdDir.toString();
        }
        return "";
    }

    public String getBoxMac() {
        return this.boxMac;
    }

    public String fetchBoxMac() {
        // Returned unchanged when neither interface exists, when the interface has no hardware
        // address, or when a SocketException is thrown.
        String strMacAddr = "02-00-00-00-00-02";
        try {
            //wifi
            NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
            if (networkInterface == null) {
                //wired
                networkInterface = NetworkInterface.getByName("eth0");
            }
            if (networkInterface == null) {
                return strMacAddr;
            }
            byte[] addr = networkInterface.getHardwareAddress();
            if (addr == null) {
                return strMacAddr;
            }
            StringBuffer buf = new StringBuffer();
            for (byte b : addr) {
                // Each byte becomes two upper-case hex digits plus a dash, with negative bytes
                // shown unsigned, so {0x00,0x11,0xAB} becomes "00-11-AB-" before the last dash is
                // removed.
                buf.append(String.format("%02X-", b));
            }
            if (buf.length() > 0) {
                // Guarded because a zero-length address leaves the buffer empty, and the result is
                // then an empty string.
                buf.deleteCharAt(buf.length() - 1);
            }
            strMacAddr = buf.toString();
            // Only an address actually read from an interface is saved; the fallback is never
            // written to the preferences.
            SharedPreferences.Editor editorBoxMac = this.preferences.edit();
            editorBoxMac.putString("obmetor_box_mac", strMacAddr);
            editorBoxMac.commit();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return strMacAddr;
    }

}
