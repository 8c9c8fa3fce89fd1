package dalvaRex;

import ij.text.TextWindow;

/** A table window of tab-separated rows: the peak list and the microphone levels. */
class PeakListWindow extends TextWindow {
	final BeamformingApp owner;

	PeakListWindow(BeamformingApp owner, String title, String headings, String text, int width, int height) {
		super(title, headings, text, width, height);
		this.owner = owner;
	}
}
