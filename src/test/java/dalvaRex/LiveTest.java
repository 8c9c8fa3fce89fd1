/*
 * Runs the program against a connected array, as the two system properties set at the start
 * describe, and works through its licence prompt. The start options give a wrong key through the
 * macro. The test then clears the macro options of the thread inside checkLicense, types a second
 * wrong key, confirms it and finds the prompt again, and cancels. It then waits for the app to
 * exit and checks the log, the camera warm-up and what went into the preferences file.
 */
package dalvaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.Macro;
import ij.gui.GenericDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void connectedArrayStopsAtTheLicenceKeyWhichRefusesAWrongKeyUntilCancelled() throws Exception {
		// Both properties are cleared in the finally block, so later tests in the same JVM do not
		// see a connected array.
		System.setProperty("ccm.standin.connected", "true");
		System.setProperty("ccm.standin.serial", "SN-TEST-8");
		try {
			int exits = TestApp.exits;
			BeamformingApp app = TestApp.start(folder.getRoot(), "language=English magnification_of=100 acme=WRONG-1 data=[Connected array] frames=10 transform=1024 maximum=10 buffer=10 special=None show");
			// The macro answers the licence prompt with the same wrong key again and again; from the
			// next prompt on, the dialogs are real.
			Thread run = null;
			// Polls every 100 ms, for up to 30 s, for the thread whose stack is inside
			// checkLicense, since the macro options to clear belong to that thread.
			for (int i = 0; i < 300 && run == null; i++) {
				Thread.sleep(100);
				for (Thread thread : Thread.getAllStackTraces().keySet())
					for (StackTraceElement caller : thread.getStackTrace())
						if (caller.getMethodName().equals("checkLicense")) run = thread;
			}
			Macro.setOptions(run, null);

			GenericDialog prompt = licencePrompt(null);
			assertTrue(textsOf(prompt).contains("SN-TEST-8"));
			((TextField) prompt.getStringFields().get(0)).setText("WRONG-2");
			press(prompt, 0);
			// Passing the first prompt makes the search skip it, so this finds the prompt shown
			// anew after the refusal, which must still hold the key just typed.
			GenericDialog again = licencePrompt(prompt);
			assertEquals("WRONG-2", ((TextField) again.getStringFields().get(0)).getText());
			press(again, 1);
			// Waits up to 10 s for the exit counter to rise by exactly one.
			for (int i = 0; i < 100 && TestApp.exits == exits; i++)
				Thread.sleep(100);
			assertEquals(exits + 1, TestApp.exits);

			assertTrue("the camera warmed up before the licence check", app.cameraWarmedUp);
			String log = app.logWindow.getTextPanel().getText();
			for (String step : new String[] {"Trying 51200", "Trying 50000", "Controller serial number = SN-TEST-8", "Checking license key"})
				assertTrue(step, log.contains(step));
			assertFalse(log.contains("License key checked"));
			String prefs = new String(Files.readAllBytes(new File(folder.getRoot(), "optinav_prefs.txt").toPath()));
			assertTrue(prefs.contains("optinav.ccmFirmwareMajorVersionNumber="));
			// The refused key is still saved.
			assertTrue(prefs.contains("optinav.licenseKey=WRONG-2"));
		} finally {
			System.clearProperty("ccm.standin.connected");
			System.clearProperty("ccm.standin.serial");
		}
	}

	/**
	 * Returns the first showing GenericDialog whose title starts with License and which is not
	 * previous, polling every 100 ms for up to 10 s.
	 */
	private static GenericDialog licencePrompt(GenericDialog previous) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof GenericDialog && window != previous && window.isShowing()
						&& ((GenericDialog) window).getTitle().startsWith("License"))
					return (GenericDialog) window;
			Thread.sleep(100);
		}
		throw new AssertionError("no licence prompt");
	}

	/**
	 * Collects the text of every Label, one per line, and descends into nested containers; other
	 * components add nothing.
	 */
	private static String textsOf(Container container) {
		String texts = "";
		for (Component component : container.getComponents())
			texts += component instanceof Label ? ((Label) component).getText() + "\n"
					: component instanceof Container ? textsOf((Container) component) : "";
		return texts;
	}

	/**
	 * Runs the dialog's action for the given button on the event thread and waits for it, as a
	 * click would; index 1 is the second button.
	 */
	private static void press(GenericDialog dialog, int button) throws Exception {
		EventQueue.invokeAndWait(() -> dialog.actionPerformed(new ActionEvent(dialog.getButtons()[button], ActionEvent.ACTION_PERFORMED, "")));
	}
}
