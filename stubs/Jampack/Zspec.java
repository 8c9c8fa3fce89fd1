// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

/** Eigen-decomposition A = U*D*U^H of a Hermitian matrix by the cyclic complex Jacobi method. */
public class Zspec {
    public Zmat U;
    public Zdiagmat D;

    public Zspec(Zmat A) {
        int n = A.nr;
        if (A.nc != n) throw new JampackException("Matrix not square");
        double[][] ar = new double[n][n], ai = new double[n][n];
        double total = 0;
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {       // use the Hermitian part of A
                ar[i][j] = 0.5 * (A.re[i][j] + A.re[j][i]);
                ai[i][j] = 0.5 * (A.im[i][j] - A.im[j][i]);
                total += ar[i][j] * ar[i][j] + ai[i][j] * ai[i][j];
            }
        double[][] vr = new double[n][n], vi = new double[n][n];   // rows of vr,vi = columns of U
        for (int i = 0; i < n; i++) vr[i][i] = 1;
        double skip = 1e-20 * Math.sqrt(total);
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++)
                for (int q = p + 1; q < n; q++) off += ar[p][q] * ar[p][q] + ai[p][q] * ai[p][q];
            if (off <= 1e-32 * total) break;
            for (int p = 0; p < n - 1; p++)
                for (int q = p + 1; q < n; q++) {
                    double g = Math.hypot(ar[p][q], ai[p][q]);
                    if (g <= skip) continue;
                    // e = exp(-i*arg(a_pq)); the unitary G has Gpp=c, Gpq=s, Gqp=-s*e, Gqq=c*e
                    double er = ar[p][q] / g, ei = -ai[p][q] / g;
                    double tau = (ar[q][q] - ar[p][p]) / (2 * g);
                    double t = (tau >= 0 ? 1 : -1) / (Math.abs(tau) + Math.hypot(1, tau));
                    double c = 1 / Math.hypot(1, t), s = t * c;
                    double app = ar[p][p] - t * g, aqq = ar[q][q] + t * g;
                    rotate(ar[p], ai[p], ar[q], ai[q], c, s, er, -ei);   // rows p,q <- G^H * rows p,q
                    for (int k = 0; k < n; k++) {                         // columns p,q by symmetry
                        ar[k][p] = ar[p][k]; ai[k][p] = -ai[p][k];
                        ar[k][q] = ar[q][k]; ai[k][q] = -ai[q][k];
                    }
                    ar[p][q] = ai[p][q] = ar[q][p] = ai[q][p] = 0;
                    ar[p][p] = app; ar[q][q] = aqq; ai[p][p] = ai[q][q] = 0;
                    rotate(vr[p], vi[p], vr[q], vi[q], c, s, er, ei);     // U <- U*G
                }
        }
        U = new Zmat(n, n);
        D = new Zdiagmat(n);
        for (int j = 0; j < n; j++) {
            D.re[j] = ar[j][j];
            for (int i = 0; i < n; i++) { U.re[i][j] = vr[j][i]; U.im[i][j] = vi[j][i]; }
        }
    }

    // x <- c*x - s*e*y,  y <- s*x + c*e*y  (x, y complex vectors, e = er + i*ei)
    static void rotate(double[] xr, double[] xi, double[] yr, double[] yi, double c, double s, double er, double ei) {
        for (int k = 0; k < xr.length; k++) {
            double ar = xr[k], ai = xi[k], br = er * yr[k] - ei * yi[k], bi = er * yi[k] + ei * yr[k];
            xr[k] = c * ar - s * br; xi[k] = c * ai - s * bi;
            yr[k] = s * ar + c * br; yi[k] = s * ai + c * bi;
        }
    }
}
