package dalvaRex;

import java.awt.Color;
import java.awt.image.IndexColorModel;

/** The colour tables of the map and spectrogram, by the names in BeamformingApp.lutNames. */
class LutLoader {
	final BeamformingApp owner;

	LutLoader(BeamformingApp owner) {
		this.owner = owner;
	}

	IndexColorModel load(String name) {
		byte[] r = new byte[256], g = new byte[256], b = new byte[256];
		for (int i = 0; i < 256; i++) {
			int rgb;
			if (name.equals("Red Hot")) // black, red, yellow, white
				rgb = (Math.min(255, 3 * i) << 16) | (Math.min(255, Math.max(0, 3 * i - 255)) << 8) | Math.max(0, 3 * i - 510);
			else if (name.equals("Rainbow")) // violet through blue, green and yellow to red
				rgb = Color.HSBtoRGB(0.8f * (255 - i) / 255f, 1f, 1f);
			else
				return ij.plugin.LutLoader.getLut(name.toLowerCase());
			r[i] = (byte) (rgb >> 16);
			g[i] = (byte) (rgb >> 8);
			b[i] = (byte) rgb;
		}
		return new IndexColorModel(8, 256, r, g, b);
	}
}
