/*
 * Chooses a name for this machine's installation: in unattended mode a non-blank atomName variable
 * wins, otherwise the local host's canonical name is looked up, and any failure is logged and
 * replaced by "localhost". evaluate casts the two arguments and wraps the string result.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.net.InetAddress;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_17 extends Script {

    /**
     * Get the atom name in unattended mode if given, otherwise the host name of this machine.
     */
    private Object eval(InstallerContext context, InstallAction action) throws Exception {

		try {
            if (context.isUnattended()) {
                String atomName = (String) context.getVariable("atomName");
                // Blank checks use trim, but the value is returned untrimmed, so " node1 " comes
                // back with its spaces; in interactive runs atomName is never consulted.
                if (atomName != null && atomName.trim().length() > 0) {
                    return atomName;
                }
            }
    
    		return InetAddress.getLocalHost().getCanonicalHostName();        
        } catch (Throwable t) {
    		Util.logError(t, new StringBuilder("Unable to extract host name from JVM. ").append(t.getMessage()).toString());
        }

		return "localhost";
    }
    
    

    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) objects[0], (InstallAction) objects[1]));
    }
}
