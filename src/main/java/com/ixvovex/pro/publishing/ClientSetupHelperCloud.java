/*
 * Translates between short client runtime codes and the display names used in client download file
 * names. pretifyClientRuntime and depretifyClientRuntime are exact inverses for the four listed
 * codes. Any other string passes through unchanged, so "xyz" maps to itself in both directions.
 */
package com.ixvovex.pro.publishing;

public class ClientSetupHelperCloud
{

    public static String pretifyClientRuntime(String clientRuntime) {
        switch (clientRuntime) {
            case "vc120":
                return "VS2013";
            case "vc141":
                return "VS2017";
            case "cm_vc141":
                return "VS2017_CMake";
            case "vc143":
                return "VS2022";
            default:
                return clientRuntime;
        }
    }

    static String depretifyClientRuntime(String prettyClientRuntime) {
        switch (prettyClientRuntime) {
            case "VS2013":
                return "vc120";
            case "VS2017":
                return "vc141";
            case "VS2017_CMake":
                return "cm_vc141";
            case "VS2022":
                return "vc143";
            default:
                return prettyClientRuntime;
        }
    }
}
