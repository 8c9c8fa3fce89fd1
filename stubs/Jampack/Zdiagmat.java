// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

public class Zdiagmat {
    public int n, bx = 1;
    public double[] re, im;

    public Zdiagmat(int n) {
        if (n < 0) throw new JampackException("Negative diagonal size");
        this.n = n;
        re = new double[n];
        im = new double[n];
    }
}
