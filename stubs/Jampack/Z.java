// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

public class Z {
    public double re, im;

    public Z() { }
    public Z(double re) { this.re = re; }
    public Z(double re, double im) { this.re = re; this.im = im; }
}
