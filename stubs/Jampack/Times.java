// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

public class Times {
    /** A*B */
    public static Zmat o(Zmat A, Zmat B) {
        if (A.nc != B.nr) throw new JampackException("Unconformity in product");
        Zmat C = new Zmat(A.nr, B.nc);
        for (int i = 0; i < A.nr; i++) {
            double[] cr = C.re[i], ci = C.im[i], ar = A.re[i], ai = A.im[i];
            for (int k = 0; k < A.nc; k++) {
                double xr = ar[k], xi = ai[k];
                if (xr == 0 && xi == 0) continue;
                double[] br = B.re[k], bi = B.im[k];
                for (int j = 0; j < B.nc; j++) {
                    cr[j] += xr * br[j] - xi * bi[j];
                    ci[j] += xr * bi[j] + xi * br[j];
                }
            }
        }
        return C;
    }

    /** D*B with D diagonal. */
    public static Zmat o(Zdiagmat D, Zmat B) {
        if (D.n != B.nr) throw new JampackException("Unconformity in product");
        Zmat C = new Zmat(B.nr, B.nc);
        for (int i = 0; i < B.nr; i++)
            for (int j = 0; j < B.nc; j++) {
                C.re[i][j] = D.re[i] * B.re[i][j] - D.im[i] * B.im[i][j];
                C.im[i][j] = D.re[i] * B.im[i][j] + D.im[i] * B.re[i][j];
            }
        return C;
    }

    /** A*D with D diagonal. */
    public static Zmat o(Zmat A, Zdiagmat D) {
        if (A.nc != D.n) throw new JampackException("Unconformity in product");
        Zmat C = new Zmat(A.nr, A.nc);
        for (int i = 0; i < A.nr; i++)
            for (int j = 0; j < A.nc; j++) {
                C.re[i][j] = A.re[i][j] * D.re[j] - A.im[i][j] * D.im[j];
                C.im[i][j] = A.re[i][j] * D.im[j] + A.im[i][j] * D.re[j];
            }
        return C;
    }

    /** s*A for a scalar s. */
    public static Zmat o(Z s, Zmat A) {
        Zmat C = new Zmat(A.nr, A.nc);
        for (int i = 0; i < A.nr; i++)
            for (int j = 0; j < A.nc; j++) {
                C.re[i][j] = s.re * A.re[i][j] - s.im * A.im[i][j];
                C.im[i][j] = s.re * A.im[i][j] + s.im * A.re[i][j];
            }
        return C;
    }
}
