package dalvaRex;

import Jampack.Zmat;

/**
 * The per-frame work after processFrame has averaged a line: the cross-spectral matrix is made
 * whole and beamformed into the map, the display and spectrogram are redrawn, and the results are
 * listed and plotted.
 */
class Solver {
	final BeamformingApp owner;
	final Object lock;
	volatile boolean running = true;

	Solver(BeamformingApp owner, Object lock) {
		this.owner = owner;
		this.lock = lock;
	}

	void terminate() {
		running = false;
	}

	void run() {
		while (running) {
			if (!owner.needsRedraw || !owner.processing) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				continue;
			}
			synchronized (lock) {
				owner.needsRedraw = false;
				solve();
			}
			// A frequency sweep waits on the sweep button until its step's frame is done.
			synchronized (owner.sweepButton) {
				owner.sweepStepDone = true;
				owner.sweepButton.notifyAll();
			}
		}
	}

	private void solve() {
		// In engine-order mode the RPM follows the once-per-turn timing bit, and the band follows
		// the engine order at that RPM.
		if (owner.bandwidthThree && owner.edgeInterval > 0) {
			owner.pulseRate = 60f * owner.sampleRate / owner.edgeInterval;
			for (int i = 0; i < owner.freqCount; i++)
				owner.engineOrders[i] = owner.freqs[i] / (owner.pulseRate / 60f);
			owner.updateEngineOrderFrequency();
		}
		Zmat csm = owner.correlationMatrix;
		int n = owner.elementCount;
		synchronized (owner.averageCsm) {
			// processFrame averages the upper triangle only; the lower one is its conjugate.
			for (int i = 0; i < n; i++) {
				for (int j = i; j < n; j++) {
					csm.re[i][j] = csm.re[j][i] = owner.averageCsm.re[i][j];
					csm.im[i][j] = owner.averageCsm.im[i][j];
					csm.im[j][i] = -owner.averageCsm.im[i][j];
				}
			}
		}
		synchronized (owner.syncLock) {
			if (!owner.processing) return;
			owner.beamform(csm, owner.steeringVectors, owner.heatmapPixels);
			owner.refresh();
			if (owner.audioRecording && !owner.offlineMode) owner.recordFrame();
		}
		owner.displayImage.updateAndDraw();
		owner.addResults();
		owner.logOasplRow();
		owner.updateSpectrumPlot();
	}
}
