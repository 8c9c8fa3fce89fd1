package dalvaRex;
import Jampack.JampackException;
import Jampack.Zmat;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.io.FileSaver;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;
import java.awt.Font;
import java.awt.TextField;
import java.awt.event.KeyListener;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import javax.swing.JButton;
import javax.swing.JComboBox;

public class BeamformingApp implements KeyListener {

	ImageSource acquisitionThread = null;
	TextWindow logWindow = null;
	DataInputStream inputStream = null;
	PropertyStore settings;
	volatile boolean capturing = false;
	volatile boolean playbackLocked = false;
	volatile boolean restartPending = false;
	volatile boolean highPassAudio = true;
	static final String[] lutNames = {"Red Hot", "Rainbow", "Fire", "Grays",
			"Ice", "Spectrum", "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow"};
	volatile int lutChoice = 0;
	volatile int saveChoice = 0;
	volatile int layoutMode = 0;
	boolean[] pixelMask = null;
	volatile int roiCount = 0; // ROI partition count
	volatile boolean mapReady = false;
	ImagePlus displayImage = null;
	ImageProcessor displayProcessor2 = null;
	volatile boolean needsRedraw = true;
	boolean logging = false;
	DataOutputStream dataOut = null;
	JButton saveButton;
	JButton logButton;
	volatile boolean processing = false;
	volatile boolean showQb = true;
	volatile float pulseRate = 1000f;
	volatile boolean keepFirstWeights = false;
	volatile boolean bandwidthThree = false;
	int width = 640, height = 480;
	int blurLevel = 1;

	int binWidth2 = 320, binHeight = 240, pixelCount = binWidth2 * binHeight;
	double[][] catalogVectors;
	double[][] dataMatrix = null;
	boolean[] activeMask = null;
	int sampleRate = 0, transformLength;
	double secondsPerRing;
	double framesPerSecond, maxSpectFreq;
	volatile int mirrorMode = 0;
	volatile double magDisplay = 1.0, maxSpectFreqkHz = 25.0;
	volatile double magDialog = 2.0, sweepLowHz = 1000.0, sweepHighHz = 10000.0;
	volatile boolean plotSingle = true, plotPeak = true, plotIntegral = true, plotMedian = true;
	volatile int numTimeFrames = 1;
	volatile boolean needsRebuild = true;
	Font dialogFont = null, monoFontSmall = null;
	int freqCount;
	float logScale = (float)(10/ln10);
	volatile double decayTime = 0.0;
	volatile double panCamDeg = 0.0;
	volatile double tiltCam_deg = 0.0;
	volatile double fovDeg = 2.0;
	volatile double magImage = 1.0;
	volatile double bias = 0.0;
	volatile boolean fovTuneMode = false;
	volatile int cameraChoice = 0;
	volatile boolean enableFilter = true;
	volatile double cutoffA = 25.0;
	volatile double cutoffB = 0.0;
	volatile double machY = 0.0, machZ = 0.0;
	volatile int sloMo = 1;
	volatile int nullIndex = 30;
	volatile double fn_use = 4000.0;
	volatile double eoValue = 1.0;
	volatile double maxLevel = 100.0;
	volatile double saturation = 40.0;
	volatile double minLevel = 0.0;
	volatile boolean showResults = true;
	volatile boolean showDate = true;
	volatile boolean showElapsedTime = true;
	volatile boolean hasMinimum = true;
	volatile boolean showIntegral = true;
	volatile boolean showMedian = true;
	volatile boolean showIntegralPercent = true;
	volatile boolean useAWeight = false;
	volatile boolean ready = false;
	volatile boolean waitForBF = false, autoScale = true, hideIndicator = false, splitOnRoi = false;
	volatile int nFramesTrigger = 10, frameOffset = 2;
	volatile float cutoffHz = 1000f, triggerLevel = -100f;
	volatile boolean showMicLevels = false, showOaspl = false, showMicOaspl = false, fileReady = false;
	int elementCount;
	IndexColorModel colorModel = null;
	volatile double dynamicRangeBF = 20.0, distance = 3.0;
	float[] freqs = null, engineOrders = null;
	float freqTolerance;
	volatile int arrayMicCount = 0;
	Zmat[] matrixArray;
	Zmat[] conjVectors;
	Zmat[] rowVectors;
	boolean[] freqMask = null;
	double[] levels = null;
	ImageProcessor heatmapProcessor = null;
	float[] heatmapPixels = null;
	boolean[] heatmapValid = null;
	double[] constraintPowers = null;
	double[] ringWeights, gains;
	Monitor monitor = null;
	volatile boolean offlineMode = false;
	volatile TextField decayField;
	volatile JComboBox comboBox;
	String[] levelNames = null;
	PeakListWindow peakWindow = null; 
	SimpleDateFormat dateFormat2 = null;
	boolean isStoplight = false;
	volatile double highLevel = 100.0;
	volatile double greenThreshold = 0.0;
	volatile double droneMinFreqK = 16.0;
	volatile double droneMaxFreqK = 22.0;
	volatile double droneMinExceedDB = 4.0;
	volatile int droneWindowLength = 7;
	volatile int droneNumTone = 3;
	String directory = "";
	int rightClickChoice = 0;
	double maxLogTime = 60.0;
	volatile int logCount = 0, logFrames = 0;
	volatile boolean listOpen = false;
	volatile int bandwidthChoice = 1;
	volatile int windowX,windowY,peakWindowWidth,peakWindowHeight;
	volatile double dBgain,gainFactor;
	String syncLock = "Synchronize on this";
	volatile boolean integralThreshold;
	String peakLabel = "Peak", dBLabel = "dB";
	Translator translator = null;

	private void refreshLevelLabels() {
		// Re-translate the peak/dB labels and the resolution level names,
		// and refresh the resolution combo box if it is present.
		peakLabel = translator.translate("Peak");
		dBLabel = translator.translate("dB");
		levelNames = new String[] {translator.translate("low"), translator.translate("normal"), translator.translate("high"), translator.translate("very high")};
		if (comboBox != null) {
			comboBox.removeAllItems();
			for (int i = 0; i < levelNames.length; i++)
				comboBox.addItem(levelNames[i]);
			// levelNames is indexed by blurLevel, so the order low, normal, high, very high must
			// match resolution levels 0 to 3.
			comboBox.setSelectedItem(levelNames[blurLevel]);
		}
	}

	private void setResolution(int level, boolean updateCombo) {
		// Set the output map resolution (scan grid) and rebuild the steering vectors and output arrays to match.
		if (!offlineMode && playbackLocked && capturing && level > 2) {
			level = 2;
			updateCombo = true;
		}
		synchronized(syncLock) {
			this.blurLevel = level;
			if (updateCombo && comboBox != null) comboBox.setSelectedItem(levelNames[this.blurLevel]);
			// Processing is switched off while every per-pixel array is replaced under syncLock,
			// and only switched back on after the steering vectors and heat map match the new
			// grid.
			processing = false;
			// Levels 0, 1 and 2 give 32x24, 64x48 and 160x120; any other level gives 320x240.
			// Level must stay within 0..3 because it also indexes levelNames.
			if (this.blurLevel == 0) {binWidth2 = 32; binHeight = 24;}
			else if (this.blurLevel == 1) {binWidth2 = 64; binHeight = 48;}
			else if (this.blurLevel == 2) {binWidth2 = 160; binHeight = 120;}
			else {binWidth2 = 320; binHeight = 240;}
			pixelCount = binWidth2 * binHeight;
			dataMatrix = new double[binWidth2 * binHeight][3];
			activeMask = new boolean[binWidth2 * binHeight];
			computeGeometry(width, height, binWidth2, binHeight, fovDeg, magImage);
			resumeReplay();
			try {
				matrixArray = new Zmat[pixelCount];
				conjVectors = new Zmat[pixelCount];
				rowVectors = new Zmat[pixelCount];
				freqMask = new boolean[elementCount];
				levels = new double[elementCount];
				for (int i = 0; i < pixelCount; i++) {
					matrixArray[i] = new Zmat(elementCount, 1);
					conjVectors[i] = new Zmat(elementCount, 1);
					rowVectors[i] = new Zmat(1, elementCount);
				}
			} catch (JampackException ex) {showError("Out of memory: " + ex); System.out.println(ex);}
			computeSteeringVectors(fn_use, dataMatrix, catalogVectors, matrixArray);
			heatmapPixels = new float[binWidth2 * binHeight];
			heatmapValid = new boolean[binWidth2 * binHeight];
			heatmapProcessor = new FloatProcessor(binWidth2,binHeight,heatmapPixels,colorModel);
			// The ring weights and gains hold one entry per eight grid pixels, e.g. 64x48 = 3072
			// pixels gives 384 entries.
			ringWeights = new double[binWidth2 * binHeight / 8];
			gains = new double[binWidth2 * binHeight / 8];
			processing = true;
		}
		needsRedraw = true;
		// The stored level is the one actually applied, so a clamped level is what gets persisted.
		settings.set("optinav.resolutionChoice", this.blurLevel);
	}

	void handleRightClick() {
		// Right-click action: save the map as a timestamped .png, or toggle binary .bin logging
		// and relabel the log button accordingly.
		if (rightClickChoice == 0) {
			if (displayImage != null) {
				FileSaver saver = new FileSaver(displayImage);
				// The file is named from the current time formatted by dateFormat2, so dateFormat2
				// must be set before a right-click save.
				String fn = dateFormat2.format(System.currentTimeMillis()) + ".png";
				// The path is joined with a backslash separator.
				String sdir = directory + "\\";
				saver.saveAsPng(sdir + fn);
			}
		} else {
			// Processing is paused while the log stream is opened or closed and the button label
			// is changed.
			processing = false;
			if (logging) {
				logButton.setLabel(translator.translate("Log .bin data"));
				logging = false;
				try {
					dataOut.flush();
					dataOut.close();
					dataOut = null;
				} catch (IOException ex) {}
			} else {
				openOutputFile();
				// Logging starts only if openOutputFile produced a stream; otherwise the button
				// and flags stay as they were.
				if (dataOut != null) {
					// Starting a log clears waitForBF and persists the cleared value.
					waitForBF = false;
					settings.set("optinav.waitForBF", waitForBF);
					logging = true;
					logFrames = 0;
					logButton.setLabel(translator.translate("Stop log"));
				}
			}
			processing = true;
		}
	}

	// A-weighting gain for the given frequency in Hz
	double aWeighting(double freq) {
		double freq2 = freq * freq;
		// This is the standard A-weighting curve returned as a linear amplitude gain, with
		// 1.4884e8 equal to 12200 squared. The 1.258925 factor (+2 dB) makes the gain about 1.0 at
		// 1000 Hz. A frequency of 0 gives 0.
		return 1.258925 * (1.48840000E+08 * freq2 * freq2) / ((freq2 + (20.6 * 20.6)) * Math.sqrt((freq2 + (107.7 * 107.7)) * (freq2 + (737.9 * 737.9))) * (freq2 + (12200 * 12200)));
	}

	void showError(String message) {
		GenericDialog errDialog = new GenericDialog(translator.translate("Error"), null);
		errDialog.setFont(dialogFont);
		errDialog.addMessage(message);
		errDialog.showDialog();
	}

	void updateColorModel() {
		colorModel = new LutLoader(this).load(lutNames[lutChoice]);
		if (heatmapProcessor != null) heatmapProcessor.setColorModel(colorModel);
		if (displayProcessor2 != null) displayProcessor2.setColorModel(colorModel);
	}

	int fitSampleCount(int sampleCount) {
		// Halve the sample count until sampleRate / sampleCount reaches the frame rate.
		while (sampleRate * 1.0 / sampleCount < framesPerSecond) sampleCount = sampleCount / 2;
		return sampleCount;
	}

	void appendLog(String text) {
		if (logWindow != null) {
			logWindow.append(text + "\n");
			logWindow.show();
		}
	}

	void loadSettings() {
		// Load the persisted settings.
		distance = settings.get("optinav.z_m", 2.0);
		mapReady = false;
		fn_use = settings.get("optinav.frequency", 4000.0);
		// Settings saved before version 3.041 ignore the stored iMic value and fall back to 30.
		if (settings.get("optinav.version", 0.0) < 3.041)
			nullIndex = 30;
		else
			nullIndex = (int)settings.get("optinav.iMic", 30.0);
		pulseRate = (float)settings.get("optinav.rpm",1000.0);
		for (int i = 0; i < freqCount; i++)
			engineOrders[i] = freqs[i] / (pulseRate / 60f);
		eoValue = fn_use / (pulseRate / 60f);
		maxLevel = settings.get("optinav.topLevel", 100.0);
		minLevel = settings.get("optinav.bottomLevel", 0.0);
		dynamicRangeBF = settings.get("optinav.dynamicRangeBF", 10.0);
		saturation = settings.get("optinav.saturation", 40.0);
		restartPending =  false;
		highPassAudio = settings.get("optinav.highPassAudio", true);
		lutChoice = (int)settings.get("optinav.lutChoice", -1.0);
		// A value of -1 means no index was stored, so the index is looked up from the stored LUT
		// name instead.
		if (lutChoice == -1) loadLutSetting();
		layoutMode = (int)settings.get("optinav.legendChoice", 0.0);
		saveChoice =  (int)settings.get("optinav.saveChoice", 0.0);
		if (logButton != null) {
			if (saveChoice == 0 || saveChoice == 2)
				saveButton.setLabel(translator.translate("Save") + " .mp4");	
			else
				saveButton.setLabel(translator.translate("Save") + " .tif");	
		}
		showQb = settings.get("optinav.useFB", true);
		keepFirstWeights = settings.get("optinav.limitToRoi", false);
		maxSpectFreq = settings.get("optinav.maxSpectFreq", 25.0);
		framesPerSecond = settings.get("optinav.framesPerSecond", 10.0);
		offlineMode = settings.get("optinav.offline", false);
		// The int cast truncates the stored value to whole seconds.
		secondsPerRing = (int) settings.get("optinav.secondsPerRing", 30.0);
		decayTime = settings.get("optinav.decayTime", 0.1);
		if (decayField != null)
			decayField.setText(IJ.d2s(decayTime,3));
		panCamDeg = settings.get("optinav.panCam_deg", 0.0);
		tiltCam_deg = settings.get("optinav.tiltCam_deg", 0.0);
		fovDeg = settings.get("optinav.resolution", 2.0);
		mapReady = false;
		magImage = settings.get("optinav.magImage", 1.0);
		bias = settings.get("optinav.undistort", 0.0);
		fovTuneMode = settings.get("optinav.showHemiGrid", false);
		cameraChoice = (int)settings.get("optinav.cameraChoice", 0.0);
		enableFilter = settings.get("optinav.showReticle", true);
		cutoffA = settings.get("optinav.tempC", 25.0);
		cutoffB = settings.get("optinav.machX", 0.0);
		machY = settings.get("optinav.machY", 0.0);
		machZ = settings.get("optinav.machZ", 0.0);
		sloMo = (int)settings.get("optinav.sloMo", 1.0);
		showResults = settings.get("optinav.showResults", true);
		showDate = settings.get("optinav.showDate", true);
		showElapsedTime = settings.get("optinav.showTime", true);
		hasMinimum = settings.get("optinav.showPeak", true);
		showIntegral = settings.get("optinav.showIntegral", true);
		showMedian = settings.get("optinav.showMedian", true);
		showIntegralPercent = settings.get("optinav.showPercent", true);
		useAWeight = settings.get("optinav.aWeight",false);
		showOaspl = settings.get("optinav.showMicLevels", false);
		showMicOaspl = settings.get("optinav.showOASPL", false);
		showMicLevels = false;
		cutoffHz =  (float)settings.get("optinav.freqTrigger", 4.0);
		triggerLevel = (float)settings.get("optinav.triggerLevel", -100.0);
		nFramesTrigger =  (int)settings.get("optinav.nFramesTrigger", 10.0);
		frameOffset =  (int)settings.get("optinav.nFramesPreTrigger", 2.0);
		fileReady = false;
		ready = true;
		waitForBF = settings.get("optinav.waitForBF", false);
		autoScale = settings.get("optinav.autoScale", true);
		hideIndicator = false;
		splitOnRoi = false;
		mirrorMode =  (int)settings.get("optinav.orientationIndex", 0.0);
		magDisplay = settings.get("optinav.magDisplay", 1.0);
		magDialog = settings.get("optinav.magDialog", 2.0);
		// Font sizes scale with magDialog, e.g. 2.0 gives 24-point text.
		dialogFont = new Font("SansSerif", Font.BOLD, (int)(12 * magDialog));
		monoFontSmall = new Font("Monospaced", Font.PLAIN, (int)(12 * magDialog));
		maxSpectFreqkHz = settings.get("optinav.maxSpectFreqkHz", 25.0);
		sweepLowHz = settings.get("optinav.fSweep1", 1000.0);
		sweepHighHz = settings.get("optinav.fSweep2", 10000.0);
		plotSingle = settings.get("optinav.plotSingle", true);
		plotPeak = settings.get("optinav.plotPeak", true);
		plotIntegral = settings.get("optinav.plotIntegral", true);
		plotMedian = settings.get("optinav.plotMedian", true);
		numTimeFrames =  (int)settings.get("optinav.numTimeFrames", 1.0);
		if (numTimeFrames < 1) numTimeFrames = 1;
		needsRebuild = settings.get("optinav.resetPeakList", true);
		setSpecialFunction(settings.get("optinav.specialFunctionString", "None").trim());
		highLevel = settings.get("optinav.redThreshold", 100.0);
		greenThreshold = settings.get("optinav.greenThreshold", 0.0);
		integralThreshold = settings.get("optinav.integralThreshold", true);
		droneMinFreqK = settings.get("optinav.droneMinFreqK", 16.0);
		droneMaxFreqK = settings.get("optinav.droneMaxFreqK", 22.0);
		droneWindowLength =  (int)settings.get("optinav.droneWindowLength", 7.0);
		droneNumTone =  (int)settings.get("optinav.droneNumTone", 3.0);
		droneMinExceedDB = settings.get("optinav.droneMinExceedDB", 4.0);
		directory =  settings.get("optinav.logDirectory", "");
		rightClickChoice =  (int)settings.get("optinav.rightClickChoice", 0.0);
		maxLogTime = settings.get("optinav.maxLogTime", 60.0);
		logCount =  0;
		transformLength =  (int)settings.get("optinav.tl", 1024.0);
		// This only sets the level; grid sizes and the per-pixel arrays change only in
		// setResolution.
		blurLevel = (int)settings.get("optinav.resolutionChoice", 1.0);
		bandwidthChoice = (int)settings.get("optinav.bandwidthChoice", 1.0);
		bandwidthThree = bandwidthChoice == 3;
		// The int cast truncates the gain to whole dB.
		dBgain = (int)settings.get("optinav.dBgain", 0.0);
		// This turns dB into an amplitude factor. With logScale = 10/ln10 it equals
		// 10^(dBgain/20), e.g. 6 dB gives about 1.995.
		gainFactor = Math.exp(dBgain/(2f*logScale));
	}

	void loadLutSetting() {
		String lutName = settings.get("optinav.lutSelection", "None");
		lutChoice = 0;
		// An unknown or "None" name leaves the choice at 0.
		if (!lutName.equals("None") && lutNames != null) {
			for (int i = 0; i < lutNames.length; i++) {
				if (lutNames[i].equals(lutName)) {
					lutChoice = i;
					break;
				}
			}
		}
		// The index is persisted so later loads skip the name lookup.
		settings.set("optinav.lutChoice", lutChoice);
	}

	void updateFrequency() {
		// Recompute the processing frequency from the RPM and engine order, clamp it to the
		// frequency table, and rebuild the steering vectors when it moved by more than the tolerance.
		double fn_kRPM = pulseRate / 60f * eoValue;
		// The result is held within the frequency table, taking freqs[0] as the lowest and
		// freqs[freqCount - 1] as the highest entry.
		if (fn_kRPM < 0) fn_kRPM = freqs[0];
		if (fn_kRPM > freqs[freqCount - 1]) fn_kRPM = freqs[freqCount - 1];
		// Changes no larger than freqTolerance are ignored, so small RPM jitter does not trigger a
		// full reset and steering-vector rebuild.
		if (Math.abs(fn_kRPM - fn_use) > freqTolerance) {
			fn_use = fn_kRPM;
			resumeReplay();
			resetState();
			// Capture is restarted only when playback is not locked.
			if (!playbackLocked) restartCapture();
			drawOverlay();
			processing = false;
			// Holding syncLock keeps this rebuild from overlapping setResolution, which replaces
			// matrixArray and dataMatrix under the same lock.
			synchronized(syncLock) {
				computeSteeringVectors(fn_use, dataMatrix, catalogVectors, matrixArray);				
			}
			processing = true;
			needsRedraw = true;
		}
	}

	void openPeakList() {
		// Open the peak list window with a tab-separated header whose columns depend on the
		// current mode, and place it at its saved location.
		listOpen = false;
		String headings = translator.translate("Time_s") + "\t" + translator.translate("Freq");
		// The RPM and engine-order columns appear only when bandwidthChoice is 3.
		if (bandwidthThree) {
			headings += "\t" + translator.translate("RPM") + "\t" + translator.translate("Engine Order");
		}
		// Branches are checked in order: stoplight, then partition results (which need
		// hideIndicator and a monitor), then array columns when arrayMicCount > 0.
		if (isStoplight) {
			peakWindow = new PeakListWindow(this, "Peak list", 
				headings + "\t" + translator.translate("Peak") + translator.translate(" ") + translator.translate("dB") + "\tStoplight\t" +
				translator.translate("Integral dB") + "\t" + translator.translate("Single Mic dB") + "\t" + translator.translate("Theta") + 
				"\t" + translator.translate("Phi") + "\tx_m\ty_m\tz_m\t" + translator.translate("Date_Time") + "\n", "", peakWindowWidth, peakWindowHeight);
		} else if (hideIndicator && monitor != null) {
			headings += "\t" + translator.translate("Array Median");
			for (int i = 0; i < roiCount; i++) {
				String thisName = null;
				// Partition names come from the monitor only when it reports itself available;
				// otherwise, or on a null name, columns are named roi_1, roi_2 and so on.
				if (monitor.isAvailable()) {
					thisName = monitor.getName(i);
				}
				if (thisName != null)
					headings += "\t" + thisName;
				else
					headings += "\troi_" + (i + 1);
			}
			headings += "\tDate_Time"; 
			peakWindow = new PeakListWindow(this, translator.translate("Partition Results"), headings + "\n", "", peakWindowWidth, peakWindowHeight);

		} else if (arrayMicCount > 0) {
			peakWindow = new PeakListWindow(this, translator.translate("Peak list"), 
				headings + "\t" + translator.translate("Peak") + translator.translate(" ") + translator.translate("dB") + "\t" + translator.translate("Array Median") +
				translator.translate(" ") + translator.translate("dB") + "\t" + translator.translate("Integral") + translator.translate(" ") + translator.translate("dB") + 
				"\t" + translator.translate("Integral") + translator.translate(" ") + translator.translate("% of Median") + "\t" + 
				translator.translate("Single Mic dB") + "\t" + translator.translate("Theta") + "\t" + translator.translate("Phi") +
				"\tx_m\ty_m\tz_m\t" + translator.translate("Date_Time") + "\n", "", peakWindowWidth, peakWindowHeight);
		} else {
			peakWindow = new PeakListWindow(this, translator.translate("Peak list"), 
				headings + "\t" + translator.translate("Peak") + translator.translate(" ") + translator.translate("dB") + "\t" + translator.translate("Array Median") +
				translator.translate(" ") + translator.translate("dB") + "\t" + translator.translate("Single Mic dB") + "\t" +
				translator.translate("Theta") + "\t" + translator.translate("Phi") + "\tx_m\ty_m\tz_m\t" + translator.translate("Date_Time") + "\n", "", peakWindowWidth, peakWindowHeight);
		}
		// The window is placed at the stored windowX and windowY.
		peakWindow.setLocation(windowX, windowY);
	}

}
