/*
 * Runs a pinpad firmware update from a zip package and reports progress and outcome through an
 * IUpdatePinPadListener. PPAutoUpdate finds the package. With a path, it is opened as an asset of
 * mContext when that is non-null. Without a path, the first zip under the external pinpad_update
 * directory is opened from the file system. It matches the pinpad's machine name against the
 * directories listed in the root update.ini, then builds an UpdateList by comparing the versions
 * in that machine's update.ini with the versions the pinpad reports. Each listed file is streamed
 * to the pinpad through FileExApi, and a packet naming the files is then sent over RS232. Every
 * ini lookup reopens and rescans the zip, so the package must stay readable for the whole run.
 */
package com.ex.utils;

import android.content.Context;
import android.os.Environment;

import com.ex.trans.api.ExComm;
import com.ex.trans.api.FileExApi;
import com.ex.trans.api.PinpadApi;
import com.ex.trans.api.SystemApi;
import com.ex.trans.api.jni.ByteArrayCodec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PPUpdate {

	private String onError_id_1 = "There is no pinpad connect pos";
	private String onError_id_2 = "No updateable application files";
	private String onError_id_3 = "Cur pinpad version is same or lower than the current version";
	private String onError_id_4 = "Cur pinpad version is same or lower than the current version";
	private String onTips_Tips_1 = "Begin update pinpad files , pls tips KEEP POWER ON DO NOT POWER OFF";
	/**
	 * Must be non-null: every outcome path calls it without a check.
	 */
	IUpdatePinPadListener mIUpdatePinPadListener = null;

	Context mContext;

	public interface IUpdatePinPadListener {
		/**
		 * Called after each written chunk with the entry size and the cumulative number of bytes
		 * written so far.
		 */
		int onProgress(String FileName, int FileSize, int ReadOkSize);

		int onError(int Type);

		int onFinishUpdate();

		int onTips(int Type);

		/**
		 * Returning false makes PPAutoUpdate call onFinishUpdate and return 0 before anything is
		 * written to the pinpad.
		 */
		boolean onIsUpdate(int UpFlag);
	}

	public PPUpdate(Context con, IUpdatePinPadListener m) {
		mIUpdatePinPadListener = m;
		mContext = con;
	}

	public int PPAutoUpdate() {
		return PPAutoUpdate(null);
	}

	/**
	 * Returns 0 on success or when the listener declines. Returns 1 when the pinpad machine name
	 * cannot be read, and 2 when there is no package, no matching directory or nothing to update.
	 * Returns 4 when downloadtype is present and not "0", or when a chunk write fails twice, and
	 * 0xFF when the final send fails. Every nonzero result except 0xFF is also passed to onError.
	 */
	public int PPAutoUpdate(String FilePath) {
		// Receives the first five bytes of the pinpad's PINPAD_APPVER value; new
		// String(MachineType) then names the machine's directory inside the zip, e.g.
		// "V10PA/update.ini".
		byte[] MachineType = new byte[5];
		int Ret = 0;

		Context Con = mContext;
		String TmpFilePath = FilePath;
		// With no path, Con is cleared so every later open goes through the file system instead of
		// the assets.
		if ( FilePath == null ) {
			Con = null;
			String DirPath = Environment.getExternalStorageDirectory().getPath()
					+ "/pinpad_update";
			File[] files = new File(DirPath).listFiles();
			if (files != null) {
				for (File file : files) {
					String Name = file.getName();
					// lastIndexOf accepts ".zip" anywhere in the name, and listFiles order decides
					// which of several zips is used.
					if (Name.lastIndexOf(".zip") != -1) {
						TmpFilePath = file.getAbsolutePath();
						break;
					}
				}
			}
		}
		
		// Null only when no path was given and no zip was found, or the directory could not be
		// listed.
		if (TmpFilePath == null) {
			mIUpdatePinPadListener.onError(2);
			return 2;
		}

		// 0. 获取支持的机型
		Ret = GetMachineTypeAndMatch(Con, TmpFilePath, MachineType);
		if (Ret != 0) {
			mIUpdatePinPadListener.onError(Ret);
			return Ret;
		}

		// 1.获取文件列表信息
		UpdateList stUpdateList = GetUpdateList(Con, TmpFilePath, new String(
				MachineType));
		// Count is 0 when no boot, app or vos version in the package compares greater and no L1,
		// L2 or L3 file is named.
		if (stUpdateList.Count == 0) {
			mIUpdatePinPadListener.onError(2);
			return 2;
		}

		// 2. 是否升级
		Ret = 0;
		if (!mIUpdatePinPadListener.onIsUpdate(0)) {
			mIUpdatePinPadListener.onFinishUpdate();
			return 0;
		}
		String strDownladType = GetIniContentFromSection(Con, TmpFilePath,
				new String(MachineType) + "/update.ini", "FILENUM",
				"downloadtype");
		// A missing downloadtype under FILENUM is handled like "0".
		if (strDownladType == null || strDownladType.equals("0")) {
			Ret = WriteTheFileToBeUpdatedToThePinpadByWriteFileEx(Con, TmpFilePath,
					stUpdateList, new String(MachineType));
			if (Ret != 0) {
				mIUpdatePinPadListener.onError(Ret);
				return Ret;
			}
			Ret = UpdatePinPadEx(stUpdateList);
			if (Ret != 0) {
				mIUpdatePinPadListener.onError(Ret);
				return Ret;
			}
		}

		// Any other downloadtype writes nothing and reports 4.
		if (strDownladType != null && !strDownladType.equals("0")) {
			mIUpdatePinPadListener.onError(4);
			return 4;
		} else {
			return Ret;
		}
	}

	/**
	 * Reads the machine name from the pinpad, then scans DIR01 to DIRnn of the root update.ini
	 * (dirnum under DIRNUM) for a matching dirname. Returns 0 on a match, 1 if the pinpad query
	 * fails, and 2 for a missing or zero dirnum, a missing dirname or no match.
	 */
	private int GetMachineTypeAndMatch(Context Con, String FilePath,
			byte[] MachineType) {
		int Ret = GetCurPinPadMachineName(MachineType);

		if (Ret != 0)
			return 1;

		String strDirNum = GetIniContentFromSection(Con, FilePath,
				"update.ini", "DIRNUM", "dirnum");
		if (strDirNum == null)
			return 2;

		int nDirNum = 0;
		// parseInt throws NumberFormatException on a non-numeric dirnum.
		if (0 == (nDirNum = Integer.parseInt(strDirNum)))
			return 2;

		String MachineName = null;
		int i = 0;
		for (i = 0; i < nDirNum; i++) {
			// Section numbers are one-based and zero-padded; i = 0 gives "DIR01".
			String SectionName = String.format("DIR%02d", i + 1);
			MachineName = GetIniContentFromSection(Con, FilePath, "update.ini",
					SectionName, "dirname");
			if (MachineName == null)
				return 2;

			// The compared length is taken from the dirname, not from the five-byte machine type.
			Ret = ByteUtils.memcmp(MachineName.getBytes(), MachineType,
					MachineName.getBytes().length);
			if (Ret == 0) {
				break;
			}
		}

		// i reaches nDirNum only when the loop ends without a break.
		if (i == nDirNum)
			return 2;

		if (MachineName == null) {
			return 2;
		}

		return 0;
	}

	/**
	 * Builds the list of entry names to send. Boot, app and vos files are listed only when the
	 * package version compares greater than the pinpad's. L1, L2 and L3 files are always listed
	 * when named. Slots fill in the order boot, L1, L2, L3, app, vos.
	 */
	private UpdateList GetUpdateList(Context con, String FilePath,
			String MachineName) {
		UpdateList stUpdateList = new UpdateList();
		IniFromZipSecondInfo stZipSecondInfo = this
				.GetPinPadVersionAndCompareIniInfo(con, FilePath, MachineName);
		PinPadVersion stPPVersion = GetPinPadVersions();

		// These blocks only log each version, cut at its terminating zero byte.
		if (ByteUtils.strlen(stZipSecondInfo.BootVer) != 0) {
			byte[] tmp = new byte[ByteUtils.strlen(stZipSecondInfo.BootVer)];
			System.arraycopy(stZipSecondInfo.BootVer, 0, tmp, 0, tmp.length);
			android.util.Log.i("GetUpdateList", "ini boot=" + new String(tmp)
					+ "\r\n");
		}
		if (ByteUtils.strlen(stPPVersion.BootVersion) != 0) {
			byte[] tmp = new byte[ByteUtils.strlen(stPPVersion.BootVersion)];
			System.arraycopy(stPPVersion.BootVersion, 0, tmp, 0, tmp.length);
			android.util.Log.i("GetUpdateList", "pinpad boot=" + new String(tmp)
					+ "\r\n");
		}
		if (ByteUtils.strlen(stZipSecondInfo.VosVer) != 0) {
			byte[] tmp = new byte[ByteUtils.strlen(stZipSecondInfo.VosVer)];
			System.arraycopy(stZipSecondInfo.VosVer, 0, tmp, 0, tmp.length);
			android.util.Log.i("GetUpdateList", "ini vos=" + new String(tmp)
					+ "\r\n");
		}
		if (ByteUtils.strlen(stPPVersion.VosVersion) != 0) {
			byte[] tmp = new byte[ByteUtils.strlen(stPPVersion.VosVersion)];
			System.arraycopy(stPPVersion.VosVersion, 0, tmp, 0, tmp.length);
			android.util.Log.i("GetUpdateList", "pinpad vos=" + new String(tmp)
					+ "\r\n");
		}
		if (ByteUtils.strlen(stZipSecondInfo.AppVer) != 0) {
			byte[] tmp = new byte[ByteUtils.strlen(stZipSecondInfo.AppVer)];
			System.arraycopy(stZipSecondInfo.AppVer, 0, tmp, 0, tmp.length);
			android.util.Log.i("GetUpdateList", "ini app=" + new String(tmp)
					+ "\r\n");
		}
		if (ByteUtils.strlen(stPPVersion.AppVersion) != 0) {
			byte[] tmp = new byte[ByteUtils.strlen(stPPVersion.AppVersion)];
			System.arraycopy(stPPVersion.AppVersion, 0, tmp, 0, tmp.length);
			android.util.Log.i("GetUpdateList", "pinpad app=" + new String(tmp)
					+ "\r\n");
		}

		// The raw version bytes from the ini are compared with those from the pinpad; greater
		// means the boot file is sent.
		if (ByteUtils.strcmp(stZipSecondInfo.BootVer, stPPVersion.BootVersion) > 0) {// 大于则更新.
			byte[] tmp1 = new byte[ByteUtils.strlen(stZipSecondInfo.BootVer)];
			System.arraycopy(stZipSecondInfo.BootVer, 0, tmp1, 0, tmp1.length);

			byte[] tmp2 = new byte[ByteUtils.strlen(stPPVersion.BootVersion)];
			System.arraycopy(stPPVersion.BootVersion, 0, tmp2, 0, tmp2.length);

			String tmpStringFirst = new String(tmp1);
			String tmpStringSec = new String(tmp2);

			System.arraycopy(stZipSecondInfo.BootName, 0, stUpdateList.NameList[(stUpdateList.Count)],
					0, ByteUtils.strlen(stZipSecondInfo.BootName));
			stUpdateList.Count++;
		}

		if (ByteUtils.strlen(stZipSecondInfo.L1Name) > 0) {
			System.arraycopy(stZipSecondInfo.L1Name, 0, stUpdateList.NameList[(stUpdateList.Count)], 0,
					ByteUtils.strlen(stZipSecondInfo.L1Name));
			stUpdateList.Count++;
		}

		if (ByteUtils.strlen(stZipSecondInfo.L2Name) > 0) {
			System.arraycopy(stZipSecondInfo.L2Name, 0, stUpdateList.NameList[(stUpdateList.Count)], 0,
					ByteUtils.strlen(stZipSecondInfo.L2Name));
			stUpdateList.Count++;
		}
		
		if (ByteUtils.strlen(stZipSecondInfo.AcqName) > 0) {
			System.arraycopy(stZipSecondInfo.AcqName, 0, stUpdateList.NameList[(stUpdateList.Count)], 0,
					ByteUtils.strlen(stZipSecondInfo.AcqName));
			stUpdateList.Count++;
		}

		if (ByteUtils.strcmp(stZipSecondInfo.AppVer, stPPVersion.AppVersion) > 0) {
			System.arraycopy(stZipSecondInfo.AppName, 0, stUpdateList.NameList[(stUpdateList.Count)], 0,
					ByteUtils.strlen(stZipSecondInfo.AppName));
			stUpdateList.Count++;
		}

		if (ByteUtils.strcmp(stZipSecondInfo.VosVer, stPPVersion.VosVersion) > 0) {
			System.arraycopy(stZipSecondInfo.VosName, 0, stUpdateList.NameList[(stUpdateList.Count)], 0,
					ByteUtils.strlen(stZipSecondInfo.VosName));
			stUpdateList.Count++;
		}

		return stUpdateList;
	}

	/**
	 * For each listed name, finds entry "<machine>/<name>" in a freshly opened package. It deletes
	 * the pinpad file of that name and writes the entry in chunks of at most 2048 bytes at rising
	 * offsets, retrying a failed chunk once. nRet carries over between files, so the initial 2
	 * survives only if no chunk was ever written. Returns 4 on a chunk that fails twice, and 2 if
	 * the package cannot be opened or read.
	 */
	private int WriteTheFileToBeUpdatedToThePinpadByWriteFileEx(Context Con,
			String FilePath, UpdateList stUpdateList, String MachineName) {
		InputStream inputStream = null;
		int i = 0;
		int nRet = 2;

		for (i = 0; i < stUpdateList.Count; ++i) {
			// A fresh stream is needed per file because ZipInputStream only reads forward.
			inputStream = GetInputStreamFromAssetZipOrSdcardZip(Con, FilePath);
			if (null == inputStream)
				return 2;

			try {
				ZipInputStream zis = new ZipInputStream(inputStream);
				int NameSize = ByteUtils.strlen(stUpdateList.NameList[(i)]);
				byte[] Name = new byte[NameSize];
				System.arraycopy(stUpdateList.NameList[(i)], 0, Name, 0,
						Name.length);

				String TmpName = new String();
				TmpName = String.format("%s/%s", MachineName, new String(Name));

				ZipEntry zipEntry = null;
				while ((zipEntry = zis.getNextEntry()) != null) {
					String strSourceFileName = zipEntry.getName();
					if (strSourceFileName.equals(TmpName)) {
						int fileLen = (int) zipEntry.getSize();
						InputStream entryStream = zis;
						// getSize is -1 when the entry header omits the size, so the entry is
						// buffered whole to learn its length.
						if (fileLen < 0) {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] EntryBuf = new byte[2048];
							int nLen;
							while ((nLen = zis.read(EntryBuf, 0, EntryBuf.length)) != -1)
								bos.write(EntryBuf, 0, nLen);
							fileLen = bos.size();
							entryStream = new ByteArrayInputStream(bos.toByteArray());
						}

						int ReadSize = 0;
						int OffSet = 0;
						String pFileName = new String( Name );
						
						FileExApi.DelFileEx_Api( pFileName );
						while (OffSet < fileLen) {
							// Example: a 5000-byte entry goes as 2048 bytes at offset 0, 2048 at
							// 2048, then 904 at 4096.
							if (OffSet + 2048 <= fileLen) {
								ReadSize = 2048;
							} else {
								ReadSize = fileLen - OffSet;
							}
							
							byte[] TmpBuf = new byte[ReadSize];
							// read may return fewer bytes than asked; OffSet advances by the count
							// actually read, and end of stream leaves the loop.
							if ((ReadSize = entryStream.read(TmpBuf, 0, ReadSize)) != -1) {
								nRet = FileExApi.WriteFileEx_Api(pFileName, TmpBuf, OffSet, ReadSize);
								if (nRet != 0) {
									nRet = FileExApi.WriteFileEx_Api(pFileName, TmpBuf, OffSet, ReadSize);
								}

								OffSet += ReadSize;
								if (nRet != 0) {
									nRet = 4;
									break;
								}
								mIUpdatePinPadListener.onProgress(new String( Name), fileLen, OffSet);
								continue;
							}
							break;
						}
					}
				}
				// Closing the underlying stream ends this file's pass; the next name reopens the
				// package.
				inputStream.close();
				if (nRet == 4)
					return nRet;
			} catch (IOException e1) {
				e1.printStackTrace();
				return 2;
			}
		}
		return nRet;
	}

	/**
	 * Version strings reported by the pinpad as zero-terminated bytes; CountVersion holds
	 * GetPPVersion's count, or 0 on failure.
	 */
	protected class PinPadVersion {
		protected byte AppVersion[] = new byte[64];
		protected byte VosVersion[] = new byte[64];
		protected byte BootVersion[] = new byte[64];
		protected int CountVersion = 0;
	}

	protected PinPadVersion GetPinPadVersions() {
		PinPadVersion stPPVersion = new PinPadVersion();
		int Ret = 0;

		Ret = GetPPVersion(stPPVersion);
		if (Ret != 0) {
			stPPVersion.CountVersion = 0;
			return stPPVersion;
		}

		// One specific reported application version is replaced by "V10PA" in its first five
		// bytes, the same substitution GetCurPinPadMachineName makes.
		if (ByteUtils.strcmp("V1000A015092500".getBytes(),
				stPPVersion.AppVersion) == 0) {
			ByteUtils.memcpy(stPPVersion.AppVersion, "V10PA", 5);
		}

		stPPVersion.CountVersion = Ret;
		return stPPVersion;
	}

	/**
	 * Versions and file names read from the machine's update.ini, each zero-padded in 64 bytes;
	 * Ret counts the accepted FILE sections.
	 */
	class IniFromZipSecondInfo {
		private byte AppVer[] = new byte[64];
		private byte VosVer[] = new byte[64];
		private byte BootVer[] = new byte[64];

		private byte AppName[] = new byte[64];
		private byte VosName[] = new byte[64];
		private byte BootName[] = new byte[64];

		private byte L1Name[] = new byte[64];
		private byte L2Name[] = new byte[64];
		private byte AcqName[] = new byte[64];
		private int Ret = 0;
	}

	/**
	 * Walks FILE01 to FILEnn (filenum under FILENUM) of "<machine>/update.ini" and sorts each
	 * section by its type. Boot, vos and app need both a version and a filename; L1, L2 and L3
	 * need only a filename. A missing type counts as app. A value longer than 64 bytes makes
	 * arraycopy throw IndexOutOfBoundsException.
	 */
	private IniFromZipSecondInfo GetPinPadVersionAndCompareIniInfo(Context Con,
			String FileName, String MachineName) {
		String SetionName = new String();
		IniFromZipSecondInfo st2ndIniInfo = new IniFromZipSecondInfo();
		SetionName = MachineName + "/update.ini";

		String strFileNum = GetIniContentFromSection(Con, FileName, SetionName,
				"FILENUM", "filenum");
		if (strFileNum == null)
			return st2ndIniInfo;

		int i = 0;
		// parseInt runs on every pass; a non-numeric filenum throws NumberFormatException.
		for (i = 0; i < (Integer.parseInt(strFileNum)); i++) {
			String strFileType = null;
			String strVersionValue = null;
			String strNameValue = null;

			String SectionName = String.format("FILE%02d", i + 1);

			strFileType = GetIniContentFromSection(Con, FileName, SetionName,
					SectionName, "type");
			if (null == strFileType) {
				strFileType = "app";
			}

			strVersionValue = GetIniContentFromSection(Con, FileName,
					SetionName, SectionName, "version");
			strNameValue = GetIniContentFromSection(Con, FileName, SetionName,
					SectionName, "filename");

			// Types match case-sensitively, so a section typed "Boot" or "l1" is ignored.
			if (strFileType.equals("boot") && strVersionValue != null
					&& strNameValue != null) {
				System.arraycopy(strVersionValue.getBytes(), 0,
						st2ndIniInfo.BootVer, 0, strVersionValue.getBytes().length);
				System.arraycopy(strNameValue.getBytes(), 0,
						st2ndIniInfo.BootName, 0, strNameValue.getBytes().length);
				st2ndIniInfo.Ret++;
				android.util.Log.i("IniFromZipSecondInfo"
						, "boot ver = (" + strVersionValue + ").lenght=" + ByteUtils.strlen(st2ndIniInfo.BootVer));
			} else if (strFileType.equals("vos") && strVersionValue != null
					&& strNameValue != null) {
				System.arraycopy(strVersionValue.getBytes(), 0,
						st2ndIniInfo.VosVer, 0, strVersionValue.getBytes().length);
				System.arraycopy(strNameValue.getBytes(), 0, st2ndIniInfo.VosName,
						0, strNameValue.getBytes().length);
				st2ndIniInfo.Ret++;
				android.util.Log.i("IniFromZipSecondInfo"
						, "vos ver = (" + strVersionValue + ").lenght=" + ByteUtils.strlen(st2ndIniInfo.VosVer));
			} else if (strFileType.equals("app") && strVersionValue != null
					&& strNameValue != null) {
				System.arraycopy(strVersionValue.getBytes(), 0,
						st2ndIniInfo.AppVer, 0, strVersionValue.getBytes().length);
				System.arraycopy(strNameValue.getBytes(), 0, st2ndIniInfo.AppName,
						0, strNameValue.getBytes().length);
				st2ndIniInfo.Ret++;
				android.util.Log.i("IniFromZipSecondInfo"
						, "app ver = (" + strVersionValue + ").lenght=" + ByteUtils.strlen(st2ndIniInfo.AppVer));
			} else if (strFileType.equals("L1") && strNameValue != null) {
				System.arraycopy(strNameValue.getBytes(), 0, st2ndIniInfo.L1Name,
						0, strNameValue.getBytes().length);
				st2ndIniInfo.Ret++;
				android.util.Log.i("IniFromZipSecondInfo"
						, "L1 name = (" + strNameValue + ").lenght=" + ByteUtils.strlen(st2ndIniInfo.L1Name));
			} else if (strFileType.equals("L2") && strNameValue != null) {
				System.arraycopy(strNameValue.getBytes(), 0, st2ndIniInfo.L2Name,
						0, strNameValue.getBytes().length);
				st2ndIniInfo.Ret++;
				android.util.Log.i("IniFromZipSecondInfo"
						, "L2 name = (" + strNameValue + ").lenght=" + ByteUtils.strlen(st2ndIniInfo.L2Name));
			} else if (strFileType.equals("L3") && strNameValue != null) {
				System.arraycopy(strNameValue.getBytes(), 0, st2ndIniInfo.AcqName,
						0, strNameValue.getBytes().length);
				st2ndIniInfo.Ret++;
				android.util.Log.i("IniFromZipSecondInfo"
						, "acq name = (" + strNameValue + ").lenght=" + ByteUtils.strlen(st2ndIniInfo.AcqName));
			}
		}
		return st2ndIniInfo;
	}

	/**
	 * Parses the pinpad version reply as nCount records, each a 20-byte key, a one-byte length and
	 * that many value bytes. It stops at PINPAD_APPVER and copies the first five value bytes into
	 * MachineName. Returns the PPGetVersion_Api result, so it also returns 0 when no such key
	 * exists, leaving MachineName zeroed.
	 */
	private int GetCurPinPadMachineName(byte[] MachineName) {
		byte[] szVerInfo = new byte[2048];
		byte[] Count = new byte[4];
		int Ret = 0;
		int Index = 0, pos = 0;

		Ret = PinpadApi.PPGetVersion_Api(szVerInfo, Count);
		int nCount = ByteArrayCodec.lArry2int(Count);
		if (Ret == 0) {
			// 解析 每个key下面的长度和内容
			for (Index = 0; Index < nCount; Index++) {
				byte TmpKey[] = new byte[64];
				byte TmpValue[];

				// 为获取key长度提供索引存放位置
				int i = 0;

				// 获取key内容，并把pos指针下移
				System.arraycopy(szVerInfo, pos, TmpKey, 0, 0x14);
				pos += 0x14;

				// 获取KEY值长度并存放到i中
				i = szVerInfo[pos];
				pos += 1;

				// 获取KEY值并放在TmpValue中
				TmpValue = new byte[i];
				System.arraycopy(szVerInfo, pos, TmpValue, 0, i);
				pos += i;

				if (ByteUtils.strcmp(TmpKey, "PINPAD_APPVER") == 0) {
					Ret = 0;
					if (ByteUtils.strcmp("V1000A015092500".getBytes(), TmpValue) == 0) {
						ByteUtils.memcpy(MachineName, "V10PA", 5);
						Ret = 0;
						break;
					}

					// A value shorter than five bytes makes this arraycopy throw.
					System.arraycopy(TmpValue, 0, MachineName, 0, 5);
					Ret = 0;
					break;
				}
			}
		}
		return Ret;
	}

	/**
	 * Uses the same record layout as GetCurPinPadMachineName but reads every record, keeping the
	 * app, vos and boot values. Returns how many were seen, where PINPAD_APPVER sets the count to
	 * 1 instead of adding to it. Returns 0 when the query fails or all three values are empty.
	 */
	private int GetPPVersion(PinPadVersion stPPVersion) {
		byte[] szVerInfo = new byte[2048];
		byte[] Count = new byte[4];
		int Ret = 0;
		int Index = 0, pos = 0;

		Ret = PinpadApi.PPGetVersion_Api(szVerInfo, Count);
		int nCount = ByteArrayCodec.lArry2int(Count);
		if (Ret == 0) {
			for (Index = 0; Index < nCount; Index++) {
				byte TmpKey[] = new byte[64];
				byte TmpValue[];

				// 为获取key长度提供索引存放位置
				int i = 0;

				// 获取key内容，并把pos指针下移
				System.arraycopy(szVerInfo, pos, TmpKey, 0, 0x14);
				pos += 0x14;

				// 获取KEY值长度并存放到i中
				i = szVerInfo[pos];
				pos += 1;

				// 获取KEY值并放在TmpValue中
				TmpValue = new byte[i];
				System.arraycopy(szVerInfo, pos, TmpValue, 0, i);
				pos += i;

				if (ByteUtils.strcmp(TmpKey, "PINPAD_APPVER") == 0) {
					ByteUtils.strcpy(stPPVersion.AppVersion, TmpValue);
					Ret = 1;
				} else if (ByteUtils.strcmp(TmpKey, "VOSVERSION") == 0) {
					ByteUtils.strcpy(stPPVersion.VosVersion, TmpValue);
					Ret++;
				} else if (ByteUtils.strcmp(TmpKey, "BOOTVERSION") == 0) {
					ByteUtils.strcpy(stPPVersion.BootVersion, TmpValue);
					Ret++;
				}
			}

			if ((ByteUtils.strlen(stPPVersion.AppVersion) == 0)
					&& (ByteUtils.strlen(stPPVersion.VosVersion) == 0)
					&& (ByteUtils.strlen(stPPVersion.BootVersion) == 0)) {
				Ret = 0;
			}
		} else {
			Ret = 0;
		}
		return Ret;
	}

	/**
	 * Sends the command that follows the file writes. The payload is a count byte, then for each
	 * name a length byte and the name bytes. For example, names "a.bin" and "b" give 02, 05,
	 * "a.bin", 01, "b", which is 9 bytes. The seven spare bytes leave room for MakeRs232SendPack
	 * to build the packet in the same buffer, and its returned length is what Rs232Write sends.
	 */
	private int UpdatePinPadEx(UpdateList stUpdateList) {
		int i = 0;
		int PachLen = 0;

		mIUpdatePinPadListener.onTips(1);
		PachLen += 1;
		for (i = 0; i < stUpdateList.Count; i++) {
			PachLen += 1;
			PachLen += ByteUtils.strlen(stUpdateList.NameList[i]);
		}

		// 预留组包所需的额外空间
		PachLen += 7;
		byte[] SendPach = new byte[PachLen];

		int Ptr = 0;
		// 构造上传信息
		SendPach[Ptr] = (byte) stUpdateList.Count;
		Ptr += 1;
		for (i = 0; i < stUpdateList.Count; i++) {
			SendPach[Ptr] = (byte) ByteUtils
					.strlen(stUpdateList.NameList[(i)]);
			Ptr += 1;
			System.arraycopy(stUpdateList.NameList[i], 0, SendPach, Ptr
					,ByteUtils.strlen(stUpdateList.NameList[i]));
			Ptr += ByteUtils.strlen(stUpdateList.NameList[i]);
		}

		// 构造上传信息包
		int nSendLen = ExComm.MakeRs232SendPack(0x2F, SendPach, Ptr);

		// 通过串口发送上传信息
		int Ret = ExComm.Rs232Write(SendPach, nSendLen);
		// A failed serial write returns 0xFF without calling onFinishUpdate.
		if (Ret != 0) {
			return 0xFF;
		}

		SystemApi.Delay_Api(500);

		mIUpdatePinPadListener.onFinishUpdate();

		return 0;
	}

	/**
	 * Reopens the package and finds the entry whose full name equals SetionName, such as
	 * "update.ini". It reads the whole entry and looks up KeyName under section SectionName.
	 * Returns null when the package, entry, section or key is missing, or on an I/O error.
	 */
	@SuppressWarnings({ "resource", "unused" })
	private String GetIniContentFromSection(Context Con, String FileName,
			String SetionName, String SectionName, String KeyName) {

		InputStream inputStream = GetInputStreamFromAssetZipOrSdcardZip(Con,
				FileName);
		if (null == inputStream)
			return null;

		ZipInputStream zis = new ZipInputStream(inputStream);
		try {
			/* 获得ini文件内容，获取String Keyname的Value */
			ZipEntry zipEntry = null;
			while ((zipEntry = zis.getNextEntry()) != null) {
				String strSourceFileName = zipEntry.getName();
				if (strSourceFileName.equals(SetionName)) {
					int fileLen = (int) zipEntry.getSize();

					// The entry size only sets the chunk size, falling back to 2048 when it is
					// unknown; bos collects the whole entry either way.
					byte[] TmpBuf = new byte[fileLen > 0 ? fileLen : 2048];

					int nLen = 0;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((nLen = zis.read(TmpBuf, 0, TmpBuf.length)) > -1) {
						bos.write(TmpBuf, 0, nLen);
					}
					String strValue = null;
					IniReader iniReader = new IniReader(bos.toByteArray());
					strValue = iniReader.getValue(SectionName, KeyName);
					inputStream.close();
					return strValue;

				}
			}
			inputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	// 获得ini文件内容，获取String Keyname的Value,段名也是String
	class IniReader {

		/**
		 * Maps each section name to the Properties holding its keys; currentSection and current
		 * track the section being parsed.
		 */
		private HashMap sections = new HashMap();
		private transient String currentSection;
		private transient Properties current;

		protected String getValue(String section, String key) {
			Properties properties = (Properties) sections
					.get(section);
			if (properties == null) {
				return null;
			}
			return properties.getProperty(key);
		}

		public boolean containsKey(String section, String key) {
			Properties nProperties = (Properties) sections.get(section);
			return nProperties.contains(key);
		}

		protected IniReader(byte[] FileName) {
			ByteArrayInputStream sbs = new ByteArrayInputStream(FileName);
			// Decodes with the platform default charset.
			InputStreamReader isr = new InputStreamReader(sbs);
			BufferedReader reader = new BufferedReader(isr);
			try {
				read(reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void read(BufferedReader reader) throws IOException {
			String line;
			/* 读取ini文件，遇到换行 */
			while ((line = reader.readLine()) != null) {
				parseLine(line);
			}
		}

		/**
		 * The line is trimmed first, but key and value are split at the first '=' and not trimmed.
		 * So "dirnum = 2" stores key "dirnum " with value " 2". Key lines before any header are
		 * dropped, and a repeated header replaces the earlier section.
		 */
		private void parseLine(String line) {
			line = line.trim();
			/* 当前行有[]，则为Section名 */
			if (line.matches("\\[.*\\]")) {
				currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
				current = new Properties();

				sections.put(currentSection, current);
				/* 判断是否有键值对，有把key放Section */
			} else if (line.matches(".*=.*")) {
				if (current != null) {
					int i = line.indexOf('=');
					String name = line.substring(0, i);
					String value = line.substring(i + 1);
					current.setProperty(name, value);
				}
			}
		}
	}

	/**
	 * With a Context, FileName is an asset path; without one, it is a file-system path. Returns
	 * null when the package cannot be opened, and the caller closes the stream.
	 */
	private InputStream GetInputStreamFromAssetZipOrSdcardZip(Context Con,
			String FileName) {
		if (Con != null) {
			try {
				return (Con.getResources().getAssets().open(FileName));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				return new BufferedInputStream(
						new FileInputStream(new File(FileName)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Up to 20 names, each a zero-terminated byte string in a 64-byte slot; Count is the number of
	 * slots filled from index 0.
	 */
	class UpdateList {
		private byte[][] NameList = new byte[20][64];
		private int Count = 0;
	}
}
