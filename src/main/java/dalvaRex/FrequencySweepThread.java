package dalvaRex;

import ij.IJ;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.Roi;

import java.awt.Color;

////////////////////////////////////////////////////////////////////////////////
// class FrequencySweepThread
// steps through frequencies and plots the resulting spectra
////////////////////////////////////////////////////////////////////////////////
class FrequencySweepThread extends Thread {
////////////////////////////////////////////////////////////////////////////////

final BeamformingApp owner;

/**
 * Log modes map index 1000 to 1 kHz, so frequencies below 1 kHz still get positive indices; at 12
 * steps per octave 500 Hz is index 988.
 */
int kiloHertzIndex = 1000;        // index of the 1 kHz band
/**
 * 12 is kept for mode 1; run sets 3 for mode 2 and 0 for modes 0 and 3, where the linear mapping
 * is used and this value is never read.
 */
double stepsPerOctave = 12.0;  // frequency steps per octave

Plot plot = null;

int roiCount;              // set to number of regions of interest
/**
 * Captured when the thread is constructed, not when run starts; run restores it at the end.
 */
boolean previousShowResults;  // used to temporarily disable showing results

////////////////////////////////////////////////////////////////////////////////
// FrequencySweepThread                          public class FrequencySweepThread 
////////////////////////////////////////////////////////////////////////////////
FrequencySweepThread(BeamformingApp own) {
  super();
  owner = own;  // store reference to BeamformingApp
  previousShowResults = owner.showResults; // save this state
}


////////////////////////////////////////////////////////////////////////////////
// run
// processes each frequency band in turn and updates the results for each
// frequency, with linear or logarithmic frequency steps
////////////////////////////////////////////////////////////////////////////////
@Override
public void run() {

  float fArray[] = null;
  float peakArray[] = null;
  float roiArray[][] = null;
  float micArray[] = null;
  float integralArray[] = null;
  float medianArray[] = null;


  // Must be set before the index conversions below, which read it.
  if ( owner.bandwidthChoice == 2 ) stepsPerOctave = 3.0;
  if ( owner.bandwidthChoice == 0 || owner.bandwidthChoice == 3 ) stepsPerOctave = 0.0;

  // minimum is limited by the frequency resolution
  if (owner.sweepLowHz < 1.0*owner.sampleRate/owner.transformLength) owner.sweepLowHz=1.0*owner.sampleRate/owner.transformLength; 
  if (owner.sweepHighHz < owner.sweepLowHz) owner.sweepHighHz=owner.sweepLowHz; // maximum = minimum if smaller

  // now calculate indices corresponding to bandpass limits
  int loi = (int)(frequencyToIndex(owner.sweepLowHz)+0.5); // lower index limit
  int hii = (int)(frequencyToIndex(owner.sweepHighHz)+0.5); // higher index limit
  int nf = hii-loi+1; // number of frequency bands in our list

  // ROI regions of interest for printing to graph
  Roi roiList[] = owner.getRois();

  // check that we've got ROIs to process; to avoid null pointer exceptions.
  roiCount = owner.roiCount;
  // The count is trimmed to the ROI manager's list and set to zero when ROIs are off, so later
  // loops never index past the available ROIs.
  if (owner.monitor!=null) {
    Roi[] managerRois = owner.monitor.getRoisAsArray();
    if (managerRois==null) roiCount = 0;      
    else if (managerRois.length<roiCount) roiCount=managerRois.length;
  }
  if (!owner.hideIndicator) roiCount = 0;

  if (nf > 0) {
    fArray = new float[nf];
    peakArray = new float[nf];
    micArray = new float[nf];
    integralArray = new float[nf];
    medianArray = new float[nf];
    // roi array is not even built if the roi graph is turned off
    if (owner.hideIndicator && roiCount > 0) roiArray = new float[roiCount][nf];
  }

  int fi; // counts the stored frequency steps     

  owner.sweepRunning = true;
  owner.sweepButton.setLabel(owner.translator.translate("Stop FS"));


  String legendLabel = "";  // empty initialization of Legend Label

  int startingFrame = owner.positionScrollbar.getValue(); // first frame

  for (int i=0; i<owner.numTimeFrames; i++) {  // loop for number of times to repeat
    fi=0;
    int frameNum = (startingFrame+i)%owner.columnCount; // current frame

    // loop over all frequencies in the band
    for (int fscount=loi; fscount<=hii; fscount++) {

      // calling frequency in Hertz, getting ready to process
      owner.centerFrequency = indexToFrequency((double)(fscount));       
      // Engine order is frequency over rotation rate in Hz; 100 Hz at 3000 rpm (50 Hz) is order 2.
      owner.eoValue=owner.centerFrequency/(owner.pulseRate/60.0f);

      // process the frame at this frequency
      owner.sweepStepDone = false;
      owner.seekFrame(frameNum, true);

      // write status to label in the frame
      if (owner.statusLabel != null) owner.statusLabel.setText("Processing frequency "
          +(fi+1)+"/"+nf+":   "+IJ.d2s(owner.centerFrequency/1000.0, 3)+" kHz Frame "+(i+1)+"/"+owner.numTimeFrames);

      // The frame processing sets sweepStepDone and notifies owner.sweepButton when it is done, which
      // may be before this thread gets here; an interrupt is ignored and the current levels are
      // stored.
      synchronized(owner.sweepButton) {     // enter the synchronized section 
        try {
          while (!owner.sweepStepDone) owner.sweepButton.wait();        // wait until the frame is processed          
        } catch (InterruptedException e) {          
        }
      }

      if (nf>0) { // write data to temporary storage array to be used in plot
        fArray[fi] = (float)owner.centerFrequency;
        peakArray[fi] = (float)owner.peakValue;
        micArray[fi] = owner.referencePower;
        // The integral curve reads integratedLevels[0], the same slot ROI 0 uses below.
        integralArray[fi] = (float)owner.constraintPowers[0];
        medianArray[fi] = (float)owner.median;

        // ROI info too, but check bounds first
        if (owner.hideIndicator && roiCount>0 && roiList != null) {
          for (int r=0; r<roiCount; r++) {
            roiArray[r][fi] = (float)owner.constraintPowers[r];  

            // get rid of lower edges 
            if (roiArray[r][fi] < -99.0f) roiArray[r][fi] = -99.0f;  
          }
        }

        // increment fi on valid iteration
        fi+=1;
      }

      // break for loop when stop is requested
      if (owner.stopRequested) break;       

    }

    // use the possibly shortened count of stored bands
    nf=fi;


    // set boolean flag based on whats enabled for posting results
    boolean writePlot = false;
    // The microphone curve always qualifies, ROI curves only when ROIs exist, and peak, integral
    // and median only outside ROI mode.
    writePlot = owner.plotSingle | (owner.hideIndicator 
        &&(roiList != null && roiCount > 0) );
    if (!owner.hideIndicator) writePlot |= (owner.plotPeak|owner.plotIntegral|owner.plotMedian);

    // write out as plots if there's something to write plots for 
    if (nf>1 && writePlot) {

      if (owner.hideIndicator) { // plots regions of interest

        // set legend label based on whats enabled for posting results
        legendLabel = "";
        if (owner.plotMedian) {
          legendLabel += "Array Median";

        }

        // make some arrays for passing into PLOT function
        float[] p_fArray = new float[nf]; 
        float[] rpmfArray = new float[nf];

        float[] p_micArray = new float[nf];
        float[] p_integralArray = new float[nf];
        float[] p_medianArray = new float[nf];

        for (int j=0; j<nf; j++) {
          p_fArray[j] = fArray[j];
          rpmfArray[j] = p_fArray[j]/(owner.pulseRate/60.0f);  

          p_micArray[j] = micArray[j];
          p_integralArray[j] = integralArray[j];
          p_medianArray[j] = medianArray[j];
        }

        String yLabel = owner.translator.translate("Integrated dB");
        if (owner.useAWeight) yLabel=owner.translator.translate("dB")+"A";
        

        // BUILD THE PLOT
        String spectrumTitle = "ROI Spectrum";
        if (owner.numTimeFrames > 1) spectrumTitle = spectrumTitle+" "+(i+1)+"/"+owner.numTimeFrames;
        if (owner.bandwidthThree) { 
          plot = new Plot(spectrumTitle, owner.translator.translate("Engine Order"), yLabel);          
          plot.setFont(owner.dialogFont);
        } else {
          plot = new Plot(spectrumTitle, owner.translator.translate("Frequency, Hz"), yLabel);
          plot.setFont(owner.dialogFont);

        }
        plot.setColor(Color.black);
        if (owner.plotMedian) {
          if (owner.bandwidthThree) plot.addPoints(rpmfArray, p_medianArray, PlotWindow.LINE);
          else plot.addPoints(p_fArray, p_medianArray, PlotWindow.LINE);
        }

        // roiList comes from getRois and may hold fewer entries than roiCount, which was trimmed
        // against the ROI manager.
        if (roiCount>0 && roiList != null && roiList.length >= roiCount) {
          float[][] p_roiArray = new float[roiCount][nf];  // arrays passed into plot function 
          for (int ri=0; ri<roiCount; ri++) {
            for (int rj=0; rj<nf; rj++) p_roiArray[ri][rj] = roiArray[ri][rj];  

            String legend = null;
            if (owner.monitor!=null && owner.monitor.hasNames()) {
              legend = owner.monitor.getName(ri);
            }
            if (legend == null) legend = "roi_"+(ri+1);
            if (!legendLabel.equals("")) legendLabel+="\n";                          
            legendLabel += legend;

            if (roiList[ri].getStrokeColor() != null) plot.setColor(roiList[ri].getStrokeColor());
            else plot.setColor(Color.black);

            if (owner.bandwidthThree) plot.addPoints(rpmfArray, p_roiArray[ri], PlotWindow.LINE);
            else plot.addPoints(p_fArray, p_roiArray[ri], PlotWindow.LINE);
          }
          plot.setColor(Color.black);    

          if (owner.bandwidthChoice == 1 || owner.bandwidthChoice == 2) plot.setLogScaleX();  
        }
      } else { // plots the beamformed results

        // set legend label based on whats enabled for posting results
        legendLabel = "";
        // now make some arrays for passing into PLOT function
        float[] p_fArray = new float[nf]; 
        float[] rpmfArray = new float[nf];
        float[] p_peakArray = new float[nf];
        float[] p_micArray = new float[nf];
        float[] p_integralArray = new float[nf];
        float[] p_medianArray = new float[nf];
        for (int j=0; j<nf; j++) {
          p_fArray[j] = fArray[j];
          rpmfArray[j] = p_fArray[j]/(owner.pulseRate/60.0f);  
          p_peakArray[j] = peakArray[j];
          p_micArray[j] = micArray[j];
          p_integralArray[j] = integralArray[j];
          p_medianArray[j] = medianArray[j];
        }

        // add proper marker text to legend label list

        if (owner.plotSingle) legendLabel = "Microphone "+(owner.micIndex+1);
        if (owner.plotPeak) { 
          if (!legendLabel.equals("")) legendLabel+="\n";
          legendLabel += "Beamforming Peak";
        }
        if (owner.plotIntegral) { 
          if (!legendLabel.equals("")) legendLabel+="\n";
          legendLabel += "Integral";
        }
        if (owner.plotMedian) { 
          if (!legendLabel.equals("")) legendLabel+="\n";
          legendLabel += "Array Median";
        }

        String yLabel = "dB";
        if (owner.useAWeight) yLabel="dBA";

        String spectrumTitle = "Beamformed Spectrum";
        if (owner.numTimeFrames > 1) spectrumTitle = spectrumTitle+" "+(i+1)+"/"+owner.numTimeFrames;
        if (owner.bandwidthThree) { 
          plot = new Plot(spectrumTitle, "Engine Order", yLabel); 
          plot.setFont(owner.dialogFont);
          if (owner.bandwidthChoice == 1 || owner.bandwidthChoice == 2) plot.setLogScaleX();
          if (owner.plotSingle) plot.addPoints(rpmfArray, p_micArray, PlotWindow.LINE);
          if (owner.plotPeak) plot.addPoints(rpmfArray, p_peakArray, PlotWindow.CIRCLE);
          if (owner.plotIntegral) plot.addPoints(rpmfArray, p_integralArray, PlotWindow.BOX);
          if (owner.plotMedian) plot.addPoints(rpmfArray, p_medianArray, 8);
        } else {  // x axis is linear frequency in this case.
          plot = new Plot(spectrumTitle, "Frequency, Hz", yLabel); 
          plot.setFont(owner.dialogFont);  
          
          // log scale for logarithmic frequency steps 
          if (owner.bandwidthChoice == 1 || owner.bandwidthChoice == 2) { 
            plot.setLogScaleX();
          }
          if (owner.plotSingle) plot.addPoints(p_fArray, p_micArray, PlotWindow.LINE);
          if (owner.plotPeak) plot.addPoints(p_fArray, p_peakArray, PlotWindow.CIRCLE);

          if (owner.plotIntegral) {
            plot.setColor(Color.GREEN);
            plot.addPoints(p_fArray, p_integralArray, PlotWindow.LINE);  
            plot.setColor(Color.BLACK);
          }

          if (owner.plotMedian) {
            plot.setColor(Color.RED);
            plot.addPoints(p_fArray, p_medianArray, PlotWindow.LINE);
            plot.setColor(Color.BLACK); 
          }

        }

      }

    }
    // A stop leaves here before show, so the plot built for an interrupted repeat is never
    // displayed.
    if (owner.stopRequested) break;

    if (plot != null) {
      if (owner.bandwidthChoice == 1 || owner.bandwidthChoice == 2) plot.setLogScaleX();
      plot.addLegend(legendLabel);      
      // loLimit becomes the decade at or below the first frequency and hiLimit the decade above
      // the last; in linear modes they are refined to multiples of loLimit and of hiLimit/10.
      // Example: 46.9 Hz to 20000 Hz gives 10 and 100000, then 40 and 30000.
      double loLimit = .01;
      while (10.0*loLimit < fArray[0]) loLimit*=10.0;
      double hiLimit = 1000000.0;  // pretty big
      while (hiLimit/10.0 > fArray[nf-1]) hiLimit/=10.0;

      if (owner.bandwidthChoice == 0 || owner.bandwidthChoice == 3) {
        int count=1;
        while(count*loLimit < fArray[0]) count++;
        loLimit = (count-1)*loLimit;
        count = 1;
        while((hiLimit*(10-count)/10.0) > fArray[nf-1]) count++;
        hiLimit = (hiLimit*(10-(count-1))/10.0);
      }

      // On the engine-order axis the frequency limits are divided by the rotation rate in Hz.
      if (owner.bandwidthThree) plot.setLimits(loLimit/(owner.pulseRate/60.0f), hiLimit/(owner.pulseRate/60.0f), owner.minLevel, owner.maxLevel);
      else plot.setLimits(loLimit, hiLimit, owner.minLevel, owner.maxLevel);
      plot.show();
    }

  } // end for loop to control number of repeats
  // Restores the state saved in the constructor.
  owner.sweepRunning= false;
  owner.sweepButton.setLabel(owner.translator.translate("fSweep"));
  owner.showResults = previousShowResults;    
}  // end method run
////////////////////////////////////////////////////////////////////////////////


////////////////////////////////////////////////////////////////////////////////
// indexToFrequency 
////////////////////////////////////////////////////////////////////////////////
double indexToFrequency(double i) {
  double freq = 0.0;
  // Linear modes treat the index as an FFT bin. Log modes use 1 kHz times 2^((i-1000)/steps): at
  // 12 steps per octave index 1012 is 2000 Hz, at 3 steps index 1003 is 2000 Hz.
  if (owner.bandwidthChoice == 0 || owner.bandwidthChoice == 3) freq = i * owner.sampleRate / owner.transformLength;
  else {
    // logarithmic steps around 1 kHz
    freq = 1000.0*Math.pow(2.0, (i-kiloHertzIndex)/stepsPerOctave);
  }
  return freq;
}

////////////////////////////////////////////////////////////////////////////////
// frequencyToIndex 
////////////////////////////////////////////////////////////////////////////////
double frequencyToIndex(double freq) {
  double index = 0.0;
  if (owner.bandwidthChoice == 0 || owner.bandwidthChoice == 3) {
    index = freq * owner.transformLength / owner.sampleRate;      
  } else {
    // Inverse of indexToFrequency; freq must be positive for the log.
    index = stepsPerOctave * (Math.log(freq)-Math.log(1000.0))/Math.log(2.0) + kiloHertzIndex;
  }
  return index;
}

////////////////////////////////////////////////////////////////////////////////
} // end class FrequencySweepThread 
////////////////////////////////////////////////////////////////////////////////
