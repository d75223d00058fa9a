/*
 * Checks the username, password and atomName installer variables and returns true only when all
 * three are non-blank and atomName holds none of the listed reserved characters, showing an error
 * dialog for each failed check. evaluate casts the three arguments and wraps the boolean.
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_18 extends Script {


    /**
     * Validate the input.
     */
    private boolean eval(InstallerContext context, InstallerScreen component, FormEnvironment formEnvironment) throws Exception {

    	String username = (String) context.getVariable("username");
    	String password = (String) context.getVariable("password");
    	String atomName = (String) context.getVariable("atomName");
    	
        boolean hasUsername = username != null && username.trim().length() > 0;
        boolean hasPassword = password != null && password.trim().length() > 0;
        boolean hasAtomName = atomName != null && atomName.trim().length() > 0;
        
        // Missing fields only raise the dialog here; the method still goes on to the character
        // check, so a blank password with atomName "a:b" shows two messages before returning
        // false.
        if (!hasUsername || !hasPassword || !hasAtomName) {
            Util.showErrorMessage("User Name, Password, and Atom Name are required to proceed.");
        }
        
        if (hasAtomName) {
            if (atomName.contains("/") ||
                atomName.contains("\\") ||
                atomName.contains("?") ||
                atomName.contains("*") ||
                atomName.contains(":") ||
                atomName.contains("|") ||
                atomName.contains("\"") || 
                atomName.contains("<") ||
                atomName.contains(">") ||
                atomName.contains("¥")
                ) {
                Util.showErrorMessage("Atom Name cannot contain any of these characters: / \\ ? * : | \" < > ¥");
                return false;
            }
        }
        
        // Same as hasUsername && hasPassword && hasAtomName; e.g. all three present with atomName
        // "node1" gives true, while an empty username gives false after the first dialog.
        return !(!hasUsername || !hasPassword || !hasAtomName);
    }

    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) objects[0], (InstallerScreen) objects[1], (FormEnvironment) objects[2]));
    }
}
