/*
 * Drives WifiAgentImpl through Wi-Fi mode with a local LicenceServer and a WifiPen client,
 * recording listener callbacks as strings in events. Robolectric shadows supply the Wi-Fi
 * connection info and the network callbacks, which the test fires by hand to make the agent join.
 * The pen side then talks to the agent's server. Because callbacks arrive on other threads, tests
 * wait with await for an event prefix. Setup drops the shared RecordAuthManager before each agent
 * is built, and teardown fires onLost and clears the licence host setting.
 */
package com.torsatec.penblesdk.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.torsatec.penblesdk.BleErrorCodes.WifiConnectError;
import com.torsatec.penblesdk.SdkState;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.core.WifiState;
import com.torsatec.penblesdk.protocol.response.TipsRsp;
import com.torsatec.penblesdk.protocol.response.WifiCloseRsp;
import com.torsatec.penblesdk.stubs.LicenceServer;
import com.torsatec.penblesdk.stubs.WifiPen;
import com.torsatec.penblesdk.utils.RecordAuthManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Wi-Fi mode: join the pen's access point, serve the pen on port 8081, SayHello / handshake / ping / tips / close. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiAgentImplTest {
    /**
     * The same key goes to the agent, to connectWifi and to the pen's hello;
     * helloWithAnotherKeyFailsTheHandshake changes only the last.
     */
    private static final String KEY = "customer-key";
    /**
     * The agent's threads write to this list while the test thread polls it, hence a copy-on-write
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The same Network object is reported first available and then lost, so the agent sees one
     * network in both calls.
     */
    private final Network network = ShadowNetwork.newInstance(1);
    private final Context context = RuntimeEnvironment.getApplication();
    private LicenceServer licence;
    private WifiAgentImpl agent;

    @Before
    public void start() throws Exception {
        licence = LicenceServer.start();
        System.setProperty(RecordAuthManager.HOST_PROPERTY, licence.url());
        // Drops the shared RecordAuthManager before the agent is built, so no authorisation from
        // an earlier test carries over.
        ReflectionHelpers.setStaticField(RecordAuthManager.class, "instance", null);
        agent = new WifiAgentImpl(context, KEY);
        agent.setWifiListener(new WebSocketListener() {
            public void onWifiScanFinish() {}
            public void onWifiDisconnected() {}
            public void onHandshakeSuccess() { events.add("handshake"); }
            public void onClientDisconnect() {}
            public void onWifiConnected() { events.add("connected"); }
            // Session awaits this "battery charging level voltage" format after its ping.
            public void onBatteryInfoUpdate(boolean charging, int level, int voltage) { events.add("battery " + charging + " " + level + " " + voltage); }
            public void onWifiConnectFail(WifiConnectError error) { events.add("fail " + error.name()); }
            public void onWifiClose(WifiCloseRsp rsp) { events.add("close"); }
            public void onTips(TipsRsp tipsRsp) { events.add("tips " + tipsRsp); }
            public void onWifiStatusChange(WifiState oldState, WifiState newState) {}
        });
    }

    @After
    public void stop() {
        // The pen's access point goes away: the agent stops its server.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            cb.onLost(network);
        }
        // Dropped again so later tests do not find this test's authorised instance.
        ReflectionHelpers.setStaticField(RecordAuthManager.class, "instance", null);
        System.clearProperty(RecordAuthManager.HOST_PROPERTY);
        licence.stop();
    }

    /** The test begins behind the licence check: the state a successful customer check leaves. */
    private void authorise() {
        // Only the customer fields are set, unlike SdkState.authorise, which also sets the serial
        // fields.
        RecordAuthManager auth = RecordAuthManager.getInstance();
        ReflectionHelpers.setField(auth, "customerAuthorized", true);
        ReflectionHelpers.setField(auth, "customerAppKey", KEY);
    }

    /** Starts Wi-Fi mode; the system announces the pen's access point until the agent has joined it. */
    private void join() throws InterruptedException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("PEN-AP");
        // The reported connection names the same SSID that connectWifi is asked to join.
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        agent.connectWifi("PEN-AP", "pen-password", KEY, "sessiontoken", 0);
        // Every 20 ms until "connected" appears, onAvailable is fired at every callback registered
        // so far, including ones registered after an earlier pass; after 5 s the assertion fails.
        for (long end = System.nanoTime() + 5_000_000_000L; !events.contains("connected"); Thread.sleep(20)) {
            assertTrue("not joined", System.nanoTime() < end);
            for (ConnectivityManager.NetworkCallback cb : shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
                cb.onAvailable(network);
            }
        }
    }

    private void await(String event) throws InterruptedException {
        // Matches by prefix, so "fail" alone would match any failure; the failure message lists
        // the events seen so far.
        for (long end = System.nanoTime() + 5_000_000_000L; events.stream().noneMatch(e -> e.startsWith(event)); Thread.sleep(20)) {
            assertTrue("no " + event + " in " + events, System.nanoTime() < end);
        }
    }

    @Test
    public void session() throws Exception {
        authorise();
        join();
        WifiPen pen = WifiPen.connect(5000);
        pen.sayHello(KEY);
        // The reply carries the 12-character "sessiontoken" padded with four '0' characters to 16.
        assertTrue(pen.received.poll(5, TimeUnit.SECONDS).startsWith("1 {\"token\":\"sessiontoken0000\",\"stamp\":"));
        await("handshake");
        pen.ping(87, 3900, true);
        // The ping is answered with "3 {}", and its values must reach onBatteryInfoUpdate as
        // charging true, level 87 and voltage 3900.
        assertEquals("3 {}", pen.received.poll(5, TimeUnit.SECONDS));
        await("battery true 87 3900");
        pen.tips(2);
        await("tips TipsRsp{tips=2}");
        pen.wifiClose(0);
        await("close");
    }

    @Test
    public void joinWhileJoinedServesThePenAgain() throws Exception {
        authorise();
        join();
        WifiPen.connect(5000).sayHello(KEY);
        await("handshake");
        // Cleared so the second await needs a new handshake after the second join.
        events.clear();
        join();
        WifiPen.connect(5000).sayHello(KEY);
        await("handshake");
        // Joining again while already joined must not report any failure.
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("fail")));
    }

    @Test
    public void helloWithAnotherKeyFailsTheHandshake() throws Exception {
        authorise();
        join();
        WifiPen pen = WifiPen.connect(5000);
        pen.sayHello("another-key");
        await("fail CONNECT_BLE_FAILED_HANDSHAKE_FAIL");
        // After the failed handshake the pen receives nothing within 200 ms.
        assertNull(pen.received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void portInUse() throws Exception {
        authorise();
        // The socket holds port 8081 for the whole join and is closed by try-with-resources
        // afterwards.
        try (ServerSocket taken = new ServerSocket(8081)) {
            join();
            await("fail CONNECT_BLE_FAILED_SERVER_PORT_USED");
        }
    }

    @Test
    public void tntAgentRelaysWifiEventsToItsListeners() throws Exception {
        // SDK singletons are dropped so TntAgent.getInstance builds a new agent for this test;
        // they are dropped again at the end so later tests start without it.
        SdkState.reset();
        // A dynamic proxy implements the listener and logs every callback with its method name and
        // arguments.
        TntAgent.getInstance(context, KEY).addWifiListener((WebSocketListener) Proxy.newProxyInstance(
                WebSocketListener.class.getClassLoader(), new Class<?>[] {WebSocketListener.class},
                (proxy, method, args) -> events.add("relayed " + method.getName() + " " + Arrays.toString(args))));
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        // Idling the main looper delivers the broadcast to registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
        // ENABLING before and ENABLED after must be relayed as TURNING_ON then ON; Arrays.toString
        // prints the two arguments in brackets.
        await("relayed onWifiStatusChange [TURNING_ON, ON]");
        SdkState.reset();
    }

    @Test
    public void refusedLicenceStopsTheJoin() throws Exception {
        // With no authorise call, the check reaches the licence server, which refuses, so the join
        // stops with APP_KEY_NOT_MATCH.
        agent.connectWifi("PEN-AP", "pen-password", KEY, "sessiontoken", 0);
        await("fail CONNECT_BLE_FAILED_APP_KEY_NOT_MATCH");
    }
}
