/*
 * Catalogue of files the application handles, each constant pairing a stored file name with an
 * origin name. Lookups scan the constants in declaration order, matching either the constant's own
 * name or its stored name. getFileName resolves a constant name straight to its stored name. Many
 * constants use the same string for both names.
 */
package com.torrovik.common;

public class Files
{
    /**
     * An unknown enumName makes the lookup return null, so this call throws NullPointerException
     * instead of returning null.
     */
    public static String getFileName(String enumName)
    {
        return Name.lookupByEnumName(enumName).fileName();
    }

    public enum Name
    {
        /**
         * The first argument becomes fileName and the second originName. lookupByFileName compares
         * only the first, and no lookup here searches by originName.
         */
        ASAP_PRIVATE_KEY("hWBmC3GRIW", "asap_client.pem"),

        CERT_FILE_ASAP_CLIENT("Ww9Rnytf3B", "asap_cert.pem"),
        CERT_FILE_ASAP_INTER("vHv6awpVRl", "asap_inter.pem"),
        CERT_FILE_ASAP_ROOT("rtWyKuHNmc", "asap_root.crt"),

        CERT_FILE_KDM("JRvZVws3zZ", "KDM_cert.crt"),
        CERT_FILE_HOST("tpmRPhmD67", "host_cert.crt"),
        CERT_FILE_ROOT("ekzYFit1UU", "root_cert.crt"),

        CERT_FILE_CAD("gaGL6WOzGM", "cad_cert.crt"),

        CERT_FILE_TERM("gMGQTn5c4I", "term_cert.crt"),

        GENERIC_CERT_FILE("oxJhk6ZsJv", "generic_cert.crt"),

        GENERIC_CERT_FILE_ROOT("L1ZnjIkjFn", "generic_root_cert.crt"),
        GENERIC_CERT_FILE_CAD("e4WsxeS0fr", "generic_cad_cert.crt"),
        GENERIC_CERT_FILE_TERM("jpV9AaBn9Z", "generic_term_cert.crt"),

        GENERIC_KEY("jB89EljFtz", "generic_key.pem"),

        KEY_FILE_PUBLIC("Ds3uN8xbTA", "public_key.pem"),
        KEY_FILE_PRIVATE("BkozE6YVit", "private_key.txt"),

        CONF_FILE_VSN("xT7rPf7pNh", "vsn.conf"),
        CONF_FILE_TOKEN("w5ckBkyTrb", "conf.txt"),
        CONF_FILE_TLV_APPS("APPS.TLV", "APPS.TLV"),
        CONF_FILE_TLV_CURR("CURR.TLV", "CURR.TLV"),
        CONF_FILE_TLV_PUBKEYS("PUBKEYS.TLV", "PUBKEYS.TLV"),
        CONF_FILE_TLV_STRINGS("STRINGS.TLV", "STRINGS.TLV"),
        CONF_FILE_TLV_TAGS("TAGS.TLV", "TAGS.TLV"),
        CONF_FILE_TLV_MAIN("MAIN.TLV", "MAIN.TLV"),
        CONF_FILE_FONT_ARIAL("arial.ttf", "arial.ttf"),
        CONF_FILE_FONT_MINICA("minica-1102-1.ttf", "minica-1102-1.ttf"),
        CONF_FILE_LNG_CH("CH.LNG", "CH.LNG"),
        CONF_FILE_LNG_DEF("DEF.LNG", "DEF.LNG"),
        CONF_FILE_LNG_DEF2("DEF2.LNG", "DEF2.LNG"),
        CONF_FILE_LNG_EN("EN.LNG", "EN.LNG"),
        CONF_FILE_APK_DRAWABLES("drawables.apk", "drawables.apk"),
        CONF_FILE_APK_LAYOUTS("layouts.apk", "layouts.apk"),
        CONF_FILE_LNG("language.txt", "language.txt"),
        CONF_FILE_MC_VIDEO("MC_SensoryTransaction_DL_800x1280.mp4", "MC_SensoryTransaction_DL_800x1280.mp4"),
        CONF_FILE_VISA_VIDEO("Visa_SensoryTransaction.MP4", "Visa_SensoryTransaction.MP4"),
        CONF_FILE_SERIAL_DATA("serial_asset_data.txt", "serial_asset_data.txt"),
        CONF_FILE_SPLASH("splash_logo.png","splash_logo.png"),

        CONF_FILE_HOST_URI("IykJJnRP49", "host_uri.conf"),

        SW_FILE_APK("aria.apk", "aria.apk")
        ;


        private final String fileName;
        private final String originName;

        Name(String fileName, String originName)
        {
            this.fileName = fileName;
            this.originName = originName;
        }

        public String fileName()
        {
            return this.fileName;
        }

        public String originName()
        {
            return this.originName;
        }

        /**
         * Matches the stored name exactly, so an origin name finds a constant only where it equals
         * that constant's stored name.
         */
        public static Name lookupByFileName(String fileName)
        {
            return lookup(fileName, LookupType.FILE_NAME);
        }

        public static Name lookupByEnumName(String enumName)
        {
            return lookup(enumName, LookupType.ENUM_NAME);
        }

        /**
         * Linear scan that returns the first match, so if two constants shared a stored name, the
         * one declared earlier would win. Null or unmatched input returns null. The null check on
         * source covers a lookup type that neither branch handles.
         */
        private static Name lookup(String s, LookupType lookupType)
        {
            for (Name e : values())
            {
                String source = null;

                if (lookupType == LookupType.FILE_NAME)
                    source = e.fileName();
                else if (lookupType == LookupType.ENUM_NAME)
                    source = e.name();

                if (source != null && source.equals(s))
                    return e;
            }

            return null;
        }

        /**
         * Selects which field lookup compares against the input.
         */
        private enum LookupType
        {
            FILE_NAME,
            ENUM_NAME
        }
    }
}
