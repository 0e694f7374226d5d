/*
 * Holds the terminal-level EMV configuration and converts it to and from two formats: a fixed
 * 888-byte buffer through getBytes and fromBytes, and an Android Parcel through writeToParcel and
 * the Parcel constructor that CREATOR calls. Both formats walk the fields in declaration order.
 * Adding or moving a field therefore means changing the getBytes offsets, the fromBytes offsets,
 * writeToParcel and the Parcel constructor together. The byte constructor just delegates to
 * fromBytes. Setters ignore null and getters return the stored references, so a caller that
 * changes a returned array changes this object.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BaseStruct;
import com.obtatec.cloudpos.struct.BytesUtil;

/**
 * emv 终端配置参数，可按固定的888字节格式或Parcel进行序列化
 */
public class EmvTerminalInfo extends BaseStruct implements Parcelable {
    private int unTerminalFloorLimit = 0; //< EMV_TAG_9F1B n4
    private int unThresholdValue = 0;     //< EMV_TAG_DF81_40 n4
    private String aucTerminalID = ""; //< EMV_TAG_9F1C an8
    private String aucIFDSerialNumber = "";//< EMV_TAG_9F1E an8
    private byte[] aucTerminalCountryCode = new byte[2];   //< EMV_TAG_9F1A
    private String aucMerchantID = "";   //< EMV_TAG_9F16 ans15
    private byte[] aucMerchantCategoryCode = new byte[2];  //< EMV_TAG_9F15
    /**
     * In the byte format this sits in a 256-byte slot holding at most 255 bytes and no length.
     * fromBytes therefore always rebuilds it as exactly 255 bytes, with trailing zeros included.
     */
    private byte[] aucMerchantNameLocation = new byte[0]; //< EMV_TAG_9F4E  ans255  可变长，占用255+1
    private byte[] aucTransCurrencyCode = new byte[2];  //< EMV_TAG_5F2A
    private byte ucTransCurrencyExp = 0;   //< EMV_TAG_5F36
    private byte[] aucTransRefCurrencyCode = new byte[2]; //< EMV_TAG_9F3C
    private byte ucTransRefCurrencyExp = 0;  //<EMV_TAG_9F3D
    private byte ucTerminalEntryMode = 0;   //< EMV_TAG_9F39
    private String aucTerminalAcquireID = "";  //< EMV_TAG_9F01 n6
    private byte[] aucAppVersion = new byte[2];   //< EMV_TAG_9F09
    /**
     * Unlike the merchant name, the byte format stores this length in the slot's last byte, after
     * the 255 content bytes. fromBytes therefore restores the exact length.
     */
    private byte[] aucDefaultDDOL = new byte[0];  //< EMV_TAG_DF812E 最长255，长度字节存放在内容之后
    private byte[] aucDefaultTDOL = new byte[0];  //< EMV_TAG_DF812F 最长255，长度字节存放在内容之后
    private byte[] aucTACDenial = new byte[5];    //< EMV_TAG_DF8120
    private byte[] aucTACOnline = new byte[5];    //< EMV_TAG_DF8121
    private byte[] aucTACDefault = new byte[5];   //< EMV_TAG_DF8122
    private byte ucTerminalType = 0;    //< EMV_TAG_9F35
    private byte[] aucTerminalCapabilities = new byte[3];  //< EMV_TAG_9F33
    private byte[] aucAddtionalTerminalCapabilities = new byte[5]; //< EMV_TAG_9F40
    private byte ucTargetPercentage = 0;  //< EMV_TAG_DF8123
    private byte ucMaxTargetPercentage = 0; //< EMV_TAG_DF8124
    private byte ucAccountType = 0;   //< EMV_TAG_5F57
    private byte ucIssuerCodeTableIndex = 0; //< EMV_TAG_9F11
    /**
     * fromBytes copies into this existing array rather than replacing it. A short input can leave
     * its tail holding earlier contents.
     */
    private byte[] aucRFU = new byte[30];  //< 保留 30字节

    public EmvTerminalInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other. Fixed-size arrays are read into their preallocated defaults.
     * Parcel.readByteArray(byte[]) throws when the stored length differs, so a writer whose array
     * had another length, for example a 3-byte country code, makes this constructor fail.
     */
    protected EmvTerminalInfo(Parcel in) {
        unTerminalFloorLimit = in.readInt();
        unThresholdValue = in.readInt();
        aucTerminalID = in.readString();
        aucIFDSerialNumber = in.readString();
        if (null == aucTerminalCountryCode) {
            aucTerminalCountryCode = new byte[2];
        }
        in.readByteArray(aucTerminalCountryCode);
        aucMerchantID = in.readString();
        if (null == aucMerchantCategoryCode) {
            aucMerchantCategoryCode = new byte[2];
        }
        in.readByteArray(aucMerchantCategoryCode);
        // writeToParcel puts an int length before each variable array and writes 0 with no array
        // body when it is empty. In that case nothing more is read and the field keeps its empty
        // default.
        int merchantNameLocationLen = in.readInt();
        if (merchantNameLocationLen > 0) {
            aucMerchantNameLocation = new byte[merchantNameLocationLen];
            in.readByteArray(aucMerchantNameLocation);
        }
        if (null == aucTransCurrencyCode) {
            aucTransCurrencyCode = new byte[2];
        }
        in.readByteArray(aucTransCurrencyCode);
        ucTransCurrencyExp = in.readByte();
        if (null == aucTransRefCurrencyCode) {
            aucTransRefCurrencyCode = new byte[2];
        }
        in.readByteArray(aucTransRefCurrencyCode);
        ucTransRefCurrencyExp = in.readByte();
        ucTerminalEntryMode = in.readByte();
        aucTerminalAcquireID = in.readString();
        if (null == aucAppVersion) {
            aucAppVersion = new byte[2];
        }
        in.readByteArray(aucAppVersion);
        int defaultDDOLLen = in.readInt();
        if (defaultDDOLLen > 0) {
            aucDefaultDDOL = new byte[defaultDDOLLen];
            in.readByteArray(aucDefaultDDOL);
        }
        int defaultTDOLLen = in.readInt();
        if (defaultTDOLLen > 0) {
            aucDefaultTDOL = new byte[defaultTDOLLen];
            in.readByteArray(aucDefaultTDOL);
        }
        if (null == aucTACDenial) {
            aucTACDenial = new byte[5];
        }
        in.readByteArray(aucTACDenial);
        if (null == aucTACOnline) {
            aucTACOnline = new byte[5];
        }
        in.readByteArray(aucTACOnline);
        if (null == aucTACDefault) {
            aucTACDefault = new byte[5];
        }
        in.readByteArray(aucTACDefault);
        ucTerminalType = in.readByte();
        if (null == aucTerminalCapabilities) {
            aucTerminalCapabilities = new byte[3];
        }
        in.readByteArray(aucTerminalCapabilities);
        if (null == aucAddtionalTerminalCapabilities) {
            aucAddtionalTerminalCapabilities = new byte[5];
        }
        in.readByteArray(aucAddtionalTerminalCapabilities);
        ucTargetPercentage = in.readByte();
        ucMaxTargetPercentage = in.readByte();
        ucAccountType = in.readByte();
        ucIssuerCodeTableIndex = in.readByte();
        if (null == aucRFU) {
            aucRFU = new byte[30];
        }
        in.readByteArray(aucRFU);
    }

    /**
     * Required by Parcelable; lets Parcel readers and typed arrays build instances through the
     * Parcel constructor.
     */
    public static final Creator<EmvTerminalInfo> CREATOR = new Creator<EmvTerminalInfo>() {
        @Override
        public EmvTerminalInfo createFromParcel(Parcel in) {
            return new EmvTerminalInfo(in);
        }

        @Override
        public EmvTerminalInfo[] newArray(int size) {
            return new EmvTerminalInfo[size];
        }
    };

    /**
     * A null input or one shorter than 858 bytes is ignored by fromBytes, leaving every field at
     * its default.
     */
    public EmvTerminalInfo(byte[] data) {
        fromBytes(data);
    }

    public int getUnTerminalFloorLimit() {
        return unTerminalFloorLimit;
    }

    public void setUnTerminalFloorLimit(int unTerminalFloorLimit) {
        this.unTerminalFloorLimit = unTerminalFloorLimit;
    }

    public int getUnThresholdValue() {
        return unThresholdValue;
    }

    public void setUnThresholdValue(int unThresholdValue) {
        this.unThresholdValue = unThresholdValue;
    }

    public String getAucTerminalID() {
        return aucTerminalID;
    }

    public void setAucTerminalID(String aucTerminalID) {
        // Null is ignored, so string fields set through setters stay non-null. getBytes relies on
        // this because it calls getBytes() on them.
        if (null != aucTerminalID) this.aucTerminalID = aucTerminalID;
    }

    public String getAucIFDSerialNumber() {
        return aucIFDSerialNumber;
    }

    public void setAucIFDSerialNumber(String aucIFDSerialNumber) {
        if (null != aucIFDSerialNumber) this.aucIFDSerialNumber = aucIFDSerialNumber;
    }

    public byte[] getAucTerminalCountryCode() {
        return aucTerminalCountryCode;
    }

    /**
     * The reference is stored as given. getBytes copies exactly 2 bytes from it, so a shorter
     * array makes System.arraycopy throw there.
     */
    public void setAucTerminalCountryCode(byte[] aucTerminalCountryCode) {
        if (null != aucTerminalCountryCode)
            this.aucTerminalCountryCode = aucTerminalCountryCode;
    }

    public String getAucMerchantID() {
        return aucMerchantID;
    }

    public void setAucMerchantID(String aucMerchantID) {
        if (null != aucMerchantID) this.aucMerchantID = aucMerchantID;
    }

    public byte[] getAucMerchantCategoryCode() {
        return aucMerchantCategoryCode;
    }

    public void setAucMerchantCategoryCode(byte[] aucMerchantCategoryCode) {
        if (null != aucMerchantCategoryCode)
            this.aucMerchantCategoryCode = aucMerchantCategoryCode;
    }

    public byte[] getAucMerchantNameLocation() {
        return aucMerchantNameLocation;
    }

    /**
     * Any length is accepted here. getBytes keeps only the first 255 bytes, and the Parcel path
     * keeps all of them.
     */
    public void setAucMerchantNameLocation(byte[] aucMerchantNameLocation) {
        if (null != aucMerchantNameLocation)
            this.aucMerchantNameLocation = aucMerchantNameLocation;
    }

    public byte[] getAucTransCurrencyCode() {
        return aucTransCurrencyCode;
    }

    public void setAucTransCurrencyCode(byte[] aucTransCurrencyCode) {
        if (null != aucTransCurrencyCode) this.aucTransCurrencyCode = aucTransCurrencyCode;
    }

    public byte getUcTransCurrencyExp() {
        return ucTransCurrencyExp;
    }

    public void setUcTransCurrencyExp(byte ucTransCurrencyExp) {
        this.ucTransCurrencyExp = ucTransCurrencyExp;
    }

    public byte[] getAucTransRefCurrencyCode() {
        return aucTransRefCurrencyCode;
    }

    public void setAucTransRefCurrencyCode(byte[] aucTransRefCurrencyCode) {
        if (null != aucTransRefCurrencyCode)
            this.aucTransRefCurrencyCode = aucTransRefCurrencyCode;
    }

    public byte getUcTransRefCurrencyExp() {
        return ucTransRefCurrencyExp;
    }

    public void setUcTransRefCurrencyExp(byte ucTransRefCurrencyExp) {
        this.ucTransRefCurrencyExp = ucTransRefCurrencyExp;
    }

    public byte getUcTerminalEntryMode() {
        return ucTerminalEntryMode;
    }

    public void setUcTerminalEntryMode(byte ucTerminalEntryMode) {
        this.ucTerminalEntryMode = ucTerminalEntryMode;
    }

    public String getAucTerminalAcquireID() {
        return aucTerminalAcquireID;
    }

    public void setAucTerminalAcquireID(String aucTerminalAcquireID) {
        if (null != aucTerminalAcquireID) this.aucTerminalAcquireID = aucTerminalAcquireID;
    }

    public byte[] getAucAppVersion() {
        return aucAppVersion;
    }

    public void setAucAppVersion(byte[] aucAppVersion) {
        if (null != aucAppVersion) this.aucAppVersion = aucAppVersion;
    }

    public byte[] getAucDefaultDDOL() {
        return aucDefaultDDOL;
    }

    /**
     * Longer than 255 bytes is accepted here, but getBytes truncates to 255 and records 255 as the
     * length.
     */
    public void setAucDefaultDDOL(byte[] aucDefaultDDOL) {
        if (null != aucDefaultDDOL) this.aucDefaultDDOL = aucDefaultDDOL;
    }

    public byte[] getAucDefaultTDOL() {
        return aucDefaultTDOL;
    }

    public void setAucDefaultTDOL(byte[] aucDefaultTDOL) {
        if (null != aucDefaultTDOL) this.aucDefaultTDOL = aucDefaultTDOL;
    }

    public byte[] getAucTACDenial() {
        return aucTACDenial;
    }

    public void setAucTACDenial(byte[] aucTACDenial) {
        if (null != aucTACDenial) this.aucTACDenial = aucTACDenial;
    }

    public byte[] getAucTACOnline() {
        return aucTACOnline;
    }

    public void setAucTACOnline(byte[] aucTACOnline) {
        if (null != aucTACOnline) this.aucTACOnline = aucTACOnline;
    }

    public byte[] getAucTACDefault() {
        return aucTACDefault;
    }

    public void setAucTACDefault(byte[] aucTACDefault) {
        if (null != aucTACDefault) this.aucTACDefault = aucTACDefault;
    }

    public byte getUcTerminalType() {
        return ucTerminalType;
    }

    public void setUcTerminalType(byte ucTerminalType) {
        this.ucTerminalType = ucTerminalType;
    }

    public byte[] getAucTerminalCapabilities() {
        return aucTerminalCapabilities;
    }

    public void setAucTerminalCapabilities(byte[] aucTerminalCapabilities) {
        if (null != aucTerminalCapabilities)
            this.aucTerminalCapabilities = aucTerminalCapabilities;
    }

    public byte[] getAucAddtionalTerminalCapabilities() {
        return aucAddtionalTerminalCapabilities;
    }

    public void setAucAddtionalTerminalCapabilities(byte[] aucAddtionalTerminalCapabilities) {
        if (null != aucAddtionalTerminalCapabilities)
            this.aucAddtionalTerminalCapabilities = aucAddtionalTerminalCapabilities;
    }

    public byte getUcTargetPercentage() {
        return ucTargetPercentage;
    }

    public void setUcTargetPercentage(byte ucTargetPercentage) {
        this.ucTargetPercentage = ucTargetPercentage;
    }

    public byte getUcMaxTargetPercentage() {
        return ucMaxTargetPercentage;
    }

    public void setUcMaxTargetPercentage(byte ucMaxTargetPercentage) {
        this.ucMaxTargetPercentage = ucMaxTargetPercentage;
    }

    public byte getUcAccountType() {
        return ucAccountType;
    }

    public void setUcAccountType(byte ucAccountType) {
        this.ucAccountType = ucAccountType;
    }

    public byte getUcIssuerCodeTableIndex() {
        return ucIssuerCodeTableIndex;
    }

    public void setUcIssuerCodeTableIndex(byte ucIssuerCodeTableIndex) {
        this.ucIssuerCodeTableIndex = ucIssuerCodeTableIndex;
    }

    public byte[] getAucRFU() {
        return aucRFU;
    }

    public void setAucRFU(byte[] aucRFU) {
        if (null != aucRFU) this.aucRFU = aucRFU;
    }


    /**
     * Lays fields out at fixed offsets in an 888-byte zeroed buffer. Strings and short values
     * leave the rest of their slot zero. Traced: floor limit 0, threshold 4, terminal ID 8, IFD
     * serial 17, country 26, merchant ID 28, category 44, name 46, currency 302, exponent 304,
     * reference currency 305, reference exponent 307, entry mode 308, acquirer ID 309, app version
     * 316, DDOL 318, TDOL 574, the three TACs 830, 835, 840, type 845, capabilities 846,
     * additional capabilities 849, the four single bytes 854 to 857, and RFU 858 to 888.
     */
    public byte[] getBytes() {
        byte[] ret = new byte[888];
        int offset = 0;
        // The false flag picks the byte order. fromBytes decodes with the same flag, so the two
        // must stay in step.
        System.arraycopy(BytesUtil.int2Bytes(unTerminalFloorLimit, false), 0, ret, offset, 4);
        offset += 4;
        System.arraycopy(BytesUtil.int2Bytes(unThresholdValue, false), 0, ret, offset, 4);
        offset += 4;
        // Uses the platform default charset. Example: "1234" fills offsets 8 to 11, and 12 to 16
        // stay zero. The slot is 9 bytes although at most 8 are copied, so at least one zero byte
        // always follows the text.
        byte[] terminalId = aucTerminalID.getBytes();        //most 8
        System.arraycopy(terminalId, 0, ret, offset, (terminalId.length <= 8) ? terminalId.length : 8);
        offset += 9;
        byte[] ifdSerialNumber = aucIFDSerialNumber.getBytes();        //most 8
        System.arraycopy(ifdSerialNumber, 0, ret, offset, (ifdSerialNumber.length <= 8) ? ifdSerialNumber.length : 8);
        offset += 9;
        System.arraycopy(aucTerminalCountryCode, 0, ret, offset, 2);
        offset += 2;
        byte[] merchantId = aucMerchantID.getBytes();
        // Same pattern as the terminal ID: at most 15 bytes are copied into a 16-byte slot.
        System.arraycopy(merchantId, 0, ret, offset, (merchantId.length <= 15) ? merchantId.length : 15);
        offset += 16;
        System.arraycopy(aucMerchantCategoryCode, 0, ret, offset, 2);
        offset += 2;
        // Only the content is written, with no length. A name shorter than 255 bytes is followed
        // by zeros up to offset 302.
        System.arraycopy(aucMerchantNameLocation, 0, ret, offset, (aucMerchantNameLocation.length <= 255) ? aucMerchantNameLocation.length : 255);
        offset += 256;
        System.arraycopy(aucTransCurrencyCode, 0, ret, offset, 2);
        offset += 2;
        ret[offset] = ucTransCurrencyExp;
        offset++;
        System.arraycopy(aucTransRefCurrencyCode, 0, ret, offset, 2);
        offset += 2;
        ret[offset] = ucTransRefCurrencyExp;
        offset++;
        ret[offset] = ucTerminalEntryMode;
        offset++;
        // At most 6 bytes, in a 7-byte slot ending at 316.
        byte[] aucTerminalAcquireIDByte = aucTerminalAcquireID.getBytes();
        System.arraycopy(aucTerminalAcquireIDByte, 0, ret, offset, (aucTerminalAcquireIDByte.length <= 6) ? aucTerminalAcquireIDByte.length : 6);
        offset += 7;
        System.arraycopy(aucAppVersion, 0, ret, offset, 2);
        offset += 2;

        // Example: a 3-byte DDOL fills 318 to 320, leaves 321 to 572 zero, and stores 3 at 573,
        // the byte after the 255-byte area.
        int len = (aucDefaultDDOL.length <= 255) ? aucDefaultDDOL.length : 255;      //255
        System.arraycopy(aucDefaultDDOL, 0, ret, offset, len);
        offset += 255;
        // The cast keeps the full 0 to 255 range. fromBytes reads it back with & 0xff, so 255 does
        // not become -1.
        ret[offset] = (byte) len;
        offset += 1;

        // Same scheme as the DDOL: content at 574, length byte at 829.
        len = (aucDefaultTDOL.length <= 255) ? aucDefaultTDOL.length : 255;              //255
        System.arraycopy(aucDefaultTDOL, 0, ret, offset, len);
        offset += 255;
        ret[offset] = (byte) len;
        offset += 1;
        // Each TAC array must hold at least 5 bytes, or the fixed-length copy throws.
        System.arraycopy(aucTACDenial, 0, ret, offset, 5);           //5
        offset += 5;
        System.arraycopy(aucTACOnline, 0, ret, offset, 5);           //5
        offset += 5;
        System.arraycopy(aucTACDefault, 0, ret, offset, 5);         //5
        offset += 5;
        ret[offset] = ucTerminalType;                                                   //1
        offset += 1;
        System.arraycopy(aucTerminalCapabilities, 0, ret, offset, 3);
        offset += 3;
        System.arraycopy(aucAddtionalTerminalCapabilities, 0, ret, offset, 5);
        offset += 5;
        ret[offset] = ucTargetPercentage;
        offset += 1;
        ret[offset] = ucMaxTargetPercentage;
        offset += 1;
        ret[offset] = ucAccountType;
        offset += 1;
        ret[offset] = ucIssuerCodeTableIndex;
        offset += 1;
        // The last field, so the offset is not advanced. 858 + 30 reaches exactly 888.
        System.arraycopy(aucRFU, 0, ret, offset, (aucRFU.length <= 30) ? aucRFU.length : 30);
        return ret;
    }

    public void fromBytes(byte[] bytes) {
        // 858 is the offset where the 30 RFU bytes begin. Input that ends before RFU is rejected
        // whole, and every field keeps its previous value.
        if (null == bytes || bytes.length < 858) return;
        int offset = 0;
        byte[] bLen = null;
        bLen = new byte[4];                 //4
        System.arraycopy(bytes, offset, bLen, 0, 4);
        unTerminalFloorLimit = BytesUtil.bytes2Int(bLen, false);
        offset += 4;

        bLen = new byte[4];                 //4
        System.arraycopy(bytes, offset, bLen, 0, 4);
        unThresholdValue = BytesUtil.bytes2Int(bLen, false);
        offset += 4;

        // All 8 bytes become the String, so zero padding from getBytes stays in the value as '\0'
        // characters. The same holds for the merchant and acquirer IDs below. Decoding uses the
        // platform default charset.
        bLen = new byte[8];                 //8
        System.arraycopy(bytes, offset, bLen, 0, 8);
        aucTerminalID = new String(bLen);
        // Skips the 9th byte of the slot, matching the layout getBytes writes.
        offset += 9;                        //9

        bLen = new byte[8];                 //8
        System.arraycopy(bytes, offset, bLen, 0, 8);
        aucIFDSerialNumber = new String(bLen);
        offset += 9;                        //9

        aucTerminalCountryCode = new byte[2];         //2
        System.arraycopy(bytes, offset, aucTerminalCountryCode, 0, 2);
        offset += 2;                    //2

        bLen = new byte[15];                //15
        System.arraycopy(bytes, offset, bLen, 0, 15);
        aucMerchantID = new String(bLen);
        offset += 16;                   //16

        aucMerchantCategoryCode = new byte[2];        //2
        System.arraycopy(bytes, offset, aucMerchantCategoryCode, 0, 2);
        offset += 2;                    //2

        // There is no stored length for this field, so the whole 255-byte area is kept.
        aucMerchantNameLocation = new byte[255];      //255
        System.arraycopy(bytes, offset, aucMerchantNameLocation, 0, 255);
        offset += 256;                  //256

        aucTransCurrencyCode = new byte[2];           //2
        System.arraycopy(bytes, offset, aucTransCurrencyCode, 0, 2);
        offset += 2;                    //2

        ucTransCurrencyExp = bytes[offset]; //1
        offset += 1;                    //1

        aucTransRefCurrencyCode = new byte[2];        //2
        System.arraycopy(bytes, offset, aucTransRefCurrencyCode, 0, 2);
        offset += 2;                    //2

        ucTransRefCurrencyExp = bytes[offset];        //1
        offset += 1;                    //1

        ucTerminalEntryMode = bytes[offset];          //1
        offset += 1;                    //1

        bLen = new byte[6];                 //6
        System.arraycopy(bytes, offset, bLen, 0, 6);
        aucTerminalAcquireID = new String(bLen);
        offset += 7;                    //7

        aucAppVersion = new byte[2];                  //2
        System.arraycopy(bytes, offset, aucAppVersion, 0, 2);
        offset += 2;                    //2

        // The length byte sits 255 bytes past the start of the DDOL area, at absolute 573. It is
        // read before the copy so the array can be sized exactly. Example: a stored 3 yields a
        // 3-byte DDOL taken from 318 to 320.
        int len = bytes[offset + 255] & 0xff;
        aucDefaultDDOL = new byte[len];
        System.arraycopy(bytes, offset, aucDefaultDDOL, 0, len);
        offset += 255;                  //255
        // Together with the 255 above, this steps over the whole 256-byte slot, including its
        // length byte, to reach the TDOL at 574.
        offset += 1;                    //1

        // Same scheme as the DDOL, with the length byte at absolute 829.
        len = bytes[offset + 255] & 0xff;
        aucDefaultTDOL = new byte[len];                //255
        System.arraycopy(bytes, offset, aucDefaultTDOL, 0, len);
        offset += 255;                  //255
        offset += 1;                    //1

        aucTACDenial = new byte[5];                   //5
        System.arraycopy(bytes, offset, aucTACDenial, 0, 5);
        offset += 5;                    //5

        aucTACOnline = new byte[5];                   //5
        System.arraycopy(bytes, offset, aucTACOnline, 0, 5);
        offset += 5;                    //5

        aucTACDefault = new byte[5];                  //5
        System.arraycopy(bytes, offset, aucTACDefault, 0, 5);
        offset += 5;                    //5

        ucTerminalType = bytes[offset];               //1
        offset += 1;                    //1

        aucTerminalCapabilities = new byte[3];        //3
        System.arraycopy(bytes, offset, aucTerminalCapabilities, 0, 3);
        offset += 3;                    //3

        aucAddtionalTerminalCapabilities = new byte[5];       //5
        System.arraycopy(bytes, offset, aucAddtionalTerminalCapabilities, 0, 5);
        offset += 5;                    //5

        ucTargetPercentage = bytes[offset];           //1
        offset += 1;                    //1

        ucMaxTargetPercentage = bytes[offset];        //1
        offset += 1;                    //1

        ucAccountType = bytes[offset];                //1
        offset += 1;                    //1

        ucIssuerCodeTableIndex = bytes[offset];       //1
        offset += 1;                    //1

        // Input of 888 bytes or more fills all 30 RFU bytes, and extra bytes are never read.
        // Between 858 and 887 only the bytes present are copied. Example: a 870-byte input copies
        // 870 - 858 = 12 bytes.
        int restLen;                               //30
        if (bytes.length >= 888) {
            restLen = 30;
        } else {
            restLen = bytes.length - 858;
        }
        // Copies into the existing aucRFU array, so bytes past restLen keep their earlier values.
        System.arraycopy(bytes, offset, aucRFU, 0, restLen);
    }

    /**
     * 0 means the parcelled data carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines what the Parcel constructor must read. Strings and fixed arrays
     * go through writeString and writeByteArray. Each variable array gets an explicit int length
     * first, and only the 0 when it is null or empty.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(unTerminalFloorLimit);
        dest.writeInt(unThresholdValue);
        dest.writeString(aucTerminalID);
        dest.writeString(aucIFDSerialNumber);
        dest.writeByteArray(aucTerminalCountryCode);
        dest.writeString(aucMerchantID);
        dest.writeByteArray(aucMerchantCategoryCode);
        // The length int lets the reader allocate an array of the right size before readByteArray.
        // The fixed fields have no length int because their reader reuses preallocated arrays.
        if (null == aucMerchantNameLocation || aucMerchantNameLocation.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(aucMerchantNameLocation.length);
            dest.writeByteArray(aucMerchantNameLocation);
        }
        dest.writeByteArray(aucTransCurrencyCode);
        dest.writeByte(ucTransCurrencyExp);
        dest.writeByteArray(aucTransRefCurrencyCode);
        dest.writeByte(ucTransRefCurrencyExp);
        dest.writeByte(ucTerminalEntryMode);
        dest.writeString(aucTerminalAcquireID);
        dest.writeByteArray(aucAppVersion);
        if (null == aucDefaultDDOL || aucDefaultDDOL.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(aucDefaultDDOL.length);
            dest.writeByteArray(aucDefaultDDOL);
        }
        if (null == aucDefaultTDOL || aucDefaultTDOL.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(aucDefaultTDOL.length);
            dest.writeByteArray(aucDefaultTDOL);
        }
        dest.writeByteArray(aucTACDenial);
        dest.writeByteArray(aucTACOnline);
        dest.writeByteArray(aucTACDefault);
        dest.writeByte(ucTerminalType);
        dest.writeByteArray(aucTerminalCapabilities);
        dest.writeByteArray(aucAddtionalTerminalCapabilities);
        dest.writeByte(ucTargetPercentage);
        dest.writeByte(ucMaxTargetPercentage);
        dest.writeByte(ucAccountType);
        dest.writeByte(ucIssuerCodeTableIndex);
        // Written at whatever length aucRFU has. The Parcel constructor reads it into a 30-byte
        // array, so both sides must agree on that size.
        dest.writeByteArray(aucRFU);
    }
}
