/*
 * Fills the account JList from the accountNames variable each time it runs, keeping the list's
 * order. evaluate casts four arguments, the last being the JList, and returns null because the
 * script yields no value.
 */
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_22 extends Script {

    /**
     * Populate the account list from the accountNames variable.
     */
    private void eval(Context context, FormComponent component, FormEnvironment formEnvironment, JList accountNamesList) throws Exception {

		@SuppressWarnings("unchecked")
		List<String> accountNames = (List<String>)context.getVariable("accountNames");
	
		// A new model is built on every run instead of reusing the list's current one, so earlier
		// entries never linger; with a null or empty accountNames the list ends up empty.
		DefaultListModel model = new DefaultListModel();
		
		if (accountNames != null && !accountNames.isEmpty()) {
			for (String s : accountNames) {
				model.addElement(s);
			}
		} else {
		    model.clear();
		}
		
		accountNamesList.setModel(model);
		
    }

    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        eval((Context) objects[0], (FormComponent) objects[1], (FormEnvironment) objects[2], (JList) objects[3]);
        return null;
    }
}
