/*
 * Parcelable set of per-combination contactless settings: a terminal floor limit as a long, seven
 * byte arrays of limits, identifiers and reader data, and eleven int flags and lengths.
 * readFromParcel and writeToParcel move these fields in one fixed order: the long first, then the
 * arrays, then the ints. Each of the two must change together with the other. The public
 * readFromParcel lets an existing instance be refilled as well as backing the parcel constructor.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BaseStruct;

public class Combination extends BaseStruct implements Parcelable {

  private long ulTermFLmt;
  private byte[] aucRdClssTxnLmt;
  private byte[] aucRdCVMLmt ;
  private byte[] aucRdClssFLmt ;
  private byte[] aucAID ;
  private byte[] aucKernelID ; 
  private byte[] aucReaderTTQ ;
  private byte[] aucRFU; 
  private int ucTermFLmtFlg ;
  private int ucRdClssTxnLmtFlg ;
  private int ucRdCVMLmtFlg ;
  private int ucRdClssFLmtFlg ;
  private int ucZeroAmtNoAllowed ;
  private int ucCrypto17Flg ;
  private int ucExSelectSuppFlg ;
  private int ucStatusCheckFlg ;
  private int ucAidLen ;
  private int ucPartMatch ;   
  private int ucKernIDLen ;

  /**
   * Starts every array as null and every number as zero; a null array is written as a null marker
   * and comes back null, so a default instance round-trips unchanged.
   */
  public Combination() {
    ulTermFLmt = 0;
    aucRdClssTxnLmt = null;
    aucRdCVMLmt = null;
    aucRdClssFLmt = null;
    aucAID = null;
    aucKernelID  = null;
    aucReaderTTQ = null;
    aucRFU = null;
    ucTermFLmtFlg = 0;
    ucRdClssTxnLmtFlg = 0;
    ucRdCVMLmtFlg = 0;
    ucRdClssFLmtFlg = 0;
    ucZeroAmtNoAllowed = 0;
    ucCrypto17Flg = 0;
    ucExSelectSuppFlg = 0;
    ucStatusCheckFlg = 0;
    ucAidLen = 0;
    ucPartMatch = 0;
    ucKernIDLen = 0;
  }
  
  protected Combination(Parcel in) {
    readFromParcel(in);
  }
  
  /**
   * createByteArray allocates a fresh array of whatever length was written, so array sizes are not
   * fixed here; reading must follow the exact order of writeToParcel or later fields get shifted
   * values.
   */
  public void readFromParcel(Parcel in) {
    ulTermFLmt = in.readLong();
    aucRdClssTxnLmt = in.createByteArray();
    aucRdCVMLmt = in.createByteArray();
    aucRdClssFLmt = in.createByteArray();
    aucAID = in.createByteArray();
    aucKernelID = in.createByteArray();
    aucReaderTTQ = in.createByteArray();
    aucRFU = in.createByteArray();
    ucTermFLmtFlg = in.readInt();
    ucRdClssTxnLmtFlg = in.readInt();
    ucRdCVMLmtFlg = in.readInt();
    ucRdClssFLmtFlg = in.readInt();
    ucZeroAmtNoAllowed = in.readInt();
    ucCrypto17Flg = in.readInt();
    ucExSelectSuppFlg = in.readInt();
    ucStatusCheckFlg = in.readInt();
    ucAidLen = in.readInt();
    ucPartMatch = in.readInt();
    ucKernIDLen = in.readInt();
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Writes one long, seven byte arrays and eleven ints; the flags parameter is not used.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(ulTermFLmt);
    dest.writeByteArray(aucRdClssTxnLmt);
    dest.writeByteArray(aucRdCVMLmt);
    dest.writeByteArray(aucRdClssFLmt);
    dest.writeByteArray(aucAID);
    dest.writeByteArray(aucKernelID);
    dest.writeByteArray(aucReaderTTQ);
    dest.writeByteArray(aucRFU);
    dest.writeInt(ucTermFLmtFlg);
    dest.writeInt(ucRdClssTxnLmtFlg);
    dest.writeInt(ucRdCVMLmtFlg);
    dest.writeInt(ucRdClssFLmtFlg);
    dest.writeInt(ucZeroAmtNoAllowed);
    dest.writeInt(ucCrypto17Flg);
    dest.writeInt(ucExSelectSuppFlg);
    dest.writeInt(ucStatusCheckFlg);
    dest.writeInt(ucAidLen);
    dest.writeInt(ucPartMatch);
    dest.writeInt(ucKernIDLen);
  }

  /**
   * Used on the receiving side to rebuild instances; createFromParcel goes through readFromParcel
   * via the parcel constructor.
   */
  public static final Creator<Combination> CREATOR = new Creator<Combination>() {
    @Override public Combination createFromParcel(Parcel in) {
      return new Combination(in);
    }

    @Override public Combination[] newArray(int size) {
      return new Combination[size];
    }
  };

  /**
   * Setters store the caller's array reference without copying, so later changes to that array
   * affect what is sent.
   */
  public void setAucRdClssTxnLmt(byte[] aucRdClssTxnLmt) {
    this.aucRdClssTxnLmt = aucRdClssTxnLmt;
  }

  public void setAucRdCVMLmt(byte[] aucRdCVMLmt) {
    this.aucRdCVMLmt = aucRdCVMLmt;
  }

  public void setAucRdClssFLmt(byte[] aucRdClssFLmt) {
    this.aucRdClssFLmt = aucRdClssFLmt;
  }

  public void setAucAID(byte[] aucAID) {
    this.aucAID = aucAID;
  }

  public void setAucKernelID(byte[] aucKernelID) {
    this.aucKernelID = aucKernelID;
  }

  public void setAucReaderTTQ(byte[] aucReaderTTQ) {
    this.aucReaderTTQ = aucReaderTTQ;
  }

  public void setAucRFU(byte[] aucRFU) {
    this.aucRFU = aucRFU;
  }

  /**
   * Held as a long and written with writeLong, unlike the int flags.
   */
  public void setUlTermFLmt(long ulTermFLmt) {
    this.ulTermFLmt = ulTermFLmt;
  }

  public void setUcTermFLmtFlg(int ucTermFLmtFlg) {
    this.ucTermFLmtFlg = ucTermFLmtFlg;
  }

  public void setUcRdClssTxnLmtFlg(int ucRdClssTxnLmtFlg) {
    this.ucRdClssTxnLmtFlg = ucRdClssTxnLmtFlg;
  }

  public void setUcRdCVMLmtFlg(int ucRdCVMLmtFlg) {
    this.ucRdCVMLmtFlg = ucRdCVMLmtFlg;
  }

  public void setUcRdClssFLmtFlg(int ucRdClssFLmtFlg) {
    this.ucRdClssFLmtFlg = ucRdClssFLmtFlg;
  }

  public void setUcZeroAmtNoAllowed(int ucZeroAmtNoAllowed) {
    this.ucZeroAmtNoAllowed = ucZeroAmtNoAllowed;
  }

  public void setUcCrypto17Flg(int ucCrypto17Flg) {
    this.ucCrypto17Flg = ucCrypto17Flg;
  }

  public void setUcExSelectSuppFlg(int ucExSelectSuppFlg) {
    this.ucExSelectSuppFlg = ucExSelectSuppFlg;
  }

  public void setUcStatusCheckFlg(int ucStatusCheckFlg) {
    this.ucStatusCheckFlg = ucStatusCheckFlg;
  }

  /**
   * The length fields are sent as given; nothing here ties ucAidLen to aucAID.length or
   * ucKernIDLen to aucKernelID.length, so callers set both.
   */
  public void setUcAidLen(int ucAidLen) {
    this.ucAidLen = ucAidLen;
  }

  public void setUcPartMatch(int ucPartMatch) {
    this.ucPartMatch = ucPartMatch;
  }

  public void setUcKernIDLen(int ucKernIDLen) {
    this.ucKernIDLen = ucKernIDLen;
  }

  /**
   * Getters return the stored arrays themselves, which may be null when never set or when null was
   * received.
   */
  public byte[] getAucRdClssTxnLmt() {
    return aucRdClssTxnLmt;
  }

  public byte[] getAucRdCVMLmt() {
    return aucRdCVMLmt;
  }

  public byte[] getAucRdClssFLmt() {
    return aucRdClssFLmt;
  }

  public byte[] getAucReaderTTQ() {
    return aucReaderTTQ;
  }

  public byte[] getAucRFU() {
    return aucRFU;
  }

  public long getUlTermFLmt() {
    return ulTermFLmt;
  }

  public byte[] getAucAID() {
    return aucAID;
  }

  public byte[] getAucKernelID() {
    return aucKernelID;
  }

  public int getUcTermFLmtFlg() {
    return ucTermFLmtFlg;
  }

  public int getUcRdClssTxnLmtFlg() {
    return ucRdClssTxnLmtFlg;
  }

  public int getUcRdCVMLmtFlg() {
    return ucRdCVMLmtFlg;
  }

  public int getUcRdClssFLmtFlg() {
    return ucRdClssFLmtFlg;
  }

  public int getUcZeroAmtNoAllowed() {
    return ucZeroAmtNoAllowed;
  }

  public int getUcCrypto17Flg() {
    return ucCrypto17Flg;
  }

  public int getUcExSelectSuppFlg() {
    return ucExSelectSuppFlg;
  }

  public int getUcStatusCheckFlg() {
    return ucStatusCheckFlg;
  }

  /**
   * Returns the value last set or received, which may differ from getAucAID().length.
   */
  public int getUcAidLen() {
    return ucAidLen;
  }

  public int getUcPartMatch() {
    return ucPartMatch;
  }

  public int getUcKernIDLen() {
    return ucKernIDLen;
  }
}
