/*
 * Groups integer key-type codes as constants on an annotation whose source retention discards it
 * after compilation. The values overlap, such as 1 for DUKPT_DES, PIN_KEY and PED_TLK.
 */
package com.tormerix.define;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KeyType {

    int DUKPT_MAC = 0;

    int DUKPT_DES = 1;

    int PIN_KEY = 1;

    int MAC_KEY = 3;

    int PROTECT_KEY = 4;

    int TMP_KEY = 5;

    int TDES_KEY = 6;

    int RSA_KEY_PUB = 17;

    int RSA_KEY_PRI = 18;

    int CERTS = 19;

    int DUKPT_TLK = 20;

    int DUKPT_IPEK = 21;

    int DUKPT_KSN = 23;

    int CUSTOMIZE_KEY = 22;

    int TRACK_KEY = 2;


    /**
     * This second set of codes is separate from the one above.
     */
    int PED_TLK = 1;

    int PED_TMK = 2;

    int PED_TPK = 3;

    int PED_TAK = 4;

    int PED_TDK = 5;

    int PED_TEK = 6;

    int PED_TTK = 9;

    int PED_SNKEY = 0x10;



}
