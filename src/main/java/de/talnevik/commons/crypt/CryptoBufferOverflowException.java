package de.talnevik.commons.crypt;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * indicates an error during cipher operations
 *
 */
@ThreadSafe
@Immutable
public class CryptoBufferOverflowException extends RuntimeException {
    /**
     * Fixed serial version keeps serialized instances readable across builds; change it only when
     * the serialized form changes.
     */
    private static final long serialVersionUID = -603207409345527628L;
    /**
     * Sets a message and the cause for this {@link RuntimeException}.
     *
     * @param message passes the message up to the {@link RuntimeException} constructor
     * @param cause   passes the cause up to the {@link RuntimeException} constructor
     */
    public CryptoBufferOverflowException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
