/*
 * Checks the SDK's Opus-to-PCM decoder by encoding a 440 Hz sine tone with the Concentus encoder
 * and passing the packets to a decoder from DecoderFactory. The decoder's data callback hands back
 * PCM arrays, which the tests collect. One test feeds whole frames, one per call. The other feeds
 * the same two frames once as a single buffer and once cut across frame borders, and requires the
 * same samples from both.
 */
package com.torsatec.penblesdk.decode;

import static org.junit.Assert.assertArrayEquals;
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
        // At 16 kHz a 20 ms frame is 16000 × 0.02 = 320 samples, the count passed to every encode
        // call below.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        // With constant bitrate at 32000 bit/s, each 20 ms packet is 32000 × 0.02 / 8 = 80 bytes,
        // the size the assert on encode's return value demands.
        encoder.setBitrate(32000);
        encoder.setUseVBR(false);
        List<short[]> pcm = new ArrayList<>();
        OpusPcmDecoder<short[]> decoder = DecoderFactory.createOpusPcmDecoder();
        decoder.withDataCallback((data, position) -> pcm.add(data));
        short[] tone = new short[320];
        for (int frame = 0; frame < 3; frame++) {
            for (int i = 0; i < tone.length; i++) {
                // The phase index frame * 320 + i carries on across frames, so the three frames
                // form one continuous tone at amplitude 8000.
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 320 + i) / 16000.0));
            }
            byte[] packet = new byte[80];
            assertEquals(80, encoder.encode(tone, 0, 320, packet, 0, packet.length));
            // Each packet is passed with its byte offset as position: 0, 80 and 160.
            decoder.onData(packet, frame * 80L);
        }
        // There must be one callback per 80-byte packet, each with 320 samples.
        assertEquals(3, pcm.size());
        assertEquals(320, pcm.get(2).length);
        // A sample in the last frame above 1000 in magnitude shows the decoder produced sound
        // rather than silence.
        assertTrue(Arrays.stream(toInts(pcm.get(2))).anyMatch(s -> Math.abs(s) > 1000));
    }

    @Test
    public void framesSplitAcrossChunksDecodeWhole() throws Exception {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(32000);
        encoder.setUseVBR(false);
        short[] tone = new short[640];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        }
        byte[] frames = new byte[160];
        // Both frames go into one 160-byte buffer, the second at offset 80; encode's return values
        // are not checked here.
        encoder.encode(tone, 0, 320, frames, 0, 80);
        encoder.encode(tone, 320, 320, frames, 80, 80);
        List<short[]> whole = new ArrayList<>(), split = new ArrayList<>();
        // The reference case passes both frames in a single onData call; the final assert expects
        // them to arrive as one 640-sample array.
        DecoderFactory.createOpusPcmDecoder().withDataCallback((data, position) -> whole.add(data)).onData(frames, 0);
        OpusPcmDecoder<short[]> decoder = DecoderFactory.createOpusPcmDecoder();
        decoder.withDataCallback((data, position) -> split.add(data));
        // Chunk 0–40 completes no frame. Chunk 40–120 completes frame one and leaves half of frame
        // two pending. Chunk 120–160 completes frame two, hence exactly two callbacks.
        for (int[] chunk : new int[][] {{0, 40}, {40, 120}, {120, 160}}) { // half a frame, then a frame's length
            decoder.onData(Arrays.copyOfRange(frames, chunk[0], chunk[1]), chunk[0]);
        }
        assertEquals(2, split.size());
        // copyOf pads frame one's 320 samples with zeros to 640, and the copy fills the second
        // half; arraycopy throws if frame two has fewer than 320 samples.
        short[] joined = Arrays.copyOf(split.get(0), 640);
        System.arraycopy(split.get(1), 0, joined, 320, 320);
        assertArrayEquals(whole.get(0), joined);
    }

    /**
     * Arrays.stream has no short[] overload, so samples are widened to int before the anyMatch
     * check.
     */
    private static int[] toInts(short[] samples) {
        int[] ints = new int[samples.length];
        for (int i = 0; i < samples.length; i++) {
            ints[i] = samples[i];
        }
        return ints;
    }
}
