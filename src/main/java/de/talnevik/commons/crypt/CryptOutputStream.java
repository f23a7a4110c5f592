package de.talnevik.commons.crypt;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * OutputStream that (transparently) encrypts what it writes to its underlying OutputStream.
 * This class will write the initial IV before writing the ciphered content.
 *
 */
public class CryptOutputStream extends FilterOutputStream {

    /**
     * Constructs a new CryptOutputStream
     *
     * @param crypt       the crypt instance (one init. call per cipher!)
     * @param wrappedOut     the underlying OutputStream which is encrypted (will write the IV)
     * @param password    the password for encryption
     * @throws IOException if we could not write the cipher IV to the underlying stream
     */
    public CryptOutputStream(@Nonnull final Crypt crypt,
                             @Nonnull final OutputStream wrappedOut,
                             @Nonnull final CharSequence password) throws IOException {
        // The cipher must exist before the IV can be written, so the filter target is set later.
        super(null); // null as we initialize in self.initCipher()

        byte[] pwdBytes = crypt.getHashedEncryptionKey(password);
        initCipher(crypt, wrappedOut, pwdBytes);
        // Clears the hashed key once the cipher holds it; the caller never sees these bytes.
        crypt.resetPasswordBytes(pwdBytes);
    }

    /**
     * Constructs a new CryptOutputStream
     *
     * @param crypt       the crypt instance (one init. call per cipher!)
     * @param wrappedOut     the underlying OutputStream which is encrypted (will write the IV)
     * @param pwdBytes password/ key for encryption
     * @throws IOException if we could not write the cipher IV to the underlying stream
     */
    public CryptOutputStream(@Nonnull final Crypt crypt,
                             @Nonnull final OutputStream wrappedOut,
                             @Nonnull final byte[] pwdBytes) throws IOException {
        super(null); // null as we initialize in self.initCipher()
        // pwdBytes stay owned by the caller and are not cleared here.
        initCipher(crypt, wrappedOut, pwdBytes);
    }

    private void initCipher(@Nonnull Crypt crypt,
                            @Nonnull OutputStream wrappedOut,
                            @Nonnull byte[] pwdBytes) throws IOException {
        Cipher cipher = crypt.getEncryptionCipher(pwdBytes);
        // The IV comes from the initialized cipher, not from the caller.
        byte[] iv = cipher.getIV();
        // Written raw ahead of the ciphertext so CryptInputStream can read it back first; writing
        // it through the cipher stream would encrypt it.
        wrappedOut.write(iv);
        // Close this stream to emit the final padded block; CipherOutputStream only finishes the
        // cipher on close.
        out = new CipherOutputStream(wrappedOut, cipher);
    }
}
