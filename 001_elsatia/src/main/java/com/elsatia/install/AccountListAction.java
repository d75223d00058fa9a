/*
 * Signs in to the platform in two requests and stores what later installer steps need in context
 * variables. executeInstall first POSTs the form-encoded application name to the token endpoint,
 * using the user's name and password as basic credentials, and keeps the token's id and secret. It
 * then GETs the account list for getFilter, this time with the token as credentials, and stores
 * parallel id and name lists. readReply turns each reply into its root element. On a non-2xx
 * status it shows the platform's error through processError and yields null, which ends the
 * sequence. Subclasses change the application and the filter through the two protected methods.
 */
package com.elsatia.install;

import com.elsatia.util.URLUtil;
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signs in to the platform with the user name and password of the sign-in form and lists the
 * accounts that may run the application. Sets tokenId and tokenSecret for the later requests, and
 * accountIds and accountNames (lists in the same order) for the account screen.
 */
public class AccountListAction extends BaseInstallAction {

	/**
	 * The application the token is asked for.
	 */
	protected String getApplicationName() {
		return "Atom";
	}

	/**
	 * Which of the user's accounts are listed.
	 */
	protected FilterType getFilter() {
		return FilterType.atom;
	}

	/**
	 * Returns true only when both requests succeed and at least one account is listed; every
	 * failure path shows its own message and returns false. tokenId and tokenSecret are set as
	 * soon as the token arrives, so they stay set even if the account request fails afterwards.
	 */
	private boolean executeInstall(Context context) {
		ProgressInterface progressInterface = context.getProgressInterface();
		progressInterface.setStatusMessage("Signing in.");
		progressInterface.setIndeterminateProgress(true);

		String platformURL = (String) context.getVariable(InstallConstants.PLATFORM_URL);
		String username = (String) context.getVariable("username");
		String password = (String) context.getVariable("password");
		boolean success = false;
		try {
			// The sign-in asks for a token for the application, with the user's own credentials.
			String message = String.format("application=%s", URLEncoder.encode(getApplicationName(), "UTF-8"));
			// The form value is URL-encoded, so a name with spaces or an ampersand stays a single
			// field; processConnection appends the charset to the content type.
			HttpURLConnection c = processConnection(URLUtil.makeUrlString(platformURL, "token"), username, password, message, "application/x-www-form-urlencoded");
			Element token = readReply(c);
			if (token != null) {
				String tokenId = token.getAttribute("id");
				String tokenSecret = token.getAttribute("secret");
				context.setVariable("tokenId", tokenId);
				context.setVariable("tokenSecret", tokenSecret);

				progressInterface.setStatusMessage("Retrieving accounts.");
				// The filter goes out as the enum constant's name, e.g. FilterType.atom gives
				// ?filter=atom.
				String url = URLUtil.makeUrlString(platformURL, "account") + "?filter=" + getFilter().name();
				Element accounts = readReply(processConnection(url, tokenId, tokenSecret, null, null));
				if (accounts != null) {
					List<String> accountIds = new ArrayList<String>();
					List<String> accountNames = new ArrayList<String>();
					// getElementsByTagName searches all descendants in document order, so index i
					// of accountIds always matches index i of accountNames; an absent attribute
					// becomes the empty string.
					NodeList nodes = accounts.getElementsByTagName("Account");
					for (int i = 0; i < nodes.getLength(); i++) {
						Element account = (Element) nodes.item(i);
						accountIds.add(account.getAttribute("id"));
						accountNames.add(account.getAttribute("name"));
					}
					// Both lists are stored even when empty, so the account screen sees this
					// result rather than an earlier one.
					context.setVariable("accountIds", accountIds);
					context.setVariable("accountNames", accountNames);
					if (accountIds.isEmpty()) {
						Util.showErrorMessage(String.format("User %s has no account that may run %s.", username, getApplicationName()));
					} else {
						success = true;
					}
				}
			}
		} catch (Exception e) {
			logException(this, e);
			Util.showErrorMessage("Unable to sign in to the platform: " + e.getMessage());
		}

		progressInterface.setPercentCompleted(100);
		progressInterface.setStatusMessage("");
		return success;
	}

	/**
	 * @return the root element of a 2xx reply, or null after showing an error reply.
	 */
	private Element readReply(HttpURLConnection c) throws Exception {
		int responseCode = c.getResponseCode();
		// Only 200 to 299 counts; for example a 401 for a wrong password goes to processError,
		// which reads the error stream, and the null return makes the caller skip every later
		// step.
		if (responseCode >= 200 && responseCode < 300) {
			InputStream inputStream = c.getInputStream();
			try {
				// The stream is closed in finally even when parsing throws; the parse exception
				// reaches the catch in executeInstall.
				return parseResponse(inputStream).getDocumentElement();
			} finally {
				inputStream.close();
			}
		}
		processError(c);
		return null;
	}

	public boolean install(InstallerContext context) throws UserCanceledException {
		return executeInstall(context);
	}

	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		// This action writes nothing to disk, so uninstalling has nothing to undo and reports
		// success.
		return true;
	}

}
