/*
 * Describes one RuPay service as a nested BER-TLV block, which RuPayParameter stores under a
 * 9F08-range tag. build writes an always-present active flag, an optional service ID, qualifier
 * and data, and up to ten acquirer entries under 5F01 to 5F0A. parser reads the same layout back
 * from hex-digit text.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;

import java.io.Serializable;

public class RuPayServicesParam implements Serializable {
	private boolean m_Active;
	private String m_ServiceID;
	private byte m_ServiceQualifier[];
	private byte m_ServiceData[];
	/**
	 * Ten fixed slots; slot i-1 is written under tag 5F(i).
	 */
	private RuPayPRMacqParam m_RuPayPRMacqParams[] = new RuPayPRMacqParam[10];

	/**
	 * These tag numbers repeat the outer class's tags. They do not clash because they are parsed
	 * only inside this service's own nested value.
	 */
	private static final String TAG_RUPAY_SERVICE_ACTIVE = "9F01";
	private static final String TAG_RUPAY_SERVICE_SERVICE_ID = "9F02";
	private static final String TAG_RUPAY_SERVICE_SERVICE_QUALIFIER = "9F03";
	private static final String TAG_RUPAY_SERVICE_SERVICE_DATA = "9F04";

	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// The active flag is always written, which lets parser read it without a null check.
		if (m_Active) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RUPAY_SERVICE_ACTIVE),
					BCDHelper.StrToBCD("01")));
		} else {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RUPAY_SERVICE_ACTIVE),
					BCDHelper.StrToBCD("00")));
		}
		if (m_ServiceID != null) {
			// The ID is written with the platform default charset and read back with getTextValue.
			builder.addBerTlv(new BerTlv(new BerTag(
					TAG_RUPAY_SERVICE_SERVICE_ID), m_ServiceID.getBytes()));
		}
		if (m_ServiceQualifier != null) {
			builder.addBerTlv(new BerTlv(new BerTag(
					TAG_RUPAY_SERVICE_SERVICE_QUALIFIER), m_ServiceQualifier));
		}
		if (m_ServiceData != null) {
			builder.addBerTlv(new BerTlv(
					new BerTag(TAG_RUPAY_SERVICE_SERVICE_DATA), m_ServiceData));
		}
		// acquirer parameter i is stored under tag 5F(i)
		for (int i = 1; i <= m_RuPayPRMacqParams.length; i++) {
			// An acquirer slot is written only if it exists and has a key. The first slot becomes
			// 5F01 and the tenth becomes 5F0A.
			if (m_RuPayPRMacqParams[i - 1] != null
					&& m_RuPayPRMacqParams[i - 1].getM_PRMacqKey() != null) {
				builder.addBerTlv(new BerTlv(new BerTag(new byte[] {
						(byte) 0x5f, (byte) (i) }),
						m_RuPayPRMacqParams[i - 1].build()));
			}
		}
		return builder.buildArray();
	}

	public void parser(String res) {
		byte para[] = BCDHelper.StrToBCD(res);
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(para);
		// 9F01 must be present. The ID, qualifier and data keep their prior values when their tags
		// are absent.
		BerTlv bActive = tlvs.find(new BerTag(TAG_RUPAY_SERVICE_ACTIVE));
		byte[] fActive = bActive.getBytesValue();
		String sActive = BCDHelper.bcdToString(fActive, 0, fActive.length);
		m_Active = sActive.substring(0, 2).equals("01");
		if (tlvs.find(new BerTag(TAG_RUPAY_SERVICE_SERVICE_ID)) != null) {
			m_ServiceID = tlvs.find(new BerTag(TAG_RUPAY_SERVICE_SERVICE_ID))
					.getTextValue();
		}
		if (tlvs.find(new BerTag(TAG_RUPAY_SERVICE_SERVICE_QUALIFIER)) != null) {
			m_ServiceQualifier = tlvs.find(
					new BerTag(TAG_RUPAY_SERVICE_SERVICE_QUALIFIER))
					.getBytesValue();
		}
		if (tlvs.find(new BerTag(TAG_RUPAY_SERVICE_SERVICE_DATA)) != null) {
			m_ServiceData = tlvs.find(
					new BerTag(TAG_RUPAY_SERVICE_SERVICE_DATA)).getBytesValue();
		}
		for (int i = 1; i <= m_RuPayPRMacqParams.length; i++) {
			BerTlv bRuPayPRMacqParam = tlvs.find(new BerTag(new byte[] {
					(byte) 0x5f, (byte) (i) }));
			// Every slot gets a fresh object, discarding earlier entries. Slots whose tag is
			// missing stay default-constructed.
			m_RuPayPRMacqParams[i - 1] = new RuPayPRMacqParam();
			if (bRuPayPRMacqParam != null) {
				// The nested acquirer value is handed over as hex text for RuPayPRMacqParam to
				// convert back.
				m_RuPayPRMacqParams[i - 1].parser(bRuPayPRMacqParam
						.getHexValue());
			}
		}
	}

	public boolean isM_Active() {
		return m_Active;
	}

	public void setM_Active(boolean m_Active) {
		this.m_Active = m_Active;
	}

	public String getM_ServiceID() {
		return m_ServiceID;
	}

	public void setM_ServiceID(String m_ServiceID) {
		this.m_ServiceID = m_ServiceID;
	}

	public byte[] getM_ServiceQualifier() {
		return m_ServiceQualifier;
	}

	public void setM_ServiceQualifier(byte[] m_ServiceQualifier) {
		this.m_ServiceQualifier = m_ServiceQualifier;
	}

	public byte[] getM_ServiceData() {
		return m_ServiceData;
	}

	public void setM_ServiceData(byte[] m_ServiceData) {
		this.m_ServiceData = m_ServiceData;
	}

	/**
	 * Returns the stored array itself, so edits through it affect the next build.
	 */
	public RuPayPRMacqParam[] getM_RuPayPRMacqParams() {
		return m_RuPayPRMacqParams;
	}

	public void setM_RuPayPRMacqParams(
			RuPayPRMacqParam[] m_RuPayPRMacqParams) {
		this.m_RuPayPRMacqParams = m_RuPayPRMacqParams;
	}

	/**
	 * Maps null to an empty string so toString can print unset byte fields.
	 */
	private String BCD(byte[] r) {
		if (r == null) {
			return "";
		}
		return BCDHelper.bcdToString(r, 0, r.length);
	}

	/**
	 * Prints the qualifier and data as digit text and leaves out the acquirer entries.
	 */
	@Override
	public String toString() {
		return "RuPayServicesParam [m_Active=" + m_Active + ", m_ServiceID="
				+ m_ServiceID + ", m_ServiceQualifier="
				+BCD(m_ServiceQualifier) + ", m_ServiceData="
				+ BCD(m_ServiceData) + "]";
	}

}
