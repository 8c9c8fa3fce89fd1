package dalvaRex;
import Jampack.Zmat;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.io.FileSaver;
import ij.io.SaveDialog;
import java.awt.Scrollbar;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

public class BeamformingApp implements KeyListener {

AcquisitionSource acquisitionThread = null;
Java2DFrameConverter frameConverter = null;									//used to convert images for the video

volatile int pendingFrames = 0;

volatile boolean frequencyDirty = true;
volatile boolean offlineSaveImage = false;
volatile boolean offlineSaveFrame = false;

volatile int blockPhase;

boolean fileOpened = false;

volatile boolean capturing = false;
volatile boolean playbackLocked = false;
volatile boolean acquisitionReady = false;
volatile int readIndex = 0; 
volatile int ringOffset = 0; 
volatile boolean paused = false;
volatile boolean updatePending = false;
volatile boolean roiPending = false;
volatile int lineOffset = 0;

volatile boolean restartPending = false;

volatile boolean highPassAudio = true;
volatile int saveChoice = 0;

BooleanControl muteControl = null;

int[] displayPixels = null;

double[][] pixelCoordinates = null;

float logOffset = -21.5f;

ImagePlus beamformImage = null;
ImagePlus canvasImage = null;
ImageCanvas canvas;

volatile int frameIndex = 0; 										
volatile boolean needsRedraw = true;

JCheckBox checkBox;
Scrollbar positionScrollbar;
JCheckBox playbackCheckBox;

boolean audioRecording = false;
boolean logging = false;
DataOutputStream dataOut = null;
boolean intelByteOrder;
JButton logButton;

volatile long bitCount = 0;
volatile long lastEdgeCount = 0;
volatile long edgeInterval = 0;

volatile boolean stopped = false;

int width = 640;
int height = 480;
ImagePlus recordedImage = null;
int sampleRate = 0;

int transformLength; 
int blockSize;
int halfLength;
int blocksPerFrame;
int blockCount2;
int lineStride;
double pixelPitch;
int columnCount;
int blocksPerRing;
int[] frameBuffer = null;
boolean prevBit;

float[][] spectrogram = null;
int audioSampleRate;
int[] lookupTable = null;
volatile boolean hasRoi = false;
float[] audioRecord = null;
int audioBufferSize;
volatile int audioWritePos;
double framesPerSecond;

int bufferSize;
byte[] buffer;
SourceDataLine sourceDataLine = null;

byte[] audioBytes = null;
float[] audioFloats = null;

int audioHalfLength;
int[] angleTable = {20,25,30,35,23,28,33,38,0,5,10,15,3,8,13,18,21,26,31,36};

float[][] frameMatrix = null;
float[] frameValues;
float[] frameAverages;
int freqCount;

float logScale = (float) (10/dm);
volatile double decayTime = 0;
volatile double bias = 0;
volatile boolean circularView = false;
volatile int cameraChoice = 0;
volatile int sloMo = 1; 														//serve per trasformare l'audio in mp4
volatile int nullIndex = 30;
volatile boolean useAWeight = false;
volatile int triggerCount = 0;
volatile int nFramesTrigger = 10;
volatile int frameOffset = 2;
volatile int cutoffBin = 1;
volatile float triggerLevel = -100f;
volatile boolean showMicLevels = false;
volatile boolean fileReady = false;

int elementCount;
int[] bandEdges = new int[2];
volatile double binWidth = 1.0;
float[] spectrumPower = null;
float[] spectrumNormalized = null;
float[] hannWindow = null;
float[][] magnitudesA = null;
float[][] magnitudesB = null;
float[][] magnitudesC = null;
float[][] magnitudesD = null;
float[][] magnitudesE = null;
float[][] magnitudesF = null;
float[] sinTable = null;
float[] cosTable = null;
float[] sampleBuffer = null;
float[][] ringSpectra = null; 
RecursiveFilter processor = null;

Zmat inverseMatrix = null;
Zmat residualMatrix = null;
Zmat dataMatrix2 = null;
double[] eigenValues = null ;
double[] delayVector = null;
double[] phaseVector = null;
double[] pressureVector = null;
double[] sumVector = null;
double[] tempVector = null;

volatile boolean offlineMode = false;

boolean isDrone = false;
double maxLogTime = 60; 
volatile int logFrames = 0;
volatile boolean triggered = false;
volatile double gainFactor;

double[] eigenWeights = null;

Localizer translator = null;

private void markOutsidePixels(){
	for (int i = 0; i < height; i++) {
		for (int j = 0; j < width; j++) {
			int index = j+ width * i;
			// -9999 in both coordinates marks pixels outside the circular view. These turn gray
			// only while circularView is on.
			if (circularView == true && pixelCoordinates[index][0] == -9999 && pixelCoordinates[index][1] == -9999) {
				displayPixels[j + width*i] = 0x808080;
			}
			else {
				displayPixels[j + width*i] = 0x000000;
			}
		}
	}
}

/**
 * g = 1 - bias*r²/(2(width²+height²)). Outside 0.7..1.3 the result is (-1,-1). Example: 640×480,
 * corner pixel, gradient 1, bias 1: r² = 160000, f = 1,280,000, g = 0.875.
 */
private void projectPixel(int[] result, double[] vector, double gradient){
double f = 2*(width*width + height*height);
double x1 = gradient*(result[0]-width/2);
double y1 = gradient*(result[1]-height/2);
double g = 1-(x1*x1+y1*y1)/f*bias;

if(g < 0.7|| g > 1.3 ) {
	vector[0] = -1;
	vector[1] = -1;
	return;
	}
else{
	 x1 = g*x1;
	 y1 = g*y1;
	vector[0] = x1+width/2;
	vector[1] = y1+height/2;
}
}
	
private void writeLogBlock(int offset) {
	if (dataOut == null)
		return;
	// Once maxLogTime*framesPerSecond records are written (600 at 60 s and 10 fps), the next call
	// closes the file instead of writing.
	if (logFrames >= maxLogTime * framesPerSecond) {
		logButton.setLabel(translator.translate("Log .bin data"));
		logging = false;
		try {
			dataOut.close();
			dataOut = null;
		} catch (IOException e) {
		}
	}
	else {
		triggered = true;
		logFrames ++;
		
		// Each record spans blockSize*blockCount2*blocksPerFrame sample ints plus width*height + 2
		// more. buffer must hold four bytes per int, and bufferSize bytes are written.
		int countval = blockSize * blockCount2 * blocksPerFrame + width * height + 2;
		int j = 0;
		// intelByteOrder selects little-endian order; otherwise the ints go out big-endian.
		if (intelByteOrder){
			for (int i=0; i<countval; i++){
				int k = frameBuffer[offset++];
				buffer[j++] = (byte) k; 
				buffer[j++] = (byte) (k>>8); 
				buffer[j++] = (byte) (k>>16); 
				buffer[j++] = (byte) (k>>24);
			}
		} else {
			for (int i=0; i<countval; i++) {
				int k = frameBuffer[offset++];
				buffer[j++] = (byte) (k>>24);
				buffer[j++] = (byte) (k>>16);
				buffer[j++] = (byte) (k>>8);
				buffer[j++] = (byte) k;
			}
		}
		try {
			dataOut.write(buffer, 0, bufferSize);
		}
		catch (IOException e) {
			logButton.setLabel(translator.translate("Log .bin data"));
			logging = false;
			try {
				dataOut.close();
				dataOut = null;
			}
			catch (IOException e2) {
			}
		}
	}
}

final void pushSamples(int[] values)
{
	if (capturing) {
		// Each line takes lineStride ints and holds blocksPerFrame blocks of
		// blockSize*elementCount ints, one channel after another. Example: blocksPerFrame 4,
		// blockSize 512, elementCount 32 and readIndex 6 give lineStride + 32768.
		int offset =readIndex/blocksPerFrame*lineStride + (readIndex%blocksPerFrame)*blockSize*elementCount;
		
		for(int i = 0; i < values.length; i++) {
			frameBuffer[offset++] = values [i];
		}
		readIndex = (readIndex+1)%blocksPerRing;
    // paused turns true once the ring has been filled completely and is not cleared here.
    if (readIndex == 0) {
			paused = true;
    }
	}
}


final void processFrame() {
	if (!offlineMode || offlineMode && !offlineSaveFrame){
		if (!acquisitionReady && pendingFrames==0)
		{	// acquisition not ready
			roiPending = true;
			if (!playbackCheckBox.isSelected()) {
				if (muteControl != null) {
					muteControl.setValue(true); 
					if(sourceDataLine != null)
						sourceDataLine.flush();
				}
			}
			return;
		}
		if (!playbackLocked && updatePending && pendingFrames==0){
			if (muteControl != null) {
				muteControl.setValue(true); 
				if(sourceDataLine != null)
					sourceDataLine.flush();
			}
			return;
		}
	}
	
	float frameLength = transformLength;
  if (capturing) {
    ringOffset = readIndex-1;
    if (ringOffset<0)ringOffset += blocksPerRing;
  } else {
  	// Without capture only every sloMo-th call is processed. With sloMo 4, phases 1 to 3 return
  	// early.
  	boolean wasZero = (blockPhase==0);
  	blockPhase = (blockPhase+1)%sloMo;
  	if (wasZero == false) return;
  }
  
  int offset ;
  // The block before the newest fills the first blockSize samples of every transform and the
  // newest block fills the rest, so consecutive transforms share one block.
  int priOffset = ringOffset - 1; // previous block (overlapping)
  if(priOffset < 0) priOffset += blocksPerRing;
	offset = priOffset/blocksPerFrame*lineStride + (priOffset%blocksPerFrame)*blockSize*elementCount; 
  // On the first block of a line the accumulators restart, so each line becomes the mean of its
  // blocksPerFrame blocks.
  if(ringOffset % blocksPerFrame == 0) {
  	for (int i=0; i<elementCount; i++) {
  		delayVector[i] = 0;
  		sumVector[i] = 0;
  		for (int j= i; j<elementCount; j++){ 
  			dataMatrix2.re[i][j] = 0; 				// Reset per ogni blocco oriz
  			dataMatrix2.im[i][j] = 0;				// Reset per ogni blocco oriz
  		}
  	}
  	for (int i=0; i<freqCount; i++) spectrumPower[i]=0;	// Reset per ogni blocco oriz
		}

	for (int c=0; c<elementCount; c++){
		float[] yi = ringSpectra[c];
		for (int t=0; t<blockSize ; t++){
			yi[t] = frameBuffer[offset++]/256;
		}
	}
	
  int rOffset = ringOffset/blocksPerFrame;
	offset = rOffset*lineStride + (ringOffset%blocksPerFrame)*blockSize*elementCount;
	for (int c=0; c<elementCount; c++) {
		float[]rs = ringSpectra[c];
		if (c==0) { //channel 0 carries a timing bit in its lowest bit
			// bitCount keeps running across calls, so edgeInterval counts the samples between two
			// rising edges even when they fall in different blocks.
			int bitOffset = offset;
			for(int t=blockSize;t<transformLength;t++) {
				boolean bit = (frameBuffer[bitOffset++]&1)>0;
				bitCount++;
				if (bit && !prevBit) {
					edgeInterval = bitCount-lastEdgeCount;
					lastEdgeCount = bitCount;
				}
				prevBit = bit;
			}
		}
		for(int t=blockSize;t < transformLength;t++) {
			rs[t] = frameBuffer[offset++]/256;
		}
	}
	if(sourceDataLine != null)
		sendAudio(ringSpectra);
	
	// The FFT result is read back from the same row, so from here on ringSpectra holds spectra.
	// Audio must be taken from the time samples before this loop. The loop also covers the extra
	// row at index elementCount.
	for (int c=0; c<=elementCount; c++) {
		sampleBuffer = ringSpectra[c];
		multiply(sampleBuffer, hannWindow);
		fastFourierTransform(sampleBuffer, 0, transformLength, sinTable, cosTable);
		
		magnitudesA[c][0] = 0;
		magnitudesB[c][0] = 2*sampleBuffer[0];
		for (int i=1; i<halfLength; i++) {
			magnitudesC[c][i] = (sampleBuffer[i]-sampleBuffer[transformLength-i])/frameLength;
			magnitudesD[c][i] = (sampleBuffer[i]+sampleBuffer[transformLength-i])/frameLength;
			magnitudesE[c][i] = magnitudesC[c][i]*spectrumNormalized[i];
			magnitudesF[c][i] = magnitudesD[c][i]*spectrumNormalized[i];
		}

		if (useAWeight) {
			for (int i=1; i<halfLength; i++) 
			{
				magnitudesA[c][i] = magnitudesE[c][i];
				magnitudesB[c][i] = magnitudesF[c][i];
			}
		}
		else {
			for (int i=1; i<halfLength; i++)
			{
				magnitudesA[c][i] = magnitudesC[c][i];
				magnitudesB[c][i] = magnitudesD[c][i];
			}
		}
		
}

	// With an audio line open, the spectrum comes from the row at elementCount that fillAudioBytes
	// filled, not from channel nullIndex.
	int nullChannelIndex = nullIndex;

	if(sourceDataLine != null)	{	
		nullChannelIndex = elementCount;
		}
	
	for (int i=0; i<freqCount; i++)
		{
		float mbTemp = magnitudesB[nullChannelIndex][i];
		float maTemp = magnitudesA[nullChannelIndex][i];
		spectrumPower[i] += mbTemp*mbTemp + maTemp*maTemp;
		}

	if (showMicLevels){ //level above the trigger restarts the trigger count
		float mbTemp = magnitudesB[nullChannelIndex][cutoffBin];
		float maTemp = magnitudesA[nullChannelIndex][cutoffBin];
		float pTemp = mbTemp*mbTemp + maTemp*maTemp;
		// The 1e-99 keeps the log finite when the bin power is zero.
		float fTemp = logOffset + logScale * (float)Math.log(1e-99 + pTemp);
		// triggerCount rises by one per logged line. With showMicLevels off it is reset on every
		// block, so it never reaches nFramesTrigger.
		if (fTemp >= triggerLevel) triggerCount=0;
		}
	else triggerCount=0;
 		
	for (int i=0; i<elementCount; i++) {
		eigenValues[i] = 0;
		pressureVector[i] = 0;
		for (int j=0; j<elementCount; j++) {				
			residualMatrix.re[i][j] = 0;
  		residualMatrix.im[i][j] = 0;
  	}
  }
	// Treating B as the real part and A as the imaginary part, each bin adds z_i times conj(z_j).
	// Only the upper triangle j >= i is filled, and both band edges are included.
	for (int k=bandEdges[0]; k<=bandEdges[1]; k++) {//matrice sonora fatta con bande di frequenza
		for (int i=0; i<elementCount; i++) {
			double b1 = magnitudesB[i][k];
			double a1 = magnitudesA[i][k];
			for (int j=i; j<elementCount; j++) {
				double b2 = magnitudesB[j][k];
				double a2 = magnitudesA[j][k];
				double bTemp = b1*b2 + a1*a2;
				double aTemp = a1*b2 - b1*a2;
				residualMatrix.re[i][j] += bTemp;
				residualMatrix.im[i][j] += aTemp;
			}
		}
	}
	for (int k=1; k<freqCount; k++) {
		for (int i=0; i<elementCount; i++) {
			double dTemp = magnitudesD[i][k];
			double cTemp = magnitudesC[i][k];
			eigenValues[i] += dTemp*dTemp + cTemp*cTemp;
		}
	}
	for (int k=1; k<freqCount; k++) {
		for (int i=0; i<elementCount; i++) {
			double fTemp = magnitudesF[i][k];
			double eTemp = magnitudesE[i][k];
			pressureVector[i] += fTemp*fTemp + eTemp*eTemp;
		}
	}
	for (int i=0; i<elementCount; i++) {
		for (int j=0; j<elementCount; j++) {
			residualMatrix.re[i][j] *= binWidth;
			residualMatrix.im[i][j] *= binWidth;
		}
	}
	
	for (int i=0; i<elementCount; i++) {
		delayVector[i] += eigenValues[i]/blocksPerFrame;
		sumVector[i] += pressureVector[i]/blocksPerFrame;
		for(int j=i; j<elementCount; j++) {

			dataMatrix2.re[i][j] += residualMatrix.re[i][j] / blocksPerFrame;
			dataMatrix2.im[i][j] += residualMatrix.im[i][j] / blocksPerFrame;
			
		}
	}
	
	// Only the last block of a line commits the averages, fills the spectrogram column and drives
	// display and logging.
	if (ringOffset%blocksPerFrame == blocksPerFrame-1) 
	{
		synchronized(inverseMatrix){
			// Each line keeps exp(-pixelPitch/decayTime) of the old average. With decayTime 0 the
			// exponent is -infinity and the weight is 0, so each line replaces the average.
			// Example: decayTime 1 and pixelPitch 0.1 give about 0.905 old and 0.095 new.
			double coeff = Math.exp(-1/(decayTime/pixelPitch));	
			// After a frequency change the running averages restart from this line alone instead
			// of blending with values from the old band.
			if(frequencyDirty){
				frequencyDirty = false;
				coeff = 0;			//azzera il coefficiente originale
				}
			
			double coeff2 = 1-coeff;
			int i,j;
			for (i = 0; i<elementCount; i++) {
				phaseVector[i] = (coeff)* phaseVector[i] + coeff2*delayVector[i];
				tempVector[i] = (coeff)* tempVector[i] + coeff2*sumVector[i]; 
				for (j=i; j<elementCount; j++){
					inverseMatrix.re[i][j] = (coeff)*inverseMatrix.re[i][j] + coeff2*dataMatrix2.re[i][j];
					inverseMatrix.im[i][j] = (coeff)*inverseMatrix.im[i][j] + coeff2*dataMatrix2.im[i][j];
				}
			}
		}	
			
			for (int i=0; i<freqCount; i++) spectrogram[rOffset][i] = spectrumPower[i]/blocksPerFrame;
			frameIndex = rOffset;
			if (pendingFrames<2) needsRedraw = true;
			
			// pendingFrames counts down to zero. Once it is zero, updatePending makes the check at
			// the top of processFrame return early unless playback is locked.
			if (pendingFrames==0)
			{
				updatePending = true;
				stopped = false;
				roiPending = true;
			}
			else {
				pendingFrames--;
				roiPending = false;
			}
				if (paused) {
					int i = readIndex/blocksPerFrame - ringOffset/blocksPerFrame;
					if (i<0)
						i += columnCount;
					positionScrollbar.setValue(columnCount-i);
					lineOffset = columnCount-i;
				}
			else {
				lineOffset = ringOffset/blocksPerFrame;
				positionScrollbar.setValue(lineOffset);
			}
			if (capturing)
				storeFrame();
			
			if(cameraChoice < 3) loadFrame();
			else {readTimestamp(); markOutsidePixels();}
 
			if (dataOut!=null && fileOpened) {
				if (triggerCount<nFramesTrigger) {
					if(fileReady && showMicLevels) {
						fileReady = false;  
						// also write the frames buffered before the trigger
						int startFrame; 
							startFrame = frameIndex - frameOffset;
							if (startFrame<0)startFrame += columnCount;
						for(int ii = 0; ii<frameOffset;ii++){  
							writeLogBlock(startFrame*lineStride );
							startFrame = (startFrame+1)%columnCount;
						}
						
						
					}
					writeLogBlock(frameIndex*lineStride );
					triggerCount ++; 
				}
				else fileReady = true;
			}
			
			if(offlineMode) { 
				if (offlineSaveFrame) saveOfflineFrame();
				if (offlineSaveImage) saveOfflineImage();
			}	

		}
		else
			updatePending = false;
		ringOffset = (ringOffset+1)%blocksPerRing;
}

private void sendAudio(float[][] ringSpectra){
	try{						
		fillAudioBytes(ringSpectra, audioBytes);
		// Writes at most what the line reports as available, and the rest of the block is dropped.
		int available = sourceDataLine.available();
		int len = audioBytes.length;
		if(available < len)
			len = available;
		if(sloMo == 1)
			sourceDataLine.write(audioBytes,0,len);}
	catch (Exception e){}
}

private void fillAudioBytes(float[][] yi, byte[] bytes){
	if (hasRoi||isDrone){
		int count = angleTable.length;
		for (int j=0; j<transformLength; j++)
		{
			for (int i=0; i<count; i++)
			{
				// Each column is one channel from angleTable shifted by its lookupTable offset.
				// Samples shifted past either end become 0.
				int ie = angleTable[i];
				int je = j+lookupTable[i];
				if (je<transformLength && je>=0)
					frameMatrix[j][i] = yi[ie][je];
				else
					frameMatrix[j][i] = 0;
			}
		}
		dominantProjection(frameMatrix, yi[elementCount], highPassAudio);
	}
	else
	{
		float[] yt = yi[elementCount];
		for (int i=0; i<transformLength; i++) yt[i] = yi[nullIndex][i];
	}
	float[] yt;
	yt = yi[nullIndex];
	if(hasRoi||isDrone)
		yt = yi[elementCount];
	
	for(int i=0;i<audioHalfLength;i++)
	{
		// Audio comes from the second half of the transform, stepping sampleRate/audioSampleRate
		// samples. For example, 48000 over 24000 keeps every second sample.
		int j = halfLength+i*sampleRate/audioSampleRate;
		if(j>transformLength-1) j= transformLength-1; //out of bounds scongiurata
		
		int k ;

		if (highPassAudio){
			k = (int) (gainFactor*processor.filter(yt[j])+0.5);
			
		}
		else 
			k = (int) (gainFactor*yt[j]+0.5);
			
		// The sample is divided by 4, clamped to ±32767 and stored as 16-bit little-endian.
		k = k/4;
		if (k>32767) k = 32767;
		if (k<-32767) k = -32767;
		
		short sa = (short)k;
		audioFloats[i]=k;
		bytes[2*i]= (byte) (sa&0xff);
		bytes[2*i+1] = (byte) (sa>>8);	
		}
	// Recording stops silently once fewer than audioHalfLength slots remain.
	if (audioRecording && audioWritePos<audioBufferSize-audioHalfLength)
		for (int i=0; i<audioHalfLength; i++)
			audioRecord[audioWritePos++] = audioFloats[i];
	   
}

/**
 * Power iteration on rows nr/2..nr-1 of tf, starting from the uniform unit vector, with one pass
 * when doIterations is false. Every row is then projected onto the result and scaled by the mean
 * of its entries, so the output does not depend on the sign the iteration lands on.
 */
private void dominantProjection(float[][] tf, float[]u, boolean doIterations) {

    int nr = tf.length, nc = tf[0].length;

    float f,g,      dc = (float) (1/Math.sqrt(nc));

    for(int i=0; i<nc; i++)

	frameValues[i] = dc;

    float dmax = 0;

    int maxit = 10;

    if(!doIterations)

    	maxit = 1;

    int i,j;

    // power iteration on the second half of the rows
    for(int it = 0; it < maxit; it++) {

	for( i=nr/2;i<nr;i++) {

	    f = 0;

	    for( j=0;j<nc;j++)

		f += tf[i][j]*frameValues[j];

	    frameAverages[i]=f;

	}

	for( j=0;j<nc;j++) {

	    f = 0;

	    for( i=nr/2;i<nr;i++)

		f += frameAverages[i]*tf[i][j];

	    frameValues[j]=f;

	}

	f=0;

	for( j=0;j<nc;j++)

	    f += frameValues[j]*frameValues[j];

	g = (float) (1/Math.sqrt(f));

	for( j=0;j<nc;j++)

	    frameValues[j] *= g;
	    }

    for( i=0;i<nr;i++) {

	g = 0;

	for( j=0;j<nc;j++)

	    g += frameValues[j]*tf[i][j];

	frameAverages[i] = g;

    }

    g = 0;

    for( i=0; i<nc; i++)

	g += frameValues[i];

    g = g/nc;

    for( i=0; i<nr; i++) {

	f = g*frameAverages[i];

	u[i] = f;	}

}

final void saveVideo() {
	// This 44100 hides the field sampleRate for the whole method.
	int sampleRate = 44100;
	if (recordedImage==null)
		return;
	ImageStack stack = recordedImage.getStack();
	if (stack==null)
		return;
	// saveChoice 0 writes video with audio, 2 writes video only, and anything else saves a TIFF
	// stack.
	if (saveChoice==0 || saveChoice==2) {	//				Video (with audio when saveChoice is 0)
		boolean hasAudio = (saveChoice==0);
		String ext = ".mp4";
		SaveDialog sd = new SaveDialog("Save Video", "Video", ext);
		if (sd.getDirectory()==null || sd.getFileName()==null)
			return;
		byte[] data = null;
		// Audio is stretched sloMo times by interpolation, so the saved length is
		// sloMo*audioWritePos samples.
		int saveLength = sloMo*audioWritePos;
		if (hasAudio) {
			Interpolator vs = new Interpolator();
			vs.setSamples(audioRecord, audioWritePos);
			data = new byte[2*saveLength];
			for (int i=0; i<saveLength; i++){
				int k = (int)vs.valueAt(i*1f/sloMo);
				if (k>32767) k = 32767;
				if (k<-32767) k = -32767;
				short sa = (short)k;
				data[2*i] = (byte) (sa&0xff);
				data[2*i+1] = (byte) (sa>>8);
			}
		}
		FFmpegFrameRecorder videoFileRecorder  = new  FFmpegFrameRecorder(sd.getDirectory() + sd.getFileName(), width, height,hasAudio?1:0);
		videoFileRecorder.setInterleaved(true);
		if(hasAudio) {
			videoFileRecorder.setAudioCodec(86018);
			videoFileRecorder.setAudioQuality(0);
			videoFileRecorder.setAudioBitrate(192000);
			videoFileRecorder.setSampleRate(sampleRate);
			videoFileRecorder.setAudioChannels(1);
			}			
		else videoFileRecorder.setAudioChannels(0);
		videoFileRecorder.setVideoCodec(28);
		videoFileRecorder.setFormat("mov");
		// The frame rate makes video and audio last equally. Example: 441000 samples over 100
		// frames give 4410 samples per frame and 10 fps. Samples left over by the integer division
		// are dropped.
		int audioSliceLength = saveLength/stack.getSize();   			//  audio samples per video frame
		videoFileRecorder.setFrameRate(1.0*sampleRate*stack.getSize()/saveLength);
		videoFileRecorder.setVideoBitrate(512000);
		Buffer sDBuffer = null;
		short[] sData = null;
		byte[] bData = null;
		if(hasAudio)
			bData=new byte[2 * audioSliceLength];
		ByteBuffer bBuffer;
		try {	
			videoFileRecorder.start();
			for (int i=1; i<=stack.getSize(); i++){
					org.bytedeco.javacv.Frame videoFrame =  frameConverter.getFrame(stack.getProcessor(i).getBufferedImage(),1,true);
					if(hasAudio) {
						sData  = new short[audioSliceLength];
						for (int j=0; j<2*audioSliceLength; j++)
							bData[j] = data[(i-1)*2*audioSliceLength+j];
						bBuffer = ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN);
						ShortBuffer shortBuffer = bBuffer.asShortBuffer();
						shortBuffer.get(sData);
						sDBuffer = ShortBuffer.wrap(sData, 0, audioSliceLength);
						videoFrame.sampleRate = sampleRate ;
						videoFrame.samples = new Buffer[1];
						videoFrame.samples[0]= sDBuffer;
					}
					videoFileRecorder.record(videoFrame,30); //30 is the pixel format
			}
			videoFileRecorder.stop();
		} catch (FrameRecorder.Exception e) {} 
		}
	else { 						//									Image Stack
		if (stack!=null&&recordedImage!=null)
			(new FileSaver(recordedImage)).saveAsTiff();
		}
	}
	}
