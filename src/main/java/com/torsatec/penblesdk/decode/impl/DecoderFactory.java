package com.torsatec.penblesdk.decode.impl;

import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.decode.OpusDecoder;
import com.torsatec.penblesdk.decode.OpusPcmDecoder;

public class DecoderFactory {

    public static OpusDecoder createOpusDecoder() {
        return new OpusDecoderImpl();
    }

    public static OpusPcmDecoder<short[]> createOpusPcmDecoder() {
        // The default channel count is the decoder's, and the frame size is scaled from it.
        return new OpusPcmDecoderImpl(TntAgent.defaultChannelCount);
    }

}
