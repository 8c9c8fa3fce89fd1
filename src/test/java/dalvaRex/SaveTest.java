/*
 * Checks how the program saves a recording, as an .mp4 with or without audio or as a .tif stack
 * with separate images. Each test writes a preferences file and a 1.5 s tone recording into a
 * temporary home folder, starts the program through TestApp, and presses Save twice through
 * recordAndSave. It then reads the output back with FFmpeg (Saved) or ImageJ and compares frame
 * count, size, frame rate and audio with the program's own fields. The expected video rate is
 * 44100 × frames / audioWritePos, so that the frames last as long as the audio written.
 */
package dalvaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The video frames and the audio of a saved file, as FFmpeg reads them back. */
	static class Saved {
		/**
		 * frames counts only grabbed frames that carry an image; the other four values come from
		 * the stream headers read by start.
		 */
		int frames, width, height, channels;
		double rate;
		/**
		 * Starting empty means a file with no audio stream gives an array of length 0.
		 */
		short[] audio = new short[0];

		Saved(File file) throws Exception {
			try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
				grabber.start();
				width = grabber.getImageWidth();
				height = grabber.getImageHeight();
				rate = grabber.getFrameRate();
				channels = grabber.getAudioChannels();
				for (Frame f; (f = grabber.grab()) != null; ) {
					if (f.image != null) frames++;
					if (f.samples != null) {
						// Only the first buffer of each audio frame is read, and it is taken as
						// 16-bit samples.
						ShortBuffer b = (ShortBuffer) f.samples[0];
						int n = audio.length;
						// n keeps the old length, so the array grows by exactly this buffer and
						// the new samples are placed after the old ones.
						audio = java.util.Arrays.copyOf(audio, n + b.remaining());
						b.get(audio, n, b.remaining());
					}
				}
			}
		}
	}

	/**
	 * Plays 1.5 s of a 1 kHz tone with the given settings; Save is pressed once the program is set
	 * up and again at the end of playback, when the save dialog is answered with out.
	 */
	private BeamformingApp recordAndSave(String prefs, String special, File out) throws Exception {
		return recordAndSave(new BeamformingApp(), prefs, special, out, true);
	}

	/** As above; without a sound device no audio is made for the frames. */
	private BeamformingApp recordAndSave(BeamformingApp app, String prefs, String special, File out, boolean sound) throws Exception {
		// TestApp.start sets user.home to this folder, so the program reads these preferences; an
		// empty string leaves every setting at its default.
		Files.write(new File(folder.getRoot(), "optinav_prefs.txt").toPath(), prefs.getBytes());
		File bin = Recording.write(folder.newFile("tone.bin"), 1.5, new double[] {1000, 20000, 0, 0, Recording.DISTANCE});
		// Only the special option is changed in the standard file options.
		TestApp.start(folder.getRoot(), TestApp.fileOptions(bin).replace("special=None", "special=" + special), app);
		// Waits at most 10000 × 10 ms = 100 s for setup to finish.
		for (int i = 0; i < 10000 && !app.setupComplete; i++)
			Thread.sleep(10);
		// The sound line and both controls must be open before a test without sound can clear the
		// line.
		assertTrue("the stand-in sound device opens", app.sourceDataLine != null && app.gainControl != null && app.muteControl != null);
		// Clearing the line after setup makes the program go on as if it had no sound device, so
		// it makes no audio for the frames.
		if (!sound) app.sourceDataLine = null;
		// The first press opens no dialog (null options) and starts saving.
		TestApp.click(app.saveButton, null);
		assertEquals("Stop saving", app.saveButton.getText());
		// Stopped, processFrame goes on through the ring while saving: Save is pressed at the end.
		for (int i = 0; i < 6000 && !app.eof; i++)
			Thread.sleep(10);
		// The second press ends saving, and its macro options give the path for the save dialog.
		TestApp.click(app.saveButton, "save=[" + out + "]");
		assertTrue(app.recordedImage.getStackSize() > 2);
		return app;
	}

	@Test
	public void choice0SavesTheFramesWithTheirAudio() throws Exception {
		File out = new File(folder.getRoot(), "tone.mp4");
		BeamformingApp app = recordAndSave("", "None", out);
		assertEquals("Save .mp4", app.saveButton.getText());
		int frames = app.recordedImage.getStackSize();
		Saved saved = new Saved(out);
		assertEquals(frames, saved.frames);
		assertEquals(app.width, saved.width);
		assertEquals(app.height, saved.height);
		// Worked example: 30 frames with 66150 samples written (1.5 s at 44100 Hz) give 44100 × 30
		// / 66150 = 20 frames per second.
		assertEquals(44100.0 * frames / app.audioWritePos, saved.rate, 0.001);
		// FFmpeg's AAC encoder leaves out the last part of a 1024-sample frame.
		assertEquals(app.audioWritePos, saved.audio.length, 1024 + frames);
		int crossings = 0;
		// Only the first three quarters of the saved samples are searched for sign changes.
		int played = saved.audio.length * 3 / 4;
		for (int i = 1; i < played; i++)
			if ((saved.audio[i - 1] < 0) != (saved.audio[i] < 0)) crossings++;
		// A tone has two sign changes per cycle, e.g. 1500 changes in 33075 samples give 750
		// cycles × 44100 / 33075 = 1000 Hz, within 10 Hz.
		assertEquals(1000, crossings / 2.0 / played * 44100, 10);
	}

	@Test
	public void choice2SavesTheFramesWithoutAudio() throws Exception {
		File out = new File(folder.getRoot(), "silent.mp4");
		BeamformingApp app = recordAndSave("optinav.saveChoice=2\n", "None", out);
		int frames = app.recordedImage.getStackSize();
		Saved saved = new Saved(out);
		// Zero channels means the file has no audio stream at all.
		assertEquals(0, saved.channels);
		assertEquals(frames, saved.frames);
		// Even without audio in the file, the frame rate still comes from the number of samples
		// written.
		assertEquals(44100.0 * frames / app.audioWritePos, saved.rate, 0.001);
	}

	@Test
	public void choice2WithoutASoundDeviceSavesTheFramesAtTheRateTheyWereMade() throws Exception {
		File out = new File(folder.getRoot(), "nosound.mp4");
		BeamformingApp app = recordAndSave(new BeamformingApp(), "optinav.saveChoice=2\n", "None", out, false);
		// No samples are written without a sound line, so the rate cannot come from the audio and
		// must equal framesPerSecond.
		assertEquals(0, app.audioWritePos);
		Saved saved = new Saved(out);
		assertEquals(app.recordedImage.getStackSize(), saved.frames);
		assertEquals(app.framesPerSecond, saved.rate, 0.001);
	}

	@Test
	public void aVideoThatCannotBeWrittenIsReported() throws Exception {
		StringBuilder errors = new StringBuilder();
		// The subclass collects error messages in place of showing them, so the test can read
		// them.
		BeamformingApp app = new BeamformingApp() {
			@Override
			void showError(String message) {
				errors.append(message);
			}
		};
		// The folder missing is never created, so the video cannot be written there.
		File out = new File(folder.getRoot(), "missing/tone.mp4");
		recordAndSave(app, "", "None", out, true);
		assertTrue(errors.toString(), errors.toString().startsWith("Error saving video: "));
		assertTrue(!out.exists());
	}

	@Test
	public void otherChoicesSaveATiffStackAndSeparateImagesEachFrame() throws Exception {
		File out = new File(folder.getRoot(), "stack.tif"), images = folder.newFolder("images");
		BeamformingApp app = recordAndSave("optinav.saveChoice=1\noptinav.logDirectory=" + images + "\n", "SeparateImages", out);
		assertEquals("Save .tif", app.saveButton.getText());
		ImagePlus stack = IJ.openImage(out.getPath());
		assertEquals(app.recordedImage.getStackSize(), stack.getStackSize());
		assertEquals(app.width, stack.getWidth());
		File[] pngs = images.listFiles((dir, name) -> name.endsWith(".png"));
		// Up to two fewer .png images than stack slices are allowed.
		assertTrue(pngs.length >= stack.getStackSize() - 2);
		// listFiles gives no set order, so the height is checked on whichever image comes first.
		assertEquals(app.height, IJ.openImage(pngs[0].getPath()).getHeight());
	}

	@Test
	public void audioWrittenIsThePlayedSamplesStretchedBySloMo() throws Exception {
		File out = new File(folder.getRoot(), "slow.mp4");
		BeamformingApp app = recordAndSave("optinav.sloMo=2\n", "None", out);
		// recorded is the number of samples kept; half is the length of the block last played.
		int recorded = app.audioWritePos, half = app.audioHalfLength;
		// Each played sample is two bytes, low byte first: the low byte is masked to 0..255 and
		// the high byte keeps the sign, e.g. 0x34, 0x12 gives 0x1234 = 4660.
		for (int i = 0; i < half; i++) // the block last played is the last one recorded
			assertEquals((short) (app.audioBytes[2 * i] & 0xff | app.audioBytes[2 * i + 1] << 8), app.audioRecord[recorded - half + i], 0);
		Saved saved = new Saved(out);
		// With sloMo=2 the saved audio is twice as long as the recorded audio, within the
		// tolerance used above.
		assertEquals(2 * recorded, saved.audio.length, 1024 + 2 * saved.frames);
		// The rate comes from the stretched length, e.g. 30 frames over 2 × 66150 samples give 10
		// frames per second.
		assertEquals(44100.0 * saved.frames / (2 * recorded), saved.rate, 0.001);
		double error = 0, power = 0;
		for (int i = 0; i < saved.audio.length - 1; i++) {
			// Even saved samples are recorded samples; odd ones are the integer mean of the two
			// around them, as in linear interpolation.
			float expected = i % 2 == 0 ? app.audioRecord[i / 2] : (app.audioRecord[i / 2] + app.audioRecord[i / 2 + 1]) / 2;
			error += (saved.audio[i] - expected) * (saved.audio[i] - expected);
			power += expected * expected;
		}
		// The error must stay below 1% of the signal power.
		assertTrue("saved audio is the recorded one at half speed", error < 0.01 * power);
	}
}
