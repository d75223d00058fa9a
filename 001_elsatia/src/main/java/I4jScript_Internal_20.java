import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.util.List;

/**
 * User-defined script helper class.
 */
public class I4jScript_Internal_20 extends Script {

    /**
     * If there is more than one account, then display this form.
     * Otherwise, set the selectedAccountIndex variable to 0 and 
     * continue to the next screen.
     */
    private boolean eval(InstallerContext context, InstallerScreen component) throws Exception {

		List<String> accountIds = (List<String>)context.getVariable("accountIds");
   			
        // With no accountIds variable, the screen is shown and no index is preset.
        if (accountIds == null) {
            return true;
        } 

		// The screen is shown for zero accounts as well as several; only exactly one skips it.
		boolean showScreen = accountIds.size() != 1;
	
	   	if (!showScreen) {
	       	// With a single account its index is preset, so later steps can read it without a
	       	// selection.
	       	context.setVariable("selectedAccountIndex", new Integer(0));
    		}
    		
    		return showScreen;
	   	}
	    			
	    @Override
	    protected Object evaluate(Object[] objects) throws Exception {
	        return PrimitiveWrapper.wrap(eval((InstallerContext) objects[0], (InstallerScreen) objects[1]));
	    }
	}
