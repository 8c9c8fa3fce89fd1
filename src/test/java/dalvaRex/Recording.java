package dalvaRex;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;

/** Writes a .bin recording of tones from point sources in front of the array, as the README describes. */
class Recording {
	static final int SAMPLE_RATE = 50000, BLOCK = 1024, BLOCKS = 4, WIDTH = 320, HEIGHT = 240, CHANNELS = 40;
	static final double DISTANCE = 2.0 * 100 / 2.54; // inches, the default distance of 2 m

	/** The array's microphone positions in inches, as initGeometry sets them. */
	static double[][] microphones() {
		BeamformingApp app = new BeamformingApp();
		app.channelCount = CHANNELS;
		app.initGeometry();
		return app.micPositions;
	}

	/**
	 * The point in inches that the map's pixel (column, row) of a 64 x 48 grid looks at, for the
	 * default field of view of 2 mrad per image pixel.
	 */
	static double[] pointOf(int column, int row) {
		double step = DISTANCE * Math.tan(2.0 * WIDTH / 64 / 1000);
		return new double[] {-(column - 32) * step, (row - 24) * step, DISTANCE};
	}

	/**
	 * Turns of a shaft against time in s, or null. With a shaft, each source's frequency is an
	 * engine order, and channel 0 carries a timing bit, high for the first tenth of each turn.
	 */
	static DoubleUnaryOperator shaft = null;

	/** sources: {frequency, amplitude, x, y, z} each, in Hz, sample units and inches. */
	static File write(File file, double seconds, double[]... sources) throws IOException {
		double[][] mics = microphones();
		double c = Math.sqrt(2405.2 * (459.7 + 77.0)) * 12.0; // inches per second at 25 deg C
		double framesPerSecond = (double) SAMPLE_RATE / (BLOCK * BLOCKS);
		Random noise = new Random(1);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeUTF("data.framesPerSecond=" + framesPerSecond + "\ndata.height=" + HEIGHT + "\ndata.theBlockSize=" + BLOCK
					+ "\ndata.theSampleRate=" + SAMPLE_RATE + "\ndata.version=5.005\ndata.width=" + WIDTH + "\n");
			long time = 1700000000000L;
			int n = 0;
			for (int record = 0; record < (int) (seconds * framesPerSecond); record++) {
				for (int block = 0; block < BLOCKS; block++, n += BLOCK)
					for (int channel = 0; channel < CHANNELS; channel++)
						for (int s = 0; s < BLOCK; s++) {
							double t = (double) (n + s) / SAMPLE_RATE, v = 50 * noise.nextGaussian();
							for (double[] src : sources) {
								double dx = mics[channel][0] - src[2], dy = mics[channel][1] - src[3], dz = mics[channel][2] - src[4];
								double at = t - Math.sqrt(dx * dx + dy * dy + dz * dz) / c;
								v += src[1] * Math.sin(2 * Math.PI * src[0] * (shaft == null ? at : shaft.applyAsDouble(at)));
							}
							out.writeInt((int) v << 8 | (channel == 0 && shaft != null && shaft.applyAsDouble(t) % 1 < 0.1 ? 1 : 0));
						}
				long stamp = time + (long) (1000 * record / framesPerSecond);
				out.writeInt((int) (stamp >> 32));
				out.writeInt((int) stamp);
				for (int p = 0; p < WIDTH * HEIGHT; p++)
					out.writeInt(0x404040);
			}
		}
		return file;
	}
}
