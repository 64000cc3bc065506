/*
 * Drives the SDK end to end under Robolectric. Each test starts TntAgent, takes its BleAgent and
 * then scans, connects and runs one pen job against StandInPen, while LicenceServer answers the
 * SDK's HTTP calls. A proxy listener turns every DeviceCallback call into an entry in the events
 * queue, and await consumes entries until the wanted one arrives. Command replies and firmware
 * results land in results, and decoders' end codes land in endCodes. setUp and tearDown reset the
 * SDK state, the licence host property and the default channel count so that tests do not leak
 * into each other.
 */
package com.torsatec.penblesdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.torsatec.penblesdk.BleErrorCodes.ConnectBleError;
import com.torsatec.penblesdk.BleErrorCodes.OtaPushError;
import com.torsatec.penblesdk.api.BleAgent;
import com.torsatec.penblesdk.ble.agent.DeviceCallback;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.BleFile;
import com.torsatec.penblesdk.core.Callbacks.FileCallback;
import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.decode.OpusDecoder;
import com.torsatec.penblesdk.decode.OpusPcmDecoder;
import com.torsatec.penblesdk.decode.impl.DecoderFactory;
import com.torsatec.penblesdk.reply.AppFotaPushRsp;
import com.torsatec.penblesdk.reply.GetRecSessionsRsp;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;
import com.torsatec.penblesdk.reply.SyncFileTailRsp;
import com.torsatec.penblesdk.stubs.LicenceServer;
import com.torsatec.penblesdk.stubs.StandInPen;
import com.torsatec.penblesdk.utils.RecordAuthManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The SDK's pen jobs through TntAgent and its BleAgent, called as the app calls them, against the stand-in pen.
 * The licence server's stand-in refuses, so every test but the refusal's begins behind the licence check: the test
 * puts RecordAuthManager into its authorised state itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PenJobsTest {
    /**
     * APP_KEY is given both to TntAgent and to the authorisation, and BOX is the second argument
     * to every connectDevice call.
     */
    private static final String APP_KEY = "customer-key", BOX = "A1B2C3D4E5F6";
    /**
     * The session id under which the pen stores a live recording, and the base id for the
     * recordings the tests add.
     */
    private static final long SESSION = 1700000000L;
    /**
     * One entry per listener call: the method name, then its first argument or null when it has
     * none.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Replies to record, query and fetch commands, plus firmware results and the string "done"
     * from the file callbacks.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * End codes from the decoders; 0 marks a stream that ended normally.
     */
    private final BlockingQueue<Integer> endCodes = new LinkedBlockingQueue<>();
    private LicenceServer licence;
    private StandInPen pen;
    private BleAgent agent;

    @Before
    public void setUp() throws Exception {
        SdkState.reset();
        licence = LicenceServer.start();
        // Points the SDK's licence calls at the local server before any test starts the SDK.
        System.setProperty(RecordAuthManager.HOST_PROPERTY, licence.url());
        SdkState.bluetoothOn();
        pen = new StandInPen();
    }

    @After
    public void tearDown() {
        if (agent != null) {
            agent.close();
        }
        pen.close();
        TntAgent.defaultChannelCount = 1; // a stereo pen's handshake sets it for every later decoder
        // The server is stopped and the property cleared so the next test's setUp starts its own
        // server and sets a new host.
        licence.stop();
        System.clearProperty(RecordAuthManager.HOST_PROPERTY);
    }

    @Test
    public void scanFindsThePen() throws Exception {
        start(false);
        BleDevice device = scan();
        // The name, MAC, serial, model and protocol version all come from parsing the pen's
        // advertisement.
        assertTrue(device.getName().contains("录音笔"));
        assertEquals(StandInPen.MAC, device.getMac());
        assertEquals("0A1B2C3D", device.getSn());
        assertEquals("V0012", device.getModel());
        assertEquals(5, device.getProtocolVersion());
    }

    @Test
    @Config(shadows = ScanRefused.class)
    public void scanRefusedBySystemIsNotRunning() throws Exception {
        start(false);
        // The shadow below throws SecurityException from startScan, and setScanning must report
        // that as false rather than throw.
        assertFalse(agent.setScanning(true));
        assertFalse(agent.isScanning()); // the BLE layer's isScanning, so a later start may scan
    }

    /** The system refusing a scan, as it does without the scan permission. */
    @Implements(BluetoothLeScanner.class)
    public static class ScanRefused extends ShadowBluetoothLeScanner {
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            throw new SecurityException("Need android.permission.BLUETOOTH_SCAN permission");
        }
    }

    @Test
    public void connectsInOneStepWithTheBatteryLevel() throws Exception {
        connect();
        assertTrue(agent.isConnected());
        assertEquals(87, agent.getBatteryLevel());
        assertArrayEquals(new byte[] {1, 1, 0, 2, 0, 0, 0, 93, 0}, Arrays.copyOf(pen.received.get(0), 9)); // MTU, step 0
    }

    @Test
    public void connectsInTwoSteps() throws Exception {
        pen.twoStep = true;
        connect();
        assertEquals(87, agent.getBatteryLevel());
        assertEquals(1, pen.received.get(1)[8]); // step two follows the SSN
    }

    @Test
    public void refusedHandshakeFails() throws Exception {
        // A handshake status of 3 from the pen must surface as the user-refuse connect error.
        pen.handshakeStatus = 3;
        start(true);
        agent.connectDevice(scan(), BOX);
        assertEquals(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_FAIL_USER_REFUSE, await("onConnectFailed", null));
        assertFalse(agent.isConnected());
    }

    @Test
    public void refusedHandshakeWriteFailsOnce() throws Exception {
        pen.protocol = 2; // the handshake timer starts after step one
        pen.refuseWrites = true;
        start(true);
        agent.connectDevice(scan(), BOX);
        assertEquals(ConnectBleError.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL, await("onConnectFailed", null));
        // Idling the main looper for 31 seconds lets a pending handshake timer fire. The loop then
        // drains the remaining events, waiting up to one second for each, and a second
        // onConnectFailed fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        for (Object[] event; (event = events.poll(1, SECONDS)) != null; ) {
            assertFalse(Arrays.toString(event), event[0].equals("onConnectFailed"));
        }
    }

    @Test
    public void refusedLicenceEndsTheConnect() throws Exception {
        // Without start(true) the SDK asks the licence server, which refuses. The empty received
        // list then shows that nothing was written to the pen before the failure.
        start(false);
        agent.connectDevice(scan(), BOX);
        assertEquals(ConnectBleError.CONNECT_BLE_FAILED_APP_KEY_NOT_MATCH, await("onConnectFailed", null));
        assertTrue(pen.received.isEmpty());
    }

    @Test
    public void linkLostWithStatus133IsADisconnect() throws Exception {
        connect();
        // A drop with GATT status 133 must end as an ordinary disconnect, not as a connect
        // failure.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInPen.MAC))
                .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        await("onConnectionStateChanged", ConnectState.DISCONNECTED);
        assertFalse(agent.isConnected());
    }

    @Test
    public void statisticsArePulledAfterTimeSyncAndPosted() throws Exception {
        pen.statisticsPending = true;
        connect();
        // The statistics are read from the pen once connected and posted to the licence server;
        // the assertion checks serial and counter fields in the posted JSON.
        String posted = postedStatistics();
        assertTrue(posted, posted.contains("\"sn\":\"0A1B2C3D\"") && posted.contains("\"rtRecCnt\":7"));
    }

    @Test
    public void statisticsArePostedWithAsciiDigitsInAnyLocale() throws Exception {
        pen.statisticsPending = true;
        start(true);
        BleDevice device = scan();
        Locale.setDefault(new Locale("ar")); // String.format("%d", 7) gives Arabic-Indic "٧" here
        agent.connectDevice(device, BOX);
        String posted = postedStatistics();
        assertTrue(posted, posted.contains("\"ver\":1,\"rtcDay\":19700,") && posted.contains("\"rtRecCnt\":7,")
                && posted.contains("\"privacyStatus\":0,"));
    }

    @Test
    public void statisticsWithoutTheOptionalUserCounterArePosted() throws Exception {
        pen.statisticsPending = true;
        // With statisticsUserBlock set to 90 the pen's statistics come without the optional user
        // counter, as the test name says, and the fields around it must still be posted.
        pen.statisticsUserBlock = 90;
        connect();
        String posted = postedStatistics();
        assertTrue(posted, posted.contains("\"rtRecCnt\":7,") && posted.contains("\"privacyStatus\":0,"));
    }

    @Test
    public void liveRecordingDeliversPcmAndStops() throws Exception {
        // A two-channel pen, so the handshake sets TntAgent.defaultChannelCount, which tearDown
        // restores.
        pen.channels = 2;
        connect();
        BlockingQueue<short[]> pcm = new LinkedBlockingQueue<>();
        OpusPcmDecoder<short[]> decoder = DecoderFactory.createOpusPcmDecoder();
        // Decoded PCM frames go to pcm and the decoder's end code to endCodes.
        decoder.withDataCallback((samples, position) -> pcm.add(samples)).withCodeCallback(endCodes::add);
        agent.startRecord(ok -> { }, results::add, decoder);
        assertEquals(0, ((RecordStartRsp) results.poll(5, SECONDS)).getStatus());
        int loudest = 0;
        for (int frame = 0; frame < 5; frame++) {
            short[] samples = pcm.poll(5, SECONDS);
            assertEquals(640, samples.length); // 20 ms, two channels
            for (short s : samples) {
                loudest = Math.max(loudest, Math.abs(s));
            }
        }
        // A peak above 2000 shows the frames carry sound and are not silence.
        assertTrue(loudest > 2000);
        agent.stopRecord(ok -> { }, results::add);
        assertTrue(results.poll(5, SECONDS) instanceof RecordStopRsp);
        // Stopping the recording must end the decoder with code 0, and the pen must have stored
        // the session's audio.
        assertEquals(0, (int) endCodes.poll(5, SECONDS));
        assertTrue(pen.recordings.get(SESSION).length > 0);
    }

    @Test
    public void listsRecordingsInPages() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten recordings whose session ids are 60 apart, so the tenth has SESSION + 540.
            pen.addRecording(SESSION + 60 * i, 1 + i);
        }
        connect();
        agent.queryRecords(20000101, false, ok -> { }, results::add);
        // A single reply must hold all ten sessions.
        List<BleFile> files = ((GetRecSessionsRsp) results.poll(5, SECONDS)).getSessions();
        assertEquals(10, files.size());
        assertEquals(SESSION + 540, files.get(9).getSessionId());
        assertEquals(800, files.get(9).getFileSize());
    }

    @Test
    public void downloadSurvivesALostPacket() throws Exception {
        pen.addRecording(SESSION, 50);
        // The pen drops one packet of the transfer, and the download must still match the stored
        // recording byte for byte.
        pen.dropPacket = 3;
        connect();
        assertArrayEquals(pen.recordings.get(SESSION), download(SESSION));
        assertTrue(pen.received.stream().anyMatch(command -> command[0] == 1 && command[1] == 0x1E)); // stop transfer
    }

    @Test
    public void emptyRecordingDownloadEnds() throws Exception {
        // A zero-length recording must still end with code 0 and a tail reply.
        pen.recordings.put(SESSION, new byte[0]);
        connect();
        assertEquals(0, download(SESSION).length);
    }

    @Test
    public void firmwarePushEndsInDone() throws Exception {
        connect();
        byte[] image = new byte[1000];
        // A fixed seed makes the image the same on every run.
        new Random(7).nextBytes(image);
        agent.startOtaPush(firmware(image), "V0012", "V0013", fileCallback());
        assertEquals("done", results.poll(10, SECONDS));
        // The pen's received image must equal the file byte for byte before the post-restart
        // result is sent.
        assertArrayEquals(image, pen.firmware);
        pen.firmwareResult(0); // after the pen's restart
        assertEquals("V0013", ((AppFotaPushRsp) await("onFotaResult", null)).getVersionName());
    }

    @Test
    public void firmwareVersionRefusedByThePen() throws Exception {
        // The pen refuses the target version, so the push must end in the version mismatch error.
        pen.refusedVersion = "V0013";
        connect();
        agent.startOtaPush(firmware(new byte[1000]), "V0012", "V0013", fileCallback());
        assertEquals(OtaPushError.OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH, results.poll(10, SECONDS));
    }

    @Test
    public void firmwareWriteRefusedAtTheRangeEndFailsOnly() throws Exception {
        // The pen's range ends at byte 1000, the end of the image.
        pen.firmwareEnd = 1000;
        pen.refuseWritesAfter = 880; // the last chunk, 960 to 1000, is refused
        connect();
        agent.startOtaPush(firmware(new byte[1000]), "V0012", "V0013", new FileCallback() {
            public void onResult(OtaPushError error) { results.add(error); }
            // Progress is only recorded once it reaches 100, so the first result must be the send
            // failure, with no "100 %" or "done" before it.
            public void onProgress(double progress) { if (progress >= 100) results.add("100 %"); }
            public void onDone() { results.add("done"); }
        });
        // The refused chunk reports SEND_BLE_FAIL first, then the finish command is refused as
        // well; no other results are expected.
        assertEquals(OtaPushError.OTA_PUSH_ERROR_SEND_BLE_FAIL, results.poll(15, SECONDS));
        assertEquals(OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL, results.poll(5, SECONDS)); // its finish, refused
    }

    @Test
    public void firmwareRangeEndingBeforeItsStartFails() throws Exception {
        // The pen asks for a range that ends before it starts, as the test name says, and the push
        // must fail with DEVICE_UPGRADE_FAIL.
        pen.nextRange = new int[] {80, 500, 200};
        connect();
        agent.startOtaPush(firmware(new byte[1000]), "V0012", "V0013", fileCallback());
        assertEquals(OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL, results.poll(10, SECONDS));
    }

    @Test
    public void penEventsReachTheListener() throws Exception {
        connect();
        // Battery and record start or stop events raised on the pen must each reach the listener.
        pen.batteryChanged(50, false);
        assertEquals(50, (int) await("onBatteryLevel", null));
        pen.recordStartedOnPen();
        assertNotNull(await("onRecordStarted", null));
        pen.recordStoppedOnPen();
        assertNotNull(await("onRecordStopped", null));
    }

    /** The app's start: TntAgent on the main thread, its agent reporting to this test; authorised first if asked. */
    private void start(boolean authorised) throws Exception {
        if (authorised) {
            // Puts RecordAuthManager into its authorised state for this key and the pen's ssn, so
            // the refusing licence server is never needed for the check.
            SdkState.authorise(APP_KEY, pen.ssn);
        }
        TntAgent.getInstance(RuntimeEnvironment.getApplication(), APP_KEY);
        agent = TntAgent.getBleAgent();
        // A dynamic proxy records every DeviceCallback method without the test implementing each
        // one.
        agent.setListener((DeviceCallback) Proxy.newProxyInstance(DeviceCallback.class.getClassLoader(),
                new Class<?>[] {DeviceCallback.class}, (proxy, method, args) -> {
                    // Object methods are answered directly: equals by identity, hashCode 0 and
                    // toString "listener". The SDK can then compare or store the listener without
                    // those calls appearing as events.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? 0 : "listener";
                    }
                    // Methods without arguments get null args, so the second slot is null for
                    // them.
                    events.add(new Object[] {method.getName(), args == null ? null : args[0]});
                    return null;
                }));
    }

    private BleDevice scan() throws Exception {
        // Scanning must be running before the pen advertises, or onDeviceScanned would never come.
        assertTrue(agent.setScanning(true));
        pen.advertise();
        return await("onDeviceScanned", null);
    }

    private void connect() throws Exception {
        start(true);
        agent.connectDevice(scan(), BOX);
        // Other events before CONNECTED, such as a connecting state, are consumed and skipped.
        await("onConnectionStateChanged", ConnectState.CONNECTED);
    }

    /** A whole recording through fetchFile into the byte decoder, as the app's sync keeps it; ends with code and tail. */
    private byte[] download(long session) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Each chunk the byte decoder passes on is appended, so the result is the whole file in
        // arrival order.
        OpusDecoder sink = DecoderFactory.createOpusDecoder().withByteCallback((bytes, offset) -> file.writeBytes(bytes));
        sink.withCodeCallback(endCodes::add);
        agent.fetchFile(session, 0, 0, ok -> { }, head -> { }, results::add, sink);
        // The end code 0 comes first, then the tail reply. A missing end code or tail fails the
        // download.
        assertEquals(0, (int) endCodes.poll(10, SECONDS));
        assertTrue(results.poll(5, SECONDS) instanceof SyncFileTailRsp);
        return file.toByteArray();
    }

    /** What the SDK posts to the licence server's saveOperation, after the licence checks, if any. */
    private String postedStatistics() throws Exception {
        String call = "";
        // Calls before saveOperation, such as licence checks, are skipped. Each poll waits up to
        // 10 seconds, and a null means nothing more came, which fails the assertion.
        while (!call.startsWith("/recorder/device/saveOperation ")) {
            call = licence.requests.poll(10, SECONDS);
            assertNotNull(call);
        }
        // The call is URL-encoded, so it is decoded before the JSON fields are matched.
        return URLDecoder.decode(call, StandardCharsets.UTF_8.name());
    }

    private static String firmware(byte[] image) throws Exception {
        // Every call writes the same cache file, so each push reads only the image its test just
        // wrote.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "firmware.bin");
        Files.write(file.toPath(), image);
        return file.getPath();
    }

    private FileCallback fileCallback() {
        return new FileCallback() {
            public void onResult(OtaPushError error) { results.add(error); }
            public void onProgress(double progress) { }
            public void onDone() { results.add("done"); }
        };
    }

    @SuppressWarnings("unchecked")
    private <T> T await(String callback, Object value) throws InterruptedException {
        // Events that do not match are consumed and dropped. The wait only gives up after 10
        // seconds with no event at all, so a steady stream of other events keeps it polling.
        for (Object[] event; (event = events.poll(10, SECONDS)) != null; ) {
            // A null value matches any argument, so only the callback name is checked in that
            // case.
            if (event[0].equals(callback) && (value == null || value.equals(event[1]))) {
                return (T) event[1];
            }
        }
        throw new AssertionError("no " + callback + " " + (value == null ? "" : value));
    }
}
