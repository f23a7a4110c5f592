package de.talnevik.commons.crypt;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Exceptions during encryption/decryption initialization time
 *
 */
@ThreadSafe
@Immutable
public class CryptoInitializationProblem extends RuntimeException {
    /**
     * Keep this value fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 9011320620474216108L;

    /**
     * Sets a message.
     *
     * @param message passes the message up to the {@link RuntimeException} constructor
     */
    public CryptoInitializationProblem(@Nonnull final String message) {
        // BlockMode.forShortcut and Padding.forShortcut throw this for an unknown shortcut, so
        // callers need no throws clause.
        super(message);
    }

    /**
     * Sets a message and the cause for this {@link RuntimeException}.
     *
     * @param message passes the message up to the {@link RuntimeException} constructor
     * @param cause   passes the cause up to the {@link RuntimeException} constructor
     */
    public CryptoInitializationProblem(@Nonnull final String message, @Nonnull final Throwable cause) {
        super(message, cause);
    }
}
