/*
 * Holds the three certificates of a chain (terminal, CAD and root) both as named fields and as
 * slots in a fixed three-element list, so callers can read them by name or as an ordered list.
 * Each setter writes both places, which keeps them in step, and notEmptyChain reports whether all
 * three are present.
 */
package com.sdk.common.rkl.onboarding.downloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CertificatesData {

    /**
     * These are the positions in the list from toList. CADDownloader also uses them to map the
     * order of a received list onto the setters.
     */
    public static final int TERM_CERT_INDEX = 0;
    public static final int CAD_CERT_INDEX = 1;
    public static final int ROOT_CERT_INDEX = 2;

    /**
     * Starts as three null slots, so set by index works without any prior add and the size stays
     * three.
     */
    private final List<String> list = new ArrayList<>(Arrays.asList(new String[3]));
    private String rootCertificate = null;
    private String terminalCertificate = null;
    private String cadCertificate = null;

    public String getRootCertificate() {
        return rootCertificate;
    }

    public void setRootCertificate(String rootCertificate) {
        list.set(ROOT_CERT_INDEX, rootCertificate);
        this.rootCertificate = rootCertificate;
    }

    public String getTerminalCertificate() {
        return terminalCertificate;
    }

    public void setTerminalCertificate(String terminalCertificate) {
        list.set(TERM_CERT_INDEX, terminalCertificate);
        this.terminalCertificate = terminalCertificate;
    }

    public String getCadCertificate() {
        return cadCertificate;
    }

    public void setCadCertificate(String cadCertificate) {
        list.set(CAD_CERT_INDEX, cadCertificate);
        this.cadCertificate = cadCertificate;
    }

    /**
     * True only when all three certificates are non-null and non-empty, so one missing certificate
     * makes the chain count as empty.
     */
    public boolean notEmptyChain() {
        return isCorrectCertificate(getRootCertificate()) &&
                isCorrectCertificate(getCadCertificate()) &&
                isCorrectCertificate(getTerminalCertificate());
    }

    /**
     * Returns the backing list itself, not a copy. Later setter calls show up in it, and changes
     * made through it do not reach the named fields.
     */
    public List<String> toList(){
        return list;
    }

    private boolean isCorrectCertificate(String certificate) {
        return certificate != null && !certificate.isEmpty();
    }
}
