package com.garrobex.mobileorder;

import java.io.File;
import java.util.Date;

/**
 * Item pictures are spread over subfolders of MobileOrderApp.HASHED_PICTURE_PATH, one per hash
 * of the bare file name, so no folder grows too large.
 */
public class HashImageTool
{
	private static final int FOLDERS = 256;

	/**
	 * Returns the folder with a trailing "/", created if missing, so callers append the name.
	 */
	public static String getOutputFolderForFile(String strFilename)
	{
		String strFolder = String.format("%s/%02x/", MobileOrderApp.HASHED_PICTURE_PATH, (strFilename.hashCode() & 0x7fffffff) % FOLDERS);
		new File(strFolder).mkdirs();
		return strFolder;
	}

	public static boolean isFilePresent(String strFilename)
	{
		return new File(getOutputFolderForFile(strFilename) + strFilename).exists();
	}

	/**
	 * A missing file gives the date 0 (1970), so any remote date is newer.
	 */
	public static Date getLastMidifiedDate(String strFilename)
	{
		return new Date(new File(getOutputFolderForFile(strFilename) + strFilename).lastModified());
	}
}
