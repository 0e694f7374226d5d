/*
 * Routes asset and token cryptography to KeyStoreEncrypter: the asset methods use the ASSETS_KEY
 * instance and the token methods use the TOKEN_KEY instance. Each method looks the instance up by
 * alias on every call, so this class holds no state of its own. Any open asset, write position or
 * saved hash lives in the encrypter, not here. Arguments and results pass through unchanged, and
 * every encrypter exception reaches the caller.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.sdk.common.rkl.KeyStoreEncrypter;

class KeyStoreCrypto {
    public static KeyStoreCrypto newInstance() {
        return new KeyStoreCrypto();
    }

    /**
     * All five arguments go to the ASSETS_KEY encrypter's decrypt as they are; this method adds no
     * checks on lengths or nulls.
     */
    public byte[] decryptAssets(byte[] input, byte[] iv, byte[] eto_pn, byte[] bt, Context context) throws Exception {
        KeyStoreEncrypter crypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY);
        return crypter.decrypt(input, iv, eto_pn, bt, context);
    }

    /**
     * writeAssets and closeAssets act on whatever the ASSETS_KEY encrypter holds, and this class
     * does not track whether openAssets was called first.
     */
    public void openAssets(String assetsName) throws Exception {
        KeyStoreEncrypter crypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY);
        crypter.open(assetsName);
    }

    public void closeAssets() throws Exception {
        KeyStoreEncrypter crypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY);
        crypter.close();
    }

    public long writeAssets(byte[] data) throws Exception {
        KeyStoreEncrypter crypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY);
        return crypter.write(data);
    }

    public byte[] readAssets(String assetsPath) throws Exception {
        KeyStoreEncrypter crypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY);
        return crypter.read(assetsPath);
    }

    /**
     * Wraps the TOKEN_KEY encrypter's DebugTokenLocker so callers see only lock and unlock.
     */
    public TokenLocker getTokenLocker() throws Exception {
        KeyStoreEncrypter crypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY);
        return new TokenLocker(crypter.getLocker());
    }

    /**
     * Token encrypt and decrypt use the single-argument encrypter calls, with no IV or context,
     * unlike asset decryption.
     */
    public byte[] decryptToken(byte[] input) throws Exception {
        KeyStoreEncrypter crypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY);
        return crypter.decrypt(input);
    }

    public byte[] encryptToken(byte[] input) throws Exception {
        KeyStoreEncrypter crypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY);
        return crypter.encrypt(input);
    }

    public void storeTokenHash(byte[] fingerPrint) throws Exception {
        KeyStoreEncrypter crypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY);
        crypter.saveTokenHash(fingerPrint);
    }
}
