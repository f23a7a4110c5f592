package de.talnevik.commons.crypt;

import javax.annotation.Nonnull;

/**
 * Supported AES Block Chain Modes
 *
 */
public enum BlockMode {
    /**
     * Supported AES Block Chain Modes
     */
    ELECTRONIC_CODE_BOOK_MODE("ECB"),
    CIPHER_BLOCK_CHAIN_MODE("CBC"),
    CIPHER_FEEDBACK_MODE("CFB"),
    OUTPUT_FEEDBACK_MODE("OFB");

    /**
     * Used when no block chain mode is given
     */
    public static final BlockMode DEFAULT_BLOCK_CHAIN_MODE = CIPHER_BLOCK_CHAIN_MODE;
    private final String shortcut;

    BlockMode(String shortcut) {
        this.shortcut = shortcut;
    }

    @Nonnull
    public String getShortcut(){
        return shortcut;
    }

    /**
     * Looks up a block chain mode via it's shortcut
     *
     * @param shortcut shortcut of the algorithm (ECB, CBC, CFB, OFB)
     * @return the matching block chain mode
     */
    @Nonnull
    public static BlockMode forShortcut(@Nonnull final String shortcut){
        for(final BlockMode blockMode:values()){
            // Case is ignored, so "cbc" finds CIPHER_BLOCK_CHAIN_MODE; the first match in
            // declaration order wins.
            if (blockMode.getShortcut().equalsIgnoreCase(shortcut)){
                return blockMode;
            }
        }
        // An unknown shortcut throws an unchecked exception instead of returning null, keeping the
        // @Nonnull promise.
        throw new CryptoInitializationProblem("Unsupported block mode " + shortcut);
    }
}
