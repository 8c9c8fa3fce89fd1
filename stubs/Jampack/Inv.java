// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

public class Inv {
    /** Inverse of a square matrix by Gauss-Jordan elimination with partial pivoting. */
    public static Zmat o(Zmat A) {
        int n = A.nr;
        if (A.nc != n) throw new JampackException("Cannot invert a non-square matrix");
        double[][] ar = new double[n][], ai = new double[n][];
        double amax = 0;
        for (int i = 0; i < n; i++) {
            ar[i] = A.re[i].clone();
            ai[i] = A.im[i].clone();
            for (int j = 0; j < n; j++) amax = Math.max(amax, Math.hypot(ar[i][j], ai[i][j]));
        }
        Zmat X = new Zmat(n, n);
        double[][] xr = X.re, xi = X.im;
        for (int i = 0; i < n; i++) xr[i][i] = 1;
        double tol = amax * n * 1e-16;
        for (int k = 0; k < n; k++) {
            int p = k;
            double best = -1;
            for (int i = k; i < n; i++) {
                double m = Math.hypot(ar[i][k], ai[i][k]);
                if (m > best) { best = m; p = i; }
            }
            if (!(best > tol)) throw new JampackException("Singular matrix in Inv");
            double[] t;
            t = ar[k]; ar[k] = ar[p]; ar[p] = t;
            t = ai[k]; ai[k] = ai[p]; ai[p] = t;
            t = xr[k]; xr[k] = xr[p]; xr[p] = t;
            t = xi[k]; xi[k] = xi[p]; xi[p] = t;
            // scale pivot row by 1/pivot
            double d = ar[k][k] * ar[k][k] + ai[k][k] * ai[k][k];
            double pr = ar[k][k] / d, pi = -ai[k][k] / d;
            scaleRow(ar[k], ai[k], pr, pi, k);
            scaleRow(xr[k], xi[k], pr, pi, 0);
            for (int i = 0; i < n; i++) {
                if (i == k) continue;
                double fr = ar[i][k], fi = ai[i][k];
                if (fr == 0 && fi == 0) continue;
                subRow(ar[i], ai[i], ar[k], ai[k], fr, fi, k);
                subRow(xr[i], xi[i], xr[k], xi[k], fr, fi, 0);
            }
        }
        return X;
    }

    private static void scaleRow(double[] r, double[] m, double sr, double si, int from) {
        for (int j = from; j < r.length; j++) {
            double a = r[j], b = m[j];
            r[j] = a * sr - b * si;
            m[j] = a * si + b * sr;
        }
    }

    // row(r,m) -= f * row(pr,pm)
    private static void subRow(double[] r, double[] m, double[] pr, double[] pm, double fr, double fi, int from) {
        for (int j = from; j < r.length; j++) {
            r[j] -= fr * pr[j] - fi * pm[j];
            m[j] -= fr * pm[j] + fi * pr[j];
        }
    }
}
