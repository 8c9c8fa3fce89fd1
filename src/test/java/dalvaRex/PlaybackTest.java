/*
 * Checks file playback from the map down to the reader. A single tone must show at its map pixel
 * and transform bin, and the file's path must be saved. The header that DataFileWriter writes must
 * read back through PropertyStore, which refuses other data. FrameReader must cut 4096-sample
 * records into 768-sample blocks that match the file's ints, give a record's stamp with its frame,
 * and end with EOFException.
 */
package dalvaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaybackTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void toneFromOnePointSourceIsMappedAtItsPositionAndFrequency() throws Exception {
		double[] at = Recording.pointOf(44, 18);
		File bin = Recording.write(folder.newFile("tone.bin"), 2.0, new double[] {4000, 20000, at[0], at[1], at[2]});
		BeamformingApp app = TestApp.start(folder.getRoot(), TestApp.fileOptions(bin));
		TestApp.waitForEnd(app);

		// peakIndex counts rows of gridWidth; column and row may each be one pixel off.
		assertEquals(44, app.peakIndex % app.gridWidth, 1);
		assertEquals(18, app.peakIndex / app.gridWidth, 1);
		float[] column = app.spectrogram[app.frameIndex];
		// Starting at 1 leaves bin 0 out of the search.
		int brightest = 1;
		for (int i = 1; i < column.length; i++)
			if (column[i] > column[brightest]) brightest = i;
		// With a 1024-point transform at 50 kHz: 4000 × 1024 / 50000 = 81.92, rounded to 82.
		assertEquals(Math.round(4000.0 * app.transformLength / app.sampleRate), brightest);
		String prefs = new String(Files.readAllBytes(new File(folder.getRoot(), "optinav_prefs.txt").toPath()));
		assertTrue(prefs.contains("optinav.inputFilePath=" + bin.getPath()));
	}

	@Test
	public void headerRoundTripsAndOtherFilesAreRefused() throws Exception {
		BeamformingApp app = new BeamformingApp();
		app.dataStore = new PropertyStore();
		app.dataStore.set("data.version", 5.005);
		app.dataStore.set("data.width", 320);
		app.dataStore.set("data.serialNumber", "A=1");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		assertTrue(new DataFileWriter(app).writeHeader(bytes, new DataOutputStream(bytes)));

		PropertyStore read = new PropertyStore();
		assertTrue(read.readHeader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		assertEquals(5.005, read.get("data.version", -1.0), 0);
		assertEquals(320, read.get("data.width", -1.0), 0);
		assertEquals("A=1", read.get("data.serialNumber", ""));
		// A key never written falls back to the default.
		assertEquals(-1.0, read.get("data.height", -1.0), 0);

		assertFalse(new PropertyStore().readHeader(new DataInputStream(new ByteArrayInputStream("no header".getBytes()))));
		// Even a well-formed length prefix over a=b is refused, so reading checks more than the
		// framing.
		assertFalse(new PropertyStore().readHeader(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 4, 'a', '=', 'b', '\n'}))));
	}

	@Test
	public void fileBlocksAreCutIntoTransformBlocksAcrossRecords() throws Exception {
		File bin = Recording.write(folder.newFile("steps.bin"), 0.2, new double[] {100, 10000, 0, 0, Recording.DISTANCE});
		int record = Recording.BLOCK * Recording.BLOCKS, samples = record * Recording.CHANNELS;
		byte[] bytes = Files.readAllBytes(bin.toPath());
		// The two-byte big-endian length that writeUTF puts before the header, plus the header.
		int header = 2 + ((bytes[0] & 0xff) << 8 | bytes[1] & 0xff);
		// IntBuffer is big-endian by default, matching DataOutputStream.writeInt.
		IntBuffer ints = ByteBuffer.wrap(bytes, header, bytes.length - header).asIntBuffer();
		int[] expected = new int[ints.remaining()];
		ints.get(expected);

		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(bin)));
		in.readUTF();
		FrameReader reader = new FrameReader(in, 0, Recording.WIDTH, Recording.HEIGHT, true, samples, 0.08, 768,
				Recording.CHANNELS, Recording.BLOCK, Recording.BLOCKS);
		int[] block = new int[768 * Recording.CHANNELS];
		for (int b = 0; b < 8; b++) { // 8 x 768 samples reach into the second record
			reader.readBlock(block);
			for (int c = 0; c < Recording.CHANNELS; c += 13)
				for (int t = 0; t < 768; t += 97) {
					// A file record holds samples ints, two stamp ints and WIDTH × HEIGHT pixels;
					// inside it, each 1024-sample block holds CHANNELS runs of BLOCK values.
					// Example: b = 1, t = 388 gives s = 1156, record 0, block 1, offset 132, so
					// the file index is 40960 + 1024c + 132.
					int s = b * 768 + t, r = s / record, inRecord = s % record;
					int fileIndex = r * (samples + 2 + Recording.WIDTH * Recording.HEIGHT)
							+ (inRecord / Recording.BLOCK) * Recording.CHANNELS * Recording.BLOCK + c * Recording.BLOCK + inRecord % Recording.BLOCK;
					assertEquals(expected[fileIndex], block[c * 768 + t]);
				}
		}
		int[] frame = new int[4 + Recording.WIDTH * Recording.HEIGHT];
		reader.readFrame(2, frame);
		// Record 1's stamp: 1000 / (50000 / 4096) = 81.92 ms, truncated to 81.
		assertEquals(1700000000000L + 81, ((long) frame[2] << 32) | (frame[3] & 0xffffffffL));
		// Reads blocks until the file runs out.
		try {
			while (true) reader.readBlock(block);
		} catch (EOFException e) {
		}
		try {
			reader.readFrame(0, frame);
			assertTrue("no frame past the end", false);
		} catch (EOFException e) {
		}
	}
}
