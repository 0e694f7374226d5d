/*
 * Parcelable record carrying a card PAN with its length, a sequence-number flag and value, a
 * reserved block and a torn-log data buffer with its own length, so it can cross an Android Binder
 * call. writeToParcel and the parcel constructor move the fields in the same fixed order. The
 * reading side fills arrays that are already allocated rather than creating new ones.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

public class ClssTornLogRecord implements Parcelable {
  
  private byte[] aucPAN = new byte[10]; /* [hex][10Byte] PAN */
  private int ucPANLen;   /* [hex] PAN长度 */
  private int ucPANSeqFlg;    /* [hex] PAN序列号有效标志  */
  private int ucPANSeq;    /* [hex] 卡号序列号  */
  private byte[] aucRFU = new byte[3]; 
  private byte[] aucTornData = new byte[1024]; /* [hex][1024] TornLog数据 */
  /**
   * Carried separately from the buffer; nothing here checks it against the 1024-byte array.
   */
  private int unTornDataLen;


  public ClssTornLogRecord() {
  }
  
  protected ClssTornLogRecord(Parcel in) {
    // readByteArray fills the existing array and fails unless the written length equals it, so a
    // sent record must keep aucPAN at 10, aucRFU at 3 and aucTornData at 1024 bytes.
    in.readByteArray(aucPAN);
    ucPANLen= in.readInt();
    ucPANSeqFlg = in.readInt();
    ucPANSeq = in.readInt();
    if(aucRFU==null){
      aucRFU = new byte[3];
    }
    in.readByteArray(aucRFU);
    if(aucTornData==null){
      aucTornData = new byte[1024];
    }
    in.readByteArray(aucTornData);
    unTornDataLen = in.readInt();
  }

  /**
   * Stores the given arrays by reference without copying; their lengths must match the field
   * defaults for the record to be read back from a parcel.
   */
  public ClssTornLogRecord(byte[] aucPAN, int ucPANLen, int ucPANSeqFlg, int ucPANSeq, byte[] aucRFU,
                           byte[] aucTornData, int unTornDataLen) {
    this.aucPAN = aucPAN;
    this.ucPANLen = ucPANLen;
    this.ucPANSeqFlg = ucPANSeqFlg;
    this.ucPANSeq = ucPANSeq;
    this.aucRFU = aucRFU;
    this.aucTornData = aucTornData;
    this.unTornDataLen = unTornDataLen;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeByteArray(aucPAN);
    dest.writeInt(ucPANLen);
    dest.writeInt(ucPANSeqFlg);
    dest.writeInt(ucPANSeq);
    dest.writeByteArray(aucRFU);

    dest.writeByteArray(aucTornData);
    dest.writeInt(unTornDataLen);
  }

  public static final Creator<ClssTornLogRecord> CREATOR =
      new Creator<ClssTornLogRecord>() {
        @Override public ClssTornLogRecord createFromParcel(Parcel in) {
          return new ClssTornLogRecord(in);
        }

        @Override public ClssTornLogRecord[] newArray(int size) {
          return new ClssTornLogRecord[size];
        }
      };

  /**
   * The getters and setters below hand out and take the live arrays, so changes a caller makes to
   * them show up in this record.
   */
  public byte[] getAucPAN() {
    return aucPAN;
  }

  public int getUcPANLen() {
    return ucPANLen;
  }

  public int getUcPANSeqFlg() {
    return ucPANSeqFlg;
  }

  public int getUcPANSeq() {
    return ucPANSeq;
  }

  public byte[] getAucRFU() {
    return aucRFU;
  }

  public byte[] getAucTornData() {
    return aucTornData;
  }

  public int getUnTornDataLen() {
    return unTornDataLen;
  }

  public void setAucPAN(byte[] aucPAN) {
    this.aucPAN = aucPAN;
  }

  public void setUcPANLen(int ucPANLen) {
    this.ucPANLen = ucPANLen;
  }

  public void setUcPANSeqFlg(int ucPANSeqFlg) {
    this.ucPANSeqFlg = ucPANSeqFlg;
  }

  public void setUcPANSeq(int ucPANSeq) {
    this.ucPANSeq = ucPANSeq;
  }

  public void setAucRFU(byte[] aucRFU) {
    this.aucRFU = aucRFU;
  }

  public void setAucTornData(byte[] aucTornData) {
    this.aucTornData = aucTornData;
  }

  public void setUnTornDataLen(int unTornDataLen) {
    this.unTornDataLen = unTornDataLen;
  }
 
}
