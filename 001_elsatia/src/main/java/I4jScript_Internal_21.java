/*
 * Decides whether an account has been chosen before leaving the account screen: unattended runs
 * need a non-null accountId variable, interactive runs need a selectedAccountIndex of zero or
 * more. When neither holds, an error dialog explains both options and false is returned.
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
public class I4jScript_Internal_21 extends Script {


    /**
     * Require a selected account, or an accountId in unattended mode.
     */
    private boolean eval(InstallerContext context, InstallerScreen component, FormEnvironment formEnvironment) throws Exception {
    	
        boolean valid = false;
        int selectedIndex = -1;
        
        if (context.isUnattended()) {
           // Only presence is checked here, so an empty accountId string is accepted.
           valid = context.getVariable("accountId") != null;
        } else {
            // A missing index leaves selectedIndex at -1 and so fails; index 0, which the
            // single-account screen script sets, passes.
            if (context.getVariable("selectedAccountIndex") != null) {
    	    	    selectedIndex = (Integer)context.getVariable("selectedAccountIndex");
            }
            valid = selectedIndex > -1;
        }
        
	    	if (!valid) {
	        		Util.showErrorMessage("You must select an account or specify an accountId via -q -VaccountId=[accountId] before proceeding.");
	        }
	    	
	    	return valid;
	    }
    

    @Override
    protected Object evaluate(Object[] objects) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) objects[0], (InstallerScreen) objects[1], (FormEnvironment) objects[2]));
    }
}
