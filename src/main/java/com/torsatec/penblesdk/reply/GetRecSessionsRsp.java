/*
 * Collects a recording session list that can arrive over several replies of type 26. The
 * constructor reads the total count from the first reply, and parseSessions then appends each
 * reply's entries in order to the shared sessions list, which getSessions exposes.
 */
package com.torsatec.penblesdk.reply;

import com.torsatec.penblesdk.core.BleFile;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GetRecSessionsRsp extends BaseRsp {

    private int total;
    private ArrayList<BleFile> sessions;

    public GetRecSessionsRsp(byte[] reply) throws Exception {
        super(reply);
        // total sits at offset 7; bytes 3 to 6 are not read here.
        total = TntBleCommUtils.getInstance().readInt16(reply, 7);
        // total only sets the initial capacity; nothing stops the list from growing past it.
        sessions = new ArrayList<>(total);
    }

    @Override public int getType() {
        return 26;
    }

    public void parseSessions(final byte[] reply, int version) {
        int offset = 11;
        int index = TntBleCommUtils.getInstance().readInt16(reply, 9);
        // The index at offset 9 must equal the number of sessions collected so far, so a reply
        // that comes out of order, or that repeats entries already added, is dropped.
        if (index != sessions.size()) {
            return;
        }
        // Entries start at offset 11 and take 8 bytes (id and size) below version 2, or 9 bytes
        // with an asrStatus byte from version 2 on; a 38-byte reply at version 2 gives (38-11)/9 =
        // 3 entries, and any leftover bytes are ignored.
        int count = (reply.length - offset) / (version < 2 ? 8 : 9);
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            long id = TntBleCommUtils.getInstance().readInt32(reply, offset);
            offset += 4;
            long size = TntBleCommUtils.getInstance().readInt32(reply, offset);
            offset += 4;
            int asrStatus = 0;
            if (version >= 2) {
                asrStatus = TntBleCommUtils.getInstance().readInt8(reply, offset);
                offset++;
            }
            sessions.add(new BleFile(id, size, asrStatus));
        }
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<BleFile> getSessions() {
        return sessions;
    }

    @Override public String toString() {
        return String.format(Locale.getDefault(), "GetRecSessionsRsp{" +
                "totals=%d" +
                ", fileListSize=%d" +
                '}', total, sessions.size());
    }
}
