/*
 * Builds Jackson XML mappers on the Woodstox StAX implementation, and checks at runtime that the
 * XML and BouncyCastle classes used by these utilities can be loaded. The check throws
 * ASAPException on the first class that cannot be found.
 */
package com.torrovik.asap.utils;

import android.content.Context;

import com.torrovik.asap.exception.ASAPException;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class XMLUtils {

    private static String TAG = XMLUtils.class.getName();

    public static XmlMapper createMapper() {
        // Passing the Woodstox factories explicitly fixes the StAX implementation instead of
        // leaving it to javax.xml.stream's service lookup.
        WstxInputFactory inputFractory = new WstxInputFactory();
        WstxOutputFactory outFactory = new WstxOutputFactory();
        XmlFactory xmlFactory = new XmlFactory(inputFractory, outFactory);

        XmlMapper mapper = new XmlMapper(xmlFactory);
        // Null-valued properties are left out of the serialized XML instead of being emitted.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper;
    }

    public static void checkMissedDependecies(Context context) throws ASAPException {

        // LinkedHashMap keeps insertion order, so classes are probed in the listed order and the
        // first missing one is the one reported. Keys are the class names to load; values are the
        // Maven coordinates named in the error.
        Map<String, String> testMap = new LinkedHashMap<String, String>() {{
            put("javax.xml.stream.XMLInputFactory", "javax.xml.stream:stax-api");
            put("com.ctc.wstx.stax.WstxInputFactory", "com.fasterxml.woodstox:woodstox-core");
            put("com.fasterxml.jackson.dataformat.xml.XmlMapper", "com.fasterxml.jackson.dataformat:jackson-dataformat-xml");
            put("com.fasterxml.jackson.databind.DeserializationFeature", "com.fasterxml.jackson.core:jackson-databind");
            put("org.bouncycastle.openssl.PEMParser", "org.bouncycastle:bcpkix-jdk15on");
            put("org.bouncycastle.asn1.pkcs.RSAPrivateKey", "org.bouncycastle:bcprov-jdk15on");
        }};

        for(Map.Entry<String, String> entry :  testMap.entrySet()) {
            try {
                // Class.forName loads and initializes the class. NoClassDefFoundError is caught
                // too, because a class that is present can still fail to link when a class it
                // depends on is absent.
                Class.forName(entry.getKey());
            } catch (NoClassDefFoundError | ClassNotFoundException e) {
                String errorString = "Failed to find package: " + entry.getValue();
                Log.e(context, TAG, errorString);
                // Logs and throws at the first missing dependency, so entries after it are not
                // checked.
                throw new ASAPException(errorString);
            }
        }
    }
}
