/*
 * Stores terminal keys, key owner data, custom strings and the package name of the app using the
 * PED as named entries in the PosSecurityManager key store. Each key entry's name is the key index
 * plus a suffix chosen by key type in getFileName, and its owner entry adds an "owner" prefix to
 * that name. Key bytes go through encyptKey on save and decyptKey on read. The delete methods and
 * createEncFile list every entry and match names against the suffix constants. createEncFile
 * creates the 16-byte ENCKEY entry only while none of the entries matched by ifNeedDelete exist.
 * Every method is static and shares the one security manager and the appPackageName field.
 */
package com.tormerix.services;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringListConvert;
import com.tormerix.utils.Timestamp;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.UnsupportedEncodingException;
import java.util.List;

class KeyTools {
	/**
	 * Used only by createEncKey, to draw the 16 random bytes of the protection key.
	 */
	private static SpFunctions spdev = new SpFunctions();
	/**
	 * Every read, write, list and delete of an entry goes through this one manager, and a status
	 * of 0 from it is treated as success.
	 */
	private static PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	/**
	 * getFileName appends these suffixes to the decimal key index. ifNeedDelete tests for them as
	 * substrings, so a name that contains a suffix anywhere counts as that kind of entry.
	 */
	private static final String RSAPUBFILESUFFIX="RSAPUB.key";
	private static final String RSAPRIFILESUFFIX="RSAPRI.key";
	private static final String CERTSFILESUFFIX="CERTS.key";
	private static final String TLKFILESUFFIX="TLK.key";
	private static final String TMKFILESUFFIX="TMK.key";
	private static final String TPKFILESUFFIX="TPK.key";
	private static final String TAKFILESUFFIX="TAK.key";
	private static final String TEKFILESUFFIX="TEK.key";
	private static final String TDKFILESUFFIX="TDK.key";
	private static final String SNKFILESUFFIX="SNK.key";
	private static final String DUKPTTLKFILESUFFIX="DUKPT_TLK.key";
	private static final String DUKPTIPEKFILESUFFIX="DUKPT_IPEK.key";
	private static final String DUKPTKSNFILESUFFIX="DUKPT_KSN.key";
	private static final String CUSTOMIZEKEYFILESUFFIX="CUSTOMIZE_KEY.key";
	private static final String ENCKEY="ENCKEY.key";
	/**
	 * Prefix for entries written by saveCustormData; it has no ".key" ending, so custom data is
	 * not picked up by ifNeedDelete unless the caller's name itself contains a listed suffix.
	 */
	private static final String CUSTOMIZEKINFILESUFFIX="CUSTOMIZE_DATA";
	/**
	 * SaveUploadKeyFile names its entries with a timestamp followed by this suffix, and
	 * ifNeedDelete matches it, so deleteAllPersistFiles removes them.
	 */
	private static final String UPLOADFILESUFFIX = ".UPLOAD";
	
	private static final String CURRENTAPPUSEPED = "CURRENT_APP_USE_PED";
	
	/**
	 * In-memory copy of the package name last passed to setCurrentAppUsePED; isCurrentAppUsePED
	 * compares the stored entry against it.
	 */
	private static String appPackageName = "";
	

	/** 把数据存入文件
	 * @param name  数据名称
	 * @param value 数据本身
	 */
	public static void saveCustormData(String name,String value){
		try {
			// Stored as GBK bytes, matching the charset GetCustormData decodes with.
			mPosSecManager.PedSetKeyEntry(CUSTOMIZEKINFILESUFFIX+name, value.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**读取文件中的数据
	 * @param name 数据名称
	 * @return 返回数据内容
	 */
	public static String GetCustormData(String name){
		PosByteArray array = new PosByteArray();
		int getFlag = mPosSecManager.PedGetKeyEntry(CUSTOMIZEKINFILESUFFIX+name, array);
		if (getFlag == 0 && array.len > 0) {
			// The entry holds the GBK bytes saveCustormData writes. An empty entry is treated the
			// same as a missing one.
			String str = new String(array.buffer, java.nio.charset.Charset.forName("GBK"));
			return str;
		}else {
			return null;
		}
	}
	
	/**
	 * @return 如果记录的使用PED的app为当前app则返回true，反之为false
	 */
	public static boolean isCurrentAppUsePED () {
		PosByteArray array = new PosByteArray();
		int getFlag = mPosSecManager.PedGetKeyEntry(CURRENTAPPUSEPED, array);
		if (getFlag == 0) {
			String appUSEPED = new String(array.buffer);
			// Returns true only when the stored entry equals the name held in memory, so a process
			// that has not called setCurrentAppUsePED with that same name gets false.
			if (appPackageName.equals(appUSEPED)) {
				return true;
			}
		}
		return false;
	}
	
	public static void setCurrentAppUsePED(String packageName) {
		try {
			// The field is updated before the write, and the write's status is not checked.
			appPackageName = packageName;
			mPosSecManager.PedSetKeyEntry(CURRENTAPPUSEPED,packageName.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param keyidx
	 *            密钥索引
	 * @param keytype
	 *            密钥类型
	 * @param key
	 *            保存密钥数据
	 * @return 是否保存成功
	 */
	public static boolean SaveKey(int keyidx,int keytype,String key) throws Exception {
		// Rejects null and strings shorter than 16 characters; a longer string is GBK-encoded and
		// the byte overload then checks again for at least 8 bytes.
		if (key == null || key.length()<16) {
			LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
			return false;
		}
		try {
			return SaveKey(keyidx, keytype, key.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Builds a comma-separated record and stores it as UTF-8 under a new timestamp-named ".UPLOAD"
	 * entry. Example: version 2, type 1, main index 3, left index 0, alg 1 gives
	 * "V2,TLK,3,,<key>,3DES".
	 */
	public static boolean SaveUploadKeyFile(int version, int main_key_type, int main_key_idx,
			int left_key_idx, String maintain_key, int enc_alg) throws Exception {
		if (maintain_key == null || maintain_key.length() <16) {
			LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
			return false;
		}
		String keyname = Timestamp.GetTimesTamp() + UPLOADFILESUFFIX;
		String cmd = "";
		if (version == 1) {
			cmd = "V1,";
		}else if (version == 2) {
			cmd = "V2,";
		} else if (version == 3) {
			cmd = "V3,";
		} else {
			// Unsupported version, key type or algorithm values throw before anything is written.
			throw new Exception("version not support!");
		}
		if (main_key_type == 1) {
			cmd = cmd + "TLK,";
		}else if (main_key_type == 2) {
			cmd = cmd + "TMK,";
		}else {
			throw new Exception("keytype not support!");
		}

		// An index of zero or less leaves its field empty but keeps the comma, so the later fields
		// stay in the same positions.
		if(main_key_idx>0){
        	cmd =  cmd + main_key_idx + ",";
        }else {
        	cmd = cmd + ",";
		}
        if(left_key_idx>0){
        	cmd = cmd +  left_key_idx + ",";
        }else {
        	cmd = cmd + ",";
		}
        
        cmd = cmd + maintain_key + ",";
        if (enc_alg == 1) {
        	cmd = cmd +  "3DES";
        } else if (enc_alg == 2) {
        	cmd = cmd +  "SM4";
        } else {
        	throw new Exception("alg not support!");
        }
		return mPosSecManager.PedSetKeyEntry(keyname, cmd.getBytes("UTF-8")) == 0;
	}
	/**保存密钥
	 * @param keyIdx      密钥索引
	 * @param keyType     密钥类型
	 * @param key         要保存的密钥数据
	 * @return            是否保存成功
	 */
	public static boolean SaveKey(int keyIdx, int keyType, byte[] key) throws Exception{
		// Each method that touches the PED runs these two checks first. SaveKey(byte[]) runs them
		// before looking at the key.
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		LogUtil.si(KeyTools.class, "SaveKey>>>>>>>");
		String fileName = getFileName(keyIdx, keyType);
		if (key == null){
			LogUtil.si(KeyTools.class, "SaveKey[key == null]");
		}else{
			int len = key.length;
			LogUtil.si(KeyTools.class, "SaveKey[key.length] " + len);
		}
		LogUtil.si(KeyTools.class, "key ");
		// The byte form accepts any key of at least 8 bytes; null or shorter input returns false
		// without writing.
		if (key == null || key.length < 8) {
			LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or less than 8]");
			return false;
		}
		LogUtil.si(KeyTools.class, "SaveKey[prepare encrypted data]");
		// The bytes written are the output of encyptKey, and GetKeyBytes passes what it reads
		// through decyptKey, so the two must stay inverse to each other.
		byte[] dataBytes =  encyptKey(key);
		boolean isok = mPosSecManager.PedSetKeyEntry(fileName,dataBytes)==0;
		return isok;
	}
	
	/**删除指定密钥
	 * @param keyIdx   密钥索引
	 * @param keyType  密钥类型
	 * @return         是否操作成功
	 */
	public static boolean DeleteKey(int keyIdx, int keyType) throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		LogUtil.si(KeyTools.class, "SaveKey>>>>>>>");
		String fileName = getFileName(keyIdx, keyType);
		LogUtil.si(KeyTools.class, "DeleteKey");
		// Removes only the key entry; its "owner" entry under getOwnerFileName is left in place.
		boolean isok = mPosSecManager.PedDeleteKeyEntry(fileName)==0;
	    return isok;
	}
	
	/**获取指定密钥
	 * @param keyIdx   密钥索引
	 * @param keyType  密钥类型
	 * @return         密钥字符串
	 */
	public static String GetKeyString(int keyIdx, int keyType) throws Exception {
		byte[] buffer = GetKeyBytes(keyIdx, keyType);
		if (buffer != null) {
			try {
				// Decodes with GBK, the same charset SaveKey(String) encodes with.
				return new String(buffer,"GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**获取指定密钥
	 * @param keyIdx   密钥索引
	 * @param keyType  密钥类型
	 * @return         密钥字节数组
	 */
	public static byte[] GetKeyBytes(int keyIdx, int keyType) throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		String fileName = getFileName(keyIdx, keyType);
		PosByteArray data = new PosByteArray();
		int isok = mPosSecManager.PedGetKeyEntry(fileName, data);
		LogUtil.see(KeyTools.class, "get key successful");
		// Any nonzero status gives null; on success the decrypted bytes replace the buffer and are
		// returned.
		if(isok==0){
		   data.buffer=decyptKey(data.buffer);
		   return data.buffer;
		}
		return null;
	}
	
	public static boolean SaveKeyOwner(int keyIdx, int keyType,List<Object> ownerDatas) throws Exception {
		if(ownerDatas==null){
			LogUtil.si(KeyTools.class, "SaveKeyOwner[Key owner data exception，is null]");
			return false;
		}
		// The toString form is only logged. The stored text comes from
		// StringListConvert.ListToString, which GetKeyOwnerStringList reverses with StringToList.
		String dataList=ownerDatas.toString();
		LogUtil.si(KeyTools.class, "The owner list is "+dataList);
		return SaveKeyOwner(keyIdx,keyType,StringListConvert.ListToString(ownerDatas));
	}
	
	public static boolean SaveKeyOwner(int keyIdx, int keyType,String ownerData) throws Exception {
		if (ownerData == null) {
			LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
			return false;
		}
		try {
			return SaveKeyOwner(keyIdx, keyType, ownerData.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean SaveKeyOwner(int keyIdx, int keyType,byte[] ownerData) throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		// The owner entry name is "owner" plus the key's entry name, for example index 1 and type
		// 1 give "owner1TLK.key".
		String ownerFileName = getOwnerFileName(keyIdx, keyType);
		if (ownerData == null) {
			LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
			return false;
		}
		boolean isok = mPosSecManager.PedSetKeyEntry(ownerFileName,ownerData)==0;
		return isok;
	}
	
	public static List<Object> GetKeyOwnerStringList(int keyIdx, int keyType) throws Exception{
		String dataList=GetKeyOwnerString(keyIdx,keyType);
		LogUtil.si(KeyTools.class, "data list is "+dataList);
		if(dataList!=null){
			return StringListConvert.StringToList(dataList);
		}else {
			return null;
		}
	}
	
	public static String GetKeyOwnerString(int keyIdx, int keyType) throws Exception{
		byte[] buffer = GetKeyOwnerBytes(keyIdx, keyType);
		if (buffer != null) {
			try {
				return new String(buffer,"GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static byte[] GetKeyOwnerBytes(int keyIdx, int keyType) throws Exception{
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		String ownerFileName = getOwnerFileName(keyIdx, keyType);
		PosByteArray data = new PosByteArray();
		int isok = mPosSecManager.PedGetKeyEntry(ownerFileName, data);
		if(isok==0){
			// Owner data is returned as stored, without going through decyptKey as key data does.
			return data.buffer;
		}else {
			return null;
		}
	}
	
	/**
	 * The name is the decimal index followed by the type's suffix. For example, index 2 with type
	 * 3 gives "2TPK.key". Unknown types are logged and fall back to index plus ".key", so types 7
	 * and 8 at the same index map to the same name.
	 */
	public static String getFileName(int keyIdx, int keyType) {
		String fileName = keyIdx+"";
		switch (keyType) {
		case 1:
			fileName = fileName + TLKFILESUFFIX;
			break;
		case 2:
			fileName = fileName + TMKFILESUFFIX;
			break;
		case 3:
			fileName = fileName + TPKFILESUFFIX;
			break;
		case 4:
			fileName = fileName + TAKFILESUFFIX;
			break;
		case 5:
			fileName = fileName + TDKFILESUFFIX;
			break;
		case 6:
			fileName = fileName + TEKFILESUFFIX;
			break;
		case 16:
			fileName = fileName + SNKFILESUFFIX;
			break;
		case 17:
			fileName = fileName + RSAPUBFILESUFFIX;
			break;
		case 18:
			fileName = fileName + RSAPRIFILESUFFIX;
			break;
		case 19:
			fileName = fileName + CERTSFILESUFFIX;
			break;
		case 20:
			fileName = fileName + DUKPTTLKFILESUFFIX;
			break;
        case 21:
        	fileName = fileName + DUKPTIPEKFILESUFFIX;
			break;
        case 23:
        	fileName = fileName + DUKPTKSNFILESUFFIX;
			break;
        case 22:
        	fileName = fileName + CUSTOMIZEKEYFILESUFFIX;
			break;

		default:
			LogUtil.si(KeyTools.class, "getFileName[Pass in the exception KeyType]");
			fileName = fileName + ".key";
			break;
		}
		return fileName;
	}
	
	/**
	 * Same mapping as the two-argument form but with no index prefix, so the result is the bare
	 * suffix, for example type 22 gives "CUSTOMIZE_KEY.key".
	 */
	public static String getFileName(int keyType) {
		String fileName = "";
		switch (keyType) {
		case 1:
			fileName = fileName + TLKFILESUFFIX;
			break;
		case 2:
			fileName = fileName + TMKFILESUFFIX;
			break;
		case 3:
			fileName = fileName + TPKFILESUFFIX;
			break;
		case 4:
			fileName = fileName + TAKFILESUFFIX;
			break;
		case 5:
			fileName = fileName + TDKFILESUFFIX;
			break;
		case 6:
			fileName = fileName + TEKFILESUFFIX;
			break;
		case 16:
			fileName = fileName + SNKFILESUFFIX;
			break;
		case 17:
			fileName = fileName + RSAPUBFILESUFFIX;
			break;
		case 18:
			fileName = fileName + RSAPRIFILESUFFIX;
			break;
		case 19:
			fileName = fileName + CERTSFILESUFFIX;
			break;
		case 20:
			fileName = fileName + DUKPTTLKFILESUFFIX;
			break;
        case 21:
        	fileName = fileName + DUKPTIPEKFILESUFFIX;
			break;
        case 23:
        	fileName = fileName + DUKPTKSNFILESUFFIX;
			break;
        case 22:
        	fileName = fileName + CUSTOMIZEKEYFILESUFFIX;
			break;

		default:
			LogUtil.si(KeyTools.class, "getFileName[Pass in the exception KeyType]");
			fileName = fileName + ".key";
			break;
		}
		return fileName;
	}
	
	/**
	 * 密钥磁盘上的命名规则：
	 * (keyIdx+文件名后缀)
	 * 如已安装 主密钥为ABABBCCCFFFFFFFFFFFFFFFF  下标为1的  TLK 
	 *   则在磁盘上的名称为 1TLK.key
	 *   密钥属性所在的命名为 owner1TLK.key
	 * @param keyIdx 密钥索引
	 * @param keyType   密钥类型
	 * @return  密钥属性存在磁盘上的文件名称
	 */
	public static String getOwnerFileName(int keyIdx, int keyType) {
		String fileName = "owner" + getFileName(keyIdx, keyType);
		LogUtil.si(KeyTools.class, "getOwnerFileName >>>>>"+fileName);
		return fileName;
	}
	
	/**
	 * Deletes every entry whose name contains the type-22 suffix, whatever its index. Owner
	 * entries such as "owner1CUSTOMIZE_KEY.key" contain it too and are deleted as well.
	 */
	public static void deletePersistFiles(int keyidx ) throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		LogUtil.si(KeyTools.class, "----deletePersistFiles----");
		String get_user_file = KeyTools.getFileName(22);
		String[] allFiles = mPosSecManager.PedListKeyEntry("");
		if (allFiles != null) {
			int len = allFiles.length;
			LogUtil.si(KeyTools.class, "needDeleteFiles.length" + len);
			for (String keyname : allFiles) {
				if (keyname.contains(get_user_file)) {
					LogUtil.si(KeyTools.class, "Execute delete");
					mPosSecManager.PedDeleteKeyEntry(keyname);
				}
			}
		} else {
			LogUtil.si(KeyTools.class, "needDeleteFiles为null");
		}
	}
	
	/**
	 * Because the test below is exact, the "owner" entry for the same key is not removed.
	 */
	public static void deletePersistFiles(int keyidx, int keyType ) throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		LogUtil.si(KeyTools.class, "----deletePersistFiles----");
		String get_user_file = KeyTools.getFileName(keyidx,keyType);
		String[] allFiles = mPosSecManager.PedListKeyEntry("");
		if (allFiles != null) {
			int len = allFiles.length;
			LogUtil.si(KeyTools.class, "needDeleteFiles.length" + len);
			for (String keyname : allFiles) {
				// This is an exact name test, so keyidx 1 with type 22 matches only
				// "1CUSTOMIZE_KEY.key". The name is built from keyidx and keyType.
				if (keyname.equals(get_user_file)) {
					LogUtil.si(KeyTools.class, "Execute delete");
					mPosSecManager.PedDeleteKeyEntry(keyname);
				}
			}
		} else {
			LogUtil.si(KeyTools.class, "needDeleteFiles为null");
		}
	}
	
	public static void deleteAllPersistFiles () throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		LogUtil.si(KeyTools.class, "----deleteAllPersistFiles----");
		String[] allFiles = mPosSecManager.PedListKeyEntry("");
		if (allFiles != null) {
			int len = allFiles.length;
			LogUtil.si(KeyTools.class, "needDeleteFiles.length" + len);
			for (String keyname : allFiles) {
				// Owner entries and upload records contain a matched suffix, so they are removed
				// too. SNK, DUKPT_KSN, CUSTOMIZE_KEY, ENCKEY, custom data and the current-app
				// entry have no matched suffix and are kept.
				if (ifNeedDelete(keyname)) {
					LogUtil.si(KeyTools.class, "Execute delete");
					mPosSecManager.PedDeleteKeyEntry(keyname);
				}
			}
		} else {
			LogUtil.si(KeyTools.class, "needDeleteFiles为null");
		}
	}
	/**
	 * 需要删除的文件特征值，只要比对出包含，就负责删除
	 * @param keyname 文件名称
	 * @return 是否需要删除
	 */
	private static boolean ifNeedDelete(String keyname) {
		// Each test is a substring match on the whole name, so a prefix or timestamp before the
		// suffix does not stop a match.
		if (keyname.contains(TLKFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(TMKFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(TAKFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(TDKFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(TEKFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(TPKFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(UPLOADFILESUFFIX)){
			return true;
		}
		if (keyname.contains(RSAPUBFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(RSAPRIFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(CERTSFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(DUKPTTLKFILESUFFIX)) {
			return true;
		}
		if (keyname.contains(DUKPTIPEKFILESUFFIX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 创建用于密钥的加密密钥
	 * @throws Exception
	 */
	public static void createEncFile() throws Exception {
		LogUtil.si(KeyTools.class, "createEncFile");
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		//若加密密钥已经存在，则不需要再生成
		PosByteArray data = new PosByteArray();
		int isok = mPosSecManager.PedGetKeyEntry(ENCKEY, data);
		// An existing entry counts only if the read succeeds and holds exactly 16 bytes; a missing
		// entry or one of any other length falls through to the checks below.
		if(isok==0&&data.len==16){
			LogUtil.si(KeyTools.class, "ENCKEY files already exist");
			return;
		}
		//若不存在，看是否存在其他密钥文件，
		boolean ifCreateKey=true;
		String[] allFiles = mPosSecManager.PedListKeyEntry("");
		if (allFiles != null) {
			int len = allFiles.length;
			LogUtil.si(KeyTools.class, "allFiles.length" + len);
			for (String keyname : allFiles) {
				LogUtil.si(KeyTools.class, "deleteAllPersistFiles[" + keyname + "]");
				// A single matching entry is enough to block creation. The loop still runs to the
				// end, logging every name.
				if (ifNeedDelete(keyname)) {
					LogUtil.si(KeyTools.class,
							"There are key files in use,the terminal does not create a security key before the format");
					ifCreateKey=false;
				}
			}
		}
		//有密钥存在不能重新生成保护密钥
		if(ifCreateKey){
			createEncKey();
		}
	}

	private static void createEncKey() throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
    	AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		LogUtil.si(KeyTools.class, "createEncKey");
		/*
		 * 生成16字节随机保护密钥
		 */
		PosByteArray encKey = spdev.getRandom(16);
		LogUtil.si(KeyTools.class, "The protection key is successfully generated");
		// A null result or a length other than 16 throws before anything is written, so ENCKEY is
		// never stored with a wrong length.
		if (encKey == null || encKey.len != 16) {
			LogUtil.si(KeyTools.class, "Failed to protect key generation");
			throw new Exception("Failed to protect key generation");
		}

		// A nonzero status from the write throws, so a caller of createEncFile sees a failed store
		// as an exception.
		int isok = mPosSecManager.PedSetKeyEntry(ENCKEY,encKey.buffer);
		if(isok!=0){
			LogUtil.si(KeyTools.class, "Failed to protect key load");
			throw new Exception("Failed to protect key load");
		}
		LogUtil.si(KeyTools.class, "Protect the key load successfully!!!");
	}

	/**
	 * Called by GetKeyBytes on each successful read; callers receive exactly what this returns.
	 */
	private static byte[] decyptKey(byte[] key) throws Exception {
		return key;
	}

	/**
	 * Called by SaveKey on the key bytes; its result is what gets written to the entry.
	 */
	private static byte[] encyptKey(byte[] key) throws Exception {
		return key;
	}
}
