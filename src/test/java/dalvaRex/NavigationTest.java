/*
 * Drives the playback controls of a running app and checks what it shows. The first test plays two
 * tones into a ring of ten columns, stops, restarts and changes the resolution. It then steps back
 * through the buffer with arrow keys, the position scrollbar and the frequency slider, and through
 * shows it checks that scrollbar, processed column, spectrogram box and drawn pixel agree. It also
 * checks that the audio mute follows the playback check box. The second test stops and starts ten
 * times and counts the blocks read. Conditions are polled with waitFor because the app updates on
 * its own threads.
 */
package dalvaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NavigationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final int NOISE_ROW = 150; // a spectrogram row with no tone, different in every column

	@Test
	public void keysScrollbarAndSliderStepTheMapThroughColumnsAndBins() throws Exception {
		double[] a = Recording.pointOf(44, 18), b = Recording.pointOf(20, 30);
		// Both tones sit exactly on bins of a 1024-point transform at 50 kHz, 48.83 Hz wide: 82 ×
		// 48.83 ≈ 4004 Hz at map pixel (44, 18) and 123 × 48.83 ≈ 6006 Hz at (20, 30).
		File bin = Recording.write(folder.newFile("two.bin"), 1.5, new double[] {82 * 50000.0 / 1024, 20000, a[0], a[1], a[2]},
				new double[] {123 * 50000.0 / 1024, 20000, b[0], b[1], b[2]});
		// A 1 s buffer of 10 columns: the recording wraps the ring.
		BeamformingApp app = TestApp.start(folder.getRoot(), TestApp.fileOptions(bin).replace("buffer=10", "buffer=1"));
		waitFor("playback starts", () -> app.capturing && app.frameIndex > 0);
		EventQueue.invokeAndWait(() -> app.stopButton.doClick());
		waitFor("stop takes effect", () -> !app.capturing);
		int stoppedAt = app.readIndex;
		Thread.sleep(300);
		assertEquals("stop halts playback", stoppedAt, app.readIndex);
		assertTrue(app.startButton.isEnabled() && !app.stopButton.isEnabled() && app.sweepButton.isEnabled());
		EventQueue.invokeAndWait(() -> app.startButton.doClick());
		waitFor("playback goes on", () -> app.capturing && app.readIndex != stoppedAt);
		EventQueue.invokeAndWait(() -> app.resolutionComboBox.setSelectedIndex(0));
		int changedAt = app.frameIndex;
		// Adding columnCount before the modulo counts steps across the ring's wrap: with 10
		// columns, from 8 to 1 gives (1 − 8 + 10) % 10 = 3.
		waitFor("lines go on after the resolution changed", () -> (app.frameIndex - changedAt + app.columnCount) % app.columnCount >= 3);
		// Index 0 gives 32 columns, half the 64 that pointOf assumes.
		assertEquals(32, app.gridWidth);
		TestApp.waitForEnd(app);

		int last = app.frameIndex, position = app.positionScrollbar.getValue();
		assertEquals("a second key at once steps on from here", position - 1, key(app, app.canvas, KeyEvent.VK_LEFT));
		// The column one before the last, wrapping: last 0 with 10 columns gives 9.
		shows(app, position - 1, (last + app.columnCount - 1) % app.columnCount);
		adjust(app.positionScrollbar, position - 2);
		shows(app, position - 2, (last + app.columnCount - 2) % app.columnCount);

		adjust(app.frequencySlider, 123);
		// Tone b at (20, 30) of the 64 × 48 grid falls on (10, 15) of the 32-wide grid, so 15 × 32
		// + 10.
		waitFor("map at 6 kHz", () -> app.peakIndex == 15 * 32 + 10);
		assertEquals(app.freqs[123], app.centerFrequency, 0);
		waitFor("box on 6 kHz", () -> {
			Rectangle box = box(app);
			// Spectrogram rows run top down with bin 0 at the bottom, shifted by originY.
			int y = app.rowCount - 123 - 1 + app.originY;
			return box != null && box.y <= y && y < box.y + box.height;
		});
		key(app, app.displayCanvas, KeyEvent.VK_DOWN);
		assertEquals(122, app.currentIndex);
		assertEquals(122, app.frequencySlider.getValue());
		assertTrue(app.bandEdges[0] <= 122 && 122 <= app.bandEdges[1]);
		shows(app, position - 2, (last + app.columnCount - 2) % app.columnCount);

		assertTrue("starts muted", app.playbackCheckBox.isSelected() && app.muteControl.getValue());
		EventQueue.invokeAndWait(() -> app.playbackCheckBox.doClick());
		assertFalse(app.muteControl.getValue());
		assertEquals(position - 1, key(app, app.plotCanvas, KeyEvent.VK_RIGHT));
		assertFalse("the replay plays with the box cleared", app.muteControl.getValue());
		shows(app, position - 1, (last + app.columnCount - 1) % app.columnCount);
		EventQueue.invokeAndWait(() -> app.playbackCheckBox.doClick());
		key(app, app.plotCanvas, KeyEvent.VK_LEFT);
		assertTrue("and is muted with it checked", app.muteControl.getValue());
		shows(app, position - 2, (last + app.columnCount - 2) % app.columnCount);

		EventQueue.invokeAndWait(() -> app.startButton.doClick());
		waitFor("start at the end of the file stops again", () -> !app.pendingResume && !app.capturing && app.startButton.isEnabled());
		assertFalse(app.stopButton.isEnabled());
		assertFalse(app.sweepButton.isEnabled());
	}

	@Test
	public void stopAndStartDuringPlaybackKeepEveryBlockOfTheFile() throws Exception {
		double[] at = Recording.pointOf(20, 30);
		File bin = Recording.write(folder.newFile("stops.bin"), 3.0, new double[] {3000, 20000, at[0], at[1], at[2]});
		BeamformingApp app = TestApp.start(folder.getRoot(), TestApp.fileOptions(bin));
		for (int i = 0; i < 10; i++) {
			waitFor("playing", () -> app.capturing && app.stopButton.isEnabled());
			EventQueue.invokeAndWait(() -> app.stopButton.doClick());
			waitFor("stopped", () -> !app.capturing && app.startButton.isEnabled());
			EventQueue.invokeAndWait(() -> app.startButton.doClick());
		}
		TestApp.waitForEnd(app);
		int record = Recording.BLOCK * Recording.BLOCKS;
		// The file holds (int) (3.0 × 50000 / 4096) = 36 whole records of 4096 samples; all of
		// them, counted in blocks of blockSize, must have been read.
		assertEquals("no block is lost", (int) (3.0 * Recording.SAMPLE_RATE / record) * record / app.blockSize, app.readIndex);
	}

	/** The position, the column processed, the spectrogram's box and the column drawn under it agree. */
	static void shows(BeamformingApp app, int position, int column) throws InterruptedException {
		waitFor("position " + position + " shows column " + column, () -> {
			Rectangle box = box(app);
			if (box == null) return false;
			// The box's right edge, less the left margin, is the column it marks.
			int x = box.x + box.width - 1 - app.leftMargin;
			// The expected dB for the noise row, computed in float: the 1e-99 keeps the log finite
			// at zero power, and −99 is the floor.
			float dB = (float) Math.max(-99, (float) (app.calibrationOffset + app.logScale * (float) Math.log(app.spectrogram[column][NOISE_ROW] + 1e-99)));
			// Because the noise row differs in every column, a match within 1e-3 proves the drawn
			// column is the one processed.
			return app.positionScrollbar.getValue() == position && app.frameIndex == column && x == position
					&& Math.abs(app.logImage[x + app.columnCount * (app.rowCount - NOISE_ROW - 1)] - dB) < 1e-3;
		});
	}

	static Rectangle box(BeamformingApp app) {
		return app.spectrogramImage.getRoi() == null ? null : app.spectrogramImage.getRoi().getBounds();
	}

	/** Presses a key; returns the position shown at once, while the replay has yet to run. */
	static int key(BeamformingApp app, Component on, int code) throws Exception {
		// Reading the scrollbar in the same event-thread task as the key press catches the
		// position before the replay changes anything else.
		int[] position = new int[1];
		EventQueue.invokeAndWait(() -> {
			on.dispatchEvent(new KeyEvent(on, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
			position[0] = app.positionScrollbar.getValue();
		});
		return position[0];
	}

	/** Moves a scrollbar as a user does, which reports to its listeners. */
	static void adjust(Scrollbar bar, int value) throws Exception {
		// Scrollbar.setValue does not notify listeners, so each listener is called with a TRACK
		// event, as a drag would.
		EventQueue.invokeAndWait(() -> {
			bar.setValue(value);
			for (AdjustmentListener l : bar.getAdjustmentListeners())
				l.adjustmentValueChanged(new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
		});
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 20 s, then tests once more so a failure reports the message.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(what, condition.getAsBoolean());
	}
}
