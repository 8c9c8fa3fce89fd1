/*
 * Tests the data log and the right-click save on generated recordings. play writes a preferences
 * file that points the log directory at a fresh folder, starts playback and waits for the first
 * lines. stamp reads a column's time stamp out of the frame buffer, so lines of a run and of its
 * replay can be paired even when they sit at different ring positions. The tests log a whole run
 * with the log button and replay the file, save the display as PNG, and log from a right click
 * until the maximum log time.
 */
package dalvaRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File logs;

	/** Starts the program on a recording with the given log settings, once a few lines are shown. */
	BeamformingApp play(File bin, String... settings) throws Exception {
		logs = folder.newFolder("logs");
		Properties prefs = new Properties();
		prefs.setProperty("optinav.logDirectory", logs.getPath());
		// Settings come in key, value pairs after the log directory; a pair with the same key
		// replaces it.
		for (int i = 0; i < settings.length; i += 2)
			prefs.setProperty(settings[i], settings[i + 1]);
		try (OutputStream out = new FileOutputStream(new File(folder.getRoot(), "optinav_prefs.txt"))) {
			prefs.store(out, null);
		}
		BeamformingApp app = TestApp.start(folder.getRoot(), TestApp.fileOptions(bin));
		// Waits up to 30 s, 600 × 50 ms, for frame index 2, the third line.
		for (int i = 0; i < 600 && app.frameIndex < 2; i++)
			Thread.sleep(50);
		assertTrue("playback runs", app.frameIndex >= 2);
		return app;
	}

	/**
	 * Each column of frameBuffer spans lineStride ints. After its elementCount × blocksPerFrame ×
	 * blockSize samples come the stamp's high and low words, as in a file record.
	 */
	static long stamp(BeamformingApp app, int column) {
		int n = column * app.lineStride + app.elementCount * app.blocksPerFrame * app.blockSize;
		// The low word is masked to unsigned, since a negative int would otherwise fill the high
		// 32 bits with ones.
		return ((long) app.frameBuffer[n] << 32) | (app.frameBuffer[n + 1] & 0xffffffffL);
	}

	static void rightClick(BeamformingApp app) throws Exception {
		// A right-button press at (20, 20) marked as popup trigger, dispatched on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> app.displayCanvas.dispatchEvent(new MouseEvent(app.displayCanvas,
				MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 20, 20, 1, true, MouseEvent.BUTTON3)));
	}

	@Test
	public void theLogButtonLogsThePlayedLinesAndTheLogPlaysBackTheSame() throws Exception {
		double[] at = Recording.pointOf(20, 30);
		// without decay the last map is made from the last line alone
		BeamformingApp app = play(Recording.write(folder.newFile("tone.bin"), 1.5, new double[] {3000, 20000, at[0], at[1], at[2]}),
				"optinav.decayTime", "0");
		SwingUtilities.invokeAndWait(() -> app.logButton.doClick());
		assertEquals("Stop log", app.logButton.getText());
		TestApp.waitForEnd(app);
		SwingUtilities.invokeAndWait(() -> app.logButton.doClick());
		assertEquals("Log .bin data", app.logButton.getText());
		Map<Long, float[]> played = new HashMap<>();
		// Keyed by time stamp because the replay's lines land at other ring indexes; each column
		// is cloned so the stored values are kept apart from the app's array.
		for (int c = 0; c <= app.frameIndex; c++)
			played.put(stamp(app, c), app.spectrogram[c].clone());

		File[] logged = logs.listFiles();
		assertEquals(1, logged.length);
		// The name is eight digits, a dash, six digits and .bin.
		assertTrue(logged[0].getName().matches("\\d{8}-\\d{6}\\.bin"));
		BeamformingApp replay = TestApp.start(folder.getRoot(), TestApp.fileOptions(logged[0]));
		TestApp.waitForEnd(replay);
		assertEquals(app.lineStride, replay.lineStride);
		assertTrue(replay.frameIndex >= 5);
		// each record is one line as it was played; the first line replayed lacks the line before it
		for (int c = 0; c <= replay.frameIndex; c++) {
			float[] column = played.get(stamp(replay, c));
			assertTrue("time stamp of line " + c, column != null);
			if (c > 0) assertArrayEquals(column, replay.spectrogram[c], 0);
		}
		// Both runs end on the same line, so peak index and heat map must match to the last value.
		assertEquals(stamp(app, app.frameIndex), stamp(replay, replay.frameIndex));
		assertEquals(app.peakIndex, replay.peakIndex);
		assertArrayEquals(app.heatmapPixels, replay.heatmapPixels, 0);
	}

	@Test
	public void aRightClickSavesTheDisplayAsPngInTheLogDirectory() throws Exception {
		BeamformingApp app = play(Recording.write(folder.newFile("tone.bin"), 1.0, new double[] {4000, 20000, 0, 0, Recording.DISTANCE}));
		TestApp.waitForEnd(app);
		rightClick(app);
		File[] saved = logs.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("\\d{8}-\\d{6}\\.png"));
		int[] shown = (int[]) app.displayImage.getProcessor().getPixels(), png = (int[]) IJ.openImage(saved[0].getPath()).getProcessor().getPixels();
		assertEquals(shown.length, png.length);
		for (int i = 0; i < png.length; i++)
			assertEquals(shown[i] & 0xffffff, png[i] & 0xffffff);
		// With only the log directory set, the right click saves a picture and does not start
		// logging.
		assertFalse(app.logging);
	}

	@Test
	public void withRightClickChoiceOneARightClickLogsUntilMaxLogTime() throws Exception {
		BeamformingApp app = play(Recording.write(folder.newFile("tone.bin"), 1.5, new double[] {4000, 20000, 0, 0, Recording.DISTANCE}),
				"optinav.rightClickChoice", "1", "optinav.maxLogTime", "0.5");
		rightClick(app);
		assertEquals("Stop log", app.logButton.getText());
		TestApp.waitForEnd(app);
		assertEquals("Log .bin data", app.logButton.getText());
		assertFalse(app.logging);
		// 0.5 s at 9.77 lines per second: five lines, the sixth closes the file
		File[] logged = logs.listFiles();
		assertEquals(1, logged.length);
		try (DataInputStream in = new DataInputStream(new FileInputStream(logged[0]))) {
			// Two bytes of header length, the header itself, then five records of lineStride ints
			// at four bytes each.
			assertEquals(2 + in.readUnsignedShort() + 5L * 4 * app.lineStride, logged[0].length());
		}
	}
}
