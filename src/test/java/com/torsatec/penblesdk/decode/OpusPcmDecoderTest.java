package com.torsatec.penblesdk.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torsatec.penblesdk.decode.impl.DecoderFactory;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 80-byte Opus frames (20 ms, 16 kHz mono) decode through the SDK's PCM decoder (opusJni: the Concentus shadow). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpusPcmDecoderTest {

    @Test
    public void frameDecodesTo320Samples() throws Exception {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(32000);
        encoder.setUseVBR(false);
        List<short[]> pcm = new ArrayList<>();
        OpusPcmDecoder<short[]> decoder = DecoderFactory.createOpusPcmDecoder();
        decoder.withDataCallback((data, position) -> pcm.add(data));
        short[] tone = new short[320];
        for (int frame = 0; frame < 3; frame++) {
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 320 + i) / 16000.0));
            }
            byte[] packet = new byte[80];
            assertEquals(80, encoder.encode(tone, 0, 320, packet, 0, packet.length));
            decoder.onData(packet, frame * 80L);
        }
        assertEquals(3, pcm.size());
        assertEquals(320, pcm.get(2).length);
        assertTrue(Arrays.stream(toInts(pcm.get(2))).anyMatch(s -> Math.abs(s) > 1000));
    }

    private static int[] toInts(short[] samples) {
        int[] ints = new int[samples.length];
        for (int i = 0; i < samples.length; i++) {
            ints[i] = samples[i];
        }
        return ints;
    }
}
