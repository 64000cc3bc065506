package com.torsatec.penblesdk.stubs;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the recording pen, the BLE device the SDK drives (shared notes, pen-protocol.md), on Robolectric's
 * Bluetooth shadows; a plain device, not a copy of the real one. It advertises a 录音笔 name with its manufacturer
 * data, offers the pen service 0x1910 (write 0x2BB0, notify 0x2BB1) and the battery service 0x180F, and answers every
 * command from its own thread once the write has been acknowledged: handshake in one or two steps, SSN, battery,
 * time sync, statistics, storage, record start / pause / stop with a live stream of real Opus frames (a 440 Hz tone,
 * Concentus, 16 kHz, 20 ms, 32 kbit/s CBR per channel), recordings listed in pages and sent as type-2 packets with
 * end packet and tail, stop of a transfer, and a firmware push. Its own events go out when a test calls for them.
 * Numbers are little-endian. PenGattShadow must be the BluetoothGatt shadow (robolectric.properties).
 */
public class StandInPen {
    public static final String MAC = "C0:FF:EE:00:00:01";
    static final UUID SERVICE = uuid(0x1910), WRITE = uuid(0x2BB0), NOTIFY = uuid(0x2BB1), BATTERY = uuid(0x180F),
            LEVEL = uuid(0x2A19), CCCD = uuid(0x2902);
    static final int PAYLOAD = 84; // data bytes per type-2 packet at MTU 93

    /* What the pen is and how it answers: set these before the step they change. */
    public volatile String name = "T1 录音笔", ssn = "SSN123";
    public volatile int company = 702, version = 12, protocol = 5, channels = 1, battery = 87;
    /** Length of the statistics' user block: 92 with the optional last counter, 90 without. */
    public volatile int statisticsUserBlock = 92;
    public volatile byte[] serial = {0x0A, 0x1B, 0x2C, 0x3D};
    /** Two-step handshake (SSN first, device info after step two), and statistics waiting after time sync. */
    public volatile boolean twoStep, statisticsPending;
    /** Handshake answer: 0 ok, 1 failed, 2 pen is recording, 3 user refused. */
    public volatile int handshakeStatus;
    /** Answer to record start: 0 recording, 1 storage full, 2 USB-disk mode. */
    public volatile int recordStatus;
    /** Index of one data packet the next transfer leaves out, -1 for none. */
    public volatile int dropPacket = -1;
    /** New firmware version the pen refuses (status 2, version mismatch), e.g. "V0013". */
    public volatile String refusedVersion;
    /** The link refuses every write to the pen: from the start, or once the firmware chunk at this offset came. */
    public volatile boolean refuseWrites;
    public volatile long refuseWritesAfter = -1;
    /** End of the firmware range the pen asks for (0: to the end of the file). */
    public volatile int firmwareEnd;
    /** {after, start, end}: once the firmware chunk at offset after came, the pen asks for the range start to end. */
    public volatile int[] nextRange;

    /** Recordings on the pen: session (start time, Unix s) to Opus bytes. */
    public final ConcurrentSkipListMap<Long, byte[]> recordings = new ConcurrentSkipListMap<>();
    /** Every packet the app wrote, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** The firmware image of the last push, as far as received. */
    public volatile byte[] firmware;

    private final ScheduledExecutorService thread =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "stand-in pen"));
    private final BluetoothDevice device = adapter().getRemoteDevice(MAC);
    private PenGattShadow link;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private boolean ssnSent;
    private int firmwareReceived, newVersion;
    private long firmwareCrc, liveSession, tone;
    private ByteArrayOutputStream live; // the recording in progress
    private Future<?> recorder, transfer;
    private OpusEncoder encoder;
    private int encoderChannels;

    public StandInPen() {
        shadowOf(device).setGattConnectionInterceptor(this::linked);
    }

    /** Shows the advert to every running scan. */
    public void advertise() {
        shadowOf(device).setName(name);
        byte[] n = name.getBytes(UTF_8), s = serial;
        ByteBuffer ad = le(64).put(new byte[] {2, 1, 6}).put((byte) (n.length + 1)).put((byte) 9).put(n)
                .put((byte) (s.length + 16)).put((byte) 0xFF).putShort((short) company)
                .put(new byte[] {4, 1, 2, 3, 4, 3, 'V'}).putShort((short) version).put((byte) s.length).put(s)
                .putShort((short) protocol).put((byte) 7);
        ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(ad.array(), ad.position()));
        ScanResult advert = new ScanResult(device, record, -50, 0);
        for (ScanCallback scan : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
    }

    /** Puts a recording of the given number of 20 ms frames on the pen. */
    public void addRecording(long session, int frames) throws Exception {
        thread.submit(() -> {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int i = 0; i < frames; i++) {
                file.writeBytes(frame());
            }
            recordings.put(session, file.toByteArray());
        }).get();
    }

    /* The pen's own events. */
    public void recordStartedOnPen() { thread.execute(() -> send(record())); }
    public void recordStoppedOnPen() { thread.execute(() -> send(stop())); }
    public void batteryChanged(int level, boolean charging) {
        thread.execute(() -> send(reply(9, (byte) (charging ? 1 : 0), (byte) (battery = level))));
    }
    public void storageLow() { thread.execute(() -> send(storage())); }
    public void switchedToWifi() { thread.execute(() -> send(reply(10, (byte) 1))); }
    /** After the restart that follows a push: 0 ok, else the failure (2 version, 3 flash, 4 size, ...). */
    public void firmwareResult(int status) {
        thread.execute(() -> send(reply(50, (int) firmwareCrc, (byte) status, (byte) 0, (byte) 'V', u24(version))));
    }

    public void close() {
        thread.shutdownNow();
    }

    private void linked(BluetoothGatt g) {
        BluetoothGattService pen = new BluetoothGattService(SERVICE, SERVICE_TYPE_PRIMARY);
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY, SERVICE_TYPE_PRIMARY);
        pen.addCharacteristic(new BluetoothGattCharacteristic(WRITE, PROPERTY_WRITE, PERMISSION_WRITE));
        BluetoothGattCharacteristic level = characteristic(batteryService, LEVEL, PROPERTY_READ | PROPERTY_NOTIFY);
        level.setValue(new byte[] {(byte) battery});
        gatt = g;
        notify = characteristic(pen, NOTIFY, PROPERTY_NOTIFY);
        ssnSent = false;
        link = Shadow.extract(g);
        link.addDiscoverableService(pen);
        link.addDiscoverableService(batteryService);
        link.allowCharacteristicNotification(notify);
        link.allowCharacteristicNotification(level);
        link.setWriteCharacteristicResult(refuseWrites ? 1 : 0);
        link.pen = this;
        // the link comes up after connectGatt has returned
        thread.schedule(() -> link.notifyConnection(MAC), 50, MILLISECONDS);
    }

    void written(byte[] packet) { // on the app's thread, before its write returns
        received.add(packet);
        long chunk = packet.length > 5 && packet[0] == 3 ? le(packet, 1, 4) : -2; // a firmware chunk's offset
        if (chunk == refuseWritesAfter) {
            link.setWriteCharacteristicResult(1);
        }
        if (nextRange != null && chunk == nextRange[0]) {
            send(reply(52, (int) firmwareCrc, nextRange[1], nextRange[2]));
        }
        if (!thread.isShutdown()) { // a closed pen hears nothing
            thread.execute(() -> answer(packet));
        }
    }

    private void answer(byte[] v) {
        if (v[0] == 3) { // firmware chunk: offset u32, length u8, data
            int length = v[5] & 0xFF;
            System.arraycopy(v, 6, firmware, (int) le(v, 1, 4), length);
            firmwareReceived += length;
            return;
        }
        long a = v.length >= 7 ? le(v, 3, 4) : 0; // the first u32 of the payload
        switch ((int) le(v, 1, 2)) {
        case 1: // handshake: device info, in two steps the SSN first
            if (twoStep && !ssnSent) {
                ssnSent = true;
                send(ssn());
            } else {
                send(reply(1, (byte) handshakeStatus, (short) protocol, (byte) 8, (byte) 0, (byte) channels, (byte) 0));
            }
            break;
        case 2: send(ssn()); break;
        case 4: send(reply(4, (int) a, (byte) 8, (byte) (statisticsPending ? 1 : 0))); break;
        case 6: send(storage()); break;
        case 9: send(reply(9, (byte) 0, (byte) battery)); break;
        case 20: send(record()); break;
        case 21: cancel(recorder); send(reply(21)); break;
        case 23: send(stop()); break;
        case 26: list(a); break;
        case 28: transfer(a, le(v, 7, 4), le(v, 11, 4)); break;
        case 30: cancel(transfer); send(reply(30)); break;
        case 50: firmwareStart(v, a); break;
        case 51: // finish: accepted when the push ended well and every byte came
            boolean done = v[7] == 0 && firmware != null && firmwareReceived == firmware.length;
            version = done ? newVersion : version;
            send(reply(51, (int) a, (byte) (done ? 0 : 1)));
            break;
        case 61: statistics(a); break;
        default: // command 5 and unknown ones get no answer
        }
    }

    private byte[] record() { // start or resume
        if (recordStatus != 0) {
            return reply(20, 0, 0, (byte) recordStatus);
        }
        if (live == null) {
            liveSession = recordings.isEmpty() ? 1700000000L : recordings.lastKey() + 60;
            live = new ByteArrayOutputStream();
        }
        cancel(recorder);
        recorder = thread.scheduleAtFixedRate(() -> live.writeBytes(frame()), 20, 20, MILLISECONDS);
        return reply(20, (int) liveSession, live.size(), (byte) 0);
    }

    private byte[] stop() {
        cancel(recorder);
        int size = live == null ? 0 : live.size();
        if (live != null) {
            recordings.put(liveSession, live.toByteArray());
            live = null;
        }
        return reply(23, (int) liveSession, (byte) 0, (byte) (size > 0 ? 1 : 0), size);
    }

    private void list(long token) {
        List<Map.Entry<Long, byte[]>> all = new ArrayList<>(recordings.entrySet());
        int first = 0;
        do {
            ByteBuffer page = le(90).put(reply(26, (int) token, (short) all.size(), (short) first));
            for (Map.Entry<Long, byte[]> e : all.subList(first, Math.min(first + 8, all.size()))) {
                page.putInt(e.getKey().intValue()).putInt(e.getValue().length);
                if (protocol >= 2) {
                    page.put((byte) 0);
                }
            }
            send(Arrays.copyOf(page.array(), page.position()));
            first += 8;
        } while (first < all.size());
    }

    /** Head, data from start to end (0: to the end; a live recording until it stops), end packet, tail. */
    private void transfer(long session, long start, long end) {
        cancel(transfer);
        boolean known = recordings.containsKey(session) || live != null && session == liveSession;
        send(reply(28, (int) session, (byte) (known ? 0 : 1)));
        if (!known) {
            return;
        }
        long[] at = {start, 0}; // next offset, data packets so far
        transfer = thread.scheduleAtFixedRate(() -> {
            boolean open = live != null && session == liveSession;
            byte[] file = open ? live.toByteArray() : recordings.get(session);
            long limit = end == 0 ? file.length : Math.min(end, file.length);
            if (at[0] < limit) {
                int n = (int) Math.min(PAYLOAD, limit - at[0]);
                if (at[1]++ == dropPacket) {
                    dropPacket = -1;
                } else {
                    send(le(6 + n).put((byte) 2).putInt((int) at[0]).put((byte) n).put(file, (int) at[0], n).array());
                }
                at[0] += n;
            } else if (!open) {
                cancel(transfer);
                send(new byte[] {2, -1, -1, -1, -1, 0, 0});
                send(reply(29, (int) session, (short) 0)); // crc left 0: the SDK does not check it
            }
        }, 2, 2, MILLISECONDS);
    }

    private void firmwareStart(byte[] v, long crc) {
        int at = v[7] == 0 ? 8 : 11; // the current version is one 00 byte or letter + u24
        String next = (char) v[at] + String.format(Locale.ROOT, "%04d", le(v, at + 1, 3));
        if (next.equals(refusedVersion)) {
            send(reply(50, (int) crc, (short) 2));
            return;
        }
        firmware = new byte[(int) le(v, at + 4, 4)];
        firmwareReceived = 0;
        firmwareCrc = crc;
        newVersion = (int) le(v, at + 1, 3);
        send(reply(52, (int) crc, 0, firmwareEnd));
    }

    private void statistics(long index) {
        if (index != 0 || !statisticsPending) {
            send(reply(61, 0, (byte) 0)); // no (more) statistics
            return;
        }
        ByteBuffer file = le(130).putShort((short) 1).putInt(19700).putShort((short) statisticsUserBlock)
                .putShort((short) 7).putShort((short) 2).putInt(600);
        file.position(8 + statisticsUserBlock);
        file.putShort((short) 28).put((byte) 0).put((byte) 1).put((byte) 8);
        for (int i = 0; i < 2; i++) {
            byte[] chunk = Arrays.copyOfRange(file.array(), 65 * i, 65 * i + 65);
            send(reply(61, 20240101, (byte) 2, (byte) i, (byte) chunk.length, chunk));
        }
    }

    private byte[] ssn() { // NUL-padded through byte 58, then the version
        return reply(2, Arrays.copyOf(ssn.getBytes(US_ASCII), 56), (byte) 'V', u24(version));
    }

    private byte[] storage() {
        return reply(6, 16L << 20, 8L << 30);
    }

    private byte[] frame() { // 20 ms of the tone, one Opus packet of 80 bytes per channel
        int ch = channels;
        short[] pcm = new short[320 * ch];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (tone + i / ch) / 16000));
        }
        tone += 320;
        try {
            if (encoder == null || encoderChannels != ch) {
                encoder = new OpusEncoder(16000, ch, OpusApplication.OPUS_APPLICATION_VOIP);
                encoder.setBitrate(32000 * ch);
                encoder.setUseVBR(false);
                encoderChannels = ch;
            }
            byte[] packet = new byte[1275];
            return Arrays.copyOf(packet, encoder.encode(pcm, 0, 320, packet, 0, packet.length));
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }


    private void send(byte[] packet) { // a notification on 0x2BB1, on the pen thread
        notify.setValue(packet);
        try {
            link.getGattCallback().onCharacteristicChanged(gatt, notify);
        } catch (RuntimeException e) { // Android's BluetoothGatt logs what a callback throws
            e.printStackTrace();
        }
    }

    private static void cancel(Future<?> task) {
        if (task != null) {
            task.cancel(false);
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties, PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, PERMISSION_READ | PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    static byte[] reply(int command, Object... fields) {
        ByteBuffer b = le(100).put((byte) 1).putShort((short) command);
        for (Object f : fields) {
            if (f instanceof Byte) {
                b.put((Byte) f);
            } else if (f instanceof Short) {
                b.putShort((Short) f);
            } else if (f instanceof Integer) {
                b.putInt((Integer) f);
            } else if (f instanceof Long) {
                b.putLong((Long) f);
            } else {
                b.put((byte[]) f);
            }
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] u24(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16)};
    }

    private static long le(byte[] b, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (b[offset + i] & 0xFF);
        }
        return value;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16));
    }
}
