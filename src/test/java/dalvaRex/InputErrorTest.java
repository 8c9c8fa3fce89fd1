/*
 * Tests how the app refuses bad input: a missing file, a file that is not a recording, a header it
 * cannot play, a skip past the end, and dialog values out of range. Each run starts through
 * TestApp with macro options, and the static helpers poll for windows or a rise in TestApp.exits
 * for up to 20 s.
 */
package dalvaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.Macro;
import ij.gui.GenericDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InputErrorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aMissingPathOpensTheBrowserAndCancellingItReportsTheFailure() throws Exception {
		int exits = TestApp.exits;
		BeamformingApp app = TestApp.start(folder.getRoot(), TestApp.fileOptions(new File(folder.getRoot(), "tpyo.bin")));
		// A missing path opens a file browser instead of failing at once.
		FileDialog browser = find(() -> visible(FileDialog.class));
		// The program's thread waits in the browser: from here its dialogs show instead of reading
		// the macro options, so the error can be read off the screen.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Run$_test")) Macro.setOptions(t, null);
		browser.dispose();
		GenericDialog error = find(() -> visible(GenericDialog.class));
		assertEquals("Error", error.getTitle());
		assertTrue(text(error).contains("Failed to open binary log file for input."));
		// Closing the error dialog lets the program end, which shows up as one more exit.
		error.dispatchEvent(new WindowEvent(error, WindowEvent.WINDOW_CLOSING));
		find(() -> TestApp.exits > exits ? true : null);
		// No control window was ever built.
		assertNull(app.controlFrame);
	}

	@Test
	public void unreadableHeadersAndSkipsPastTheEndAreRefused() throws Exception {
		File text = folder.newFile("notes.bin");
		java.nio.file.Files.write(text.toPath(), "not a recording".getBytes());
		File narrow = folder.newFile("narrow.bin");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(narrow))) {
			// A header as the app reads it, one writeUTF string with data.version present, but
			// with width 16 and no data after it.
			out.writeUTF("data.framesPerSecond=12.20703125\ndata.height=240\ndata.theBlockSize=1024\ndata.theSampleRate=50000\ndata.version=5.005\ndata.width=16\n");
		}
		for (File bin : new File[] {text, narrow}) {
			int exits = TestApp.exits;
			BeamformingApp app = TestApp.start(folder.getRoot(), TestApp.fileOptions(bin));
			// Each refused file ends the run with one more exit.
			find(() -> TestApp.exits > exits ? true : null);
			assertNull(bin.getName() + " starts nothing", app.controlFrame);
		}
		File shortOne = Recording.write(folder.newFile("short.bin"), 0.3, new double[] {4000, 20000, 0, 0, Recording.DISTANCE});
		int exits = TestApp.exits;
		// skip=5 on a 0.3 s recording asks to skip past its end.
		BeamformingApp app = TestApp.start(folder.getRoot(), TestApp.fileOptions(shortOne).replace("skip=0", "skip=5"));
		find(() -> TestApp.exits > exits ? true : null);
		assertFalse("no playback after a failed skip", app.capturing);
		// readIndex 0 shows no block reached the ring.
		assertEquals(0, app.readIndex);
	}

	@Test
	public void dialogValuesAreBroughtIntoRange() throws Exception {
		File shortOne = Recording.write(folder.newFile("short.bin"), 0.3, new double[] {4000, 20000, 0, 0, Recording.DISTANCE});
		BeamformingApp app = TestApp.start(folder.getRoot(), TestApp.fileOptions(shortOne)
				.replace("frames=10", "frames=200").replace("transform=1024", "transform=1000").replace("maximum=10", "maximum=40")
				.replace("buffer=10", "buffer=100").replace("skip=0", "skip=-2"));
		TestApp.waitForEnd(app);
		// maximum=40 is cut down to 25.
		assertEquals(25, app.maxSpectFreq, 0);
		// 98 frames per second at most, so 100 s of buffer are cut to 512 columns.
		assertEquals(512 / 98.0, app.secondsPerRing, 1e-9);
		assertTrue(app.columnCount <= 512);
		// 1000 is rounded up to 1024, then halved until a transform fits in a frame of 1/98 s.
		assertEquals(256, app.transformLength);
		// A negative skip is stored as 0.
		assertEquals(0, app.settings.get("optinav.inputSkipSeconds", -1.0), 0);

		File text = folder.newFile("notes.bin");
		// notes.bin is empty here, so this run fails to open, but the dialog values are already
		// brought into range and can be checked.
		int exits = TestApp.exits;
		BeamformingApp low = TestApp.start(folder.getRoot(), TestApp.fileOptions(text)
				.replace("frames=10", "frames=-5").replace("maximum=10", "maximum=1").replace("buffer=10", "buffer=NaN").replace("skip=0", "skip=NaN"));
		find(() -> TestApp.exits > exits ? true : null);
		// frames=-5 gives 9.8, maximum=1 gives 3, buffer=NaN gives 30 and skip=NaN is stored as 0.
		assertEquals(9.8, low.framesPerSecond, 0);
		assertEquals(3, low.maxSpectFreq, 0);
		assertEquals(30, low.secondsPerRing, 0);
		assertEquals(0, low.settings.get("optinav.inputSkipSeconds", -1.0), 0);
	}

	static <T extends Window> T visible(Class<T> type) {
		// Returns the first showing window of the type, or null when none is showing.
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing()) return type.cast(w);
		return null;
	}

	static <T> T find(Supplier<T> what) throws InterruptedException {
		// 400 tries 50 ms apart make the 20 s limit; a null from the supplier means not yet.
		for (int i = 0; i < 400; i++) {
			T found = what.get();
			if (found != null) return found;
			Thread.sleep(50);
		}
		throw new AssertionError("not seen in 20 s");
	}

	static String text(Container c) {
		StringBuilder s = new StringBuilder();
		// Walks the containers depth first, one line per Label; components of other kinds add
		// nothing.
		for (Component child : c.getComponents())
			s.append(child instanceof Label ? ((Label) child).getText() + "\n" : child instanceof Container ? text((Container) child) : "");
		return s.toString();
	}
}
