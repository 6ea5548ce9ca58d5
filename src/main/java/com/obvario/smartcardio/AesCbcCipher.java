package com.obvario.smartcardio;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides encryption/decryption functionality using AES in CBC mode without 
 * padding.
 */
class AesCbcCipher {
    /**
     * Decrypts.
     * 
     * @param key    the key.
     * @param in     the input buffer.
     * @param offset the offset value.
     * @param len    the length value.
     * @param out    the output buffer.
     * @param outOfs the offset value for the output buffer.
     * @return the number of bytes stored in the output buffer.
     * @throws GeneralSecurityException if the cipher operation fails.
     */
    static int decrypt(byte[] key, byte[] in, int offset, int len, byte[] out,
        int outOfs) throws GeneralSecurityException {
        
        // The key must be a valid AES length of 16, 24 or 32 bytes, or init throws
        // InvalidKeyException.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        
        // With NoPadding, len must be a multiple of 16 or doFinal throws
        // IllegalBlockSizeException, and out needs len bytes free from outOfs.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Every call chains from the same 16-byte zero IV, so data encrypted here only decrypts
        // with that same IV.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[16]);
        
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        
        return cipher.doFinal(in, offset, len, out, outOfs);
    }
    
    /**
     * Encrypts.
     * 
     * @param key    the key.
     * @param in     the input buffer.
     * @param offset the offset value.
     * @param len    the length value.
     * @param out    the output buffer.
     * @param outOfs the offset value for the output buffer.
     * @return the number of bytes stored in the output buffer.
     * @throws GeneralSecurityException if the cipher operation fails.
     */
    static int encrypt(byte[] key, byte[] in, int offset, int len, byte[] out,
        int outOfs) throws GeneralSecurityException {
        
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        
        // Same rules as decrypt: len must be a multiple of 16, and out needs len bytes from
        // outOfs.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[16]);
        
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        
        return cipher.doFinal(in, offset, len, out, outOfs);
    }
    
    /**
     * Pads the input with zeros to a multiple of 16 bytes and encrypts it.
     * 
     * @param key    the key.
     * @param in     the input buffer.
     * @return the output, or null if the input is null or empty.
     * @throws GeneralSecurityException if the cipher operation fails.
     */
    static byte[] encryptPadded(byte[] key, byte[] in) throws GeneralSecurityException {
        byte[] out = null;
        int offset = 0;
        
        // Null or empty input returns null without touching the cipher.
        if  ((in != null) && (in.length != 0)) {
            /* Get the buffer length with pad. */
            int bufferLength = (16 * ((in.length + 15) / 16));
            
            /* Allocate buffers. */
            byte[] src = new byte[bufferLength];
            // New arrays are zero-filled, so src's tail is the pad. For example, 17 input bytes
            // give a 32-byte buffer with 15 zero bytes. A 16-byte input gets no extra block, so
            // trailing zeros in the data can't be told from padding.
            byte[] dst = new byte[bufferLength];
            
            /* Copy the input to source buffer. */
            System.arraycopy(in, offset, src, 0, in.length);
            
            /* Encrypt. */
            encrypt(key, src, 0, bufferLength, dst, 0);
            
            /* Get the output. */
            out = dst;
        }
        
        return out;
    }
}
