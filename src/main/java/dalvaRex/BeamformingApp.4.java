package dalvaRex;
import Jampack.Zmat;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.filter.GaussianBlur;
import ij.process.Blitter;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

public class BeamformingApp implements KeyListener {

	PowerSpectrumFrame acquisitionThread = null;
	DisplayThread displayThread = null;
	Solver model = null;

	volatile boolean eof = false;
	DataFileWriter dataFileWriter;

	DataInputStream inputStream = null;
	boolean fileOpened = false;
	FrameReader frameReader = null;

	volatile int readIndex = 0;
	volatile boolean paused = false;

	/** True when the ROI on the spectrogram is to be redrawn */
	volatile boolean roiPending = false;
	volatile int lineOffset = 0;

	int[] cameraPixels = null;
	int[] displayPixels = null;

	double pixelCoordinates[][] = null;
	int[] beamformPixels = null;

	boolean[] pixelMask = null;

	volatile boolean mapReady = false;

	float calibrationOffset = -21.5f;

	float overlayAlpha = 0.3f;
	boolean blendMode = true;

	ImagePlus cameraImage = null; // Raw image

	ImagePlus annotationImage = null;
	ImagePlus displayImage = null;
	ImagePlus canvasImage = null;
	ImageCanvas canvas;
	ImageProcessor displayProcessor = null;
	ImageProcessor displayProcessor2 = null;
	float[] logImage = null;

	/** Position of the spectrogram within the display */
	int leftMargin;
	int originY;

	volatile int frameIndex = 0;

	DataOutputStream dataOut = null;

	boolean intelByteOrder;
	int width = 640;
	int height = 480;
	// high (0), medium (1), or low (2)
	int blurLevel = 1;
	int binWidth2 = 320;
	int binHeight = 240;

	/**
	 * Evaluated once at construction; later changes to binWidth2 or binHeight do not update it.
	 */
	int pixelCount = binWidth2*binHeight;
	double catalogVectors[][];
	ImageProcessor imageProcessor = null;

	int sampleRate = 0;
	int blockSize;
	int blocksPerFrame;
	int blockCount;
	int lineStride;
	double pixelPitch;
	int columnCount;

	int frameBuffer[] = null;
	float spectrogram[][] = null;
	int[] lookupTable = null;

	volatile boolean hasRoi = false;
	/** Drone position measured in meters */
	volatile double dronePosX = 0, dronePosY = 0, dronePosZ = 100;
	long currentTime = 0, referenceTime = 0;

	/** true if a maximum has been found */
	volatile boolean peakFound = false;
	volatile double peakValue = -99;

	double inputSkipSeconds;

	volatile int mirrorMode = 0;

	Font dialogFont = null;

	int[] angleTable = {20, 25, 30, 35,
			23, 28, 33, 38,
			0, 5, 10, 15,
			3, 8, 13, 18,
			21, 26, 31, 36};

	int rowCount;

	float logScale = (float) (10.0/logBase);

	volatile double decayTime = 0;

	volatile double camPan = 0;
	volatile double phaseOffsetE = 0;

	/** Field-of-view in mrad */
	volatile double fov = 2; // mrad

	volatile double magnification = 1;
	volatile double bias = 0;

	volatile boolean circularView = false;

	volatile int camChoice = 0;

	volatile double relTemp = 25; // in degrees C

	volatile double maxLevel = 100;
	volatile double minLevel = 0;

	volatile boolean centeringEnabled = true;

	/** Turn autoscale on (true) or off (false) */
	volatile boolean autoScale = true;

	volatile boolean isCentered = true;

	volatile boolean recording = false;

	int elementCount;

	volatile double dynamicRangeBF = 20;
	volatile double displayMax = 0;
	volatile double displayMin = 0;
	/** Distance in meters from camera to the source plane */
	volatile double distance = 3;

	int roiRow;

	int bandEdges[] = new int[2];

	float diagonalValues[] = null;

	ColorProcessor beamformProcessor = null;
	ImageProcessor heatmapProcessor = null;
	double[] weights = null;

	int currentIndex;
	double[] levels;

	volatile boolean offlineMode = false;

	GaussianBlur gaussianBlur = null;
	float[] blurredImage = null;
	SimpleDateFormat fileNameFormat = null;

	boolean levelCheckEnabled = false;
	boolean useDronePosition = false;

	volatile double upperLevel = 100;
	volatile double lowerLevel = 0;
	volatile int levelState = 0;

	String outputDirectory = "";

	volatile boolean levelOverride;

	Translator translator = null;

	/** Opens a time-stamped binary output file, asking for a location if it cannot be created */
	void openDataFile() {
		intelByteOrder = false;
		String name = fileNameFormat.format(Long.valueOf(System.currentTimeMillis())) + ".bin";
		// The file is placed in outputDirectory with a backslash separator and a time-stamped
		// name.
		String dir = outputDirectory + "\\";
		String path = dir + name;
		try {
			BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(path));
			fileOpened = false;
			dataOut = new DataOutputStream(stream);
			if (!dataFileWriter.writeHeader(stream, dataOut))
				dataOut = null;
			fileOpened = true;
			recording = true;
		} catch (FileNotFoundException e) {
			Frame frame = new Frame();
			FileDialog dialog = new FileDialog(frame, translator.translate("Binary data file"), FileDialog.SAVE);
			dialog.setFont(dialogFont);
			dialog.setVisible(true);
			String directory = dialog.getDirectory();
			String file = dialog.getFile();
			// A cancelled dialog returns a null directory or file, and then no file is opened.
			if (directory == null || file == null) {
				dataOut = null;
				return;
			}
			String chosenPath = directory + file;
			try {
				BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(chosenPath));
				fileOpened = false;
				dataOut = new DataOutputStream(stream);
				if (!dataFileWriter.writeHeader(stream, dataOut))
					dataOut = null;
				fileOpened = true;
				recording = true;
			} catch (FileNotFoundException e2) {
				showMessage("File not found " + chosenPath);
				dataOut = null;
			}
		}
	}

	private static float median(float values[]) {
		sort(values);
		int length = values.length;
		// Even length averages the two middle values: {1,2,3,4} gives 2.5. The array is sorted in
		// place.
		if ((length & 0x1)==0)
			return  (values[length/2-1] + values[length/2])/2;
		else
			return values[length/2];
	}

	private static void sort(float x[]) {
    		if (!isSorted(x))
        		sort(x, 0, x.length-1);
	}

	private static void sort(float x[], int from, int to) {
		int i = from, j = to;
		// The middle element is the pivot. The i<to and j>from guards keep both scans inside the
		// range.
		float center = x[ (from + to)/2 ];
		do{
			while ( i < to && center > x[i] )
				i++;
			while ( j > from && center < x[j] )
		          j--;
		    if (i<j) {
		    	float temp = x[i]; x[i] = x[j]; x[j] = temp;
		    }
			if ( i <= j ) {
				i++; j--;
			}
		}while(i <= j);
		if ( from < j )
			sort(x, from, j );
		if ( i < to )
			sort(x,  i , to );
	}

	/** Returns true if the values are in ascending order */
	private static boolean isSorted(float x[]) {
		for (int i=1; i<x.length; i++) {
			if (x[i] < x[i-1])
				return false;
		}
		return true;
	}

	/** Returns the median of the diagonal of a square matrix.
     * @param A The input matrix
     * @return median(diag(A))
	 */
	private double medianDiagonal(Zmat A) {
		int nr = A.nr;
		// A non-square matrix gives 0. diagonalValues must hold exactly nr entries, since any
		// extra entries would enter the median.
		if(A.nc != nr)
			return 0;
		for(int i=0; i<nr; i++)
			diagonalValues[i] = (float)A.re[i][i];
		return (median(diagonalValues));
	}

	/** Sets the diagonal of the square matrix A to
	 *  be purely real, and sets the upper triangular
	 *  portion of A to the complex conjugate of the
	 *  lower triangular; a Hermitian matrix is left
	 *  unchanged.
	 * @param A The input matrix
	 */
	void symmetrize(Zmat A) {
		// Averages A with its conjugate transpose: re becomes (a_ij+a_ji)/2 and im becomes
		// (b_ij-b_ji)/2. Re 2 and 4 give 3 on both sides.
		for (int i = 0; i < A.nr; ++i) {
			A.im[i][i] = 0.0;
			for (int j = 0; j < i; ++j) {
				double temp1 = 0.5*(A.re[i][j]+A.re[j][i]);
				double temp2 = 0.5*(A.im[i][j]-A.im[j][i]);
				A.re[i][j] = temp1;
				A.re[j][i] = temp1;
				A.im[i][j] = temp2;
				A.im[j][i] = -temp2;
			}
		}
	}

	/** Converts the spectrogram to dB and copies it into the display */
	private void renderLogImage() {
		// While paused, columns are rotated so the newest column lands at the right edge. With
		// columnCount=100 and latestColumn=30, x=99 reads column 30 and x=0 reads column 31.
		int latestColumn = readIndex/blocksPerFrame;
		for (int x=0; x<columnCount; x++) {
			int x2 = x;
			if (paused) {
				x2 = x - columnCount + 1 + latestColumn;
				if (x2<0) x2 += columnCount;
			}
			for (int y=0; y<rowCount; y++) {
				// Rows are flipped so that row 0 of the spectrogram is drawn at the bottom.
				int y2 = rowCount - y - 1;
				double value = spectrogram[x2][y];
				// The 1e-99 keeps log finite when the power is zero. The result is then floored at
				// -99 dB.
				double dB = (float) (calibrationOffset + logScale*(float)Math.log(value+1e-99));
				if (dB<-99) dB = -99;
				logImage[x+columnCount*y2] = (float)dB;
			}
		}
		displayProcessor2.setMinAndMax(minLevel, maxLevel);
		displayProcessor.copyBits(displayProcessor2.convertToRGB(), leftMargin, originY, Blitter.COPY);
		updateRoi(lineOffset);
		canvasImage.updateAndDraw();
	}

	/** Draws the ROI marking the selected band on the spectrogram */
	final void updateRoi(int dy) {
		if (roiPending) {
			roiPending = false;
			int left = dy+leftMargin;
			// Uses the same bottom-up row flip as renderLogImage, so the ROI lines up with roiRow.
			int top = rowCount - roiRow - 1 + originY;
			int size = bandEdges[1]-bandEdges[0];
			// ROI width in pixels is decayTime/pixelPitch, at least 1. The box ends at column left
			// and extends leftwards.
			int width = (int)(decayTime/pixelPitch);
			if (width<1) width=1;
			canvasImage.setRoi(left-width+1, top-size/2, width, size+1);
		}
	}

	final void refresh() {
		renderLogImage();
		updateDisplay();
	}

	/** Computes the beamforming delays for the ROI, finds the peak
	 *  and draws the blurred heat map over the camera image */
	private void updateDisplay() {
		renderLogImage();
		float image1[], image3[] = null;
		image1 = (float[])heatmapProcessor.getPixels();
		Roi roi = displayImage.getRoi();
		if (roi==null) {
			hasRoi = false;
			for (int i=0; i< pixelMask.length; i++)
				pixelMask[i] = true;
		} else {
			hasRoi = true;
			double lensXP=0, lensYP=0;
			double val = 100;
			double range, x0, y0;
			if (useDronePosition) {
				// Measurements in inches
				range = dronePosZ*100/2.54;
				y0 = dronePosY*100/2.54;
				x0 = dronePosX*100/2.54;
			} else {
				Rectangle r = roi.getBoundingRect();
				int x = r.x + r.width/2;
				int obj = r.y + r.height/2;
				range = distance*100/2.54;
				if (circularView) {
					double maxDeg = height/2;
					if (width<height) maxDeg = width/2;
					double scale = maxDeg*magnification;
					double xc = (x-width/2)/scale;
					double yc = (obj-height/2)/scale;
					double r2 = Math.sqrt(xc*xc + yc*yc);
					// Clamped so asin stays defined at the corners outside the unit circle. The
					// rc==0 branch avoids dividing by r2=0 at the exact centre.
					if (r2>1) r2 = 1;
					double rc = Math.asin(r2);
					if (rc==0.0) {
						x0 = 0.0;
						y0 = 0.0;
					} else {
						double tmp = Math.tan(rc);
						x0 = -(range*tmp)*(xc/r2);
						y0 = range*tmp*(yc/r2);
					}
				} else {
					// fov in mrad
					double factor = range*Math.tan(fov*magnification/1000);
					y0 = factor*(obj-height/2);
					x0 = -factor*(x-width/2);
				}
				double zxc = range*Math.tan(Math.PI*camPan/180);
				double zyc = range*Math.tan(Math.PI*phaseOffsetE/180);
				// These flips must match the pixel reads below: modes 2 and 3 flip vertically,
				// modes 1 and 3 flip horizontally.
				if(mirrorMode > 1) y0 *= -1;
				y0 = y0 - zyc;
				if(mirrorMode == 1 || mirrorMode == 3) x0 *= -1;
				x0 = x0 + zxc;
			}
			// Speed of sound in inches per second from the temperature
			double rate = Math.sqrt(2405.2*(459.7+(9.0*relTemp/5.0+32.0)))*12.0;
			for (int i=0; i<angleTable.length; i++) {
					int j = angleTable[i];
    				double x = catalogVectors[j][0] - x0;
    				double y = catalogVectors[j][1] - y0;
    				double z = catalogVectors[j][2] - range;
    				// delay in samples
    				lookupTable[i] = (int) (sampleRate*Math.sqrt(x*x + y*y + z*z)/rate + 0.5);
			}
			// Center the delays around zero
			int minDelay = lookupTable[0];
			int maxDelay = lookupTable[0];
			for (int i=1; i<angleTable.length; i++) {
				if (lookupTable[i] < minDelay) minDelay = lookupTable[i];
				if (lookupTable[i] > maxDelay) maxDelay = lookupTable[i];
			}
			// Integer midpoint of the delay range. Delays 340..352 become -6..+6, so a window can
			// reach both directions from the same sample.
			int midDelay = (maxDelay+minDelay)/2;
			for (int i=0; i<angleTable.length; i++)
					lookupTable[i] -= midDelay;
		}
		peakValue = -99;
		peakFound = false;
		isCentered = false;
		// Maps a heat-map index to the full-resolution mask. 640/320 gives a step of 2, so
		// heat-map cell (10,5) checks mask pixel (20,10).
		int incX = width/binWidth2;
		int incY = height/binHeight;
		for(int i=0; i<pixelCount; i++){
			int j = incX*(i%binWidth2);
			int k = incY*(i/binWidth2);
			if (pixelMask[j+width*k] && image1[i]>peakValue) {
				peakValue = image1[i];
				currentIndex = i;
				peakFound = true;
			}
		}
		// displayMin is only updated further down, so this compares against the previous call's
		// value.
		isCentered = centeringEnabled && (peakValue>=displayMin);

		double level = 0.0;
		if (levelCheckEnabled) {
			if (levelOverride) {
				if (level >= upperLevel)
					levelState = 0;
				else if (level <= lowerLevel)
					levelState = 2;
				else
					levelState = 1;
			} else if (peakValue >= upperLevel)
				levelState = 0;
			else if (peakValue <= lowerLevel)
				levelState = 2;
			else
				levelState = 1;
		}

		// NONE makes resize copy each cell into a solid block. The Gaussian blur below then does
		// all the smoothing.
		heatmapProcessor.setInterpolationMethod(ImageProcessor.NONE);
		ImageProcessor ip2 = heatmapProcessor.resize(width, height, false);
		if (blurLevel==0) {
			gaussianBlur.blurFloat((FloatProcessor)ip2, 9.0, 9.0, 0.01);
		} else if (blurLevel==1) {
			gaussianBlur.blurFloat((FloatProcessor)ip2, 4.7, 4.7, 0.01);
		} else if (blurLevel==2) {
			gaussianBlur.blurFloat((FloatProcessor)ip2, 1.0, 1.0, 0.01);
		}
		if (circularView) {
			OvalRoi r;
			if (width > height)
				r = new OvalRoi((width-height)/2, 0, height, height);
			else
				r = new OvalRoi(0, (height-width)/2, width, width);
			ip2.setColor(Color.black);
			ip2.fillOutside(r);
		}

		image3 = (float[])heatmapProcessor.getPixels();
		blurredImage = (float[])ip2.getPixels();

		float max = 0;
		if (blurredImage!=null) {
			// -470 marks masked pixels. They stay far below any displayMin, so they get no colour.
			max = -470;
			for (int i = 0;i<blurredImage.length; i++) {
				if (pixelMask[i])
					{if (blurredImage[i]>max) max = blurredImage[i];}
				else
					blurredImage[i] = -470;
			}
			// Blurring lowers the peak, so the whole blurred map is shifted until its maximum
			// equals the unblurred peakValue.
			if (blurLevel<3) { // shift so that the maximum matches the peak
				double shift = peakValue-max;
				for (int i = 0;i<blurredImage.length; i++) blurredImage[i] = (float)(blurredImage[i] + shift);
				max = (float)peakValue;
			}
		}
		if(autoScale) {
			if (blurredImage!=null) {
				displayMax = max;
				displayMin = displayMax - dynamicRangeBF;
				// Autoscale shows dynamicRangeBF dB below the maximum, but never starts below
				// minLevel. With max 60 and range 20 the window is 40..60; with minLevel 45 it
				// becomes 45..65.
				if(displayMin<minLevel) {
					displayMin = minLevel;
					displayMax = displayMin + dynamicRangeBF;
				}
			}
		}else
		{
			displayMax = maxLevel;
			displayMin = minLevel;
		}
		// Keeps the window inside the -99 dB floor used for the spectrogram.
		if(displayMin < -99) {
			displayMin = -99;
			displayMax = displayMin + dynamicRangeBF;
		}
		int rgb[] = new int[3];
		int rgb2[] = new int[3];
		int rgb3[] = new int[3];
		float alpha1 = 1f-overlayAlpha;
		if(cameraImage==null) return;
		imageProcessor = cameraImage.getProcessor();
		ip2.setMinAndMax(displayMin, displayMax);
		ImageProcessor ip3 = ip2.convertToRGB();
		ImageProcessor ip4 = displayImage.getProcessor();
		drawOverlay();
		float span = (float)(displayMax-displayMin);
		if(span==0) span=1;
		for(int y2=0; y2<height; y2++) {
			for(int x2=0; x2<width; x2++) {
				int rgb1;
				if(mirrorMode == 0)
					rgb1 = displayPixels[x2+y2*width];
				else if(mirrorMode == 1)
					rgb1 = displayPixels[width-x2-1+y2*width];
				else if(mirrorMode == 2)
					rgb1 = displayPixels[x2+(height-y2-1)*width];
				else
					rgb1 = displayPixels[width-x2-1+(height-y2-1)*width];
				rgb[0] = (rgb1&0xff0000)>>16;
				rgb[1] = (rgb1&0xff00)>>8;
				rgb[2] = rgb1&0xff;
				// camera image kept dark and gray
				if(camChoice==0 || camChoice==1) {
					int bw = (int) (0.75*((rgb[0]+rgb[1]+rgb[2])/3));
					rgb[0]=bw;
					rgb[1]=bw;
					rgb[2]=bw;
				}
				float pixel1 = blurredImage[x2+width*y2];
				float weight;
				if (pixel1<(displayMin+.01)) {
					weight = 0;
					rgb2[0]=0; rgb2[1]=0; rgb2[2]=0;
				}
				else {
					ip3.getPixel(x2, y2, rgb2);
					weight = (float)((pixel1-displayMin)/span);
				}
				// NaN is the only float not equal to itself. Such pixels are drawn mid-gray at
				// half weight.
				if (weight!=weight) { // NaN
					rgb2[0]=128; rgb2[1]=128; rgb2[2]=128;
					weight = 0.5f;
				}
				blendMode = autoScale;
				blendMode = false;
				if(blendMode)
				{	float v = weight*alpha1; float v2 = 1f-v;
					rgb3[0] = (int)(v*rgb2[0] + v2*rgb[0] + .5);
					rgb3[1] = (int)(v*rgb2[1] + v2*rgb[1] + .5);
					rgb3[2] = (int)(v*rgb2[2] + v2*rgb[2] + .5);
				}else
				{
					int r=0, g=0, b=0;
					if(camChoice < 3)
					{
						// Additive overlay. Where a channel exceeds 255, all three are scaled by
						// the same factor so the hue is kept.
						r = 3*rgb2[0]/4 + rgb[0];
						g = 3*rgb2[1]/4 + rgb[1];
						b = 3*rgb2[2]/4 + rgb[2];
					}else {
						r=rgb2[0];
						g=rgb2[1];
						b=rgb2[2];
					}
					int max1 = r;
					if(g>max1) max1=g;
					if(b>max1) max1=b;
					if(max1>255) {
						double scale = 255/(double)max1;
					    r=(int)(scale*r); g=(int)(scale*g); b=(int)(scale*b);
					}
					rgb3[0] = r; rgb3[1] = g; rgb3[2] = b;
				}
				ip4.putPixel(x2, y2, rgb3);
			}
		}
		// COPY_TRANSPARENT lets the annotations sit on top of the blended image.
		ip4.copyBits(annotationImage.getProcessor(), 0, 0, Blitter.COPY_TRANSPARENT);
	}

	/**
	 * Swaps the first and second halves of blockCount*blockSize samples. With 8 samples,
	 * source[4..7] go to frames[0..3] and source[0..3] go to frames[4..7]; with an odd count the
	 * last entry is not written.
	 */
	private void swapHalves(int[] source, int[] frames) {
		int M = blockCount*blockSize;
		M /= 2;
		for (int i=0; i<M; i++){
			frames[i] =  source[i+M];
			frames[i+M] = source[i];
		}
	}

	/** Stores a time stamp and the current pixels in the frame buffer, or reads them from file offline */
	private void storeFrame() {
		// Frames are stored after elementCount*blocksPerFrame*blockSize samples. Each frame takes
		// lineStride ints: two for the time stamp, then the pixels.
		int n = frameIndex*lineStride + elementCount*blocksPerFrame*blockSize;
		if (offlineMode) {
			try {
				synchronized(frameBuffer) {
					frameReader.readFrame(n, frameBuffer);
				}
			}catch(Exception e) {
				eof = true;
				handleEndOfFile();
			}
		} else {
			synchronized(cameraPixels) {
				long t = System.currentTimeMillis();
				// The 64-bit millisecond time is stored as high word then low word.
				frameBuffer[n++] = (int)(t>>32);
				frameBuffer[n++] = (int)t;
				for(int i=0; i<cameraPixels.length; i++)
					frameBuffer[n++] = cameraPixels[i];
			}
		}
	}

	private void readTimestamp() {
		int n = frameIndex*lineStride + elementCount*blocksPerFrame*blockSize;
		synchronized(frameBuffer) {
			// The low word is masked so its sign bit does not spread into the high word.
			currentTime = (((long)frameBuffer[n++])<<32)|(frameBuffer[n++]&0xffffffffL);
			// referenceTime is set once, on the first positive stamp. Offline it is moved back by
			// inputSkipSeconds, so elapsed times start that much later.
			if (referenceTime==0L && currentTime>0L) { // first time
				referenceTime = currentTime;
				if (offlineMode) // Crop beginning of video
					referenceTime -= (long)(1000*inputSkipSeconds);
			}
		}
	}

	/** Reads the frame from the buffer and maps it into the display pixels */
	private void loadFrame() {
		int rc[] = new int[2];
		int n = frameIndex*lineStride + elementCount*blocksPerFrame*blockSize;
		synchronized(frameBuffer) {
			currentTime = (((long)frameBuffer[n++])<<32)|(frameBuffer[n++]&0xffffffffL);
			if (referenceTime==0L && currentTime>0L) { // first time
				referenceTime = currentTime;
				if (offlineMode) // Crop beginning of video
					referenceTime -= (long)(1000*inputSkipSeconds);
			}
			for (int i=0; i<beamformPixels.length; i++)
				beamformPixels[i] = frameBuffer[n++];
			if (camChoice==1) {
				gaussianBlur.blurGaussian(beamformProcessor, 0.71);
				beamformProcessor.findEdges();
				beamformProcessor.autoThreshold();
			}
			if (circularView) {
			  for (int y=0; y<height; y++) {
				double y0 = y-height/2;
				for (int x=0; x<width; x++) {
					int j = x+width*y;
					if (pixelCoordinates[j][0]>=0&&pixelCoordinates[j][0]<width&&pixelCoordinates[j][1]>=0&&pixelCoordinates[j][1]<height)
						displayPixels[j] = beamformProcessor.getInterpolatedRGBPixel(pixelCoordinates[j][0], pixelCoordinates[j][1]);
						else {
							// -9999 marks pixels outside the circle, set by buildMapping; these
							// are shown gray. Other out-of-range sources are shown black.
							if	(pixelCoordinates[j][0]==-9999&&pixelCoordinates[j][1]==-9999) {
								displayPixels[x+width*y] = 0x808080;
							}
							else
								displayPixels[x+width*y] = 0;
						}
				}
			  }
			} else {
				double xy[] = new double[2];
				for (int y=0; y<height; y++) {
					rc[1] = y;
					for (int x=0; x<width; x++) {
						rc[0] = x;
						int j = x+width*y;
						projectPixel(rc, xy, magnification);
						if (xy[0]>=0&&xy[0]<width&&xy[1]>=0&&xy[1]<height)
							displayPixels[x+width*y] = beamformProcessor.getInterpolatedRGBPixel(xy[0], xy[1]);
						else
							displayPixels[x+width*y] = 0;
					}
				}
			}
		}
	}

	/** Builds the pixel mapping for the circular view */
	final void buildMapping() {
		double x0 = 0, y0 = 0;
		// Unit = inches, fov in mrad
		double range = distance*100/2.54;
		double factor = range*Math.tan(fov/1000);
		int maxDeg = height/2;
		if (width<height) maxDeg = width/2;
		int[] rc = new int[2];
		for (int y=0; y<height; y++) {
			double yc=y-height/2;
			for (int x=0; x<width; x++) {
				int j = x+width*y;
				double xc=x-width/2;
				double dist = Math.sqrt(xc*xc + yc*yc);
				// Normalised radius: 1 is the edge of the largest circle fitting the display. For
				// 640x480 that is 240 pixels.
				double r = dist/maxDeg;
				if (r>1) {
					pixelCoordinates[j][0] = -9999;
					pixelCoordinates[j][1] = -9999;
				}
				else {
					// The radius is taken as the sine of the view angle. tan then gives the
					// lateral offset on the plane at range, which is converted back to flat-view
					// pixels via factor.
					double rc2 = Math.asin(r);
					if (rc2==0.0) {
						x0 = 0.0;
						y0 = 0.0;
					}
					else {
						double tmp = Math.tan(rc2);
						x0 = range*tmp*xc/dist;
						y0 = range*tmp*yc/dist;
					}
					rc[0] = (int)(x0/factor + width/2);
					rc[1] = (int)(y0/factor + height/2);
					projectPixel(rc, pixelCoordinates[j], 1.0);
				}
			}
		}
		// Set only after every entry of pixelCoordinates has been written.
		mapReady = true;
	}

}
