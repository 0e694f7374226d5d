package com.tormerix.services;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import java.util.ArrayList;
import java.util.List;

public class PinpadBinder extends BaseService {

    private OnPinInputListener pinpad_listener = null;
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    private PinEventListener pinEventListener = new PinEventListener();
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;

    private boolean beep = true;

    private boolean ListenerLock = false;                              // 同一时间下只允许调用一次密码键盘 ,
    private boolean isDukptKey = false;                                // dukpt算法

    /**
     * 调用持卡人PIN键盘输入PIN
     *
     * @param area    密钥分区索引号
     * @param mkid    主密钥索引号
     * @param timeout pin键盘输入密码超时,单位[s]/[ms],
     *                输入的值小于1000时单位为秒,否则为毫秒;小于等于0时默认60000毫秒
     * @param cardNo  卡号
     * @param lens    限制长度
     * @throws Exception
     */
    public void inputOnlinePinByArea(int area, int mkid, int timeout, String cardNo, byte[] lens) throws Exception {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        int timeout_local;
        if (timeout <= 0) {
            timeout_local = 60000;
        } else {
            timeout_local = (timeout < 1000) ? (timeout * 1000) : timeout;
        }

        // check the owner 如出现模拟登录情况，则不允许
        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Users of illegal，please add the owner list");
        }

        // 加载密钥
        if (!LoadTpkOfArea(area, mkid)) {
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Load TPK failure");
        }

        LogUtil.si(this.getClass(), "进入inputOnlinePin");
        LogUtil.si(this.getClass(), "panBlock为 " + cardNo);
        LogUtil.si(this.getClass(), "timeout: " + timeout_local);

        String lenStr = "";
        for (int i = 0; i < lens.length; i++) {
            lenStr += lens[i];
            if (i < lens.length - 1) {
                lenStr += ',';
            }
        }

        if (AppUtil.getProp("ro.scan.ifpinpadservicesupport", "false").equals("true")) {
            LogUtil.si(this.getClass(), "存在系统pinpad服务！！使用系统服务");
            LogUtil.si(this.getClass(), "Exist pinpad system service!Use system services");
            // 增加广播
            pinpadBroadcastReceiver = new PinpadBroadcastReceiver(pinpad_listener, androidContext);
            androidContext.registerReceiver(pinpadBroadcastReceiver, new IntentFilter("recvpinblock"));
            Intent intent = new Intent("startgetpinblock");
            intent.putExtra("amount", GlobalTransData.getInstance().mCurrTran.getAmt());
            intent.putExtra("panblock", cardNo);
            intent.putExtra("timeout", "60000");
            intent.putExtra("tpkindex", String.valueOf(63));
            intent.putExtra("lenlimit", lenStr);
            intent.putExtra("format", "0");
            intent.putExtra("beep", beep);
            androidContext.sendBroadcast(intent);
            return;
        } else {
            ListenerLock = false;
            isDukptKey = false;
            mPosSecManager.registerListener(pinEventListener);
            LogUtil.si(this.getClass(), "设置长度为 " + lenStr);
            LogUtil.si(this.getClass(), "Set length to " + lenStr);
            LogUtil.si(this.getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());// Set the card number
            LogUtil.si(this.getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
            cardNo = cardNo == null ? "0000000000000000" : (cardNo.length() < 13) ? String.format(String.format("%%0%dd", 16 - cardNo.length()), 0) + cardNo : cardNo;
            cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);

            // 打包PINBlock参数
            byte pinBlock[] = new byte[24];
            int fillLen = 16 - cardNo.length();
            for (int i = 0; i < fillLen; i++) {
                cardNo = "0" + cardNo;
            }
            // PAN 16 位补0
            System.arraycopy(cardNo.getBytes(), 0, pinBlock, 0, 16);

            // 00000000 8位
            System.arraycopy(new byte[8], 0, pinBlock, 16, 8);
            LogUtil.si(this.getClass(), "pinkeyindex = " + 63);
            int iRet = mPosSecManager.PedGetPinBlock(1, 63, 0, timeout_local, pinBlock, lenStr);
            LogUtil.si(this.getClass(), "setPinLengthLimit iRet = " + iRet);
        }
    }

    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area, int mkid, String cardNo, byte[] lens) throws Exception {
        this.inputOnlinePinSM4ByArea(area, mkid, 60000, cardNo, lens);
    }

    /**
     * 调用持卡人PIN键盘输入PIN
     *
     * @param cardNo  卡号
     * @param lens    pin长度
     * @param area    密钥分区索引号
     * @param mkid    主密钥索引号
     * @param timeout pin键盘输入密码超时,单位[s]/[ms],
     *                输入的值小于1000时单位为秒,否则为毫秒;小于0时默认60000毫秒
     * @throws Exception
     */
    public void inputOnlinePinSM4ByArea(int area, int mkid, int timeout, String cardNo, byte[] lens) throws Exception {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        int timeout_local;
        if (timeout < 0) {
            timeout_local = 60000;
        } else {
            timeout_local = (timeout < 1000) ? (timeout * 1000) : timeout;
        }

        // check the owner 如出现模拟登录情况，则不允许
        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        // 加载密钥
        if (!LoadTpkSM4OfArea(area, mkid)) {
            throw new Exception("Load TPK failure");
        }

        LogUtil.si(this.getClass(), "进入inputOnlinePinSM4ByArea");
        LogUtil.si(this.getClass(), "Enter the inputOnlinePinSM4ByArea");
        LogUtil.si(this.getClass(), "panBlock为 " + cardNo);
        LogUtil.si(this.getClass(), "panBlock is " + cardNo);
        LogUtil.si(this.getClass(), "timeout: " + timeout_local);

        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        String lenStr = "";
        for (int i = 0; i < lens.length; i++) {
            lenStr += lens[i];
            if (i < lens.length - 1) {
                lenStr += ',';
            }

        }
        LogUtil.si(this.getClass(), "设置长度为 " + lenStr);
        LogUtil.si(this.getClass(), "Set length to " + lenStr);
        LogUtil.si(this.getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());// Set the card number
        LogUtil.si(this.getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
        cardNo = cardNo == null ? "0000000000000000" : (cardNo.length() < 13) ? String.format(String.format("%%0%dd", 16 - cardNo.length()), 0) + cardNo : cardNo;
        cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);

        // 打包PINBlock参数
        byte pinBlock[] = new byte[24];
        int fillLen = 16 - cardNo.length();
        for (int i = 0; i < fillLen; i++) {
            cardNo = "0" + cardNo;
        }
        // PAN 16 位补0
        System.arraycopy(cardNo.getBytes(), 0, pinBlock, 0, 16);

        // 00000000 8位
        System.arraycopy(new byte[8], 0, pinBlock, 16, 8);
        LogUtil.si(this.getClass(), "pinkeyindex = " + 63);
        int iRet = mPosSecManager.PedGetPinBlock(1, 63, 0, timeout_local, pinBlock, lenStr);
        LogUtil.si(this.getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int type, String owner) throws Exception {
        validateNull(owner, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(type, "keyType", GlobalDef.keyTypes);
        List<Object> ownerPackNames = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, type, mkid), type);
        if (ownerPackNames != null) {
            if (!ownerPackNames.contains(owner))
                ownerPackNames.add(owner);
        } else {
            ownerPackNames = new ArrayList<Object>();
            ownerPackNames.add(owner);
        }
        return KeyTools.SaveKeyOwner(getKeyIndex(area, type, mkid), type, ownerPackNames);
    }

    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int type, String owner) throws Exception {
        validateNull(owner, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(type, "keyType", GlobalDef.keyTypes);
        List ownerPackNames = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, type, mkid), type);
        if (ownerPackNames != null) {
            LogUtil.si(this.getClass(), "删除之前的owner " + ownerPackNames.toString());
            LogUtil.si(this.getClass(), "Delete the previous owner " + ownerPackNames.toString());
            ownerPackNames.remove(owner);
            LogUtil.si(this.getClass(), "删除之后的owner " + ownerPackNames.toString());
            LogUtil.si(this.getClass(), "The owner after the deletion " + ownerPackNames.toString());
        }
        return true;
    }

    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int type) throws Exception {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(type, "keyType", GlobalDef.keyTypes);

        List<Object> keyOwnerlist = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, type, mkid), type);
        if (keyOwnerlist != null && keyOwnerlist.size() > 0) {
            if (!keyOwnerlist.contains(GlobalTransData.getInstance().appPackageName)) {
                LogUtil.si(getClass(), "[area] " + area + " [mkid] " + mkid + " [keyType] " + type
                        + "Key owner setup，exclude" + GlobalTransData.getInstance().appPackageName);
                return false;
            }
        }
        return true;
    }

    // dukpt 规范
    @JavascriptInterface
    public boolean loadDukptTLK(String dukptTlk) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTLK");
        validateNull(dukptTlk, "tlk");
        byte[] tlkValue = BCDHelper.stringToBcd(dukptTlk, dukptTlk.length());
        int tlkLen = tlkValue.length;
        byte[] kcv = new byte[5];
        int ret = LoadKeyI(0, 0, 1, 1, tlkLen, tlkValue, 0, kcv);
        LogUtil.si(this.getClass(), "loadDukptTLK [ret] = " + ret);
        if (ret == 0) {
            return KeyTools.SaveKey(1, 20, dukptTlk);
        } else if (ret == 65223) {
            LogUtil.si(this.getClass(), "原来设备存在TLK，准备执行format操作");
            LogUtil.si(this.getClass(), "The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(dukptTlk);
        } else {
            return false;
        }
    }

    // dukpt 规范
    @JavascriptInterface
    public boolean loadDukptTLK(byte[] dukptTlk) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTLK");
        validateNull(dukptTlk, "tlk");
        int tlkLen = dukptTlk.length;
        byte[] kcv = new byte[5];
        int ret = LoadKeyI(0, 0, 1, 1, tlkLen, dukptTlk, 0, kcv);
        LogUtil.si(this.getClass(), "loadDukptTLK [ret] = " + ret);
        if (ret == 0) {
            return KeyTools.SaveKey(1, 20, BCDHelper.bcdToString(dukptTlk, 0, dukptTlk.length));
        } else if (ret == 65223) {
            LogUtil.si(this.getClass(), "原来设备存在TLK，准备执行format操作");
            LogUtil.si(this.getClass(), "The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(dukptTlk);
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadDukptEncTIK(int grpid, String tik, String ksn, String kcv) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptEncTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        byte[] tikValue = BCDHelper.stringToBcd(tik, tik.length());
        if (tikValue.length != 8 && tikValue.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        LogUtil.si(this.getClass(), "loadDukptEncTIK length:" + tikValue.length);
        byte[] ksnValue = BCDHelper.stringToBcd(ksn, ksn.length());
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tikValue.length, tikValue, ksnValue, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            pedKcvInfo.checkMode = 1;
            byte[] kcvValue = BCDHelper.stringToBcd(kcv, kcv.length());
            pedKcvInfo.checkBuf = new byte[kcvValue.length + 1];
            pedKcvInfo.checkBuf[0] = (byte) kcvValue.length;
            System.arraycopy(kcvValue, 0, pedKcvInfo.checkBuf, 1, kcvValue.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tikValue.length, tikValue, ksnValue, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        }
        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21, "havetlk&" + tik + "&" + ksn);
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadDukptEncTIK(int grpid, byte[] tik, byte[] ksn, byte[] kcv) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptEncTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        LogUtil.si(this.getClass(), "loadDukptEncTIK length:" + tik.length);
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            pedKcvInfo.checkMode = 1;
            pedKcvInfo.checkBuf = new byte[kcv.length + 1];
            pedKcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, pedKcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        }
        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21, "havetlk&" + BCDHelper.bcdToString(tik, 0, tik.length) + "&" + BCDHelper.bcdToString(ksn, 0, ksn.length));
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadDukptTIK(int grpid, String tik, String ksn, String kcv) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);
        byte[] tikValue = BCDHelper.stringToBcd(tik, tik.length());
        if (tikValue.length != 8 && tikValue.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksnValue = BCDHelper.stringToBcd(ksn, ksn.length());
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tikValue.length, tikValue, ksnValue, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            pedKcvInfo.checkMode = 1;
            byte[] kcvValue = BCDHelper.stringToBcd(kcv, kcv.length());
            pedKcvInfo.checkBuf = new byte[kcvValue.length + 1];
            pedKcvInfo.checkBuf[0] = (byte) kcvValue.length;
            System.arraycopy(kcvValue, 0, pedKcvInfo.checkBuf, 1, kcvValue.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tikValue.length, tikValue, ksnValue, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        }
        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21, tik + "&" + ksn);
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadDukptTIK(int grpid, byte[] tik, byte[] ksn, byte[] kcv) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        if (kcv == null) { // 不校验
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            pedKcvInfo.checkMode = 1;
            pedKcvInfo.checkBuf = new byte[kcv.length + 1];
            pedKcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, pedKcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        }
        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid),
                    21,
                    BCDHelper.bcdToString(tik, 0, tik.length) + "&" + BCDHelper.bcdToString(ksn, 0, ksn.length));
        } else {
            return false;
        }
    }

    public boolean loadDukptTIKByBDK(int grpid, byte[] tik, byte[] ksn) throws Exception {

        LogUtil.si(this.getClass(), "loadDukptTIKByBDK byte[]");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        byte[] ipekValue = DukptBDK2IPEK(tik, ksn);
        if (ipekValue == null) {
            return false;
        }
        LogUtil.si(this.getClass(), "ipek length:" + ipekValue.length);
        LogUtil.si(this.getClass(), "Don't check KCV");
        ret = mPosSecManager.PedWriteTIK(grpid, 0, ipekValue.length, ipekValue, ksn, pedKcvInfo);
        LogUtil.si(this.getClass(), "ret = " + ret);
        return ret == 0 ? true : false;
    }
}
