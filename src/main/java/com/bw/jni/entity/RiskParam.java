/*
 * Encodes one block of risk management settings, nine check flags and four integer limits, as a
 * BER-TLV list and reads it back from hex text. build() joins the flags into one "01"/"00" string
 * under 9F01 and adds each limit under 9F02–9F05. parser() reverses this, reading flag pairs by
 * fixed position and limits by tag. Both methods depend on the same flag order.
 */
package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;

/**
 * 风险管理参数
 * 
 */

public class RiskParam implements Serializable {

	/**
	 * These tags number entries inside this block only; they do not clash with the enclosing
	 * structure's 9F01–9F05.
	 */
	private static final String TAG_RISK = "9F01";
	private static final String TAG_RISK_CONTACTLESS_TRANS_LIMIT = "9F02"; // 非接交易限额
	private static final String TAG_RISK_CONTACTLESS_CVM_LIMIT = "9F03"; // 非接持卡人验证限额
	private static final String TAG_RISK_CONTACTLESS_FLOOR_LIMIT = "9F04"; // 非接脱机最低限额
	private static final String TAG_RISK_FLOOR_LIMIT = "9F05"; // 最低限额

	/**
	 * Field order here matches the flag digit positions used by build() and parser(): CTL check at
	 * 0–2 up to zero-amount path at 16–18.
	 */
	private boolean m_ActiveCTLCheck;
	private boolean m_ActiveCVMCheck;
	private boolean m_ActiveCFLCheck;
	private boolean m_ContactlessFloorLimitExist;
	private boolean m_FloorLimitCheck;
	private boolean m_ActiveStatusCheck;
	private boolean m_StatusPath;
	private boolean m_ActiveZeroAmtCheck;
	private boolean m_ZeroAmtPath;
	/**
	 * Limits are plain ints written by addIntAsHex and read back by parsing the value's hex text
	 * as a decimal number.
	 */
	private int m_ContactlessTransLimit;
	private int m_ContactlessCVMLimit;
	private int m_ContactlessFloorLimit;
	private int m_FloorLimit;


	/**
	 * Appends one two-character pair per flag; nine calls give an 18-character string.
	 */
	private void setConfig(boolean v, StringBuilder sb) {
		if (v)
			sb.append("01");
		else
			sb.append("00");

	}

	/**
	 * Emits exactly five TLVs in tag order: the flag string under 9F01, then the four limits.
	 */
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();

		StringBuilder riskValue = new StringBuilder();

		setConfig(m_ActiveCTLCheck, riskValue);
		setConfig(m_ActiveCVMCheck, riskValue);
		setConfig(m_ActiveCFLCheck, riskValue);
		setConfig(m_ContactlessFloorLimitExist, riskValue);
		setConfig(m_FloorLimitCheck, riskValue);
		setConfig(m_ActiveStatusCheck, riskValue);
		setConfig(m_StatusPath, riskValue);
		setConfig(m_ActiveZeroAmtCheck, riskValue);
		setConfig(m_ZeroAmtPath, riskValue);

		BerTag tag = new BerTag(TAG_RISK);
		// The 18 hex characters become a 9-byte value.
		byte[] valueData = HexUtil.parseHex(riskValue.toString());
		builder.addBerTlv(new BerTlv(tag, valueData));

		builder.addIntAsHex(new BerTag(TAG_RISK_CONTACTLESS_TRANS_LIMIT), m_ContactlessTransLimit);

		builder.addIntAsHex(new BerTag(TAG_RISK_CONTACTLESS_CVM_LIMIT), m_ContactlessCVMLimit);

		builder.addIntAsHex(new BerTag(TAG_RISK_CONTACTLESS_FLOOR_LIMIT), m_ContactlessFloorLimit);

		builder.addIntAsHex(new BerTag(TAG_RISK_FLOOR_LIMIT), m_FloorLimit);

		return builder.buildArray();
	}

	/**
	 * Every tag 9F01–9F05 is dereferenced without a null check, and the 9F01 value must be at
	 * least 9 bytes long for the fixed substrings to exist.
	 */
	public void parser(String data) {
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(HexUtil.parseHex(data));

		BerTlv tlv = tlvs.find(new BerTag(TAG_RISK));
		byte[] temp = tlv.getBytesValue();
		String value = HexUtil.toHexString(temp, 0, temp.length);
		// A flag is true only for the pair "01".
		m_ActiveCTLCheck = value.substring(0, 2).equals("01");
		m_ActiveCVMCheck = value.substring(2, 4).equals("01");
		m_ActiveCFLCheck = value.substring(4, 6).equals("01");
		m_ContactlessFloorLimitExist = value.substring(6, 8).equals("01");
		m_FloorLimitCheck = value.substring(8, 10).equals("01");
		m_ActiveStatusCheck = value.substring(10, 12).equals("01");
		m_StatusPath = value.substring(12, 14).equals("01");
		m_ActiveZeroAmtCheck = value.substring(14, 16).equals("01");
		m_ZeroAmtPath = value.substring(16, 18).equals("01");
		// Integer.parseInt uses base 10 on the hex text, so a value with bytes 00 00 10 00 gives
		// "00001000" and reads as 1000; hex text containing A–F makes parseInt throw
		// NumberFormatException.
		m_ContactlessTransLimit = Integer.parseInt(tlvs.find(new BerTag(TAG_RISK_CONTACTLESS_TRANS_LIMIT)).getHexValue());
		m_ContactlessCVMLimit = Integer.parseInt(tlvs.find(new BerTag(TAG_RISK_CONTACTLESS_CVM_LIMIT)).getHexValue());

		m_ContactlessFloorLimit = Integer.parseInt(tlvs.find(new BerTag(TAG_RISK_CONTACTLESS_FLOOR_LIMIT)).getHexValue());

		m_FloorLimit = Integer.parseInt(tlvs.find(new BerTag(TAG_RISK_FLOOR_LIMIT)).getHexValue());

	}

	public boolean isM_ActiveCTLCheck() {
		return m_ActiveCTLCheck;
	}

	public void setM_ActiveCTLCheck(boolean m_ActiveCTLCheck) {
		this.m_ActiveCTLCheck = m_ActiveCTLCheck;
	}

	public int getM_ContactlessTransLimit() {
		return m_ContactlessTransLimit;
	}

	public void setM_ContactlessTransLimit(int m_ContactlessTransLimit) {
		this.m_ContactlessTransLimit = m_ContactlessTransLimit;
	}

	public boolean isM_ActiveCVMCheck() {
		return m_ActiveCVMCheck;
	}

	public void setM_ActiveCVMCheck(boolean m_ActiveCVMCheck) {
		this.m_ActiveCVMCheck = m_ActiveCVMCheck;
	}

	public int getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}

	public void setM_ContactlessCVMLimit(int m_ContactlessCVMLimit) {
		this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
	}

	public boolean isM_ActiveCFLCheck() {
		return m_ActiveCFLCheck;
	}

	public void setM_ActiveCFLCheck(boolean m_ActiveCFLCheck) {
		this.m_ActiveCFLCheck = m_ActiveCFLCheck;
	}

	public boolean isM_ContactlessFloorLimitExist() {
		return m_ContactlessFloorLimitExist;
	}

	public void setM_ContactlessFloorLimitExist(boolean m_ContactlessFloorLimitExist) {
		this.m_ContactlessFloorLimitExist = m_ContactlessFloorLimitExist;
	}

	public int getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}

	public void setM_ContactlessFloorLimit(int m_ContactlessFloorLimit) {
		this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
	}

	public int getM_FloorLimit() {
		return m_FloorLimit;
	}

	public void setM_FloorLimit(int m_FloorLimit) {
		this.m_FloorLimit = m_FloorLimit;
	}

	public boolean isM_ActiveStatusCheck() {
		return m_ActiveStatusCheck;
	}

	public void setM_ActiveStatusCheck(boolean m_ActiveStatusCheck) {
		this.m_ActiveStatusCheck = m_ActiveStatusCheck;
	}

	public boolean isM_StatusPath() {
		return m_StatusPath;
	}

	public void setM_StatusPath(boolean m_StatusPath) {
		this.m_StatusPath = m_StatusPath;
	}

	public boolean isM_ActiveZeroAmtCheck() {
		return m_ActiveZeroAmtCheck;
	}

	public void setM_ActiveZeroAmtCheck(boolean m_ActiveZeroAmtCheck) {
		this.m_ActiveZeroAmtCheck = m_ActiveZeroAmtCheck;
	}

	public boolean isM_ZeroAmtPath() {
		return m_ZeroAmtPath;
	}

	public void setM_ZeroAmtPath(boolean m_ZeroAmtPath) {
		this.m_ZeroAmtPath = m_ZeroAmtPath;
	}

	public boolean isM_FloorLimitCheck() {
		return m_FloorLimitCheck;
	}

	public void setM_FloorLimitCheck(boolean m_FloorLimitCheck) {
		this.m_FloorLimitCheck = m_FloorLimitCheck;
	}
}
