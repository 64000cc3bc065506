/*
 * Plays a generated PCM file through AudioPlayer on Robolectric and checks what reached the
 * AudioTrack. The file is 97,000 bytes, which at 16 kHz mono 16-bit (32,000 bytes a second) is
 * 3.03 s, counted as 3 whole seconds. A seek to 50% is expected to start playback at byte 48,000,
 * half of those 3 seconds, rather than at half the file's bytes (48,500).
 */
package obmetor.record.launcher.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import obmetor.record.launcher.base.QuietApplication;
import obmetor.record.launcher.bean.MeetingBean;

/** A 16 kHz mono PCM file: its length in seconds, and playback from a seek point to the end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QuietApplication.class)
public class AudioPlayerTest {

	@Test
	public void playsTheFileFromTheSeekPointToTheEnd() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[] pcm = new byte[96000 + 1000];
		for (int i = 0; i < pcm.length; i++) {
			// A varying byte pattern, so audio that starts at the wrong offset fails the array
			// comparison.
			pcm[i] = (byte) (i * 7);
		}
		File file = new File(context.getFilesDir(), "a.pcm");
		Files.write(file.toPath(), pcm);
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Robolectric hands every write to any AudioTrack to its registered listeners. The finally
		// block removes this one because the registration is static and would otherwise reach
		// later tests.
		ShadowAudioTrack.OnAudioDataWrittenListener tap = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(tap);
		final List<String> events = new ArrayList<>();
		try {
			MeetingBean meeting = new MeetingBean();
			meeting.setPath(file.getPath());
			AudioPlayer player = new AudioPlayer(context);
			player.setMeeting(meeting);
			player.setListener(new AudioPlayer.PlayListener() {
				@Override
				public void onPlayStart() {
					events.add("start");
				}

				@Override
				public void onError() {
					events.add("error");
				}

				@Override
				public void onFinish() {
					events.add("finish");
				}
			});
			assertEquals(3, player.getTotalSeconds());

			player.seekPercent(50);
			assertEquals(2, player.getCurrentSecond());
			// Called directly, so playback runs on the test thread and has ended before the
			// assertions.
			player.run();

			assertEquals(Arrays.asList("start", "finish"), events);
			assertArrayEquals(Arrays.copyOfRange(pcm, 48000, pcm.length), played.toByteArray());
			assertEquals(1, player.getCurrentSecond());
			assertEquals(AudioTrack.PLAYSTATE_STOPPED, player.getTrack().getPlayState());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(tap);
		}
	}
}
