/*
 * Handles the device's reply to a finish command. The first reply shuts the loop's pool, so later
 * replies and further attempts are ignored. For this session, with no cancel, status 0 calls
 * onDone and other statuses go through reportError.
 */
package com.torsatec.penblesdk.utils;

import com.torsatec.penblesdk.ble.agent.PacketCallback;
import com.torsatec.penblesdk.reply.AppFotaPackFinishRsp;

class SendResultCallback implements PacketCallback {

    private final SendFinishLoop loop;

    SendResultCallback(SendFinishLoop loop) {
        this.loop = loop;
    }

    @Override
    public void onPacket(byte[] value) {
        if (!loop.executor.isShutdown()) {
            loop.executor.shutdown();
            SdkLogger.info("OtaPushHelper", "sendFinish executorService purge isResult");

            loop.resultReceived = true;
            AppFotaPackFinishRsp rsp = null;
            try {
                // A reply that fails to parse still ends the loop but reports nothing.
                rsp = new AppFotaPackFinishRsp(value);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (rsp != null && rsp.getUid() == loop.owner.sessionId && !loop.owner.interrupted && loop.owner.callback != null) {
                int status = rsp.getStatus();
                if (status == 0) {
                    loop.owner.callback.onDone();
                } else {
                    loop.owner.reportError(status);
                }
            }
        }
    }
}
