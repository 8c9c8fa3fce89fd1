/*
 * Plays one two-tone recording several times with different preferences, special modes and ROIs,
 * and checks the outputs against numbers worked out from the tones. The class setup writes the
 * file and runs one plain play whose results several tests share. play gives each run its own
 * folder and preferences file, and can set a ROI once the display exists. The helpers read cells
 * of a list's last row by heading and look for a lamp colour in the annotation image. redrawWith
 * changes the ROI after the end and waits until the peak list is written again.
 */
package dalvaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij.text.TextPanel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A recording of two tones in the band around 4 kHz: A at the map's pixel (20, 24), B 12 dB lower
 * at (44, 24). The peak list, spectrum plot, integrals, microphone levels and lamps follow them.
 */
public class ResultsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * B's amplitude is a quarter of A's: 20 log10 4 = 12.04 dB lower.
	 */
	static final double A = 1.2e6, B = 3e5;
	/**
	 * Squares of 60 centred at (100, 120) and (220, 120), five times the map pixels of A and B.
	 */
	static final Roi AROUND_A = new Roi(70, 90, 60, 60), AROUND_B = new Roi(190, 90, 60, 60);
	static final int AMBER = 0xfcd116, GREEN = 0x00ff00;
	static File bin;
	static BeamformingApp plain;

	@BeforeClass
	public static void playWithoutRoi() throws Exception {
		double[] a = Recording.pointOf(20, 24), b = Recording.pointOf(44, 24);
		// 3906.25 and 4052.734375 Hz are bins 80 and 83, at 48.828125 Hz per bin.
		bin = Recording.write(folder.newFile("two.bin"), 1.5, new double[] {3906.25, A, a[0], a[1], a[2]},
				new double[] {4052.734375, B, b[0], b[1], b[2]});
		plain = play("optinav.showMicLevels=true\noptinav.showOASPL=true\noptinav.xMLw=150\noptinav.yMLw=160", "None", null);
		TestApp.waitForEnd(plain);
	}

	static BeamformingApp play(String prefs, String special, Roi roi) throws Exception {
		File home = folder.newFolder();
		Files.write(new File(home, "optinav_prefs.txt").toPath(), prefs.getBytes());
		BeamformingApp app = TestApp.start(home, TestApp.fileOptions(bin).replace("special=None", "special=" + special));
		if (roi != null) {
			while (app.displayImage == null) Thread.sleep(10);
			app.displayImage.setRoi((Roi) roi.clone());
		}
		return app;
	}

	/** dB of the mean square of a tone of amplitude a, as the program scales powers. */
	static double db(double... amplitudes) {
		double p = 0;
		for (double a : amplitudes) p += a * a / 2;
		// Example: db(A, B) sums 7.2e11 + 4.5e10 = 7.65e11, and −21.5 + 10 log10 of that ≈ 97.3
		// dB.
		return -21.5 + 10 * Math.log10(p);
	}

	static String[] columns(PeakListWindow w) {
		return w.getTextPanel().getColumnHeadings().split("\t");
	}

	static String[] lastRow(PeakListWindow w) {
		TextPanel t = w.getTextPanel();
		return t.getLine(t.getLineCount() - 1).split("\t");
	}

	static String text(PeakListWindow w, String heading) {
		return lastRow(w)[Arrays.asList(columns(w)).indexOf(heading)];
	}

	static double cell(PeakListWindow w, String heading) {
		return Double.parseDouble(text(w, heading));
	}

	static void assertRowsMatchHeader(PeakListWindow w) {
		TextPanel t = w.getTextPanel();
		assertTrue(t.getLineCount() > 0);
		for (int i = 0; i < t.getLineCount(); i++)
			assertEquals(t.getLine(i), columns(w).length, t.getLine(i).split("\t", -1).length);
	}

	static boolean shows(BeamformingApp app, int color) {
		ImageProcessor ip = app.annotationImage.getProcessor();
		for (int i = 0; i < ip.getPixelCount(); i++)
			if ((ip.get(i) & 0xffffff) == color) return true;
		return false;
	}

	/** Changes the display's ROI while stopped and waits for the line to be computed again. */
	static void redrawWith(BeamformingApp app, Roi roi) throws InterruptedException {
		String before = app.peakWindow.getTextPanel().getText();
		app.displayImage.setRoi(roi == null ? null : (Roi) roi.clone());
		// Allows up to 5 s for the peak list to change, then 300 ms for the other outputs to
		// follow.
		for (int i = 0; i < 100 && app.peakWindow.getTextPanel().getText().equals(before); i++)
			Thread.sleep(50);
		Thread.sleep(300);
	}

	@Test
	public void peakListHasARowPerFrameAtTheLouderSource() {
		PeakListWindow list = plain.peakWindow;
		assertRowsMatchHeader(list);
		TextPanel t = list.getTextPanel();
		assertTrue(t.getLineCount() >= 4);
		for (int i = 1; i < t.getLineCount(); i++)
			assertTrue(Double.parseDouble(t.getLine(i).split("\t")[0]) >= Double.parseDouble(t.getLine(i - 1).split("\t")[0]));
		assertTrue(cell(list, "Time_s") > 1.1);
		assertEquals(-0.24, cell(list, "x_m"), 0.03); // A, 12 map pixels of 0.02 m left of the centre
		assertEquals(0, cell(list, "y_m"), 0.03);
		// A lies 0.24 m off axis at 2 m, and atan(0.12) ≈ 6.8 degrees.
		assertEquals(6.8, cell(list, "Theta"), 1);
		assertEquals(cell(list, "Array Median dB"), cell(list, "Peak dB"), 1);
		assertEquals(cell(list, "Array Median dB"), cell(list, "Single Mic dB"), 3);
		assertTrue(lastRow(list)[columns(list).length - 1].startsWith("2023-11-1"));
	}

	@Test
	public void spectrumPlotShowsTheSelectedMicrophonesNewestLine() {
		assertSame(plain.plot, plain.plotWindow.getPlot());
		float[] x = plain.plot.getXValues(), y = plain.plot.getYValues();
		int peak = 0;
		for (int i = 0; i < y.length; i++)
			if (y[i] > y[peak]) peak = i;
		assertEquals(3906.25, x[peak], 0.01);
		assertEquals(y[80] - 12, y[83], 1.5); // B at bin 83
	}

	@Test
	public void microphoneLevelsAndTheOasplLampFollowTheSources() throws InterruptedException {
		PeakListWindow levels = plain.oasplWindow;
		assertRowsMatchHeader(levels);
		// The X server reports the window's first position after the move, so the move can show late.
		for (int i = 0; i < 100 && levels.getX() != 150; i++) Thread.sleep(20);
		assertEquals(150, levels.getX());
		assertEquals(160, levels.getY());
		String[] row = lastRow(levels);
		assertEquals(db(A, B), Double.parseDouble(row[0]), 0.5);
		assertEquals("", row[1].trim() + row[2].trim()); // no microphone ten times above or below
		for (int mic = 0; mic < 40; mic++)
			assertEquals(db(A, B), Double.parseDouble(row[3 + mic]), 1);
		// A-weighting adds about 1 dB at 4 kHz
		assertEquals(db(A, B) + 1, -21.5 + 10 * Math.log10(plain.dbaPower), 0.3);
		// db(A, B) ≈ 97.3 dB, the level the message names.
		assertTrue("97 dB lights the amber lamp", shows(plain, AMBER) && !shows(plain, GREEN));
	}

	@Test
	public void inCircularViewAPeakJustOutsideTheCircleLiesOnItsRim() throws Exception {
		BeamformingApp app = play("optinav.showHemiGrid=true", "None", null);
		TestApp.waitForEnd(app);
		int radius = Math.min(app.gridWidth, app.gridHeight) / 2;
		synchronized (app) { // the Solver's lock
			// Centre row, centre column plus radius plus 1: one grid pixel beyond the circle, to
			// the right.
			app.peakIndex = app.gridHeight / 2 * app.gridWidth + app.gridWidth / 2 + radius + 1;
			app.addResults();
		}
		assertEquals(90, cell(app.peakWindow, "Theta"), 0.01);
		assertEquals(90, cell(app.peakWindow, "Phi"), 0.01);
	}

	@Test
	public void roiGivesItsIntegralAndSteersTheAudio() throws Exception {
		BeamformingApp app = play("", "None", null);
		// Waits up to 5 s for playback to reach a time past zero before drawing the ROI.
		for (int i = 0; i < 100 && !(app.capturing && app.currentTime > 0); i++)
			Thread.sleep(50);
		app.displayImage.setRoi((Roi) AROUND_A.clone()); // drawn while playing
		TestApp.waitForEnd(app);
		PeakListWindow list = app.peakWindow;
		assertRowsMatchHeader(list);
		double median = cell(list, "Array Median dB");
		assertEquals(median, cell(list, "Integral dB"), 1);
		// A carries 7.2e11 of the 7.65e11 total power, about 94 %.
		assertTrue(cell(list, "Integral % of Median") > 80);
		float[] y = app.plot.getYValues(); // the audio, steered to A, keeps B far below (12 dB at one microphone)
		assertTrue(y[80] - y[83] > 20);

		redrawWith(app, AROUND_B); // drawn while stopped
		assertEquals(median - 12, cell(list, "Integral dB"), 1.5);
		// 10^(−12.04 / 10) ≈ 0.0625, so B's integral is about 6.3 % of the median.
		assertEquals(6.3, cell(list, "Integral % of Median"), 2);
	}

	@Test
	public void limitedToTheRoiTheMapShowsTheSourceInIt() throws Exception {
		BeamformingApp app = play("optinav.limitToRoi=true", "None", AROUND_B);
		TestApp.waitForEnd(app);
		PeakListWindow list = app.peakWindow;
		assertRowsMatchHeader(list);
		// B lies at +0.24 m, the mirror of A's −0.24 m.
		assertEquals(0.24, cell(list, "x_m"), 0.05);
		assertEquals(cell(list, "Integral dB"), cell(list, "Peak dB"), 1.5);
		assertEquals(cell(list, "Array Median dB") - 12, cell(list, "Peak dB"), 2);
	}

	// Thresholds 90 and 70 dB around the levels in B's ROI: the map's peak there (about 54 dB),
	// B's integral (about 83 dB) and, with no ROI, the array median (about 94 dB).
	static final String THRESHOLDS = "optinav.redThreshold=90\noptinav.greenThreshold=70\n";

	@Test
	public void stoplightComparesTheIntegralOrWithoutRoiTheMedian() throws Exception {
		BeamformingApp app = play(THRESHOLDS, "Stoplight", AROUND_B);
		TestApp.waitForEnd(app);
		PeakListWindow list = app.peakWindow;
		assertRowsMatchHeader(list);
		// B's integral lies between the green and red thresholds, hence yellow.
		assertEquals("yellow", text(list, "Stoplight"));
		assertEquals(app.median - 12, cell(list, "Integral dB"), 1.5);
		assertTrue(shows(app, AMBER) && !shows(app, GREEN));

		redrawWith(app, null);
		list = app.peakWindow;
		// Without a ROI, the median exceeds the red threshold.
		assertEquals("red", text(list, "Stoplight"));
		assertEquals(app.median, cell(list, "Integral dB"), 0.01);
		// Red lights neither the green nor the amber lamp.
		assertTrue(!shows(app, GREEN) && !shows(app, AMBER));
	}

	@Test
	public void stoplightWithoutIntegralThresholdComparesThePeak() throws Exception {
		BeamformingApp app = play(THRESHOLDS + "optinav.integralThreshold=false", "Stoplight", AROUND_B);
		TestApp.waitForEnd(app);
		// The map's peak in B's ROI falls under the green threshold.
		assertEquals("green", text(app.peakWindow, "Stoplight"));
		assertTrue(cell(app.peakWindow, "Peak dB") < 70);
		assertTrue(shows(app, GREEN) && !shows(app, AMBER));
	}

	@Test
	public void engineOrderModeAddsRpmAndOrderColumns() throws Exception {
		BeamformingApp app = play("optinav.bandwidthChoice=3", "None", null);
		TestApp.waitForEnd(app);
		// Bandwidth choice 3 puts the RPM and engine order columns between the frequency and the
		// peak.
		assertEquals(Arrays.asList("Time_s", "Freq", "RPM", "Engine Order", "Peak dB"),
				Arrays.asList(columns(app.peakWindow)).subList(0, 5));
		assertRowsMatchHeader(app.peakWindow);
	}
}
