package dalvaRex;

import Jampack.H;
import Jampack.JampackException;
import Jampack.Times;
import Jampack.Zmat;
import Jampack.Zspec;

import com.sig.ccm.CcmAccess;
import com.sig.ccm.CcmVersion;

import ij.IJ;
import ij.ImagePlus;
import ij.io.Opener;
import ij.process.ImageProcessor;
import ij.text.TextWindow;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Vector;
import javax.sound.sampled.BooleanControl;
import javax.swing.JCheckBox;

import org.bytedeco.javacpp.videoInputLib$videoInput;

public class BeamformingApp implements KeyListener {
	double version = 5.005;
	String buildDate = "May 16 2019";
	double dataVersion = 0.0;// ver < 1.1 is old format
	ImageSource acquisitionThread = null;
	boolean debugEnabled = false;
	TextWindow logWindow = null;

	volatile int replayFrames = 0;
	volatile boolean frequencyDirty = true;
	volatile String serialNumber = "serial";

	PropertyStore dataStore;

	DataInputStream inputStream = null;
	int licenseKeyWidth = 6;

	PropertyStore settings;

	CcmAccess ccmAccess = null;
	FrameReader frameReader = null;
	volatile boolean playbackLocked = false;
	volatile boolean acquisitionReady = false;
	volatile int readIndex = 0;
	volatile int ringOffset = 0;
	volatile boolean paused = false;
	volatile boolean updatePending = false;
	BooleanControl muteControl = null;
	double[] frameTimes = null;

	String inputFilePath = "C:\\Arrays\\dataFile.bin";
	ImagePlus beamformImage = null; // Image for whole beamform display
	ImagePlus bf32Image = null;
	Scrollbar positionScrollbar;
	JCheckBox playbackCheckBox;

	volatile boolean processing = false;
	volatile float pulseRate = 1000;
	volatile boolean stopped = false;

	int width = 640, height = 480;
	int blurLevel = 1;
	int binWidth2 = width / 2;
	int binHeight = height / 2;
	int pixelCount = binWidth2 * binHeight;

	double[][] catalogVectors;
	double[][] dataMatrix = null;
	ImageProcessor imageProcessor = null;
	int sampleRate = 0;
	int transformLength; // length of fft
	int blockSize2;
	int blocksPerFrame;
	int blockCount;
	double pixelPitch;
	double framePeriod; // in seconds
	double secondsPerRing; // ring buffer time
	int columnCount; // ring buffer dimension
	double framesPerSecond;
	double maxSpectFreq; // kHz
	volatile boolean newFormat = false; // format changed as of data version 1.1

	volatile double magDialog = 2.0;
	Font dialogFont = null;
	int freqCount;
	volatile double decayTime;
	volatile double panCamDeg = 0.0;
	volatile double phaseOffset = 0.0;
	volatile double fovDeg = 2.0;
	volatile double magImage = 1.0;
	volatile double bias = 0.0;
	volatile boolean circularView = false;
	volatile int cameraChoice = 0; // camera box

	volatile boolean enableFilter = true;
	volatile double cutoffA = 25;
	volatile double cutoffB = 0;
	volatile double machY = 0;
	volatile double machZ = 0;

	volatile double savedTimeOffset = 0.0;
	volatile double savedPhaseOffset = 0.0;
	volatile double savedScaleX = 2.0;
	volatile double savedScaleY = 1.0;
	volatile double savedBias = 0.0;
	volatile boolean savedInvert = false;
	volatile int savedFilterType = 0;
	volatile boolean savedEnableFilter = true;
	volatile double savedCutoffA = 25;
	volatile double savedCutoffB = 0;
	volatile double savedThresholdA = 0;
	volatile double savedThresholdB = 0;

	volatile float scaleFactor = 0.0f;
	volatile double centerFrequency = 4000.0;

	int elementCount;
	int[] binRange = new int[2];
	float[][] magnitudesF = null;
	Zmat[] matrixArray;
	double[] constraintPowers = null;
	double[] ringWeights;

	volatile int deviceIndex = 2;
	volatile boolean usbConnected = false;
	volatile boolean offlineMode = false;
	SimpleDateFormat dateFormat = null;

	/**
	 * Rewinds ringOffset by one decay time's worth of frame columns so replay rebuilds the decayed
	 * image. Example: decayTime 0.5, pixelPitch 0.1 gives 5 frames; ringOffset 30 with
	 * blocksPerFrame 4 gives column 7, then 2, so ringOffset becomes 8.
	 */
	final void resumeReplay()
	{
		if (!stopped) {
			if (muteControl != null)
				muteControl.setValue(playbackCheckBox.isSelected());
			frequencyDirty = true;
			int frames = (int)(decayTime / this.pixelPitch);
			if (frames < 1) frames = 1;
			this.acquisitionReady = false;
			int base = this.ringOffset / this.blocksPerFrame;
			base -= frames;
			// A negative column wraps to the end of the ring buffer.
			while (base < 0)
				base += this.columnCount;
			this.ringOffset = base * this.blocksPerFrame;
			replayFrames = frames;
			updatePending = false;
		}
	}

	/**
	 * When paused, value is counted back from the current write column. Example: columnCount 100,
	 * current 40, value 90 gives 40 - 10 = 30, then 31 after the increment. When running, a seek
	 * can never pass the current column.
	 */
	final void seekFrame(int value, boolean preview)
	{
		// The scrollbar may report columnCount itself, which is one past the last column.
		if (value == this.columnCount)
			value--;
		int col = value;
		if (preview)
			updateFrequency();
		if (preview) {
			resetState();
			processing = false;
			// Steering vectors are rebuilt under syncLock with processing cleared, so frame
			// processing does not use half-built vectors.
			synchronized (syncLock) {
				computeSteeringVectors(this.centerFrequency, this.dataMatrix, this.catalogVectors, this.matrixArray);
			}
			processing = true;
		}
		int current = this.readIndex / this.blocksPerFrame;
		if (current < 0) current += this.columnCount;
		if (current >= this.columnCount) current -= this.columnCount;
		int nLate = 0;
		if (paused) {
			col = current - (this.columnCount - col);
		}
		else if (value > current) {
			col = current;
		}
		else {
			col = value;
		}
		col++;
		if (col < 0) col += this.columnCount;
		if (col > this.columnCount - 1) col = this.columnCount - 1;
		positionScrollbar.setValue(col);
		ringOffset = col * this.blocksPerFrame;
		if (!playbackLocked)
			resumeReplay();
		drawOverlay();
		if (!playbackCheckBox.isSelected() && muteControl != null)
			muteControl.setValue(false);
	}

	private ImagePlus loadJarImage()
	{
		return new Opener().openZip("Optinav.jar");
	}

	private boolean hasFrameAt(DataInputStream dataInput, double startTime, int sampleRate, int bufferSize, int elements, int numSamples)
	{
		// The product startTime·sampleRate is truncated first. Example: 2 s at 50000 Hz with a
		// buffer of 1000 and 10 elements gives 10 frames to skip.
		int numFrames = (int)(startTime * sampleRate) / bufferSize / elements;
		return frameReader.skipFrames(numFrames);
	}

	private boolean chooseInputFile()
	{
		SettingsDialog gd = new SettingsDialog(translator.translate("Input") + " " + translator.translate("File") + "...", magDialog, languageIndex);
		gd.setFont(dialogFont);
		gd.addStringField(translator.translate("Input") + translator.translate(" ") + translator.translate("data file (will browse if  not found)"), settings.get("optinav.inputFilePath", "file.bin"), 30);
		gd.addNumericField(translator.translate("Skip seconds"), settings.get("optinav.inputSkipSeconds", 0.0), 1);
		gd.showDialog();
		if (gd.wasCanceled())
			return false;
		inputFilePath = gd.getNextString();
		double skipSeconds = gd.getNextNumber();
		// x != x is true only for NaN, so NaN and negative skips both become 0.
		if (skipSeconds != skipSeconds)
			skipSeconds = 0.0;
		if (skipSeconds < 0)
			skipSeconds = 0.0;
		settings.set("optinav.inputFilePath", inputFilePath);
		settings.set("optinav.inputSkipSeconds", skipSeconds);
		try {
			BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(inputFilePath));
			inputStream = new DataInputStream(bufferedInputStream);

			// With no backslash, lastIndexOf returns -1 and the whole path is used as the name.
			int endOfPathIdx = inputFilePath.lastIndexOf("\\");
			inputFileName = inputFilePath.substring(endOfPathIdx + 1);
		}
		catch (FileNotFoundException e) // browse for the file if the given path is not found
		{
			Frame frame = new Frame();
			FileDialog fd = new FileDialog(frame, translator.translate("Data file "), FileDialog.LOAD);
			fd.setFont(dialogFont);
			// Fallback when the typed path does not exist. A cancelled dialog gives a null
			// directory or file, and the method returns false.
			fd.setVisible(true);
			String directory = fd.getDirectory();
			String file = fd.getFile();
			inputFileName = file;
			if (directory == null || file == null)
				return false;
			inputFilePath = directory + file;
			settings.set("optinav.inputFilePath", inputFilePath);
			try {
				BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(inputFilePath));
				inputStream = new DataInputStream(bufferedInputStream);
			}
			catch (FileNotFoundException e2) {
				return false;
			}
		}
		return true;
	}

	SettingsDialog modeDialog = null;
	String inputFileName = null;
	volatile int bandwidthChoice = 1;
	String syncLock = "Synchronize on this";
	String licenseKey = "No key";
	boolean firmwareAbove5 = false;
	Translator translator = null;
	int languageIndex = 0;

	private boolean setupOperatingMode()
	{
		String[] modes = null;
		licenseKey = settings.get("optinav.licenseKey", "no key");
		setSpecialFunction(settings.get("optinav.specialFunctionString", "None").trim());
		listVideoDevices();
		if (usbConnected && ccmAccess != null)
			modes = new String[] { translator.translate("Connected array"), translator.translate("File") };
		else
			modes = new String[] { translator.translate("File") };
		String[] languageChoices = new String[] { "English", "\u4E2D\u6587", "Deutsche" };
		modeDialog = new SettingsDialog(translator.translate("Operating Mode..."), magDialog, languageIndex);
		modeDialog.setFont(dialogFont);
		modeDialog.addMessage("BeamformX " + translator.translate("version") + " " + IJ.d2s(version, 3) + ", " + translator.translate(this.buildDate));

		if (ccmAccess == null)
			modeDialog.addMessage(translator.translate("SIG array connection software not installed"));
		if (!usbConnected)
			modeDialog.addMessage(translator.translate("No USB connection to array"));
		modeDialog.addChoice(translator.translate("Language"), languageChoices, languageChoices[languageIndex]);
		modeDialog.addNumericField(translator.translate("Magnification_of dialog windows"), 100 * magDialog, 0, 6, "%");
		modeDialog.addStringField("Acme " + translator.translate("License Key"), this.licenseKey, licenseKeyWidth);
		int index = 0;
		if (offlineMode)
			index = 1;
		// In the single-entry list "File" is index 0, so index 1 is pulled back to it.
		if (index > modes.length - 1)
			index = modes.length - 1;
		modeDialog.addChoice(translator.translate("Data source"), modes, modes[index]);
		modeDialog.addNumericField(translator.translate("Frames per second (suggest 9.8 for acquisition, max 98 from file)"), this.framesPerSecond, 1);
		modeDialog.addNumericField(translator.translate("Transform length (power of 2; suggest 1024)"), this.transformLength, 0);
		modeDialog.addNumericField(translator.translate("Maximum spectrogram frequency (3-25)"), this.maxSpectFreq, 0, 6, translator.translate("kHz"));
		modeDialog.addNumericField(translator.translate("Buffer time, seconds. (perhaps 30)"), this.secondsPerRing, 0);
		modeDialog.addStringField(translator.translate("Special function"), this.specialFunction, 20);
		modeDialog.addCheckbox(translator.translate("Show connection log (for troubleshooting only)"), this.debugEnabled);
		this.checkboxes = modeDialog.getCheckboxes();
		this.numericFields = modeDialog.getNumericFields();
		this.choices = modeDialog.getChoices();
		this.stringFields = modeDialog.getStringFields();
		modeDialog.showDialog();
		// Even on cancel, the language and magnification are read back and stored. They are the
		// first choice and first number added above.
		if (modeDialog.wasCanceled()) {
			languageIndex = modeDialog.getNextChoiceIndex();
			magDialog = modeDialog.getNextNumber() / 100.0;
			settings.set("optinav.magDialog", magDialog);
			settings.set("optinav.languageChoice", languageIndex);
			return false;
		}
		// The getNext* calls there must follow the order in which the fields were added above.
		readDialogSettings();
		if (!offlineMode)
		{
			CcmVersion poop;
			try {
				if (debugEnabled)
					appendLog("Opening CcmAccess");
				ccmAccess.open();
				try {
					// Short pause after opening before configuring the array. An interruption is
					// ignored.
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
				}

				if (debugEnabled)
					appendLog("CcmAccess opened");
				boolean foundSampleRate = false;
				try {
					System.out.println("Trying 51200");
					if (debugEnabled)
						appendLog("Trying 51200");
					// Both rates are tried in turn. If both are accepted, the later 50000 setting
					// is the one left in effect, with firmwareAbove5 false.
					ccmAccess.setSampleRate(51200);
					if (debugEnabled)
						appendLog("No error on 51200");
					System.out.println("No error on 51200");
					foundSampleRate = true;
					firmwareAbove5 = true;
					sampleRate = 51200;
				}
				catch (Exception e) {
					System.out.println("Error on 51200");
					if (debugEnabled)
						appendLog("Error on 51200");
				}

				try {
					System.out.println("Trying 50000");
					if (debugEnabled)
						appendLog("Trying 50000");
					ccmAccess.setSampleRate(50000);
					System.out.println("No error on 50000");
					if (debugEnabled)
						appendLog("No error on 50000");
					foundSampleRate = true;
					firmwareAbove5 = false;
					sampleRate = 50000;
				}
				catch (Exception e) {
					System.out.println("Error on 50000");
					if (debugEnabled)
						appendLog("Error on 50000");
				}

				if (debugEnabled)
					appendLog("foundSampleRate = "+foundSampleRate);
				if (debugEnabled)
					appendLog("theSampleRate = "+sampleRate);
				if (debugEnabled)
					appendLog("firmwareAbove5 = "+firmwareAbove5);

				poop = ccmAccess.getFirmwareVersion();
				int firmwareMajorVersion = poop.getMajorNumber();
				if (debugEnabled)
					appendLog("firmwareVersion = "+firmwareMajorVersion);
				settings.set("optinav.ccmFirmwareMajorVersionNumber", firmwareMajorVersion);
				settings.set("optinav.ccmFirmwareMinorVersionNumber", poop.getMinorNumber());
				settings.set("optinav.ccmFirmwareRevisionNumber", poop.getRevisionNumber());
				poop = ccmAccess.getServiceVersion();
				settings.set("optinav.ccmServiceMajorVersionNumber", poop.getMajorNumber());
				if (debugEnabled)
					appendLog("ccmv.getMajorNumber() = "+poop.getMajorNumber());
				settings.set("optinav.ccmServiceMinorVersionNumber", poop.getMinorNumber());
				if (debugEnabled)
					appendLog("ccmv.getMinorNumber() = "+poop.getMinorNumber());
				settings.set("optinav.ccmServiceRevisionNumber", poop.getRevisionNumber());
				if (debugEnabled)
					appendLog("ccmv.getRevisionNumber() = "+poop.getRevisionNumber());
				poop = ccmAccess.getLibraryVersion();
				settings.set("optinav.ccmLibraryMajorVersionNumber", poop.getMajorNumber());
				if (debugEnabled)
					appendLog("ccmv.getMajorNumber() = "+poop.getMajorNumber());
				settings.set("optinav.ccmLibraryMinorVersionNumber", poop.getMinorNumber());
				if (debugEnabled)
					appendLog("ccmv.getMinorNumber() = "+poop.getMinorNumber());
				settings.set("optinav.ccmLibraryRevisionNumber", poop.getRevisionNumber());
				if (debugEnabled)
					appendLog("ccmv.getRevisionNumber() = "+poop.getRevisionNumber());
			}
			catch (Exception e) {
				showError("ccm error version info. Complain to SIG. " + e);
				this.shutDown();
			}
		}
		if (!offlineMode)
			transformLength = fitSampleCount(transformLength);

		if (offlineMode) {
			if (!chooseInputFile()) {
				showError(translator.translate("Failed to open binary log file for input."));
				return false;
			}
			// The current view settings are copied before the header is read, because older data
			// versions reset some of them below.
			this.savedTimeOffset = this.panCamDeg;
			this.savedPhaseOffset = this.phaseOffset;
			this.savedScaleX = this.fovDeg;
			this.savedScaleY = this.magImage;
			this.savedBias = this.bias;
			this.savedInvert = this.circularView;
			this.savedFilterType = this.cameraChoice;
			this.savedEnableFilter = this.enableFilter;
			this.savedCutoffA = this.cutoffA;
			this.savedCutoffB = this.cutoffB;
			this.savedThresholdA = this.machY;
			this.savedThresholdB = this.machZ;

			if (!dataStore.readHeader(inputStream)) {
				showError(
						translator.translate("Error reading input file: ")+inputFilePath +"\n" +
						translator.translate("Please select a binary (.bin) log file created by ")+"BeamformX");
				return false;
			}
			this.sampleRate = (int)dataStore.get("data.theSampleRate", 50000.0);
			// Reapplied because sampleRate now comes from the file header instead of the array.
			transformLength = fitSampleCount(transformLength);
			this.dataVersion = dataStore.get("data.version", 0.0);
			this.newFormat = this.dataVersion >= 1.1;
			if (this.dataVersion < 2.06) { // if older data, use default scale and offset factors for the image
				this.magImage = 1.0;
				this.bias = 0.0;
			}
			if (this.dataVersion < 2.07) {
				this.cutoffA = 25.0;
				this.cutoffB = 0.0;
				this.machY = 0.0;
				this.machZ = 0.0;
			}
			framePeriod = 1.0 / dataStore.get("data.framesPerSecond", -1.0);
			blockSize2 = (int)dataStore.get("data.theBlockSize", -1.0);
			// The block count is rounded to the nearest integer, is at least 2, and is made even.
			// framePeriod is then recomputed from it. Example: 50000 Hz, 9.8 fps and blockSize
			// 1024 give 4.98, rounded to 5, bumped to 6, so framePeriod is 6·1024/50000 = 0.12288
			// s.
			blockCount = (int)(this.sampleRate * framePeriod / blockSize2 + 0.5);
			if (blockCount < 2)
				blockCount = 2;
			if (blockCount % 2 == 1)
				blockCount++;
			framePeriod = 1.0 * blockCount * blockSize2 / this.sampleRate;
			width = (int)dataStore.get("data.width", -1.0);
			height = (int)dataStore.get("data.height", -1.0);
			this.serialNumber = dataStore.get("data.serialNumber", this.serialNumber);

			// Any out-of-range value sets the flag: framePeriod 0.001–30000 s, block size
			// 16–65536, width 32–8192, height 16–8192. The -1 defaults for missing keys fail these
			// checks.
			int errors = 0;
			errors |= framePeriod < .001 ? 1 : 0;
			errors |= framePeriod > 30000 ? 1 : 0;
			errors |= blockSize2 < 0x10 ? 1 : 0;
			errors |= blockSize2 > 0x10000 ? 1 : 0;
			errors |= width < 0x20 ? 1 : 0;
			errors |= width > 0x2000 ? 1 : 0;
			errors |= height < 0x10 ? 1 : 0;
			errors |= height > 0x2000 ? 1 : 0;
			if (errors != 0) {
				showError("Error reading input file, invalid header data: "+inputFilePath+"\nPlease select a binary (.bin) log file created by BeamformX");
				return false;
			}
		}
		else {
			if (blurLevel > 2)
				blurLevel = 2;
		}
		settings.set("optinav.theSampleRate", this.sampleRate);
		// Bin grids are all 4:3: level 0 is 32×24, 1 is 64×48, 2 is 160×120, and any other level
		// is 320×240. Live acquisition is limited to level 2.
		if (blurLevel == 0) {
			binWidth2 = 0x20;
			binHeight = 0x18;
		}
		else if (blurLevel == 1) {
			binWidth2 = 0x40;
			binHeight = 0x30;
		}
		else
		{
			if (blurLevel == 2) {
				binWidth2 = 0xa0;
				binHeight = 0x78;
			}
			else {
				binWidth2 = 0x140;
				binHeight = 0xf0;
			}
		}
		pixelCount = binWidth2 * binHeight;
		settings.set("optinav.licenseKey", this.licenseKey);
		settings.set("optinav.offline", offlineMode);
		settings.set("optinav.framesPerSecond", this.framesPerSecond);
		settings.set("optinav.secondsPerRing", this.secondsPerRing);
		settings.set("optinav.tl", transformLength);
		settings.set("optinav.bandwidthChoice", this.bandwidthChoice);
		int maxColumns = 0x200;
		// The ring buffer is capped at 512 columns. Example: 9.8 fps × 60 s = 588, so the buffer
		// time is cut to 512/9.8 ≈ 52.2 s.
		if ((int)(this.framesPerSecond * this.secondsPerRing) > maxColumns) {
			showError("Too many colums in the spectrogram.  Reducing the buffer time so that" +
					" \n(frames per second)*(buffer time) = " + maxColumns);
			this.secondsPerRing = maxColumns / this.framesPerSecond;
			settings.set("optinav.secondsPerRing", this.secondsPerRing);
		}
		// FFT bin index = f·N/fs for 20 Hz and 20 kHz. Example: N 1024, fs 50000 gives 0.41 → 0
		// and 409.6 → 409. Both are then clamped to the last frequency index.
		double minBin = 20.0 * transformLength / (double)this.sampleRate;
		double maxBin = 20000.0 * transformLength / (double)this.sampleRate;
		int minBinIndex = (int)minBin;
		int maxBinIndex = (int)maxBin;
		if (minBinIndex < 0)
			minBinIndex = 0;
		if (maxBinIndex < 0)
			maxBinIndex = 0;
		if (minBinIndex > this.freqCount - 1)
			minBinIndex = this.freqCount - 1;
		if (maxBinIndex > this.freqCount - 1)
			maxBinIndex = this.freqCount - 1;
		binRange[0] = minBinIndex;
		binRange[1] = maxBinIndex;
		// A failed save is ignored, and the settings remain only in memory.
		try {
			settings.save();
		}
		catch (IOException e2) {
		}
		return true;
	}

	/**
	 * Returns null when no devices are listed. Names are cut at " and device". The loop stops at
	 * the first "IZONE" device and records its index, leaving later entries null. usbConnected is
	 * only ever set, not cleared.
	 */
	private String[] listVideoDevices()
	{
		int numDevices = videoInputLib$videoInput.listDevices();
		if (numDevices == 0)
			return null;
		String[] names = new String[numDevices];
		for (int i = 0; i < numDevices; i++) {
			String name = videoInputLib$videoInput.getDeviceName(i).getString();
			int end = name.indexOf(" and device");
			if (end > 0)
				name = name.substring(0, end);
			names[i] = name;
			if (name.startsWith("IZONE")) {
				usbConnected = true;
				deviceIndex = i;
				break;
			}
		}
		return names;
	}

	void readDialogSettings()
	{
		int lastLanguageIndex = languageIndex;
		languageIndex = modeDialog.getNextChoiceIndex();
		if (languageIndex != lastLanguageIndex) {
			translator = new Translator(languageIndex);
			dateFormat = translator.getDateFormat();
			refreshLevelLabels();
		}
		magDialog = modeDialog.getNextNumber() / 100.0;
		licenseKey = modeDialog.getNextString();
		int choice = modeDialog.getNextChoiceIndex();
		// Without a USB array the source is always file. With one, file is used if chosen or if
		// the array software is absent.
		if (usbConnected) {
			offlineMode = (choice == 1 || ccmAccess == null);
		}
		else {
			offlineMode = true;
		}

		// Limit magnification
		if (magDialog < 0.666)
			magDialog = 0.666;// min scale
		if (magDialog > 4.0)
			magDialog = 4.0;

		this.dialogFont = new Font("SansSerif", Font.BOLD, (int)(12 * magDialog));
		settings.set("optinav.magDialog", magDialog);
		settings.set("optinav.languageChoice", languageIndex);
		framesPerSecond = modeDialog.getNextNumber();
		// NaN or negative frame rates fall back to 9.8, and rates above 98 are capped.
		if (framesPerSecond != framesPerSecond)
			framesPerSecond = 9.8;
		if (framesPerSecond < 0)
			framesPerSecond = 9.8;
		if (framesPerSecond > 98)
			framesPerSecond = 98.0;
		// For example, 1000 becomes 1024.
		this.transformLength = nextPowerOfTwo((int)modeDialog.getNextNumber());
		maxSpectFreq = modeDialog.getNextNumber();
		if (maxSpectFreq > 25)
			maxSpectFreq = 25.0;
		if (maxSpectFreq < 3)
			maxSpectFreq = 3.0;

		// NaN falls back to 30 s, and the range is limited to 0.001–1000 s.
		secondsPerRing = modeDialog.getNextNumber();
		if (secondsPerRing != secondsPerRing)
			secondsPerRing = 30.0;
		if (secondsPerRing < 0.001)
			secondsPerRing = 0.001;
		if (secondsPerRing > 1000)
			secondsPerRing = 1000.0;
		debugEnabled = modeDialog.getNextBoolean();
		if (debugEnabled) {
			logWindow = new TextWindow("Connection log", "Logging connection\n", 350, 300);
			logWindow.show();
		}
		setSpecialFunction(modeDialog.getNextString().trim());
	}

	/**
	 * Smallest power of two that is not below desired, with a minimum of 2. For example, 1024
	 * stays 1024 and 0 gives 2.
	 */
	int nextPowerOfTwo(int desired)
	{
		int n = 2;
		while (n < desired)
			n *= 2;
		return n;
	}

	private static final String[] specialFunctions = new String[] { "None", "Stoplight", "SeparateImages", "FDBF", "Drone" };
	boolean isStoplight = false;
	boolean isDrone = false;
	boolean isSeparateImages = false;
	boolean isFdbf = false;
	int specialFunctionIndex = 0;
	String specialFunction = "None";

	Vector checkboxes = null;
	Vector numericFields = null;
	Vector choices = null;
	Vector stringFields = null;

	/**
	 * Flags are reset first, so an unmatched name leaves "None" and returns false. Matching
	 * ignores case.
	 */
	private boolean setSpecialFunction(String function)
	{
		specialFunctionIndex = 0;
		specialFunction = specialFunctions[0];
		isStoplight = false;
		isDrone = false;
		isSeparateImages = false;
		isFdbf = false;
		for (int i = 0; i < specialFunctions.length; i++) {
			if (function.equalsIgnoreCase(specialFunctions[i])) {
				specialFunctionIndex = i;
				specialFunction = specialFunctions[i];
				isStoplight = (i == 1);
				isSeparateImages = (i == 2);
				isFdbf = (i == 3);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns U·D^(1/power)·U^H from the eigen-decomposition of A, so power 2 gives a matrix
	 * square root. Eigenvalues at or below lambdaMax·1e-50 are replaced by thresh^(1/power), so a
	 * zero or negative eigenvalue is never raised to a fractional power. Returns null if Jampack
	 * fails.
	 */
	Zmat matrixPower(double power, Zmat A)
	{
		Zspec spec = null;
		try {
			spec = new Zspec(A);
		}
		catch (JampackException e1) {
			System.out.println("Error 1 " + e1);
			return null;
		}
		double lambdaMax = spec.D.re[0];
		// Only the first elementCount eigenvalues are scanned, so A must be elementCount by
		// elementCount.
		for (int i = 0; i < this.elementCount; i++) {
			if (spec.D.re[i] > lambdaMax) {
				lambdaMax = spec.D.re[i];
			}
		}

		double thresh = lambdaMax * Math.pow(10, -50); // threshold and scale the eigenvalues
		double replace = Math.pow(thresh, 1.0 / power);
		for (int i = 0; i < this.elementCount; i++) {
			if (spec.D.re[i] > thresh) {
				spec.D.re[i] = Math.pow(spec.D.re[i], 1.0 / power);
			}
			else
				spec.D.re[i] = replace;
		}

		Zmat returnTransform = null;
		try
		{
			returnTransform = Times.o(spec.U, Times.o(spec.D, H.o(spec.U)));
		}
		catch (JampackException e)
		{
			System.out.println("Jampack Exception "+e);
			return null;
		}
		return returnTransform;

	}

	/**
	 * Unlike matrixPower, this raises the eigenvalues to power itself, not 1/power. With power -1
	 * the small eigenvalues become zero, giving a pseudo-inverse over the retained eigenvalues
	 * rather than a blow-up.
	 */
	Zmat matrixPowerClamped(double power, Zmat A)
	{ // eigenvalues at or below the threshold are set to zero
		Zspec function = null;
		try {
			function = new Zspec(A);
		}
		catch (JampackException e1) {
			System.out.println("Error 3 " + e1);
			return null;
		}
		double lambdaMax = function.D.re[0];
		for (int i = 0; i < this.elementCount; i++) {
			if (function.D.re[i] > lambdaMax) {
				lambdaMax = function.D.re[i];
			}
		}

		double thresh = lambdaMax * Math.pow(10, -50);
		double replace = 0;
		for (int i = 0; i < this.elementCount; i++) {
			if (function.D.re[i] > thresh) {
				function.D.re[i] = Math.pow(function.D.re[i], power);
			}
			else
				function.D.re[i] = replace;
		}

		Zmat Y = null;
		try
		{
			Y = Times.o(function.U, Times.o(function.D, H.o(function.U)));
		}
		catch (JampackException e1)
		{
			System.out.println("Jampack Exception in functionInv " + e1);
			System.out.println("Error 4 in functionInv");
			return null;
		}
		return Y;
	}
}
