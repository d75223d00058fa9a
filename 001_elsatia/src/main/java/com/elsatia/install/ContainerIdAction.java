/*
 * Registers this machine as a container with the platform and stores the id the platform returns.
 * executeInstall builds an AddContainer XML message from installer variables, the local host name
 * and the OS name. It sends the message through processConnection to the account's container URL,
 * using the token id and secret. A 2xx reply goes to processResponse, which sets the cid,
 * containerid, newline and account variables. Any other reply or an exception sets the fail flag.
 * Subclasses add attributes through getExtraAddContainerAttributes, and uninstall only clears the
 * progress display and reports the negated flag.
 */
package com.elsatia.install;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Action used to get the AtomId/ContainerId from the platform.
 * 
 */
public class ContainerIdAction extends BaseInstallAction {

	/**
	 * Set to true on a non-2xx reply, on any exception during install, or when the reply is a
	 * UserMessage; both install and uninstall return its negation.
	 */
	private boolean fail = false;
	private String message = "Retrieving Connector Id";

	public boolean isFail() {
		return fail;
	}
	public void setFail(boolean fail) {
		this.fail = fail;

	}


	public String getMessage() {
		// The stored text goes through replaceVariables on every read, so variable references in
		// it are resolved when the message is shown, not when it is set.
		return replaceVariables(message);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Hook for subclasses: the returned text is placed verbatim inside the Container element after
	 * firstVersion, so it must be valid attribute text; the base class adds nothing.
	 */
	protected String getExtraAddContainerAttributes(Context context) {

		return "";
	}

	private boolean executeInstall(Context context) {
		ProgressInterface progressInterface = context.getProgressInterface();
		progressInterface.setStatusMessage(getMessage());
		progressInterface.setIndeterminateProgress(true);
		
		String tokenId = (String)context.getVariable("tokenId");
		String tokenSecret = (String)context.getVariable("tokenSecret");
		String platformURL = (String)context.getVariable("platformURL");
		Integer accountIndex = (Integer)context.getVariable("selectedAccountIndex");
		@SuppressWarnings("unchecked")
		List<String> accountIds = (List<String>)context.getVariable("accountIds");
		// Unattended runs take the accountId variable directly; interactive runs index the account
		// list with the selection, e.g. index 1 of [a, b] gives b.
		String accountId = context.isUnattended() ? (String)context.getVariable("accountId") : accountIds.get(accountIndex);
		progressInterface.setPercentCompleted(0);
		InputStream serverResponse = null;
		try {
			String hostName = InetAddress.getLocalHost().getCanonicalHostName();
			String atomName = (String) context.getVariable("atomName");
			String version = replaceVariables((String)context.getVariable("version"));
			// Escapes the name for a double-quoted XML attribute. The ampersand is replaced first
			// so later entities are not escaped again: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
			String atomNameSend = atomName.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			Util.logInfo(this, getExtraAddContainerAttributes(context));
			// The same version value fills both latestVersion and firstVersion.
			String httpMessage = String.format(
					"<AddContainer><Container hostName=\"%s\" name=\"%s\" osname=\"%s\" latestVersion=\"%s\" firstVersion=\"%s\" %s/></AddContainer>",
					hostName, atomNameSend, System.getProperty("os.name"), version, version, getExtraAddContainerAttributes(context));
			Util.logInfo(this, httpMessage);
			// For platformURL P and account A this gives P/account/A/container.
			String url = String.format("%s/account/%s/container", platformURL, accountId);
			HttpURLConnection httpConn = processConnection(url, tokenId, tokenSecret, httpMessage, "application/xml");
			
			int responseCode = httpConn.getResponseCode();
			// Only codes 200 to 299 count as success; for example 201 is parsed, while 302 or 401
			// go to processError.
			if (responseCode >= 200 && responseCode < 300) {
				serverResponse = httpConn.getInputStream();
				processResponse(serverResponse, context, accountId);
			} else {
				processError(httpConn);
				fail = true;
			}
		} catch (Exception e) {
			logException(this, e);
			fail = true;
		} finally {
			// The stream is closed only if a success reply opened it, and a close failure is
			// logged without changing the result.
			if (serverResponse != null) {
				try {
					serverResponse.close();
				} catch (IOException e) {
					logException(this, e);
				}
			}
		}

		progressInterface.setPercentCompleted(100);
		progressInterface.setStatusMessage("");

		return !isFail();

	}

	private boolean executeUninstall(Context context) {
		ProgressInterface progressInterface = context.getProgressInterface();
		progressInterface.setStatusMessage(getMessage());
		progressInterface.setPercentCompleted(100);
		progressInterface.setStatusMessage("");
		return !isFail();
	}

	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		return executeInstall(context);
	}

	@Override
	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		return executeUninstall(context);
	}

	private void processResponse(InputStream is, Context context, String accountId) throws Exception {

		// the response is not trusted to resolve external entities
		Document doc = parseResponse(is);
		// The id is the text value of the root element's first child.
		String containerId = doc.getDocumentElement().getFirstChild().getNodeValue();
		// A root named UserMessage marks a platform-side error: install fails and the nested text
		// is shown to the user instead of storing an id.
		if (doc.getDocumentElement().getNodeName().equals("UserMessage")) {
			setFail(true);
			Util.showErrorMessage(doc.getDocumentElement().getFirstChild().getFirstChild().getNodeValue());
		} else if (containerId != null) {
			// Besides the bare id, these variables hold complete property lines. For example, id
			// 42 gives com.elsatia.container.id=42, ready to be written into the configuration file.
			context.setVariable("cid", containerId);
			context.setVariable("containerid", "com.elsatia.container.id=" + containerId);
			// The line separator of the running system is stored so templates can join the
			// property lines.
			context.setVariable("newline", System.getProperty("line.separator"));
			context.setVariable("account", "com.elsatia.container.account=" + accountId);
		}

	}

}
