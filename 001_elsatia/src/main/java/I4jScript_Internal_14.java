/*
 * Supplies a fixed platform base URL string to install4j: evaluate casts its arguments to the
 * installer context and action, and eval ignores both and returns the same constant every time.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_14 extends Script {

    /**
     * Platform base URL.
     */
    private Object eval(InstallerContext context, InstallAction action) throws Exception {

		return "https://platform.example";
		
    }


    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) objects[0], (InstallAction) objects[1]));
    }
}
