/*
 * Reports whether the installer is running on Windows: eval returns Util.isWindows(), and evaluate
 * casts its two arguments to the install4j context and action, then boxes the boolean through
 * PrimitiveWrapper so it can be returned as an Object.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_13 extends Script {

    /**
     * Verify that the OS is Windows.
     */
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {

		return Util.isWindows();
		
    }

    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) objects[0], (InstallAction) objects[1]));
    }
}
