// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

public class H {
    /** Conjugate transpose. */
    public static Zmat o(Zmat A) {
        Zmat C = new Zmat(A.nc, A.nr);
        for (int i = 0; i < A.nr; i++)
            for (int j = 0; j < A.nc; j++) {
                C.re[j][i] = A.re[i][j];
                C.im[j][i] = -A.im[i][j];
            }
        return C;
    }
}
