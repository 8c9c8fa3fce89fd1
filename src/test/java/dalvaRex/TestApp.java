package dalvaRex;

import static org.junit.Assert.assertTrue;

import ij.Macro;

import java.io.File;

import javax.swing.JButton;

/**
 * Starts the program as main does, on a thread whose dialogs are answered by ImageJ macro
 * options, and keeps the program's System.exit from ending the tests: such an exit is counted
 * and ends only the thread that called it.
 */
class TestApp {
	static volatile int exits = 0;

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement caller : Thread.currentThread().getStackTrace()) {
					if (caller.getClassName().startsWith("dalvaRex.") && !caller.getClassName().startsWith("dalvaRex.TestApp")) {
						exits++;
						throw new SecurityException("exit " + status);
					}
				}
			}
		});
	}

	static BeamformingApp start(File home, String options) {
		return start(home, options, new BeamformingApp());
	}

	static BeamformingApp start(File home, String options, BeamformingApp app) {
		System.setProperty("user.home", home.getPath());
		Thread thread = new Thread(() -> {
			Macro.setOptions(options);
			app.run();
		}, "Run$_test");
		thread.setDaemon(true);
		thread.start();
		return app;
	}

	/** Clicks a button on a thread whose ImageJ macro options answer the dialog it opens. */
	static void click(JButton button, String options) throws InterruptedException {
		Thread thread = new Thread(() -> {
			Macro.setOptions(options);
			button.doClick();
		}, "Run$_click");
		thread.start();
		thread.join();
	}

	static String fileOptions(File bin) {
		return "language=English magnification_of=100 data=File frames=10 transform=1024 maximum=10 buffer=10 special=None input=["
				+ bin.getPath() + "] skip=0";
	}

	static void waitForEnd(BeamformingApp app) throws InterruptedException {
		for (int i = 0; i < 600 && !(app.eof && !app.capturing); i++)
			Thread.sleep(100);
		assertTrue("playback ends at the end of the file", app.eof && !app.capturing);
		Thread.sleep(1000);
	}
}
