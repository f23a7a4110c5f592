package de.talnevik.commons.crypt;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * InputStream that (transparently) decrypts its underlying input
 *
 */
public class CryptInputStream extends FilterInputStream {

    /**
     * Constructs a new CryptInputStream
     *
     * @param crypt      the crypt instance (one init. call per cipher!)
     * @param wrappedIn     underlying InputStream which is decrypted
     * @param password   the password for decryption
     * @throws IOException if the underlying stream could not be read
     */
    public CryptInputStream(@Nonnull final Crypt crypt,
                            @Nonnull final InputStream wrappedIn,
                            @Nonnull final CharSequence password) throws IOException {
        // The IV must be read from wrappedIn before the cipher exists, so no filter target can be
        // passed yet.
        super(null); // null as we initialize in self.initCipher()

        byte[] pwdBytes = crypt.getHashedEncryptionKey(password);
        initCipher(crypt, wrappedIn, pwdBytes);
        // The hashed key is only needed to build the cipher, so it is cleared once initCipher
        // returns.
        crypt.resetPasswordBytes(pwdBytes);
    }

    /**
     * Constructs a new CryptInputStream
     *
     * @param crypt      the crypt instance (one init. call per cipher!)
     * @param wrappedIn     underlying InputStream which is decrypted
     * @param pwdBytes password mapping for decryption
     * @throws IOException if the underlying stream could not be read
     */
    public CryptInputStream(@Nonnull final Crypt crypt,
                            @Nonnull final InputStream wrappedIn,
                            @Nonnull final byte[] pwdBytes) throws IOException {
        super(null); // null as we initialize in self.initCipher()

        // pwdBytes stay owned by the caller and are not cleared here.
        initCipher(crypt, wrappedIn, pwdBytes);
    }

    private void initCipher(@Nonnull Crypt crypt,
                            @Nonnull InputStream wrappedIn,
                            @Nonnull byte[] pwdBytes) throws IOException {
        // Order matters: the IV is consumed from the head of wrappedIn, so the CipherInputStream
        // starts at the first ciphertext byte, matching what CryptOutputStream writes.
        byte[] iv = crypt.getIV(wrappedIn);

        Cipher cipher = crypt.getDecryptionCipher(pwdBytes, iv);
        in = new CipherInputStream(wrappedIn, cipher);
    }
}
