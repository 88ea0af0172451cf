/*
 * Pulls dot-delimited fields out of a device name: either the first two fields joined by a hyphen,
 * or the second field alone. Null input, an empty first or second field, or a missing second dot
 * yields an empty string.
 */
package com.garrobex.blelib.truconnect;

public class Converters {


    public static String ConvertBLEname(String strBleName)
    {
        String strResult = "";
        if (strBleName == null) return "";

        int ind1 = strBleName.indexOf(".");
        String str1 = "", str2="";
        if (ind1>0)
        {
            str1 = strBleName.substring(0,ind1);
            String str2tmp = strBleName.substring(ind1+1);
            int ind2 = str2tmp.indexOf(".");
            if (ind2>0)  str2 = str2tmp.substring(0,ind2);

        }

        // Example: "AB.12.X" gives str1 "AB" and str2 "12", so the result is "AB-12"; "AB.12" has
        // no second dot, so str2 stays empty and the result is "".
        if ((str1.length()>0) && (str2.length()>0))
        {
            strResult = String.format("%s-%s", str1, str2);
        }
        return strResult;
    }


    public static String getSNfromBLEname(String strBleName)
    {
        String strResult = "";
        if (strBleName == null) return "";
        int ind1 = strBleName.indexOf(".");
        if (ind1>0)
        {
            String str2tmp = strBleName.substring(ind1+1);
            int ind2 = str2tmp.indexOf(".");
            if (ind2>0)  strResult = str2tmp.substring(0,ind2);

        }
        return strResult;
    }
}
