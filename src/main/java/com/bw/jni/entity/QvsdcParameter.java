/*
 * Converts a contactless payment kernel configuration between an object and a BER-TLV byte array.
 * build() writes nineteen boolean flags as one "01"/"00" digit string under tag 9F01. It then
 * nests four risk blocks under 9F02–9F05 and one entry per DRL slot under consecutive tags from
 * 9F06, and logs the result. parser() reads the same layout from hex text back into the fields.
 * The flag order and tag numbers in build() and parser() must stay in step, or a round trip will
 * put values in the wrong fields.
 */
package com.bw.jni.entity;

import com.tormerix.log.LogUtil;
import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;

import java.io.Serializable;

/**
 * Qvsdc参数
 * 
 */

public class QvsdcParameter implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;

	/**
	 * Tags here are local to this structure's TLV list; RiskParam reuses 9F01–9F05 inside its own
	 * nested block.
	 */
	private static final String TAG_QVSDC = "9F01";
	private static final String TAG_QVSDC_RISK_DEFAULT = "9F02"; // 默认风险管理
	private static final String TAG_QVSDC_RISK_CASH = "9F03"; // 现金风险管理
	private static final String TAG_QVSDC_RISK_CASHBACK = "9F04"; // 回馈风险管理
	private static final String TAG_QVSDC_RISK_PURCHASE = "9F05"; // 消费风险管理
	private static final String TAG_QVSDC_DRL = "9F06"; // 限制卡风险

	/**
	 * These initial values are what a new object builds with; parser() overwrites every flag
	 * except FDDA and SDA, which it sets only when the flag string is long enough.
	 */
	private boolean m_Support_QVSDC = true;
	private boolean m_Support_Contact = true;
	private boolean m_Offline_Only = false;
	private boolean m_Online_Only = false;
	private boolean m_Support_Online_PIN = true;
	private boolean m_Support_Signature = true;
	private boolean m_Support_Online_ODA = false;
	private boolean m_Support_MSD = false;
	private boolean m_Support_IssuerScriptUpdate = true;
	private boolean m_Support_CDCVM = true;
	private boolean m_Support_ExceptionFile = true;
	private boolean m_Support_CASH = true;
	private boolean m_Support_CASHBACK = true;
	private boolean m_Support_REFUND = true;
	private boolean m_Support_DRL = false;
	private boolean m_Support_ProcRestriction_CASHBACK = false; // 回馈交易的处理限制
	private boolean m_Support_ProcRestriction_CASH = false; // 现金交易的处理限制
	private boolean m_Support_FDDA = true; // 快速DDA
	private boolean m_Support_SDA = true; // 脱机静态数据认证
	/**
	 * These stay null until a setter or parser() assigns them, and build() calls build() on each
	 * one.
	 */
	private QvsdcRiskParam m_RiskParam_Default;// 默认风险管理
	private QvsdcRiskParam m_RiskParam_Cash;// 现金风险管理
	private QvsdcRiskParam m_RiskParam_Cashback;// 回馈风险管理
	private QvsdcRiskParam m_RiskParam_Purchase;// 消费风险管理

	/**
	 * Starts as sixteen empty slots; build() calls build() on every slot, and parser() fills all
	 * sixteen.
	 */
	private QvsdcDrlParam[] mDrlParams = new QvsdcDrlParam[16];

	/**
	 * Each flag becomes one two-digit pair, so the nineteen calls in build() give a 38-digit
	 * string.
	 */
	private void setConfig(boolean v, StringBuilder sb) {
		if (v)
			sb.append("01");
		else
			sb.append("00");

	}

	/**
	 * The TLVs are added in tag order: flags, then the four risk blocks, then one entry per DRL
	 * slot; the returned bytes are the builder's concatenation.
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder tlvBuilder = new BerTlvBuilder();
		StringBuilder configValue = new StringBuilder();
		setConfig(m_Support_QVSDC, configValue);
		setConfig(m_Support_Contact, configValue);
		setConfig(m_Offline_Only, configValue);
		setConfig(m_Online_Only, configValue);
		setConfig(m_Support_Online_PIN, configValue);
		setConfig(m_Support_Signature, configValue);
		setConfig(m_Support_Online_ODA, configValue);
		setConfig(m_Support_MSD, configValue);
		setConfig(m_Support_IssuerScriptUpdate, configValue);
		setConfig(m_Support_CDCVM, configValue);
		setConfig(m_Support_ExceptionFile, configValue);
		setConfig(m_Support_CASH, configValue);
		setConfig(m_Support_CASHBACK, configValue);
		setConfig(m_Support_REFUND, configValue);
		setConfig(m_Support_DRL, configValue);
		// CASH is written before CASHBACK, the reverse of the field declarations; parser() reads
		// digits 30–32 as CASH and 32–34 as CASHBACK, so both places must change together.
		setConfig(m_Support_ProcRestriction_CASH, configValue);
		setConfig(m_Support_ProcRestriction_CASHBACK, configValue);
		setConfig(m_Support_FDDA, configValue);
		setConfig(m_Support_SDA, configValue);
		BerTag tag = new BerTag(TAG_QVSDC);
		// The 38-digit flag string is packed to 19 bytes before it becomes the 9F01 value.
		byte[] valueData = BCDHelper.StrToBCD(configValue.toString());
		tlvBuilder.addBerTlv(new BerTlv(tag, valueData));

		tag = new BerTag(TAG_QVSDC_RISK_DEFAULT);
		valueData = m_RiskParam_Default.build();
		tlvBuilder.addBerTlv(new BerTlv(tag, valueData));

		tag = new BerTag(TAG_QVSDC_RISK_CASH);
		valueData = m_RiskParam_Cash.build();
		tlvBuilder.addBerTlv(new BerTlv(tag, valueData));

		tag = new BerTag(TAG_QVSDC_RISK_CASHBACK);
		valueData = m_RiskParam_Cashback.build();
		tlvBuilder.addBerTlv(new BerTlv(tag, valueData));

		tag = new BerTag(TAG_QVSDC_RISK_PURCHASE);
		valueData = m_RiskParam_Purchase.build();
		tlvBuilder.addBerTlv(new BerTlv(tag, valueData));

		// DRL entries use tags 9F06, 9F07, ...
		for (int i = 1; i <= mDrlParams.length; i++) {

			// The second tag byte is the slot index plus 6: slot 0 gives 9F06, slot 15 gives 9F15;
			// the tag count follows the array length.
			tag = new BerTag(new byte[] { (byte) 0x9F, (byte) (i - 1 + 6) });
			valueData = mDrlParams[i - 1].build();
			tlvBuilder.addBerTlv(new BerTlv(tag, valueData));
		}

		valueData = tlvBuilder.buildArray();
		// The whole encoded parameter set is logged as a digit string.
		LogUtil.si(getClass(), "QvsdcParameter:" + BCDHelper.bcdToString(valueData, 0, valueData.length));

		return valueData;
	}

	/**
	 * Expects the hex text of a TLV list like the one build() produces; 9F01–9F05 are read with no
	 * null check, so they must be present.
	 */
	@Override
	public void parser(String data) {
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(data));

		BerTlv tlv = tlvs.find(new BerTag(TAG_QVSDC));
		byte[] temp = tlv.getBytesValue();
		String value = BCDHelper.bcdToString(temp, 0, temp.length);
		// Each flag is true only when its pair is exactly "01"; any other pair reads as false.
		m_Support_QVSDC = value.substring(0, 2).equals("01");
		m_Support_Contact = value.substring(2, 4).equals("01");
		m_Offline_Only = value.substring(4, 6).equals("01");
		m_Online_Only = value.substring(6, 8).equals("01");
		m_Support_Online_PIN = value.substring(8, 10).equals("01");
		m_Support_Signature = value.substring(10, 12).equals("01");
		m_Support_Online_ODA = value.substring(12, 14).equals("01");
		m_Support_MSD = value.substring(14, 16).equals("01");
		m_Support_IssuerScriptUpdate = value.substring(16, 18).equals("01");
		m_Support_CDCVM = value.substring(18, 20).equals("01");
		m_Support_ExceptionFile = value.substring(20, 22).equals("01");
		m_Support_CASH = value.substring(22, 24).equals("01");
		m_Support_CASHBACK = value.substring(24, 26).equals("01");
		m_Support_REFUND = value.substring(26, 28).equals("01");
		m_Support_DRL = value.substring(28, 30).equals("01");
		m_Support_ProcRestriction_CASH = value.substring(30, 32).equals("01");
		m_Support_ProcRestriction_CASHBACK = value.substring(32, 34).equals("01");
		// The first seventeen flags fill 34 digits; a value with no more than that leaves FDDA and
		// SDA at their current values, and a longer one must reach 38 digits.
		if (value.length() > 34) {
			m_Support_FDDA = value.substring(34, 36).equals("01");
			m_Support_SDA = value.substring(36, 38).equals("01");
		}

		tlv = tlvs.find(new BerTag(TAG_QVSDC_RISK_DEFAULT));
		// A fresh object is created on every parse, so references taken from the getters before
		// the call no longer track this object.
		m_RiskParam_Default = new QvsdcRiskParam();
		m_RiskParam_Default.parser(tlv.getHexValue());

		tlv = tlvs.find(new BerTag(TAG_QVSDC_RISK_CASH));
		m_RiskParam_Cash = new QvsdcRiskParam();
		m_RiskParam_Cash.parser(tlv.getHexValue());

		tlv = tlvs.find(new BerTag(TAG_QVSDC_RISK_CASHBACK));
		m_RiskParam_Cashback = new QvsdcRiskParam();
		m_RiskParam_Cashback.parser(tlv.getHexValue());

		tlv = tlvs.find(new BerTag(TAG_QVSDC_RISK_PURCHASE));
		m_RiskParam_Purchase = new QvsdcRiskParam();
		m_RiskParam_Purchase.parser(tlv.getHexValue());

		// DRL entries use tags 9F06, 9F07, ...; a missing entry gets default values
		for (int i = 1; i <= mDrlParams.length; i++) {

			// Uses the same index-plus-6 tag formula as build(), so slot 2 is looked up under
			// 9F08.
			BerTag tag = new BerTag(new byte[] { (byte) 0x9F, (byte) (i - 1 + 6) });
			tlv = tlvs.find(tag);
			if (tlv != null) {
				mDrlParams[i - 1] = new QvsdcDrlParam();
				mDrlParams[i - 1].parser(tlv.getHexValue());
			} else {
				// A default-constructed entry takes the place of an absent tag, so every slot is
				// filled for a later build().
				mDrlParams[i - 1] = new QvsdcDrlParam();
			}

		}

	}

	public boolean isM_Support_QVSDC() {
		return m_Support_QVSDC;
	}

	public void setM_Support_QVSDC(boolean m_Support_QVSDC) {
		this.m_Support_QVSDC = m_Support_QVSDC;
	}

	public boolean isM_Support_Contact() {
		return m_Support_Contact;
	}

	public void setM_Support_Contact(boolean m_Support_Contact) {
		this.m_Support_Contact = m_Support_Contact;
	}

	public boolean isM_Offline_Only() {
		return m_Offline_Only;
	}

	public void setM_Offline_Only(boolean m_Offline_Only) {
		this.m_Offline_Only = m_Offline_Only;
	}

	public boolean isM_Online_Only() {
		return m_Online_Only;
	}

	public void setM_Online_Only(boolean m_Online_Only) {
		this.m_Online_Only = m_Online_Only;
	}

	public boolean isM_Support_Online_PIN() {
		return m_Support_Online_PIN;
	}

	public void setM_Support_Online_PIN(boolean m_Support_Online_PIN) {
		this.m_Support_Online_PIN = m_Support_Online_PIN;
	}

	public boolean isM_Support_Signature() {
		return m_Support_Signature;
	}

	public void setM_Support_Signature(boolean m_Support_Signature) {
		this.m_Support_Signature = m_Support_Signature;
	}

	public boolean isM_Support_Online_ODA() {
		return m_Support_Online_ODA;
	}

	public void setM_Support_Online_ODA(boolean m_Support_Online_ODA) {
		this.m_Support_Online_ODA = m_Support_Online_ODA;
	}

	public boolean isM_Support_MSD() {
		return m_Support_MSD;
	}

	public void setM_Support_MSD(boolean m_Support_MSD) {
		this.m_Support_MSD = m_Support_MSD;
	}

	public boolean isM_Support_IssuerScriptUpdate() {
		return m_Support_IssuerScriptUpdate;
	}

	public void setM_Support_IssuerScriptUpdate(boolean m_Support_IssuerScriptUpdate) {
		this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
	}

	public boolean isM_Support_CDCVM() {
		return m_Support_CDCVM;
	}

	public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
		this.m_Support_CDCVM = m_Support_CDCVM;
	}

	public boolean isM_Support_ExceptionFile() {
		return m_Support_ExceptionFile;
	}

	public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
		this.m_Support_ExceptionFile = m_Support_ExceptionFile;
	}

	public boolean isM_Support_CASH() {
		return m_Support_CASH;
	}

	public void setM_Support_CASH(boolean m_Support_CASH) {
		this.m_Support_CASH = m_Support_CASH;
	}

	public boolean isM_Support_CASHBACK() {
		return m_Support_CASHBACK;
	}

	public void setM_Support_CASHBACK(boolean m_Support_CASHBACK) {
		this.m_Support_CASHBACK = m_Support_CASHBACK;
	}

	public boolean isM_Support_REFUND() {
		return m_Support_REFUND;
	}

	public void setM_Support_REFUND(boolean m_Support_REFUND) {
		this.m_Support_REFUND = m_Support_REFUND;
	}

	public boolean isM_Support_DRL() {
		return m_Support_DRL;
	}

	public void setM_Support_DRL(boolean m_Support_DRL) {
		this.m_Support_DRL = m_Support_DRL;
	}

	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}

	public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
		this.m_RiskParam_Default = m_RiskParam_Default;
	}

	public QvsdcRiskParam getM_RiskParam_Cash() {
		return m_RiskParam_Cash;
	}

	public void setM_RiskParam_Cash(QvsdcRiskParam m_RiskParam_Cash) {
		this.m_RiskParam_Cash = m_RiskParam_Cash;
	}

	public QvsdcRiskParam getM_RiskParam_Cashback() {
		return m_RiskParam_Cashback;
	}

	public void setM_RiskParam_Cashback(QvsdcRiskParam m_RiskParam_Cashback) {
		this.m_RiskParam_Cashback = m_RiskParam_Cashback;
	}

	public QvsdcRiskParam getM_RiskParam_Purchase() {
		return m_RiskParam_Purchase;
	}

	public void setM_RiskParam_Purchase(QvsdcRiskParam m_RiskParam_Purchase) {
		this.m_RiskParam_Purchase = m_RiskParam_Purchase;
	}

	public boolean isM_Support_ProcRestriction_CASHBACK() {
		return m_Support_ProcRestriction_CASHBACK;
	}

	public void setM_Support_ProcRestriction_CASHBACK(boolean m_Support_ProcRestriction_CASHBACK) {
		this.m_Support_ProcRestriction_CASHBACK = m_Support_ProcRestriction_CASHBACK;
	}

	public boolean isM_Support_ProcRestriction_CASH() {
		return m_Support_ProcRestriction_CASH;
	}

	public void setM_Support_ProcRestriction_CASH(boolean m_Support_ProcRestriction_CASH) {
		this.m_Support_ProcRestriction_CASH = m_Support_ProcRestriction_CASH;
	}

	public boolean isM_Support_FDDA() {
		return m_Support_FDDA;
	}

	public void setM_Support_FDDA(boolean m_Support_FDDA) {
		this.m_Support_FDDA = m_Support_FDDA;
	}

	public boolean isM_Support_SDA() {
		return m_Support_SDA;
	}

	public void setM_Support_SDA(boolean m_Support_SDA) {
		this.m_Support_SDA = m_Support_SDA;
	}

	/**
	 * The array itself is returned, so changing its slots changes what build() writes.
	 */
	public QvsdcDrlParam[] getDrlParams() {
		return mDrlParams;
	}

	/**
	 * The new array's length sets how many DRL tags build() emits, and build() needs every slot
	 * filled.
	 */
	public void setDrlParams(QvsdcDrlParam[] drlParams) {
		this.mDrlParams = drlParams;
	}
}
