package com.torrovik.common;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.io.CipherInputStream;

import java.io.InputStream;

/**
 * Reads back the files written through BouncyCastle's CipherOutputStream with the same cipher.
 */
public class CipherInputStream3 extends CipherInputStream
{
    public CipherInputStream3(InputStream is, BufferedBlockCipher cipher)
    {
        super(is, cipher);
    }
}
