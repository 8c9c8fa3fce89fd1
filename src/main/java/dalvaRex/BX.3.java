package dalvaRex;

import com.sig.ccm.CcmAccess;

import ij.IJ;
import ij.gui.GUI;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import org.bytedeco.javacv.FrameGrabber;

public class BX implements KeyListener {	

	AcquisitionThread acquisitionThread = null;
	DisplayThread displayThread = null;
	Model model = null;
    TextWindow logWindow = null;

    volatile boolean frequencyDirty = true;
    volatile boolean phaseDirty = true;
    volatile boolean pendingStop = false;
    volatile boolean pendingResume = false;
    volatile boolean eof = false;
    DataInputStream inputStream = null;
    
 	Settings settings;
 	CcmAccess ccmAccess = null;

	FrameReader frameReader = null;
	volatile boolean capturing = false;
	volatile boolean playbackLocked = false;
 	volatile boolean acquisitionReady = false;

	volatile boolean roiPending = false;
	BooleanControl muteControl = null;
	
	boolean[] pixelMask = null;
	volatile int roiCount = 0;
	volatile int lastRoiCount = 0;
	float calibrationOffset = -21.5F;
	float overlayAlpha = 0.3F;
    ImageCanvas canvas;
	ImageWindow imageWindow;
    ImageProcessor displayProcessor = null;
    int leftMargin;
	int bottomMargin;
    Scrollbar positionScrollbar;
    JCheckBox playbackCheckBox;
	DataOutputStream dataOut = null;
    JButton stopButton;
    JButton startButton;
    JButton button;
	volatile float pulseRate = 1000.0F;
    volatile boolean bandwidthThree = false;
    int blurLevel = 1;
    int binWidth2 = 320;
    int binHeight = 240;
    ImageProcessor imageProcessor = null;
    int sampleRate = 0;
	int transformLength;
	int blockSize;
	double pixelPitch;
	double secondsPerRing;
    int columnCount;
	int audioSampleRate;
	double maxSpectFreq;
	long currentTime = 0;
	long referenceTime = 0;
	volatile double peakValue = -99;// dB
	double currentAngle;
	volatile double magDisplay = 1;
	volatile double magSpectrogram = 1;
	volatile double maxSpectFreqkHz = 25;
	volatile double magDialog = 2;
	Font dialogFont = null;
	volatile double displayWidth;
	volatile double displayHeight;
	volatile double plotCanvasWidth;
	volatile double plotCanvasHeight;
	SourceDataLine sourceDataLine = null;
	int freqCount; 
	float logScale = (float)(10/ln10);
	volatile double panCamDeg = 0;
	volatile double phaseOffset = 0;
	volatile double bias = 0;
	volatile boolean circularView = false;
	volatile double centerFrequency = 4000.0;//Hz
	volatile double eoValue = 1;
	volatile double maxLevel = 100;
	volatile double minLevel = 0;
	
	volatile boolean showResults = true;
	volatile boolean hideIndicator = false;
	volatile boolean showOaspl = false;
	int elementCount;
	FrameGrabber frameGrabber = null;
	volatile double distance = 3;//m
	int currentIndex;
	Plot plot = null;
	PlotWindow plotWindow = null;
    ImageCanvas frameCanvas;
	float[] spectrumDb = null;
	float[] freqs = null;
	float[] engineOrders = null; 
	float freqTolerance; 
	double[] amplitudeVector = null;
	volatile int arrayMicCount = 0;
	volatile boolean roiCountChanged = false;
	float oasplPower = 0;
	double median = 0;
	double[] constraintPowers = null;
	
	int peakIndex;
	double[] gains;
	Monitor monitor = null;
	Monitor secondaryRoiSource = null;
	volatile boolean offlineMode = false;
    ImageResultWindow displayWindow = null;
	PeakListWindow peakWindow = null;
	PeakListWindow oasplWindow = null;
	SimpleDateFormat dateFormat = null;
	boolean isStoplight = false;
	boolean isDrone = false;
	volatile int indicatorLevel = 0;
	volatile boolean listOpen = false;
	String licenseKey = "No key";
	String inputFileName = null;
	volatile float referencePower = 0;
	volatile int plotX;
	volatile int plotY;
	volatile int plotWidth;
	volatile int plotHeight;
	volatile int windowX;
	volatile int windowY;
	volatile int peakWindowWidth;
	volatile int peakX;
	volatile int peakY;
	volatile int oasplWidth;
	volatile int oasplHeight;
    ControlFrame controlFrame = null;
    Translator translator = null;
    int languageIndex = 0;

	void addResults() {
		// The list is rebuilt when the ROI count changes, when listOpen is set, or when
		// roiCountChanged is raised. Storing lastRoiCount stops it rebuilding again on the next
		// call.
		if ((showResults && (lastRoiCount != roiCount || listOpen)) || roiCountChanged) {
			if (peakWindow != null) peakWindow.close();
			openPeakList();
			lastRoiCount = roiCount;
			roiCountChanged = false;
		}

		if ((!showResults && !isDrone) || hideIndicator) {
			if (showResults && roiCount > 0) {
				String timeToSeconds = dateFormat.format(new Date(currentTime));
				String seriesTime = IJ.d2s((currentTime-referenceTime)/1000.00, 3);
				String inputChars = seriesTime + "\t" + IJ.d2s(centerFrequency, 1);
				
				// Engine order is frequency over pulseRate per second. 4000 Hz at 1000 per minute
				// gives 240.00.
				if (bandwidthThree) inputChars = inputChars + "\t" + IJ.d2s(pulseRate,1)+ "\t" + IJ.d2s(centerFrequency/(pulseRate/60F),2);
				
				inputChars += "\t" + IJ.d2s(median, 2);
				// constraintPowers must have at least roiCount entries.
				for (int i = 0; i < roiCount; i++) {
					double lvl = constraintPowers[i];
					inputChars += "\t" + IJ.d2s(lvl, 2);						
				}
				inputChars += "\t" + timeToSeconds;
				peakWindow.append(inputChars + "\n");
				if (!peakWindow.isVisible()) {
					if (peakWindowWidth != 0) peakWindow.setLocation(windowX, windowY);
					peakWindow.show();				
				}				
			}
		} else {
			// locate the peak pixel in space
			int col = peakIndex % binWidth2;
			int row = peakIndex / binWidth2;
			double x = 0;
			double y = 0;
	        double elevation = 0;
	        double azimuth = 0;
			if (circularView) {
				// min is half the smaller image side. For 320x240 it is 120, so zoom is 1 + 3/120
				// = 1.025, which also accepts peaks up to 3 pixels outside the circle.
				double min = binHeight/2.0;
				if (binWidth2 < binHeight) min = binWidth2/2.0;
				double zoom = 1 + 3/min;
				double dx = col - binWidth2/2;
				double dy = row - binHeight/2;
				double r = Math.sqrt(dx*dx+dy*dy);
				double p = r/min;
				// Beyond zoom, elevation, azimuth, x and y all stay 0.
				if (p <= zoom) {
					elevation = -9.999999842920367E07;
					// asin needs p below 1. Between 1 and zoom, elevation keeps the value set just
					// above.
					if (p < 1) elevation = Math.asin(p);
					// Elevation is exactly 0 only when p is 0, where r is 0 and the division below
					// would fail.
					if (elevation == 0) {
						x = 0;
						y = 0;			
					} else {
						double tanr = Math.tan(elevation);
						x = distance*tanr*dx/r;
						// The y sign is flipped because image rows grow downward.
						y = -distance*tanr*dy/r;
						elevation *= 180/Math.PI;
						// Azimuth is 90 minus the atan2 angle, in the range -90 to 270. Negative
						// values wrap into 0..360 below.
						azimuth = 90-Math.atan2(y,x)*180/Math.PI;
					}
				} 
			} else {
				// tan takes radians, so currentAngle is read as thousandths of a radian per pixel.
				// For example, 2 at 3 m gives about 0.006 m per pixel.
				double tanu = distance*Math.tan(currentAngle/1000);
				// The pan offsets are given in degrees and shift the plane point at the given
				// distance.
				double tanCam = distance*Math.tan(Math.PI*panCamDeg/180);
				double tanCamYaw = distance*Math.tan(Math.PI*phaseOffset/180);
				y = -(tanu*(row-binHeight/2) - tanCamYaw);
				x = tanu*(col-binWidth2/2) + tanCam;
				double r = Math.sqrt(x*x+y*y+distance*distance);
				// Elevation is the angle between the point and the axis pointing straight out to
				// the plane.
				elevation = 180/Math.PI*Math.asin(Math.sqrt(x*x+y*y)/r);
				azimuth = 90-Math.atan2(y,x)*180/Math.PI;
			}
			if (azimuth < 0) azimuth = azimuth + 360;
			String timeToSeconds = dateFormat.format(new Date(currentTime));
			String seriesTime = IJ.d2s((currentTime-referenceTime)/1000.00, 3);
			String inputChars = seriesTime + "\t" + IJ.d2s(centerFrequency, 1);
			if (bandwidthThree) inputChars = inputChars + "\t" + IJ.d2s(pulseRate,1)+ "\t" + IJ.d2s(centerFrequency/(pulseRate/60F),2);
			if (isStoplight) {
				String zone = "red";
				if (indicatorLevel == 1) zone = "yellow";
				else if (indicatorLevel ==2) zone = "green";
				inputChars += "\t" + IJ.d2s(peakValue, 2) + "\t" + zone + "\t" + IJ.d2s(referencePower,2) + "\t" + IJ.d2s(elevation, 1) + 
						"\t" + IJ.d2s(azimuth, 1) + "\t" + IJ.d2s(x, 3) + 
						"\t" + IJ.d2s(y, 3) + 
						"\t" + IJ.d2s(distance, 3) + "\t" + timeToSeconds;
				
			} else if (arrayMicCount > 0) {
				// Puts the first constraint's power over the median as a percentage, capped at
				// 100. A value 3 dB below the median gives about 50.1. constraintPowers must hold
				// an entry whenever arrayMicCount is positive.
				double sir = 100*Math.pow(10,(constraintPowers[0]-median)/10);
				if (sir>100) sir = 100;
				inputChars += "\t" + IJ.d2s(peakValue, 2) + "\t" + IJ.d2s(median, 2) + "\t" + IJ.d2s(constraintPowers[0], 2) + "\t" + IJ.d2s(sir, 1)  +
						"\t" + IJ.d2s(referencePower,2) + "\t" + IJ.d2s(elevation, 1) + 
						"\t" + IJ.d2s(azimuth, 1) + "\t" + IJ.d2s(x, 3) + 
						"\t" + IJ.d2s(y, 3) + 
						"\t" + IJ.d2s(distance, 3) + "\t" + timeToSeconds;
			} else {
				inputChars += "\t" + IJ.d2s(peakValue, 2) + "\t" + IJ.d2s(median, 2)  +  "\t" + IJ.d2s(referencePower,2) + "\t" + IJ.d2s(elevation, 1) + 
						"\t" + IJ.d2s(azimuth, 1) + "\t" + IJ.d2s(x, 3) + 
						"\t" + IJ.d2s(y, 3) + 
						"\t" + IJ.d2s(distance, 3) + "\t" + timeToSeconds;
			}
			// The located-peak row is logged only when exactly one ROI exists.
			if (showResults && roiCount == 1) {
				peakWindow.append(inputChars + "\n");
				if (!peakWindow.isVisible()) {
					if (peakWindowWidth != 0) peakWindow.setLocation(windowX, windowY);
					peakWindow.show();				
				}
			}
		}
		
	}

	/**
	 * The header has Median, Low and High, then one column per microphone, then time. This order
	 * must match the rows from logOasplRow.
	 */
	void createOasplWindow() {
        String col0 = translator.translate("Median") + "\t" + 
        		translator.translate("Low") + "\t" + 
        		translator.translate("High") + "\t";
		for (int i=0; i<elementCount; i++) col0 += "Mic " + (i+1) + "\t";
        col0 += translator.translate("Time_s") + "\n";
		oasplWindow = new PeakListWindow(this, "Microphone OASPL", col0, "", oasplWidth, oasplHeight);
        peakWindow.setLocation(peakX, peakY);
	}
	void logOasplRow() {
		if (showOaspl) {
			if (oasplWindow == null) createOasplWindow();
			// microphones far below or above the overall power
			String loIds = ""; 
			String hiIds = "";
			// Microphones at ten times the overall power or more, or at a tenth or less, are
			// listed by their 1-based number.
			double aHi = oasplPower*10;
			double aLo = oasplPower/10;
			for (int i=0; i<elementCount; i++) {
				if (amplitudeVector[i] >= aHi) hiIds +=  " " + (i+1);
				if (amplitudeVector[i] <= aLo) loIds +=  " " + (i+1);
			}
			// 1e-99 keeps log away from zero. logScale turns the natural log into 10*log10, so a
			// power of 1 reads as calibrationOffset, -21.5 dB. Results are floored at -99.
			float peakValueLast = calibrationOffset + logScale*(float)Math.log(1e-99 + oasplPower); 
			if (peakValueLast < -99) peakValueLast = -99;
			String inputChars = IJ.d2s(peakValueLast, 1) +  "\t" + loIds + "\t" + hiIds + "\t";
			for (int i=0; i<elementCount; i++) {
				float pw = calibrationOffset + logScale*(float)Math.log(1e-99 + amplitudeVector[i]); 
				if (pw < -99) pw = -99;
				inputChars += IJ.d2s(pw, 1) + "\t";
			}
			String timeToSeconds = dateFormat.format(new Date(currentTime));
			inputChars += timeToSeconds;
			if (oasplWindow == null) createOasplWindow();
			oasplWindow.append(inputChars + "\n");
			oasplWindow.show();	
		}
	}	
	// Asks for a license key until it matches the hash of the array serial number.
    private boolean checkLicense(String arrayID) {
		String suv = "LICENSE_SALT_PLACEHOLDER";
		char[] hexpacker = "0123456789ABCDEF".toCharArray();
		// The expected key is the first licenseKeyWidth hex digits of the SHA-1 digest of the
		// serial number followed by suv.
		String kh = hashKey(arrayID + suv, hexpacker, licenseKeyWidth);

		boolean grantLicense = false;
		while (!grantLicense) {
			grantLicense = true;
			licenseKey = settings.get("optinav.licenseKey", "no key");
			if (!kh.equalsIgnoreCase(licenseKey)) {
				grantLicense = false;
				SettingsDialog gd = new SettingsDialog("License Acme BeamformX for this array", magDialog, languageIndex);
				gd.setFont(dialogFont);
				gd.addMessage("                Array serial number:   " + arrayID);
				gd.addMessage(" Obtain key from Acme: licensing@acme.example, (555)555-0100, www.acme.example");
				gd.addStringField("Acme_License_Key",licenseKey,licenseKeyWidth);
				gd.showDialog();
				if (gd.wasCanceled()) {
					return false;
				}
				licenseKey = gd.getNextString();
				// The entered key is stored before the next pass, which reads it back from
				// settings and compares it again.
				settings.set("optinav.licenseKey", licenseKey);
			}
			// Settings are saved on every pass, and a failed save is ignored.
			try {
				settings.save();
			} catch (IOException e) {}
		}
		return grantLicense;
	}
	/**
	 * Returns null if SHA-1 or UTF-8 is not available.
	 */
	private static String hashKey (String input, char[] hexpacker, int siz) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(input.getBytes("UTF-8"));
			byte[] digest = md.digest();
			String hex = toHex(digest, hexpacker, siz);
			return hex;
		} catch (Exception ex) {
			System.out.println("Exception " + ex);
		}
		return null;
	}
	/**
	 * Writes two uppercase digits per byte, high nibble first, then keeps the first siz
	 * characters. siz must not exceed twice the byte count, which is 40 for SHA-1, or substring
	 * throws.
	 */
	private static String toHex(byte[] bytes, char[] hexpacker, int siz) {
		char[] chars = new char[bytes.length * 2];
		for(int i = 0; i < bytes.length; i++){
			int b = bytes[i] & 0xFF;
			chars[i*2] = hexpacker[b >>> 4];
			chars[i*2+1] = hexpacker[b & 0x0F];
		}
		return new String(chars).substring(0,siz);
	}	 


	int licenseKeyWidth = 6;
	@Override
	public void keyPressed(KeyEvent e)
	{		
		int keyCode = e.getKeyCode();
		// While capture holds playback, all keys are ignored.
		if (playbackLocked) return;

		int k = positionScrollbar.getValue();
		int p = k;
		if (keyCode == KeyEvent.VK_UP) {
			// Up and down step through freqs within 0..freqCount-1, recompute the engine order,
			// and redraw the current frame.
			if (currentIndex < freqCount-1) {
				currentIndex += 1;
				centerFrequency = freqs[currentIndex];
				eoValue = centerFrequency/(pulseRate/60F);
				seekFrame(k,true);
			}
		}
		else if (keyCode==KeyEvent.VK_DOWN) {
			if (currentIndex > 0) {
				currentIndex -= 1;
				centerFrequency = freqs[currentIndex];
				eoValue = centerFrequency/(pulseRate/60F);
				seekFrame(k,true);
			}
		} 
		else if (keyCode==KeyEvent.VK_RIGHT) {
			// Left and right move one column and stay within 0..columnCount-1.
			if (positionScrollbar.getValue() < columnCount-1) {
				p += 1;
				seekFrame(p,false);
			}
		} 
		else if (keyCode==KeyEvent.VK_LEFT) {
			if (positionScrollbar.getValue() > 0) {
				p -= 1;
				seekFrame(p,false);
			}
		} 
		// This runs for every key. Keys with no action pass the unchanged position.
		roiPending = true;
		updateRoi(p);
	}

	@Override
	public void keyReleased(KeyEvent e) {}
	@Override
	public void keyTyped(KeyEvent e) {}
	
	private void drawSpectrumAxes()	{
	    int fontHeightPoints = 14;
	    int paddingPixels = 2;
		
	    Font f = new Font("Monospaced",Font.BOLD,fontHeightPoints);
    	FontMetrics metrics = GUI.createBlankImage(128,64).getGraphics().getFontMetrics(f);
    	int stringWidth;

    	int x, y;
		double[] fl;
		// Above 15 kHz, labels step by 5 kHz. Otherwise they step by 1 kHz.
		if (maxSpectFreq > 15) {
			double[] flt = {0,5,10,15,20};
			fl = flt;
		} else {
			double[] flt = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
			fl = flt;
		}
		displayProcessor.setColor( Color.white );
		
    	// vertical axis frequencies
    	stringWidth = 0;
		int pixels = displayProcessor.getWidth();
		int h = displayProcessor.getHeight();
		// This is kHz per spectrogram row. For example, 48000 Hz and 1024 points give about 0.047.
		double sampleTime = sampleRate / (1000.0 * transformLength);
		
		for (int i = 0; i < fl.length; i++) {
			if (fl[i] > maxSpectFreq) break;
			String label = IJ.d2s(fl[i],0);//units in kHz
			label = label + " k";
			int labelWidth = metrics.stringWidth(label);
			x = this.leftMargin - stringWidth - labelWidth;
			y = h - bottomMargin - (int)(fl[i]/sampleTime) - 1 + fontHeightPoints/2;
			// Labeling stops once a label would sit above the image.
			if (y<0) break;
			
			displayProcessor.moveTo(x,y);
			displayProcessor.drawString(label);
		}
    	
	    int x2;
		int y2;    	
		
	    // vertical ticks
	    int labelCount = 0, increment = 1;
	    
		// Draws a tick every 1 kHz until one reaches the top edge.
		while (true) {
			double value = labelCount * increment;
			y = h - bottomMargin - (int)(value/sampleTime) - 1;
			if (y <= 0) {
				break;
			}
			x = this.leftMargin;
			x2 = x - 3;
			displayProcessor.moveTo(x, y);
			displayProcessor.lineTo(x2, y);
			labelCount++;
		}    	
	    // horizontal ticks and label

		y2 = displayProcessor.getHeight() - bottomMargin;
		labelCount = 0;
		increment = 10;
		// Columns are ticked every 1 s under 40 s of span and every 10 s otherwise. Every tenth
		// tick is longer.
		if (secondsPerRing < 40) increment = 1;
		
		while (true) {
			x2 = (int)((labelCount*increment)/pixelPitch) + leftMargin;
			if (x2 >= pixels)
				break;			
			displayProcessor.moveTo(x2,y2);
			displayProcessor.lineTo(x2,y2+2);
			if (labelCount%10==0) displayProcessor.lineTo(x2,y2+6);
			labelCount++;
		}
		
		String label = IJ.d2s(secondsPerRing, 0) + "  seconds";
		stringWidth = metrics.stringWidth(label);
	    int yc = displayProcessor.getHeight();
	    int xc = this.leftMargin + (this.columnCount)/2 - stringWidth/2;
	    displayProcessor.moveTo(xc, yc);
	    displayProcessor.drawString(label);
	}
	
	final void endCapture() {
		setIdleState();
	}
	final void resume() {
		// Offline, resuming only raises pendingResume, and the switch to capture waits for that
		// flag to be read.
		if (offlineMode) {
			pendingResume = true;
		} else {
			setCaptureState();
		}
	}
	private void setCaptureState() {
		// blurLevel above 2 is brought down to 2 before capture.
		if(blurLevel>2) setResolution(2,true);
		// The dirty flags force frequency and phase data to be rebuilt for the new capture.
		frequencyDirty = true;
		phaseDirty = true;
		if (frameReader != null) frameReader.prepareCapture();
		capturing = true;
		playbackLocked = true;
		if (muteControl != null) muteControl.setValue(playbackCheckBox.isSelected());
		acquisitionReady = true;
		button.setEnabled(false);
		startButton.setEnabled(false);
		stopButton.setEnabled(true);
		pendingResume = false;
	}
	final void setIdleState() {
		capturing = false;
		playbackLocked = false;
		acquisitionReady = false;
		// At end of input the button stays disabled.
		if (eof) button.setEnabled(false);
		else button.setEnabled(true);
		startButton.setEnabled(true);
		stopButton.setEnabled(false);
		pendingStop = false;
	}
	private AudioFormat createAudioFormat() {
		float rate = audioSampleRate;
		int channels = 1;
		boolean bigEnd = false;
		// The audio format is 16-bit signed PCM, mono, little-endian.
		return new AudioFormat(rate, 16, channels, true, bigEnd);
	}

	protected void stopSample() {
		try {ccmAccess.stopInput();} catch (Exception e) {}
	}
	protected void closeConnection() {
		try {ccmAccess.close();} catch (Exception e) {}
	}		
	protected void setupCcmAccess() {
		try {
			ccmAccess.setTimeDomainEnabled(true);
			ccmAccess.setTimeDomainBlockSize(blockSize);
			ccmAccess.setFrequencyDomainEnabled(false);
		} catch (Exception e) {
			showError("Exception setting up array: " + e);
			// Any setup failure shows the error and ends the process.
			System.exit(0);
		}
	}
	
	void updateSpectrumPlot() {
		int start = 0;
		// This is the highest bin index to plot. 25 kHz with a 50 Hz tolerance gives 501, clamped
		// to freqCount-1.
		int top = (int) (maxSpectFreqkHz*1000/freqTolerance) + 1;
		if (top > freqCount-1) top = freqCount-1;
		if (bandwidthThree) {
			plot = new Plot(translator.translate("Spectrum"), translator.translate("Engine Order"), translator.translate("dB"), engineOrders, spectrumDb);
			plot.setFont(dialogFont);
			plot.setLimits(start,engineOrders[top],minLevel,maxLevel);
		} else {
			plot = new Plot(translator.translate("Spectrum"), translator.translate("Frequency"), translator.translate("dB"), freqs, spectrumDb);
			plot.setFont(dialogFont);
			plot.setLimits(start,freqs[top],minLevel,maxLevel);
		}

		// The window is created only on the first call. Its saved size is used once one has been
		// stored.
		if (plotWindow == null && plot != null) {
			this.plotWindow = plot.show();
			this.plotWindow.setResizable(true);
			this.frameCanvas = plotWindow.getCanvas();
			Dimension d = plotWindow.getSize();
			this.plotCanvasWidth = d.width;
			this.plotCanvasHeight = d.height;
			if (plotWidth == 0) plotWindow.setLocationAndSize(20,20,(int)plotCanvasWidth, (int)plotCanvasHeight);
			else plotWindow.setLocationAndSize(plotX, plotY, plotWidth, plotHeight);				
		}
	} 

	final void shutDown() {
	    // Window geometry is saved first, and worker threads are stopped before their streams and
	    // devices close.
	    saveWindowState();
		if (model != null ) model.terminate();
		if (displayThread != null ) displayThread.terminate();
		if (acquisitionThread != null) acquisitionThread.terminate();
		
		try {
			if(offlineMode) inputStream.close();
			else {
				frameGrabber.release();
				stopSample();
				closeConnection();
			}
			if (dataOut != null) {
				dataOut.flush();
				dataOut.close();
				dataOut = null;
			}
			if (sourceDataLine != null) {
				sourceDataLine.drain();
				sourceDataLine.close();
			}
		} catch (IOException e2) {} 
		catch ( Exception ex) {}
		try {settings.save();} catch (IOException e) {}
		System.exit(0);
	}

	void saveWindowState() {
		if (this.imageWindow != null) {
			this.settings.set("optinav.xSGw",this.imageWindow.getX());
			this.settings.set("optinav.ySGw",this.imageWindow.getY());
			this.settings.set("optinav.wSGw",(int)this.imageWindow.getWidth());
			this.settings.set("optinav.hSGw",(int) this.imageWindow.getHeight());
			this.settings.set("optinav.magSpectrogram",this.magSpectrogram);
			
		}
		if (this.displayWindow != null) {
			this.settings.set("optinav.xDSw",this.displayWindow.getX());
			this.settings.set("optinav.yDSw",this.displayWindow.getY());
			this.settings.set("optinav.wDSw",(int) this.displayWindow.getWidth());
			this.settings.set("optinav.hDSw",(int) this.displayWindow.getHeight());
			Dimension d = this.displayWindow.getSize();
			this.magDisplay = d.width/this.displayWidth;
			double mag2 = d.height / this.displayHeight;
			if (mag2 < this.magDisplay) this.magDisplay = mag2; // use whichever dimension is limiting
			this.settings.set("optinav.magDisplay",this.magDisplay);
		}
	
		if (this.monitor != null) {
			this.settings.set("optinav.xPAw",(int) (this.monitor.getX()));
			this.settings.set("optinav.yPAw",(int) (this.monitor.getY()));
			this.settings.set("optinav.wPAw",(int) (this.monitor.getWidth()));
			this.settings.set("optinav.hPAw",(int) (this.monitor.getHeight()));
		}
		if (this.secondaryRoiSource != null) {
			this.settings.set("optinav.xINw",(int) (this.secondaryRoiSource.getX()));
			this.settings.set("optinav.yINw",(int) (this.secondaryRoiSource.getY()));
			this.settings.set("optinav.wINw",(int) (this.secondaryRoiSource.getWidth()));
			this.settings.set("optinav.hINw",(int) (this.secondaryRoiSource.getHeight()));
		}
		if (this.plotWindow != null) {
			this.settings.set("optinav.xSPw",this.plotWindow.getX());
			this.settings.set("optinav.ySPw",this.plotWindow.getY());
		}
		// The stored plot size is the drawing frame, not the whole window.
		if (this.plot != null) {
			Rectangle frame = this.plot.getDrawingFrame();
			plotWidth = frame.width;
			plotHeight = frame.height;
			this.settings.set("optinav.wSPw",plotWidth);
			this.settings.set("optinav.hSPw",plotHeight);
		}
		if (this.controlFrame != null) {
			this.settings.set("optinav.xCDw",this.controlFrame.getX());
			this.settings.set("optinav.yCDw",this.controlFrame.getY());
			this.settings.set("optinav.wCDw",this.controlFrame.getWidth());
			this.settings.set("optinav.hCDw",this.controlFrame.getHeight());
		}
		if (this.peakWindow != null) {
			this.settings.set("optinav.xPKw",this.peakWindow.getX());
			this.settings.set("optinav.yPKw",this.peakWindow.getY());
			this.settings.set("optinav.wPKw",this.peakWindow.getWidth());
			this.settings.set("optinav.hPKw",this.peakWindow.getHeight());
		}
	}
}
