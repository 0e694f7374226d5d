/*
 * Helpers for dotted version strings: numeric ordering, exact membership in a list, and cutting
 * everything from the first colon.
 */
package com.torrovik.asap.utils;

public class Versions {

    public static int compare(String version1, String version2) {
        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");

        // missing components count as zero
        for (int i = 0; i < Math.max(vals1.length, vals2.length); i++) {
            // Components compare as integers, so "1.10" ranks above "1.9" and "1.0" equals "1". A
            // non-numeric component throws NumberFormatException.
            int val1 = i < vals1.length ? Integer.parseInt(vals1[i]) : 0;
            int val2 = i < vals2.length ? Integer.parseInt(vals2[i]) : 0;
            int diff = Integer.valueOf(val1).compareTo(Integer.valueOf(val2));
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    public static boolean support(String[] list, String current) {
        for (String v:list) {
            if (v.equals(current))
                return true;
        }
        return false;
    }

    public static String removeTail(String protocol) {
        // Example: "abc:1.0" becomes "abc"; a string with no colon is returned unchanged.
        int nPosToken = protocol.indexOf(":");
        if(nPosToken >= 0)
            protocol = protocol.substring(0, nPosToken);

        return protocol;
    }
}
