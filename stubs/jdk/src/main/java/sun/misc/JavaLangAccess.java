/*
 * Stand-in for the JDK 6-8 internal sun.misc.JavaLangAccess, which JDK 17 lacks: only the members
 * the project calls, read from the throwable's own stack trace.
 */
package sun.misc;

public class JavaLangAccess {

    public int getStackTraceDepth(Throwable t) {
        return t.getStackTrace().length;
    }

    public StackTraceElement getStackTraceElement(Throwable t, int index) {
        return t.getStackTrace()[index];
    }
}
