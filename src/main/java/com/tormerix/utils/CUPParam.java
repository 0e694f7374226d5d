/*
 * Holds the default AID parameters as hex text. Each aid_data entry is one string: the 9F06
 * element comes first, then the PARAMS elements, which are the same for every entry.
 */
package com.tormerix.utils;

/**
 * The UnionPay (CUP) parameters loaded when the host gives none (LoadParamManage.writeAid /
 * writeCapk), as TLV hex in the layout LoadAIDParam and LoadCAPKParam read: per AID its
 * identifier (9F06), partial selection (DF01), application version (9F08), TAC default/online/
 * denial (DF11/DF12/DF13), floor limit (9F1B), random selection threshold and percentages
 * (DF15/DF16/DF17), default DDOL (DF14) and online PIN support (DF18).
 * The CA public keys come with the host's parameter download, so none is built in.
 */
public class CUPParam {
    /**
     * This text is shared by all four AIDs, so a change here applies to each of them.
     */
    private static final String PARAMS = "DF010100" + "9F08020020"
            + "DF1105D84000A800" + "DF1205D84004F800" + "DF13050010000000"
            + "9F1B0400000000" + "DF150400000000" + "DF160199" + "DF170199"
            + "DF14039F3704" + "DF180101";

    public static final String[] aid_data = {
            "9F0608A000000333010101" + PARAMS,
            "9F0608A000000333010102" + PARAMS,
            "9F0608A000000333010103" + PARAMS,
            "9F0608A000000333010106" + PARAMS,
    };

    public static final String[] ca_data = {};
}
