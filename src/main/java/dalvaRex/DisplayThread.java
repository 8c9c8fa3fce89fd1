package dalvaRex;

import ij.gui.Roi;

import java.awt.Rectangle;

/**
 * Keeps the windows in step while nothing is being processed: the band's box on the spectrogram
 * follows the position, and a region drawn on the display has the map computed again (its
 * constraints are built again while playing, too).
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
			if (!owner.setupComplete) continue;
			Roi roi = owner.displayImage.getRoi();
			Rectangle bounds = roi == null ? null : roi.getBounds();
			boolean roiChanged = bounds == null ? lastRoi != null : !bounds.equals(lastRoi);
			lastRoi = bounds;
			// A changed region has its constraints (updateCovariances) built again by the next beamform.
			if (roiChanged) owner.firstPass = false;
			if (owner.playbackLocked) continue;
			if (owner.roiPending) {
				owner.updateRoi(owner.lineOffset);
				owner.spectrogramImage.updateAndDraw();
			}
			if (roiChanged) owner.needsRedraw = true;
		}
	}
}
