// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

public class Zmat {
    public int nr, nc, bx = 1;
    public double[][] re, im;

    public Zmat(int nr, int nc) {
        if (nr < 0 || nc < 0) throw new JampackException("Negative matrix dimension");
        this.nr = nr;
        this.nc = nc;
        re = new double[nr][nc];
        im = new double[nr][nc];
    }

    public Z get(int i, int j) {
        return new Z(re[i - bx][j - bx], im[i - bx][j - bx]);
    }

    public void put(int i, int j, Z a) {
        re[i - bx][j - bx] = a.re;
        im[i - bx][j - bx] = a.im;
    }

    /** Copies A's leading block into rows ii1..ii2, columns jj1..jj2 (indices from bx). */
    public void put(int ii1, int ii2, int jj1, int jj2, Zmat A) {
        int m = ii2 - ii1 + 1, n = jj2 - jj1 + 1;
        if (ii1 < bx || jj1 < bx || ii2 - bx >= nr || jj2 - bx >= nc || m > A.nr || n > A.nc)
            throw new JampackException("Inconformity in put");
        for (int i = 0; i < m; i++) {
            System.arraycopy(A.re[i], 0, re[ii1 - bx + i], jj1 - bx, n);
            System.arraycopy(A.im[i], 0, im[ii1 - bx + i], jj1 - bx, n);
        }
    }

    public double[][] getRe() {
        double[][] r = new double[nr][];
        for (int i = 0; i < nr; i++) r[i] = re[i].clone();
        return r;
    }
}
