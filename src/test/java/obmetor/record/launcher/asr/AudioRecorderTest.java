package obmetor.record.launcher.asr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The phone microphone's recorder: the gain it applies to each sample. */
public class AudioRecorderTest {

	@Test
	public void aGainPastTheSampleRangeHoldsLoudSamplesAtTheLimit() {
		AudioRecorder recorder = new AudioRecorder(null, "a.pcm", null, null, null);
		assertEquals(32767, recorder.applyGain((short) 30000, 1.5f));
		assertEquals(-32768, recorder.applyGain((short) -30000, 1.5f));
	}
}
