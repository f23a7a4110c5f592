package de.talnevik.commons.crypt;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * indicates an error during cipher operations
 *
 */
@ThreadSafe
@Immutable
public class CryptoInvalidCipherTextException extends RuntimeException {
    /**
     * Fixed serial version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = -38853167256799386L;
    /**
     * Sets a message and the cause for this {@link RuntimeException}.
     *
     * @param message passes the message up to the {@link RuntimeException} constructor
     * @param cause   passes the cause up to the {@link RuntimeException} constructor
     */
    public CryptoInvalidCipherTextException(final String message, final Throwable cause) {
        // Unchecked, so callers of cipher operations need not declare it.
        super(message, cause);
    }
}
