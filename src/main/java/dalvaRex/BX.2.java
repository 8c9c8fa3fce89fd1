package dalvaRex;

import Jampack.JampackException;
import Jampack.Z;
import Jampack.Zmat;

import com.sig.ccm.CcmAccess;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.ProgressBar;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * This class registers itself as the key listener on the spectrogram canvas, on frameCanvas and on
 * the display canvas.
 */
public class BX implements KeyListener {
	  double version=5.005;
	  String buildDate="May 16 2019";
	  double dataVersion = 0.0;
	  ImageSource acquisitionThread=null;
	  DisplayThread displayThread=null;
	  Solver model=null;
	  Java2DFrameConverter frameConverter=null;
	  boolean debugEnabled=false;
	  TextWindow logWindow=null;

	  volatile double blockPeriodMs;                 

	  volatile String serialNumber="serial";

	          ImageCanvas displayCanvas=null;
	          PropertyStore dataStore;     
	          DataInputStream inputStream = null;
	          PropertyStore settings;
	          String userHome = null;            
	          String prefsFilePath = null;
	          CcmAccess ccmAccess = null;          
	          FrameReader frameReader = null;      
	          volatile boolean capturing = false;  


	  volatile boolean playbackLocked = false;     
	  volatile boolean acquisitionActive = false;
	  volatile int readIndex = 0;
	  volatile int ringOffset = 0;


	 volatile boolean paused= false;        
	 volatile boolean cameraWarmedUp = false;


	           FloatControl gainControl = null;   
	          BooleanControl muteControl = null;   
	           int[] cameraPixels = null;           
	   int[] displayPixels = null;   
	  double[][] pixelCoordinates = null;
      int[] beamformPixels = null;


	  boolean[] pixelMask=null;                
	  double[] frameTimes=null;                    
	   int maxRoiCount = 10;                
	  Zmat projectionRight=null;
	  Zmat projectionLeft=null;
	   Zmat steeringMatrix=null;                    

	  float overlayAlpha=0.3f;                     
	  ImagePlus cameraImage=null;                  
	  ImagePlus beamformImage=null;                
	  ImagePlus bf32Image=null;                   
	          ImagePlus annotationImage=null;      
	  ImagePlus displayImage=null;                  
	 ImagePlus spectrogramImage=null;                        
	  ImageCanvas canvas;
	  ImageWindow imageWindow;

	  ImageProcessor displayProcessor=null;         
	  ImageProcessor displayProcessor2=null;        
	  float[] logImage=null;                       
	  int leftMargin,rightMargin,originY,bottomMargin;
	   JCheckBox checkBox;                          
	   JButton button;                              

	  volatile float pulseRate = 1000.0f;
	  volatile boolean setupComplete = false;
	  int width = 640;
	  int height = 480;
	  volatile long startTimeMillis;
	  int blurLevel = 1;
	  int sampleRate = 0;
	  int tl;
	  int blockSize;
	  int blockSize2;
	  int halfLength;
	  int blocksPerFrame;
	  int blockCount;
	  int blockCount2;
	  int lineStride;
	  double pixelPitch;
	  double framePeriod;
	  double secondsPerRing;
	  int blocksPerRing;
	  int columnCount;
	  int[] frameBuffer = null;
	  float[][] spectrogram = null;
	  int audioSampleRate;
	  double audioDurationSec;
	  float[] audioRing = null;
	  int audioBufferSize;
	  double framesPerSecond;
	  double maxSpectFreq;
	  int bytesPerSample;
	  int bufferBytes;
	  int inputBufferBytes;
	  int bufferSize;
	  byte[] buffer;
	  volatile boolean newFormat = false;
	  double inputSkipSeconds;

	  volatile double magDisplay = 1.0;
	  volatile double magSpectrogram = 1.0;
	  volatile double maxSpectFreqkHz = 25.0;
	  Font dialogFont = null;
	  Font monoFontSmall = null;
	  volatile double displayWidth;
	  volatile double displayHeight;
	  volatile double spectrogramWidth;
	  volatile double spectrogramHeightPx;

	          SourceDataLine sourceDataLine=null;           
	          byte[] audioBytes=null;                 
	          float[] audioFloats=null;               
	          int audioSampleCount;
	        int[] angleTable={20, 25, 30, 35, 23, 28,
	                            33, 38, 0, 5, 10,
	                            15, 3, 8, 13, 18,
	                            21, 26, 31, 36};

	          float[][] frameMatrix = null;
	          float[] frameValues;                         
	          float[] frameAverages;
	          float[][] spectrumFrames;                    
	  int freqCount;
	  int rowCount;
	  volatile int nullIndex = 30;
	  volatile double centerFrequency = 4000.0;
	  volatile int nFramesTrigger = 10;
	  volatile int frameOffset = 2;
	  volatile float cutoffHz = 1000.0f;
	  volatile int cutoffBin = 1;
	  int elementCount;
	IndexColorModel colorModel = null;
	          ImagePlus waveformImage=null;               
	          ImagePlus dialogImage=null;                   
	  int currentIndex;
	 ImageCanvas frameCanvas;                

	  float[] spectrumReal=null;                   
	  float[] spectrumImag=null;
	  float[] spectrumPower=null;
	  float[] spectrumDb=null;
	  float[] freqs=null;                          
	  float[] engineOrders=null;                   
	  float[] spectrumNormalized=null;             
	  float[] hannWindow=null;                     
	  float[][] magnitudesA=null, magnitudesB=null, magnitudesC=null;
	  float[][] magnitudesD=null, magnitudesE=null, magnitudesF=null;
	  float[] sinTable=null;                       
	  float[] cosTable=null;
	  float[] sampleBuffer=null;                   
	  float[][] ringSpectra=null;                  
	  RecursiveFilter processor=null;                    
	  float[] floatWork=null;
	          float freqTolerance;
	              Zmat correlationMatrix=null;                 
	              Zmat covarianceMatrix=null;                  
	              Zmat eigenVectors=null;                      
	  Zmat inverseMatrix=null;                     
	  Zmat residualMatrix=null;                    
	  Zmat dataMatrix2=null;                        
	  Zmat outputMatrix=null;                      
	  Zmat[] constraints=null;                     
	  double[] eigenValues=null;                   
	  double[] delayVector=null;                   
	  double[] phaseVector=null;                   
	  double[] amplitudeVector=null;               
	  double[] pressureVector=null;                
	  double[] sumVector=null;                     
	  double[] tempVector=null;                    
	  double[] scaleVector=null;                   
	  float[] floatVector=null;                    
	  Zmat rightMatrix=null;                        
	  Z zeroComplex=null;                          
	  Z oneComplex=null;                            
	 ColorProcessor beamformProcessor=null;  
	  ImageProcessor heatmapProcessor=null;
	                 double[] constraintPowers=null;             
	 double[] ringWeights;                            
	  volatile boolean offlineMode = false;

	 int[] blockPixels = null;
	 int[] blockPixelsAlt = null;
	           boolean ringFull;          

	  GaussianBlur blurFilter = null;
	  RankFilters rankFilter = null;               
	  ImageResultWindow displayWindow = null;
	  volatile int spectrogramX;

	
	
	/**
	 * The setup order matters. Settings come first, then the mode is chosen, then the timing is
	 * derived, then buffers, windows and threads are created, and then the controller is set up.
	 * Every size below depends on tl, sampleRate and framesPerSecond having been set by this
	 * point.
	 */
	public void run() {

		progressBar = new ProgressBar(50, 16);
		frameConverter = new Java2DFrameConverter();

		
		dialogFont = new Font("Monospaced", Font.PLAIN, 18);
		monoFontSmall = new Font("Monospaced", Font.PLAIN, 18);
		dataVersion = version;

		
		dateFormat2 = new SimpleDateFormat("yyyyMMdd-HHmmss");

		// Create result data keys
		dataStore = new PropertyStore();


					userHome = System.getProperty("user.home");
				
					prefsFilePath = userHome + File.separator + "optinav_prefs.txt";
			
			settings = new PropertyStore(userHome, prefsFilePath);

				

				settings.load();


		loadSettings();



						languageIndex = (int)settings.get("optinav.languageChoice", 0d);

			translator = new Translator(languageIndex);
			dateFormat = translator.createDateFormat();
						refreshLevelLabels();


		Dimension screenDim = IJ.getScreenSize();
		int w = (int) screenDim.width;
		int h = (int) screenDim.height;
		int border = 30;


		magSpectrogram=settings.get("optinav.magSpectrogram", 1.0d);

		spectrogramX = (int) settings.get("optinav.xSGw", 0d);	
		spectrogramY = (int) settings.get("optinav.ySGw", 0d);
		spectrogramW = (int) settings.get("optinav.wSGw", 0d);
		spectrogramH = (int) settings.get("optinav.hSGw", 0d);

		// Only the upper bound is clamped, so a saved window corner stays at least 30 px inside
		// the screen. Negative values pass through.
		if (spectrogramX > w - border)
			spectrogramX = w - border;
		if (spectrogramY > h - border)
			spectrogramY = h - border;

		// spectrumWindow
		spectrumX = (int) settings.get("optinav.xSPw", 0d);
		spectrumY = (int) settings.get("optinav.ySPw", 0d);
		spectrumW = (int) settings.get("optinav.wSPw", 0d);
		spectrumH = (int) settings.get("optinav.hSPw", 0d);
		if (spectrumX > w - border)
			spectrumX = w - border;
		if (spectrumY > h - border)
			spectrumY = h - border;


		// displayWindow

		displayX = (int) settings.get("optinav.xDSw", 0d);
		displayY = (int) settings.get("optinav.yDSw", 0d);
		displayW = (int) settings.get("optinav.wDSw", 0d);
		displayH = (int) settings.get("optinav.hDSw", 0d);

		if (displayX > w - border)
			displayX = w - border;
		if (displayY > h - border)
			displayY = h - border;




		//controlWindow
		controlX = (int) settings.get("optinav.xCDw", 0d);
		controlY = (int) settings.get("optinav.yCDw", 0d);
		controlW = (int) settings.get("optinav.wCDw", 0d);
		controlH = (int) settings.get("optinav.hCDw", 0d);
		if (controlX > w - border)
			controlX = w - border;
		if (controlY > h - border)
			controlY = h - border;


		// peak list

		windowX= (int) settings.get("optinav.xPKw", 0d);
		windowY= (int) settings.get("optinav.yPKw", 0d);
		// The peak list and the metrics window fall back to a size of 400x300 when no value is
		// saved.
		peakWindowWidth= (int) settings.get("optinav.wPKw", 400d);
		peakWindowHeight= (int) settings.get("optinav.hPKw", 300d);


		if (windowX > w - border)
			windowX = w - border;
		if (windowY > h - border)
			windowY = h - border;


		metricsX= (int) settings.get("optinav.xMLw", 100d);
		metricsY= (int) settings.get("optinav.yMLw", 100d);
		metricsW= (int) settings.get("optinav.wMLw", 400d);
		metricsH= (int) settings.get("optinav.hMLw", 300d);


		if (metricsX > w - border)
			metricsX = w - border;
		if (metricsY > h - border)
			metricsY = h - border;


		//inputWindow
		inputX = (int) settings.get("optinav.xINw", 0d);
		inputY = (int) settings.get("optinav.yINw", 0d);
		inputW = (int) settings.get("optinav.wINw", 0d);
		inputH = (int) settings.get("optinav.hINw", 0d);

		if (inputX > w - border)
			inputX = w - border;
		if (inputY > h - border)
			inputY = h - border;



		paX = (int) settings.get("optinav.xPAw", 0d);
		paY = (int) settings.get("optinav.yPAw", 0d);
		paW = (int) settings.get("optinav.wPAw", 0d);
		paH = (int) settings.get("optinav.hPAw", 0d);
		if (paX > w - border)
			paX = w - border;
		if (paY > h - border)
			paY = h - border;




		try {
			// Only NoClassDefFoundError is caught. It switches the program to offline mode, and
			// any other error propagates.
			ccmAccess = new CcmAccess(); // may throw Error

		} catch (NoClassDefFoundError e) {
			ccmAccess = null;
			offlineMode = true;

		}

		boolean retOrig = setupOperatingMode();
		// If setupOperatingMode fails, the settings are saved, any IOException is ignored, and the
		// process exits with status 0.
		if (!retOrig) {
			try {
				settings.save();
			} catch (IOException e) {
			}
			System.exit(0);
		}

		
		if (!offlineMode &&debugEnabled) appendLog("CcmAccess created");


		if (debugEnabled) appendLog("BeamformX version = " + version);

		if (debugEnabled) appendLog("BeamformX versionDate = " + buildDate);

		if (!offlineMode) System.out.println("Online sampple rate = " + sampleRate);


		
		// tl must be set before this point. If tl is odd, both halves round down; tl = 1024 gives
		// 512.
		blockSize = tl / 2;
		halfLength = tl / 2;

		
		// The size of every complex matrix and vector below comes from blockCount2.
		blockCount2 = 40;

		audioSampleRate = 44100;
		audioDurationSec = 180.0;
		bytesPerSample = 4;
		// The product blockSize*audioSampleRate is divided in integer arithmetic, so sampleRate
		// must be nonzero by now and the result is truncated. For example, 512*44100/48000 = 470
		// samples, which takes 940 bytes at 2 bytes each.
		audioBytes = new byte[(int) (blockSize * audioSampleRate / sampleRate * 2)];
		audioFloats = new float[(int) (blockSize * audioSampleRate / sampleRate)];
		audioSampleCount = audioBytes.length / 2;
		// This is the bin that holds centerFrequency. For example, 4000*1024/48000 rounds down to
		// 85.
		currentIndex = (int) (centerFrequency * tl / sampleRate);


		openPeakList();


		updateColorModel();




		dataStore.set("data.framesPerSecond", framesPerSecond);
		dataStore.set("data.tl", tl);
		dataStore.set("data.secondsPerRing", secondsPerRing);
		dataStore.set("data.width", width);
		dataStore.set("data.height", height);
		dataStore.set("data.theBlockSize", blockSize);
		dataStore.set("data.serialNumber", serialNumber);
		dataStore.set("data.version", version);
		dataStore.set("data.theSampleRate", sampleRate);


		// blocksPerFrame is rounded to the nearest whole block, kept at 2 or more and made even.
		// For example, 48000 Hz, 25 frames per second and a block size of 512 give 48000*0.04/512
		// = 3.75, which rounds to 4 and is already even.
		pixelPitch = 1d / framesPerSecond;

		blocksPerFrame = (int) (sampleRate * pixelPitch / blockSize + .5);
		if (blocksPerFrame < 2)
			blocksPerFrame = 2;
		if (blocksPerFrame % 2 == 1)
			blocksPerFrame++;
		

		// One frame record holds the samples of blockCount2 channels for one frame, then one
		// image, then 2 extra ints. bufferBytes below is bytesPerSample times this same sum, so
		// the two formulas must change together. For example, 40*512*4 + 640*480 + 2 = 389122.
		lineStride = blockSize * blocksPerFrame * blockCount2  + width * height+ 2;

		// recalculate framesPerSecond, pixelPitch


		pixelPitch= 1.0d * blocksPerFrame * blockSize/sampleRate;
		// The frame timing is recomputed from the whole number of blocks, so one frame is always
		// an exact multiple of blocks. With 4 blocks of 512 at 48000 Hz, a frame lasts 0.042667 s
		// and the rate becomes 23.4375 frames per second instead of the requested 25.
		framesPerSecond = 1.0d * sampleRate / (blockSize * blocksPerFrame);

	
		System.out.println("secondsPerFrame = " + pixelPitch);

		if (debugEnabled) appendLog("framesPerSecond = " + framesPerSecond);


		settings.set("optinav.fileVersion", version);


		// For example, 512 samples at 48000 Hz take 10.667 ms.
		blockPeriodMs = (1000.0 * blockSize)/sampleRate;

		settings.set("optinav.version", version);
		settings.set("optinav.framesPerSecond", framesPerSecond);

		settings.set("optinav.maxSpectFreq", maxSpectFreq);
		bufferBytes = bytesPerSample * (blockSize * blockCount2* blocksPerFrame + width * height + 2);

		// inputBufferBytes is set only in offline mode. It is used below to skip into the input
		// file.
		if (offlineMode==true)
			inputBufferBytes = bytesPerSample * (blockSize2 * blockCount2* blockCount + width * height + 2);

		// The audio ring holds 180 s at 44100 Hz, which is 7,938,000 floats.
		audioBufferSize = (int) (audioDurationSec * audioSampleRate);
		audioRing = new float[audioBufferSize];
		bufferSize = bufferBytes;

		buffer = new byte[bufferSize];
		startTimeMillis = System.currentTimeMillis();



		ImageProcessor ip=new ColorProcessor(width, height);
		cameraImage=new ImagePlus("Camera Image", ip);
		cameraPixels=(int[])ip.getPixels();

		blurFilter=new GaussianBlur();
		rankFilter=new RankFilters();


		// allocation of complex matrices and vectors
		try {
			zeroComplex=new Z(0.0);
			oneComplex=new Z(1);
			correlationMatrix=new Zmat(blockCount2, blockCount2);
			covarianceMatrix=new Zmat(blockCount2, blockCount2);
			eigenVectors=new Zmat(blockCount2, blockCount2);
			steeringMatrix=new Zmat(blockCount2, blockCount2);
			projectionRight=new Zmat(blockCount2, blockCount2);
			projectionLeft=new Zmat(blockCount2, blockCount2);
			floatWork=new float[blockCount2];
			dataMatrix2=new Zmat(blockCount2, blockCount2);
			inverseMatrix=new Zmat(blockCount2, blockCount2);
			residualMatrix=new Zmat(blockCount2, blockCount2);
			eigenValues=new double[blockCount2];
			delayVector=new double[blockCount2];
			phaseVector=new double[blockCount2];
			amplitudeVector=new double[blockCount2];
			pressureVector=new double[blockCount2];
			sumVector=new double[blockCount2];
			tempVector=new double[blockCount2];
			scaleVector=new double[blockCount2];
			floatVector=new float[blockCount2];
			outputMatrix=new Zmat(blockCount2, blockCount2);
			constraints=new Zmat[maxRoiCount];
			constraintPowers=new double[maxRoiCount];
			for (int iconstraints=0; iconstraints<maxRoiCount; iconstraints++)
				constraints[iconstraints]=new Zmat(blockCount2, blockCount2);
			rightMatrix=new Zmat(blockCount2, blockCount2);
		} catch (JampackException ex) {
			showError("Out of memory: "+ex);			System.out.println(ex);
		}


		// blocksPerRing counts frames in the ring, as the log label "framesPerRing" below shows.
		// For example, 10 s / 0.042667 s + 0.5 gives 234.
		blocksPerRing = (int) (secondsPerRing / pixelPitch + .5);

		// frameOffset needs blocksPerRing, so it is clamped only after that value is known.
		if (frameOffset < 0)
			frameOffset = 0;
		if (frameOffset >= blocksPerRing)
			frameOffset = blocksPerRing - 1;
		if (nFramesTrigger < 0)
			nFramesTrigger = 0;


		// This is the total number of blocks in the ring, for example 234*4 = 936, which the log
		// reports as "blocksPerRing".
		columnCount = blocksPerRing * blocksPerFrame;



		// The ring holds one full frame record of lineStride ints per frame.
		frameBuffer = new int[lineStride * blocksPerRing];
		blockPixels = new int[blockCount2 * blockSize];
		if (debugEnabled) appendLog("theBlockSize = " + blockSize);

		// blockPixelsAlt stays null unless firmwareAbove5 is set.
		if (firmwareAbove5)
			blockPixelsAlt = new int[blockCount2 * blockSize];

		ringFull = false;

		// scanFrameCount is the number of blocks in one fifth of a second. For example, 48000/512
		// = 93, and 93/5 = 18. It is never set below 4.
		scanFrameCount= sampleRate/blockSize;
		scanFrameCount/=5;

		// never fewer than 4
		if (scanFrameCount < 4) scanFrameCount=4;





		System.out.println("secondsPerRing = " + secondsPerRing);
		System.out.println("framesPerRing = " + blocksPerRing);
		System.out.println("blocksPerRing = " + columnCount);
		System.out.println("blocksPerFrame = " + blocksPerFrame);

		if (debugEnabled) appendLog("secondsPerRing = " + secondsPerRing);

		if (debugEnabled) appendLog("framesPerRing = " + blocksPerRing);

		if (debugEnabled) appendLog("blocksPerRing = " + columnCount);

		if (debugEnabled) appendLog("blocksPerFrame = " + blocksPerFrame);



		cameraPixels = new int[width * height];
		displayPixels = new int[width * height];

		pixelCoordinates = new double[width * height][2];


		pixelMask = new boolean[width * height];



		waveformImage = loadJarImage();


		initGeometry();


			// An index past the last element falls back to 0. This check must come after
			// initGeometry.
			if (nullIndex > elementCount-1)
				nullIndex = 0;


		// set frequency axis
		freqCount = tl / 2;

		// The row count covers bins from 0 up to maxSpectFreq, which is multiplied by 1000 here,
		// out of the freqCount bins that span 0 to sampleRate/2. For example, 512*1000*20/24000 =
		// 426 rows.
		rowCount = (int) (freqCount * 1000 * maxSpectFreq / (sampleRate / 2));

		spectrumReal = new float[freqCount];
		spectrumImag = new float[freqCount];
		spectrumPower = new float[freqCount];
		spectrumDb = new float[freqCount];

		freqs = new float[freqCount];

		engineOrders = new float[freqCount];


		spectrumNormalized = new float[freqCount];

		// This is the spacing between FFT bins. For example, 48000/1024 = 46.875 Hz.
		freqTolerance = 1.0f * sampleRate / tl;


		for (int i = 0; i < freqCount; i++) {
			freqs[i] = i * freqTolerance;
			// pulseRate is divided by 60 to get a base frequency. With 1000 that is 16.667 Hz, so
			// the bin at 468.75 Hz maps to about 28.1.
			engineOrders[i]=freqs[i]/(pulseRate/60.0f);
			spectrumNormalized[i] = (float)aWeighting(freqs[i]);
		}


		// cutoffHz is scaled by 1000 before it is divided by the bin spacing. With the default of
		// 1000 and a spacing of 46.875 Hz, this gives 21333, which the clamp below lowers to
		// freqCount-1.
		cutoffBin = (int) (1000.0f * cutoffHz / freqTolerance);
		if (cutoffBin < 0) cutoffBin = 0;
		if (cutoffBin >= freqCount) cutoffBin = freqCount - 1;	



		spectrogram = new float[blocksPerRing][freqCount];


		// create spectrogram imageWindow

		leftMargin = 38;
		rightMargin = 2;
		originY = 2;
		bottomMargin = 24;

		// The spectrogram has one column per frame of the ring and one row per bin up to
		// maxSpectFreq, plus margins for the axes.
		displayProcessor = new ColorProcessor(blocksPerRing
				+ leftMargin + rightMargin, rowCount + originY
				+ bottomMargin);


		spectrogramImage = new ImagePlus(translator.translate("Spectrogram"), (ImageProcessor) displayProcessor);

		imageWindow = new SpectrogramWindow(this, spectrogramImage);
		imageWindow.setResizable(true);

		Dimension bd = imageWindow.getSize();
		spectrogramWidth = bd.width;
		spectrogramHeightPx = bd.height;

		maxSpectFreqkHz=settings.get("optinav.maxSpectFreqkHz", 25d);

		// A saved width of 0 means no geometry was ever saved, so the window keeps its default
		// placement.
		if (spectrogramW != 0) {
			imageWindow.setLocationAndSize(spectrogramX, spectrogramY, spectrogramW, spectrogramH);

		}
		spectrogramImage.updateAndDraw();

		canvas = spectrogramImage.getCanvas();
		canvas.setMagnification(magSpectrogram);
		
		canvas.addKeyListener(this);

		buildMapping();

		drawOverlay();

		frameCanvas.addKeyListener(this);

		imageWindow.toFront();


		// The twiddle tables hold tl/4 entries each.
		sinTable=new float[tl/4];
		cosTable=new float[tl/4];
		computeTwiddleFactors(tl, sinTable, cosTable);
		sampleBuffer = new float[tl];

		ringSpectra = new float[elementCount + 1][tl];

		selectedIndices=new int[blockCount2];
		eigenWeights = new double[blockCount2];
		workIndex = new double[blockCount2];

		processor = new RecursiveFilter(this);

		// Hanning window for FFT
		hannWindow = new float[tl];
		float windowScaling = 0.0f;
		// This window equals 1+cos, so it is 0 at j=0 and peaks at 2 in the middle, where j equals
		// halfLength. The sum of squares is about 1.5*tl.
		for (int j = 0; j < tl; j++) {
			hannWindow[j] = (float) (1 + Math.cos(Math.PI
					* (j - halfLength)
					/ halfLength));
			windowScaling += hannWindow[j] * hannWindow[j];
		}

		// Normalize window using NoiseEquivalentBW
		float gain = (float) Math.sqrt(2.0f * windowScaling / tl);
		for (int j = 0; j < tl; j++)  {
			hannWindow[j] /= gain; 
		}


		// Magnitude buffers of noise spectra
		magnitudesA = new float[elementCount + 1][halfLength];
		magnitudesB = new float[elementCount + 1][halfLength];
		magnitudesC = new float[elementCount + 1][halfLength];
		magnitudesD = new float[elementCount + 1][halfLength];
		magnitudesE = new float[elementCount + 1][halfLength];
		magnitudesF = new float[elementCount + 1][halfLength];


		displayThread = new DisplayThread(this);
		displayThread.start();




		// Start an AcquisitionThread
		acquisitionThread = new ImageSource(this);
		acquisitionThread.start();
		if (!offlineMode) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
		}


		// There is one column per entry of angleTable.
		frameMatrix = new float[tl][angleTable.length];
		frameValues = new float[angleTable.length];
		frameAverages = new float[tl];
		spectrumFrames = new float[tl][elementCount];
		beamformProcessor = new ColorProcessor(width,
				height);
		beamformPixels = (int[])beamformProcessor.getPixels();


		// if camera display image not yet present, create a black one
		if (cameraImage == null) {
			ImageProcessor ipt = new ColorProcessor(width, height);
			ipt.setColor(Color.black);
			ipt.fill();
			cameraImage = new ImagePlus("No Camera Image", ipt);
		}

		setResolution(blurLevel, true);

		updateColorModel();



		// The FloatProcessor below uses this array as its pixel data, so writing to logImage
		// changes displayProcessor2.
		logImage = new float[blocksPerRing * rowCount]; // initialized to zero

		displayProcessor2 = new FloatProcessor(blocksPerRing, rowCount,
				logImage, colorModel);

		frameTimes = new double[maxRoiCount];


		try {Thread.sleep(200);} catch (InterruptedException ex) {}


		heatmapProcessor.setInterpolationMethod(ImageProcessor.BICUBIC);

		
		FloatProcessor proc32=new FloatProcessor(width, height);
		
		try {Thread.sleep(100);} catch (InterruptedException ex) {}
		
		bf32Image = new ImagePlus("BF 32", (ImageProcessor) proc32);
	



		ImageProcessor ipo=new ColorProcessor(width, height);
		ipo.setColor(Color.black);
		ipo.fill();
		annotationImage=new ImagePlus("Annotations", ipo);
		initAnnotations();

	
		ImageProcessor ipd=new ColorProcessor(width, height);
		ipd.setColor(Color.black);
		ipd.fill();
		displayImage=new ImagePlus(translator.translate("Display"), ipd);

		displayCanvas=new ImageCanvas(displayImage);

		displayWindow=new ImageResultWindow(this, displayImage, displayCanvas);
		displayWindow.setResizable(true);
		displayWindow.show();

		Dimension bd2 = displayWindow.getSize();
		displayWidth = bd2.width;
		displayHeight=bd2.height;
		
		magDisplay=settings.get("optinav.magDisplay", 1.0d);
		if (displayW != 0) {
			displayWindow.setLocationAndSize(displayX, displayY, displayW, displayH);
		}


		ImageProcessor ipb=new ColorProcessor(width, height);
		ipb.setColor(Color.black);
		ipb.fill();
		beamformImage=new ImagePlus("Beamform", ipb);
		initBeamform();

		// audio
		try {
			AudioFormat audioformat = createAudioFormat();
			sourceDataLine = (SourceDataLine) AudioSystem.getLine(
					new DataLine.Info(SourceDataLine.class, audioformat));
			sourceDataLine.open(audioformat);

			// The gain and mute controls are optional. If a control is missing, only that field is
			// set to null.
			try {
				gainControl = (FloatControl) sourceDataLine.getControl(
						FloatControl.Type.MASTER_GAIN);
				gainControl.setValue(0.0f);
			} catch (Exception exe) { gainControl = null; }
			try {
				muteControl = (BooleanControl) sourceDataLine.getControl(
						BooleanControl.Type.MUTE);
				// Playback starts muted.
				muteControl.setValue(true); // start muted
			} catch (Exception exe) { muteControl = null; }

			// If any step of opening the line fails, sourceDataLine is left null and audio output
			// is off.
			sourceDataLine.start();
		} catch (Exception lineEx) { sourceDataLine = null; }

		ImageProcessor ip5 = new ColorProcessor(200, 20);
		ip5.setColor(Color.white);
		ip5.fill();

		try {Thread.sleep(100);} catch (InterruptedException ex) {}
		dialogImage = new ImagePlus("Dialog", ip5);

		try {Thread.sleep(100);} catch (InterruptedException ex) {}


		controlFrame=new ControlFrame(this, translator.translate("Control"));
		// For the control frame, only the location is restored; its size is not.
		if (controlW != 0) {
			controlFrame.setLocation(controlX, controlY);
		}

		controlFrame.show();

		displayCanvas.requestFocus();

		controlFrame.setResizable(false);
		displayCanvas.addKeyListener(this);


		setupComplete = true;
		acquisitionThread.prepare();

		if (offlineMode==true) {
			frameReader=new FrameReader(inputStream, blockPeriodMs, width, height,
					newFormat, blockSize2*blockCount*blockCount2, framePeriod,
					blockSize, elementCount, 
					blockSize2, blockCount);
			if (offlineMode) {
				inputSkipSeconds = settings.get("optinav.inputSkipSeconds", 0.0d);
				if (!hasFrameAt(inputStream, inputSkipSeconds, sampleRate, blockSize2,
						blockCount, inputBufferBytes)) {
					
					showError("Unable to skip "+IJ.d2s(inputSkipSeconds,3)+" seconds from in data file.");
					shutDown();
				}
			}
		}
		else {
			if (debugEnabled) appendLog("Creating CcmAccess");


			if (debugEnabled) {
				String jlp = System.getProperty("java.library.path");
				appendLog("java.library.path before CcmAccess: "+jlp);
			}
			ccmAccess = new CcmAccess(); // may throw Error
			if (debugEnabled) {
				String jlp = System.getProperty("java.library.path");
				appendLog("java.library.path after CcmAccess: "+jlp);
			}


			try { Thread.sleep(100); } 
			catch (InterruptedException eExternal) {
			}

			try {
				if (debugEnabled) appendLog("Reading serial number");

				serialNumber=ccmAccess.getSerialNumber();
			
				if (debugEnabled) appendLog("Controller serial number = "+serialNumber);

				dataStore.set("data.serialNumber", serialNumber);



				// check license only if offline mode is disabled

				if (debugEnabled) appendLog("Checking license key");

				// If the license check fails, the controller is closed before shutting down.
				if (!checkLicense(serialNumber)) {
					try {ccmAccess.close();}
					catch (Exception exx) {}
					shutDown();
				} 

				if (debugEnabled) appendLog("License key checked");



				if (debugEnabled) appendLog("Setting controller properties");

				setupCcmAccess();											

				if (debugEnabled) appendLog("Controller properties set");

			} catch (Exception ex) {
				// Any exception while reading the serial number, checking the license or setting
				// up the controller closes the controller and shuts down.
				showError("Array exception "+ex.getMessage());
				try {ccmAccess.close();}
				catch (Exception exx) {}
				shutDown();
			}
		}


		// turn on the image acquisition
		capturing=true;
		playbackLocked=true;
		acquisitionActive=true;

		readIndex=0;
		ringOffset = 0;
		paused = false;



		if (!offlineMode) {
			// In online mode, this loop polls every 200 ms with no timeout until another thread
			// sets cameraWarmedUp. An interrupt ends the process.
			while(!cameraWarmedUp) {
				try {Thread.sleep(200);}
				catch (InterruptedException eExternal) {
					System.out.println("exception "+eExternal);
					System.exit(0);
				}
			}

			if (debugEnabled) appendLog("Starting delay for camera warm up");

		}


		model=new Solver(this, this);
		// model.run() is called directly, so this method does not return until model.run()
		// returns.
		model.run();

	}



}
