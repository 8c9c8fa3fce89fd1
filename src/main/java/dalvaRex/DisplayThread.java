package dalvaRex;

import ij.gui.Roi;

import java.awt.Rectangle;

/**
 * Keeps the windows in step while nothing is being processed: the band's box on the spectrogram
 * follows the position, and a region drawn on the display has the map computed again.
 */
class DisplayThread extends Thread {
	final BeamformingApp owner;
	volatile boolean running = true;
	Rectangle lastRoi = null;

	DisplayThread(BeamformingApp owner) {
		super("Display");
		this.owner = owner;
		setDaemon(true);
	}

	void terminate() {
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			if (!owner.setupComplete || owner.playbackLocked) continue;
			if (owner.roiPending) {
				owner.updateRoi(owner.lineOffset);
				owner.spectrogramImage.updateAndDraw();
			}
			Roi roi = owner.displayImage.getRoi();
			Rectangle bounds = roi == null ? null : roi.getBounds();
			if (bounds == null ? lastRoi != null : !bounds.equals(lastRoi)) owner.needsRedraw = true;
			lastRoi = bounds;
		}
	}
}
