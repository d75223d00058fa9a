/*
 * Returns the literal text "${installer:containerBuildNumber}" as the script result; eval does no
 * substitution itself and ignores the context and action that evaluate casts from its arguments
 * before wrapping the string.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_23 extends Script {

    /**
     * Return the container build number variable reference.
     */
    private Object eval(InstallerContext context, InstallAction action) throws Exception {
		return "${installer:containerBuildNumber}";
    }

    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) objects[0], (InstallAction) objects[1]));
    }
}
