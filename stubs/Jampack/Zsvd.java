// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

/**
 * Singular values (descending, in S) and left singular vectors (U, full square) of A, by one-sided
 * Jacobi orthogonalization of the columns of W = A^H: W*V = (orthogonal columns), so A = V*Sigma*Q^H.
 * V is what is returned as U; the right singular vectors are not computed.
 */
public class Zsvd {
    public Zmat U;
    public Zdiagmat S;

    public Zsvd(Zmat A) {
        int m = A.nr, n = A.nc;
        double[][] wr = new double[m][], wi = new double[m][];   // rows here = columns of W = A^H
        double total = 0;
        for (int j = 0; j < m; j++) {
            wr[j] = A.re[j].clone();
            wi[j] = new double[n];
            for (int k = 0; k < n; k++) {
                wi[j][k] = -A.im[j][k];
                total += wr[j][k] * wr[j][k] + wi[j][k] * wi[j][k];
            }
        }
        double[][] vr = new double[m][m], vi = new double[m][m];   // rows = columns of V
        for (int i = 0; i < m; i++) vr[i][i] = 1;
        double tiny = 1e-30 * total;   // columns below this squared norm count as zero
        for (int sweep = 0; sweep < 100; sweep++) {
            boolean rotated = false;
            for (int p = 0; p < m - 1; p++)
                for (int q = p + 1; q < m; q++) {
                    double a = 0, b = 0, gr = 0, gi = 0;   // a=|w_p|^2, b=|w_q|^2, g=w_p^H w_q
                    double[] xr = wr[p], xi = wi[p], yr = wr[q], yi = wi[q];
                    for (int k = 0; k < n; k++) {
                        a += xr[k] * xr[k] + xi[k] * xi[k];
                        b += yr[k] * yr[k] + yi[k] * yi[k];
                        gr += xr[k] * yr[k] + xi[k] * yi[k];
                        gi += xr[k] * yi[k] - xi[k] * yr[k];
                    }
                    if (a <= tiny || b <= tiny) continue;
                    double g = Math.hypot(gr, gi);
                    if (g <= 1e-15 * Math.sqrt(a) * Math.sqrt(b)) continue;
                    rotated = true;
                    double tau = (b - a) / (2 * g);
                    double t = (tau >= 0 ? 1 : -1) / (Math.abs(tau) + Math.hypot(1, tau));
                    double c = 1 / Math.hypot(1, t), s = t * c;
                    Zspec.rotate(xr, xi, yr, yi, c, s, gr / g, -gi / g);
                    Zspec.rotate(vr[p], vi[p], vr[q], vi[q], c, s, gr / g, -gi / g);
                }
            if (!rotated) break;
        }
        double[] sv = new double[m];
        Integer[] order = new Integer[m];
        for (int j = 0; j < m; j++) {
            double a = 0;
            for (int k = 0; k < n; k++) a += wr[j][k] * wr[j][k] + wi[j][k] * wi[j][k];
            sv[j] = Math.sqrt(a);
            order[j] = j;
        }
        java.util.Arrays.sort(order, (x, y) -> Double.compare(sv[y], sv[x]));
        U = new Zmat(m, m);
        for (int j = 0; j < m; j++)
            for (int i = 0; i < m; i++) { U.re[i][j] = vr[order[j]][i]; U.im[i][j] = vi[order[j]][i]; }
        S = new Zdiagmat(Math.min(m, n));
        for (int j = 0; j < S.n; j++) S.re[j] = sv[order[j]];
    }
}
