/*
 * Checks whether a Bluetooth device's name or token is derived from its hardware address.
 * parseBTAddr splits the address into hex pairs and appends two fixed pairs. validLCName runs
 * those pairs through a rolling integer hash; the other checks run MD5 twice, seeded with
 * per-product init values, and compare a formatted slice of the second digest. Each comparison
 * ignores case.
 */
package com.garrobex.mobileorder;

public class CheckScannerLicense{

	private static int[] iScanfobMD5InitValues = {0x00000000,0x00000000,0x00000000,0x00000000};
	private static int[] iRestockMD5InitValues = {0x00000000,0x00000000,0x00000000,0x00000000};
	private static int[] iKDC200MD5InitValues = {0x00000000,0x00000000,0x00000000,0x00000000};
	
	
	CheckScannerLicense() {
	}
	
	/**
	 * Expects LaserChamp- followed by the nine-digit string from hash over the parsed pairs.
	 */
	public static boolean validLCName(String BTAddr, String BTName){
		String[] BTAddrPairs = parseBTAddr(BTAddr);
		String hash = ("LaserChamp-" + hash(BTAddrPairs));
		return hash.equalsIgnoreCase(BTName);
		
	}
	
	public static boolean validScanfobName(String BTAddr, String BTName){
		String strHash;
		MD5 md5 = new MD5(iScanfobMD5InitValues);
		String[] BTAddrPairs = parseBTAddr(BTAddr);
		byte[] btBTPairs = new byte[8];
		// Packs the six address pairs and two fixed pairs into eight bytes; an address with fewer
		// than six pairs leaves null entries and parseInt throws.
		for (int i=0; i<8; i++)
			btBTPairs[i] = (byte)Integer.parseInt(BTAddrPairs[i], 16);
		md5.Update(btBTPairs, 8);
		byte[] iHash = md5.Final();
		// Resets with the same seed and hashes the first eight bytes of the first digest, so the
		// result is a hash of a hash.
		md5.Init(iScanfobMD5InitValues);
		md5.Update(iHash,8);
		byte[] iNewHash = md5.Final();
		// Takes digest bytes 3 to 7, so the name is Scanfob- plus ten hex digits; %02X prints a
		// negative byte as its unsigned two-digit value.
		strHash = String.format("Scanfob-%02X%02X%02X%02X%02X", iNewHash[3], iNewHash[4], iNewHash[5], iNewHash[6], iNewHash[7]);
		return strHash.equalsIgnoreCase(BTName);
	}
	
	public static boolean validScanfob2DiName(String BTAddr, String BTName){
		String strHash;
		MD5 md5 = new MD5(iScanfobMD5InitValues);
		String[] BTAddrPairs = parseBTAddr(BTAddr);
		byte[] btBTPairs = new byte[8];
		for (int i=0; i<8; i++)
			btBTPairs[i] = (byte)Integer.parseInt(BTAddrPairs[i], 16);
		md5.Update(btBTPairs, 8);
		byte[] iHash = md5.Final();
		md5.Init(iScanfobMD5InitValues);
		md5.Update(iHash,8);
		byte[] iNewHash = md5.Final();
		// Same check as validScanfobName except an i follows Scanfob-.
		strHash = String.format("Scanfob-i%02X%02X%02X%02X%02X", iNewHash[3], iNewHash[4], iNewHash[5], iNewHash[6], iNewHash[7]);
		return strHash.equalsIgnoreCase(BTName);
	}

	public static boolean validRestockName(String BTAddr, String BTName){
		String strHash;
		MD5 md5 = new MD5(iRestockMD5InitValues);
		String[] BTAddrPairs = parseBTAddr(BTAddr);
		byte[] btBTPairs = new byte[8];
		for (int i=0; i<8; i++)
			btBTPairs[i] = (byte)Integer.parseInt(BTAddrPairs[i], 16);
		md5.Update(btBTPairs, 8);
		byte[] iHash = md5.Final();
		md5.Init(iRestockMD5InitValues);
		md5.Update(iHash,8);
		byte[] iNewHash = md5.Final();
		// Uses only bytes 4 to 7, giving eight hex digits after Restock-.
		strHash = String.format("Restock-%02X%02X%02X%02X", iNewHash[4], iNewHash[5], iNewHash[6], iNewHash[7]);
		return strHash.equalsIgnoreCase(BTName);
	}
	public static boolean validKDC200Token(String BTAddr, String token){
		String strHash = "";
		MD5 md5 = new MD5(iKDC200MD5InitValues);
		String[] BTAddrPairs = parseBTAddr(BTAddr);
		// Sixteen bytes are hashed, but only the eight parsed pairs are filled in; the rest stay
		// zero.
		byte[] btBTPairs = new byte[16];
		for (int i=0; i<BTAddrPairs.length; i++)
			btBTPairs[i] = (byte)Integer.parseInt(BTAddrPairs[i], 16);
		md5.Update(btBTPairs, 16);
		byte[] iHash = md5.Final();
		md5.Init(iKDC200MD5InitValues);
		md5.Update(iHash,16);
		byte[] iNewHash = md5.Final();
		// The token must equal the whole second digest as 32 hex digits.
		for (int i=0; i<16; i++)
			strHash += String.format("%02X", iNewHash[i]);
		// Logs a placeholder rather than the computed value.
		MobileOrderApp.gLogger.putt("Calculated token: %s\n", "<hidden>");
		return strHash.equalsIgnoreCase(token);
	}

	private static String[] parseBTAddr(String BTAddr){
		String[] strHEX = new String[8];
		int iPairNum;
		// Colons are stripped only from strings longer than six characters, e.g. 00:11:22:33:44:55
		// becomes 001122334455, six pairs.
		if (BTAddr.length() > 6){
			BTAddr = BTAddr.replaceAll(":", "");
		}

		iPairNum = BTAddr.length() /2;

		for (int i = 0; i < iPairNum; i++){
			// Pairs at index 6 and 7 are overwritten below; more than eight pairs throw
			// ArrayIndexOutOfBoundsException.
			strHEX[i] = String.format("%c%c", BTAddr.charAt(i*2), BTAddr.charAt((i*2)+1) );
		}
		strHEX[6] = "10";
		strHEX[7] = "10";
		return(strHEX);
	}
	private static String hash(String[] BTAddr){
		// Each step multiplies by 33, adds the pair value, squares and keeps the low 31 bits; a
		// null or non-hex pair ends the loop and the value so far is used.
		long hash = 62581;
		int c;
		long i;
		try { 
			for (i = 0; i<BTAddr.length; i++){
				c = Integer.parseInt(BTAddr[(int) i], 16);
				hash = (( hash << 5) + hash) & 0x7FFFFFFF;
				hash = (hash + c) & 0x7FFFFFFF;
				hash = hash*hash;
				hash = hash & 0x7FFFFFFF;
			}
		}
		catch (Exception e) {}
		String num = String.format("%d", hash);

		// Pads or cuts to exactly nine digits, e.g. 12345 becomes 000012345 and 2147483647 becomes
		// 147483647.
		if (num.length() > 9)
			num = num.substring(num.length() - 9);
		else
			while (num.length() < 9)
				num = "0" + num;

		return(num);
	}



}
