/*
 * Holds the inputs for starting a card transaction and turns them into a BER-TLV byte array
 * through build, while parser refills the same fields from a hex string. The two-argument
 * constructor sets the amount, cash, a goods type, the current date and time, a counter and two
 * int settings. Setters and the boolean flags then change what build writes. build always writes
 * the type, amount, cash, date, time, counter and both int settings, and adds each flagged tag
 * only when its flag is true. parser reads five tags and assigns fixed values to the counter, the
 * log flag and the two int settings.
 */
package com.bw.jni.entity;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartKernel implements Serializable,IKernel{

	/**
	 * Tag strings: build passes them to BerTag as text, while parser first turns them into bytes
	 * with HexUtil.parseHex.
	 */
	private static final String TAG_TRANS_TYPE = "9C";

	private static final String TAG_TRANS_AMT = "9F02";

	private static final String TAG_TRANS_CASH = "9F03";

	private static final String TAG_TRANS_DATE = "9A";

	private static final String TAG_TRANS_TIME = "9F21";

	private static final String TAG_TRANS_LOG = "9F70";

	private static final String TAG_TRANS_TARNS_COUNTER = "9F72";

	private static final String TAG_TRANS_KERNEL_VERSION = "9F73";

	private static final String TAG_TRANS_KERNEL_START = "9F74";

	private static final String TAG_TRANS_SELECT_AID = "9F75";

	private static final String TAG_TRANS_SET_CALLBACK_TYPE = "9F76";

	private static final String TAG_KERNEL_REFUND_NOT_AAC = "9F77";

	private static final String TAG_TRANS_RANDOM = "9F71";


	/**
	 * Defaults to true, so tag 9F70 is written unless openLog(false) or setTransLog(false) is
	 * called; those two methods write this same field.
	 */
	private boolean TransLog = true;

	/**
	 * A null amount or cash still produces its tag, with an empty value, rather than leaving the
	 * tag out.
	 */
	private String TransAmt;

	private String TransCash;

	private int TransType;

	/**
	 * Date and time are hex text that build hands to HexUtil.parseHex; the two-argument
	 * constructor fills each with six digits.
	 */
	private String TransDate;

	private String TransTime;

	/**
	 * build calls getBytes on this with no null check, so it must be assigned before build runs.
	 */
	private String TarnsCounter;

	/**
	 * Both ints are written by build as their decimal text passed to HexUtil.parseHex, not as
	 * their raw value: the constructor's 0x10 becomes the text "16" and 0x0E becomes "14".
	 */
	private int TransKernelStart;

	private int TransKernelVersion;

	/**
	 * When true, each of these three flags adds one tag holding the single byte 01; when false the
	 * tag is left out instead of being sent as 00. parser never changes them.
	 */
	private boolean SelectAid = false;

	private boolean SetCallBack = false;

    private boolean setRefundNoAAC = false;



	public boolean isSetRefundNoAAC() {
        return setRefundNoAAC;
    }

    public void setSetRefundNoAAC(boolean setRefundNoAAC) {
        this.setRefundNoAAC = setRefundNoAAC;
    }

    public boolean isSelectAid() {
		return SelectAid;
	}

	public void setSelectAid(boolean selectAid) {
		SelectAid = selectAid;
	}

	public boolean isSetCallBack() {
		return SetCallBack;
	}

	public void setSetCallBack(boolean setCallBack) {
		SetCallBack = setCallBack;
	}

	public void openLog(boolean isOpen){
        this.TransLog = isOpen;
    }

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();   //初始化
		// The type goes out as its decimal text given to StrToBCD, so TRANSACTION_TYPE_EMV_GOODS
		// (5) is passed as "5" and a RuPay type of 14 as "14".
		builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_TYPE), BCDHelper.StrToBCD("" + TransType)));
		// String.getBytes encodes the amount's characters in the platform default charset, so the
		// value is the text of the amount, not a packed number.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_AMT), ((TransAmt == null) ? new byte[0] : TransAmt.getBytes())));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_CASH), ((TransCash == null) ? new byte[0] : TransCash.getBytes())));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_DATE), HexUtil.parseHex(TransDate)));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_TIME), HexUtil.parseHex(TransTime)));

		if(TransLog){
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_LOG), HexUtil.parseHex("01") ));
		}

		builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_TARNS_COUNTER), TarnsCounter.getBytes() ));

		builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_KERNEL_VERSION), HexUtil.parseHex( TransKernelVersion+"")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_KERNEL_START), HexUtil.parseHex( TransKernelStart+"")));

		if (SelectAid) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_SELECT_AID), HexUtil.parseHex("01")));
		}

		if (SetCallBack) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_SET_CALLBACK_TYPE), HexUtil.parseHex("01")));
		}

        if (setRefundNoAAC) {
            builder.addBerTlv(new BerTlv(new BerTag(TAG_KERNEL_REFUND_NOT_AAC), HexUtil.parseHex("01")));
        }

		// The tags appear in the output in the order of the addBerTlv calls above.
		byte[] result = builder.buildArray();
		// The whole built array is logged as text through BCDHelper before it is returned.
		LogUtil.si(getClass(),"StartKernel:"+BCDHelper.bcdToString(result, 0, result.length));
		return result;
	}

	public int getTransType() {
		return TransType;
	}

	public void setTransType(int transType) {
		TransType = transType;
	}

	public String getTransAmt() {
		return TransAmt;
	}

	public void setTransAmt(String transAmt) {
		TransAmt = transAmt;
	}

	public String getTransCash() {
		return TransCash;
	}

	public void setTransCash(String transCash) {
		TransCash = transCash;
	}

	public String getTransDate() {
		return TransDate;
	}

	public void setTransDate(String transDate) {
		TransDate = transDate;
	}

	public String getTransTime() {
		return TransTime;
	}

	public void setTransTime(String transTime) {
		TransTime = transTime;
	}

	public String getTarnsCounter() {
		return TarnsCounter;
	}

	public void setTarnsCounter(String tarnsCounter) {
		TarnsCounter = tarnsCounter;
	}

	public boolean isTransLog() {
		return TransLog;
	}

	public void setTransLog(boolean transLog) {
		TransLog = transLog;
	}

	public int getTransKernelStart() {
		return TransKernelStart;
	}

	public void setTransKernelStart(int transKernelStart) {
		TransKernelStart = transKernelStart;
	}

	public int getTransKernelVersion() {
		return TransKernelVersion;
	}

	public void setTransKernelVersion(int transKernelVersion) {
		TransKernelVersion = transKernelVersion;
	}

	public StartKernel(String transAmt, String transCash){
		this.TransAmt = transAmt;
		this.TransCash = transCash;
		this.TransType = TRANSACTION_TYPE_EMV_GOODS;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date(System.currentTimeMillis());
		String datetime = sdf.format(date);
		// In the 14-character yyyyMMddHHmmss stamp, characters 2 to 7 hold the two-digit year,
		// month and day, and characters 8 to 13 hold hour, minute and second, so the century is
		// dropped.
		this.TransDate = datetime.substring(2, 8);
		this.TransTime = datetime.substring(8, 14);
		// The counter is the decimal text of the value read from the shared GlobalTransData
		// instance when the object is made.
		this.TarnsCounter = GlobalTransData.getInstance().getRfcount()+"";
		this.TransKernelStart = 0x10;
		this.TransKernelVersion = 0x0E;

	}

	/**
	 * Leaves the strings null, the ints 0 and TransLog true; TarnsCounter must be set by parser or
	 * setTarnsCounter before build.
	 */
	public StartKernel(){

	}

	@Override
	public void parser(String result){
		// Decodes the hex string with StrToBCD and looks up each tag. A missing amount or cash
		// becomes null and a missing date or time gets fixed fallback text, so every earlier value
		// of those four fields is overwritten.
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(result));
		BerTlv transAmt = tlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_AMT)));
		BerTlv transCash = tlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_CASH)));
		BerTlv transType = tlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_TYPE)));
		BerTlv transData = tlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_DATE)));
		BerTlv transTime = tlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_TIME)));
		if (transAmt == null) {
			this.TransAmt = null;
		}
		else {
			this.TransAmt = transAmt.getHexValue();
		}
		if (transCash == null) {
			this.TransCash = null;
		}
		else {
			this.TransCash = transCash.getHexValue();
		}

		if (transData == null) {
			this.TransDate = "180828";
		}
		else {
			this.TransDate = transData.getHexValue();
		}
		if (transTime == null) {
			this.TransTime = "212020";
		}
		else {
			this.TransTime = transTime.getHexValue();
		}
		// These four fields get fixed values on every call, whatever the input holds.
		this.TarnsCounter = "120";
		this.TransLog = true;
		this.TransKernelStart = 0x10;
		this.TransKernelVersion = 0x0E;

		// If tag 9C is absent, the type set earlier is kept. If it is present but empty, the type
		// becomes -1. Otherwise the first byte is read as two BCD digits, so 0x14 becomes 14.
		if (transType != null) {
			if (transType.getBytesValue() == null || transType.getBytesValue().length==0) {
				this.TransType = -1;
			}
			else {
				int bcd = transType.getBytesValue()[0] & 0xFF;
				this.TransType = (bcd >> 4) * 10 + (bcd & 0x0F);
			}
		}
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * The VISA and EMV values are written in hex and the RuPay values in decimal. Since build
	 * sends the decimal text of the type, 0x0A goes out as "10" and
	 * TRANSACTION_TYPE_PURE_RETRIEVE_APP (0x15) as "21".
	 */
	public final static int TRANSACTION_TYPE_VISA_REFUND = 0x01;
	public final static int TRANSACTION_TYPE_VISA_SALE = 0x00;
	public final static int TRANSACTION_TYPE_VISA_CASH = 0x02;
	public final static int TRANSACTION_TYPE_VISA_CASHBACK = 0x03;
	public final static int TRANSACTION_TYPE_EMV_GOODS = 0x05;//TAG:9C
	public final static int TRANSACTION_TYPE_EMV_CASHBACK = 0x07;//TAG:9C
	public final static int TRANSACTION_TYPE_EMV_CASH = 0x06;//TAG:9C
	public final static int TRANSACTION_TYPE_EMV_SERVICE = 0x08;//TAG:9C
	public final static int TRANSACTION_TYPE_EMV_INQUIRY = 0x09;//TAG:9C
	public final static int TRANSACTION_TYPE_EMV_TRANSFER = 0x0A;//TAG:9C
	public final static int TRANSACTION_TYPE_EMV_PAYMENT = 0x0B;//TAG:9C
	public final static int TRANSACTION_TYPE_EMV_ADMIN = 0x0C;//TAG:9C
	public final static int TRANSACTION_TYPE_EMV_DEPOSIT = 0x0D;//TAG:9C

	// rupay
	/** RUPAY充值 */
	public final static int TRANSACTION_TYPE_RUPAY_MONEY_ADD = 14;
	/** RUPAY环电子现金查询功能 */
	public final static int TRANSACTION_TYPE_RUPAY_BALANCE_ENQUIRY = 15;
	/** 作废 */
	public final static int TRANSACTION_TYPE_RUPAY_VOID = 16;
	/** 卡服务创建 */
	public final static int TRANSACTION_TYPE_RUPAY_SERVICE_CREATION = 17;
	/** 卡服务更新 */
	public final static int TRANSACTION_TYPE_RUPAY_SERVICE_UPDATE = 18;
	/** 余额更新 */
	public final static int TRANSACTION_TYPE_RUPAY_UPDATE_BALANCE = 19;

	/** 非接触钱包检索*/
	public final static int TRANSACTION_TYPE_PURE_RETRIEVE_APP = 0x15;
	/** 非接触钱包更新*/
	public final static int TRANSACTION_TYPE_PURE_UPDATE_APP = 0x16;
	/** 非接触钱包认证*/
	public final static int TRANSACTION_TYPE_PURE_AUTH_APP = 0x17;



	private static final long serialVersionUID = 1L;

}
