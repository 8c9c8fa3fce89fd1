/*
 * Runs a microphone-array acoustic imaging application: after settings and an operating-mode
 * dialog choose live array or recorded .bin input, run sizes a ring of frame records and hands
 * control to a Solver. pushSamples stores sample blocks in frameBuffer; processFrame transforms
 * each half-overlapping block per channel, sums band cross-spectra into an exponentially averaged
 * averageCsm and stores the spectrogram column, time stamp and camera image per line. beamform
 * turns that matrix into a dB map over the grid built by setResolution, and updateDisplay blends
 * it over the camera under drawOverlay's annotations. Threads share the volatile fields; grid and
 * steering-vector rebuilds take syncLock with processing cleared.
 */
package dalvaRex;

import Jampack.H;
import Jampack.JampackException;
import Jampack.Norm;
import Jampack.Times;
import Jampack.Z;
import Jampack.Zdiagmat;
import Jampack.Zmat;
import Jampack.Zspec;
import Jampack.Zsvd;
import com.sig.ccm.CcmAccess;
import com.sig.ccm.CcmVersion;
import ij.IJ;
import org.apache.commons.math3.analysis.solvers.UnivariateSolverUtils;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GUI;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.OvalRoi;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.ProgressBar;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.io.SaveDialog;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.Blitter;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Paths;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.videoinput.videoInput;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class BeamformingApp implements KeyListener {
  /**
   * Copied into dataVersion by run and stored under data.version in every log header, so a file's
   * header tells setupOperatingMode whether it uses the new format (1.1 and up) and which camera
   * defaults to restore; it is also shown in the mode dialog and, with showQb, in the overlay.
   */
  double version = 5.005;
  /**
   * Shown after the version in the operating-mode dialog, passed through the translator like the
   * other dialog text.
   */
  String buildDate = "May 16 2019";

  // Configuration
  double dataVersion = 0.0;  
  /**
   * Started in run once the spectrogram and FFT arrays exist, and stopped by shutDown through
   * terminate.
   */
  DisplayThread displayThread       = null;
  /**
   * Created at the very end of run, whose call to its run method does not return until that loop
   * ends, so everything it reads must be in place before then.
   */
  Solver model    = null;

  /**
   * Turns each recorded display slice into a frame that FFmpegFrameRecorder accepts in saveVideo.
   */
  Java2DFrameConverter frameConverter = null;

  boolean debugEnabled = false;
  /**
   * Connection log window, created by readDialogSettings only when the debug box is ticked;
   * appendLog does nothing while it is null.
   */
  TextWindow logWindow = null;

  volatile boolean closing = false;
  volatile boolean updatePending2 = false;
  /**
   * Set whenever the band, frequency or replay position changes; processFrame clears it at the end
   * of the next line and uses an averaging weight of 0 there, so averageCsm and the microphone
   * powers restart from that line alone.
   */
  volatile boolean  frequencyDirty = true;
  /**
   * Raised alongside frequencyDirty by updateFrequency and setCaptureState.
   */
  volatile boolean  phaseDirty = true;

  volatile boolean  running = false;
  /**
   * Set by openDataFile once a log stream has been opened.
   */
  volatile boolean recording = false;
  volatile int     frameCounter;
  /**
   * Milliseconds per block, 1000*blockSize/sampleRate: 512 samples at 51200 Hz give 10 ms. It is
   * passed to the FrameReader for offline timing.
   */
  volatile double  blockPeriodMs;
  /**
   * Set when reading the input file fails; setIdleState then keeps the sweep button disabled.
   */
  volatile boolean eof = false;
  /**
   * Replaced by the controller's serial number in live mode or by data.serialNumber from a file
   * header, and written into each new log header.
   */
  volatile String  serialNumber = "serial";
  ImageCanvas      displayCanvas = null;
  /**
   * Holds the data.* values that describe a recording; run fills it for new logs, and
   * setupOperatingMode reads it from a file header before the geometry is derived.
   */
  PropertyStore  dataStore;
  DataInputStream  inputStream = null;
  /**
   * Set once openDataFile has an output stream; processFrame writes log records only while it and
   * dataOut are both set.
   */
  boolean  fileOpened = false;
  /**
   * Number of hex characters taken from the digest to form the license key, and the width of the
   * key field in the dialogs.
   */
  int licenseKeyWidth = 6;
  /**
   * Persistent preferences kept in a text file in the user's home directory under prefixed keys;
   * saved on shutdown and at several dialog steps.
   */
  PropertyStore   settings;
  String userHome = null;
  String prefsFilePath = null;
  /**
   * Controller connection; stays null when its library classes cannot be loaded, which forces
   * offline mode.
   */
  CcmAccess ccmAccess = null;

  // Frame reader
  FrameReader       frameReader = null;

  /**
   * pushSamples stores incoming blocks only while this is set, and processFrame then follows the
   * newest block instead of replaying.
   */
  volatile boolean capturing = false;
  /**
   * While set, keyPressed ignores keys and seekFrame leaves replay to the running capture.
   */
  volatile boolean playbackLocked = false;
  /**
   * processFrame returns early while this is clear and no replay frames are pending; resumeReplay
   * clears it to hand the ring over to replay.
   */
  volatile boolean acquisitionReady = false;
  /**
   * Next block slot pushSamples will fill, from 0 to blocksPerRing - 1; column readIndex /
   * blocksPerFrame is the one being written.
   */
  volatile int readIndex = 0;
  /**
   * Block processFrame handles next; it wraps modulo blocksPerRing, and its column is ringOffset /
   * blocksPerFrame.
   */
  volatile int ringOffset = 0;
  /**
   * Set once readIndex wraps to 0, meaning every column of the ring holds data; from then on
   * display positions are counted back from the newest column.
   */
  volatile boolean paused = false;
  /**
   * Set when a line finishes with no replay frames left; while playback is not locked and no
   * replay frames remain, processFrame then mutes audio and returns until it is cleared.
   */
  volatile boolean updatePending = false;
  /**
   * updateRoi redraws the band box only while this is set, and clears it.
   */
  volatile boolean roiPending = false;
  /**
   * Column of the latest line as processFrame set it, used by renderLogImage when it redraws the
   * band box.
   */
  volatile int lineOffset = 0;
  volatile boolean restartPending = false;
  /**
   * Routes the audio through highPassFilter and lets dominantProjection run ten iterations instead
   * of one.
   */
  volatile boolean highPassAudio = true;
  /**
   * run waits in 200 ms steps until this is set before starting live processing.
   */
  volatile boolean cameraWarmedUp = false;
  /**
   * Index into lutNames used by updateColorModel; -1 in settings means the name stored under
   * lutSelection decides.
   */
  volatile int lutChoice = 0;
  /**
   * 0 saves .mp4 with audio, 2 saves .mp4 without audio, any other value saves the frames as a
   * .tif stack.
   */
  volatile int saveChoice = 0;
  /**
   * 0 places the colour legend at the lower right, 1 at the lower left (raised above the elapsed
   * time when shown), 2 or more hides it.
   */
  volatile int legendChoice = 0;

  boolean flipped = false;

  /**
   * Null when the audio line has no master-gain control; set to 0 dB at start.
   */
  FloatControl gainControl = null;
  /**
   * Null when the audio line has no mute control; the line starts muted, and the playback box and
   * capture state switch it.
   */
  BooleanControl muteControl = null;

  // Color image construction
  int cameraPixels[] = null;
  /**
   * Camera pixels after remapping into display geometry by loadFrame or markOutsidePixels;
   * updateDisplay reads them with the mirror flips applied.
   */
  int displayPixels[] = null;
  /**
   * For each display pixel, the camera coordinate buildMapping found for the circular view; -9999
   * in both entries marks a pixel outside the circle, drawn grey.
   */
  double pixelCoordinates[][] = null;
  /**
   * Pixel array of beamformProcessor, so loadFrame's copy of the stored frame image is what
   * beamformProcessor interpolates from.
   */
  int beamformPixels[] = null;
  /**
   * Full-resolution mask of the display ROI, all true with no ROI. It limits the peak search, and
   * blurred pixels outside it are set to -470.
   */
  boolean pixelMask[] = null;
  double frameTimes[] = null;
  /**
   * Number of ROIs beamform found, capped at maxRoiCount; addResults rebuilds the list when it
   * changes.
   */
  volatile int roiCount = 0;
  volatile int roiIndex = 0;
  /**
   * Upper bound on ROIs, and the length of constraints, constraintPowers and frameTimes.
   */
  int maxRoiCount = 10;
  /**
   * Cleared while settings change and set when buildMapping finishes the circular-view table.
   */
  volatile boolean mapReady     = false;
  /**
   * Enables the projection step in beamform that wraps the covariance between projectionLeft and
   * projectionRight; resetState turns it off.
   */
  volatile boolean useProjection = false;
  volatile boolean refined       = false;
  Zmat projectionRight = null;
  Zmat projectionLeft = null;
  Zmat steeringMatrix = null;
  
  /**
   * dB added to every 10*log10 power in this class, so a linear power of 1 reads -21.5 dB and a
   * power of 1000 reads 8.5 dB.
   */
  float calibrationOffset = -21.5f;
  // File names
  String arrayFilePath        = "C:\\Arrays\\array.txt";
  String logoFilePath         = "C:\\Arrays\\vendorLogoTiny.tif";
  /**
   * Default input path; chooseInputFile replaces it with the typed or browsed path.
   */
  String inputFilePath        = "C:\\Arrays\\dataFile.bin";

  // Color display overlay combining images
  float overlayAlpha = 0.3f;
  boolean blendMode = true;

  /**
   * Placeholder camera image; run recreates it black only if it is null.
   */
  ImagePlus cameraImage = null;
  ImagePlus beamformImage = null;
  ImagePlus bf32Image = null;
  /**
   * drawOverlay paints on this white-filled image and updateDisplay copies it with
   * Blitter.COPY_TRANSPARENT, so the white background lets the blended map show through.
   */
  ImagePlus annotationImage = null;
  /**
   * The composite shown in displayWindow; its ROI selects the integral region and the audio
   * steering point.
   */
  ImagePlus displayImage = null;
  ImageCanvas canvas;
  ImageWindow imageWindow;
  /**
   * Spectrogram canvas: columnCount plus the left and right margins wide, rowCount plus the top
   * and bottom margins high; drawSpectrumAxes draws the labels into its margins.
   */
  ImageProcessor displayProcessor = null;
  ImagePlus amplitudeImage = null;
  /**
   * Float view of logImage with colorModel; renderLogImage converts it to RGB and copies it into
   * displayProcessor.
   */
  ImageProcessor logImageProcessor = null;
  float[] logImage = null;

  // Plot margins
  int leftMargin;
  /**
   * leftMargin holds the kHz labels, originY is the top offset, and bottomMargin holds the time
   * ticks and the ring-length label under the columns.
   */
  int rightMargin;
  int originY;
  int bottomMargin;

  // Frame information
  int     offsetCount = 0;
  /**
   * Ring column of the line processFrame finished last; storeFrame, loadFrame and
   * updateSpectrumPlot read that column.
   */
  volatile int   frameIndex = 0;
  /**
   * Set by processFrame when a line finishes with fewer than two replay frames left;
   * waitForDisplay waits while it remains set.
   */
  volatile boolean needsRedraw = true;

  volatile int   roiX = 0;
  volatile int   roiY = 0;
  volatile int   roiHeight = 0;
  volatile int   roiWidth = 0;
  volatile boolean roiChanged = false;

  /**
   * computeSteeringVectors clears it and updateCovariances sets it; while clear, beamform rebuilds
   * the ROI constraints before using them, and a monitor update clears it too.
   */
  volatile boolean firstPass = false;
  /**
   * Whether the last averaged matrix was non-zero; only then does beamform convert its outputs to
   * dB.
   */
  volatile boolean hasPower = false;

  // Interface
  JCheckBox  loopCheckBox;
  JCheckBox  invertCheckBox;
  JCheckBox   filterCheckBox;
  JCheckBox   checkBox;
  JCheckBox gridCheckBox;
  JCheckBox peakCheckBox;
  /**
   * Position of the displayed column; processFrame and seekFrame set it and keyPressed reads it.
   */
  Scrollbar positionScrollbar;
  Scrollbar gainScrollbar;
  
  /**
   * The mute control is set from this box when capture starts or replay resumes, and processFrame
   * mutes only while it is clear.
   */
  JCheckBox   playbackCheckBox;
  boolean suppressLog = false;
  /**
   * True while .bin logging is on; toggleLog and writeLogBlock switch it, and drawOverlay shows
   * the recording text.
   */
  boolean logging = false;
  /**
   * Open log stream, or null; writeLogBlock returns at once when null.
   */
  DataOutputStream dataOut = null;
  DataOutputStream secondOutputStream = null;
  
  /**
   * writeLogBlock writes each int low byte first when set and high byte first otherwise;
   * openDataFile always clears it.
   */
  boolean intelByteOrder;

  JButton startButton;
  JButton         saveButton;
  JButton          logButton;
  JButton         stopButton;
  JButton        resetButton;
  JButton sweepButton;

  /**
   * Cleared while steering vectors and grid arrays are replaced and set again afterwards;
   * waitForDisplay stops waiting as soon as it is clear.
   */
  volatile boolean processing = false;
  /**
   * Chooses beamform's eigenvalue-based path; when clear, beamform uses the plain constrained
   * covariance. The overlay shows the QB label while it is set.
   */
  volatile boolean showQb = true;
  /**
   * Engine speed in revolutions per minute; an engine order is frequency / (rpm/60), so 1000 rpm
   * and 4000 Hz give order 240.
   */
  volatile float pulseRate = 1000.0f;
  volatile long lastTickMillis = 0;
  volatile long lastSampleTime = 0;
  volatile long lastRefreshTime = 0;
  volatile double scaleFactor = 1.0;
  /**
   * When set, getRois uses the display ROI and beamform replaces the covariance with the first
   * constraint's result.
   */
  volatile boolean limitToRoi = false;
  /**
   * True only for bandwidthChoice 3; switches the spectrum plot to engine orders and adds RPM and
   * order columns to the results.
   */
  volatile boolean bandwidthThree = false;          
  volatile boolean setupComplete = false;
  volatile boolean stopped = false;

  // Output image size variables
  int width = 640;
  /**
   * Camera frame size in pixels; every frame record, the display and the beamform image use it,
   * and offline it comes from the file header.
   */
  int height = 480;
  int fullWidth = 1280;
  int fullHeight = 960;
  volatile long startTimeMillis;
  /**
   * 0 to 3 selects the grid sizes in setResolution; live capture is limited to 2.
   */
  int resolutionLevel = 1;
  /**
   * Focus grid size; each grid step covers width/gridWidth camera pixels, 640/64 = 10 at level 1.
   */
  int gridWidth = 320;
  int gridHeight = 240;
  int pixelCount = gridWidth * gridHeight;
  volatile boolean outputReady = false;
  /**
   * Microphone x, y, z in inches, set by initGeometry; z is 0 for every microphone.
   */
  double[][] micPositions;
  int quadCount;
  /**
   * Corner coordinates in inches of the square around the array, passed to Diffraction.
   */
  float[] cornerX = null;
  float[] cornerY = null;

  /**
   * x, y, z in inches of each grid point at the chosen distance, filled by computeGeometry; z is
   * that distance for every active point.
   */
  double[][] focusPoints = null;
  /**
   * Grid points that take part in beamforming; in the circular view points more than three steps
   * past the circle are false and get zero steering vectors.
   */
  boolean[] activeMask = null;
  /**
   * Per-microphone amplitude weights from computeWeights, applied to steering vectors and to the
   * normalized covariance.
   */
  double[] diagonalScale = null;

  Diffraction diffraction = null;

  ImageProcessor imageProcessor = null;
  ImageStack frameStack = null; 
  ImagePlus peakImage = null;
  /**
   * Array sample rate in Hz: 51200 or 50000 from the controller, or data.theSampleRate from a file
   * header.
   */
  int sampleRate = 0;
  /**
   * FFT length, a power of two; fitSampleCount may halve it so one transform is no longer than a
   * frame.
   */
  int transformLength;
  /**
   * Samples per channel per block, half of transformLength, so each transform spans the previous
   * block plus the new one.
   */
  int blockSize;       
  /**
   * Block size recorded in the input file header, which may differ from blockSize.
   */
  int fileBlockSize;
  int halfLength;
  /**
   * Blocks per display line, rounded to the nearest even number and at least 2.
   */
  int blocksPerFrame;
  /**
   * Blocks per record in the input file, derived from the header the same way blocksPerFrame is.
   */
  int fileBlocksPerRecord;
  /**
   * Number of array channels; every complex matrix and per-channel array is sized from it.
   */
  int channelCount;
  /**
   * Ints per frame record in frameBuffer: all channel samples of one line, then two time-stamp
   * ints, then the camera image.
   */
  int lineStride;
  double secondsPerFrame;

  /**
   * Seconds per record in the input file, recomputed from fileBlocksPerRecord so it matches whole
   * blocks.
   */
  double framePeriod;
  /**
   * Length of the ring in seconds, limited so frames per second times this is at most 512.
   */
  double secondsPerRing;
  /**
   * Frame records in the ring, and the spectrogram width in pixels.
   */
  int columnCount;
  /**
   * Blocks in the whole ring, columnCount * blocksPerFrame; readIndex and ringOffset wrap at this
   * value.
   */
  int blocksPerRing;
  /**
   * The ring of columnCount records, each lineStride ints. Inside a record, block b of channel c
   * starts at b*blockSize*elementCount + c*blockSize, and the time stamp follows the last block.
   */
  int[] frameBuffer = null;
  boolean sampleReady;
  /**
   * Linear power per column and frequency bin, each line's spectrum averaged over its blocks;
   * renderLogImage converts it to dB.
   */
  float[][] spectrogram = null;
  int audioSampleRate;
  /**
   * Per angleTable entry, the delay in samples from the audio steering point to that microphone,
   * centred so the middle delay is 0.
   */
  int[] lookupTable = null;

  volatile boolean hasRoi = false;
  volatile float   frameLimit = 100000000f;

  /**
   * Length of audioRecord in seconds.
   */
  double audioSeconds;
  float[] waveformData = null;
  /**
   * Samples audioRecord can hold: 180 s at 44100 Hz is 7,938,000.
   */
  int audioBufferSize;
  volatile int sourceIndex;
  double framesPerSecond;
  /**
   * Top of the spectrogram in kHz, 3 to 25; it also decides the axis label step.
   */
  double maxSpectFreq;
  /**
   * Bytes per stored int in a .bin record.
   */
  int bytesPerSample;
  /**
   * Bytes in one log record, four per frameBuffer int of a line; writeLogBlock writes exactly this
   * many.
   */
  int bufferBytes;
  /**
   * Bytes per record in the input file, computed from the header's block geometry.
   */
  int inputBufferBytes;
  int bufferSize;
  byte[] buffer;
  long referenceTime = 0;
  volatile boolean hasLast = false;
  /**
   * Highest dB value on the grid inside the display mask, set by updateDisplay; -99 when nothing
   * was found.
   */
  volatile double peakValue = -99d;
  /**
   * True when the file header's data.version is 1.1 or later; passed to the FrameReader.
   */
  volatile boolean newFormat = false;
  /**
   * Seconds skipped at the start of the input file; readTimestamp subtracts it from the first time
   * stamp so elapsed time counts from the file start.
   */
  double inputSkipSeconds;
  /**
   * Angle in mrad covered by one grid step, set by computeGeometry: 2 mrad per pixel * 640 / 64 =
   * 20 mrad.
   */
  double currentAngle;
  /**
   * centerFrequency / 10000, kept between 0.1 and 30.
   */
  volatile float frequencyScale;
  /**
   * 0 no flip, 1 left-right, 2 up-down, 3 both; updateDisplay and computeGeometry apply the same
   * mapping.
   */
  volatile int mirrorMode = 0;
  /**
   * Magnifications of the display and spectrogram windows, restored from and saved to settings.
   */
  volatile double magDisplay = 1;
  volatile double magSpectrogram = 1;

  /**
   * Upper limit of the spectrum plot in kHz.
   */
  volatile double maxSpectFreqkHz = 25;
  /**
   * Dialog magnification, 0.666 to 4; dialog fonts are 12 points times this.
   */
  volatile double magDialog = 2;

  volatile double smoothing = 0.2d;
  /**
   * Frequency range in Hz for sweepFrequencies.
   */
  volatile double sweepLowHz  = 1000.0;
  volatile double sweepHighHz = 10e3;

  /**
   * Curves chosen in the sweep dialog, saved under the sweep keys.
   */
  volatile boolean plotSingle   = true;
  volatile boolean plotPeak     = true;
  volatile boolean plotIntegral = true;
  volatile boolean plotMedian   = true;

  /**
   * Frames per sweep step, at least 1.
   */
  volatile int numTimeFrames = 1;
  volatile boolean needsRebuild = true;

  /**
   * Power applied to eigenvalues in beamform, set to -1 there; the output takes the 1/exponent
   * power of the weighted sum.
   */
  double exponent = -1;

  /**
   * Font of the dialogs, resized from magDialog.
   */
  Font dialogFont = null;
  Font monoFontSmall = null; 

  // Canvas dimensions
  volatile double displayWidth;
  /**
   * Window size when first shown; saveWindowState divides the current size by these to get
   * magDisplay.
   */
  volatile double displayHeight;
  volatile double overlayX;
  volatile double overlayY;

  volatile double spectrogramWidth;
  volatile double spectrogramHeightPx;

  AudioInputStream audioInputStream = null;
  /**
   * Audio output line, or null when it could not be opened; processFrame sends audio and reads the
   * steered spectrum only when it exists.
   */
  SourceDataLine sourceDataLine = null;
  /**
   * One block of audio as 16-bit little-endian samples at 44100 Hz.
   */
  byte[] audioBytes = null;
  float[] audioFloats = null;
  /**
   * Audio samples per block, blockSize * 44100 / sampleRate in integer arithmetic: 512 * 44100 /
   * 51200 = 441.
   */
  int audioHalfLength;
    
  /**
   * [sample][angleTable entry] of delayed microphone samples for the steered audio.
   */
  float[][] frameMatrix = null;
  Zmat sourceZmat   = null;
  
  /**
   * Weight per angleTable microphone found by dominantProjection's iterations.
   */
  float[] frameValues;
  /**
   * Per-sample projection onto frameValues, scratch for dominantProjection.
   */
  float[]  frameAverages;
  float[][] spectrumFrames;
  
  boolean checkLevels = true;
  /**
   * Frequency bins, transformLength / 2.
   */
  int freqCount;
  /**
   * Spectrogram rows, the bins up to maxSpectFreq kHz.
   */
  int rowCount;
  /**
   * ln 10 ≈ 2.3026, so logScale below is about 4.343. A power ratio of 100 has a natural log of
   * about 4.605, which scales to 20 dB.
   */
  double ln10 = Math.log(10);
  /**
   * Time constant in seconds for the averaged cross-spectral matrix; it also sets how many lines
   * resumeReplay rewinds and how wide the band box is.
   */
  volatile double decayTime = 0.0;
  /**
   * Camera pan and tilt in degrees, shifting focus points by distance * tan(angle).
   */
  volatile double panCamDeg = 0.0;
  volatile double tiltCamDeg = 0.0;
  /**
   * Camera angle per pixel in mrad.
   */
  volatile double mradPerPixel = 2.0;
  /**
   * Scale between camera pixels and grid angles, and the gradient projectPixel uses in loadFrame.
   */
  volatile double magImage = 1.0;
  /**
   * Radial distortion strength used by projectPixel.
   */
  volatile double undistort = 0.0;
  /**
   * Switches the map, the camera mapping and the reticle to the hemisphere view.
   */
  volatile boolean circularView = false;
  /**
   * 0 darkened grey camera, 1 grey edge image, below 3 the camera is added to the map, 3 or more
   * shows the map only.
   */
  volatile int cameraChoice = 0;
  volatile boolean showReticle = true;
  /**
   * Air temperature in degrees C for the speed of sound.
   */
  volatile double temperatureC = 25.0;
  /**
   * Flow Mach components for the steering vectors; computeSteeringVectors zeros all three when
   * their squares sum above 0.999.
   */
  volatile double machX = 0.0;
  volatile double machY = 0.0;
  volatile double machZ = 0.0;

  int delayIndex = 0;
  /**
   * Camera settings saved by setupOperatingMode before a file header's version overrides them.
   */
  volatile double savedPanCamDeg = 0.0;
  volatile double savedTiltCamDeg = 0.0;
  volatile double savedMradPerPixel = 2.0;
  volatile double savedMagImage = 1.0;
  volatile double savedUndistort = 0.0;
  volatile boolean savedCircularView = false;
  volatile int savedCameraChoice = 0;
  volatile boolean savedShowReticle = true;
  volatile double savedTemperatureC = 25.0;
  volatile double savedMachX = 0.0;
  volatile double savedMachY = 0.0;
  volatile double savedMachZ = 0.0;

  /**
   * Replay slow-down factor: processFrame handles one call in sloMo while not capturing, audio is
   * written live only at 1, and saveVideo stretches the recorded audio by it.
   */
  volatile int sloMo = 1;
  volatile float offsetK = 0.0f;
  volatile float invertedOffset = 1f - offsetK;
  /**
   * Single microphone for the spectrum, audio and reference level; run resets it to 0 when it is
   * past the last element.
   */
  volatile int micIndex = 30;
  /**
   * Processing frequency in Hz; updateFrequency derives the band edges and bin from it.
   */
  volatile double centerFrequency = 4000.0;

  /**
   * Engine order of centerFrequency at pulseRate.
   */
  volatile double eoValue = 1.0;
  volatile int sweepCount = 1;

  // General settings
  volatile double maxLevel = 100.0;
  /**
   * With maxLevel, the dB range of the spectrogram and spectrum plot; minLevel is also the lowest
   * heat-map floor under autoScale.
   */
  volatile double minLevel = 40.0;
  volatile double dbFloor = 0.0;
  /**
   * Whether the peak list gets rows; sweepFrequencies clears it.
   */
  volatile boolean showResults = true;
  volatile boolean showDate = true;
  volatile boolean showElapsedTime = true;
  volatile boolean showPeak = true;
  volatile boolean showIntegral = true;
  volatile boolean showMedian = true;
  volatile boolean showIntegralPercent = true;
  /**
   * Use the A-weighted spectra in the band sums and show dBA.
   */
  volatile boolean useAWeight = false;
  volatile boolean ready = false;
  /**
   * Saved setting; toggleLog clears it when logging starts.
   */
  volatile boolean waitForBF = false;
  /**
   * When set, the heat-map colour range follows the map maximum; when clear it is minLevel to
   * maxLevel.
   */
  volatile boolean autoScale = true;
  /**
   * Uses the monitor's ROIs and partition results, and hides the stoplight.
   */
  volatile boolean hideIndicator = false;
  volatile boolean showLabels = false;
  volatile boolean roisFromManager = false;
  volatile boolean holdDisplay = false;
  volatile boolean showScale = true;
  volatile int selectionIndex = 0;
  /**
   * Records written per trigger before the trigger must fire again.
   */
  volatile int nFramesTrigger = 10;
  /**
   * Records before the trigger written when it fires, kept between 0 and columnCount - 1.
   */
  volatile int preTriggerFrames = 2;
  volatile float timeWindow = 1000.0f;
  /**
   * Bin of triggerFreqKHz checked against triggerLevel.
   */
  volatile int cutoffBin = 1;
  /**
   * dB at cutoffBin that restarts the trigger count.
   */
  volatile float triggerLevel = -100.0f;
  /**
   * Turns on triggered logging; loadSettings always starts it off.
   */
  volatile boolean showMicLevels = false;
  /**
   * Logs per-microphone levels through logOasplRow.
   */
  volatile boolean showOaspl = false;
  /**
   * Draws the OASPL indicator in the overlay.
   */
  volatile boolean showMicOaspl = false;
  
  /**
   * Set when the trigger count runs out, so the next trigger also writes the pre-trigger records.
   */
  volatile boolean fileReady = false;
  /**
   * Microphones, equal to channelCount after initGeometry.
   */
  int elementCount;
  FrameGrabber frameGrabber = null;
  volatile double dbOffset = 0f;
  volatile double dbMin = -10f;
  /**
   * Colour table shared by the heat map, the spectrogram and the legend.
   */
  IndexColorModel colorModel = null;
  ImagePlus heatmapImage = null;
  ImagePlus dialogImage = null;
  volatile double dbMax = 20f;
  volatile boolean triggerArmed = false;
  double gammaValue = 1.0;
  int colorCount = 256;
  /**
   * Heat-map colour range in dB, set by updateDisplay and written in the legend.
   */
  volatile double displayMax = 0;
  volatile double displayMin = 0;

  volatile double sigmaValue = 3;

  int sampleCount;
  /**
   * First and last bin, both included, of the band summed into the cross-spectral matrix.
   */
  int bandEdges[] = new int[2];
  /**
   * Bins of 20 Hz and 20 kHz, limited to the frequency table.
   */
  int binRange[] = new int[2];
  /**
   * Factor applied to each block's cross-spectral sum: the band width in bins divided by the
   * number of bins summed.
   */
  volatile double binWidth = 1d;

  /**
   * Spectrum plot, rebuilt on each updateSpectrumPlot; its drawing frame size is saved as the
   * spectrum window size.
   */
  Plot plot = null;
  PlotWindow plotWindow = null;
  ImageCanvas plotCanvas;
  float[] spectrumReal = null;
  float[] spectrumImag = null;
  float[] spectrumPower = null;
  /**
   * Spectrum of the newest line in dB, floored at -99.
   */
  float[] spectrumDb = null;
  /**
   * Bin centre frequencies in Hz, i * sampleRate / transformLength.
   */
  float[] freqs = null;
  /**
   * Bin frequencies as engine orders at pulseRate.
   */
  float[] engineOrders = null;
  /**
   * A-weighting amplitude factor per bin, applied to the weighted spectra.
   */
  float[] spectrumNormalized = null;
  /**
   * Raised-cosine window scaled so its mean square is 0.5.
   */
  float[] hannWindow = null;
  /**
   * Spectra in use per channel, raw or A-weighted; the extra row at elementCount belongs to the
   * audio signal.
   */
  float[][] binIm = null;
  float[][] binRe = null;
  /**
   * Unweighted spectra per channel, used for the microphone powers.
   */
  float[][] rawIm = null;
  float[][] rawRe = null;
  /**
   * A-weighted spectra per channel, used for the A-weighted powers.
   */
  float[][] weightedIm = null;
  float[][] weightedRe = null;

  float[] rowPowers = null;
  float[] colPowers = null;
  /**
   * Cosine and sine for the first quarter turn, transformLength / 4 entries, read by
   * fastFourierTransform.
   */
  float[] sinTable = null;
  float[] cosTable = null;
  /**
   * Set to each ringSpectra row in turn, so windowing and the transform work in place.
   */
  float[] sampleBuffer = null;
  /**
   * Time samples per channel: the previous block in the first half, the newest block in the
   * second; row elementCount holds the audio signal.
   */
  float[][] ringSpectra = null;
  /**
   * For each grid point and kept eigenvector, the squared magnitude of its response, rebuilt on
   * every beamform.
   */
  double[][] weightMatrix = null;
  float peakFrequency;
  boolean hasSpectrum = false;
  boolean hasWeights = false;
  Zmat correlationMatrix = null;
  /**
   * Band covariance after normalization in updateCovariance, then modified in place by beamform.
   */
  Zmat covarianceMatrix = null;
  /**
   * Copy of covarianceMatrix taken before its diagonal is zeroed.
   */
  Zmat eigenVectors = null;
  /**
   * Upper triangle of the exponentially averaged cross-spectral matrix; updated while holding its
   * own monitor.
   */
  Zmat averageCsm = null;
  /**
   * This block's band sum, upper triangle only.
   */
  Zmat blockCsm = null;
  /**
   * Running average of blockCsm over the current line.
   */
  Zmat lineCsm = null;
  Zmat outputMatrix = null;
  /**
   * One matrix per ROI from updateCovariances, built from the singular vectors of the ROI's
   * steering vectors.
   */
  Zmat[] constraints = null;
  /**
   * Per-microphone power summed over bins 1 to freqCount - 1 for the current block.
   */
  double[] micPowers = null;
  /**
   * Per-microphone power averaged over the current line.
   */
  double[] lineMicPowers = null;
  /**
   * Exponentially averaged microphone powers.
   */
  double[] avgMicPowers = null;
  /**
   * Copy of avgMicPowers that logOasplRow reads.
   */
  double[] amplitudeVector = null;
  double[] pressureVector2 = null;
  double[] lineMicPowersA = null;
  double[] avgMicPowersA = null;
  double[] scaleVector = null;
  /**
   * float scratch for the medians of microphone powers.
   */
  float[] floatVector = null;
  volatile int     lowIndex = 0;
  volatile int     lastRoiCount = 0;
  // The roiCount the peak list was opened for; lastRoiCount is updateCovariances' constraintCount.
  volatile int     listRoiCount = 0;
  /**
   * Set when updateCovariances sees a new constraint count, so addResults rebuilds the list once.
   */
  volatile boolean roiCountChanged = false;

  Zmat rightMatrix = null;
  int     startIndex = 0;
  int bandCount = 4;
  /**
   * Median averaged microphone power; logOasplRow and the OASPL indicator read it.
   */
  float oasplPower = 0f;
  /**
   * Median A-weighted microphone power, shown as the 20 Hz - 20 kHz dBA value.
   */
  float dbaPower = 0f;
  Z zeroComplex = null;
  Z oneComplex  = null;
  /**
   * Unit-length steering vector per grid point from computeSteeringVectors.
   */
  Zmat[] steeringVectors;
  Zmat[] conjVectors;
  Zmat[] rowVectors;
  boolean[] freqMask = null;
  double levels[] = null;
  ColorProcessor beamformProcessor = null;
  ImageProcessor heatmapProcessor = null;
  float[] heatmapPixels = null;
  boolean[] heatmapValid = null;
  double dbCenter = 0.0;
  double dbRange = 0.0;
  int peakIndex;
  int logStart = 0;

  double[] ringWeights;
  double[] gains;    
  
  Monitor monitor  = null;
  Monitor secondaryRoiSource = null;
  
  // Worker threads
  volatile int workers = 1;
  volatile int deviceIndex = 2;

  volatile boolean roiDirty = false;
  volatile boolean sigChanged = false;
  private int[] baseIndex = null;
  int[] blockPixels = null;
  int[] blockPixelsAlt = null;
  int[] blockPixelsTemp = null;
  protected int theInitialSkip = 5;
  protected int theTakeFrame = 1;
  protected int theSkipFrame = 0;

  boolean hasRois;
  volatile JButton playButton;
  volatile JCheckBox projectionCheckBox;
  
  float noValue = -99.0f;
  GaussianBlur blurFilter = null;
  RankFilters rankFilter = null;
  volatile TextField widthField;
  volatile TextField heightField;
  volatile TextField decayField;
  volatile JComboBox resolutionComboBox;
  volatile Scrollbar timeBar;
  volatile Scrollbar levelBar;
  volatile Scrollbar frequencySlider;
  String levelNames[] = null;
  float levelSamples[] = null;

  volatile JLabel timeLabel;
  volatile JLabel statusLabel;
  volatile JLabel countLabel;
  volatile JLabel infoLabel;
  volatile JLabel warningLabel;
  ImageResultWindow displayWindow = null;
  PeakListWindow peakWindow = null;

  SimpleDateFormat dateFormat = null;
  SimpleDateFormat fileDateFormat = null;
  boolean isStoplight = false;
  boolean isDrone = false;
  boolean isSeparateImages = false;
  boolean isFdbf = false;
  int specialFunctionIndex = 0;
  String specialFunction = "None";   
  volatile double redThreshold = 100;
  volatile double greenThreshold = 0;  
  volatile int indicatorLevel = 0;
  Color amber = new Color(252, 209, 22);
  volatile double droneMinFreqK = 16;
  volatile double droneMaxFreqK = 22;
  volatile double droneMinExceedDB = 4;
  volatile int droneWindowLength = 7;
  volatile int droneNumTone = 3;
  String directory = "";
  int rightClickChoice = 0;
  
  double maxLogTime = 60.0;
  volatile int logCount = 0;
  volatile int logFrames = 0;
  volatile boolean logAvailable = false;
  volatile boolean ringBusy   = false;
  volatile boolean listOpen   = false;

  Vector rowsList = null;
  Vector numericFields = null;
  Vector choices = null;
  Vector stringFields = null;

  String licenseKey = "No key";
  SettingsDialog modeDialog = null;
  String inputFileName = null;
  volatile int bandwidthChoice = 1;
  JButton loadButton;
  volatile boolean frameReady = false;
  volatile float threshold = 0f;
  boolean firstFrame = true;

  SettingsDialog settingsDialog = null;
  TextField pathField = null;
  volatile int spectrogramX;
  volatile int spectrogramY;
  volatile int spectrogramW, spectrogramH;
  volatile int spectrumX, spectrumY, spectrumW, spectrumH;
  volatile int displayX, displayY, displayW, displayH;
  volatile int controlX, controlY, controlW, controlH;
  volatile int metricsX, metricsY, metricsW, metricsH;
  volatile int inputX, inputY, inputW, inputH;
  volatile int paX, paY, paW, paH;
  boolean subtitleEnabled = false;
  String subtitle = null;
  volatile boolean buttonsNeedLayout = false;
  int scanFrameCount;
  volatile boolean sweepRunning = false, stopRequested = false;
  // Set by the Solver when it has drawn a frame; a sweep step clears it before asking for its frame.
  volatile boolean sweepStepDone = false;
  volatile int windowX;
  volatile int windowY;
  volatile int peakWindowWidth;
  volatile int peakWindowHeight;
  ControlFrame controlFrame = null; 
  volatile boolean dirtyFlag = false;
  
  Zmat workMatrix1 = null;
  Zmat workMatrix2 = null; 
  Zmat workMatrix3 = null;
  volatile double dBgain;
  volatile double gainFactor;
  String syncLock = "Synchronize on this";
  
  volatile TextField frequencyField;
  volatile JLabel hintLabel;
  volatile JCheckBox debugCheckBox;
  
  volatile boolean redrawPending;
  volatile boolean autoRange = true;
  volatile boolean autoFit = true;
  String peakLabel = "Peak";
  String dBLabel = "dB";
  ProgressBar progressBar = null;
  int[] selectedIndices = null;
  double rowValues[] = null;
  double[] workIndex = null; 

  int frameCursor = 0;
  boolean firmwareAbove5 = false;
  int frameChoice = 0;

  final static String[] lutNames = {"Red Hot", "Rainbow","Fire", "Grays", "Ice", "Spectrum", "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow"};

  int[] angleTable = { 20,  25,  30, 35,
                       23,  28,  33, 38,
                        0,  5,  10,  15,
                        3,  8,  13,  18,
                       21,  26,  31,  36};
  private static final String[]  specialFunctions = {"None", "Stoplight", "SeparateImages", "FDBF", "Drone"};

  String  colorNames[] = {"Red", "Yellow", "Green"};
	  ImageSource acquisitionThread=null;                  
	 ImagePlus spectrogramImage=null;
	  volatile float triggerFreqKHz = 1000.0f;
	          ImagePlus logoImage=null;                   
	  int currentIndex;                  
	  RecursiveFilter highPassFilter=null;
	          float freqTolerance;               
	  double[] micPowersA=null;
	                 double[] constraintPowers=null;                            
	  volatile boolean offlineMode = false;
	           boolean ringFull;
    volatile boolean pendingStop = false;
    volatile boolean pendingResume = false;
	long currentTime = 0;
	volatile double plotCanvasWidth;
	volatile double plotCanvasHeight;
	volatile double distance = 3;
	volatile int constraintCount = 0;
	double median = 0;
	PeakListWindow oasplWindow = null;
	volatile float referencePower = 0;
    Translator translator = null;
    int languageIndex = 0;
	float logScale = (float)(10/ln10);
	volatile double saturation = 40.0;
  volatile boolean splitOnRoi = false;
  volatile double dynamicRangeBF = 20.0;
	volatile boolean integralThreshold;
	volatile boolean usbConnected = false;

	Vector checkboxes = null;

	final void seekFrame(int value, boolean preview)
	{
		if (value == this.columnCount)
			value--;
		int col = value;
		if (preview)
			updateFrequency();
		if (preview) {
			resetState();
			processing = false;
			synchronized (syncLock) {
				computeSteeringVectors(this.centerFrequency, this.focusPoints, this.micPositions, this.steeringVectors);
			}
			processing = true;
		}
		int current = this.readIndex / this.blocksPerFrame;
		if (current < 0) current += this.columnCount;
		if (current >= this.columnCount) current -= this.columnCount;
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
		// The position of the column the replay ends on, as processFrame sets it: counted back
		// when paused, else the column itself.
		positionScrollbar.setValue(paused ? value : col - 1);
		ringOffset = col * this.blocksPerFrame;
		if (!playbackLocked)
			resumeReplay();
		// The Solver draws the same overlay under syncLock.
		synchronized (syncLock) {
			drawOverlay();
		}
		if (!playbackCheckBox.isSelected() && muteControl != null)
			muteControl.setValue(false);
	};
        double[] eigenWeights = null;

    public boolean optimizeDiagonalAdaptive(Zmat zmat, int power)
        {
            this.symmetrize(zmat);

            Zspec spectrum = new Zspec(zmat);
            double maxSpectrumRange = pow(10.0, power);
            clampSpectrum(maxSpectrumRange, spectrum);

            int length = spectrum.D.re.length;

            for (int rowIndex = 0; rowIndex < length; ++rowIndex)
            {
                double sum = 0.0f;
                for (int colIndex = 0; colIndex < length; ++colIndex)
                {
                    double re = spectrum.U.re[rowIndex][colIndex];
                    double im = spectrum.U.im[rowIndex][colIndex];
                    sum += (1d / (spectrum.D.re[colIndex]))*(re*re+im*im);
                }
                double value = (1d / sum);

                // Subtract from the diagonal, but keep at least diagonal / maxSpectrumRange
                double desiredValue = zmat.re[rowIndex][rowIndex];
                if (desiredValue > 0f)
                {
                    double limit = desiredValue / maxSpectrumRange;
                    double value2 = desiredValue - value;
                    if (value2 < limit)
                    {
                        value2 = limit;
                    }
                    zmat.re[rowIndex][rowIndex] = value2;
                }
            }
            return true;
        };
	DataFileWriter dataFileWriter;
	/** Drone position measured in meters */
	volatile double dronePosX = 0, dronePosY = 0, dronePosZ = 100;

	/** true if a maximum has been found */
	volatile boolean peakFound = false;

	volatile boolean centeringEnabled = true;

	volatile boolean isCentered = true;

	int roiRow;

	float diagonalValues[] = null;
	double[] weights = null;
	float[] blurredImage = null;

	boolean levelCheckEnabled = false;
	boolean useDronePosition = false;

	volatile double upperLevel = 100;
	volatile double lowerLevel = 0;
	volatile int levelState = 0;

	volatile boolean levelOverride;

volatile int pendingFrames = 0;
volatile boolean offlineSaveFrame = false;

volatile int blockPhase;

boolean audioRecording = false;

volatile long bitCount = 0;
volatile long lastEdgeCount = 0;
volatile long edgeInterval = 0;
ImagePlus recordedImage = null;
boolean prevBit;
float[] audioRecord = null;
volatile int audioWritePos;
volatile int triggerCount = 0;
volatile boolean triggered = false;

/**
 * g = 1 - undistort*r²/(2(width²+height²)). Outside 0.7..1.3 the result is (-1,-1). Example: 640×480,
 * corner pixel, gradient 1, undistort 1: r² = 160000, f = 1,280,000, g = 0.875.
 */
private void projectPixel(int[] result, double[] vector, double gradient){
double f = 2*(width*width + height*height);
double x1 = gradient*(result[0]-width/2);
double y1 = gradient*(result[1]-height/2);
double g = 1-(x1*x1+y1*y1)/f*undistort;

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
};
    double phaseFactor = 1.0;

	static void computeTwiddleFactors(int n, float[] s, float[] c) {
		int n2 = n/4;
		double theta = 0.0, dtheta = 2.0*Math.PI/n;
		for (int i=0; i<n2; i++) {
			c[i] = (float)Math.cos(theta);
			s[i] = (float)Math.sin(theta);
			theta += dtheta;
		}
	};
	
	static int reverseBits(int value, int m ) {
		int b, rev=0;
		for(int i=0; i<=m; i++) {
			b = value & (1<<i);
			if(b!=0) rev = rev | (1<<(m-i-1));
		}
		return rev & 0xFFFF;
	};


	
	
	public void run() {

		progressBar = new ProgressBar(50, 16);
		frameConverter = new Java2DFrameConverter();

		
		dialogFont = new Font("Monospaced", Font.PLAIN, 18);
		monoFontSmall = new Font("Monospaced", Font.PLAIN, 18);
		dataVersion = version;

		
		fileDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

		// Create result data keys
		dataStore = new PropertyStore();
		dataFileWriter = new DataFileWriter(this);


					userHome = System.getProperty("user.home");
				
					prefsFilePath = userHome + File.separator + "optinav_prefs.txt";
			
			settings = new PropertyStore(userHome, prefsFilePath);

				

				settings.load();


		loadSettings();



						languageIndex = (int)settings.get("optinav.languageChoice", 0d);

			translator = new Translator(languageIndex);
			dateFormat = translator.getDateFormat();
						refreshLevelLabels();


		Dimension screenDim = IJ.getScreenSize();
		int w = screenDim.width;
		int h = screenDim.height;
		int border = 30;


		magSpectrogram=settings.get("optinav.magSpectrogram", 1.0d);

		spectrogramX = (int) settings.get("optinav.xSGw", 0d);	
		spectrogramY = (int) settings.get("optinav.ySGw", 0d);
		spectrogramW = (int) settings.get("optinav.wSGw", 0d);
		spectrogramH = (int) settings.get("optinav.hSGw", 0d);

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
			ccmAccess = new CcmAccess(); // may throw Error

		} catch (NoClassDefFoundError e) {
			ccmAccess = null;
			offlineMode = true;

		}

		boolean retOrig = setupOperatingMode();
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


		
		blockSize = transformLength / 2;
		halfLength = transformLength / 2;

		
		// The size of every complex matrix and vector below comes from channelCount.
		channelCount = 40;

		audioSampleRate = 44100;
		audioSeconds = 180.0;
		bytesPerSample = 4;
		audioBytes = new byte[(int) (blockSize * audioSampleRate / sampleRate * 2)];
		audioFloats = new float[(int) (blockSize * audioSampleRate / sampleRate)];
		audioHalfLength = audioBytes.length / 2;
		currentIndex = (int) (centerFrequency * transformLength / sampleRate);


		openPeakList();


		updateColorModel();




		dataStore.set("data.framesPerSecond", framesPerSecond);
		dataStore.set("data.tl", transformLength);
		dataStore.set("data.secondsPerRing", secondsPerRing);
		dataStore.set("data.width", width);
		dataStore.set("data.height", height);
		dataStore.set("data.theBlockSize", blockSize);
		dataStore.set("data.serialNumber", serialNumber);
		dataStore.set("data.version", version);
		dataStore.set("data.theSampleRate", sampleRate);


		secondsPerFrame = 1d / framesPerSecond;

		blocksPerFrame = (int) (sampleRate * secondsPerFrame / blockSize + .5);
		if (blocksPerFrame < 2)
			blocksPerFrame = 2;
		if (blocksPerFrame % 2 == 1)
			blocksPerFrame++;
		

		// One frame record holds the samples of channelCount channels for one frame, then one
		// image, then 2 extra ints. bufferBytes below is bytesPerSample times this same sum, so
		// the two formulas must change together. For example, 40*512*4 + 640*480 + 2 = 389122.
		lineStride = blockSize * blocksPerFrame * channelCount  + width * height+ 2;

		// recalculate framesPerSecond, secondsPerFrame


		secondsPerFrame= 1.0d * blocksPerFrame * blockSize/sampleRate;
		framesPerSecond = 1.0d * sampleRate / (blockSize * blocksPerFrame);

	
		System.out.println("secondsPerFrame = " + secondsPerFrame);

		if (debugEnabled) appendLog("framesPerSecond = " + framesPerSecond);


		settings.set("optinav.fileVersion", version);


		blockPeriodMs = (1000.0 * blockSize)/sampleRate;

		settings.set("optinav.version", version);
		settings.set("optinav.framesPerSecond", framesPerSecond);

		settings.set("optinav.maxSpectFreq", maxSpectFreq);
		bufferBytes = bytesPerSample * (blockSize * channelCount* blocksPerFrame + width * height + 2);

		if (offlineMode==true)
			inputBufferBytes = bytesPerSample * (fileBlockSize * channelCount* fileBlocksPerRecord + width * height + 2);

		audioBufferSize = (int) (audioSeconds * audioSampleRate);
		audioRecord = new float[audioBufferSize];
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
			correlationMatrix=new Zmat(channelCount, channelCount);
			covarianceMatrix=new Zmat(channelCount, channelCount);
			eigenVectors=new Zmat(channelCount, channelCount);
			steeringMatrix=new Zmat(channelCount, channelCount);
			projectionRight=new Zmat(channelCount, channelCount);
			projectionLeft=new Zmat(channelCount, channelCount);
			diagonalValues=new float[channelCount];
			lineCsm=new Zmat(channelCount, channelCount);
			averageCsm=new Zmat(channelCount, channelCount);
			blockCsm=new Zmat(channelCount, channelCount);
			micPowers=new double[channelCount];
			lineMicPowers=new double[channelCount];
			avgMicPowers=new double[channelCount];
			amplitudeVector=new double[channelCount];
			micPowersA=new double[channelCount];
			lineMicPowersA=new double[channelCount];
			avgMicPowersA=new double[channelCount];
			scaleVector=new double[channelCount];
			floatVector=new float[channelCount];
			outputMatrix=new Zmat(channelCount, channelCount);
			constraints=new Zmat[maxRoiCount];
			constraintPowers=new double[maxRoiCount];
			for (int iconstraints=0; iconstraints<maxRoiCount; iconstraints++)
				constraints[iconstraints]=new Zmat(channelCount, channelCount);
			rightMatrix=new Zmat(channelCount, channelCount);
		} catch (JampackException ex) {
			showError("Out of memory: "+ex);			System.out.println(ex);
		}


		// columnCount counts frames in the ring, as the log label "framesPerRing" below shows.
		// For example, 10 s / 0.042667 s + 0.5 gives 234.
		columnCount = (int) (secondsPerRing / secondsPerFrame + .5);

		// preTriggerFrames needs columnCount, so it is clamped only after that value is known.
		if (preTriggerFrames < 0)
			preTriggerFrames = 0;
		if (preTriggerFrames >= columnCount)
			preTriggerFrames = columnCount - 1;
		if (nFramesTrigger < 0)
			nFramesTrigger = 0;


		blocksPerRing = columnCount * blocksPerFrame;



		frameBuffer = new int[lineStride * columnCount];
		blockPixels = new int[channelCount * blockSize];
		if (debugEnabled) appendLog("theBlockSize = " + blockSize);

		if (firmwareAbove5)
			blockPixelsAlt = new int[channelCount * blockSize];

		ringFull = false;

		scanFrameCount= sampleRate/blockSize;
		scanFrameCount/=5;

		// never fewer than 4
		if (scanFrameCount < 4) scanFrameCount=4;





		System.out.println("secondsPerRing = " + secondsPerRing);
		System.out.println("framesPerRing = " + columnCount);
		System.out.println("blocksPerRing = " + blocksPerRing);
		System.out.println("blocksPerFrame = " + blocksPerFrame);

		if (debugEnabled) appendLog("secondsPerRing = " + secondsPerRing);

		if (debugEnabled) appendLog("framesPerRing = " + columnCount);

		if (debugEnabled) appendLog("blocksPerRing = " + blocksPerRing);

		if (debugEnabled) appendLog("blocksPerFrame = " + blocksPerFrame);



		cameraPixels = new int[width * height];
		displayPixels = new int[width * height];

		pixelCoordinates = new double[width * height][2];


		pixelMask = new boolean[width * height];



		logoImage = loadJarImage();


		initGeometry();


			if (micIndex > elementCount-1)
				micIndex = 0;


		// set frequency axis
		freqCount = transformLength / 2;

		rowCount = (int) (freqCount * 1000 * maxSpectFreq / (sampleRate / 2));

		spectrumReal = new float[freqCount];
		spectrumImag = new float[freqCount];
		spectrumPower = new float[freqCount];
		spectrumDb = new float[freqCount];

		freqs = new float[freqCount];

		engineOrders = new float[freqCount];


		spectrumNormalized = new float[freqCount];

		freqTolerance = 1.0f * sampleRate / transformLength;


		for (int i = 0; i < freqCount; i++) {
			freqs[i] = i * freqTolerance;
			engineOrders[i]=freqs[i]/(pulseRate/60.0f);
			spectrumNormalized[i] = (float)aWeighting(freqs[i]);
		}


		// triggerFreqKHz holds kilohertz (the optinav.freqTrigger setting), so it is scaled by 1000
		// before it is divided by the bin spacing. With the default of 4 and a spacing of
		// 46.875 Hz, this gives bin 85.
		cutoffBin = (int) (1000.0f * triggerFreqKHz / freqTolerance);
		if (cutoffBin < 0) cutoffBin = 0;
		if (cutoffBin >= freqCount) cutoffBin = freqCount - 1;	



		spectrogram = new float[columnCount][freqCount];


		// create spectrogram imageWindow

		leftMargin = 38;
		rightMargin = 2;
		originY = 2;
		bottomMargin = 24;

		displayProcessor = new ColorProcessor(columnCount
				+ leftMargin + rightMargin, rowCount + originY
				+ bottomMargin);
		drawSpectrumAxes();


		spectrogramImage = new ImagePlus(translator.translate("Spectrogram"), displayProcessor);

		imageWindow = new SpectrogramWindow(this, spectrogramImage);
		imageWindow.setResizable(true);

		Dimension bd = imageWindow.getSize();
		spectrogramWidth = bd.width;
		spectrogramHeightPx = bd.height;

		maxSpectFreqkHz=settings.get("optinav.maxSpectFreqkHz", 25d);

		if (spectrogramW != 0) {
			imageWindow.setLocationAndSize(spectrogramX, spectrogramY, spectrogramW, spectrogramH);

		}
		spectrogramImage.updateAndDraw();

		canvas = spectrogramImage.getCanvas();
		canvas.setMagnification(magSpectrogram);
		
		canvas.addKeyListener(this);

		buildMapping();

		drawOverlay();

		updateSpectrumPlot();
		plotCanvas.addKeyListener(this);

		imageWindow.toFront();


		sinTable=new float[transformLength/4];
		cosTable=new float[transformLength/4];
		computeTwiddleFactors(transformLength, sinTable, cosTable);
		sampleBuffer = new float[transformLength];

		ringSpectra = new float[elementCount + 1][transformLength];

		selectedIndices=new int[channelCount];
		eigenWeights = new double[channelCount];
		workIndex = new double[channelCount];

		highPassFilter = new RecursiveFilter(this);

		// Hanning window for FFT
		hannWindow = new float[transformLength];
		float windowScaling = 0.0f;
		for (int j = 0; j < transformLength; j++) {
			hannWindow[j] = (float) (1 + Math.cos(Math.PI
					* (j - halfLength)
					/ halfLength));
			windowScaling += hannWindow[j] * hannWindow[j];
		}

		// Normalize window using NoiseEquivalentBW
		float gain = (float) Math.sqrt(2.0f * windowScaling / transformLength);
		for (int j = 0; j < transformLength; j++)  {
			hannWindow[j] /= gain; 
		}


		// Real and imaginary parts of each channel's spectrum: the ones in use, raw, and A-weighted
		binIm = new float[elementCount + 1][halfLength];
		binRe = new float[elementCount + 1][halfLength];
		rawIm = new float[elementCount + 1][halfLength];
		rawRe = new float[elementCount + 1][halfLength];
		weightedIm = new float[elementCount + 1][halfLength];
		weightedRe = new float[elementCount + 1][halfLength];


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


		frameMatrix = new float[transformLength][angleTable.length];
		frameValues = new float[angleTable.length];
		frameAverages = new float[transformLength];
		spectrumFrames = new float[transformLength][elementCount];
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

		setResolution(resolutionLevel, true);

		updateColorModel();



		// The FloatProcessor below uses this array as its pixel data, so writing to logImage
		// changes logImageProcessor.
		logImage = new float[columnCount * rowCount]; // initialized to zero

		logImageProcessor = new FloatProcessor(columnCount, rowCount,
				logImage, colorModel);

		frameTimes = new double[maxRoiCount];


		try {Thread.sleep(200);} catch (InterruptedException ex) {}


		heatmapProcessor.setInterpolationMethod(ImageProcessor.BICUBIC);

		
		FloatProcessor proc32=new FloatProcessor(width, height);
		
		try {Thread.sleep(100);} catch (InterruptedException ex) {}
		
		bf32Image = new ImagePlus("BF 32", proc32);
	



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

			try {
				gainControl = (FloatControl) sourceDataLine.getControl(
						FloatControl.Type.MASTER_GAIN);
				gainControl.setValue(0.0f);
			} catch (Exception exe) { gainControl = null; }
			try {
				muteControl = (BooleanControl) sourceDataLine.getControl(
						BooleanControl.Type.MUTE);
				muteControl.setValue(true); // start muted
			} catch (Exception exe) { muteControl = null; }

			sourceDataLine.start();
		} catch (Exception lineEx) { sourceDataLine = null; }

		ImageProcessor ip5 = new ColorProcessor(200, 20);
		ip5.setColor(Color.white);
		ip5.fill();

		try {Thread.sleep(100);} catch (InterruptedException ex) {}
		dialogImage = new ImagePlus("Dialog", ip5);

		try {Thread.sleep(100);} catch (InterruptedException ex) {}


		controlFrame=new ControlFrame(this, translator.translate("Control"));
		if (controlW != 0) {
			controlFrame.setLocation(controlX, controlY);
		}

		controlFrame.show();

		displayCanvas.requestFocus();

		controlFrame.setResizable(false);
		displayCanvas.addKeyListener(this);
		displayCanvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) handleRightClick();
			}
		});


		setupComplete = true;
		acquisitionThread.prepare();

		if (offlineMode==true) {
			frameReader=new FrameReader(inputStream, blockPeriodMs, width, height,
					newFormat, fileBlockSize*fileBlocksPerRecord*channelCount, framePeriod,
					blockSize, elementCount, 
					fileBlockSize, fileBlocksPerRecord);
			if (offlineMode) {
				inputSkipSeconds = settings.get("optinav.inputSkipSeconds", 0.0d);
				if (!hasFrameAt(inputStream, inputSkipSeconds, sampleRate, fileBlockSize,
						fileBlocksPerRecord, inputBufferBytes)) {
					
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
				showError("Array exception "+ex.getMessage());
				try {ccmAccess.close();}
				catch (Exception exx) {}
				shutDown();
			}
		}


		// turn on the image acquisition
		capturing=true;
		playbackLocked=true;
		acquisitionReady=true;

		readIndex=0;
		ringOffset = 0;
		paused = false;



		if (!offlineMode) {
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
		model.run();

	}

	void addResults() {
		// The list is rebuilt when the ROI count changes, when listOpen is set, or when
		// roiCountChanged is raised. Storing listRoiCount stops it rebuilding again on the next
		// call.
		if ((showResults && (listRoiCount != roiCount || listOpen)) || roiCountChanged) {
			if (peakWindow != null) peakWindow.close();
			openPeakList();
			listRoiCount = roiCount;
			roiCountChanged = false;
		}

		if ((!showResults && !isDrone) || hideIndicator) {
			if (showResults && roiCount > 0) {
				String timeToSeconds = dateFormat.format(new Date(currentTime));
				String seriesTime = IJ.d2s((currentTime-referenceTime)/1000.00, 3);
				String inputChars = seriesTime + "\t" + IJ.d2s(centerFrequency, 1);
				
				if (bandwidthThree) inputChars = inputChars + "\t" + IJ.d2s(pulseRate,1)+ "\t" + IJ.d2s(centerFrequency/(pulseRate/60F),2);
				
				inputChars += "\t" + IJ.d2s(median, 2);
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
			int col = peakIndex % gridWidth;
			int row = peakIndex / gridWidth;
			double x = 0;
			double y = 0;
	        double elevation = 0;
	        double azimuth = 0;
			if (circularView) {
				double min = gridHeight/2.0;
				if (gridWidth < gridHeight) min = gridWidth/2.0;
				double zoom = 1 + 3/min;
				double dx = col - gridWidth/2;
				double dy = row - gridHeight/2;
				double r = Math.sqrt(dx*dx+dy*dy);
				double p = r/min;
				if (p <= zoom) {
					elevation = Math.PI/2;
					// asin needs p below 1. Between 1 and zoom the peak is taken to lie on the
					// circle, at the 90 degrees set just above.
					if (p < 1) elevation = Math.asin(p);
					if (elevation == 0) {
						x = 0;
						y = 0;			
					} else {
						double tanr = Math.tan(elevation);
						x = distance*tanr*dx/r;
						y = -distance*tanr*dy/r;
						elevation *= 180/Math.PI;
						azimuth = 90-Math.atan2(y,x)*180/Math.PI;
					}
				} 
			} else {
				double tanu = distance*Math.tan(currentAngle/1000);
				double tanCam = distance*Math.tan(Math.PI*panCamDeg/180);
				double tanCamYaw = distance*Math.tan(Math.PI*tiltCamDeg/180);
				y = -(tanu*(row-gridHeight/2) - tanCamYaw);
				x = tanu*(col-gridWidth/2) + tanCam;
				double r = Math.sqrt(x*x+y*y+distance*distance);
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
				// The Integral dB column: the ROI's integral, or with no ROI the whole map's, the median.
				double integral = constraintCount > 0 ? constraintPowers[0] : median;
				inputChars += "\t" + IJ.d2s(peakValue, 2) + "\t" + zone + "\t" + IJ.d2s(integral, 2) + "\t" + IJ.d2s(referencePower,2) + "\t" + IJ.d2s(elevation, 1) + 
						"\t" + IJ.d2s(azimuth, 1) + "\t" + IJ.d2s(x, 3) + 
						"\t" + IJ.d2s(y, 3) + 
						"\t" + IJ.d2s(distance, 3) + "\t" + timeToSeconds;
				
			} else if (constraintCount > 0) {
				// Puts the first constraint's power over the median as a percentage, capped at
				// 100. A value 3 dB below the median gives about 50.1. constraintPowers must hold
				// an entry whenever constraintCount is positive.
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
			if (showResults && roiCount == 1) {
				peakWindow.append(inputChars + "\n");
				if (!peakWindow.isVisible()) {
					if (peakWindowWidth != 0) peakWindow.setLocation(windowX, windowY);
					peakWindow.show();				
				}
			}
		}
		
	}

	void createOasplWindow() {
        String col0 = translator.translate("Median") + "\t" + 
        		translator.translate("Low") + "\t" + 
        		translator.translate("High") + "\t";
		for (int i=0; i<elementCount; i++) col0 += "Mic " + (i+1) + "\t";
        col0 += translator.translate("Time_s") + "\n";
		oasplWindow = new PeakListWindow(this, "Microphone OASPL", col0, "", metricsW, metricsH);
        oasplWindow.setLocation(metricsX, metricsY);
	}
	void logOasplRow() {
		if (showOaspl) {
			if (oasplWindow == null) createOasplWindow();
			// microphones far below or above the overall power
			String loIds = ""; 
			String hiIds = "";
			double aHi = oasplPower*10;
			double aLo = oasplPower/10;
			for (int i=0; i<elementCount; i++) {
				if (amplitudeVector[i] >= aHi) hiIds +=  " " + (i+1);
				if (amplitudeVector[i] <= aLo) loIds +=  " " + (i+1);
			}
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
				settings.set("optinav.licenseKey", licenseKey);
			}
			try {
				settings.save();
			} catch (IOException e) {}
		}
		return grantLicense;
	}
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
	private static String toHex(byte[] bytes, char[] hexpacker, int siz) {
		char[] chars = new char[bytes.length * 2];
		for(int i = 0; i < bytes.length; i++){
			int b = bytes[i] & 0xFF;
			chars[i*2] = hexpacker[b >>> 4];
			chars[i*2+1] = hexpacker[b & 0x0F];
		}
		return new String(chars).substring(0,siz);
	}
	@Override
	public void keyPressed(KeyEvent e)
	{		
		int keyCode = e.getKeyCode();
		if (playbackLocked) return;

		int k = positionScrollbar.getValue();
		int p = k;
		if (keyCode == KeyEvent.VK_UP) {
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
		double sampleTime = sampleRate / (1000.0 * transformLength);
		
		for (int i = 0; i < fl.length; i++) {
			if (fl[i] > maxSpectFreq) break;
			String label = IJ.d2s(fl[i],0);//units in kHz
			label = label + " k";
			int labelWidth = metrics.stringWidth(label);
			x = this.leftMargin - stringWidth - labelWidth;
			y = h - bottomMargin - (int)(fl[i]/sampleTime) - 1 + fontHeightPoints/2;
			if (y<0) break;
			
			displayProcessor.moveTo(x,y);
			displayProcessor.drawString(label);
		}
    	
	    int x2;
		int y2;    	
		
	    // vertical ticks
	    int labelCount = 0, increment = 1;
	    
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
		if (secondsPerRing < 40) increment = 1;
		
		while (true) {
			x2 = (int)((labelCount*increment)/secondsPerFrame) + leftMargin;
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
		if (offlineMode) {
			pendingResume = true;
		} else {
			setCaptureState();
		}
	}
	void setCaptureState() {
		// resolutionLevel above 2 is brought down to 2 before capture.
		if(resolutionLevel>2) setResolution(2,true);
		frequencyDirty = true;
		phaseDirty = true;
		if (frameReader != null) frameReader.prepareCapture();
		capturing = true;
		playbackLocked = true;
		if (muteControl != null) muteControl.setValue(playbackCheckBox.isSelected());
		acquisitionReady = true;
		sweepButton.setEnabled(false);
		startButton.setEnabled(false);
		stopButton.setEnabled(true);
		pendingResume = false;
	}
	final void setIdleState() {
		capturing = false;
		playbackLocked = false;
		acquisitionReady = false;
		if (eof) sweepButton.setEnabled(false);
		else sweepButton.setEnabled(true);
		startButton.setEnabled(true);
		stopButton.setEnabled(false);
		pendingStop = false;
	}
	private AudioFormat createAudioFormat() {
		float rate = audioSampleRate;
		int channels = 1;
		boolean bigEnd = false;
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
			System.exit(0);
		}
	}
	
	void updateSpectrumPlot() {
		int start = 0;
		int top = (int) (maxSpectFreqkHz*1000/freqTolerance) + 1;
		if (top > freqCount-1) top = freqCount-1;
		// The newest line's spectrum (processFrame: the selected microphone's, or with an audio line
		// and an ROI the steered audio's), in dB as the spectrogram draws it.
		for (int i = 0; i < freqCount; i++)
			spectrumDb[i] = Math.max(-99f, calibrationOffset + logScale*(float)Math.log(spectrogram[frameIndex][i] + 1e-99));
		if (bandwidthThree) {
			plot = new Plot(translator.translate("Spectrum"), translator.translate("Engine Order"), translator.translate("dB"), engineOrders, spectrumDb);
			plot.setFont(dialogFont);
			plot.setLimits(start,engineOrders[top],minLevel,maxLevel);
		} else {
			plot = new Plot(translator.translate("Spectrum"), translator.translate("Frequency"), translator.translate("dB"), freqs, spectrumDb);
			plot.setFont(dialogFont);
			plot.setLimits(start,freqs[top],minLevel,maxLevel);
		}

		if (plotWindow == null && plot != null) {
			this.plotWindow = plot.show();
			this.plotWindow.setResizable(true);
			this.plotCanvas = plotWindow.getCanvas();
			Dimension d = plotWindow.getSize();
			this.plotCanvasWidth = d.width;
			this.plotCanvasHeight = d.height;
			if (spectrumW == 0) plotWindow.setLocationAndSize(20,20,(int)plotCanvasWidth, (int)plotCanvasHeight);
			else plotWindow.setLocationAndSize(spectrumX, spectrumY, spectrumW, spectrumH);				
		} else if (plotWindow != null)
			plotWindow.drawPlot(plot);
	} 

	final void shutDown() {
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
			this.settings.set("optinav.wSGw",this.imageWindow.getWidth());
			this.settings.set("optinav.hSGw",this.imageWindow.getHeight());
			this.settings.set("optinav.magSpectrogram",this.magSpectrogram);
			
		}
		if (this.displayWindow != null) {
			this.settings.set("optinav.xDSw",this.displayWindow.getX());
			this.settings.set("optinav.yDSw",this.displayWindow.getY());
			this.settings.set("optinav.wDSw",this.displayWindow.getWidth());
			this.settings.set("optinav.hDSw",this.displayWindow.getHeight());
			Dimension d = this.displayWindow.getSize();
			this.magDisplay = d.width/this.displayWidth;
			double mag2 = d.height / this.displayHeight;
			if (mag2 < this.magDisplay) this.magDisplay = mag2; // use whichever dimension is limiting
			this.settings.set("optinav.magDisplay",this.magDisplay);
		}
	
		if (this.monitor != null) {
			this.settings.set("optinav.xPAw",this.monitor.getX());
			this.settings.set("optinav.yPAw",this.monitor.getY());
			this.settings.set("optinav.wPAw",this.monitor.getWidth());
			this.settings.set("optinav.hPAw",this.monitor.getHeight());
		}
		if (this.secondaryRoiSource != null) {
			this.settings.set("optinav.xINw",this.secondaryRoiSource.getX());
			this.settings.set("optinav.yINw",this.secondaryRoiSource.getY());
			this.settings.set("optinav.wINw",this.secondaryRoiSource.getWidth());
			this.settings.set("optinav.hINw",this.secondaryRoiSource.getHeight());
		}
		if (this.plotWindow != null) {
			this.settings.set("optinav.xSPw",this.plotWindow.getX());
			this.settings.set("optinav.ySPw",this.plotWindow.getY());
		}
		if (this.plot != null) {
			Rectangle frame = this.plot.getDrawingFrame();
			spectrumW = frame.width;
			spectrumH = frame.height;
			this.settings.set("optinav.wSPw",spectrumW);
			this.settings.set("optinav.hSPw",spectrumH);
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

	private void refreshLevelLabels() {
		// Re-translate the peak/dB labels and the resolution level names,
		// and refresh the resolution combo box if it is present.
		peakLabel = translator.translate("Peak");
		dBLabel = translator.translate("dB");
		levelNames = new String[] {translator.translate("low"), translator.translate("normal"), translator.translate("high"), translator.translate("very high")};
		if (resolutionComboBox != null) {
			resolutionComboBox.removeAllItems();
			for (int i = 0; i < levelNames.length; i++)
				resolutionComboBox.addItem(levelNames[i]);
			// levelNames is indexed by resolutionLevel, so the order low, normal, high, very high must
			// match resolution levels 0 to 3.
			resolutionComboBox.setSelectedItem(levelNames[resolutionLevel]);
		}
	}

	void setResolution(int level, boolean updateCombo) {
		// Set the output map resolution (scan grid) and rebuild the steering vectors and output arrays to match.
		if (!offlineMode && playbackLocked && capturing && level > 2) {
			level = 2;
			updateCombo = true;
		}
		synchronized(syncLock) {
			this.resolutionLevel = level;
			if (updateCombo && resolutionComboBox != null) resolutionComboBox.setSelectedItem(levelNames[this.resolutionLevel]);
			processing = false;
			if (this.resolutionLevel == 0) {gridWidth = 32; gridHeight = 24;}
			else if (this.resolutionLevel == 1) {gridWidth = 64; gridHeight = 48;}
			else if (this.resolutionLevel == 2) {gridWidth = 160; gridHeight = 120;}
			else {gridWidth = 320; gridHeight = 240;}
			pixelCount = gridWidth * gridHeight;
			focusPoints = new double[gridWidth * gridHeight][3];
			activeMask = new boolean[gridWidth * gridHeight];
			computeGeometry(width, height, gridWidth, gridHeight, mradPerPixel, magImage);
			// As in seekFrame: while capturing, the next lines rebuild the map and no replay is due.
			if (!playbackLocked) resumeReplay();
			try {
				steeringVectors = new Zmat[pixelCount];
				conjVectors = new Zmat[pixelCount];
				rowVectors = new Zmat[pixelCount];
				freqMask = new boolean[elementCount];
				levels = new double[elementCount];
				for (int i = 0; i < pixelCount; i++) {
					steeringVectors[i] = new Zmat(elementCount, 1);
					conjVectors[i] = new Zmat(elementCount, 1);
					rowVectors[i] = new Zmat(1, elementCount);
				}
			} catch (JampackException ex) {showError("Out of memory: " + ex); System.out.println(ex);}
			computeSteeringVectors(centerFrequency, focusPoints, micPositions, steeringVectors);
			heatmapPixels = new float[gridWidth * gridHeight];
			heatmapValid = new boolean[gridWidth * gridHeight];
			heatmapProcessor = new FloatProcessor(gridWidth,gridHeight,heatmapPixels,colorModel);
			ringWeights = new double[gridWidth * gridHeight / 8];
			gains = new double[gridWidth * gridHeight / 8];
			processing = true;
		}
		needsRedraw = true;
		settings.set("optinav.resolutionChoice", this.resolutionLevel);
	}

	void handleRightClick() {
		// Right-click action: save the map as a timestamped .png, or toggle binary .bin logging
		// and relabel the log button accordingly.
		if (rightClickChoice == 0) {
			if (displayImage != null) {
				FileSaver saver = new FileSaver(displayImage);
				// The file is named from the current time formatted by fileDateFormat, so fileDateFormat
				// must be set before a right-click save.
				String fn = fileDateFormat.format(System.currentTimeMillis()) + ".png";
				// The file is placed in the log directory (the working directory when none is set).
				saver.saveAsPng(Paths.get(directory, fn).toString());
			}
		} else
			toggleLog();
	}

	/** The log button's action, and the right click's with rightClickChoice 1: starts or stops the .bin log. */
	void toggleLog() {
			processing = false;
			if (logging) {
				logButton.setLabel(translator.translate("Log .bin data"));
				logging = false;
				try {
					dataOut.flush();
					dataOut.close();
					dataOut = null;
				} catch (IOException ex) {
					try {dataOut.close();} catch (IOException ex2) {}
					dataOut = null;
					showError(translator.translate("Error writing log file: ") + ex.getMessage());
				}
			} else {
				openDataFile();
				// Logging starts only if openDataFile produced a stream; otherwise the button
				// and flags stay as they were.
				if (dataOut != null) {
					waitForBF = false;
					settings.set("optinav.waitForBF", waitForBF);
					logging = true;
					logFrames = 0;
					logButton.setLabel(translator.translate("Stop log"));
				}
			}
			processing = true;
	}

	// A-weighting gain for the given frequency in Hz
	double aWeighting(double freq) {
		double freq2 = freq * freq;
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
		if (logImageProcessor != null) logImageProcessor.setColorModel(colorModel);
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
		centerFrequency = settings.get("optinav.frequency", 4000.0);
		if (settings.get("optinav.version", 0.0) < 3.041)
			micIndex = 30;
		else
			micIndex = (int)settings.get("optinav.iMic", 30.0);
		pulseRate = (float)settings.get("optinav.rpm",1000.0);
		for (int i = 0; i < freqCount; i++)
			engineOrders[i] = freqs[i] / (pulseRate / 60f);
		eoValue = centerFrequency / (pulseRate / 60f);
		maxLevel = settings.get("optinav.topLevel", 100.0);
		minLevel = settings.get("optinav.bottomLevel", 0.0);
		dynamicRangeBF = settings.get("optinav.dynamicRangeBF", 10.0);
		saturation = settings.get("optinav.saturation", 40.0);
		restartPending =  false;
		highPassAudio = settings.get("optinav.highPassAudio", true);
		lutChoice = (int)settings.get("optinav.lutChoice", -1.0);
		if (lutChoice == -1) loadLutSetting();
		legendChoice = (int)settings.get("optinav.legendChoice", 0.0);
		saveChoice =  (int)settings.get("optinav.saveChoice", 0.0);
		if (logButton != null) {
			if (saveChoice == 0 || saveChoice == 2)
				saveButton.setLabel(translator.translate("Save") + " .mp4");	
			else
				saveButton.setLabel(translator.translate("Save") + " .tif");	
		}
		showQb = settings.get("optinav.useFB", true);
		limitToRoi = settings.get("optinav.limitToRoi", false);
		maxSpectFreq = settings.get("optinav.maxSpectFreq", 25.0);
		framesPerSecond = settings.get("optinav.framesPerSecond", 10.0);
		offlineMode = settings.get("optinav.offline", false);
		secondsPerRing = (int) settings.get("optinav.secondsPerRing", 30.0);
		decayTime = settings.get("optinav.decayTime", 0.1);
		if (decayField != null)
			decayField.setText(IJ.d2s(decayTime,3));
		panCamDeg = settings.get("optinav.panCam_deg", 0.0);
		tiltCamDeg = settings.get("optinav.tiltCam_deg", 0.0);
		mradPerPixel = settings.get("optinav.resolution", 2.0);
		mapReady = false;
		magImage = settings.get("optinav.magImage", 1.0);
		undistort = settings.get("optinav.undistort", 0.0);
		circularView = settings.get("optinav.showHemiGrid", false);
		cameraChoice = (int)settings.get("optinav.cameraChoice", 0.0);
		showReticle = settings.get("optinav.showReticle", true);
		temperatureC = settings.get("optinav.tempC", 25.0);
		machX = settings.get("optinav.machX", 0.0);
		machY = settings.get("optinav.machY", 0.0);
		machZ = settings.get("optinav.machZ", 0.0);
		sloMo = (int)settings.get("optinav.sloMo", 1.0);
		showResults = settings.get("optinav.showResults", true);
		showDate = settings.get("optinav.showDate", true);
		showElapsedTime = settings.get("optinav.showTime", true);
		showPeak = settings.get("optinav.showPeak", true);
		showIntegral = settings.get("optinav.showIntegral", true);
		showMedian = settings.get("optinav.showMedian", true);
		showIntegralPercent = settings.get("optinav.showPercent", true);
		useAWeight = settings.get("optinav.aWeight",false);
		showOaspl = settings.get("optinav.showMicLevels", false);
		showMicOaspl = settings.get("optinav.showOASPL", false);
		showMicLevels = false;
		triggerFreqKHz =  (float)settings.get("optinav.freqTrigger", 4.0);
		triggerLevel = (float)settings.get("optinav.triggerLevel", -100.0);
		nFramesTrigger =  (int)settings.get("optinav.nFramesTrigger", 10.0);
		preTriggerFrames =  (int)settings.get("optinav.nFramesPreTrigger", 2.0);
		fileReady = false;
		ready = true;
		waitForBF = settings.get("optinav.waitForBF", false);
		autoScale = settings.get("optinav.autoScale", true);
		hideIndicator = false;
		splitOnRoi = false;
		mirrorMode =  (int)settings.get("optinav.orientationIndex", 0.0);
		magDisplay = settings.get("optinav.magDisplay", 1.0);
		magDialog = settings.get("optinav.magDialog", 2.0);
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
		redThreshold = settings.get("optinav.redThreshold", 100.0);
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
		resolutionLevel = (int)settings.get("optinav.resolutionChoice", 1.0);
		bandwidthChoice = (int)settings.get("optinav.bandwidthChoice", 1.0);
		bandwidthThree = bandwidthChoice == 3;
		dBgain = (int)settings.get("optinav.dBgain", 0.0);
		gainFactor = Math.exp(dBgain/(2f*logScale));
	}

	void loadLutSetting() {
		String lutName = settings.get("optinav.lutSelection", "None");
		lutChoice = 0;
		if (!lutName.equals("None") && lutNames != null) {
			for (int i = 0; i < lutNames.length; i++) {
				if (lutNames[i].equals(lutName)) {
					lutChoice = i;
					break;
				}
			}
		}
		settings.set("optinav.lutChoice", lutChoice);
	}

	void updateEngineOrderFrequency() {
		// Recompute the processing frequency from the RPM and engine order, clamp it to the
		// frequency table, and rebuild the steering vectors when it moved by more than the tolerance.
		double fn_kRPM = pulseRate / 60f * eoValue;
		if (fn_kRPM < 0) fn_kRPM = freqs[0];
		if (fn_kRPM > freqs[freqCount - 1]) fn_kRPM = freqs[freqCount - 1];
		if (Math.abs(fn_kRPM - centerFrequency) > freqTolerance) {
			centerFrequency = fn_kRPM;
			updateFrequency();
			resumeReplay();
			resetState();
			// resumeReplay holds capture back for its replay, so a running capture is restarted.
			if (playbackLocked) restartCapture();
			drawOverlay();
			processing = false;
			// Holding syncLock keeps this rebuild from overlapping setResolution, which replaces
			// steeringVectors and focusPoints under the same lock.
			synchronized(syncLock) {
				computeSteeringVectors(centerFrequency, focusPoints, micPositions, steeringVectors);				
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
		if (bandwidthThree) {
			headings += "\t" + translator.translate("RPM") + "\t" + translator.translate("Engine Order");
		}
		// Branches are checked in order: stoplight, then partition results (which need
		// hideIndicator and a monitor), then array columns when constraintCount > 0.
		if (isStoplight) {
			peakWindow = new PeakListWindow(this, "Peak list", 
				headings + "\t" + translator.translate("Peak") + translator.translate(" ") + translator.translate("dB") + "\tStoplight\t" +
				translator.translate("Integral dB") + "\t" + translator.translate("Single Mic dB") + "\t" + translator.translate("Theta") + 
				"\t" + translator.translate("Phi") + "\tx_m\ty_m\tz_m\t" + translator.translate("Date_Time") + "\n", "", peakWindowWidth, peakWindowHeight);
		} else if (hideIndicator && monitor != null) {
			headings += "\t" + translator.translate("Array Median");
			for (int i = 0; i < roiCount; i++) {
				String thisName = null;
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

		} else if (constraintCount > 0) {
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
		peakWindow.setLocation(windowX, windowY);
	}

	/**
	 * Rewinds ringOffset by one decay time's worth of frame columns so replay rebuilds the decayed
	 * image. Example: decayTime 0.5, secondsPerFrame 0.1 gives 5 frames; ringOffset 30 with
	 * blocksPerFrame 4 gives column 7, then 2, so ringOffset becomes 8.
	 */
	final void resumeReplay()
	{
		if (!stopped) {
			if (muteControl != null)
				muteControl.setValue(playbackCheckBox.isSelected());
			frequencyDirty = true;
			int frames = (int)(decayTime / this.secondsPerFrame);
			if (frames < 1) frames = 1;
			this.acquisitionReady = false;
			int base = this.ringOffset / this.blocksPerFrame;
			base -= frames;
			while (base < 0)
				base += this.columnCount;
			this.ringOffset = base * this.blocksPerFrame;
			pendingFrames = frames;
			updatePending = false;
		}
	}

	/**
	 * The sweep button: during a sweep it asks the sweep to stop; otherwise it asks for the band,
	 * the number of frames and the curves, keeps them under the keys loadSettings reads, and
	 * starts the sweep. The results list stays off until the sweep gives showResults back.
	 */
	final void sweepFrequencies() {
		if (sweepRunning) {
			stopRequested = true;
			return;
		}
		SettingsDialog gd = new SettingsDialog(translator.translate("Frequency sweep"), magDialog, languageIndex);
		gd.setFont(dialogFont);
		gd.addNumericField(translator.translate("Lowest frequency"), sweepLowHz, 1, 8, translator.translate("Hz"));
		gd.addNumericField(translator.translate("Highest frequency"), sweepHighHz, 1, 8, translator.translate("Hz"));
		gd.addNumericField(translator.translate("Time frames"), numTimeFrames, 0);
		gd.addCheckbox(translator.translate("Microphone") + " " + (micIndex + 1), plotSingle);
		gd.addCheckbox(translator.translate("Beamforming Peak"), plotPeak);
		gd.addCheckbox(translator.translate("Integral"), plotIntegral);
		gd.addCheckbox(translator.translate("Array Median"), plotMedian);
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		sweepLowHz = gd.getNextNumber();
		sweepHighHz = gd.getNextNumber();
		numTimeFrames = (int) gd.getNextNumber();
		if (numTimeFrames < 1) numTimeFrames = 1;
		plotSingle = gd.getNextBoolean();
		plotPeak = gd.getNextBoolean();
		plotIntegral = gd.getNextBoolean();
		plotMedian = gd.getNextBoolean();
		settings.set("optinav.fSweep1", sweepLowHz);
		settings.set("optinav.fSweep2", sweepHighHz);
		settings.set("optinav.numTimeFrames", numTimeFrames);
		settings.set("optinav.plotSingle", plotSingle);
		settings.set("optinav.plotPeak", plotPeak);
		settings.set("optinav.plotIntegral", plotIntegral);
		settings.set("optinav.plotMedian", plotMedian);
		FrequencySweepThread sweep = new FrequencySweepThread(this);
		showResults = false;
		stopRequested = false;
		sweep.start();
	}

	private ImagePlus loadJarImage()
	{
		return new Opener().openZip("Optinav.jar");
	}

	private boolean hasFrameAt(DataInputStream dataInput, double startTime, int sampleRate, int bufferSize, int elements, int numSamples)
	{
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
		if (skipSeconds != skipSeconds)
			skipSeconds = 0.0;
		if (skipSeconds < 0)
			skipSeconds = 0.0;
		settings.set("optinav.inputFilePath", inputFilePath);
		settings.set("optinav.inputSkipSeconds", skipSeconds);
		try {
			BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(inputFilePath));
			inputStream = new DataInputStream(bufferedInputStream);

			int endOfPathIdx = inputFilePath.lastIndexOf("\\");
			inputFileName = inputFilePath.substring(endOfPathIdx + 1);
		}
		catch (FileNotFoundException e) // browse for the file if the given path is not found
		{
			Frame frame = new Frame();
			FileDialog fd = new FileDialog(frame, translator.translate("Data file "), FileDialog.LOAD);
			fd.setFont(dialogFont);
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
		if (modeDialog.wasCanceled()) {
			languageIndex = modeDialog.getNextChoiceIndex();
			magDialog = modeDialog.getNextNumber() / 100.0;
			settings.set("optinav.magDialog", magDialog);
			settings.set("optinav.languageChoice", languageIndex);
			return false;
		}
		readDialogSettings();
		if (!offlineMode)
		{
			CcmVersion ccmVersion;
			try {
				if (debugEnabled)
					appendLog("Opening CcmAccess");
				ccmAccess.open();
				try {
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

				ccmVersion = ccmAccess.getFirmwareVersion();
				int firmwareMajorVersion = ccmVersion.getMajorNumber();
				if (debugEnabled)
					appendLog("firmwareVersion = "+firmwareMajorVersion);
				settings.set("optinav.ccmFirmwareMajorVersionNumber", firmwareMajorVersion);
				settings.set("optinav.ccmFirmwareMinorVersionNumber", ccmVersion.getMinorNumber());
				settings.set("optinav.ccmFirmwareRevisionNumber", ccmVersion.getRevisionNumber());
				ccmVersion = ccmAccess.getServiceVersion();
				settings.set("optinav.ccmServiceMajorVersionNumber", ccmVersion.getMajorNumber());
				if (debugEnabled)
					appendLog("ccmv.getMajorNumber() = "+ccmVersion.getMajorNumber());
				settings.set("optinav.ccmServiceMinorVersionNumber", ccmVersion.getMinorNumber());
				if (debugEnabled)
					appendLog("ccmv.getMinorNumber() = "+ccmVersion.getMinorNumber());
				settings.set("optinav.ccmServiceRevisionNumber", ccmVersion.getRevisionNumber());
				if (debugEnabled)
					appendLog("ccmv.getRevisionNumber() = "+ccmVersion.getRevisionNumber());
				ccmVersion = ccmAccess.getLibraryVersion();
				settings.set("optinav.ccmLibraryMajorVersionNumber", ccmVersion.getMajorNumber());
				if (debugEnabled)
					appendLog("ccmv.getMajorNumber() = "+ccmVersion.getMajorNumber());
				settings.set("optinav.ccmLibraryMinorVersionNumber", ccmVersion.getMinorNumber());
				if (debugEnabled)
					appendLog("ccmv.getMinorNumber() = "+ccmVersion.getMinorNumber());
				settings.set("optinav.ccmLibraryRevisionNumber", ccmVersion.getRevisionNumber());
				if (debugEnabled)
					appendLog("ccmv.getRevisionNumber() = "+ccmVersion.getRevisionNumber());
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
			this.savedPanCamDeg = this.panCamDeg;
			this.savedTiltCamDeg = this.tiltCamDeg;
			this.savedMradPerPixel = this.mradPerPixel;
			this.savedMagImage = this.magImage;
			this.savedUndistort = this.undistort;
			this.savedCircularView = this.circularView;
			this.savedCameraChoice = this.cameraChoice;
			this.savedShowReticle = this.showReticle;
			this.savedTemperatureC = this.temperatureC;
			this.savedMachX = this.machX;
			this.savedMachY = this.machY;
			this.savedMachZ = this.machZ;

			if (!dataStore.readHeader(inputStream)) {
				try {inputStream.close();} catch (IOException e) {}
				showError(
						translator.translate("Error reading input file: ")+inputFilePath +"\n" +
						translator.translate("Please select a binary (.bin) log file created by ")+"BeamformX");
				return false;
			}
			this.sampleRate = (int)dataStore.get("data.theSampleRate", 50000.0);
			transformLength = fitSampleCount(transformLength);
			this.dataVersion = dataStore.get("data.version", 0.0);
			this.newFormat = this.dataVersion >= 1.1;
			if (this.dataVersion < 2.06) { // if older data, use default scale and offset factors for the image
				this.magImage = 1.0;
				this.undistort = 0.0;
			}
			if (this.dataVersion < 2.07) {
				this.temperatureC = 25.0;
				this.machX = 0.0;
				this.machY = 0.0;
				this.machZ = 0.0;
			}
			framePeriod = 1.0 / dataStore.get("data.framesPerSecond", -1.0);
			fileBlockSize = (int)dataStore.get("data.theBlockSize", -1.0);
			fileBlocksPerRecord = (int)(this.sampleRate * framePeriod / fileBlockSize + 0.5);
			if (fileBlocksPerRecord < 2)
				fileBlocksPerRecord = 2;
			if (fileBlocksPerRecord % 2 == 1)
				fileBlocksPerRecord++;
			framePeriod = 1.0 * fileBlocksPerRecord * fileBlockSize / this.sampleRate;
			width = (int)dataStore.get("data.width", -1.0);
			height = (int)dataStore.get("data.height", -1.0);
			this.serialNumber = dataStore.get("data.serialNumber", this.serialNumber);

			int errors = 0;
			errors |= framePeriod < .001 ? 1 : 0;
			errors |= framePeriod > 30000 ? 1 : 0;
			errors |= fileBlockSize < 0x10 ? 1 : 0;
			errors |= fileBlockSize > 0x10000 ? 1 : 0;
			errors |= width < 0x20 ? 1 : 0;
			errors |= width > 0x2000 ? 1 : 0;
			errors |= height < 0x10 ? 1 : 0;
			errors |= height > 0x2000 ? 1 : 0;
			if (errors != 0) {
				try {inputStream.close();} catch (IOException e) {}
				showError("Error reading input file, invalid header data: "+inputFilePath+"\nPlease select a binary (.bin) log file created by BeamformX");
				return false;
			}
		}
		else {
			if (resolutionLevel > 2)
				resolutionLevel = 2;
		}
		settings.set("optinav.theSampleRate", this.sampleRate);
		if (resolutionLevel == 0) {
			gridWidth = 32;
			gridHeight = 24;
		}
		else if (resolutionLevel == 1) {
			gridWidth = 64;
			gridHeight = 48;
		}
		else
		{
			if (resolutionLevel == 2) {
				gridWidth = 160;
				gridHeight = 120;
			}
			else {
				gridWidth = 320;
				gridHeight = 240;
			}
		}
		pixelCount = gridWidth * gridHeight;
		settings.set("optinav.licenseKey", this.licenseKey);
		settings.set("optinav.offline", offlineMode);
		settings.set("optinav.framesPerSecond", this.framesPerSecond);
		settings.set("optinav.secondsPerRing", this.secondsPerRing);
		settings.set("optinav.tl", transformLength);
		settings.set("optinav.bandwidthChoice", this.bandwidthChoice);
		int maxColumns = 512;
		if ((int)(this.framesPerSecond * this.secondsPerRing) > maxColumns) {
			showError("Too many colums in the spectrogram.  Reducing the buffer time so that" +
					" \n(frames per second)*(buffer time) = " + maxColumns);
			this.secondsPerRing = maxColumns / this.framesPerSecond;
			settings.set("optinav.secondsPerRing", this.secondsPerRing);
		}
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
		try {
			settings.save();
		}
		catch (IOException e2) {
		}
		return true;
	}

	private String[] listVideoDevices()
	{
		int numDevices = videoInput.listDevices();
		if (numDevices == 0)
			return null;
		String[] names = new String[numDevices];
		for (int i = 0; i < numDevices; i++) {
			String name = videoInput.getDeviceName(i).getString();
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
		if (framesPerSecond != framesPerSecond)
			framesPerSecond = 9.8;
		if (framesPerSecond < 0)
			framesPerSecond = 9.8;
		if (framesPerSecond > 98)
			framesPerSecond = 98.0;
		this.transformLength = nextPowerOfTwo((int)modeDialog.getNextNumber());
		maxSpectFreq = modeDialog.getNextNumber();
		if (maxSpectFreq > 25)
			maxSpectFreq = 25.0;
		if (maxSpectFreq < 3)
			maxSpectFreq = 3.0;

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

	int nextPowerOfTwo(int desired)
	{
		int n = 2;
		while (n < desired)
			n *= 2;
		return n;
	}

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
				isDrone = (i == 4);
				return true;
			}
		}
		return false;
	}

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

    public static void showMatrix(String title, Zmat matrix) {
        int rows = matrix.nr;
        int cols = matrix.nc;
        ImageProcessor realProc = new FloatProcessor(cols, rows);
        float[] realPixels = (float[]) realProc.getPixels();
        ImageProcessor imagProc = new FloatProcessor(cols, rows);
        float[] imagPixels = (float[]) imagProc.getPixels();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                Z element = matrix.get(matrix.bx + row, matrix.bx + col);
                realPixels[col + row * cols] = (float) element.re;
                imagPixels[col + row * cols] = (float) element.im;
            }
        }

        ImageStack stack = new ImageStack(cols, rows);
        stack.addSlice("real", realProc);
        stack.addSlice("imag", imagProc);
        realProc.setMinAndMax(0, 0);
        ImagePlus rtImage = new ImagePlus(title, stack);
        rtImage.show();
    }
    boolean beamform(Zmat acfMatrix, Zmat[] inputVectors, float[] outputData) {
            int[] roiMask;
            int roiListCount;
            Roi[] roiList;
            int[] secondaryRoiMask;
            int secondaryRoiCount;
            if (monitor != null) {
                if (monitor.isUpdated())
                    firstPass = false;
            }
            int pixelCount = outputData.length;
            int length = acfMatrix.nr;
            roiList = this.getRois();
            roiMask = buildRoiMask(roiList);
            roiListCount = roiList.length;
            roiCount = roiListCount;
            if (roiCount > maxRoiCount) {
                roiCount = maxRoiCount; // Limit number of trackable objects
            }
            secondaryRoiCount = 0;
            roiList = this.getSecondaryRois();
            secondaryRoiMask = buildRoiMask(roiList);
            if (secondaryRoiMask == null) {    // No secondary ROI: mark every pixel as outside
                secondaryRoiMask = new int[pixelCount];
                for (int p=0; p<pixelCount; p++) secondaryRoiMask[p] = -1;
            }
            if (roiList != null) secondaryRoiCount = roiList.length; else secondaryRoiCount = 0;

            try {
                if (Norm.fro(acfMatrix) == 0) {
                    for (int index = 0; index < pixelCount; index++)
                        outputData[index] = 0.0F;
                    hasPower = false;    // No signal
                    return true;
                }
                hasPower = true;    // Signal present
                median = medianDiagonal(acfMatrix);
                if (!updateCovariance(median, acfMatrix, inputVectors, conjVectors, rowVectors)) {
                    for (int index = 0; index < pixelCount; index++)
                        outputData[index] = 0.0F;
                    return false;
                }
                // Taken from the raw input diagonal before normalization, so micIndex must be
                // below the channel count.
                referencePower = (float) acfMatrix.re[micIndex][micIndex];

                if (!firstPass) {
                    updateCovariances(pixelCount, inputVectors);
                }
                double gain = 20.0;
                median = this.medianDiagonal(covarianceMatrix);
                if (!showQb) {
                    for (int rowIndex = 0; rowIndex < this.constraintCount; rowIndex++) {
                        rightMatrix = Times.o(constraints[rowIndex], Times.o(covarianceMatrix, constraints[rowIndex]));
                        // Only the first constraint's result replaces covarianceMatrix. Later
                        // constraints in the same loop then work on the replaced matrix.
                        // constraints and constraintPowers need at least constraintCount entries.
                        if (!hideIndicator && limitToRoi && (rowIndex == 0)) {
                            for (int col = 0; col < length; col++) {
                                for (int row = 0; row < length; row++) {
                                    covarianceMatrix.re[row][col] = rightMatrix.re[row][col];
                                    covarianceMatrix.im[row][col] = rightMatrix.im[row][col];
                                }
                            }
                        }
                        constraintPowers[rowIndex] = this.medianDiagonal(rightMatrix);
                    }
                    symmetrize(covarianceMatrix);
                    for (int col = 0; col < length; col++) {
                        for (int row = 0; row < length; row++) {
                            eigenVectors.re[row][col] = covarianceMatrix.re[row][col];
                            eigenVectors.im[row][col] = covarianceMatrix.im[row][col];
                        }
                    }
                }
                if (showQb) {
                    for (int rowIndex = 0; rowIndex < this.constraintCount; rowIndex++) {
                        rightMatrix = matrixPower(gain, covarianceMatrix);
                        rightMatrix = Times.o(constraints[rowIndex], Times.o(rightMatrix, constraints[rowIndex]));
                        symmetrize(rightMatrix);        // Avoid numerical errors
                        rightMatrix = matrixPowerClamped(gain, rightMatrix);
                        if (!hideIndicator && limitToRoi && (rowIndex == 0)) {
                            for (int col = 0; col < length; col++) {
                                for (int row = 0; row < length; row++) {
                                    covarianceMatrix.re[row][col] = rightMatrix.re[row][col];
                                    covarianceMatrix.im[row][col] = rightMatrix.im[row][col];
                                }
                            }
                        }
                        constraintPowers[rowIndex] = this.medianDiagonal(rightMatrix);
                    }
                    symmetrize(covarianceMatrix);
                    for (int col = 0; col < length; col++) {
                        for (int row = 0; row < length; row++) {
                            eigenVectors.re[row][col] = covarianceMatrix.re[row][col];
                            eigenVectors.im[row][col] = covarianceMatrix.im[row][col];
                        }
                    }

                    this.zeroDiagonal(covarianceMatrix);

                    if (useProjection) {    // y=Cx   y'=QyQ   x'=CTy'C
                        Zmat tempMatrix = Times.o(projectionLeft, Times.o(covarianceMatrix, projectionRight));
                        this.zeroDiagonal(tempMatrix);
                        tempMatrix = Times.o(projectionRight, Times.o(tempMatrix, projectionLeft));
                        for (int col = 0; col < length; col++) {
                            for (int row = 0; row < length; row++) {
                                covarianceMatrix.re[row][col] = tempMatrix.re[row][col];
                                covarianceMatrix.im[row][col] = tempMatrix.im[row][col];
                            }
                        }
                        this.zeroDiagonal(covarianceMatrix);
                    }

                    boolean roiActive = (roiList != null) && splitOnRoi;
                    exponent = -1.0;
                    Zspec eigenvalueSpectrum = new Zspec(covarianceMatrix);
                    adjustSpectrum(1.0E6, eigenvalueSpectrum, selectedIndices);
                    int vectorCount = selectedIndices.length;
                    this.weightMatrix = new double[pixelCount][vectorCount];
                    Zmat U = new Zmat(length, vectorCount);
                    int sortedindex = 0;
                    for (int point = 0; point < vectorCount; point++) {
                        int index = this.selectedIndices[point];
                        this.eigenWeights[point] = Math.pow(eigenvalueSpectrum.D.re[index], exponent);
                        for (int row = 0; row < length; row++) {
                            U.re[row][point] = eigenvalueSpectrum.U.re[row][index];
                            U.im[row][point] = eigenvalueSpectrum.U.im[row][index];
                        }
                    }
                    for (int pn = 0; pn < pixelCount; pn++) {
                        if (resolutionLevel > 1) this.progressBar.show(pn, pixelCount);
                        // Collect array responses with columns in order of selected eigenvalues
                        if (!this.activeMask[pn]) continue;
                        Zmat tempMatrix = Times.o(this.rowVectors[pn], U);
                        double[][] tempRe = tempMatrix.re;
                        double[][] tempIm = tempMatrix.im;
                        for (int col = 0; col < vectorCount; col++) {
                            this.weightMatrix[pn][col] = tempRe[0][col] * tempRe[0][col] + tempIm[0][col] * tempIm[0][col];
                        }
                    }

                    int[] maskGlobal = new int[vectorCount];
                    int[] maskLocal = new int[vectorCount];
                    for (int col = 0; col < vectorCount; col++) {
                        double max = 0.0;
                        int maxIndex = 0;
                        for (int row = 0; row < pixelCount; row++) {
                            if (this.weightMatrix[row][col] > max) {
                                maxIndex = row;
                                max = this.weightMatrix[row][col];
                            }
                        }
                        maskGlobal[col] = roiMask[maxIndex];
                        maskLocal[col] = secondaryRoiMask[maxIndex];
                    }

                    if (roiActive) {
                        for (int p = 0; p < vectorCount; p++) {
                            if (maskLocal[p] < 0) continue;
                            this.eigenWeights[p] = this.eigenWeights[0];
                        }
                    }

                    double[] activeWeights = new double[vectorCount];        // Selected eigenvalues sorted by ROI
                    double[] maxWeightSq = new double[roiListCount];
                    double[] maxWeightNormalized = new double[roiListCount];
                    double[] contrastFactor = new double[roiListCount];
                    for (int row = 0; row < pixelCount; row++) {
                        int index = 0;
                        for (int col = 0; col < vectorCount; col++) {
                            activeWeights[col] = (maskGlobal[col] == roiMask[row]) ? this.eigenWeights[col] : this.eigenWeights[0];
                            if (activeWeights[col] < this.eigenWeights[0])
                                index = col;
                        }
                        if (++index < vectorCount)
                            this.normalize(index, this.weightMatrix[row]);
                        if (!this.activeMask[row] || roiMask[row] <= -1) continue;    // No ROI present
                        int b = roiMask[row];
                        double norm = 0.0;
                        double contrast = 0.0;
                        for (int col = 0; col < index; col++) {
                            contrast += (this.weightMatrix[row][col] / (activeWeights[col] * activeWeights[col]));
                            norm += (this.weightMatrix[row][col] / activeWeights[col]);
                        }
                        if (contrast <= 0.0) continue;
                        double v = (norm * norm) / contrast;
                        if (!(v > maxWeightSq[b])) continue;
                        maxWeightSq[b] = v;
                    }

                    double threshold = 0.85;
                    boolean isY = displayImage.getRoi() != null;
                    if (logCount == 3 || splitOnRoi || hideIndicator) threshold = 0.5;
                    for (int roiIdx = 0; roiIdx < roiListCount; roiIdx++) {
                        if (maxWeightSq[roiIdx] > 1.0) maxWeightSq[roiIdx] = 1.0;
                        maxWeightNormalized[roiIdx] = sqrt(maxWeightSq[roiIdx]);
                        if (logCount == 1) maxWeightNormalized[roiIdx] = pow(maxWeightNormalized[roiIdx], 0.85);
                        else if (logCount == 2) maxWeightNormalized[roiIdx] = pow(maxWeightNormalized[roiIdx], 0.25);
                        else if (logCount == 3) {
                            maxWeightNormalized[roiIdx] = maxWeightNormalized[roiIdx] - 0.05;
                        }    // Linear diminish
                        if (maxWeightNormalized[roiIdx] < threshold) maxWeightNormalized[roiIdx] = threshold;
                        if (maxWeightNormalized[roiIdx] > 0.99999) maxWeightNormalized[roiIdx] = 0.99999;
                    }
                    for (int pixel = 0; pixel < pixelCount; pixel++) {
                        int threshColIdx = 0;
                        if (!this.activeMask[pixel] || roiMask[pixel] <= -1) {
                            outputData[pixel] = 0.0F;
                            continue;
                        }
                        for (int col = 0; col < vectorCount; col++) {
                            activeWeights[col] = (maskGlobal[col] == roiMask[pixel]) ? this.eigenWeights[col] : this.eigenWeights[0];
                            if (activeWeights[col] < this.eigenWeights[0]) threshColIdx = col;
                        }
                        threshColIdx++;
                        this.computeWeights(threshColIdx, this.weightMatrix[pixel], maxWeightNormalized[roiMask[pixel]], activeWeights, -1);
                        double weightedSum = 0.0;
                        for (int col = 0; col < threshColIdx; col++)
                            weightedSum += (this.weightMatrix[pixel][col] * activeWeights[col]);
                        if (weightedSum == 0.0) outputData[pixel] = 0.0F;
                        else outputData[pixel] = (float) (pow(weightedSum, 1.0 / exponent)) / length;
                    }
                    // Rescale so the strongest pixel matches its conventional beamformer power
                    if (logCount == 2) {
                        int maxPixel = 0;
                        double maxValue = 0.0;
                        for (int index = 0; index < pixelCount; index++) {
                            if (!(outputData[index] > maxValue)) continue;
                            maxPixel = index;
                            maxValue = outputData[index];
                        }

                        if (maxValue > 0.0) {
                            Zmat anchor = Times.o(rowVectors[maxPixel], Times.o(covarianceMatrix, conjVectors[maxPixel]));
                            double y = (anchor.getRe()[0][0] / length) / maxValue;
                            for (int index = 0; index < pixelCount; index++)
                                outputData[index] = (float) (outputData[index] * y);
                        }
                    }
                } else {    // Covariance only baseline
                    for (int index = 0; index < pixelCount; index++) {
                        if (this.resolutionLevel > 1) this.progressBar.show(index, pixelCount);
                        if (this.hideIndicator && roiMask[index] <= -1) {
                            outputData[index] = 0.0F;
                        } else {
                            Zmat element = Times.o(this.rowVectors[index], Times.o(covarianceMatrix, this.conjVectors[index]));
                            outputData[index] = (float) element.getRe()[0][0] / length;
                        }
                    }
                }
            } catch (JampackException x) {
                System.out.print("beamform " + x);
            }
            if (hasPower) {
                for (int index = 0; index < pixelCount; index++) {
                    double p = outputData[index];
                    if (p < Float.MIN_VALUE) p = Float.MIN_VALUE;
                    outputData[index] = (float) (this.logScale * log(p)) + this.calibrationOffset;    // Output in log domain
                }
                if (referencePower < Float.MIN_VALUE) referencePower = Float.MIN_VALUE;
                referencePower = (float) (this.logScale * log(referencePower)) + this.calibrationOffset;
                // Only the first roiCount constraint powers are converted, although constraintCount
                // were filled.
                for (int index = 0; index < roiCount; index++) {
                    if (constraintPowers[index] < Float.MIN_VALUE) constraintPowers[index] = Float.MIN_VALUE;
                    constraintPowers[index] = (float) (this.logScale * log(constraintPowers[index])) + this.calibrationOffset;
                }
                if (median < Float.MIN_VALUE) median = Float.MIN_VALUE;
                median = (float) (this.logScale * log(median)) + this.calibrationOffset;
            }
            return true;
        }
    void normalize(int count, double[] data) {    // Scale the first count entries to sum to 1.0
        double sum = 0.0;
        for (int p = 0; p < count; p++)
            sum += data[p];
        if (sum > 0.0)
            for (int p = 0; p < count; p++) data[p] = data[p] / sum;
    }

    void resetState()
    {
        synchronized (this.covarianceMatrix) {
            this.symmetrize(this.covarianceMatrix);

            for (int col = 0; col < elementCount; col++)// X symmetric
            {
                for (int row = col; row < elementCount; row++) {
                    this.steeringMatrix.re[row][col] = 0d;
                    this.steeringMatrix.im[row][col] = 0d;
                    this.steeringMatrix.re[col][row] = 0d;
                    this.steeringMatrix.im[col][row] = 0d;
                }
            }

            this.projectionCheckBox.setEnabled(false);
            this.useProjection = false;
            this.refined = false;
            this.projectionCheckBox.setEnabled(false);
            this.projectionCheckBox.setSelected(false);
        }
    }

    // Raise eigenvalues below (maximum / gain) to that floor
    static void clampSpectrum(double gain, Zspec spectrum) {
        int length = spectrum.D.re.length;

        double[] eigenvalues = spectrum.D.re;

        double maxValue = eigenvalues[0];
        for (int col = 1; col < length; col++) {
            if (eigenvalues[col] > maxValue) maxValue = eigenvalues[col];
        }
        if (maxValue <= 0d) return;
        double limit = maxValue / gain;

        for (int col = 0; col < length; col++) {
            if (eigenvalues[col] < limit) eigenvalues[col] = limit;
        }
    }
    void zeroDiagonal(Zmat matrix) {
        int dim = matrix.nr;
        for (int index = 0; index < dim; index++) matrix.re[index][index] = 0.0;
    }
    // Computes normalized vector of minimum power terms

    boolean computeWeights(int count, double[] weights, double threshold, double[] eigenvalues, int scaleFactor) {
        if (scaleFactor > 0) return false;

        if (threshold >= 1) return false;
        double resonance = 0.0;

        ResonanceFunction rf = new ResonanceFunction(this, weights, eigenvalues, threshold);
        double d = 0.0;

        double value = rf.value(d);
        if (value >= 0.0) {
            double Y =  threshold*threshold - value;
            if (Y < 0) Y = 0.0;
            double threshold3 = Math.sqrt(Y);
            rf = new ResonanceFunction(this, weights, eigenvalues, threshold3);
        } else {
            double X = rf.scaledEndpointGap();
            if (rf.value(X) <= 0.0) return false;
            resonance = UnivariateSolverUtils.solve(rf, d, X, rf.lastOffsetKilo());
        }
        rf.scaleAt(resonance);
        for (int index = 0; index < count; index++) {
            double Q = 1.0 / (eigenvalues[index] + resonance);
            weights[index] *= Q * Q;
        }
        double sum = 0.0;
        for (int index = 0; index < count; index++) sum += weights[index];
        for (int index = 0; index < count; index++) weights[index] /= sum; // Normalize the eigenvector combination
        return true;
    }
    // Sorts eigenvalue indices, subtracts the median and floors the spectrum at (largest / range)
    int[] adjustSpectrum(double maxEigenvalueRange, Zspec spectrum, int[] sampledSpectrum) {
        int length = spectrum.D.re.length;

        double[] eigenvalues = spectrum.D.re;

        ArraySorter.sortIndices(eigenvalues, sampledSpectrum, workIndex);

        double median = eigenvalues[sampledSpectrum[length / 2]];

        for (int index = 0; index < length; index++)
            eigenvalues[index] -= median;

        double limit = eigenvalues[sampledSpectrum[length - 1]] / maxEigenvalueRange;
        for (int col = 0; col < length; col++) {
            if (eigenvalues[col] < limit) eigenvalues[col] = limit;
        }
        return sampledSpectrum;
    }

    private boolean updateCovariance(double threshold, Zmat matrix, Zmat[] weights, Zmat[] columnVectors, Zmat[] rowVectors)
    {
        int dim = matrix.nr;
        int pixelCount = this.pixelCount;
        double[][] real = matrix.re;
        double[][] imag = matrix.im;

        // Channels whose diagonal lies outside [threshold / 10, threshold * 10] are excluded
        double min = threshold / 10.0;
        double max = threshold * 10.0;
        if (threshold == 0.0) return false;
        int count = 0;
        for (int index = 0; index < dim; index++) {
            freqMask[index] = real[index][index] >= min && real[index][index] <= max;
            if (freqMask[index]) count++;
        }
        if (count < (2 * dim) / 3) return false;

        for (int index = 0; index < dim; index++) {
            if (freqMask[index]) levels[index] = this.diagonalScale[index] * sqrt(threshold / matrix.re[index][index]);
            else levels[index] = 0.0;
        }
        for (int rowIndex = 0; rowIndex < dim; rowIndex++) {
            for (int colIndex = 0; colIndex < dim; colIndex++) {
                covarianceMatrix.re[rowIndex][colIndex] = levels[rowIndex] * levels[colIndex] * real[rowIndex][colIndex];
                covarianceMatrix.im[rowIndex][colIndex] = levels[rowIndex] * levels[colIndex] * imag[rowIndex][colIndex];
            }
        }

        for (int point = 0; point < pixelCount; point++) {
            if (!this.activeMask[point]) {    // Clear vector elements
                for (int index = 0; index < dim; index++) {
                    columnVectors[point].re[index][0] = 0.0;
                    columnVectors[point].im[index][0] = 0.0;
                    rowVectors[point].re[0][index] = 0.0;
                    rowVectors[point].im[0][index] = 0.0;
                }
                continue;
            }
            double sum = 0.0;
            for (int rowIndex = 0; rowIndex < dim; rowIndex++) {
                if (freqMask[rowIndex]) {
                    columnVectors[point].re[rowIndex][0] = weights[point].re[rowIndex][0];
                    columnVectors[point].im[rowIndex][0] = weights[point].im[rowIndex][0];
                    sum += (columnVectors[point].re[rowIndex][0] * columnVectors[point].re[rowIndex][0]
                            + columnVectors[point].im[rowIndex][0] * columnVectors[point].im[rowIndex][0]);
                } else {
                    columnVectors[point].re[rowIndex][0] = 0.0;
                    columnVectors[point].im[rowIndex][0] = 0.0;
                    rowVectors[point].re[0][rowIndex] = 0.0;
                    rowVectors[point].im[0][rowIndex] = 0.0;
                    for (int colIndex = 0; colIndex < dim; colIndex++) {    // Clear symmetric pair
                        covarianceMatrix.re[rowIndex][colIndex] = 0.0;
                        covarianceMatrix.re[colIndex][rowIndex] = 0.0;
                        covarianceMatrix.im[rowIndex][colIndex] = 0.0;
                        covarianceMatrix.im[colIndex][rowIndex] = 0.0;
                    }
                }
            }
            if (!(sum > 0.0)) return false;
            sum = Math.sqrt(sum);    // Column and conjugate transposed row normalization
            for (int rowIndex = 0; rowIndex < dim; rowIndex++) {
                columnVectors[point].re[rowIndex][0] = columnVectors[point].re[rowIndex][0] / sum;
                columnVectors[point].im[rowIndex][0] = columnVectors[point].im[rowIndex][0] / sum;
                rowVectors[point].re[0][rowIndex] = columnVectors[point].re[rowIndex][0];
                rowVectors[point].im[0][rowIndex] = -columnVectors[point].im[rowIndex][0];
            }
        }
        return true;
    }

	/** Opens a time-stamped binary output file, asking for a location if it cannot be created */
	void openDataFile() {
		intelByteOrder = false;
		String name = fileDateFormat.format(Long.valueOf(System.currentTimeMillis())) + ".bin";
		// The file is placed in the log directory (the working directory when none is set) with a time-stamped
		// name.
		String path = Paths.get(directory, name).toString();
		try {
			BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(path));
			fileOpened = false;
			dataOut = new DataOutputStream(stream);
			if (!dataFileWriter.writeHeader(stream, dataOut)) {
				dataOut = null;
				try {stream.close();} catch (IOException ex) {}
			}
			fileOpened = true;
			recording = true;
		} catch (FileNotFoundException e) {
			Frame frame = new Frame();
			FileDialog dialog = new FileDialog(frame, translator.translate("Binary data file"), FileDialog.SAVE);
			dialog.setFont(dialogFont);
			dialog.setVisible(true);
			String directory = dialog.getDirectory();
			String file = dialog.getFile();
			if (directory == null || file == null) {
				dataOut = null;
				return;
			}
			String chosenPath = directory + file;
			try {
				BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(chosenPath));
				fileOpened = false;
				dataOut = new DataOutputStream(stream);
				if (!dataFileWriter.writeHeader(stream, dataOut)) {
					dataOut = null;
					try {stream.close();} catch (IOException ex) {}
				}
				fileOpened = true;
				recording = true;
			} catch (FileNotFoundException e2) {
				showError("File not found " + chosenPath);
				dataOut = null;
			}
		}
	}

	private static float median(float values[]) {
		sort(values);
		int length = values.length;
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
		// readIndex is the block being written next, so the newest whole column is the one before.
		int latestColumn = readIndex/blocksPerFrame - 1;
		for (int x=0; x<columnCount; x++) {
			int x2 = x;
			if (paused) {
				x2 = x - columnCount + 1 + latestColumn;
				if (x2<0) x2 += columnCount;
			}
			for (int y=0; y<rowCount; y++) {
				int y2 = rowCount - y - 1;
				double value = spectrogram[x2][y];
				double dB = (float) (calibrationOffset + logScale*(float)Math.log(value+1e-99));
				if (dB<-99) dB = -99;
				logImage[x+columnCount*y2] = (float)dB;
			}
		}
		logImageProcessor.setMinAndMax(minLevel, maxLevel);
		displayProcessor.copyBits(logImageProcessor.convertToRGB(), leftMargin, originY, Blitter.COPY);
		updateRoi(lineOffset);
		spectrogramImage.updateAndDraw();
	}

	/** Draws the ROI marking the selected band on the spectrogram */
	final void updateRoi(int dy) {
		if (roiPending) {
			roiPending = false;
			int left = dy+leftMargin;
			int top = rowCount - roiRow - 1 + originY;
			int size = bandEdges[1]-bandEdges[0];
			// ROI width in pixels is decayTime/secondsPerFrame, at least 1. The box ends at column left
			// and extends leftwards.
			int width = (int)(decayTime/secondsPerFrame);
			if (width<1) width=1;
			spectrogramImage.setRoi(left-width+1, top-size/2, width, size+1);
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
		float image1[];
		image1 = (float[])heatmapProcessor.getPixels();
		Roi roi = displayImage.getRoi();
		if (roi==null) {
			hasRoi = false;
			for (int i=0; i< pixelMask.length; i++)
				pixelMask[i] = true;
		} else {
			hasRoi = true;
			// With an ROI, only its pixels are searched for the peak and coloured.
			for (int i=0; i< pixelMask.length; i++)
				pixelMask[i] = roi.contains(i%width, i/width);
			double range, x0, y0;
			if (useDronePosition) {
				// Measurements in inches
				range = dronePosZ*100/2.54;
				y0 = dronePosY*100/2.54;
				x0 = dronePosX*100/2.54;
			} else {
				Rectangle r = roi.getBoundingRect();
				int x = r.x + r.width/2;
				int y = r.y + r.height/2;
				range = distance*100/2.54;
				if (circularView) {
					double maxDeg = height/2;
					if (width<height) maxDeg = width/2;
					double scale = maxDeg*magImage;
					double xc = (x-width/2)/scale;
					double yc = (y-height/2)/scale;
					double r2 = Math.sqrt(xc*xc + yc*yc);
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
					double factor = range*Math.tan(mradPerPixel*magImage/1000);
					y0 = factor*(y-height/2);
					x0 = -factor*(x-width/2);
				}
				double zxc = range*Math.tan(Math.PI*panCamDeg/180);
				double zyc = range*Math.tan(Math.PI*tiltCamDeg/180);
				if(mirrorMode > 1) y0 *= -1;
				y0 = y0 - zyc;
				if(mirrorMode == 1 || mirrorMode == 3) x0 *= -1;
				x0 = x0 + zxc;
			}
			// Speed of sound in inches per second from the temperature
			double rate = Math.sqrt(2405.2*(459.7+(9.0*temperatureC/5.0+32.0)))*12.0;
			for (int i=0; i<angleTable.length; i++) {
					int j = angleTable[i];
    				double x = micPositions[j][0] - x0;
    				double y = micPositions[j][1] - y0;
    				double z = micPositions[j][2] - range;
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
			int midDelay = (maxDelay+minDelay)/2;
			for (int i=0; i<angleTable.length; i++)
					lookupTable[i] -= midDelay;
		}
		peakValue = -99;
		peakFound = false;
		isCentered = false;
		int incX = width/gridWidth;
		int incY = height/gridHeight;
		for(int i=0; i<pixelCount; i++){
			int j = incX*(i%gridWidth);
			int k = incY*(i/gridWidth);
			if (pixelMask[j+width*k] && image1[i]>peakValue) {
				peakValue = image1[i];
				peakIndex = i;
				peakFound = true;
			}
		}
		isCentered = centeringEnabled && (peakValue>=displayMin);

		// The stoplight (special function "Stoplight") with the thresholds loadSettings reads. With
		// integralThreshold the integral of the ROI drawn on the display is compared; with no ROI,
		// that of the whole map, the array median.
		levelCheckEnabled = isStoplight;
		upperLevel = redThreshold;
		lowerLevel = greenThreshold;
		levelOverride = integralThreshold;
		double level = constraintCount > 0 ? constraintPowers[0] : median;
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
			indicatorLevel = levelState;
		}

		heatmapProcessor.setInterpolationMethod(ImageProcessor.NONE);
		ImageProcessor ip2 = heatmapProcessor.resize(width, height, false);
		if (resolutionLevel==0) {
			blurFilter.blurFloat((FloatProcessor)ip2, 9.0, 9.0, 0.01);
		} else if (resolutionLevel==1) {
			blurFilter.blurFloat((FloatProcessor)ip2, 4.7, 4.7, 0.01);
		} else if (resolutionLevel==2) {
			blurFilter.blurFloat((FloatProcessor)ip2, 1.0, 1.0, 0.01);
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

		blurredImage = (float[])ip2.getPixels();

		float max = 0;
		if (blurredImage!=null) {
			max = -470;
			for (int i = 0;i<blurredImage.length; i++) {
				if (pixelMask[i])
					{if (blurredImage[i]>max) max = blurredImage[i];}
				else
					blurredImage[i] = -470;
			}
			if (resolutionLevel<3) { // shift so that the maximum matches the peak
				double shift = peakValue-max;
				for (int i = 0;i<blurredImage.length; i++) blurredImage[i] = (float)(blurredImage[i] + shift);
				max = (float)peakValue;
			}
		}
		if(autoScale) {
			if (blurredImage!=null) {
				displayMax = max;
				displayMin = displayMax - dynamicRangeBF;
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
				if(cameraChoice==0 || cameraChoice==1) {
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
				if (weight!=weight) { // NaN
					rgb2[0]=128; rgb2[1]=128; rgb2[2]=128;
					weight = 0.5f;
				}
				blendMode = false;
				if(blendMode)
				{	float v = weight*alpha1; float v2 = 1f-v;
					rgb3[0] = (int)(v*rgb2[0] + v2*rgb[0] + .5);
					rgb3[1] = (int)(v*rgb2[1] + v2*rgb[1] + .5);
					rgb3[2] = (int)(v*rgb2[2] + v2*rgb[2] + .5);
				}else
				{
					int r=0, g=0, b=0;
					if(cameraChoice < 3)
					{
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
		ip4.copyBits(annotationImage.getProcessor(), 0, 0, Blitter.COPY_TRANSPARENT);
	}

	/**
	 * Swaps the first and second halves of channelCount*blockSize samples. With 8 samples,
	 * source[4..7] go to frames[0..3] and source[0..3] go to frames[4..7]; with an odd count the
	 * last entry is not written.
	 */
	void swapHalves(int[] source, int[] frames) {
		int M = channelCount*blockSize;
		M /= 2;
		for (int i=0; i<M; i++){
			frames[i] =  source[i+M];
			frames[i+M] = source[i];
		}
	}

	/** Stores a time stamp and the current pixels in the frame buffer, or reads them from file offline */
	private void storeFrame() {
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
			currentTime = (((long)frameBuffer[n++])<<32)|(frameBuffer[n++]&0xffffffffL);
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
			if (cameraChoice==1) {
				blurFilter.blurGaussian(beamformProcessor, 0.71);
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
						projectPixel(rc, xy, magImage);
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
		double factor = range*Math.tan(mradPerPixel/1000);
		int maxDeg = height/2;
		if (width<height) maxDeg = width/2;
		int[] rc = new int[2];
		for (int y=0; y<height; y++) {
			double yc=y-height/2;
			for (int x=0; x<width; x++) {
				int j = x+width*y;
				double xc=x-width/2;
				double dist = Math.sqrt(xc*xc + yc*yc);
				double r = dist/maxDeg;
				if (r>1) {
					pixelCoordinates[j][0] = -9999;
					pixelCoordinates[j][1] = -9999;
				}
				else {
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
		mapReady = true;
	}

private void markOutsidePixels(){
	for (int i = 0; i < height; i++) {
		for (int j = 0; j < width; j++) {
			int index = j+ width * i;
			if (circularView == true && pixelCoordinates[index][0] == -9999 && pixelCoordinates[index][1] == -9999) {
				displayPixels[j + width*i] = 0x808080;
			}
			else {
				displayPixels[j + width*i] = 0x000000;
			}
		}
	}
}
	
private void writeLogBlock(int offset) {
	if (dataOut == null)
		return;
	if (logFrames >= maxLogTime * framesPerSecond) {
		logButton.setLabel(translator.translate("Log .bin data"));
		logging = false;
		try {
			dataOut.close();
			dataOut = null;
		} catch (IOException e) {
			dataOut = null;
			showError(translator.translate("Error writing log file: ") + e.getMessage());
		}
	}
	else {
		triggered = true;
		logFrames ++;
		
		// Each record spans blockSize*channelCount*blocksPerFrame sample ints plus width*height + 2
		// more. buffer must hold four bytes per int, and bufferSize bytes are written.
		int countval = blockSize * channelCount * blocksPerFrame + width * height + 2;
		int j = 0;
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
		int offset =readIndex/blocksPerFrame*lineStride + (readIndex%blocksPerFrame)*blockSize*elementCount;
		
		for(int i = 0; i < values.length; i++) {
			frameBuffer[offset++] = values [i];
		}
		readIndex = (readIndex+1)%blocksPerRing;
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
  	boolean wasZero = (blockPhase==0);
  	blockPhase = (blockPhase+1)%sloMo;
  	if (wasZero == false) return;
  }
  
  int offset ;
  int priOffset = ringOffset - 1; // previous block (overlapping)
  if(priOffset < 0) priOffset += blocksPerRing;
	offset = priOffset/blocksPerFrame*lineStride + (priOffset%blocksPerFrame)*blockSize*elementCount; 
  if(ringOffset % blocksPerFrame == 0) {
  	for (int i=0; i<elementCount; i++) {
  		lineMicPowers[i] = 0;
  		lineMicPowersA[i] = 0;
  		for (int j= i; j<elementCount; j++){ 
  			lineCsm.re[i][j] = 0; 				// Reset per ogni blocco oriz
  			lineCsm.im[i][j] = 0;				// Reset per ogni blocco oriz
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
	
	for (int c=0; c<=elementCount; c++) {
		sampleBuffer = ringSpectra[c];
		multiply(sampleBuffer, hannWindow);
		fastFourierTransform(sampleBuffer, 0, transformLength, sinTable, cosTable);
		
		binIm[c][0] = 0;
		binRe[c][0] = 2*sampleBuffer[0];
		for (int i=1; i<halfLength; i++) {
			rawIm[c][i] = (sampleBuffer[i]-sampleBuffer[transformLength-i])/frameLength;
			rawRe[c][i] = (sampleBuffer[i]+sampleBuffer[transformLength-i])/frameLength;
			weightedIm[c][i] = rawIm[c][i]*spectrumNormalized[i];
			weightedRe[c][i] = rawRe[c][i]*spectrumNormalized[i];
		}

		if (useAWeight) {
			for (int i=1; i<halfLength; i++) 
			{
				binIm[c][i] = weightedIm[c][i];
				binRe[c][i] = weightedRe[c][i];
			}
		}
		else {
			for (int i=1; i<halfLength; i++)
			{
				binIm[c][i] = rawIm[c][i];
				binRe[c][i] = rawRe[c][i];
			}
		}
		
}

	// With an audio line open, the spectrum comes from the row at elementCount that fillAudioBytes
	// filled, not from channel micIndex.
	int spectrumChannel = micIndex;

	if(sourceDataLine != null)	{	
		spectrumChannel = elementCount;
		}
	
	for (int i=0; i<freqCount; i++)
		{
		float mbTemp = binRe[spectrumChannel][i];
		float maTemp = binIm[spectrumChannel][i];
		spectrumPower[i] += mbTemp*mbTemp + maTemp*maTemp;
		}

	if (showMicLevels){ //level above the trigger restarts the trigger count
		float mbTemp = binRe[spectrumChannel][cutoffBin];
		float maTemp = binIm[spectrumChannel][cutoffBin];
		float pTemp = mbTemp*mbTemp + maTemp*maTemp;
		float fTemp = calibrationOffset + logScale * (float)Math.log(1e-99 + pTemp);
		if (fTemp >= triggerLevel) triggerCount=0;
		}
	else triggerCount=0;
 		
	for (int i=0; i<elementCount; i++) {
		micPowers[i] = 0;
		micPowersA[i] = 0;
		for (int j=0; j<elementCount; j++) {				
			blockCsm.re[i][j] = 0;
  		blockCsm.im[i][j] = 0;
  	}
  }
	// With binRe as the real part and binIm as the imaginary part, each bin adds z_i times conj(z_j).
	// Only the upper triangle j >= i is filled, and both band edges are included.
	for (int k=bandEdges[0]; k<=bandEdges[1]; k++) {//matrice sonora fatta con bande di frequenza
		for (int i=0; i<elementCount; i++) {
			double b1 = binRe[i][k];
			double a1 = binIm[i][k];
			for (int j=i; j<elementCount; j++) {
				double b2 = binRe[j][k];
				double a2 = binIm[j][k];
				double bTemp = b1*b2 + a1*a2;
				double aTemp = a1*b2 - b1*a2;
				blockCsm.re[i][j] += bTemp;
				blockCsm.im[i][j] += aTemp;
			}
		}
	}
	for (int k=1; k<freqCount; k++) {
		for (int i=0; i<elementCount; i++) {
			double dTemp = rawRe[i][k];
			double cTemp = rawIm[i][k];
			micPowers[i] += dTemp*dTemp + cTemp*cTemp;
		}
	}
	for (int k=1; k<freqCount; k++) {
		for (int i=0; i<elementCount; i++) {
			double fTemp = weightedRe[i][k];
			double eTemp = weightedIm[i][k];
			micPowersA[i] += fTemp*fTemp + eTemp*eTemp;
		}
	}
	for (int i=0; i<elementCount; i++) {
		for (int j=0; j<elementCount; j++) {
			blockCsm.re[i][j] *= binWidth;
			blockCsm.im[i][j] *= binWidth;
		}
	}
	
	for (int i=0; i<elementCount; i++) {
		lineMicPowers[i] += micPowers[i]/blocksPerFrame;
		lineMicPowersA[i] += micPowersA[i]/blocksPerFrame;
		for(int j=i; j<elementCount; j++) {

			lineCsm.re[i][j] += blockCsm.re[i][j] / blocksPerFrame;
			lineCsm.im[i][j] += blockCsm.im[i][j] / blocksPerFrame;
			
		}
	}
	
	if (ringOffset%blocksPerFrame == blocksPerFrame-1) 
	{
		synchronized(averageCsm){
			// Each line keeps exp(-secondsPerFrame/decayTime) of the old average. With decayTime 0 the
			// exponent is -infinity and the weight is 0, so each line replaces the average.
			// Example: decayTime 1 and secondsPerFrame 0.1 give about 0.905 old and 0.095 new.
			double coeff = Math.exp(-1/(decayTime/secondsPerFrame));	
			if(frequencyDirty){
				frequencyDirty = false;
				coeff = 0;			//azzera il coefficiente originale
				}
			
			double coeff2 = 1-coeff;
			int i,j;
			for (i = 0; i<elementCount; i++) {
				avgMicPowers[i] = (coeff)* avgMicPowers[i] + coeff2*lineMicPowers[i];
				avgMicPowersA[i] = (coeff)* avgMicPowersA[i] + coeff2*lineMicPowersA[i]; 
				for (j=i; j<elementCount; j++){
					averageCsm.re[i][j] = (coeff)*averageCsm.re[i][j] + coeff2*lineCsm.re[i][j];
					averageCsm.im[i][j] = (coeff)*averageCsm.im[i][j] + coeff2*lineCsm.im[i][j];
				}
			}
			// The microphone levels: each microphone's power (amplitudeVector) and their median
			// (oasplPower), and the median of the A-weighted powers (dbaPower).
			for (i = 0; i<elementCount; i++) floatVector[i] = (float) (amplitudeVector[i] = avgMicPowers[i]);
			oasplPower = median(floatVector);
			for (i = 0; i<elementCount; i++) floatVector[i] = (float) avgMicPowersA[i];
			dbaPower = median(floatVector);
		}	
			
			for (int i=0; i<freqCount; i++) spectrogram[rOffset][i] = spectrumPower[i]/blocksPerFrame;
			frameIndex = rOffset;
			if (pendingFrames<2) needsRedraw = true;
			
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
							startFrame = frameIndex - preTriggerFrames;
							if (startFrame<0)startFrame += columnCount;
						for(int ii = 0; ii<preTriggerFrames;ii++){  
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
				if (isSeparateImages) saveOfflineImage();
			}	

		}
		else
			updatePending = false;
		ringOffset = (ringOffset+1)%blocksPerRing;
}

private void sendAudio(float[][] ringSpectra){
	try{						
		fillAudioBytes(ringSpectra, audioBytes);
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
		for (int i=0; i<transformLength; i++) yt[i] = yi[micIndex][i];
	}
	float[] yt;
	yt = yi[micIndex];
	if(hasRoi||isDrone)
		yt = yi[elementCount];
	
	for(int i=0;i<audioHalfLength;i++)
	{
		int j = halfLength+i*sampleRate/audioSampleRate;
		if(j>transformLength-1) j= transformLength-1; //out of bounds scongiurata
		
		int k ;

		if (highPassAudio){
			k = (int) (gainFactor*highPassFilter.filter(yt[j])+0.5);
			
		}
		else 
			k = (int) (gainFactor*yt[j]+0.5);
			
		k = k/4;
		if (k>32767) k = 32767;
		if (k<-32767) k = -32767;
		
		short sa = (short)k;
		audioFloats[i]=k;
		bytes[2*i]= (byte) (sa&0xff);
		bytes[2*i+1] = (byte) (sa>>8);	
		}
	if (audioRecording && audioWritePos<audioBufferSize-audioHalfLength)
		for (int i=0; i<audioHalfLength; i++)
			audioRecord[audioWritePos++] = audioFloats[i];
	   
}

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
	int sampleRate = 44100;
	if (recordedImage==null)
		return;
	ImageStack stack = recordedImage.getStack();
	if (stack==null)
		return;
	if (saveChoice==0 || saveChoice==2) {	//				Video (with audio when saveChoice is 0)
		boolean hasAudio = (saveChoice==0);
		String ext = ".mp4";
		SaveDialog sd = new SaveDialog("Save Video", "Video", ext);
		if (sd.getDirectory()==null || sd.getFileName()==null)
			return;
		byte[] data = null;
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
			videoFileRecorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
			videoFileRecorder.setAudioQuality(0);
			videoFileRecorder.setAudioBitrate(192000);
			videoFileRecorder.setSampleRate(sampleRate);
			videoFileRecorder.setAudioChannels(1);
			}			
		else videoFileRecorder.setAudioChannels(0);
		videoFileRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
		videoFileRecorder.setFormat("mov");
		// The frame rate makes video and audio last equally. Example: 441000 samples over 100
		// frames give 4410 samples per frame and 10 fps. Samples left over by the integer division
		// are dropped. With no audio recorded the frames keep the rate they were made at, slowed
		// sloMo times as the audio would be.
		int audioSliceLength = saveLength/stack.getSize();   			//  audio samples per video frame
		videoFileRecorder.setFrameRate(saveLength > 0 ? 1.0*sampleRate*stack.getSize()/saveLength : framesPerSecond/sloMo);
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
					videoFileRecorder.record(videoFrame, avutil.AV_PIX_FMT_BGRA);
			}
			videoFileRecorder.stop();
		} catch (FrameRecorder.Exception e) {
			try {videoFileRecorder.release();} catch (FrameRecorder.Exception e2) {}
			showError(translator.translate("Error saving video: ") + e.getMessage());
		} 
		}
	else { 						//									Image Stack
		if (stack!=null&&recordedImage!=null)
			(new FileSaver(recordedImage)).saveAsTiff();
		}
	}


    void initGeometry() { //define four corners of the sensor matrix
        quadCount = 4;
        cornerX = new float[quadCount];
        cornerY = new float[quadCount];
        float corner = 7.874f;
        cornerX[0] = -corner;
        cornerY[0] = corner;
        cornerX[1] = corner;
        cornerY[1] = corner;
        cornerX[2] = corner;
        cornerY[2] = -corner;
        cornerX[3] = -corner;
        cornerY[3] = -corner;
        // elementCount is taken from channelCount, so channelCount must be set before this runs.
        elementCount = channelCount;
        lookupTable = new int[angleTable.length];
        micPositions = new double[elementCount][3];
        double[] measuredVectors = new double[]{-2.165354331, -4.448818898, 0, 0.433070866, -2.125984252, 0,
                0.708661417, -0.590551181, 0,
                2.283464567, -3.267716535, 0,
                1.417322835, -1.023622047, 0,
                4.448818898, -2.165354331, 0,
                2.125984252, 0.433070866, 0,
                0.590551181, 0.708661417, 0,
                3.267716535, 2.283464567, 0,
                1.023622047, 1.417322835, 0,
                2.165354331, 4.448818898, 0,
                -0.433070866, 2.125984252, 0,
                -0.708661417, 0.590551181, 0,
                -2.283464567, 3.267716535, 0,
                -1.417322835, 1.023622047, 0,
                -4.448818898, 2.165354331, 0,
                -2.125984252, -0.433070866, 0,
                -0.590551181, -0.708661417, 0,
                -3.267716535, -2.283464567, 0,
                -1.023622047, -1.417322835, 0,
                -5.31496063, -5.31496063, 0,
                -0.393700787, -3.267716535, 0,
                0.748031496, -1.220472441, 0,
                2.598425197, -5.511811024, 0,
                1.850393701, -1.88976378, 0,
                5.31496063, -5.31496063, 0,
                3.267716535, -0.393700787, 0,
                1.220472441, 0.748031496, 0,
                5.511811024, 2.598425197, 0,
                1.88976378, 1.850393701, 0,
                5.31496063, 5.31496063, 0,
                0.393700787, 3.267716535, 0,
                -0.748031496, 1.220472441, 0,
                -2.598425197, 5.511811024, 0,
                -1.850393701, 1.88976378, 0,
                -5.31496063, 5.31496063, 0,
                -3.267716535, 0.393700787, 0,
                -1.220472441, -0.748031496, 0,
                -5.511811024, -2.598425197, 0,
                -1.88976378, -1.850393701, 0
        };
        for (int i = 0; i < elementCount; i++) {
            micPositions[i][0] = -measuredVectors[3 * i + 0];
            micPositions[i][1] = -measuredVectors[3 * i + 1];
            micPositions[i][2] = measuredVectors[3 * i + 2];
        }
    }

    // Fills focusPoints and the active mask for a width x height image
    void computeGeometry(int imageWidth,
                         int imageHeight, int width, int height, double mradPerPixel, double magnification) {
        double offset = 0.5 * (width / 64.0 - 1.0);
        double d = distance * 100 / 2.54;
        currentAngle = (mradPerPixel * magnification) * imageWidth / width;
        double dx = d * Math.tan(currentAngle / 1000.0);
        double dxcam = d * Math.tan(Math.PI * panCamDeg / 180);
        double dycam = d * Math.tan(Math.PI * tiltCamDeg / 180);
        double rsq = 0.0;
        double r = 0.0;
        if (circularView) {
            var rp = height / 2.0;
            if (width < height) rp = width / 2.0;

            for (int j = 0; j < height; j++) {
                double y = j - offset - height / 2;
                for (int i = 0; i < width; i++) {
                    int ij = i + j * width;
                    double x = i - offset - width / 2;
                    r = Math.sqrt(x * x + y * y);
                    rsq = r / rp; //radial position relative to center on image
                    // points more than 3 pixels past the circle are left out
                    if (rsq >= 1.0 + 3.0 / rp) activeMask[ij] = false;
                    else {
                        double rsqq = -9.999999842920367E07;
                        if (rsq < 1.0) rsqq = Math.asin(rsq);
                        double px;
                        double py;
                        if (rsqq == 0.0) {
                            px = 0.0;
                            py = 0.0;
                        } else {
                            double ra = Math.tan(rsqq);
                            px = d * ra * x / r;
                            py = d * ra * y / r;
                        }
                        if (mirrorMode > 1) py = -py;
                        py = py - dycam;
                        if (mirrorMode == 1 || mirrorMode == 3) px = -px;
                        focusPoints[ij][0] = -(px + dxcam);
                        focusPoints[ij][1] = py;
                        focusPoints[ij][2] = d;
                        activeMask[ij] = true;
                    }
                }
            }
        } else {
            for (int j = 0; j < height; j++) {
                double rowY = dx * (j - offset - height / 2);
                if (mirrorMode > 1) rowY = -rowY;
                rowY = rowY - dycam;
                for (int i = 0; i < width; i++) {
                    double colX = dx * (i - offset - width / 2);
                    if (mirrorMode == 1 || mirrorMode == 3) colX = -colX;
                    colX = colX + dxcam;
                    int ij = i + j * width;
                    focusPoints[ij][0] = -colX;
                    focusPoints[ij][1] = rowY;
                    focusPoints[ij][2] = d;
                    activeMask[ij] = true;
                }
            }
        }
    }

    final Roi[] getRois() {
        Roi[] r = null;
        if (monitor != null) {
            // The monitor's ROIs are used only when hideIndicator is set. The image's own ROI is
            // used only when limitToRoi is set.
            if (hideIndicator) {
                r = monitor.getRoisAsArray();
                roisFromManager = true;
            }
        }
        if (r == null) {
            roisFromManager = false;
            Roi R = null;
            if (displayImage != null) {
                if (limitToRoi)
                    R = displayImage.getRoi();
            }
            if (R == null)
                R = new Roi(0, 0, width, height);
            r = new Roi[1];
            r[0] = R;
        }
        return r;
    }

    private Roi[] getSecondaryRois() {
        Roi[] r = null;
        if (secondaryRoiSource != null)
            if (splitOnRoi) {
                r = secondaryRoiSource.getRoisAsArray();
            }
        return r;
    }

    // maps each coarse bin to the index of the last ROI containing it, or -1
    private int[] buildRoiMask(Roi[] R) {
        if (R == null) return null;
        int[] rmap = new int[gridWidth * gridHeight];
        int nr = R.length;
        int di = width / gridWidth, dj = height / gridHeight;
        for (int j = 0; j < gridHeight; j++)
            for (int i = 0; i < gridWidth; i++) {
                rmap[i + gridWidth * j] = -1;
                int ii = di * i, jj = dj * j;
                for (int ri = 0; ri < nr; ri++)
                    if (R[ri].contains(ii, jj))
                        rmap[i + gridWidth * j] = ri;
            }
        return rmap;
    }

    // builds one signal-subspace projector per ROI from the steering vectors inside it
    private void updateCovariances(int pointCount, Zmat[] vectors) {
        int nr;
        Roi[] R = null;
        if (hideIndicator) {
            R = getRois();
        }
        if (R == null) {
            Roi roi = displayImage.getRoi();
            if (roi == null) {
                constraintCount = 0;
                if (constraintCount != lastRoiCount) {
                    roiCountChanged = true;
                    needsRebuild = true;
                }
                lastRoiCount = constraintCount;
                firstPass = true;
                return;
            }
            R = new Roi[]{roi};
        }
        nr = R.length;
        if (nr > maxRoiCount) nr = maxRoiCount;
        constraintCount = nr;
        if (constraintCount != lastRoiCount) {
            roiCountChanged = true;
            needsRebuild = true;
        }
        lastRoiCount = constraintCount;
        for (int ri = 0; ri < nr; ri++) {
            Roi roi = R[ri];
            Zmat az;
            boolean[] aRoi = new boolean[pointCount];
            if (roi == null) {
                for (int i = 0; i < pointCount; i++) {
                    aRoi[i] = true;
                }
            } else {
                int[] RMAP = buildRoiMask(R);
                if (RMAP == null) {
                    for (int i = 0; i < elementCount; i++)
                        for (int j = 0; j < elementCount; j++) {
                            constraints[ri].re[i][j] = 0.0;
                            constraints[ri].im[i][j] = 0.0;
                        }
                    for (int j = 0; j < elementCount; j++) {
                        constraints[ri].re[j][j] = 1.0;
                    }
                    firstPass = true;
                    return;
                }
                for (int i = 0; i < pointCount; i++) {
                    if (RMAP[i] == ri) {
                        aRoi[i] = true;
                    }
                }
            }
            int kk = 0;
            int[] axs = new int[pointCount];
            for (int i = 0; i < pointCount; i++) {
                if (aRoi[i]) {
                    axs[kk] = i;
                    kk++;
                }
            }
            if (kk == 0) {
                for (int i = 0; i < elementCount; i++)
                    for (int j = 0; j < elementCount; j++) {
                        constraints[ri].re[i][j] = 0.0;
                        constraints[ri].im[i][j] = 0.0;
                    }
                for (int j = 0; j < elementCount; j++) {
                    constraints[ri].re[j][j] = 1.0;
                }
            } else {
                try {
                    Zmat z = new Zmat(elementCount, kk);
                    int b = z.bx;
                    for (int j = 0; j < kk; j++) {
                        z.put(b, b + elementCount - 1, b + j, b + j, vectors[axs[j]]);
                    }
                    Zsvd d = new Zsvd(Times.o(z, H.o(z)));
                    var r = d.S.re[0];
                    var M = d.S.re.length;
                    double[] S = new double[M];
                    S[0] = d.S.re[0];
                    for (int j = 1; j < M; j++) S[j] = S[j - 1] + d.S.re[j];
                    for (int j = 0; j < M; j++) S[j] = S[j] / (S[M - 1] + 1e-20);
                    // keep the singular vectors that hold 95% of the energy
                    double FULL = 0.95;
                    Zdiagmat mask = new Zdiagmat(M);
                    mask.re[0] = 1.0;
                    for (int j = 1; j < M; j++) {
                        if (S[j] <= FULL) {
                            mask.re[j] = 1.0;
                        } else break;
                    }
                    az = Times.o(d.U, Times.o(mask, H.o(d.U)));
                    constraints[ri] = az;
                } catch (JampackException e) {
                    System.out.println("In buildR " + e);
                }
            }
        }
        firstPass = true;
        if (monitor != null)
            monitor.refresh(false);
    }

    // Builds the normalized steering vector of every focus point; between 200 and 700 Hz
    // a diffraction correction is blended in.
    private void computeSteeringVectors(double frequency,
                                        double[][] points, double[][] mics, Zmat[] vectors) {
        firstPass = false;
        var hemisphere = false;
        if (frequency >= 200.0 && frequency <= 700.0)
            hemisphere = true;
        // The diffraction model is built only once, from the first microphone positions. Later
        // calls reuse it even if other positions are passed.
        if (diffraction == null)
            diffraction = new Diffraction(this, mics, cornerX, cornerY, 13, 13);
        // speed of sound in ft/s from the air temperature in deg C, wavenumber per inch
        double tempF = 9.0 * temperatureC / 5.0 + 32.0;
        double soundSpeed = Math.sqrt(2405.2 * (459.7 + tempF));
        double wavenumber = 2.0 * Math.PI * frequency / (soundSpeed * 12.0);
        if (hemisphere) diffraction.setup(wavenumber);
        int pointCount = points.length;
        int micCount = mics.length;
        int n1 = vectors[0].bx;
        Z z = new Z();
        Z zz = new Z();
        Zmat vb;
        try {
            vb = new Zmat(diffraction.nMask, 1);
        } catch (JampackException e) {
            showError("Error comuting steering vector.");
            return;
        }
        try {
            computeWeights();
            // the flow (Mach) vector has to stay subsonic
            double v2 = machX * machX + machY * machY + machZ * machZ;
            if (v2 > 0.999) {
                machX = 0.0;
                machY = 0.0;
                machZ = 0.0;
                v2 = 0.0;
            }
            double bs = 1.0 - v2;
            for (int ix = 0; ix < pointCount; ix++) {
                if (activeMask[ix]) {
                    if (hemisphere) {
                        for (int i = 0; i < diffraction.nMask; i++) {
                            var dx = diffraction.xMask[i] - points[ix][0];
                            var dy = diffraction.yMask[i] - points[ix][1];
                            var dz = -points[ix][2];
                            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                            var vdotd = machX * dx + machY * dy + machZ * dz;
                            double vmag2or0 = 0.0;
                            if (d > 0.0) vmag2or0 = vdotd / d;
                            double pathDiff = d * (Math.sqrt(bs + (vmag2or0 * vmag2or0)) - vmag2or0) / bs;
                            if (pathDiff == 0.0) pathDiff = 0.0001;
                            var phi3 = phaseFactor * wavenumber * pathDiff;
                            vb.re[i][0] = diffraction.hanningMask[i] * Math.cos(phi3);
                            vb.im[i][0] = diffraction.hanningMask[i] * Math.sin(phi3);
                        }
                        Zmat av = Times.o(diffraction.TIArrayTH, vb);
                        for (int i = 0; i < micCount; i++) {
                            var dx = mics[i][0] - points[ix][0];
                            var dy = mics[i][1] - points[ix][1];
                            var dz = mics[i][2] - points[ix][2];
                            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                            double vdotd = machX * dx + machY * dy + machZ * dz;
                            double vmag2or0 = 0.0;
                            if (d > 0.0) vmag2or0 = vdotd / d;
                            double pathDiff = d * (Math.sqrt(bs + (vmag2or0 * vmag2or0)) - vmag2or0) / bs;
                            if (pathDiff == 0.0) pathDiff = 0.0001;
                            var phi4 = phaseFactor * wavenumber * pathDiff;
                            z.re = diagonalScale[i] * (Math.cos(phi4) + av.re[i][0]) / 2.0;
                            double phase2 = Math.sin(phi4);
                            z.im = diagonalScale[i] * (phase2 + av.im[i][0]) / 2.0;
                            vectors[ix].put(n1 + i, n1, z);
                        }
                    } else {
                        for (int j = 0; j < micCount; j++) {
                            var dx = mics[j][0] - points[ix][0];
                            var dy = mics[j][1] - points[ix][1];
                            var dz = mics[j][2] - points[ix][2];
                            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                            var vdotd = machX * dx + machY * dy + machZ * dz;
                            double vmag2or0 = 0.0;
                            if (d > 0.0) vmag2or0 = vdotd / d;
                            double pathDiff = d * (Math.sqrt(bs + (vmag2or0 * vmag2or0)) - vmag2or0) / bs;
                            if (pathDiff == 0.0) pathDiff = 0.0001;
                            var phi5 = phaseFactor * wavenumber * pathDiff;
                            z.re = diagonalScale[j] * Math.cos(phi5);
                            z.im = diagonalScale[j] * Math.sin(phi5);
                            vectors[ix].put(n1 + j, n1, z);
                        }
                    }
                    double vbs = 0.0;
                    var bRE = vectors[ix].re;
                    var bIM = vectors[ix].im;
                    for (int i = 0; i < micCount; i++)
                        vbs = vbs + bRE[i][0] * bRE[i][0] + bIM[i][0] * bIM[i][0];
                    vbs = Math.sqrt(vbs);
                    // The vector is scaled to unit length over the first `micCount` elements. An
                    // all-zero vector is left unscaled.
                    if (vbs != 0.0) {
                        Z scale = new Z(1.0 / vbs, 0.0);
                        vectors[ix].put(n1, n1 + micCount - 1, n1, n1, Times.o(scale, vectors[ix]));
                    }
                } else {
                    for (int j = 0; j < micCount; j++) vectors[ix].put(n1 + j, n1, zz);
                }
            }
        } catch (JampackException e) {
            System.out.println(e);
        }
    }

    // per-element amplitude shading: the centre weight depends on the frequency, the rim weight is 1
    private void computeWeights() {
        if (diagonalScale == null) diagonalScale = new double[elementCount];
        double DH0 = 0.0;
        double DH1 = 0.0;
        double DCF1 = 500.0, DCF2 = 10000.0;
        double wd = 0.1, wl = 1.0;
        double wx;
        double a = centerFrequency;
        if (a < DCF1) wx = wd;
        else if (a > DCF2) wx = wl;
        else wx = wd * (DCF2 - a) / (DCF2 - DCF1) + wl * (a - DCF1) / (DCF2 - DCF1);
        double wz = 1.0;
        double wr2max = 0.0;
        for (int n = 0; n < elementCount; n++) {
            double wr2 = micPositions[n][0] * micPositions[n][0] + micPositions[n][1] * micPositions[n][1];
            if (wr2 > wr2max) wr2max = wr2;
        }
        for (int n = 0; n < elementCount; n++) {
            double wr = Math.sqrt((micPositions[n][0] * micPositions[n][0] + micPositions[n][1] * micPositions[n][1]) / wr2max);
            diagonalScale[n] = wx * (1.0 - wr) + wz * wr;
        }
        double tVal = 0.0;
        for (int n = 0; n < elementCount; n++) {
            tVal = tVal + diagonalScale[n];
        }
        double sVal = Math.sqrt(elementCount / tVal);
        for (int n = 0; n < elementCount; n++) {
            diagonalScale[n] = sVal * diagonalScale[n];
        }
        phaseFactor = 1.0;
    }

    final void updateFrequency() {
        frequencyScale = (float) (centerFrequency / 10000.0);
        if (frequencyScale > 30.0) frequencyScale = 30.0f;
        if (frequencyScale < 0.1) frequencyScale = 0.1f;
        frequencyDirty = true;
        phaseDirty = true;
        int f = (int) (centerFrequency * transformLength / sampleRate + 0.0);
        settings.set("optinav.frequency", centerFrequency);
        // half band width in octaves on each side of the centre frequency
        var bandwidth = 0.041666666666666664;
        if (bandwidthChoice == 2) bandwidth = 1.0 / 6.0;
        if (bandwidthChoice == 0 || bandwidthChoice == 3) bandwidth = 0.0;
        double f1d2 = Math.pow(2.0, bandwidth);
        double lowfreq = centerFrequency / f1d2;
        double highfreq = centerFrequency * f1d2;
        double lowbin = (lowfreq * transformLength / sampleRate);
        double highbin = (highfreq * transformLength / sampleRate);
        double atwidth = highbin - lowbin;
        if (bandwidth == 0.0) atwidth = 1.0;
        var start = (int) lowbin;
        var stop = (int) highbin;
        var tp = (int) f;
        if (start < 0) start = 0;
        if (stop < 0) stop = 0;
        if (start > freqCount - 1) start = freqCount - 1;
        if (stop > freqCount - 1) stop = freqCount - 1;
        if (tp < 0) tp = 0;
        if (tp > freqCount - 1) tp = freqCount - 1;
        currentIndex = tp;
        if (frequencySlider != null)
            frequencySlider.setValue(currentIndex);
        bandEdges[0] = start;
        bandEdges[1] = stop;
        // The spectrogram row that updateRoi centres its box on, so the box spans the band.
        roiRow = (start + stop + 1) / 2;
        binWidth = atwidth / (stop - start + 1);
        updatePending2 = false;
    }

    // projects a direction given in degrees onto image coordinates
    private double[] projectPoint(double azimuth, double elevat) {
        var size = height;
        if (width < height) size = width;
        var c = new double[2];
        var x = Math.PI * azimuth / 180;
        var y = Math.PI * elevat / 180;
        var x1 = Math.sin(x);
        var y1 = x1 * Math.cos(y);
        var z1 = x1 * Math.sin(y);
        var x2 = y1 * size / 2 + width / 2;
        var y2 = z1 * size / 2 + height / 2;
        c[0] = x2;
        c[1] = y2;
        return c;
    }

    void drawCircle(double radius, ImageProcessor ip) {
        int N = 720;
        double D = 360.0 / N;
        double azimuth, elevat = 0.0;
        azimuth = radius;
        double[] c2 = projectPoint(azimuth, elevat);
        if (c2 != null) ip.moveTo((int) c2[0], (int) c2[1]);
        for (int n = 1; n <= N; n++) {
            elevat = (double) n * D;
            c2 = projectPoint(azimuth, elevat);
            if (c2 != null)
                ip.lineTo((int) c2[0], (int) c2[1]);
        }
    }
		
    final void drawOverlay() {
        if (annotationImage == null) return;
        ImageProcessor ip = annotationImage.getProcessor();

        int fontSize = 18;
        int fontSize2 = fontSize/2;
        Font font = new Font("Monospaced", Font.BOLD, fontSize);
        ip.resetRoi();
        ip.setFont(font);
        ip.setColor(Color.white);

        ip.fill();
        if (circularView && showReticle) {
            ip.setColor(Color.green);
            ip.setFont(font);

            double[] polar = projectPoint(85., 0.);
            if (polar != null) ip.moveTo((int) polar[0], (int) polar[1]);
            polar = projectPoint(85., 180.);
            ip.lineTo((int) polar[0], (int) polar[1]);

            polar = projectPoint(85., -90.);
            if (polar != null) ip.moveTo((int) polar[0], (int) polar[1]);
            polar = projectPoint(85., 90.);
            ip.lineTo((int) polar[0], (int) polar[1]);

            polar = projectPoint(85., -45.);
            if (polar != null) ip.moveTo((int) polar[0], (int) polar[1]);
            polar = projectPoint(85., 135.);
            ip.lineTo((int) polar[0], (int) polar[1]);

            polar = projectPoint(85., 45.);
            if (polar != null) ip.moveTo((int) polar[0], (int) polar[1]);
            polar = projectPoint(85., 225.);
            ip.lineTo((int) polar[0], (int) polar[1]);

            drawCircle(15., ip);
            polar = projectPoint(15., -90.);
            if (polar != null) {
                ip.moveTo((int) polar[0], (int) polar[1]);
                ip.drawString("15");
            }
            drawCircle(30., ip);
            polar = projectPoint(30., -90.);
            if (polar != null) {
                ip.moveTo((int) polar[0], (int) polar[1]);
                ip.drawString("30");
            }
            drawCircle(45., ip);
            polar = projectPoint(45., -90.);
            if (polar != null) {
                ip.moveTo((int) polar[0], (int) polar[1]);
                ip.drawString("45");
            }
            drawCircle(60., ip);
            polar = projectPoint(60., -90.);
            if (polar != null) {
                ip.moveTo((int) polar[0], (int) polar[1]);
                ip.drawString("60");
            }
            drawCircle(90., ip);
        }

        int xyMargin = fontSize/4;
        Graphics fontMetricsSource = GUI.createBlankImage(128, 64).getGraphics();
        FontMetrics fontMetrics = fontMetricsSource.getFontMetrics(font);
        int border = 2;
        ImageProcessor colorBar = createColorBar(colorModel, fontSize, border, Color.black);
        String maxText = Integer.toString((int) (displayMax + .5));
        String minText = Integer.toString((int) (displayMin + .5));
        String labelText = "-19";
        int maxWidth = fontMetrics.stringWidth(maxText);
        int minWidth = fontMetrics.stringWidth(minText);
        int labelWidth = fontMetrics.stringWidth(labelText);
        int colorBarWidth = colorBar.getWidth();
        int colorBarHeight = colorBar.getHeight();

        int legendHeight = colorBarHeight + 2*border + 3*xyMargin;
        int legendWidth = colorBarWidth + labelWidth + 2*xyMargin;

        int xPosition = width - legendWidth - xyMargin;
        int yPosition = height - legendHeight - xyMargin;
        if (legendChoice==1) {
            xPosition = xyMargin;
            if (showElapsedTime) yPosition = (int)(yPosition - 1.1*fontSize);
        }
		if (xPosition < xyMargin) xPosition = xyMargin;
		if (yPosition < xyMargin) yPosition = xyMargin;
		if (legendChoice<2) {
			ip.setRoi(xPosition, yPosition, legendWidth, legendHeight);
			ip.setColor(Color.lightGray);
			ip.fill();
			ip.resetRoi();
			ip.setColor(Color.black);
			int labelX = xPosition+2*xyMargin+colorBarWidth;
			ip.moveTo(labelX, (yPosition+2*xyMargin+fontSize2+xyMargin/2));
            ip.drawString(maxText);
            ip.moveTo(labelX, yPosition + 2*xyMargin + fontSize2 + colorBarHeight+xyMargin/2);
            ip.drawString(minText);

            ip.moveTo(labelX, yPosition + 2*xyMargin + (colorBarHeight+fontSize)/2+xyMargin/2);
            ip.drawString("dB");
			ip.copyBits(colorBar, xPosition+xyMargin+border, yPosition+xyMargin+border+xyMargin/2, Blitter.COPY);
		}

        ip.setColor(Color.red);
		if (!isDrone) {
            ip.moveTo(0, (int) (1* fontSize +  xyMargin * 1));
            String centerInfo = IJ.d2s(centerFrequency,1)+" Hz";
            if (bandwidthThree) centerInfo += " EO "+IJ.d2s(eoValue,2);
            ip.drawString(" "+centerInfo);
            ip.moveTo(0, (int) (2* (1.1*fontSize) +  xyMargin * 1));
            ip.drawString(" "+ IJ.d2s(distance,1)+" m");
            if (showQb) {
				ip.moveTo(0, (int) ((3 * (1.2* fontSize))));
				ip.drawString(" QB " + IJ.d2s(version,3));
			}
		}
        int overlayRow = 0;
		if (currentTime > 0L) {
            double elapsedSeconds = ((currentTime - referenceTime) / 1000.0);
            String elapsedText;
            if (elapsedSeconds < 1.0) elapsedText = IJ.d2s(elapsedSeconds, 3);
			else if (elapsedSeconds < 10.0)
				elapsedText = IJ.d2s(elapsedSeconds, 2);
			else elapsedText = IJ.d2s(elapsedSeconds, 1);
            timeLabel.setText(elapsedText);
            if (showElapsedTime) {
                ip.moveTo(0, height);
                ip.drawString(" " + elapsedText + " s");
                overlayRow++;
            }
            if (showDate) {
                String dateText = dateFormat.format(new Date(currentTime));
                int dateWidth = fontMetrics.stringWidth(dateText);
                ip.moveTo((width - dateWidth) / 2, height);
                ip.drawString(dateText);
            }
        }
		if (logging) {
			ip.moveTo(0, height-(xyMargin+fontSize)*overlayRow);
            if (!showMicLevels) {
                triggered = false;
                ip.drawString(translator.translate("Recording binary data"));
            } else {
                if (triggered) {
                    ip.drawString(translator.translate("Recording triggered binary data"));
                    triggered = false;
                } else
                    ip.drawString(translator.translate("Binary recording trigger armed"));

            }
        }
		int rightRow = 0;
		dBLabel = translator.translate("dB");
		if (useAWeight) dBLabel = translator.translate("dBA");
		else
			dBLabel = translator.translate("dB");
		if (useAWeight) {
			float db = calibrationOffset + logScale*(float)Math.log(1e-99+dbaPower);
			if (db<-99f) db = -99f;
			String dbs = IJ.d2s(db, 1);
			while (dbs.length()<5) dbs = " "+dbs;
			String s = "20 Hz - 20 kHz: " + dbs + " " + dBLabel;
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width-sWidth- xyMargin, fontSize+ xyMargin+fontSize*rightRow++);
            ip.drawString(s);
        }
        if (showMedian) {
            String dbs = IJ.d2s(median,1);
            while (dbs.length() < 5) dbs = " " + dbs;
            String s = "Median: " + dbs + " " + dBLabel;
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width - sWidth - xyMargin, fontSize + xyMargin + fontSize * rightRow++);
            ip.drawString(s);
        }
        // constraintPowers must hold at least one value whenever constraintCount is positive.
        if (showIntegral && constraintCount > 0) {
            String dbs = IJ.d2s(constraintPowers[0],1);
            while (dbs.length() < 5) dbs = " " + dbs;
            String s = "Integral: " + dbs + " " + dBLabel;
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width - sWidth - xyMargin, fontSize + xyMargin + fontSize * rightRow++);
            ip.drawString(s);
        }
        if (showIntegralPercent && constraintCount>0 ) {
			double percent = 100.0 * Math.pow(10.0, ((constraintPowers[0] - median) / 10.0));
			if (percent > 100) percent = 100;
			String dbs = IJ.d2s(percent, 2);
			while (dbs.length()<5) dbs = " "+dbs;
			String s = "Integral: "+dbs+" % ";
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width-sWidth- xyMargin, fontSize+ xyMargin+fontSize*rightRow++);
            ip.drawString(s);
        }
        if (showPeak) {
            String dbs = IJ.d2s(peakValue,1);
            while (dbs.length() < 5) dbs = " " + dbs;
            String s = peakLabel+": " + dbs + " " + dBLabel;
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width - sWidth - xyMargin, fontSize + xyMargin + fontSize * rightRow++);
            ip.drawString(s);
        }
        if (showMicOaspl) {

			float db = calibrationOffset + logScale*(float) Math.log(1e-99+oasplPower);
			if (db<-99f) db = -99f;
			String dbs = IJ.d2s(db,0);
			int unit = 4;
			int indicatorHeight = unit * 13;
			int indicatorLeft = width - unit*4-3* xyMargin -1;

			int indicatorTop = yPosition - indicatorHeight - xyMargin- 1-1*fontSize;
			String s="OASPL";
			int sWidth = fontMetrics.stringWidth(s);
			ip.moveTo(width-sWidth-xyMargin, indicatorTop);
			ip.drawString(s);
			indicatorTop = (int)(indicatorTop+fontSize);

			s = dbs+" "+translator.translate("dB");
			sWidth = fontMetrics.stringWidth(s);
			ip.moveTo(width-sWidth-xyMargin, indicatorTop);
			ip.drawString(s);

			// draw black housing
			ip.setColor(Color.black);
			ip.fill(new Roi(indicatorLeft+unit, indicatorTop, 3*unit, 1*unit));
			ip.fill(new Roi(indicatorLeft+unit, indicatorTop+12*unit, 3*unit, 1*unit));
			ip.fill(new Roi(indicatorLeft, indicatorTop+unit, 5*unit, 11*unit));
			ip.fillOval(indicatorLeft, indicatorTop, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft+3*unit, indicatorTop, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft, indicatorTop+11*unit, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft+3*unit, indicatorTop+11*unit, 2*unit, 2*unit);
			if (db>102f) {
				ip.setColor(Color.red);
				ip.fillOval(indicatorLeft + unit, indicatorTop + 1 * unit, 3 * unit, 3 * unit);
			} else if (db>96) {
				ip.setColor(amber);
				ip.fillOval(indicatorLeft + unit, indicatorTop + 5 * unit, 3 * unit, 3 * unit);
			} else {
				ip.setColor(Color.green);
				ip.fillOval(indicatorLeft + unit, indicatorTop + 9 * unit, 3 * unit, 3 * unit);
			}
		}
		if (isStoplight && !hideIndicator) {
			int unit = 10;
			int indicatorHeight = unit*13;
			int indicatorLeft = width - unit*4-3*xyMargin-1;
			int indicatorTop = yPosition - indicatorHeight - xyMargin - 1;
			// draw black housing
			ip.setColor(Color.black);
			ip.fill(new Roi(indicatorLeft+unit, indicatorTop, 3*unit, 1*unit));
			ip.fill(new Roi(indicatorLeft+unit, indicatorTop+12*unit, 3*unit, 1*unit));
			ip.fill(new Roi(indicatorLeft, indicatorTop+unit, 5*unit, 11*unit));
			ip.fillOval(indicatorLeft, indicatorTop, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft+3*unit, indicatorTop, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft, indicatorTop+11*unit, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft+3*unit, indicatorTop+11*unit, 2*unit, 2*unit);
			if (indicatorLevel==0) {
				ip.setColor(Color.red);
				ip.fillOval(indicatorLeft+unit, indicatorTop+1*unit, 3*unit, 3*unit);
			}
			if (indicatorLevel==1) {
				ip.setColor(amber);
				ip.fillOval(indicatorLeft+unit, indicatorTop+5*unit, 3*unit, 3*unit);
			}
			if (indicatorLevel==2) {
				ip.setColor(Color.green);
				ip.fillOval(indicatorLeft+unit, indicatorTop+9*unit, 3*unit, 3*unit);
			}
		}
	}
	
	private ImageProcessor createColorBar(IndexColorModel m, int fontSize, int border, Color color) {
		int barWidth = fontSize/2;
		int barHeight = 128*fontSize/24;
		int width = barWidth + 2*border;
		int height = barHeight + 2*border;
		ImageProcessor ip = new ColorProcessor(width, height);
		int mapSize = m.getMapSize();
		byte[] rr = new byte[mapSize];
		byte[] gg = new byte[mapSize];
		byte[] bb = new byte[mapSize];
		m.getReds(rr);
		m.getGreens(gg);
		m.getBlues(bb);
		ip.setLineWidth(1);
		for (int i=0; i<barHeight; i++) {
			int index = (int)Math.round((double)i*mapSize/barHeight);
			if (index<0) index = 0;
			ip.setColor(new Color(rr[index]&255,gg[index]&255,bb[index]&255));
			int y=height-border-i-1;
			ip.moveTo(border, y);
			ip.lineTo(barWidth+border, y);
		}
		ip.setColor(color);
		ip.setLineWidth(border);
		ip.moveTo(border/2, border/2);
		ip.lineTo(width-border/2, border/2);
		ip.lineTo(width-border/2, height-border/2);
		ip.lineTo(border/2, height-border/2);
		ip.lineTo(border/2, border/2);
		return ip;
	}

	void multiply(float[] x1, float[] x2) {        // element-wise multiplication, in place into x1
		int n = x1.length;
		for (int j=0; j<n; j++) {
			x1[j] *= x2[j];
		}
	}
	
	static void fastFourierTransform(float[] x, int offset, int n, float[] s, float[] c) {
		int m = highestBit(n);
		bitReversePermute(x, offset, m, n);

		int i1, i2, i3, i4, il, il2;
		float x1r,x1i,x2r,x2i;
		int level, dilation, j;
		
		//  radix 4 butterflies without mult
		i2 = 2;
		int nby4 = n/4;
		for (j=0; j<nby4; j++) {
			i1 = j*4;
			i2 = i1+1;
			i3 = i2+1;
			i4 = i3+1;
			x1r = x[offset+i1]+x[offset+i2];
			x1i = x[offset+i1]-x[offset+i2];
			x2r = x[offset+i3]+x[offset+i4];
			x2i = x[offset+i3]-x[offset+i4];
			x[offset+i1] = x1r+x2r;
			x[offset+i2] = x1i+x2i;  
			x[offset+i3] = x1r-x2r;
			x[offset+i4] = x1i-x2i;
		}

		//  more levels, using table lookups for values of cosine and sine

		if (m>2) {
			level = 4;
			dilation = 2;
			j = nby4/2;							
			for (int q=2; q<m; q++) {
				for (int p=0; p<j; p++) {		// p index the twiddle factors for level
					i1 = p*(level*2);
					i2 = i1+level;
					i3 = i1+(level/2);
					i4 = i3+level;
					x2r = x[offset+i1];
					x[offset+i1]= x2r+x[offset+i2];
					x[offset+i2]= x2r-x[offset+i2];
					x2r = x[offset+i3];
					x[offset+i3]= x2r+x[offset+i4];
					x[offset+i4]= x2r-x[offset+i4];
					for (int q2=1; q2<dilation; q2++) {
						int q3 = level - q2;
						int tq2 = q2*j;        // twiddles index
						il = q2+i1;
						il2 = q3+i1;
						x1r = x[offset+il+level]*c[tq2] + x[offset+il2+level]*s[tq2];
						x1i = x[offset+il2+level]*c[tq2] - x[offset+il+level]*s[tq2];
						x[offset+il+level] = x[offset+il] - x1r;
						x[offset+il] = x[offset+il] + x1r;	
						x[offset+il2+level] = x[offset+il2] + x1i;
						x[offset+il2] = x[offset+il2] - x1i;
					}
				}
				j /= 2;
				level *=2;
				dilation *= 2;
			}
		}
	}
	
	static int highestBit(int x) {
		int p = 15;
		while(!testBit(x, p)) p--;
		return p;
	}

	static boolean testBit (int bits, int b) {
		return (bits & 1<<b) != 0;
	}
	
	static void bitReversePermute(float[] x, int offset, int m, int n) {
		float[] temp = new float[n];
		for(int i=0; i<n; i++)  
			temp[i] = x[offset+reverseBits(i, m)];
		for(int i=0; i<n; i++)  
			x[offset+i] = temp[i];
	}

	// Playback reached the end of the input file: stop as the Stop button does.
	void handleEndOfFile() {
		eof = true;
		endCapture();
	}

	// The overlay starts out drawn, so the display shows its labels before the first frame.
	void initAnnotations() {
		drawOverlay();
	}

	// The band and bin of the starting frequency, before the first frame is processed.
	void initBeamform() {
		updateFrequency();
	}

	// Capture goes on as the Start button starts it, after resumeReplay held it back.
	void restartCapture() {
		resume();
	}

	// The save button: the first press starts recording the display frames and the audio made for
	// them, the second stops and saves them as saveChoice says.
	void toggleRecording() {
		if (!audioRecording) {
			recordedImage = null;
			audioWritePos = 0;
			offlineSaveFrame = offlineMode;
			audioRecording = true;
			saveButton.setLabel(translator.translate("Stop saving"));
		} else {
			audioRecording = false;
			offlineSaveFrame = false;
			saveButton.setLabel(translator.translate("Save") + (saveChoice == 0 || saveChoice == 2 ? " .mp4" : " .tif"));
			saveVideo();
		}
	}

	// Adds the display to the recorded frames: in playback at the end of each line, live as the
	// Solver draws it.
	void recordFrame() {
		ImageProcessor ip = displayImage.getProcessor().duplicate();
		if (recordedImage == null) {
			ImageStack stack = new ImageStack(width, height);
			stack.addSlice(ip);
			recordedImage = new ImagePlus(translator.translate("Display"), stack);
		} else
			recordedImage.getStack().addSlice(ip);
	}

	// processFrame has just set needsRedraw: playback waits until the Solver has drawn this line.
	private void waitForDisplay() {
		while (needsRedraw && processing && model != null && model.running)
			try {Thread.sleep(1);} catch (InterruptedException e) {}
	}

	// Adds this line's display to the recorded frames that saveVideo writes.
	void saveOfflineFrame() {
		waitForDisplay();
		synchronized (this) {
			if (offlineSaveFrame) recordFrame();
		}
	}

	// Saves this line's display as its own image in the log directory, named for its time.
	void saveOfflineImage() {
		waitForDisplay();
		synchronized (this) {
			new FileSaver(displayImage).saveAsPng(Paths.get(directory, fileDateFormat.format(currentTime) + "-" + IJ.pad((int) (currentTime % 1000), 3) + ".png").toString());
		}
	}

	public static void main(String[] args) {
		new BeamformingApp().run();
	}
}
