package dalvaRex;

import Jampack.Inv;
import Jampack.JampackException;
import Jampack.Minus;
import Jampack.Plus;
import Jampack.Times;
import Jampack.Zdiagmat;
import Jampack.Zmat;

import ij.process.FloatPolygon;

////////////////////////////////////////////////////////////////////////////////
// class Diffraction
// spatial sound diffraction toolbox
////////////////////////////////////////////////////////////////////////////////
public class Diffraction {
////////////////////////////////////////////////////////////////////////////////
int sourceCount;       // number of sources
/**
 * Each row needs at least two entries, read as x and y when the steering matrix is filled.
 */
double sourcePoints[][]; // x & y coordinates of source points
int vertexCount;       // number of polygon vertices
float polygonX[];      // x-array of vertices on source plane polygon  
float polygonY[];      // y-array of vertices on source plane polygon
public double xMask[];          // x values of raster points
public double yMask[];          // y values of raster points
public double hanningMask[];    // Hanning taper over the raster
public int nXmask, nYmask, nMask; // number of raster points x y total
Zmat insideSelect;     // selection matrix for points inside polygon
Zmat outsideSelect;    // selection matrix for points outside polygon
Zmat forwardFft;       // 2D Fourier transform matrices
Zmat inverseFft;
Zmat sourceSteering;   // matrix for steering 
double freqX[];        // spatial frequency values (rad/m)
double freqY[];
Zdiagmat spectrumDiag; // diagonal matrix, not set up here
double wavenumber = Double.NaN; // wavenumber the matrices are set up for, none at first
public Zmat TIArrayTH;        // transfer matrix to array microphones (public)
public Zmat TH;               // transfer matrix to array locations
public Zmat Z;                // propagator matrix
int insideIndices[];         // list of indices of points inside polygon
int outsideIndices[];        // list of indices of points outside polygon
Zmat solution;         // solution matrix

float extentY;   // extent of x & y array in array coordinates 
float extentZ;
float centerY;   // center of array in x & y coords
float centerZ;

final BeamformingApp owner;  // class containing it

////////////////////////////////////////////////////////////////////////////////
// public Diffraction                          standard public class constructor
// sets up for spatial sound diffraction problem, V=TS, maps sources into array
////////////////////////////////////////////////////////////////////////////////
public Diffraction(
    BeamformingApp own,  // parent class
    double srcPts[][],         // source point locations
    float  poly_x[],           // x coordinates of polygon for masking window bound
    float  poly_y[],           // y coords of polygon for mask window boundary
    int    x_points,           // number of x points to use in raster
    int    y_points ) {        // number of y points to use in raster 
 
  // The constructor only stores inputs and allocates arrays and matrices; nothing is usable until
  // setup(k) fills them for a wavenumber.
  owner = own;  // store parent class

  // initialize member data
  polygonX = null; polygonY = null; xMask = null; yMask = null;
  hanningMask = null;
  insideSelect = null; outsideSelect = null;
  forwardFft = null; inverseFft = null; sourceSteering = null; 
  freqX = null; freqY = null; spectrumDiag = null; TIArrayTH = null;
  TH = null; Z = null; insideIndices = null;
  outsideIndices = null;  solution = null;

  // Store parameters
  sourcePoints = srcPts; polygonX = poly_x; polygonY = poly_y;                     
  nXmask = x_points; nYmask = y_points; nMask = x_points*y_points;
  // poly_y must have at least as many entries as poly_x, and there must be at least one vertex,
  // since poly_x[0] and poly_y[0] are read below.
  vertexCount = poly_x.length;
  sourceCount = srcPts.length;

  // Check min and max on the polygon coordinates, also to find center
  float minX, maxX, minY, maxY;              
  // The Y-named bounds collect the polygon x coordinates and the X-named bounds the y coordinates,
  // so centerY and extentY describe x while centerZ and extentZ describe y; the raster in setup
  // relies on this pairing.
  minY = maxY = poly_x[0];             // range of the polygon x coordinates
  minX = maxX = poly_y[0];             // range of the polygon y coordinates
  for (int i=1; i < vertexCount; i++) {  // find min and max of both coordinates 
    if (poly_x[i]<minY) minY=poly_x[i]; if (poly_x[i]>maxY) maxY=poly_x[i]; 
    if (poly_y[i]<minX) minX=poly_y[i]; if (poly_y[i]>maxX) maxX=poly_y[i]; 
  }   
  centerY = (maxY+minY)/2.0f;                      
  centerZ = (maxX+minX)/2.0f;

  extentY = (maxY - minY);
  extentZ = (maxX - minX);

  // SETUP MATRICES
  // Create 2D Fourier transform, numerically well scaled  & sound propagator
  // create separate matrices for interior and outside of vibration boundary
  insideIndices = new int[nMask]; outsideIndices = new int[nMask];
  xMask = new double[nMask]; yMask = new double[nMask]; 
  hanningMask = new double[nMask]; 
  freqX = new double[nMask]; freqY = new double[nMask];

  // On failure the error is reported and the matrices after the failing one stay null.
  try {
    insideSelect = new Zmat(nMask, nMask);
    outsideSelect = new Zmat(nMask, nMask);
    sourceSteering = new Zmat(sourceCount, nMask);
    forwardFft = new Zmat(nMask, nMask);
    inverseFft = new Zmat(nMask, nMask);
  } catch ( JampackException e ) {
      owner.showError("Error creating diffraction.");  
    return;
  }
}




////////////////////////////////////////////////////////////////////////////////
// public setup                                              public setup method 
// creates the transfer matrices for wavenumber k
////////////////////////////////////////////////////////////////////////////////
public void setup(double k) { // wavenumber
  // Return if we are already set up 
  if ( k == wavenumber)  return;
  // Matrices are cached for one wavenumber; a call with the same k returns before this point
  // without rebuilding, unless the last setup failed.
  wavenumber = k;

  double kk;           // wavenumber squared
  kk = k*k;  

  int i;           // counting variable
  int posF;        // number of radiating frequency components

  // INITIALIZE RASTER POINTS & FREQUENCY BINS
  int evanC = 0;                                       // evanescent mode count
  posF = 0;                                           // radiating mode count
  float maxX, maxY;                               // raster box size 
  float minX, minY;                               // upper limits of box size
  // For k <= 0 the box is four times the polygon extent on each axis; otherwise it is 2.2
  // wavelengths capped at that size, and minX/minY hold the caps. Example: k = 2π/0.1 gives 0.22
  // m, which a 0.05 m extent caps to 0.2 m.
  maxX = minX = 4.0f*extentY;                // x size of box
  maxY = minY = 4.0f*extentZ;                // y size of box

  if (k > 0.0) {
    maxX = (float)(2.2*(2.0*Math.PI/k));  // box gives 2.2 wavelengths
    maxY = maxX;

    // no need to have box bigger than 4 times array size, use smaller value 
    if (maxX > minX) maxX = minX; if (maxY > minY) maxY = minY;
  }

  // The box is divided by the point count, so the raster is periodic and stops one step short of
  // the far edge. Example: maxX = 0.2 and nXmask = 4 give offsets -0.1, -0.05, 0, 0.05 around the
  // center.
  double dX = maxX/nXmask;               // spacial steps in raster
  double dY = maxY/nYmask;               // raster step size
  int maskIndex=0; 
  // Raster index is jj + j*nXmask with x varying fastest; freqX/freqY and the FFT matrices use the
  // same layout.
  for (int j=0; j<nYmask; j++) {                 // loop over y raster comp
    for (int jj=0; jj<nXmask; jj++){             // loop over x raster comp
      xMask[maskIndex]=centerY-maxX/2.0f+(jj*dX); // set x raster coordinates    
      yMask[maskIndex]=centerZ-maxY/2.0f+(j*dY);  // set y raster coordinates      

      // making wave function go smoothly to zero at edge of layer
      double xx = 0.5 - 0.5*Math.cos(2.0*Math.PI*jj/(nXmask-1.0));
      double yy = 0.5 - 0.5*Math.cos(2.0*Math.PI*j/(nYmask-1.0));
      hanningMask[maskIndex] = xx*yy;
      maskIndex+=1;
    }
  }

  // DETERMINE SPLIT BETWEEN POINTS INSIDE AND OUTSIDE THE VIBRATING AREA USING IMAGEJ'S BUILTIN ROUTINE
  int insideCount = 0, outsideCount=0;
  FloatPolygon rPoly = new FloatPolygon(polygonX,polygonY);
  for (i=0; i<nMask; i++) {
    if (rPoly.contains((float)xMask[i], (float)yMask[i])) {
      insideIndices[insideCount++] = i;
    } else {
      outsideIndices[outsideCount++] = i;
    }
  }

  // MAKE INSIDE AND OUTSIDE SELECTION MATRICES (SPEED HELPERS)
  for (i=0; i<nMask; i++)         // clear selection matrices
    for (int j=0; j<nMask; j++){
      // Must be cleared on every call because a new wavenumber changes the box size and so the
      // inside/outside split.
      insideSelect.re[j][i] = 0.0;
      outsideSelect.re[j][i] = 0.0f;
    }
  // Rows 0..insideCount-1 of insideSelect pick the inside points and the remaining rows of
  // outsideSelect pick the outside points, so their sum is a permutation matrix that reorders the
  // raster with inside points first.
  for (i=0; i<insideCount; i++)        // building inside raster points      
    insideSelect.re[i][insideIndices[i]] = 1.0;
  for (i=0; i<outsideCount; i++)       // builing outside raster points 
    outsideSelect.re[i+insideCount][outsideIndices[i]] = 1.0;  

  // APPLY AND PREPARE SPATIAL FFT TRANSFORMS
  double freqX0 = 2.0*Math.PI/maxX;        // lowest spatial freq in the x (rad/m)
  double freqY0 = 2.0*Math.PI/maxY;        // lowest spatial freq in the y

  for (i=0; i<nYmask; i++)  // y component filling spatial frequencies vector
    for (int j=0; j<nXmask; j++) {// x component filling spatial frequencies vector
      freqX[j+nXmask*i] = freqX0*(j-nXmask/2);  // specify spatial frequency value
      freqY[j+nXmask*i] = freqY0*(i-nYmask/2);
    }

  // FILL FORWARD AND INVERSE FFT MATRICES
  for (i=0; i<nYmask; i++)  // y component of spatial frequency
    for (int j=0; j<nXmask; j++) {// x component of spatial frequency
      int ijMask = j+i*nXmask;                // convert to single x index
      for (int ii=0; ii<nYmask; ii++)   // y component from spatial domain
        for (int jj=0; jj<nXmask; jj++) { // x component from spatial domain
          int iijjMask = jj+ii*nXmask; 
          // Forward uses exp(+i·argument) scaled by 1/nMask and inverse uses exp(-i·argument)
          // unscaled; since raster offsets are multiples of the step and frequencies multiples of
          // 2π/box, inverseFft times forwardFft is the identity on the raster.
          double argument = freqX[ijMask]*xMask[iijjMask]
                           +freqY[ijMask]*yMask[iijjMask];
          // partial fft: spatial domain to wavenumber, scaled by 1/nMask 
          double re = Math.cos(argument)/((double)nMask);
          double im = Math.sin(argument)/((double)nMask);
          forwardFft.re[ijMask][iijjMask] = re;      
          forwardFft.im[ijMask][iijjMask] = im;
          // partial ifft: wavenumber to spatial domain 
          re = Math.cos(argument); im = -Math.sin(argument);
          inverseFft.re[iijjMask][ijMask] = re;
          inverseFft.im[iijjMask][ijMask] = im;
        }
    }

  // FILL THE STEERING MATRIX ATTRIBUTE
  for (i=0; i<nYmask; i++)  // y component of spatial frequency
    for (int j=0; j<nXmask; j++) {
      int ijMask = j+i*nXmask;                // convert to single x index
      // owner.elementCount must not exceed sourceCount, the row count of sourceSteering taken from
      // srcPts.length.
      for(int sc=0; sc<owner.elementCount; sc++) {
        // phase shift of each spatial frequency to the source position
        double sx = sourcePoints[sc][0];
        double sy = sourcePoints[sc][1];
        double argument = freqX[ijMask]*sx+freqY[ijMask]*sy;
        double re = Math.cos(argument); 
        double im = -Math.sin(argument);       
        sourceSteering.re[sc][ijMask] = re;             
        sourceSteering.im[sc][ijMask] = im;        
      }
    }

  try {

    Zmat wReal = new Zmat(nMask, nMask);   

    // APPLY THE WAVENUMBER LIMITING TO THE FFT MATRIX
    for (i=0; i<nMask; i++) {
      // testing if above or below k
      double ff = freqX[i]*freqX[i] + freqY[i]*freqY[i];
      // At or below k the entry is i·sqrt(k²-f²), zero when ff == kk; above k it is the negative
      // real -sqrt(f²-k²), which decays.
      if (ff <= kk) { // radiating field (below k) 
        wReal.re[i][i] = 0.0f;    // no real part
        wReal.im[i][i] = Math.sqrt(kk-ff); // imaginary part (positive)
        posF += 1;                 // counting radiating components
      } else {                        // components above k 
        wReal.re[i][i] = -Math.sqrt(ff-kk); // real part (negative)
        wReal.im[i][i] = 0.0f;    // no imaginary part  
        evanC += 1;                // evanescent component count
      }
    }

    // Applies the per-frequency factor of wReal in the spatial domain; Z is nMask by nMask in
    // raster order.
    Z = Times.o(inverseFft, Times.o(wReal, forwardFft));

    // BUILD OVERALL TRANSFER MATRIX (T) FOR CHARACTERIZATION SYSTEM
    Zmat A9 = Minus.o(Times.o(insideSelect, Z), 
                      Times.o(outsideSelect,
                              Times.o(Times.o(Inv.o(Times.o(Plus.o(outsideSelect, insideSelect), Z)),
                                              outsideSelect ), Z)));    


    // Both Inv calls need nonsingular arguments; a JampackException from any step lands in the
    // catch below and leaves TIArrayTH as it was.
    solution = Times.o(Inv.o(Minus.o(A9, outsideSelect)), 
                       Plus.o(A9, outsideSelect));

    // The result has one row per source and one column per raster point.
    TIArrayTH = Times.o(sourceSteering,Times.o(forwardFft, solution));

  } catch ( JampackException e ) {
    wavenumber = Double.NaN;      // not set up, so a call with the same k tries again
    owner.showError("Error setting up diffraction.");     
    return;
  }

}
////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////// end of class Diffraction /
////////////////////////////////////////////////////////////////////////////////
}
