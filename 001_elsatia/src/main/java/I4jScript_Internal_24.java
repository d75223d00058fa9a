/*
 * Supplies a fixed platform base URL to the uninstaller: evaluate casts its arguments to the
 * uninstaller context and uninstall action, and eval ignores them and returns the same constant
 * string.
 */
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_24 extends Script {

    /**
     * Platform base URL.
     */
    private Object eval(UninstallerContext context, UninstallAction action) throws Exception {

		return "https://platform.example";
    }

    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        return PrimitiveWrapper.wrap(eval((UninstallerContext) objects[0], (UninstallAction) objects[1]));
    }
}
