package dalvaRex;

///////////////////////////////////////////////////////////////////////////////////////////
// class RecursiveFilter
// filter to process one input sample with recursive filter
///////////////////////////////////////////////////////////////////////////////////////////
class RecursiveFilter {
  ///////////////////////////////////////////////////////////////////////////////////////////
  float inputHistory[];         // those of order 0..order
  float outputHistory[];        // those of order 0..order
  float feedforwardCoeffs[];    // those of order 0..order
  float feedbackCoeffs[];       // those of order 0..order
  /**
   * ringIndices[k] holds the history slot of sample n-k.
   */
  int ringIndices[];            // those of order 0..order
  int order;                    // order of filter

  int ringLength;               // order + 1, for lookups

  final BeamformingApp owner;  // BeamformingApp class containing all the info

  ///////////////////////////////////////////////////////////////////////////////////////////
  // public RecursiveFilter                         standard class constructor
  ///////////////////////////////////////////////////////////////////////////////////////////
  public RecursiveFilter(
      BeamformingApp own) {

    owner = own;  // store reference to main class

    // set initial values to null 
    inputHistory = null;
    outputHistory = null;
    feedforwardCoeffs = null;
    feedbackCoeffs = null;
    ringIndices = null;

    order = 3;  // set order of filter
    ringLength = order + 1;

    // set up input and output history
    inputHistory  = new float[ringLength];
    outputHistory = new float[ringLength];

    // set up ring indices for indexed history updating
    ringIndices = new int[order+1];

    // Initially slot 0 is n and slots 3, 2, 1 are n-1, n-2, n-3; both histories start at zero.
    ringIndices[0] = 0;
    for (int index=1; index<=order; index++) ringIndices[index] = ringLength-index;

    // These taps are the coefficients of (1 - z^-1)^3 and sum to zero, so the filter has zero gain
    // at DC.
    feedforwardCoeffs = new float[] { 
        +1.0f, -3.0f, +3.0f, -1.0f };

    feedbackCoeffs = new float[] { 
        0.0f,
        +2.914521f,
        -2.8326564f,
        +0.9180605f };
  } // end of class constructor




  ///////////////////////////////////////////////////////////////////////////////////////////
  // public filter               public routine takes input sample and processes it
  ///////////////////////////////////////////////////////////////////////////////////////////
  public float filter(float inputValue) {  

    int index, feedIndex;

    // store input sample x[n]
    inputHistory[ringIndices[0]] = inputValue;  // set X[n]
    // Computes y[n] = x[n] + sum over k=1..order of feedbackCoeffs[k]·y[n-k] +
    // feedforwardCoeffs[k]·x[n-k]; element 0 of both coefficient arrays is never read.
    float outputValue = inputHistory[ringIndices[0]];

    // accumulate feedback and feedforward terms, shifting the ring indices
    for (index=order; index>=1; index--) {
      feedIndex = ringIndices[index];

      outputValue+=feedbackCoeffs[index]*outputHistory[feedIndex]+feedforwardCoeffs[index]*inputHistory[feedIndex];

      ringIndices[index]=ringIndices[index-1];
    }
    // y[n] shares the slot of x[n]; advancing ringIndices[0] next reuses the slot of n-3, which no
    // longer feeds the sum.
    outputHistory[ringIndices[0]] = outputValue; // store output y[n]
    ringIndices[0]=(ringIndices[0]+1)%ringLength;

    return outputValue;
  }
  ///////////////////////////////////////////////////////////////////////////////////////////
} // end class RecursiveFilter
///////////////////////////////////////////////////////////////////////////////////////////
