/*
 * Checks the frequency sweep, which steps through a band and plots a level for each frequency.
 * stoppedApp starts the program once for the whole class, plays a 2 s 3 kHz tone from one point
 * and stops it after a few frames. Each test then clicks the sweep button with macro options and
 * waits with waitWhile, first for sweepRunning to become true and then for it to become false.
 * Because the tests share that stopped program, a test that changes it has to undo the change. The
 * last test needs no playback: it runs FrequencySweepThread.run directly on a bare program to
 * check how the band limits are clamped.
 */
package dalvaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.WindowManager;
import ij.gui.Plot;
import ij.gui.PlotWindow;

import java.awt.Scrollbar;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

public class SweepTest {
	/**
	 * Shared by every test; stoppedApp is synchronized so that only one program is started.
	 */
	static BeamformingApp app;

	/** The program playing a 3 kHz tone, stopped after a few frames as the Stop button does. */
	static synchronized BeamformingApp stoppedApp() throws Exception {
		if (app != null) return app;
		File home = Files.createTempDirectory("sweep").toFile();
		double[] at = Recording.pointOf(20, 30);
		File bin = Recording.write(new File(home, "tone.bin"), 2.0, new double[] {3000, 1000000, at[0], at[1], at[2]});
		app = TestApp.start(home, TestApp.fileOptions(bin));
		// Waits up to 300 × 50 ms = 15 s for playback to reach its fourth frame.
		for (int i = 0; i < 300 && !(app.capturing && app.frameIndex >= 4); i++)
			Thread.sleep(50);
		app.stopButton.doClick();
		// Waits up to 5 s for capturing to clear after Stop.
		for (int i = 0; i < 100 && app.capturing; i++)
			Thread.sleep(50);
		assertTrue("the sweep button is enabled when playback stops", app.sweepButton.isEnabled());
		return app;
	}

	/**
	 * Polls up to 600 × 50 ms = 30 s while sweepRunning still equals running. It returns without
	 * failing on timeout, so the assertions that follow report a sweep that is stuck.
	 */
	static void waitWhile(BeamformingApp app, boolean running) throws InterruptedException {
		for (int i = 0; i < 600 && app.sweepRunning == running; i++)
			Thread.sleep(50);
	}

	@Test
	public void sweepPlotsThePeakOverFrequencyWithItsMaximumAtTheTone() throws Exception {
		BeamformingApp app = stoppedApp();
		TestApp.click(app.sweepButton, "lowest=2500 highest=3600 time=1 beamforming");
		waitWhile(app, false);
		waitWhile(app, true);
		assertEquals("fSweep", app.sweepButton.getText());
		assertTrue(app.showResults);
		// kept under the keys loadSettings reads
		assertEquals(3600, app.settings.get("optinav.fSweep2", 0.0), 0);
		assertTrue(app.settings.get("optinav.plotPeak", false) && !app.settings.get("optinav.plotMedian", true));

		Plot plot = ((PlotWindow) WindowManager.getImage("Beamformed Spectrum").getWindow()).getPlot();
		// Element 0 holds the x values (frequencies) and element 1 the y values of the first data
		// set.
		float[][] peak = plot.getDataObjectArrays(0);
		// 1/12-octave steps from 1 kHz (the default bandwidth choice): 2520 Hz to 3564 Hz
		assertEquals(7, peak[0].length);
		int max = 0;
		for (int i = 1; i < peak[1].length; i++)
			if (peak[1][i] > peak[1][max]) max = i;
		// The step nearest the 3 kHz tone is n = 19, at 2996.6 Hz.
		assertEquals(1000 * Math.pow(2, 19 / 12.0), peak[0][max], 0.1);
		// The maximum must rise more than 20 above both ends of the band.
		assertTrue(peak[1][max] > peak[1][0] + 20 && peak[1][max] > peak[1][6] + 20);
		assertTrue(plot.getDataObjectDesignations()[0].contains("Beamforming Peak"));
	}

	@Test
	public void theSweepButtonStopsARunningSweepWithoutAPlot() throws Exception {
		BeamformingApp app = stoppedApp();
		int plots = WindowManager.getImageCount();
		TestApp.click(app.sweepButton, "lowest=1000 highest=20000 time=1 array");
		waitWhile(app, false);
		// Waits up to 1 s for the button to show that it now stops the sweep.
		for (int i = 0; i < 100 && !app.sweepButton.getText().equals("Stop FS"); i++) // set just after sweepRunning
			Thread.sleep(10);
		assertEquals("Stop FS", app.sweepButton.getText());
		app.sweepButton.doClick();
		waitWhile(app, true);
		assertEquals("fSweep", app.sweepButton.getText());
		assertTrue(app.showResults);
		// A sweep from 1000 Hz that is still below 2000 Hz was stopped during its first steps.
		assertTrue("stopped after its first steps", app.centerFrequency < 2000);
		// No new image window means no plot was made.
		assertEquals(plots, WindowManager.getImageCount());
	}

	@Test
	public void aStepWhoseFrameIsDoneBeforeTheSweepWaitsForItStillEnds() throws Exception {
		BeamformingApp app = stoppedApp();
		JLabel shown = app.statusLabel;
		// The status is set between asking for a step's frame and waiting for it: a slow label
		// lets the frame be done first.
		app.statusLabel = new JLabel() {
			@Override
			public void setText(String text) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		};
		try {
			TestApp.click(app.sweepButton, "lowest=2500 highest=2800 time=1 beamforming");
			waitWhile(app, false);
			waitWhile(app, true);
			assertEquals("fSweep", app.sweepButton.getText());
		} finally {
			// Restored in finally, because the program is shared with the other tests.
			app.statusLabel = shown;
		}
	}

	@Test
	public void theBandStartsNoLowerThanOneFrequencyBinAndEndsNoLowerThanItStarts() {
		// Only the fields the sweep reads are set; numTimeFrames = 0 keeps it from playing any
		// frames.
		BeamformingApp app = new BeamformingApp();
		app.translator = new Translator(0);
		app.sweepButton = new JButton();
		app.positionScrollbar = new Scrollbar();
		app.sampleRate = 50000;
		app.transformLength = 1024;
		app.blockSize = 512;
		app.bandwidthChoice = 0;
		app.sweepLowHz = 10;
		app.sweepHighHz = 20;
		app.numTimeFrames = 0;
		new FrequencySweepThread(app).run();
		// The lowest bin is 50000 / 1024 ≈ 48.83 Hz, so both 10 Hz and 20 Hz are raised to it.
		assertEquals(50000 / 1024.0, app.sweepLowHz, 1e-9);
		assertEquals(50000 / 1024.0, app.sweepHighHz, 1e-9);
		app.sweepLowHz = 1000;
		app.sweepHighHz = 500;
		new FrequencySweepThread(app).run();
		// A top of 500 Hz below a bottom of 1000 Hz is raised to 1000 Hz.
		assertEquals(1000, app.sweepHighHz, 0);
	}
}
