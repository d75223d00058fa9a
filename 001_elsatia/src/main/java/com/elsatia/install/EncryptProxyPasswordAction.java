package com.elsatia.install;

import com.elsatia.util.crypto.CryptoUtil;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;

/**
 * An InstallAction that encrypts the proxy password entered by the user and does the necessary property manipulation
 * to commit that password to the atom configuration file so that it doesn't contain the unencrypted value.
 * 
 * If no proxy password has been entered by the user, then only the empty encrypted password property is set.
 */
public class EncryptProxyPasswordAction extends BaseInstallAction {

	/**
	 * Encrypted password property
	 */
	final static String ENCRYPTED_PASSWORD_PROPERTY = "com.elsatia.container.proxyPassword.encrypted=";
	/**
	 * Clear text (to be overwritten) password property
	 */
	final static String CLEARTEXT_PASSWORD_PROPERTY = "com.elsatia.container.proxyPassword=";

	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {

		boolean proceed = true;
		// Set first so the encrypted property line exists, with an empty value, when no password
		// is entered or a later step fails.
		context.setVariable(InstallConstants.PROXY_PASSWORD_ENCRYPTED, ENCRYPTED_PASSWORD_PROPERTY);
		String proxyPassword = (String) context.getVariable("proxyPassword");

		if (StringUtils.isNotEmpty(proxyPassword)) {
			// This is the full com.elsatia.container.id=... line from ContainerIdAction, and that
			// whole string is used as the encryption key.
			String containerId = (String) context.getVariable("containerid");
			if (StringUtils.isEmpty(containerId)) {
				proceed = false;
				logException(this, new IllegalStateException("The EncryptProxyPasswordAction depends on the "
						+ "containerid"
						+ " property being set and it is not. "
						+ "This probably means that the EncryptProxyPasswordAction has been placed to "
						+ "execute before the ContainerIdAction in the install sequence."));

			} else {
				try {
					context.setVariable(InstallConstants.PROXY_PASSWORD_ENCRYPTED, ENCRYPTED_PASSWORD_PROPERTY
							+ CryptoUtil.encrypt(containerId, proxyPassword));
					// Replaces the clear-text property with an empty value so the plain password
					// is not written to the configuration.
					context.setVariable(InstallConstants.PROXY_PASSWORD, CLEARTEXT_PASSWORD_PROPERTY);
				} catch (GeneralSecurityException gse) {
					// Any encryption failure makes the action return false.
					proceed = false;
					logException(this, gse);
				}
			}
		}

		return proceed;
	}

	@Override
	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		return true;
	}

}
