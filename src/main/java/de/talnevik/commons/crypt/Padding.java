package de.talnevik.commons.crypt;

import javax.annotation.Nonnull;

/**
 * Supported AES paddings
 *
 */
public enum Padding {
    /**
     * Supported AES Padding Algorithms
     */
    PKCS5_PADDING("PKCS5Padding"),
    NO_PADDING("NoPadding");

    /**
     * Used when no padding algorithm is given
     */
    public static final Padding DEFAULT_PADDING_ALGORITHM = PKCS5_PADDING;

    private final String shortcut;

    Padding(String shortcut) {
        this.shortcut = shortcut;
    }

    @Nonnull
    public String getShortcut(){
        return shortcut;
    }

    /**
     * Looks up a padding algorithm via it's shortcut
     *
     * @param shortcut shortcut of the algorithm (Padding)
     * @return the matching padding algorithm
     */
    @Nonnull
    public static Padding forShortcut(@Nonnull final String shortcut){
        for(final Padding padding:values()){
            // Case is ignored, so "pkcs5padding" finds PKCS5_PADDING; the full name is expected,
            // not a short code.
            if (padding.getShortcut().equalsIgnoreCase(shortcut)){
                return padding;
            }
        }
        // Unknown names throw rather than return null, as in BlockMode.
        throw new CryptoInitializationProblem("Unsupported padding " + shortcut);
    }
}
