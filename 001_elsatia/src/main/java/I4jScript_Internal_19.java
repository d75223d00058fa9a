/*
 * Validates the proxy port text of a form field: an empty or whitespace-only value is accepted,
 * and any other value must parse as a long, or an error dialog is shown and false is returned.
 * evaluate unpacks seven arguments, unboxing the Character and Integers.
 */
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_19 extends Script {


    /**
     * Accept the proxy port only if it is empty or numeric.
     */
    private boolean eval(Context context, FormComponent component, FormEnvironment formEnvironment, char character, int position, String value, int flags) throws Exception {
        if (value != null && value.trim().length() > 0) {
            try {
                // The untrimmed value is parsed, so "8080" passes while " 8080" or "80a" fail; a
                // sign is allowed, so "-1" also passes this check.
                Long.parseLong(value);
            } catch (Exception e) {
                Util.showErrorMessage("Please ensure that proxy port is a numeric value.");
                return false;
            }
        }
        return true;
    }

    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        return PrimitiveWrapper.wrap(eval((Context) objects[0], (FormComponent) objects[1], (FormEnvironment) objects[2], ((Character)objects[3]).charValue(), ((Integer)objects[4]).intValue(), (String) objects[5], ((Integer)objects[6]).intValue()));
    }
}
