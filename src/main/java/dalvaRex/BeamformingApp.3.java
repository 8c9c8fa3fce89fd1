package dalvaRex;
import Jampack.JampackException;
import Jampack.Norm;
import Jampack.Times;
import Jampack.Z;
import Jampack.Zmat;
import Jampack.Zspec;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ProgressBar;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import javax.swing.JCheckBox;

import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

/**
 * Builds a beamforming power map from an array cross-spectral matrix. Each output pixel ends up in
 * the log domain as logScale * ln(power) + calibrationOffset.
 */
public class BeamformingApp implements KeyListener {

        AcquisitionSource acquisitionThread = null;
        Solver model = null;
        DataInputStream inputStream = null;

        volatile int roiCount = 0;
        int maxRoiCount = 10;
        volatile boolean useProjection = false;
        volatile boolean refined = false;
        Zmat projectionRight = null;
        Zmat projectionLeft = null;
        Zmat steeringMatrix = null;
        float calibrationOffset = -21.5f;

        ImagePlus displayImage = null;
        ImagePlus canvasImage = null;
        ImageCanvas canvas;
        volatile boolean firstPass = false;
        volatile boolean hasPower = false; // Signal power present

        volatile boolean showQb = true;
        volatile boolean keepFirstWeights = false;
        int blurLevel = 1;
        int pixelCount = binWidth2 * binHeight;
        boolean[] activeMask = null;
        double[] diagonalScale = null; // Scaling constants

        // Exponent for eigenvector weighted sum
        double exponent = -1;
        // Amplitude to dB constant
        float logScale = (float) (10.0 / dbScale);
        volatile double bias = 0.0;
        volatile int nullIndex = 30;
        volatile boolean hideIndicator = false;
        volatile boolean splitOnRoi = false;
        int elementCount;
        double[][] weightMatrix = (double[][]) null;
        Zmat covarianceMatrix = null;
        Zmat eigenVectors = null;

        // Steering vector constraints passed to beamformer
        Zmat[] constraints = null;
        volatile int arrayMicCount = 0;
        Zmat rightMatrix = null;
        Zmat[] conjVectors; // Normalized column vectors
        Zmat[] rowVectors; // Conjugate transpose of above as row matrix
        boolean[] freqMask = null;
        double[] levels = null; // Scaling constants

        double median = 0;
        double[] constraintPowers = null;
        Monitor monitor = null;
        volatile JCheckBox checkbox;

        volatile int logCount = 0;

        // Signal power at reference channel
        volatile float referencePower = 0;
        ProgressBar progressBar = null;
        int[] selectedIndices = null;
        double[] eigenWeights = null;
        double[] workIndex = null;

    /**
     * Shows a complex matrix as a two-slice float stack, real slice first and imaginary second.
     * Element (row, col) lands at pixel col + row * cols.
     */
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
        // In ImageJ a (0, 0) display range makes the float processor reset to its own pixel
        // minimum and maximum.
        realProc.setMinAndMax(0, 0);
        ImagePlus rtImage = new ImagePlus(title, stack);
        rtImage.show();
    }
    /**
     * Returns false only when updateCovariance rejects the matrix, and the output is then all
     * zeros. An all-zero input also gives zero output but returns true, with hasPower false. A
     * JampackException is printed, and the log conversion and true return still follow.
     */
    private boolean beamform(Zmat acfMatrix, Zmat[] inputVectors, float[] outputData) {
            int[] roiMask;
            int roiListCount;
            Roi[] roiList;
            int[] secondaryRoiMask;
            int secondaryRoiCount;
            // A monitor update clears firstPass, so the per-pixel covariances are rebuilt on this
            // call.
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
            // roiCount is capped for tracking, while roiListCount keeps the full primary count for
            // sizing the per-ROI arrays below.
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
            // From here roiList holds the secondary ROIs, so the splitOnRoi test further down
            // depends on secondary ROIs.
            if (roiList != null) secondaryRoiCount = roiList.length; else secondaryRoiCount = 0;

            try {
                if (Norm.fro(acfMatrix) == 0) {
                    for (int index = 0; index < pixelCount; index++)
                        outputData[index] = 0.0F;
                    hasPower = false;    // No signal
                    return true;
                }
                hasPower = true;    // Signal present
                // The diagonal median is the reference level for channel screening in
                // updateCovariance. It is overwritten below by the median of the normalized
                // covariance, and that later value is the one converted to dB.
                median = medianDiagonal(acfMatrix);
                if (!updateCovariance(median, acfMatrix, inputVectors, conjVectors, rowVectors)) {
                    for (int index = 0; index < pixelCount; index++)
                        outputData[index] = 0.0F;
                    return false;
                }
                // Taken from the raw input diagonal before normalization, so nullIndex must be
                // below the channel count.
                referencePower = (float) acfMatrix.re[nullIndex][nullIndex];

                if (!firstPass) {
                    updateCovariances(pixelCount, inputVectors);
                }
                double gain = 20.0;
                median = this.medianDiagonal(covarianceMatrix);
                if (!showQb) {
                    for (int rowIndex = 0; rowIndex < this.arrayMicCount; rowIndex++) {
                        rightMatrix = Times.o(constraints[rowIndex], Times.o(covarianceMatrix, constraints[rowIndex]));
                        // Only the first constraint's result replaces covarianceMatrix. Later
                        // constraints in the same loop then work on the replaced matrix.
                        // constraints and constraintPowers need at least arrayMicCount entries.
                        if (!hideIndicator && keepFirstWeights && (rowIndex == 0)) {
                            for (int col = 0; col < length; col++) {
                                for (int row = 0; row < length; row++) {
                                    covarianceMatrix.re[row][col] = rightMatrix.re[row][col];
                                    covarianceMatrix.im[row][col] = rightMatrix.im[row][col];
                                }
                            }
                        }
                        constraintPowers[rowIndex] = this.medianDiagonal(rightMatrix);
                    }
                    // eigenVectors gets a copy of the symmetrized covariance before its diagonal
                    // is cleared.
                    symmetrize(covarianceMatrix);
                    for (int col = 0; col < length; col++) {
                        for (int row = 0; row < length; row++) {
                            eigenVectors.re[row][col] = covarianceMatrix.re[row][col];
                            eigenVectors.im[row][col] = covarianceMatrix.im[row][col];
                        }
                    }
                }
                if (showQb) {
                    for (int rowIndex = 0; rowIndex < this.arrayMicCount; rowIndex++) {
                        rightMatrix = matrixPower(gain, covarianceMatrix);
                        rightMatrix = Times.o(constraints[rowIndex], Times.o(rightMatrix, constraints[rowIndex]));
                        symmetrize(rightMatrix);        // Avoid numerical errors
                        rightMatrix = matrixPowerClamped(gain, rightMatrix);
                        if (!hideIndicator && keepFirstWeights && (rowIndex == 0)) {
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

                    // The diagonal holds each channel's auto power. Clearing it (real part only)
                    // keeps uncorrelated per-channel noise out of the eigendecomposition.
                    this.zeroDiagonal(covarianceMatrix);

                    if (useProjection) {    // y=Cx   y'=QyQ   x'=CTy'C
                        Zmat tempMatrix = Times.o(projectionLeft, Times.o(covarianceMatrix, projectionRight));
                        // The projections refill the diagonal, so it is cleared between them and
                        // again after copying back.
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
                    // Fills selectedIndices with the sort order and shifts and floors the
                    // eigenvalues in place. selectedIndices must have one entry per eigenvalue.
                    adjustSpectrum(1.0E6, eigenvalueSpectrum, selectedIndices);
                    int vectorCount = selectedIndices.length;
                    this.weightMatrix = new double[pixelCount][vectorCount];
                    Zmat U = new Zmat(length, vectorCount);
                    int sortedindex = 0;
                    for (int point = 0; point < vectorCount; point++) {
                        int index = this.selectedIndices[point];
                        // With exponent -1 each weight is the reciprocal of the adjusted
                        // eigenvalue.
                        this.eigenWeights[point] = Math.pow(eigenvalueSpectrum.D.re[index], exponent);
                        for (int row = 0; row < length; row++) {
                            U.re[row][point] = eigenvalueSpectrum.U.re[row][index];
                            U.im[row][point] = eigenvalueSpectrum.U.im[row][index];
                        }
                    }
                    for (int pn = 0; pn < pixelCount; pn++) {
                        if (blurLevel > 1) this.progressBar.show(pn, pixelCount);
                        // Collect array responses with columns in order of selected eigenvalues
                        if (!this.activeMask[pn]) continue;
                        // weightMatrix[pn][k] = |v^H u_k|^2, the power of the pixel's unit
                        // steering vector along eigenvector k. Inactive pixels keep zero rows.
                        Zmat tempMatrix = Times.o(this.rowVectors[pn], U);
                        double[][] tempRe = tempMatrix.re;
                        double[][] tempIm = tempMatrix.im;
                        for (int col = 0; col < vectorCount; col++) {
                            this.weightMatrix[pn][col] = tempRe[0][col] * tempRe[0][col] + tempIm[0][col] * tempIm[0][col];
                        }
                    }

                    // Each eigenvector is assigned to the primary and secondary ROI of the pixel
                    // where its response peaks. If every response is zero, pixel 0 decides.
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
                            // Eigenvectors peaking in another ROI get eigenWeights[0]. index ends
                            // one past the last column weighted below eigenWeights[0]. Example:
                            // weights {5, 5, 2, 5} give index 3, so the first three columns are
                            // used.
                            activeWeights[col] = (maskGlobal[col] == roiMask[row]) ? this.eigenWeights[col] : this.eigenWeights[0];
                            if (activeWeights[col] < this.eigenWeights[0])
                                index = col;
                        }
                        // Normalization is skipped when every column is in use.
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
                        // v = (sum w/a)^2 / sum w/a^2. Example: w {0.5, 0.5} and a {1, 2} give
                        // 0.75^2 / 0.625 = 0.9. The largest v per ROI is kept and capped at 1.0
                        // below.
                        double v = (norm * norm) / contrast;
                        if (!(v > maxWeightSq[b])) continue;
                        maxWeightSq[b] = v;
                    }

                    // Lower bound for the per-ROI factor: 0.5 in linear-diminish mode, with
                    // splitOnRoi or with the indicator hidden, otherwise 0.85.
                    double threshold = 0.85;
                    boolean isY = displayImage.getRoi() != null;
                    if (logCount == 3 || splitOnRoi || hideIndicator) threshold = 0.5;
                    for (int roiIdx = 0; roiIdx < roiListCount; roiIdx++) {
                        if (maxWeightSq[roiIdx] > 1.0) maxWeightSq[roiIdx] = 1.0;
                        maxWeightNormalized[roiIdx] = sqrt(maxWeightSq[roiIdx]);
                        // Example: maxWeightSq 0.81 gives 0.9. With logCount 2 that becomes
                        // 0.9^0.25, about 0.974.
                        if (logCount == 1) maxWeightNormalized[roiIdx] = pow(maxWeightNormalized[roiIdx], 0.85);
                        else if (logCount == 2) maxWeightNormalized[roiIdx] = pow(maxWeightNormalized[roiIdx], 0.25);
                        else if (logCount == 3) {
                            maxWeightNormalized[roiIdx] = maxWeightNormalized[roiIdx] - 0.05;
                        }    // Linear diminish
                        if (maxWeightNormalized[roiIdx] < threshold) maxWeightNormalized[roiIdx] = threshold;
                        // Kept below 1 because computeWeights returns false for a threshold of 1
                        // or more.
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
                        // If computeWeights returns false, the row keeps its earlier normalized
                        // weights.
                        this.computeWeights(threshColIdx, this.weightMatrix[pixel], maxWeightNormalized[roiMask[pixel]], activeWeights, -1);
                        double weightedSum = 0.0;
                        for (int col = 0; col < threshColIdx; col++)
                            weightedSum += (this.weightMatrix[pixel][col] * activeWeights[col]);
                        // With exponent -1 this is 1 / (sum * length). Example: a sum of 0.5 with
                        // 32 channels gives 0.0625.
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
                            // Uses the processed covariance, whose diagonal has been cleared.
                            Zmat anchor = Times.o(rowVectors[maxPixel], Times.o(covarianceMatrix, conjVectors[maxPixel]));
                            double y = (anchor.getRe()[0][0] / length) / maxValue;
                            for (int index = 0; index < pixelCount; index++)
                                outputData[index] = (float) (outputData[index] * y);
                        }
                    }
                } else {    // Covariance only baseline
                    // v^H C v / length per pixel. This branch does not clear the diagonal. With
                    // hideIndicator, pixels outside every primary ROI are zeroed.
                    for (int index = 0; index < pixelCount; index++) {
                        if (this.blurLevel > 1) this.progressBar.show(index, pixelCount);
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
                    // Flooring at Float.MIN_VALUE keeps the logarithm finite, so zero power maps
                    // to a fixed lowest dB value.
                    if (p < Float.MIN_VALUE) p = Float.MIN_VALUE;
                    outputData[index] = (float) (this.logScale * log(p)) + this.calibrationOffset;    // Output in log domain
                }
                if (referencePower < Float.MIN_VALUE) referencePower = Float.MIN_VALUE;
                referencePower = (float) (this.logScale * log(referencePower)) + this.calibrationOffset;
                // Only the first roiCount constraint powers are converted, although arrayMicCount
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
        // A zero or negative sum leaves data unchanged.
        if (sum > 0.0)
            for (int p = 0; p < count; p++) data[p] = data[p] / sum;
    }

    /**
     * Holds the covarianceMatrix lock while symmetrizing it and clearing steeringMatrix. It also
     * turns projection and refinement off and clears and disables the checkbox. steeringMatrix
     * must be at least elementCount square.
     */
    void resetState()
    {
        synchronized (this.covarianceMatrix) {
            this.symmetrize(this.covarianceMatrix);

            for (int col = 0; col < elementCount; col++)// X symmetric
            {
                // Each pass clears both (row, col) and (col, row), so walking the lower triangle
                // covers every entry.
                for (int row = col; row < elementCount; row++) {
                    this.steeringMatrix.re[row][col] = 0d;
                    this.steeringMatrix.im[row][col] = 0d;
                    this.steeringMatrix.re[col][row] = 0d;
                    this.steeringMatrix.im[col][row] = 0d;
                }
            }

            this.checkbox.setEnabled(false);
            this.useProjection = false;
            this.refined = false;
            this.checkbox.setEnabled(false);
            this.checkbox.setSelected(false);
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
        // A spectrum with no positive value is left unchanged. Example: gain 100 and maximum 5
        // give a floor of 0.05.
        if (maxValue <= 0d) return;
        double limit = maxValue / gain;

        for (int col = 0; col < length; col++) {
            if (eigenvalues[col] < limit) eigenvalues[col] = limit;
        }
    }

    /**
     * Reduces each real diagonal entry by 1 / [C^-1]_ii, built from the clamped eigen
     * decomposition C = U D U^H. Entries that are zero or negative are left alone, and the
     * imaginary part is untouched. Always returns true.
     */
    public boolean OptimizeDiagonalAdaptive(Zmat zmat, int power)
        {
            this.symmetrize(zmat);

            Zspec spectrum = new Zspec(zmat);
            double maxSpectrumRange = pow(10.0, power);
            // The floor at maximum / 10^power keeps every 1 / eigenvalue finite when the maximum
            // is positive.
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
                    // Example: diagonal 4, value 3.9 and power 2 give a limit of 0.04, and the
                    // entry becomes 0.1.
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
        }
    void zeroDiagonal(Zmat matrix) {
        // Assumes a square matrix and clears only the real part.
        int dim = matrix.nr;
        for (int index = 0; index < dim; index++) matrix.re[index][index] = 0.0;
    }
    // Computes normalized vector of minimum power terms

    boolean computeWeights(int count, double[] weights, double threshold, double[] eigenvalues, int scaleFactor) {
        // Returns false, leaving weights untouched, when scaleFactor is positive, the threshold is
        // 1 or more, or the root cannot be bracketed.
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
            // The root search needs value(0) < 0 and value(X) > 0 to bracket a sign change.
            double X = rf.upperBound();
            if (rf.value(X) <= 0.0) return false;
            resonance = RootFinder.findRoot(d, X, rf.tolerance(), rf);
        }
        // When no root is searched the shift stays 0, so each weight is scaled by 1 / eigenvalue^2
        // before normalizing.
        rf.setShift(resonance);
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

    /**
     * Screens channels by diagonal power and rescales the covariance so that each kept diagonal
     * becomes diagonalScale^2 * threshold. Excluded channels get level 0, and their rows and
     * columns are cleared. It also builds unit steering vectors with excluded channels zeroed,
     * plus their conjugate rows.
     */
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
        // At least two thirds of the channels, by integer division, must pass. Example: 32
        // channels need 21.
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
            // A zero-energy steering vector for any active pixel rejects the whole frame. The
            // vectors of earlier pixels are then already rewritten.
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

}
