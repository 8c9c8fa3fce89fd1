// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

public class Minus {
    public static Zmat o(Zmat A, Zmat B) {
        if (A.nr != B.nr || A.nc != B.nc) throw new JampackException("Matrices not conformable for subtraction");
        Zmat C = new Zmat(A.nr, A.nc);
        for (int i = 0; i < A.nr; i++)
            for (int j = 0; j < A.nc; j++) {
                C.re[i][j] = A.re[i][j] - B.re[i][j];
                C.im[i][j] = A.im[i][j] - B.im[i][j];
            }
        return C;
    }
}
