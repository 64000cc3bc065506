/*
 * Handles the send status of one finish command: it clears the loop's sending flag so the wait
 * ends early, and reports a nonzero status as a command failure unless the push was cancelled.
 */
package com.torsatec.penblesdk.utils;

import com.torsatec.penblesdk.ble.agent.ByteCallback;
import com.torsatec.penblesdk.BleErrorCodes.OtaPushError;

class SendAckCallback implements ByteCallback {

    private final SendFinishLoop loop;

    SendAckCallback(SendFinishLoop loop) {
        this.loop = loop;
    }

    @Override
    public void onResult(byte[] value, int status) {
        loop.sending = false;
        if (status != 0) {
            if (!loop.owner.interrupted && loop.owner.callback != null) {
                loop.owner.callback.onResult(OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
            }
        }
    }
}
