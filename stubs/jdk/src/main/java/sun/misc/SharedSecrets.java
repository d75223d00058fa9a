/*
 * Stand-in for the JDK 6-8 internal sun.misc.SharedSecrets, which JDK 17 lacks: only the member
 * the project calls.
 */
package sun.misc;

public class SharedSecrets {

    private static final JavaLangAccess JAVA_LANG_ACCESS = new JavaLangAccess();

    public static JavaLangAccess getJavaLangAccess() {
        return JAVA_LANG_ACCESS;
    }
}
