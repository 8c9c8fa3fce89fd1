// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

public class Norm {
    /** Frobenius norm (scaled by the largest entry to avoid overflow). */
    public static double fro(Zmat A) {
        double max = 0;
        for (int i = 0; i < A.nr; i++)
            for (int j = 0; j < A.nc; j++)
                max = Math.max(max, Math.max(Math.abs(A.re[i][j]), Math.abs(A.im[i][j])));
        if (max == 0 || Double.isInfinite(max)) return max;
        double sum = 0;
        for (int i = 0; i < A.nr; i++)
            for (int j = 0; j < A.nc; j++) {
                double r = A.re[i][j] / max, m = A.im[i][j] / max;
                sum += r * r + m * m;
            }
        return max * Math.sqrt(sum);
    }
}
