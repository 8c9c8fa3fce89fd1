package dalvaRex;

import ij.ImagePlus;
import ij.gui.ImageWindow;

import java.awt.event.WindowEvent;

/** The spectrogram's window; closing it ends the program, as closing the display does. */
class SpectrogramWindow extends ImageWindow {
	final BeamformingApp owner;

	SpectrogramWindow(BeamformingApp owner, ImagePlus imp) {
		super(imp);
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.shutDown();
	}
}
