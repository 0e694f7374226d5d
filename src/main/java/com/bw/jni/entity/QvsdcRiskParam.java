/*
 * Adds no fields or methods to RiskParam, so its build and parser behave exactly as RiskParam's.
 */
package com.bw.jni.entity;

import java.io.Serializable;

/**
 * Risk management parameters of a contactless kernel: the same record as RiskParam.
 */
public class QvsdcRiskParam extends RiskParam implements Serializable {
    private static final long serialVersionUID = 1L;
}
