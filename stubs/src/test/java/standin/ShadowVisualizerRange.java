// Stand-in for the device's audio effect library behind Visualizer's static capture range and rate, as a
// Robolectric shadow listed in robolectric.properties: Robolectric's own Visualizer shadow leaves these two
// natives unanswered (null and 0), so the recording detail screen (RecordFileActivity) could not start.
package standin;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowVisualizerRange extends ShadowVisualizer {

	/** The capture sizes a device's effect library offers: 128 to 1024 samples. */
	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] {128, 1024};
	}

	/** A device's highest capture rate, in millihertz. */
	@Implementation
	protected static int getMaxCaptureRate() {
		return 20000;
	}
}
