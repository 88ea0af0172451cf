/*
 * Checks registration codes and decides whether a connected scanner is licensed. Callers first
 * store four-int secret keys for a version with setKeys or setMD5. checkRegistrationTier then
 * tries versions 2, 1 and 3 in that order. For each version, verifyRegistrationCode parses the
 * registered key and the code as hex pairs, hashes the key three times with an MD5 seeded by the
 * chosen key set, and compares the leading digest values with the code. isLicensedScanner picks a
 * rule from the device type and from the first ScannerTypeDetector test the serial number matches,
 * and the key arrays are static, so keys set through one instance apply to all.
 */
package com.garrobex.genuine;

import android.util.Log;

import com.garrobex.genuine.utils.MD5;
import com.garrobex.loggerlib.Logger;

import java.util.Arrays;

public class SioGenuine {
    /**
     * Static, yet the constructor reassigns it, so every instance shares the logger passed to the
     * most recently built one.
     */
    public static Logger logger = new Logger();
    // placeholder values; the real keys are supplied through setKeys
    private static int[] keyPrimary = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    /**
     * Read only when versionID is 2; every other version id hashes with keyPrimary.
     */
    private static int[] keySecondary = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    private static int[] zeroKey = {0, 0, 0, 0};
    /**
     * Only the value 3 is tested below, where it denies models whose result depends on the license
     * type.
     */
    int licenseType;

    public SioGenuine(Logger l, int LicenseType){
        this.logger = l;
        this.licenseType = LicenseType;
    }

    /**
     * Keeps only the characters 0-9, A-F and a-f, dropping dashes and spaces, then groups the
     * survivors into two-character strings; an odd leftover character is ignored. For example
     * "1A-2b-3" filters to "1A2b3" and yields ["1A", "2b"].
     */
    private static String[] extractHexPairs(String hexString) {
        int size = hexString.length();
         String temp="";
        for(int i=0; i<size;i++)
        {
            char c = hexString.charAt(i);
            if(Character.isDigit(c))
            {
                temp = temp + c;
                continue;
            }
            if(c >= 'A' && c <= 'F')
            {
                temp = temp + c;
                continue;
            }
            if(c >= 'a' && c <= 'f')
                temp = temp + c;
        }

        int itmpSize = temp.length();
        int iVectorSize = itmpSize/2;

        String[] vector = new String[iVectorSize];
        int k=0;
        for(int i=0; i<iVectorSize; i++)
        {
            String strChar = String.format("%c%c",temp.charAt(k), temp.charAt(k+1));
            k = k+2;
            vector[i]=strChar;
        }

        return vector;
    }

    /**
     * Writes into the static arrays in place, so every instance and every later verification sees
     * the new keys; a versionID other than 1 or 2 changes nothing and raises no error.
     */
    public void setKeys(int versionID, int zero, int one, int two, int three) {
        // Pass keys from java and set on corresponding variables
        // versionID 1: use primary keys
        // versionID 2: use secondary keys
        if(versionID==1){
            this.keyPrimary[0] = zero;
            this.keyPrimary[1] = one;
            this.keyPrimary[2] = two;
            this.keyPrimary[3] = three;
        }else{
            if(versionID==2){
                this.keySecondary[0] = zero;
                this.keySecondary[1] = one;
                this.keySecondary[2] = two;
                this.keySecondary[3] = three;
            }
        }
    }



    // SdmHandler's names: the registered key is the phone ID, the code the registration code
    public int getRegistrationLevel(String deviceId, String code) { return checkRegistrationTier(deviceId, code); }

    /**
     * Same effect as setKeys, exposed under a second name.
     */
    public void setMD5(int versionID, int zero, int one, int two, int three) { setKeys(versionID, zero, one, two, three); }

    // A device is checked by its name as serial number, its address as hardware number and its
    // secure token as part number
    public boolean isGenuine(String address, String name, int deviceType, String token) {
        return isLicensedScanner(name, address, deviceType, token);
    }

    /**
     * The first version that verifies wins, so a code valid under several versions reports the
     * earliest in the order 2, 1, 3. A result of 0 covers both a wrong code and a null or
     * malformed input.
     */
    public int checkRegistrationTier(String strRegisteredKey, String strCheckingRegisterCode)
    {
        // try version type 2
        boolean result = verifyRegistrationCode(2, strRegisteredKey, strCheckingRegisterCode);
        if(result)
            return 2;

        // try version type 1
        result = verifyRegistrationCode(1, strRegisteredKey, strCheckingRegisterCode);
        if(result)
            return 1;

        // try version type 3
        result = verifyRegistrationCode(3, strRegisteredKey, strCheckingRegisterCode);
        if(result)
            return 3;


        // security violation
        return 0;

    }
    /**
     * Returns true only when the code's hex bytes equal the leading bytes of a triple MD5 of the
     * registered key, after byte 2 of that hash is lowered by 5.
     */
    private boolean verifyRegistrationCode(int versionID, String strRegisteredKey, String strCheckingRegisterCode)
    {
        // strip dashes from a formatted code
        if(strCheckingRegisterCode != null && strCheckingRegisterCode.length()==19)
            strCheckingRegisterCode=strCheckingRegisterCode.replace("-","");

        // A 19-character code loses its dashes first, so "ABCD-EF01-2345-6789" becomes 16
        // characters and passes. A 19-character code with no dashes stays at 19 and is rejected,
        // as is any other length.
        if(strRegisteredKey == null || strCheckingRegisterCode == null || strCheckingRegisterCode.length() != 16)
        {
            // security violation
            return false;
        }


        // extract from strRegisteredKey
        String[] pVectCryptedKey = splitHexPairs(strRegisteredKey);
        // extract from strCheckingRegisterCode
        String[] pVectData = extractHexPairs(strCheckingRegisterCode);


        // The registered key is split without filtering, so every pair must be valid hex or
        // Integer.parseInt throws NumberFormatException. An odd length ignores the last character.
        int iSizeVectCryptedKey = strRegisteredKey.length()/2;
        short[] pCryptedKey = new short[iSizeVectCryptedKey];

        for(int i=0;i<iSizeVectCryptedKey; i++)
        {
            // Each pair parses to 0..255 and is stored as a short, which is the form the MD5 class
            // takes as input.
            pCryptedKey[i] = (short)Integer.parseInt(pVectCryptedKey[i], 16);
        }

        // Normally 8 for a 16-character code, but fewer if the code contained non-hex characters
        // that extractHexPairs dropped.
        int iSize = pVectData.length;
        short[] pData = new short[iSize];

        for(int i=0;i<iSize; i++)
        {
            pData[i] = (short)Integer.parseInt(pVectData[i], 16);
        }

        MD5 sCryptMD5;
        short[] pPlainKey;
        int[] lpSecretKey;
        // md5
        if(versionID == 2)
        {
            lpSecretKey = SioGenuine.keySecondary;
        }else{
            // Version 1, version 3 and any other id other than 2 share the primary key set.
            lpSecretKey = SioGenuine.keyPrimary;
        }

        // There are three rounds on one MD5 object, each reset with the same key. The first hashes
        // the registered key bytes. The second re-hashes that digest using the key's pair count as
        // the length, and the third hashes the first 8 entries of the second digest.
        sCryptMD5 = new MD5(lpSecretKey);
        sCryptMD5.update(pCryptedKey, iSizeVectCryptedKey);
        pPlainKey = sCryptMD5.digest();

        // md5a
        sCryptMD5.reset(lpSecretKey);
        sCryptMD5.update(pPlainKey, iSizeVectCryptedKey);
        pPlainKey = sCryptMD5.digest();

        // md5b
        sCryptMD5.reset(lpSecretKey);
        sCryptMD5.update(pPlainKey, 8);
        pPlainKey = sCryptMD5.digest();

        // Subtracts 5 with wrap-around into the byte range: a digest value of 3 becomes -2 and
        // then 254, while 200 simply becomes 195.
        pPlainKey[2] -=5;
        if(pPlainKey[2] < 0)
            pPlainKey[2]+= 256;

        short[] pTemp = new short[iSize];
        // Only the first iSize digest entries are compared, and Arrays.equals needs the same
        // length and the same value at each position. So with 8 code bytes, code byte i must equal
        // adjusted digest entry i for i from 0 to 7.
        System.arraycopy(pPlainKey,0,pTemp,0,iSize);
        boolean lpRes =  Arrays.equals(pData,pTemp);

        Log.d("SioGenuine", "CheckRegistrationCode.Res: " +lpRes);

        return lpRes;
    }

    /**
     * Splits a string into consecutive two-character strings without checking the characters. For
     * example "0A1" gives ["0A"], because the odd trailing character is dropped.
     */
    private static String[] splitHexPairs(String hexString) {
        int iVectorSize = hexString.length()/2;
        String[] vector = new String[iVectorSize];

        for(int i=0; i<iVectorSize; i++)
        {
            String strChar = String.format("%c%c",hexString.charAt(i*2), hexString.charAt(i*2+1));

            vector[i]= strChar;
        }

        return vector;
    }


    /**
     * Returns whether a scanner may be used. Device type 4 is judged by license type alone. For
     * any other type, the serial number selects a rule: a fixed answer, the license type, or a
     * CheckScannerLicense call given the hardware number and serial number, or the part number.
     */
    public boolean isLicensedScanner(String serialNumber, String hardwareNumber, int scannerModel, String strPartNumber)
    {
        // result for models that only depend on the license type
        boolean allowedByLicenseType = this.licenseType != 3;
        // Stays false, and is returned as false, when the serial number is empty or matches no
        // detector below.
        Boolean licensedScanner = false;


        // The serial, hardware and part numbers are ignored for this type; only license type 3
        // denies it.
        if(scannerModel == 4)
        {
            if(this.licenseType != 3)
                licensedScanner=true;
            else
                licensedScanner = false;
        }else
        {
            if(serialNumber == null || serialNumber.length()==0)
                return licensedScanner;

            // Detectors are tested in this fixed order and the first match decides. A serial
            // number that two tests accept takes the earlier rule, so reordering these checks
            // changes results.
            if(ScannerTypeDetector.isZd500(serialNumber))
                return allowedByLicenseType;

            // Accepted regardless of the license type.
            if(ScannerTypeDetector.isZd420(serialNumber))
                return true;

            if(ScannerTypeDetector.isZd600(serialNumber))
                return allowedByLicenseType;

            // These two detector matches are always refused.
            if(ScannerTypeDetector.isMc40(serialNumber))
                return licensedScanner;

            if(ScannerTypeDetector.isMt2090(serialNumber))
                return licensedScanner;

            // Each branch below hands a model index to checkModelLicense. Some models share an
            // index: two use 0, three use 2, and two use 3.
            if(ScannerTypeDetector.isDs867(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(0, hardwareNumber, serialNumber);
            else

            if(ScannerTypeDetector.isDs890(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(0, hardwareNumber, serialNumber);
            else

            if(ScannerTypeDetector.isDs687(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(1, hardwareNumber, serialNumber);
            else

            if(ScannerTypeDetector.isDs457(serialNumber) ||
                    ScannerTypeDetector.isDs781(serialNumber) ||
                    ScannerTypeDetector.isDs781Alternate(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(2, hardwareNumber, serialNumber);

            else
            if(ScannerTypeDetector.isRs507(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(3, hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isRs5000(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(3, hardwareNumber, serialNumber);
            else
                if(ScannerTypeDetector.isMc330l(serialNumber))
                {
                    // The only branch that checks the license type before the model check: type 3
                    // is refused without calling checkModelLicense.
                    if(this.licenseType == 3)
                        licensedScanner = false;
                    else
                        licensedScanner = CheckScannerLicense.checkModelLicense(4, hardwareNumber, serialNumber);
                }
            else
            if(ScannerTypeDetector.isDs368(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(5, hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isLi4278(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(6, hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isMt2070(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(7, hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isMp6000(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(10, hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isMp6135(serialNumber))
                licensedScanner = CheckScannerLicense.checkModelLicense(11, hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isLi3678(serialNumber))
                licensedScanner = CheckScannerLicense.checkLi3678(hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isCs4070(serialNumber) ||
                    ScannerTypeDetector.isCs4070Alternate(serialNumber))
            {
                // Returns at once, so no hardware check is made and only license type 3 denies.
                return allowedByLicenseType;
            }else
            if(ScannerTypeDetector.isEmdkDevice(serialNumber))
                licensedScanner = CheckScannerLicense.checkEmdk(hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isBc24(serialNumber))
                licensedScanner = CheckScannerLicense.checkBc24(hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isQrdc(serialNumber))
                licensedScanner = CheckScannerLicense.checkQrdc(hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isWa7060(serialNumber))
                licensedScanner = CheckScannerLicense.checkWa7060(hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isCs3678(serialNumber))
                licensedScanner = CheckScannerLicense.checkCs3678(hardwareNumber, serialNumber);
            else
            if(ScannerTypeDetector.isCs40(serialNumber) ||
                    ScannerTypeDetector.isCs30(serialNumber))
            {
                licensedScanner = CheckScannerLicense.checkCs30Cs40(hardwareNumber, serialNumber);
            }else
            if(ScannerTypeDetector.isDs457SerialPrefix(serialNumber))
            {
                licensedScanner = CheckScannerLicense.checkDs457Serial(hardwareNumber, serialNumber);
            }else
            if(ScannerTypeDetector.isPartNumberModel(serialNumber))
            {
                // The only branch that checks the part number (the token) rather than the serial
                // number.
                licensedScanner = CheckScannerLicense.checkPartNumber(hardwareNumber, strPartNumber);
            }else
            if(ScannerTypeDetector.isSb3502(serialNumber))
            {
                // Accepted without any further check.
                licensedScanner = true;
            }

        }

        // Holds the single check result for the matched branch, or false when nothing matched.
        return licensedScanner;
    }
}
