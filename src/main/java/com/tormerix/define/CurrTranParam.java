/*
 * Holds the parameters and results of one card transaction: type, card medium, amounts, card
 * number and sequence number, IC results, issuer script, response codes and qPBOC step and return
 * values. Almost every member is a plain accessor over a private field with a declared default.
 * The one exception is setIcResultRsp, which also forwards its code to the PBOC service held by
 * ServiceManager. Accessors can be called in any order, and nothing is checked or converted except
 * the zero-amount flag, which is kept as an int.
 */
package com.tormerix.define;

import android.content.Context;

import com.tormerix.services.ServiceManager;

public class CurrTranParam
{
    /**
     * These are mutable static ints, not constants. The type field defaults to 0, the value
     * TRAN_TYPE_SALE starts with, so a new instance reads as a sale until setType is called.
     */
    public static int TRAN_TYPE_BALANCE_INQUIRY = 1;    //查询余额
    public static int TRAN_TYPE_SALE            = 0;    //消费

    /**
     * Kept as 1 or 0 rather than as a boolean. It starts at 0, so getIfSupportZeroAmount returns
     * false until the setter is given true.
     */
    private int ifSupportZeroAmount;
    private String icResult;


    /**
     * Does no setup; each field takes its starting value from its declaration, e.g. amt and
     * otheramt "0.00", readcount 1, card_device null.
     */
    public CurrTranParam(Context context)
    {
    }

    public boolean isMerchant_queryIsSuccess()
    {
        return merchant_queryIsSuccess;
    }

    public void setMerchant_queryIsSuccess(boolean merchant_queryIsSuccess)
    {
        this.merchant_queryIsSuccess = merchant_queryIsSuccess;
    }

    /**
     * Declared after its accessors, which Java allows; it starts false.
     */
    private boolean merchant_queryIsSuccess = false;

    public boolean getIfSupportZeroAmount()
    {
        return this.ifSupportZeroAmount == 1;
    }

    public void setIfSupportZeroAmount(boolean bSupportZeroAmount)
    {
        // true maps to 1 and false to 0, the only values this class ever writes here, so the
        // getter's == 1 test gives back exactly what was set.
        ifSupportZeroAmount = bSupportZeroAmount ?  1 : 0;
    }

    public int getType()
    {
        return this.type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getRspCode()
    {
        return this.rspCode;
    }

    public void setRspCode(String rspCode)
    {
        this.rspCode = rspCode;
    }

    public String getCardNumber()
    {
        return this.cardNumber;
    }

    public void setCardNumber(String cardNumber)
    {
        this.cardNumber = cardNumber;
    }

    public String getAmt()
    {
        return this.amt;
    }

    public void setAmt(String amt)
    {
        this.amt = amt;
    }

    public String getOtherAmt()
    {
        return this.otheramt;
    }

    public void setOtherAmt(String otheramt)
    {
        this.otheramt = otheramt;
    }


    public int getMedia()
    {
        return this.media;
    }

    public void setMedia(int media)
    {
        this.media = media;
    }

    public String getCreditCode()
    {
        return this.creditCode;
    }

    public void setCreditCode(String creditCode)
    {
        this.creditCode = creditCode;
    }

    public String getIcResult()
    {
        return this.icResult;
    }

    public void setIcResult(String icResult)
    {
        this.icResult = icResult;
    }

    public boolean isbForceOnline()
    {
        return this.bForceOnline;
    }

    public void setbForceOnline(boolean bForceOnline)
    {
        this.bForceOnline = bForceOnline;
    }

    public byte[] getIssuerScript()
    {
        return this.IssuerScript;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getIssuerScript.
     */
    public void setIssuerScript(byte[] issuerScript)
    {
        this.IssuerScript = issuerScript;
    }

    public boolean isbSupportEc()
    {
        return this.bSupportEc;
    }

    public void setbSupportEc(boolean bSupportEc)
    {
        this.bSupportEc = bSupportEc;
    }

    public boolean isbNeedAmt()
    {
        return bNeedAmt;
    }

    public void setbNeedAmt(boolean bNeedAmt)
    {
        this.bNeedAmt = bNeedAmt;
    }

    public String getCardSeqNo()
    {
        return this.cardSeqNo;
    }

    public void setCardSeqNo(String cardSeqNo)
    {
        this.cardSeqNo = cardSeqNo;
    }

    public int getIcResultRsp()
    {
        return this.icResultRsp;
    }

    /**
     * The local field is assigned first, then the code is passed to the PBOC service from
     * ServiceManager's singleton. Any exception from that lookup or call is caught and printed, so
     * the local value is kept and the caller never sees the failure.
     */
    public void setIcResultRsp(int icResultRsp)
    {
        this.icResultRsp = icResultRsp;
        try
        {
            ServiceManager.getInstence().getPboc().setLastErrCode(icResultRsp);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isbTransfer()
    {
        return bTransfer;
    }

    public void setbTransfer(boolean bTransfer)
    {
        this.bTransfer = bTransfer;
    }

    public boolean isbEcBusiness()
    {
        return bEcBusiness;
    }

    public void setbEcBusiness(boolean bEcBusiness)
    {
        this.bEcBusiness = bEcBusiness;
    }

    public int getReadcount()
    {
        return readcount;
    }

    public void setReadcount(int readcount)
    {
        this.readcount = readcount;
    }


    public String getF39RetCode()
    {
        return this.F39RetCode;
    }


    public void setF39RetCode(String f39RetCode)
    {
        this.F39RetCode = f39RetCode;
    }


    public int getQpbocStep()
    {
        return this.qpbocStep;
    }


    public void setQpbocStep(int qpbocStep)
    {
        this.qpbocStep = qpbocStep;
    }


    public int getQpbocRet()
    {
        return this.qpbocRet;
    }


    public void setQpbocRet(int qpbocRet)
    {
        this.qpbocRet = qpbocRet;
    }
    public  InputPBOCInitData getCardDevice(){
        return  this.card_device;
    }
    /**
     * card_device starts null, so getCardDevice returns null until this is called.
     */
    public void setCardDevice(InputPBOCInitData indata){
        card_device=indata;
    }


    private int type = 0;
    private int media = ConstParam.BUSI_MAG;    //磁条卡
    private String rspCode;
    /**
     * Empty string rather than null, so reading the card number before it is set gives "".
     * rspCode, creditCode, cardSeqNo, F39RetCode and icResult have no initializer and stay null.
     */
    private String cardNumber = "";
    /**
     * Amounts are kept as decimal text defaulting to "0.00"; this class never parses or validates
     * them.
     */
    private String amt = "0.00";
    private String otheramt = "0.00";
    private String creditCode;
    private InputPBOCInitData card_device=null;
    private boolean bForceOnline = false;
    private byte[] IssuerScript;
    private String cardSeqNo;
    private int icResultRsp;
    /**
     * Starts at 16 and changes only through setContactlessStartType.
     */
    private int contactlessStartType = 16;
    private String F39RetCode;
    private int qpbocStep;
    private int qpbocRet;
    private boolean bSupportEc = false;
    /**
     * Of the boolean flags, only bNeedAmt defaults to true; bForceOnline, bSupportEc, bTransfer,
     * bEcBusiness and merchant_queryIsSuccess start false.
     */
    private boolean bNeedAmt = true;
    private boolean bTransfer = false;
    private boolean bEcBusiness = false;
    /**
     * Starts at 1, not 0, and changes only through setReadcount.
     */
    private int readcount = 1;

    public int getContactlessStartType(){
        return this.contactlessStartType;
    }

    public void setContactlessStartType(int contactlessStartType){
        this.contactlessStartType = contactlessStartType;
    }
}
