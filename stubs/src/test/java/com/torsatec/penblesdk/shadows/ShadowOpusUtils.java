// Stand-in for the native library opusJni behind OpusUtils (createDecoder, decode,
// destroyDecoder), as a Robolectric shadow listed in robolectric.properties: each handle names a
// Concentus Opus decoder (pure Java), which decodes one packet into interleaved 16-bit samples.
package com.torsatec.penblesdk.shadows;

import com.torsatec.penblesdk.utils.OpusUtils;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(OpusUtils.class)
public class ShadowOpusUtils {
    private static final AtomicLong nextHandle = new AtomicLong();
    private static final Map<Long, OpusDecoder> decoders = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> channelCounts = new ConcurrentHashMap<>();

    /** Returns a handle >= 0, or -1 when Opus refuses the rate or channel count. */
    @Implementation
    protected long createDecoder(int sampleRate, int channel) {
        try {
            long handle = nextHandle.getAndIncrement();
            decoders.put(handle, new OpusDecoder(sampleRate, channel));
            channelCounts.put(handle, channel);
            return handle;
        } catch (OpusException e) {
            return -1;
        }
    }

    /** Returns the samples per channel written to out, or a negative value on failure. */
    @Implementation
    protected int decode(long decoder, byte[] in, short[] out) {
        OpusDecoder opus = decoders.get(decoder);
        if (opus == null) {
            return -1;
        }
        try {
            return opus.decode(in, 0, in.length, out, 0, out.length / channelCounts.get(decoder), false);
        } catch (OpusException e) {
            return -1;
        }
    }

    @Implementation
    protected void destroyDecoder(long decoder) {
        decoders.remove(decoder);
        channelCounts.remove(decoder);
    }
}
