package dalvaRex;

import Jampack.H;
import Jampack.JampackException;
import Jampack.Times;
import Jampack.Z;
import Jampack.Zdiagmat;
import Jampack.Zmat;
import Jampack.Zsvd;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageProcessor;
import java.awt.Scrollbar;
import java.awt.event.KeyListener;
import java.io.DataInputStream;

/**
 * Builds the focus grid and sensor layout, the steering vectors and the per-ROI subspace
 * projectors for the beamformer, and keeps the frequency band in step with centerFrequency.
 */
public class BeamformingApp implements KeyListener {

    ImageSource acquisitionThread = null;
    volatile boolean updatePending2 = false;
    volatile boolean frequencyDirty = true;
    volatile boolean phaseDirty = true;
    DataInputStream inputStream = null;
    PropertyStore settings;
    int maxRoiCount = 10;
    ImagePlus displayImage = null;
    volatile boolean firstPass = false;
    volatile boolean keepFirstWeights = false;
    int width = 640;
    int height = 480;
    int binWidth2 = 640 / 2;
    int binHeight = 480 / 2;
    double[][] catalogVectors;
    int quadCount;
    float[] cornerX = null;
    float[] cornerY = null;
    double[][] dataMatrix = null;
    boolean[] activeMask = null;
    double[] diagonalScale = null;
    Diffraction diffraction = null;
    int sampleRate = 0;
    int transformLength;
    int blockCount2;
    int[] lookupTable = null;
    double currentAngle;
    volatile float frequencyScale;
    volatile int mirrorMode = 0; // 0 normal, 1 mirror x, 2 mirror y, 3 both (180 degree rotation)
    volatile boolean needsRebuild = true;
    int[] angleTable = {0x14, 0x19, 0x1e, 0x23, 0x17, 0x1c, 0x21, 0x26, 0, 5, 10, 15, 3, 8, 13, 18, 21, 26, 31,
            36
    };
    int freqCount;
    volatile double panCamDeg = 0.0;
    volatile double phaseOffset = 0.0;
    volatile double bias = 0.0;
    volatile boolean circularView = false;
    volatile double cutoffA = 25.0;
    volatile double cutoffB = 0.0;
    volatile double machY = 0.0;
    volatile double machZ = 0.0;
    volatile int nullIndex = 30;
    volatile double centerFrequency = 4000.0;
    volatile boolean hideIndicator = false;
    volatile boolean roisFromManager = false;
    volatile boolean splitOnRoi = false;
    int elementCount;
    double phaseFactor = 1.0;
    volatile double distance = 3.0;
    int currentIndex;
    int[] bandEdges = new int[2];
    volatile double binWidth = 1.0;
    Zmat[] constraints = null;
    volatile int arrayMicCount = 0;
    volatile int lastRoiCount = 0;
    volatile boolean roiCountChanged = false;
    double[] constraintPowers = null;

    Monitor monitor = null;
    Monitor secondaryRoiSource = null;
    volatile Scrollbar frequencySlider;
    volatile int bandwidthChoice = 1;
    double[] eigenWeights = null;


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
        // elementCount is taken from blockCount2, so blockCount2 must be set before this runs.
        elementCount = blockCount2;
        lookupTable = new int[angleTable.length];
        catalogVectors = new double[elementCount][3];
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
            // x and y are negated and z is kept, which is a 180° rotation about the array axis.
            // elementCount must not exceed the 40 triples listed.
            catalogVectors[i][0] = -measuredVectors[3 * i + 0];
            catalogVectors[i][1] = -measuredVectors[3 * i + 1];
            catalogVectors[i][2] = measuredVectors[3 * i + 2];
        }
    }

    // Fills the focus points (dataMatrix) and the active mask for a width x height image
    void computeGeometry(int frequencyBin,
                         int sampleRate, int width, int height, double lengthScale, double factor) {
        // This is a sub-pixel centring shift that scales with the image width. For width 640 it is
        // 0.5·(10 − 1) = 4.5 pixels.
        double offset = 0.5 * (width / 64.0 - 1.0);
        // Converts the focus distance from metres to inches, the unit of the sensor coordinates.
        // 3.0 m becomes about 118.1 in.
        double d = distance * 100 / 2.54;
        currentAngle = (lengthScale * factor) * frequencyBin / width;
        // dx is the lateral spacing between neighbouring pixels at distance d, found from the
        // per-pixel angle currentAngle/1000.
        double dx = (double) (d * Math.tan(currentAngle / 1000.0));
        double dxcam = (double) (d * Math.tan(Math.PI * panCamDeg / 180));
        double dxold = (double) (d * Math.tan(Math.PI * phaseOffset / 180));
        double rsq = 0.0;
        double r = 0.0;
        if (circularView) {
            var rp = (double) (height / 2.0);
            if (width < height) rp = (double) (width / 2.0);

            for (int j = 0; j < height; j++) {
                double y = j - offset - (double) (height / 2);
                for (int i = 0; i < width; i++) {
                    int ij = i + j * width;
                    double x = i - offset - (double) (width / 2);
                    r = Math.sqrt(x * x + y * y);
                    // The radius is normalised by half the smaller image side. asin then maps that
                    // ratio to an off-axis angle, so the circle's rim corresponds to 90°.
                    rsq = r / rp; //radial position relative to center on image
                    // points more than 3 pixels past the circle are left out
                    if (rsq >= 1.0 + 3.0 / rp) activeMask[ij] = false;
                    else {
                        double rsqq = -9.999999842920367E07;
                        // Pixels in the ring between the circle and 3 pixels outside it stay
                        // active. Their angle comes from the fixed value above, not from asin.
                        if (rsq < 1.0) rsqq = Math.asin(rsq);
                        double px;
                        double py;
                        // At the exact centre r is 0. Setting the offset to zero here avoids 0/0
                        // in x/r.
                        if (rsqq == 0.0) {
                            px = 0.0;
                            py = 0.0;
                        } else {
                            double ra = Math.tan(rsqq);
                            px = d * ra * x / r;
                            py = d * ra * y / r;
                        }
                        // Mirroring comes before the pan and phase offsets are applied. That way
                        // the offsets keep their sign in every mirror mode.
                        if (mirrorMode > 1) py = -py;
                        py = py - dxold;
                        if (mirrorMode == 1 || mirrorMode == 3) px = -px;
                        dataMatrix[ij][0] = -(px + dxcam);
                        dataMatrix[ij][1] = py;
                        dataMatrix[ij][2] = d;
                        activeMask[ij] = true;
                    }
                }
            }
        } else {
            for (int j = 0; j < height; j++) {
                double rowY = dx * (j - offset - (double) (height / 2));
                if (mirrorMode > 1) rowY = -rowY;
                rowY = rowY - dxold;
                for (int i = 0; i < width; i++) {
                    double colX = dx * (i - offset - (double) (width / 2));
                    if (mirrorMode == 1 || mirrorMode == 3) colX = -colX;
                    colX = colX + dxcam;
                    int ij = i + j * width;
                    dataMatrix[ij][0] = -colX;
                    dataMatrix[ij][1] = rowY;
                    dataMatrix[ij][2] = d;
                    activeMask[ij] = true;
                }
            }
        }
    }

    final Roi[] getRois() {
        Roi[] r = null;
        if (monitor != null) {
            // The monitor's ROIs are used only when hideIndicator is set. The image's own ROI is
            // used only when keepFirstWeights is set.
            if (hideIndicator) {
                r = monitor.getRoisAsArray();
                roisFromManager = true;
            }
        }
        if (r == null) {
            roisFromManager = false;
            Roi R = null;
            if (displayImage != null) {
                if (keepFirstWeights)
                    R = displayImage.getRoi();
            }
            // As a fallback the whole frame becomes one ROI, so the result is never null.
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
        // A null ROI array gives a null map, and the caller treats that as "no ROI".
        if (R == null) return null;
        int[] rmap = new int[binWidth2 * binHeight];
        int nr = R.length;
        // These are pixels per coarse bin in each direction. With 640x480 and 320x240 bins both
        // are 2.
        int di = width / binWidth2, dj = height / binHeight;
        for (int j = 0; j < binHeight; j++)
            for (int i = 0; i < binWidth2; i++) {
                rmap[i + binWidth2 * j] = -1;
                int ii = di * i, jj = dj * j;
                // Where ROIs overlap, the one with the highest index wins. Each bin is tested only
                // at its top-left pixel.
                for (int ri = 0; ri < nr; ri++)
                    if (R[ri].contains(ii, jj))
                        rmap[i + binWidth2 * j] = ri;
            }
        return rmap;
    }

    // builds one signal-subspace projector per ROI from the steering vectors inside it
    private void updateCovariances(int fftSize, Zmat[] fftData) {
        int nr;
        Roi[] R = null;
        if (hideIndicator) {
            R = getRois();
        }
        if (R == null) {
            Roi roi = displayImage.getRoi();
            if (roi == null) {
                // With no ROI at all, the count drops to 0 and the method returns early. The
                // constraint matrices are left as they were.
                arrayMicCount = 0;
                if (arrayMicCount != lastRoiCount) {
                    roiCountChanged = true;
                    needsRebuild = true;
                }
                lastRoiCount = arrayMicCount;
                firstPass = true;
                return;
            }
            R = new Roi[]{roi};
        }
        nr = R.length;
        // At most maxRoiCount ROIs are used, and any beyond that are ignored. A change in the
        // count raises needsRebuild, so consumers can resize what they hold per ROI.
        if (nr > maxRoiCount) nr = maxRoiCount;
        arrayMicCount = nr;
        if (arrayMicCount != lastRoiCount) {
            roiCountChanged = true;
            needsRebuild = true;
        }
        lastRoiCount = arrayMicCount;
        for (int ri = 0; ri < nr; ri++) {
            Roi roi = R[ri];
            Zmat az;
            boolean[] aRoi = new boolean[fftSize];
            if (roi == null) {
                for (int i = 0; i < fftSize; i++) {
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
                for (int i = 0; i < fftSize; i++) {
                    if (RMAP[i] == ri) {
                        aRoi[i] = true;
                    }
                }
            }
            int kk = 0;
            int[] axs = new int[fftSize];
            for (int i = 0; i < fftSize; i++) {
                if (aRoi[i]) {
                    axs[kk] = i;
                    kk++;
                }
            }
            // An ROI that covers no bins gets the identity matrix, so it constrains nothing.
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
                        z.put(b, b + elementCount - 1, b + j, b + j, fftData[axs[j]]);
                    }
                    Zsvd d = new Zsvd(Times.o(z, H.o(z)));
                    // Singular values are summed in order, and S becomes the running fraction of
                    // the total.
                    var r = d.S.re[0];
                    var M = d.S.re.length;
                    double[] S = new double[M];
                    S[0] = d.S.re[0];
                    for (int j = 1; j < M; j++) S[j] = S[j - 1] + d.S.re[j];
                    // The 1e-20 keeps an all-zero matrix from dividing by zero. All fractions then
                    // become 0, and every vector passes the 0.95 test.
                    for (int j = 0; j < M; j++) S[j] = S[j] / (S[M - 1] + 1e-20);
                    // keep the singular vectors that hold 95% of the energy
                    double FULL = 0.95;
                    Zdiagmat mask = new Zdiagmat(M);
                    mask.re[0] = 1.0;
                    for (int j = 1; j < M; j++) {
                        // The cumulative fraction decides how many vectors are kept. With singular
                        // values 8, 1, 1 the fractions are 0.8, 0.9 and 1.0, so two vectors are
                        // kept. The first vector is always kept, even if it alone exceeds 0.95.
                        if (S[j] <= FULL) {
                            mask.re[j] = 1.0;
                        } else break;
                    }
                    // This is the projector U·mask·Uᴴ onto the dominant subspace of z·zᴴ. If the
                    // SVD throws, the constraint for this ROI keeps its previous value.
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
    private void computeSteeringVectors(double vCm,
                                        double[][] startPos, double[][] receiverPos, Zmat[] fftData) {
        firstPass = false;
        var hemisphere = false;
        if (vCm >= 200.0 && vCm <= 700.0)
            hemisphere = true;
        // The diffraction model is built only once, from the first receiverPos. Later calls reuse
        // it even if other positions are passed.
        if (diffraction == null)
            diffraction = new Diffraction(this, receiverPos, cornerX, cornerY, 13, 13);
        // speed of sound in ft/s from the air temperature in deg C, wavenumber per inch
        double kc = cutoffA;
        double tempF = 9.0 * kc / 5.0 + 32.0;
        double tempR = Math.sqrt(2405.2 * (459.7 + tempF));
        // Wavenumber in radians per inch. At 25 °C (77 °F) the speed of sound is about 1136 ft/s,
        // so at 4000 Hz this gives 2π·4000/(1136·12) ≈ 1.84.
        double cfrequency = 2.0 * Math.PI * vCm / (tempR * 12.0);
        if (hemisphere) diffraction.setup(cfrequency);
        int stack = startPos.length;
        int movement = receiverPos.length;
        int n1 = fftData[0].bx;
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
            // This must run before the phase loops: it fills diagonalScale and resets phaseFactor,
            // and both are read below.
            computeWeights();
            // the flow (Mach) vector has to stay subsonic
            double v2 = cutoffB * cutoffB + machY * machY + machZ * machZ;
            // If |M|² exceeds 0.999, all three flow components are reset to zero. Otherwise bs = 1
            // − |M|² could reach zero or go negative, and the path formula would divide by it.
            if (v2 > 0.999) {
                cutoffB = 0.0;
                machY = 0.0;
                machZ = 0.0;
                v2 = 0.0;
            }
            double bs = 1.0 - v2;
            // Each focus point gets a steering vector. Points outside the active mask get a zero
            // entry instead.
            for (int ix = 0; ix < stack; ix++) {
                if (activeMask[ix]) {
                    if (hemisphere) {
                        for (int i = 0; i < diffraction.nMask; i++) {
                            var dx = diffraction.xMask[i] - startPos[ix][0];
                            var dy = diffraction.yMask[i] - startPos[ix][1];
                            var dz = -startPos[ix][2];
                            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                            var vdotd = cutoffB * dx + machY * dy + machZ * dz;
                            double vmag2or0 = 0.0;
                            if (d > 0.0) vmag2or0 = vdotd / d;
                            double pathDiff = 0.0;
                            // Convected path length: with flow vector M and unit direction u this
                            // is d·(sqrt(1−|M|² + (M·u)²) − M·u)/(1−|M|²), which is exactly d when
                            // there is no flow. An exact zero is replaced by 0.0001.
                            pathDiff = d * (Math.sqrt(bs + (vmag2or0 * vmag2or0)) - vmag2or0) / bs;
                            if (pathDiff == 0.0) pathDiff = 0.0001;
                            var phi3 = phaseFactor * cfrequency * pathDiff;
                            vb.re[i][0] = diffraction.hanningMask[i] * Math.cos(phi3);
                            vb.im[i][0] = diffraction.hanningMask[i] * Math.sin(phi3);
                        }
                        Zmat av = Times.o(diffraction.TIArrayTH, vb);
                        for (int i = 0; i < movement; i++) {
                            var dx = receiverPos[i][0] - startPos[ix][0];
                            var dy = receiverPos[i][1] - startPos[ix][1];
                            var dz = receiverPos[i][2] - startPos[ix][2];
                            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                            double vdotd = cutoffB * dx + machY * dy + machZ * dz;
                            double vmag2or0 = 0.0;
                            if (d > 0.0) vmag2or0 = vdotd / d;
                            double pathDiff = 0.0;
                            pathDiff = d * (Math.sqrt(bs + (vmag2or0 * vmag2or0)) - vmag2or0) / bs;
                            if (pathDiff == 0.0) pathDiff = 0.0001;
                            var phi4 = phaseFactor * cfrequency * pathDiff;
                            // In the diffraction band, each element averages the direct free-field
                            // phase with the diffracted field (av) and is then shaded by
                            // diagonalScale.
                            z.re = diagonalScale[i] * (Math.cos(phi4) + av.re[i][0]) / 2.0;
                            double phase2 = Math.sin(phi4);
                            z.im = diagonalScale[i] * (phase2 + av.im[i][0]) / 2.0;
                            fftData[ix].put(n1 + i, n1, z);
                        }
                    } else {
                        for (int j = 0; j < movement; j++) {
                            var dx = receiverPos[j][0] - startPos[ix][0];
                            var dy = receiverPos[j][1] - startPos[ix][1];
                            var dz = receiverPos[j][2] - startPos[ix][2];
                            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                            var vdotd = cutoffB * dx + machY * dy + machZ * dz;
                            double vmag2or0 = 0.0;
                            if (d > 0.0) vmag2or0 = vdotd / d;
                            double pathDiff = 0.0;
                            pathDiff = d * (Math.sqrt(bs + (vmag2or0 * vmag2or0)) - vmag2or0) / bs;
                            if (pathDiff == 0.0) pathDiff = 0.0001;
                            var phi5 = phaseFactor * cfrequency * pathDiff;
                            z.re = diagonalScale[j] * Math.cos(phi5);
                            z.im = diagonalScale[j] * Math.sin(phi5);
                            fftData[ix].put(n1 + j, n1, z);
                        }
                    }
                    double vbs = 0.0;
                    var bRE = fftData[ix].re;
                    var bIM = fftData[ix].im;
                    for (int i = 0; i < movement; i++)
                        vbs = vbs + bRE[i][0] * bRE[i][0] + bIM[i][0] * bIM[i][0];
                    vbs = Math.sqrt(vbs);
                    // The vector is scaled to unit length over the first `movement` elements. An
                    // all-zero vector is left unscaled.
                    if (vbs != 0.0) {
                        Z scale = new Z(1.0 / vbs, 0.0);
                        fftData[ix].put(n1, n1 + movement - 1, n1, n1, Times.o(scale, fftData[ix]));
                    }
                } else {
                    for (int j = 0; j < movement; j++) fftData[ix].put(n1 + nullIndex, n1, zz);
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
            double wr2 = catalogVectors[n][0] * catalogVectors[n][0] + catalogVectors[n][1] * catalogVectors[n][1];
            if (wr2 > wr2max) wr2max = wr2;
        }
        for (int n = 0; n < elementCount; n++) {
            double wr = Math.sqrt((catalogVectors[n][0] * catalogVectors[n][0] + catalogVectors[n][1] * catalogVectors[n][1]) / wr2max);
            // Each element's weight is blended from wx at the array centre to 1 at the element
            // farthest from the centre, by its relative radius.
            diagonalScale[n] = wx * (1.0 - wr) + wz * wr;
        }
        double tVal = 0.0;
        for (int n = 0; n < elementCount; n++) {
            tVal = tVal + diagonalScale[n];
        }
        // All weights are multiplied by sqrt(count / sum). When every weight is 1, the factor is 1
        // and nothing changes.
        double sVal = Math.sqrt(elementCount / tVal);
        for (int n = 0; n < elementCount; n++) {
            diagonalScale[n] = sVal * diagonalScale[n];
        }
        phaseFactor = 1.0;
    }

    final void updateFrequency() {
        frequencyScale = (float) (centerFrequency / 10000.0);
        // The scale is clamped to [0.1, 30]. 4000 Hz gives 0.4.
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
        // The band reaches this factor below and above the centre. The default 1/24 octave gives
        // about 1.029, so 4000 Hz spans roughly 3886 to 4116 Hz.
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
        // The centre bin and both band edges are clamped to [0, freqCount − 1], so out-of-range
        // frequencies still index valid bins.
        if (start > freqCount - 1) start = freqCount - 1;
        if (stop > freqCount - 1) stop = freqCount - 1;
        if (tp < 0) tp = 0;
        if (tp > freqCount - 1) tp = freqCount - 1;
        currentIndex = tp;
        if (frequencySlider != null)
            frequencySlider.setValue(currentIndex);
        bandEdges[0] = start;
        bandEdges[1] = stop;
        // This is the band width in bins divided by the number of bins summed. A zero bandwidth
        // counts as one bin wide.
        binWidth = atwidth / (stop - start + 1);
        Math.log(sampleRate / 50.0);
        Math.log(sampleRate / 8.0);
        Math.log(centerFrequency);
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
        // sin(azimuth) is the radial distance from the image centre, and elevat is the angle
        // around it. An azimuth of 90° lands on the circle that bounds the circular view.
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
        // 720 steps of 0.5° each. The last point repeats the first, which closes the outline.
        for (int n = 1; n <= N; n++) {
            elevat = (double) n * D;
            c2 = projectPoint(azimuth, elevat);
            if (c2 != null)
                ip.lineTo((int) c2[0], (int) c2[1]);
        }
    }
}
