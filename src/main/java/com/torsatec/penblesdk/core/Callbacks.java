/*
 * Callback shapes for asynchronous pen calls: a yes/no outcome, a typed reply extending BaseRsp,
 * and an OTA push's error, progress and completion.
 */
package com.torsatec.penblesdk.core;

import com.torsatec.penblesdk.BleErrorCodes;
import com.torsatec.penblesdk.reply.BaseRsp;

public interface Callbacks {
    interface BoolCallback {
        void onSuccess(boolean success);
    }

    interface ResultCallback<R extends BaseRsp> {
        void onData(R result);
    }

    interface FileCallback {
        void onResult(BleErrorCodes.OtaPushError error);

        void onProgress(double progress);

        void onDone();
    }
}
