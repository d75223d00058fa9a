/*
 * Installs the account's key material: install generates a random password, downloads the account
 * keystore (PKCS12) and truststore (JKS) over HTTP, re-saves each under the store directory with
 * that password, and writes start.properties holding both paths and the encrypted password. The
 * password passes between steps through the keystorePassword context variable; any exception sets
 * the fail flag that both install and uninstall report.
 */
package com.elsatia.install;

import com.elsatia.util.FileUtil;
import com.elsatia.util.URLUtil;
import com.elsatia.util.crypto.CryptoUtil;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.RandomStringUtils;

public class AccountKeystoreAction extends BaseInstallAction {

	/**
	 * Set by executeInstall on any exception and only cleared through setFail, so once a run fails
	 * every later install or uninstall on this object returns false.
	 */
	private boolean fail = false;

	public boolean isFail() {
		return fail;
	}
	public void setFail(boolean fail) {
		this.fail=fail;
	}
	
    /**
     * Joins the platformURL variable with "account", the account id and the store type, so the
     * same account yields different URLs for "keystore" and "truststore".
     */
    protected String getUrl(Context context, String accountId, String type) {
        return URLUtil.makeUrlString((String) context.getVariable("platformURL"), "account", accountId, type);
    }

	private boolean executeInstall(Context context) {

		try {
			ProgressInterface progressInterface = context.getProgressInterface();
			
			// Ten characters drawn from letters and digits with a SecureRandom; this one password
			// protects both saved stores.
			String password = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());

			// Must be set before processKeystore runs, because it reads the password back from
			// this variable rather than taking it as a parameter.
			context.setVariable("keystorePassword", password);

			progressInterface.setStatusMessage("Retrieving account keystore.");
			progressInterface.setIndeterminateProgress(true);

			// Keystore first, then truststore; a failure in the first skips the second because the
			// exception jumps straight to the catch.
			String storeFullPath = processKeystore(context, "keystore", "PKCS12");
			
			progressInterface.setPercentCompleted(33);

			progressInterface.setStatusMessage("Retrieving account trustore.");
			
			String trustStoreFullPath = processKeystore(context, "truststore", "JKS");
			
			progressInterface.setPercentCompleted(66);

			progressInterface.setStatusMessage("Configuring Atom.");

			// Save properties to the store directory.
			File installationDirectory = context.getInstallationDirectory();
			String startPropertiesFullPath = String.format("%s%s%s%s%s", installationDirectory.getAbsolutePath(), File.separatorChar, getStoreDirectory(context), File.separatorChar, "start.properties");
			Properties startProperties = new Properties();
			// Encrypted with the containerid variable as the first argument; one ciphertext serves
			// both password properties because both stores were saved with the same password.
			String encryptedPassword =  CryptoUtil.encrypt((String)context.getVariable("containerid"), password);
			startProperties.setProperty("com.elsatia.container.keyStorePassword", encryptedPassword); 
			startProperties.setProperty("com.elsatia.container.keyStoreLocation", storeFullPath); 
			startProperties.setProperty("com.elsatia.container.trustStorePassword", encryptedPassword); 
			startProperties.setProperty("com.elsatia.container.trustStoreLocation", trustStoreFullPath); 
			File startPropertiesFile = new File(startPropertiesFullPath);
			startPropertiesFile.getParentFile().mkdirs();
			FileWriter fileWriter = new FileWriter(startPropertiesFile);
			startProperties.store(fileWriter, "This file can be relocated by setting the property com.elsatia.container.start to the new path in container.properties.");
			fileWriter.flush();
			fileWriter.close();
			
			progressInterface.setPercentCompleted(100);
			progressInterface.setStatusMessage("");
			
		} catch (Exception e) {
			// Exceptions are logged and not rethrown; they fail the action. An error reply leaves
			// a store path null, and writing start.properties then throws.
			logException(this, e);
			fail = true;
		}

		return !isFail();
	}

    /**
     * Unattended runs take accountId directly; otherwise selectedAccountIndex indexes accountIds,
     * so index 1 with ids [a, b] gives b. A null index or list throws here, which executeInstall's
     * catch turns into a failure.
     */
    protected String getAccountId(Context context) {
    	if (context.isUnattended()) {
    		return (String)context.getVariable("accountId");
    	} else {
 	    	Integer index = (Integer)context.getVariable("selectedAccountIndex");
    		List<String> accountIds = (List<String>)context.getVariable("accountIds");
    		return accountIds.get(index);
    	}
    }
    
    /**
     * Both stores and start.properties are placed in this directory, so overriding it moves all
     * three.
     */
    protected String getStoreDirectory(Context context) {
		return "conf";
	}

	private String processKeystore(Context context, String type, String format) throws Exception {
		File installationDirectory = context.getInstallationDirectory();
		String password = (String) context.getVariable("keystorePassword");
		String tokenId = (String) context.getVariable("tokenId");
		String tokenSecret = (String) context.getVariable("tokenSecret");
		String fileName = (String) context.getVariable(type+"Filename");

		String accountId = getAccountId(context);
		
		InputStream inputStream = null;
    	String storeFullPath = null;
		try {
			// The body handed to processConnection carries the URL-encoded password, e.g. password
			// aB3 gives password=aB3.
			String message = String.format("password=%s", URLEncoder.encode(password,"UTF-8"));
			String url = getUrl(context, accountId, type);
			HttpURLConnection c = processConnection(url, tokenId, tokenSecret, message, "application/x-www-form-urlencoded");
			int responseCode = c.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				inputStream = c.getInputStream();
				char[] passwordChars = password.toCharArray();
				storeFullPath = FileUtil.makePathString(installationDirectory.getCanonicalPath(), getStoreDirectory(context), fileName);
				File file = new File(storeFullPath);
				FileUtil.ensureParentDir(file);
				FileOutputStream keystoreOutputStream = new FileOutputStream(file);
				try {
					KeyStore keystore = KeyStore.getInstance(format);
					// The downloaded store must open with the same password, otherwise load throws
					// and the action fails; it is then written back out with that password in the
					// given format.
					keystore.load(inputStream, passwordChars);
					keystore.store(keystoreOutputStream, passwordChars);
					keystoreOutputStream.flush();
				} finally {
					keystoreOutputStream.close();
				}
			} else {
				processError(c);
			}
		} finally {
			// A close failure is only logged, so a store already written still has its path
			// returned.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logException(this, e);
				}
			}
		}
		return storeFullPath;
	}    
    
	/**
	 * Removes nothing; it only completes the progress display and reports the fail flag.
	 */
	private boolean executeUninstall(Context context) {
		ProgressInterface progressInterface = context.getProgressInterface();
		progressInterface.setStatusMessage("");
		progressInterface.setPercentCompleted(100);
		progressInterface.setStatusMessage("");

		return !isFail();
	}

	public boolean install(InstallerContext context) throws UserCanceledException {
		return executeInstall(context);
	}

	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		return executeUninstall(context);
	}

}
