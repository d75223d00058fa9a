/*
 * Supplies the constant text "truststore" to install4j; evaluate casts its two arguments to
 * context and action, eval ignores them, and PrimitiveWrapper.wrap hands the string back as the
 * result.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_16 extends Script {


    private Object eval(InstallerContext context, InstallAction action) throws Exception {

        return "truststore";

    }


    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) objects[0], (InstallAction) objects[1]));
    }
}
