package dalvaRex;

import java.io.EOFException;
import java.io.IOException;

/**
 * The acquisition loop. While capturing, each block of samples, from the recording or from the
 * array, goes into the ring (pushSamples) and is processed; at the end of a recording playback
 * stops. While stopped, the ring is replayed as seekFrame and resumeReplay ask (pendingFrames).
 */
class ImageSource extends Thread {
	final BeamformingApp owner;
	volatile boolean running = true;
	int[] block = null;

	ImageSource(BeamformingApp owner) {
		super("Acquisition");
		this.owner = owner;
		setDaemon(true);
	}

	/** The setup is complete: blocks can be read from here on. */
	void prepare() {
		block = new int[owner.blockSize * owner.elementCount];
	}

	void terminate() {
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			if (block == null) {
				pause(10);
				continue;
			}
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
			} else if (owner.pendingFrames > 0) {
				owner.processFrame();
				pause((long) owner.blockPeriodMs);
			} else
				pause(10);
		}
	}

	private void readBlock() throws Exception {
		if (owner.offlineMode) {
			if (owner.frameReader == null) throw new IOException("no input");
			owner.frameReader.readBlock(block);
		} else
			owner.ccmAccess.readTimeDomainBlock(block);
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
