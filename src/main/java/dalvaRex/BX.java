package dalvaRex;
import Jampack.Z;
import Jampack.Zmat;

import com.sig.ccm.CcmAccess;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.ProgressBar;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.KeyListener;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Vector;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Holds the state shared by the threads in acquisitionThread and displayThread and by the Swing
 * and AWT controls, and receives key events as a KeyListener. Fields touched from more than one
 * thread are volatile, so a write by one thread is seen by the others without locking.
 */
public class BX implements KeyListener {
  double version = 5.005;
  String buildDate = "May 16 2019";

  // Configuration
  double dataVersion = 0.0;
  AcquisitionSource acquisitionThread = null;  
  DisplayThread displayThread       = null;
  Solver model    = null;

  Java2DFrameConverter frameConverter = null;

  boolean debugEnabled = false;
  TextWindow logWindow = null;

  volatile boolean closing = false;
  volatile boolean updatePending2 = false;

  volatile int  replayFrames = 0;
  volatile boolean  frequencyDirty = true;
  volatile boolean  phaseDirty = true;

  volatile boolean  running = false;
  volatile boolean recording = false;
  /**
   * Volatile makes each single read and write visible. An increment is a separate read and write,
   * though, so two threads updating this counter at once need a lock to avoid losing counts.
   */
  volatile int     frameCounter;
  volatile double  blockPeriodMs;
  volatile boolean eof = false;
  volatile String  serialNumber = "serial";
  ImageCanvas      displayCanvas = null;
  PropertyStore  dataStore;
  DataInputStream  inputStream = null;
  boolean  fileOpened = false;
  int licenseKeyWidth = 6;
  PropertyStore   settings;
  String userHome = null;
  String prefsFilePath = null;
  CcmAccess ccmAccess = null;

  // Frame reader
  FrameReader       frameReader = null;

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
  volatile boolean cameraWarmedUp = false;

  /**
   * Twelve names, so an index into this array runs 0 to 11.
   */
  final static String[] lutNames = {"Red Hot", "Rainbow","Fire", "Grays", "Ice", "Spectrum", "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow"};
  volatile int lutChoice = 0;
  volatile int saveChoice = 0;
  volatile int layoutMode = 0;

  boolean flipped = false;

  FloatControl gainControl = null;
  BooleanControl muteControl = null;

  // Color image construction
  int cameraPixels[] = null;
  int displayPixels[] = null;
  double pixelCoordinates[][] = null;
  int beamformPixels[] = null;
  boolean pixelMask[] = null;
  double frameTimes[] = null;
  volatile int roiCount = 0;
  volatile int roiIndex = 0;
  int maxRoiCount = 10;
  volatile boolean mapReady     = false;
  volatile boolean useProjection = false;
  volatile boolean refined       = false;
  /**
   * Jampack complex matrices. Each stays null until assigned, so a method call on one before then
   * throws NullPointerException.
   */
  Zmat projectionRight = null;
  Zmat projectionLeft = null;
  Zmat steeringMatrix = null;
  
  float calibrationOffset = -21.5f;
  // File names
  String arrayFilePath        = "C:\\Arrays\\array.txt";
  String logoFilePath         = "C:\\Arrays\\vendorLogoTiny.tif";
  String inputFilePath        = "C:\\Arrays\\dataFile.bin";

  // Color display overlay combining images
  float overlayAlpha = 0.3f;
  boolean blendMode = true;

  ImagePlus cameraImage = null;
  ImagePlus beamformImage = null;
  ImagePlus bf32Image = null;
  ImagePlus annotationImage = null;
  ImagePlus displayImage = null;
  ImagePlus canvasImage = null;
  ImageCanvas canvas;
  ImageWindow imageWindow;
  ImageProcessor displayProcessor = null;
  ImagePlus amplitudeImage = null;
  ImageProcessor displayProcessor2 = null;
  float[] logImage = null;

  // Plot margins
  int leftMargin;
  int rightMargin;
  int originY;
  int bottomMargin;

  // Frame information
  int     offsetCount = 0;
  volatile int   frameIndex = 0;
  volatile boolean needsRedraw = true;

  volatile int   roiX = 0;
  volatile int   roiY = 0;
  volatile int   roiHeight = 0;
  volatile int   roiWidth = 0;
  volatile boolean roiChanged = false;

  volatile boolean firstPass = false;
  volatile boolean hasPower = false;

  // Interface
  JCheckBox  loopCheckBox;
  JCheckBox  invertCheckBox;
  JCheckBox   filterCheckBox;
  JCheckBox   checkBox;
  JCheckBox gridCheckBox;
  JCheckBox peakCheckBox;
  Scrollbar positionScrollbar;
  Scrollbar gainScrollbar;
  
  JCheckBox   playbackCheckBox;
  boolean suppressLog = false;
  boolean logging = false;
  DataOutputStream dataOut = null;
  DataOutputStream secondOutputStream = null;
  
  /**
   * DataInputStream and DataOutputStream always read and write multi-byte values in big-endian
   * order. Data stored low byte first must be reordered by hand around those calls.
   */
  boolean intelByteOrder;

  JButton startButton;
  JButton         saveButton;
  JButton          logButton;
  JButton         stopButton;
  JButton        resetButton;
  JButton button;

  volatile boolean processing = false;
  volatile boolean showQb = true;
  volatile float pulseRate = 1000.0f;
  volatile long lastTickMillis = 0;
  volatile long lastSampleTime = 0;
  volatile long lastRefreshTime = 0;
  volatile double scaleFactor = 1.0;
  volatile boolean keepFirstWeights = false;
  volatile boolean bandwidthThree = false;          
  volatile boolean setupComplete = false;
  volatile boolean stopped = false;

  // Output image size variables
  int width = 640;
  int height = 480;
  int fullWidth = 1280;
  int fullHeight = 960;
  volatile long startTimeMillis;
  int blurLevel = 1;
  int binWidth2 = 320;
  int binHeight = 240;
  /**
   * Computed only once, when the object is built, from the two values just above: 320 × 240 =
   * 76,800. Assigning binWidth2 or binHeight later leaves this count unchanged, so it has to be
   * recomputed by hand.
   */
  int pixelCount = binWidth2 * binHeight;
  volatile boolean outputReady = false;
  double[][] catalogVectors;
  int quadCount;
  float[] cornerX = null;
  float[] cornerY = null;

  double[][] dataMatrix = null;
  boolean[] activeMask = null;
  double[] diagonalScale = null;

  Diffraction diffraction = null;

  ImageProcessor imageProcessor = null;
  ImageStack frameStack = null; 
  ImagePlus peakImage = null;
  int sampleRate = 0;
  int transformLength;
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
  int columnCount;
  int blocksPerRing;
  int[] frameBuffer = null;
  boolean sampleReady;
  float[][] spectrogram = null;
  int audioSampleRate;
  int[] lookupTable = null;

  volatile boolean hasRoi = false;
  volatile double  lensX = 0.0;
  volatile double  lensY = 0.0;
  volatile double  lensZ = 100.0;
  /**
   * As a float, 100,000,000 is exact, but whole numbers are only all exact up to 16,777,216.
   * Between 67,108,864 and 134,217,728 neighboring floats are 8 apart, so a count compared against
   * this limit is rounded first.
   */
  volatile float   frameLimit = 100000000f;

  double audioSeconds;
  float[] waveformData = null;
  int audioBufferSize;
  volatile int sourceIndex;
  double framesPerSecond;
  double maxSpectFreq;
  int bytesPerSample;
  int bufferBytes;
  int inputBufferBytes;
  int bufferSize;
  byte[] buffer;

  // File input and playback vars
  long startTicks = 0;
  long referenceTime = 0;
  volatile boolean hasLast = false;
  volatile boolean ringFilled  = false;
  /**
   * Starts at -99, the same value as noValue.
   */
  volatile double peakValue = -99d;
  volatile boolean newFormat = false;
  double inputSkipSeconds;
  double currentAngle;
  volatile float frequencyScale;
  volatile int mirrorMode = 0;
  volatile double magDisplay = 1;
  volatile double magSpectrogram = 1;

  /**
   * In kilohertz, so 25 means 25,000 Hz.
   */
  volatile double maxSpectFreqkHz = 25;
  volatile double magDialog = 2;

  volatile double smoothing = 0.2d;
  volatile double sweepLowHz  = 1000.0;
  /**
   * 10e3 means 10 × 10³, that is 10,000 Hz, ten times the 1,000 Hz lower edge.
   */
  volatile double sweepHighHz = 10e3;

  volatile boolean plotSingle   = true;
  volatile boolean plotPeak     = true;
  volatile boolean plotIntegral = true;
  volatile boolean plotMedian   = true;

  volatile int numTimeFrames = 1;
  volatile boolean needsRebuild = true;

  double exponent = -1;

  Font dialogFont = null;
  Font monoFontSmall = null; 

  // Canvas dimensions
  volatile double displayWidth;
  volatile double displayHeight;
  volatile double overlayX;
  volatile double overlayY;

  volatile double spectrogramWidth;
  volatile double spectrogramHeightPx;

  AudioInputStream audioInputStream = null;
  SourceDataLine sourceDataLine = null;
  byte[] audioBytes = null;
  float[] audioFloats = null;
  int audioHalfLength;

  int[] angleTable = { 20,  25,  30, 35,
                       23,  28,  33, 38,
                        0,  5,  10,  15,
                        3,  8,  13,  18,
                       21,  26,  31,  36};
    
  float[][] frameMatrix = null;
  Zmat sourceZmat   = null;
  
  float[] frameValues;
  float[]  frameAverages;
  float[][] spectrumFrames;
  
  boolean checkLevels = true;
  int freqCount;
  int rowCount;
  /**
   * ln 10 ≈ 2.3026, so dbScale below is about 4.343. A power ratio of 100 has a natural log of
   * about 4.605, which scales to 20 dB.
   */
  double logTen = Math.log(10);
  // Factor converting a natural log of power to decibels
  float dbScale = (float)(10/logTen);
  volatile double decayTime = 0.0;
  volatile double panCamDeg = 0.0;
  volatile double phaseOffset = 0.0;
  volatile double fovDeg = 2.0;
  volatile double magImage = 1.0;
  volatile double bias = 0.0;
  volatile boolean circularView = false;
  volatile int cameraChoice = 0;
  volatile boolean enableFilter = true;
  volatile double cutoffA = 25.0;
  volatile double cutoffB = 0.0;
  volatile double machY = 0.0;
  volatile double machZ = 0.0;

  int delayIndex = 0;
  volatile double savedTimeOffset = 0.0;
  volatile double savedPhaseOffset = 0.0;
  volatile double savedScaleX = 2.0;
  volatile double savedScaleY = 1.0;
  volatile double savedBias = 0.0;
  volatile boolean savedInvert = false;
  volatile int savedFilterType = 0;
  volatile boolean savedEnableFilter = true;
  volatile double savedCutoffA = 25.0;
  volatile double savedCutoffB = 0.0;
  volatile double savedThresholdA = 0.0;
  volatile double savedThresholdB = 0.0;

  volatile int sloMo = 1;
  volatile float offsetK = 0.0f;
  /**
   * Evaluated once at construction while offsetK is still 0, giving 1.0. Java does not re-evaluate
   * field initializers, so a later change to offsetK needs a matching assignment here.
   */
  volatile float invertedOffset = 1f - offsetK;
  volatile int nullIndex = 30;
  volatile double centerFrequency = 4000.0;

  volatile double eoValue = 1.0;
  volatile int sweepCount = 1;

  // General settings
  volatile double maxLevel = 100.0;
  volatile double minLevel = 40.0;
  volatile double dbFloor = 0.0;
  volatile boolean showResults = true;
  volatile boolean showDate = true;
  volatile boolean showElapsedTime = true;
  volatile boolean hasMinimum = true;
  volatile boolean showIntegral = true;
  volatile boolean showMedian = true;
  volatile boolean showIntegralPercent = true;
  volatile boolean useAWeight = false;
  volatile boolean ready = false;
  volatile boolean waitForBF = false;
  volatile boolean autoScale = true;
  volatile boolean hideIndicator = false;
  volatile boolean showLabels = false;
  volatile boolean roisFromManager = false;
  volatile boolean holdDisplay = false;
  volatile boolean showScale = true;
  volatile int selectionIndex = 0;
  volatile int nFramesTrigger = 10;
  volatile int frameOffset = 2;
  volatile float timeWindow = 1000.0f;
  volatile int cutoffBin = 1;
  volatile float triggerLevel = -100.0f;
  volatile boolean showMicLevels = false;
  volatile boolean showOaspl = false;
  volatile boolean showMicOaspl = false;
  
  volatile boolean fileReady = false;
  int elementCount;
  FrameGrabber frameGrabber = null;
  volatile double dbOffset = 0f;
  /**
   * The default range from -10 to 20 spans 30 dB. Float literals such as -10f widen to exactly
   * -10.0 as a double.
   */
  volatile double dbMin = -10f;
  /**
   * An IndexColorModel built for 8-bit pixels holds at most 256 entries.
   */
  IndexColorModel colorModel = null;
  ImagePlus heatmapImage = null;
  ImagePlus dialogImage = null;
  volatile double dbMax = 20f;
  volatile boolean triggerArmed = false;
  double gammaValue = 1.0;
  int plotWidth = 400;
  int colorCount = 256;
  volatile double displayMax = 0;
  volatile double displayMin = 0;

  volatile double sigmaValue = 3;

  int sampleCount;
  int bandEdges[] = new int[2];
  int binRange[] = new int[2];
  volatile double binWidth = 1d;

  Plot plot = null;
  PlotWindow plotWindow = null;
  ImageCanvas frameCanvas;
  float[] spectrumReal = null;
  float[] spectrumImag = null;
  float[] spectrumPower = null;
  float[] spectrumDb = null;
  float[] freqs = null;
  float[] engineOrders = null;
  float[] spectrumNormalized = null;
  float[] hannWindow = null;
  float[][] magnitudesA = null;
  float[][] magnitudesB = null;
  float[][] magnitudesC = null;
  float[][] magnitudesD = null;
  float[][] magnitudesE = null;
  float[][] magnitudesF = null;

  float[] rowPowers = null;
  float[] colPowers = null;
  float[] sinTable = null;
  float[] cosTable = null;
  float[] sampleBuffer = null;
  float[][] ringSpectra = null;
  SpectrumAnalyzer spectrumAnalyzer = null;
  float[] pressureVector = null;
  double[][] weightMatrix = null;
  float peakFrequency;
  boolean hasSpectrum = false;
  boolean hasWeights = false;
  Zmat correlationMatrix = null;
  Zmat covarianceMatrix = null;
  Zmat eigenVectors = null;
  Zmat inverseMatrix = null;
  Zmat residualMatrix = null;
  Zmat dataMatrix2 = null;
  Zmat outputMatrix = null;
  Zmat[] constraints = null;
  double[] eigenValues = null;
  double[] delayVector = null;
  double[] phaseVector = null;
  double[] amplitudeVector = null;
  double[] pressureVector2 = null;
  double[] sumVector = null;
  double[] tempVector = null;
  double[] scaleVector = null;
  float[] floatVector = null;
  volatile int     lowIndex = 0;
  volatile int     lastRoiCount = 0;
  volatile boolean roiCountChanged = false;

  Zmat rightMatrix = null;
  int     startIndex = 0;
  int bandCount = 4;
  float oasplPower = 0f;
  float dbaPower = 0f;
  Z zeroComplex = null;
  Z oneComplex  = null;
  Zmat[] matrixArray;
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
  double[] median = null;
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
  volatile JCheckBox checkbox;
  
  float noValue = -99.0f;
  GaussianBlur blurFilter = null;
  RankFilters rankFilter = null;
  volatile TextField widthField;
  volatile TextField heightField;
  volatile TextField decayField;
  volatile JComboBox comboBox;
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
  PeakListWindow peakListWindow = null;

  /**
   * A SimpleDateFormat keeps working state inside the instance while it parses or formats. One
   * instance must not be used by two threads at the same time.
   */
  SimpleDateFormat dateFormat = null;
  SimpleDateFormat dateFormat2 = null;
  /**
   * Five entries, so an index into this array runs 0 to 4. The four names other than "None" pair
   * with the isStoplight, isSeparateImages, isFdbf and isDrone flags below.
   */
  private static final String[]  specialFunctions = {"None", "Stoplight", "SeparateImages", "FDBF", "Drone"};
  boolean isStoplight = false;
  boolean isDrone = false;
  boolean isSeparateImages = false;
  boolean isFdbf = false;
  /**
   * Index 0 is "None" in specialFunctions. That agrees with specialFunction and with all four
   * flags above starting false, so the index, the string and the flags should change together.
   */
  int specialFunctionIndex = 0;
  String specialFunction = "None";   
  volatile double highLevel = 100;
  volatile double greenThreshold = 0;  
  volatile int indicatorLevel = 0;
  Color amber = new Color(252, 209, 22);

  String  colorNames[] = {"Red", "Yellow", "Green"};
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

  /**
   * Raw Vectors hold plain Objects, so each element needs a cast to its real type when read.
   */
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
  volatile int plotX;
  volatile int plotY;
  volatile int roiLeft;
  volatile int roiTop;
  volatile int roiRight;
  volatile int roiBottom;
  volatile int cursorX;
  volatile int cursorY;
  volatile int labelX;
  volatile int labelY;
  volatile int barX;
  volatile int barY;
  volatile int markerX;
  volatile int markerY;
  volatile int windowX;
  volatile int windowY;
  volatile int peakWindowWidth;
  volatile int peakWindowHeight;
  volatile int scaleX;
  volatile int scaleY;
  volatile int shiftX;
  volatile int shiftY;
  volatile int insetX;
  volatile int insetY;
  volatile int extraX;
  volatile int extraY;
  volatile int padX;
  volatile int padY;
  volatile int trimX;
  volatile int trimY;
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
  BackgroundTask backgroundTask = null;
  int frameChoice = 0;
}
