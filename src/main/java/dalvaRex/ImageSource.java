package dalvaRex;

import camera.StandInCameraGrabber;

import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.IOException;

/**
 * The acquisition loop. While capturing, each block of samples, from the recording or from the
 * array, goes into the ring (pushSamples) and is processed; Stop and Start (pendingStop,
 * pendingResume) take effect between blocks, and at the end of a recording playback stops.
 * While stopped, the ring is replayed as seekFrame and resumeReplay ask (pendingFrames).
 * With the array, the camera is started and warmed up first, and every scanFrameCount blocks a
 * camera frame is taken into cameraPixels.
 */
class ImageSource extends Thread {
	final BeamformingApp owner;
	volatile boolean running = true;
	int[] block = null;
	boolean inputStarted = false;
	int blocksRead = 0;

	ImageSource(BeamformingApp owner) {
		super("Acquisition");
		this.owner = owner;
		setDaemon(true);
	}

	/** The setup is complete: blocks can be read from here on. The array's go into blockPixels. */
	void prepare() {
		block = owner.offlineMode ? new int[owner.blockSize * owner.elementCount] : owner.blockPixels;
	}

	void terminate() {
		running = false;
	}

	@Override
	public void run() {
		if (!owner.offlineMode) startCamera();
		while (running) {
			if (block == null) {
				pause(10);
				continue;
			}
			if (owner.pendingStop) owner.endCapture();
			if (owner.pendingResume) owner.setCaptureState();
			if (owner.capturing && owner.playbackLocked) {
				try {
					readBlock();
				} catch (EOFException e) {
					owner.handleEndOfFile();
					continue;
				} catch (Exception e) {
					pause(10);
					continue;
				}
				owner.pushSamples(block);
				owner.processFrame();
				if (!owner.offlineMode && ++blocksRead % owner.scanFrameCount == 0) grabCamera();
			} else {
				// Stopped: processFrame replays the lines that pendingFrames asks for, and once
				// they are done it only marks the spectrogram's box for the shown position.
				owner.processFrame();
				pause(owner.pendingFrames > 0 ? (long) owner.blockPeriodMs : 10);
			}
		}
	}

	private void readBlock() throws Exception {
		if (owner.offlineMode) {
			if (owner.frameReader == null) throw new IOException("no input");
			owner.frameReader.readBlock(block);
		} else {
			if (!inputStarted) {
				owner.ccmAccess.startInput();
				inputStarted = true;
			}
			// With firmwareAbove5 the block is read into blockPixelsAlt and its two halves are swapped.
			if (owner.firmwareAbove5) {
				owner.ccmAccess.readTimeDomainBlock(owner.blockPixelsAlt);
				owner.swapHalves(owner.blockPixelsAlt, block);
			} else
				owner.ccmAccess.readTimeDomainBlock(block);
		}
	}

	/** Opens the camera found with the array and drops its first theInitialSkip frames. */
	private void startCamera() {
		try {
			owner.frameGrabber = new StandInCameraGrabber(owner.deviceIndex);
			owner.frameGrabber.setImageWidth(owner.width);
			owner.frameGrabber.setImageHeight(owner.height);
			owner.frameGrabber.start();
			for (int i = 0; i < owner.theInitialSkip; i++)
				owner.frameGrabber.grab();
		} catch (Exception e) {
			owner.showError(owner.translator.translate("Camera error: ") + e.getMessage());
		}
		owner.cameraWarmedUp = true;
	}

	/** Drops theSkipFrame frames, then copies theTakeFrame frames into cameraPixels. */
	private void grabCamera() {
		try {
			for (int i = 0; i < owner.theSkipFrame; i++)
				owner.frameGrabber.grab();
			for (int i = 0; i < owner.theTakeFrame; i++) {
				BufferedImage image = owner.frameConverter.getBufferedImage(owner.frameGrabber.grab());
				synchronized (owner.cameraPixels) {
					image.getRGB(0, 0, owner.width, owner.height, owner.cameraPixels, 0, owner.width);
				}
			}
		} catch (Exception e) {
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
