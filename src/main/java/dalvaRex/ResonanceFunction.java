package dalvaRex;

import org.apache.commons.math3.analysis.UnivariateFunction;

///////////////////////////////////////////////////////////////////////////
// class ResonanceFunction
// function of one variable used to fit the resonance model
///////////////////////////////////////////////////////////////////////////
class ResonanceFunction implements UnivariateFunction {
  ///////////////////////////////////////////////////////////////////////////

  // Number of points to use in model
  int count;

  /**
   * weights and offsets are parallel; offsets needs at least weights.length entries.
   */
  double weights[];
  double offsets[];
  double ratio;
  double ratioSquared; 

  final BeamformingApp owner;


  ///////////////////////////////////////////////////////////
  // public ResonanceFunction              public constructor
  ///////////////////////////////////////////////////////////
  ResonanceFunction(
      BeamformingApp own,     // parent
      double weightsIn[],     // weights of the model points
      double offsetsIn[],     // offsets of the model points
      double ratioIn) {       // ratio of the fit

    owner = own; // set parent

    // initialize
    weights = weightsIn;
    offsets = offsetsIn;
    ratio = ratioIn;
    ratioSquared = ratio*ratio;

    // setup
    count = weights.length;
  }

  ///////////////////////////////////////////////////////////
  // scaledEndpointGap   gap between ratio-scaled first and last offset
  ///////////////////////////////////////////////////////////
  final double scaledEndpointGap() {
    // Solves offsets[last] + x = ratio·(offsets[0] + x) for x; ratio 2 with offsets 100 and 300
    // gives 100, since 400 = 2·200. Needs ratio != 1.
    return (ratio*offsets[0] - offsets[count-1])/(1.0 -ratio);
  }

  ///////////////////////////////////////////////////////////
  // lastOffsetKilo   last offset divided by 1000
  ///////////////////////////////////////////////////////////
  final double lastOffsetKilo() {
    return offsets[count-1]/1000.0f;
  }

  ///////////////////////////////////////////////////////////
  // scaleAt  return scale for the given shift fAdd
  ///////////////////////////////////////////////////////////
  final double scaleAt(double fAdd) {
    // Any fAdd equal to -offsets[i] makes a term divide by zero.
    double sum = 0.0;  

    for (int i=0; i<count; i++) {
      double shifted = offsets[i] + fAdd;      
      sum += weights[i]/shifted;
    }

    // The square root of the square is |ratio|, so a negative ratio scales the same as its
    // positive value.
    double aMax = Math.sqrt(ratioSquared);
    return aMax/sum;
  }


  ///////////////////////////////////////////////////////////
  // value of the function at x
  ///////////////////////////////////////////////////////////
  @Override
  public double value(double x) { // x is fAdd above
    double sum1 = 0.0f, sum2 = 0.0f;

    for (int i=0; i<count; i++) {
      // Returns zero where (Σ w/s)² / Σ w/s² equals ratio²; a root finder should keep x away from
      // every -offsets[i], where a term divides by zero.
      double shifted = offsets[i] + x;
      sum1 += weights[i] / (shifted * shifted);
      sum2 += weights[i] / shifted;
    }
    return sum2 * sum2 / sum1 - ratioSquared;
  }
  ///////////////////////////////////////////////////////////////////////////

} // end of class ResonanceFunction
///////////////////////////////////////////////////////////////////////////
