// Stand-in written for this project: replaces the Jampack library's class of the same name
// (only the members the program calls).
package Jampack;

public class JampackException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JampackException(String s) { super(s); }
}
