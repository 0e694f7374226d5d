/*
 * Holds the terminal's RuPay contactless risk settings and converts them to and from a BER-TLV
 * byte block. build writes seven on/off flags packed under 9F01, four amount limits under 9F02 to
 * 9F05, an optional key under 9F06 and a recovery time under 9F07. It then writes one nested TLV
 * per configured service under 9F08 onward, each produced by RuPayServicesParam.build. parser
 * reverses this from hex-digit text and fills the same fields, including all service slots. The
 * tag layout and flag order must therefore stay identical in both methods.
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

public class RuPayParameter implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;

	// 交易参数
	private boolean m_Support_ServiceCreation = false;
	private boolean m_ActiveCTLCheck;
	private int m_ContactlessTransLimit;
	private boolean m_ActiveCVMCheck;
	private int m_ContactlessCVMLimit;
	private boolean m_ActiveCFLCheck;
	private boolean m_ContactlessFloorLimitExist;
	/**
	 * Only this flag defaults to true, so a fresh object builds the flag string "00000000000100".
	 */
	private boolean m_FloorlimitCheck = true;
	private int m_ContactlessFloorLimit;
	private int m_FloorLimit;
	/**
	 * Defaults to 0, and build always emits 9F07, so an unset object still sends a recovery time
	 * of 0.
	 */
	private int m_RecoveryTimelimit = 0;
	/**
	 * Fixed at 20 slots; the slot index alone decides the service's tag, so moving an entry
	 * changes its tag.
	 */
	private RuPayServicesParam m_RuPayServicesParams[] = new RuPayServicesParam[20];
	private byte m_PRMissKey[];
	private boolean m_Support_TerminalOfflineOnly;

	private static final String TAG_QVSDC = "9F01";
	private static final String TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT = "9F02";
	private static final String TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT = "9F03";
	private static final String TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT = "9F04";
	private static final String TAG_QVSDC_RISK_FLOORLIMIT = "9F05";
	private static final String TAG_RUPAY_PRMISS_KEY = "9F06";
	private static final String TAG_RUPAY_RECOVERY_TIME_LIMIT = "9F07";

	/**
	 * Each flag contributes exactly two digits, "01" or "00". parser relies on this fixed width to
	 * read flag k from characters 2k to 2k+1.
	 */
	private void setConfig(boolean b, StringBuilder sb) {
		if (b) {
			sb.append("01");
		} else {
			sb.append("00");
		}
	}

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		StringBuilder sb = new StringBuilder();
		// The call order here defines the flag positions. Reordering these lines without changing
		// the substring offsets in parser would swap settings.
		setConfig(m_Support_ServiceCreation, sb);
		setConfig(m_ActiveCTLCheck, sb);
		setConfig(m_ActiveCVMCheck, sb);
		setConfig(m_ActiveCFLCheck, sb);
		setConfig(m_ContactlessFloorLimitExist, sb);
		setConfig(m_FloorlimitCheck, sb);
		setConfig(m_Support_TerminalOfflineOnly, sb);
		builder.addBerTlv(new BerTlv(new BerTag(TAG_QVSDC), BCDHelper
				.StrToBCD(sb.toString())));
		// Limits are written as the int's decimal text. parser reads the value back with
		// getHexValue and parseInt, so a limit of 5000 travels as the digits "5000" and returns as
		// 5000.
		builder.addBerTlv(new BerTlv(new BerTag(
				TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT), BCDHelper
				.StrToBCD(m_ContactlessTransLimit + "")));
		builder.addBerTlv(new BerTlv(
				new BerTag(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT), BCDHelper
						.StrToBCD(m_ContactlessCVMLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(
				TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT), BCDHelper
				.StrToBCD(m_ContactlessFloorLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_QVSDC_RISK_FLOORLIMIT),
				BCDHelper.StrToBCD(m_FloorLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(
				TAG_RUPAY_RECOVERY_TIME_LIMIT), BCDHelper
				.StrToBCD(m_RecoveryTimelimit + "")));
		// The key is copied as raw bytes rather than converted to BCD, and the tag is left out
		// entirely when no key is set.
		if (m_PRMissKey != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RUPAY_PRMISS_KEY),
					m_PRMissKey));
		}
		// service i is stored under tag 9F(07+i)
		for (int i = 1; i <= m_RuPayServicesParams.length; i++) {
			// A slot is written only if it exists and has a service ID. The first slot (i=1)
			// becomes tag 9F08 and the last (i=20) becomes 0x9F 0x1C. Tags 9F01 to 9F07 are taken
			// by the fields above.
			if (m_RuPayServicesParams[i - 1] != null
					&& m_RuPayServicesParams[i - 1].getM_ServiceID() != null) {
				builder.addBerTlv(new BerTlv(new BerTag(new byte[] {
						(byte) 0x9f, (byte) (7 + i) }),
						m_RuPayServicesParams[i - 1].build()));
			}
		}
		byte[] rPara = builder.buildArray();
		// the built data contains key material, so only its size is logged
		LogUtil.si(getClass(), "RuPayParameter:" + rPara.length + " bytes");
		return rPara;
	}

	@Override
	public void parser(String res) {
		// The input is the hex-digit text of a block like the one build produces. Tags 9F01 to
		// 9F05 are read without a null check, so they must be present. The key and recovery time
		// keep their previous values when their tags are absent.
		byte para[] = BCDHelper.StrToBCD(res);
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(para);
		BerTlv bQVSDC = tlvs.find(new BerTag(TAG_QVSDC));
		byte[] fQVSDC = bQVSDC.getBytesValue();
		String sQVSDC = BCDHelper.bcdToString(fQVSDC, 0, fQVSDC.length);
		// A flag is true only when its two digits are exactly "01"; any other pair reads as false.
		m_Support_ServiceCreation = sQVSDC.substring(0, 2).equals("01");
		m_ActiveCTLCheck = sQVSDC.substring(2, 4).equals("01");
		m_ActiveCVMCheck = sQVSDC.substring(4, 6).equals("01");
		m_ActiveCFLCheck = sQVSDC.substring(6, 8).equals("01");
		m_ContactlessFloorLimitExist = sQVSDC.substring(8, 10).equals("01");
		m_FloorlimitCheck = sQVSDC.substring(10, 12).equals("01");
		// the offline-only flag is optional
		if (sQVSDC.length() >= 14) {
			// When the string is only 12 digits long, this flag keeps whatever value it already
			// had.
			m_Support_TerminalOfflineOnly = sQVSDC.substring(12, 14).equals(
					"01");
		}
		BerTlv bContactlessTransLimit = tlvs
				.find(new BerTag(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT));
		// The BCD digits, shown as hex text, are read as a decimal number, which mirrors how build
		// wrote them.
		m_ContactlessTransLimit = Integer.parseInt(bContactlessTransLimit
				.getHexValue());
		BerTlv bContactlessCVMLimit = tlvs
				.find(new BerTag(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT));
		m_ContactlessCVMLimit = Integer.parseInt(bContactlessCVMLimit
				.getHexValue());
		BerTlv bContactlessFloorLimit = tlvs
				.find(new BerTag(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT));
		m_ContactlessFloorLimit = Integer.parseInt(bContactlessFloorLimit
				.getHexValue());
		BerTlv bRiskFloorLimit = tlvs.find(new BerTag(TAG_QVSDC_RISK_FLOORLIMIT));
		m_FloorLimit = Integer.parseInt(bRiskFloorLimit.getHexValue());

		if (tlvs.find(new BerTag(TAG_RUPAY_PRMISS_KEY)) != null) {
			m_PRMissKey = tlvs.find(new BerTag(TAG_RUPAY_PRMISS_KEY))
					.getBytesValue();
		}

		if (tlvs.find(new BerTag(TAG_RUPAY_RECOVERY_TIME_LIMIT)) != null) {
			m_RecoveryTimelimit = Integer.parseInt(tlvs.find(
					new BerTag(TAG_RUPAY_RECOVERY_TIME_LIMIT)).getHexValue());
		}
		for (int i = 1; i <= m_RuPayServicesParams.length; i++) {
			BerTlv bRuPayServicesParam = tlvs.find(new BerTag(new byte[] {
					(byte) 0x9f, (byte) (7 + i) }));
			// Every slot is replaced by a new object even when its tag is missing, so earlier
			// services are discarded. Empty slots have a null service ID, which makes build skip
			// them on the next round trip.
			m_RuPayServicesParams[i - 1] = new RuPayServicesParam();
			if (bRuPayServicesParam != null) {
				// The nested value is passed back as hex text, which the service's own parser
				// turns into bytes again.
				m_RuPayServicesParams[i - 1].parser(bRuPayServicesParam
						.getHexValue());
			}
		}
	}

	public boolean isM_Support_ServiceCreation() {
		return m_Support_ServiceCreation;
	}

	public void setM_Support_ServiceCreation(boolean m_Support_ServiceCreation) {
		this.m_Support_ServiceCreation = m_Support_ServiceCreation;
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

	public void setM_ContactlessFloorLimitExist(
			boolean m_ContactlessFloorLimitExist) {
		this.m_ContactlessFloorLimitExist = m_ContactlessFloorLimitExist;
	}

	public boolean isM_FloorlimitCheck() {
		return m_FloorlimitCheck;
	}

	public void setM_FloorlimitCheck(boolean m_FloorlimitCheck) {
		this.m_FloorlimitCheck = m_FloorlimitCheck;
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

	/**
	 * Returns the stored array itself, so a caller's changes to its entries show up in the next
	 * build.
	 */
	public RuPayServicesParam[] getM_RuPayServicesParams() {
		return m_RuPayServicesParams;
	}

	/**
	 * build and parser loop over this array's length, giving slot i the tag 9F(07+i). A different
	 * array size therefore changes which tags are used.
	 */
	public void setM_RuPayServicesParams(
			RuPayServicesParam[] m_RuPayServicesParams) {
		this.m_RuPayServicesParams = m_RuPayServicesParams;
	}

	public byte[] getM_PRMissKey() {
		return m_PRMissKey;
	}

	public void setM_PRMissKey(byte m_PRMissKey[]) {
		this.m_PRMissKey = m_PRMissKey;
	}

	public boolean isM_Support_TerminalOfflineOnly() {
		return m_Support_TerminalOfflineOnly;
	}

	public void setM_Support_TerminalOfflineOnly(
			boolean m_Support_TerminalOfflineOnly) {
		this.m_Support_TerminalOfflineOnly = m_Support_TerminalOfflineOnly;
	}

	public int getM_RecoveryTimelimit() {
		return m_RecoveryTimelimit;
	}

	public void setM_RecoveryTimelimit(int m_RecoveryTimelimit) {
		this.m_RecoveryTimelimit = m_RecoveryTimelimit;
	}

}
