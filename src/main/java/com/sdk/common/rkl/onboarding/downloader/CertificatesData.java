package com.sdk.common.rkl.onboarding.downloader;

import java.util.ArrayList;
import java.util.List;

public class CertificatesData {

    public static final int TERM_CERT_INDEX = 0;
    public static final int CAD_CERT_INDEX = 1;
    public static final int ROOT_CERT_INDEX = 2;

    private final List<String> list = new ArrayList<>(3);
    private String rootCertificate = null;
    private String terminalCertificate = null;
    private String cadCertificate = null;

    public String getRootCertificate() {
        return rootCertificate;
    }

    public void setRootCertificate(String rootCertificate) {
        list.add(ROOT_CERT_INDEX, rootCertificate);
        this.rootCertificate = rootCertificate;
    }

    public String getTerminalCertificate() {
        return terminalCertificate;
    }

    public void setTerminalCertificate(String terminalCertificate) {
        list.add(TERM_CERT_INDEX, terminalCertificate);
        this.terminalCertificate = terminalCertificate;
    }

    public String getCadCertificate() {
        return cadCertificate;
    }

    public void setCadCertificate(String cadCertificate) {
        list.add(CAD_CERT_INDEX, cadCertificate);
        this.cadCertificate = cadCertificate;
    }

    public boolean notEmptyChain() {
        return list.size() == 3 &&
                isCorrectCertificate(getRootCertificate()) &&
                isCorrectCertificate(getCadCertificate()) &&
                isCorrectCertificate(getTerminalCertificate());
    }

    public List<String> toList(){
        return list;
    }

    private boolean isCorrectCertificate(String certificate) {
        return certificate != null && !certificate.isEmpty();
    }
}
