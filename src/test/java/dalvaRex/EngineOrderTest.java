/*
 * Tests engine-order mode by playing generated recordings through the app with prefs selecting
 * bandwidthChoice 3 at 1500 RPM and 3000 Hz, engine order 120. One test speeds up the timing bit
 * and checks the RPM, frequency, engine order, peak and last peak-list row follow. The other calls
 * updateEngineOrderFrequency directly to check its tolerance and clamping.
 */
package dalvaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineOrderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Engine-order mode at 1500 RPM on 3000 Hz, which is engine order 120. */
	BeamformingApp start(File bin) throws Exception {
		// The prefs file is written into the temporary folder before the app starts, so the run
		// reads these values.
		Files.write(new File(folder.getRoot(), "optinav_prefs.txt").toPath(),
				"optinav.bandwidthChoice=3\noptinav.rpm=1500\noptinav.frequency=3000\n".getBytes());
		BeamformingApp app = TestApp.start(folder.getRoot(), TestApp.fileOptions(bin));
		TestApp.waitForEnd(app);
		return app;
	}

	@Test
	public void mapStaysOnTheEngineOrderAsTheTimingBitSpeedsUp() throws Exception {
		double[] at = Recording.pointOf(44, 18);
		Recording.shaft = t -> 0.5 + 25 * t + 3.125 * t * t; // 1500 RPM rising to about 2080 RPM
		File bin;
		try {
			bin = Recording.write(folder.newFile("eo.bin"), 1.6, new double[] {120, 20000, at[0], at[1], at[2]});
		} finally {
			// The static shaft is cleared even if writing fails, so later recordings are not
			// affected by it.
			Recording.shaft = null;
		}
		BeamformingApp app = start(bin);

		assertEquals(2080, app.pulseRate, 40); // up from the 1500 of the settings
		// The centre frequency is 120 times revolutions per second, within freqTolerance.
		assertEquals(120 * app.pulseRate / 60, app.centerFrequency, app.freqTolerance);
		assertEquals(120, app.engineOrders[app.currentIndex], 3); // within the tolerance and the bin
		assertEquals(44, app.peakIndex % app.gridWidth, 1);
		assertEquals(18, app.peakIndex / app.gridWidth, 1);
		ij.text.TextPanel list = app.peakWindow.getTextPanel();
		String[] last = list.getLine(list.getLineCount() - 1).split("\t");
		assertEquals(app.pulseRate, Double.parseDouble(last[2]), 0.1);
		assertEquals(120, Double.parseDouble(last[3]), 3);
	}

	@Test
	public void frequencyMovesOnlyBeyondTheToleranceAndStaysInTheTable() throws Exception {
		BeamformingApp app = start(Recording.write(folder.newFile("still.bin"), 0.3, new double[] {3000, 20000, 0, 0, Recording.DISTANCE}));
		// With eoValue 1 the target frequency is pulseRate / 60.
		app.eoValue = 1;
		app.centerFrequency = app.freqs[80];
		// A marker: it stays 99 only if the steering vectors are not rebuilt.
		app.steeringVectors[0].re[0][0] = 99;
		// The target lies exactly freqTolerance above freqs[80], the edge that must not move the
		// band.
		app.pulseRate = 60 * (app.freqs[80] + app.freqTolerance);
		app.updateEngineOrderFrequency();
		assertEquals(app.freqs[80], app.centerFrequency, 0);
		assertEquals(99, app.steeringVectors[0].re[0][0], 0);
		// One more Hz passes the tolerance, so the frequency moves and the marker is overwritten.
		app.pulseRate = 60 * (app.freqs[80] + app.freqTolerance + 1);
		app.updateEngineOrderFrequency();
		assertEquals(app.freqs[80] + app.freqTolerance + 1, app.centerFrequency, 0);
		assertNotEquals(99, app.steeringVectors[0].re[0][0], 0);

		// An RPM far too high or negative clamps to the table's last or first entry, index
		// included.
		app.pulseRate = 1e9f;
		app.updateEngineOrderFrequency();
		assertEquals(app.freqs[app.freqCount - 1], app.centerFrequency, 0);
		assertEquals(app.freqCount - 1, app.currentIndex);
		app.pulseRate = -1000;
		app.updateEngineOrderFrequency();
		assertEquals(app.freqs[0], app.centerFrequency, 0);
		assertEquals(0, app.currentIndex);
	}
}
