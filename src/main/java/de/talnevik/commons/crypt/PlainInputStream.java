package de.talnevik.commons.crypt;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * InputStream that (transparently) encrypts its underlying input.
 * The IV is delivered before the ciphered content.
 *
 */
public class PlainInputStream extends FilterInputStream {

    /**
     * Constructs a new PlainInputStream
     *
     * @param crypt      the crypt instance (one init. call per cipher!)
     * @param wrappedIn     underlying InputStream which is encrypted
     * @param password   the password for encryption
     */
    public PlainInputStream(@Nonnull final Crypt crypt,
                            @Nonnull final InputStream wrappedIn,
                            @Nonnull final CharSequence password) {
        // No target yet; initCipher builds the stream chain and assigns it.
        super(null);
        byte[] pwdBytes = crypt.getHashedEncryptionKey(password);
        initCipher(crypt, wrappedIn, pwdBytes);
        // The hashed key is cleared once the cipher holds it.
        crypt.resetPasswordBytes(pwdBytes);
    }

    /**
     * Constructs a new PlainInputStream
     *
     * @param crypt      the crypt instance (one init. call per cipher!)
     * @param wrappedIn  underlying InputStream which is ciphered
     * @param pwdBytes   the password bytes for encryption
     */
    public PlainInputStream(@Nonnull final Crypt crypt,
                            @Nonnull final InputStream wrappedIn,
                            @Nonnull final byte[] pwdBytes) {
        super(null);
        // pwdBytes stay owned by the caller and are not cleared here.
        initCipher(crypt, wrappedIn, pwdBytes);
    }

    private void initCipher(@Nonnull Crypt crypt,
                            @Nonnull InputStream wrappedIn,
                            @Nonnull byte[] pwdBytes) {
        Cipher cipher = crypt.getEncryptionCipher(pwdBytes);
        // Taking the IV from the cipher keeps it identical to the one the ciphertext depends on.
        byte[] iv = cipher.getIV();

        // The IV is delivered first and unencrypted, the same layout CryptOutputStream writes, so
        // CryptInputStream can decrypt the result.
        InputStream in = new ByteArrayInputStream(iv);
        in = new SequenceInputStream(in, new CipherInputStream(wrappedIn, cipher));

        // The local in shadows the field, so this.in is needed; until here any read would hit a
        // null stream.
        this.in = in;
    }
}
