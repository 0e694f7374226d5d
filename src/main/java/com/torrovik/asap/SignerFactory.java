/*
 * Routes each ASAPSigner call to one of several implementations registered under version strings,
 * so one endpoint can serve clients on different security versions. The field
 * lastClientVersionRequest picks the implementation. When that field is empty or unregistered,
 * encrypt, decrypt, sign and md5 fall back to 2.0, then 2.1. In the same case, verify and
 * verifyMD5 probe 2.0, then 2.1, and store whichever succeeds. Calling verify or verifyMD5 first
 * on an exchange therefore fixes the version that later replies use. The version is a single field
 * shared by every caller of the instance.
 */
package com.torrovik.asap;

import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectKeyException;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * ASAP 不同版本的加密实现
 * <p>add 进所有的加密版本实现
 * <p>自动选择加密版本
 * <p>可以根据需要让后台兼容多个版本客户端安全时，确定版本。
 */
public class SignerFactory implements ASAPSigner {

    // RSA加密版本
    public static String  VERSION_RSA_ENCRYPT = "2.0";
    // RSA SHA1签名版本
    public static String  VERSION_RSA_SHA1_SIGN = "2.1";

    /**
     * Registered implementations keyed by version; addSigner keeps the first one given for each
     * version.
     */
    private Map<String, ASAPSigner> signers = new HashMap<String, ASAPSigner>();

    /**
     * Empty means no version is known yet; getSigner treats empty as absent, so the fallback order
     * applies.
     */
    private String lastClientVersionRequest = "";

    /**
     * 上次请求客户端的安全版本
     *
     * @return 获取安全版本
     */
    public String getLastClientVersionRequest() {
        return lastClientVersionRequest;
    }

    /**
     * 设置上次请求客户端的安全版本，可设定兼容多个安全版本的客户机安全业务
     * @param lastClientVersionRequest 设置客户端安全模块版本
     */
    public void setLastClientVersionRequest(String lastClientVersionRequest ){
        // A version with no registered signer is accepted and simply makes the fallback paths run;
        // null would make getSigner throw NullPointerException on isEmpty.
        this.lastClientVersionRequest = lastClientVersionRequest;
    }

    /**
     * 添加 指定版本的密码实现
     * @param version  版本号
     * @param asapSigner 签名协议实现
     * @return 本实例
     */
    public SignerFactory addSigner(String version, ASAPSigner asapSigner) {
        // Duplicates are ignored rather than replaced, so the first signer registered for a
        // version wins. Returning this allows chaining, e.g. addSigner("2.0", a).addSigner("2.1",
        // b).
        if (!signers.containsKey(version)) {
            signers.put(version, asapSigner);
        }
        return this;
    }

    /**
     * 使用上次请求客户端的安全版本加密 src
     * @param src 要加密的新明文（包）
     * @param destCert 接收方数字证书（包含公钥）
     * @return 接收方的密文（包）
     * @throws IncorrectKeyException 错误密钥
     * @throws EncryptException 加密失败
     */
    @Override
    public byte[] encrypt(byte[] src, org.bouncycastle.asn1.x509.Certificate destCert) throws IncorrectKeyException, EncryptException {
        // Unlike verify, this path never updates lastClientVersionRequest; it only uses the
        // fallback choice.
        ASAPSigner asapSigner = getFirstNeedSigner();
        if (asapSigner == null) {
            // With no usable signer the result is an empty array, not an exception, so callers
            // must treat length 0 as failure; decrypt, sign and md5 behave the same way.
            return new byte[0];
        }
        return asapSigner.encrypt(src, destCert);
    }

    /**
     * 使用上次请求客户端的安全版本解密
     * @param msg 要解密的密文（包）
     * @return 解密的新明文（包）
     * @throws IncorrectKeyException 错误密钥
     * @throws DecryptException 解密失败
     */
    @Override
    public byte[] decrypt(byte[] msg) throws IncorrectKeyException, DecryptException {
        ASAPSigner asapSigner = getFirstNeedSigner();
        if (asapSigner == null) {
            return new byte[0];
        }
        return asapSigner.decrypt(msg);
    }

    /**
     * 使用上次请求客户端的安全版本签名
     * @param src 要发送的新明文（包、PRE等）
     * @return 签名
     * @throws IncorrectKeyException 错误密钥
     * @throws EncryptException 加密失败
     */
    @Override
    public byte[] sign(byte[] src) throws IncorrectKeyException, EncryptException {
        ASAPSigner asapSigner = getFirstNeedSigner();
        if (asapSigner == null) {
            return new byte[0];
        }
        return asapSigner.sign(src);
    }

    /**
     * 使用上次请求客户端的安全版本验签
     @param msg 接收到的新PRE(包、PRE)
     @param signature 包的签名
     @param clientCert 发送方数字证书（包含公钥）
     @return 签名结果
     @throws IncorrectKeyException 错误密钥
     @throws DecryptException 解密失败
     */
    @Override
    public boolean verify(byte[] msg, byte[] signature, org.bouncycastle.asn1.x509.Certificate clientCert) throws IncorrectKeyException, DecryptException {
        // A known version goes straight to its signer; a false result or exception from it is
        // returned with no retry on another version.
        ASAPSigner asapSigner = getSigner(lastClientVersionRequest);
        if (asapSigner == null) {

            // No version known yet: try 2.0 first, and on success record it so later calls skip
            // probing.
            ASAPSigner asapSignerEnc = getSigner(VERSION_RSA_ENCRYPT);
            if (asapSignerEnc != null) {
                try {
                    // A DecryptException from 2.0 is swallowed so that 2.1 gets a chance;
                    // IncorrectKeyException still escapes at once.
                    boolean rst = asapSignerEnc.verify(msg, signature, clientCert);
                    if (rst) {
                        lastClientVersionRequest = VERSION_RSA_ENCRYPT;
                        return rst;
                    }
                } catch (DecryptException e) {
                    // 验签失败时尝试下一个版本
                }
            }
            ASAPSigner asapSignerSign = getSigner(VERSION_RSA_SHA1_SIGN);
            if (asapSignerSign != null) {
                // The 2.1 attempt is the last, so its exception or false result goes straight to
                // the caller; the version is recorded only on true.
                boolean rst = asapSignerSign.verify(msg, signature, clientCert);
                if (rst) {
                    lastClientVersionRequest = VERSION_RSA_SHA1_SIGN;
                }
                return rst;
            }
            // Neither fallback version is registered; the field stays empty, so the next call
            // probes again.
            return false;
        }
        return asapSigner.verify(msg, signature, clientCert);
    }


    /**
     * 使用上次请求客户端的安全版本计算MD5摘要
     * @param salt 盐
     * @param answer 答案
     * @return  md5摘要
     */
    @Override
    public byte[] md5(String salt, String answer) {
        ASAPSigner asapSigner = getFirstNeedSigner();
        if (asapSigner == null) {
            return new byte[0];
        }
        return asapSigner.md5(salt, answer);
    }

    /**
     * 使用上次请求客户端的安全版本校验MD5摘要
     * @param salt 盐
     * @param answer 答案
     * @param encodedMd5Digest md5摘要
     * @return 校验结果
     */
    @Override
    public boolean verifyMD5(String salt, String answer, String encodedMd5Digest) {

        // Same probing order as verify, but the MD5 checks return booleans and throw nothing
        // checked, so no catch is needed.
        ASAPSigner asapSigner = getSigner(lastClientVersionRequest);
        if (asapSigner == null) {

            ASAPSigner asapSignerEnc = getSigner(VERSION_RSA_ENCRYPT);
            if (asapSignerEnc != null) {

                    boolean rst = asapSignerEnc.verifyMD5(salt, answer, encodedMd5Digest);
                    if (rst) {
                        lastClientVersionRequest = VERSION_RSA_ENCRYPT;
                        return rst;
                    }
            }
            ASAPSigner asapSignerSign = getSigner(VERSION_RSA_SHA1_SIGN);
            if (asapSignerSign != null) {
                boolean rst = asapSignerSign.verifyMD5(salt, answer, encodedMd5Digest);
                if (rst) {
                    lastClientVersionRequest = VERSION_RSA_SHA1_SIGN;
                    return rst;
                }
            }
            // Both probes failed or are unregistered; lastClientVersionRequest stays empty and the
            // next call probes again.
            return false;
        }
        return asapSigner.verifyMD5(salt, answer, encodedMd5Digest);
    }

    /**
     * Returns a signer only for a non-empty version present in the map; the parameter shadows the
     * field, so callers pass the version explicitly.
     */
    private ASAPSigner getSigner(String lastClientVersionRequest) {
        if (!lastClientVersionRequest.isEmpty() && signers.containsKey(lastClientVersionRequest)) {
            return signers.get(lastClientVersionRequest);
        }
        return null;
    }

    /**
     * Picks the remembered version, then 2.0, then 2.1. For example, with only 2.1 registered and
     * no version set, every delegating call uses 2.1 without changing the field.
     */
    private ASAPSigner getFirstNeedSigner() {
        ASAPSigner asapSigner = getSigner(lastClientVersionRequest);
        if (asapSigner != null) {
            return asapSigner;
        }
        ASAPSigner asapSignerEnc = getSigner(VERSION_RSA_ENCRYPT);
        if (asapSignerEnc != null) {
            return asapSignerEnc;
        }
        ASAPSigner asapSignerSign = getSigner(VERSION_RSA_SHA1_SIGN);
        if (asapSignerSign != null) {
            return asapSignerSign;
        }
        return null;
    }

}
