/*
 * Uses ContainerDownloadAction with a fixed progress message and its own file names: build 123
 * gives update-cloudlet-123.zip and the checksum file update-cloudlet-123.zip.md5.
 */
package com.elsatia.install;

/**
 * Action to download the molecule software revision applicable to the deployment.
 * 
 */
public class MoleculeDownloadAction extends ContainerDownloadAction {

	public static final String UPDATE_CLOUDLET_FILE_PREFIX = "update-cloudlet-";
	
	private String message = "Downloading Molecule Files";
	
	
	@Override
	public String getMessage() {
		
		return message;
	}
	
 
	@Override
	protected String getUpdateFileName(String buildNumber) {
		return UPDATE_CLOUDLET_FILE_PREFIX + buildNumber + ".zip";
	}

	@Override
	protected String getUpdateMD5FileName(String buildNumber) {
		return UPDATE_CLOUDLET_FILE_PREFIX + buildNumber + ".zip" + ".md5";
	}
	
}
