/*
 * Tests that each public way of using Crypt (streams, byte arrays, byte buffers, wrapping streams,
 * cipher choice, key derivation, size arithmetic, value semantics and damaged input) behaves as
 * the callers expect. Every test is independent, sharing only the constant plain text and password
 * and, for serialization, the serializeAndRead helper. The fixed sizes asserted here pin down
 * Crypt's length arithmetic, so a change to its output layout will show up first in the sizes,
 * byte buffer and cipher choice tests.
 */
package de.talnevik.commons.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of {@link Crypt}, through its public API.
 */
class CryptTest {

    /**
     * 30 bytes, which is not a multiple of the 16-byte AES block, so padded modes must add bytes
     * and unpadded modes must not.
     */
    private static final byte[] PLAIN = "attack at dawn, attack at dusk".getBytes(StandardCharsets.UTF_8);
    private static final String PASSWORD = "secret";

    /**
     * Encrypting from stream to stream must return the full cipher length and close both streams,
     * and decrypting must return the plain length.
     */
    @Test
    void streamsRoundTripWithCountsAndCloseBothStreams(@TempDir final Path dir) throws IOException {
        final Path plain = Files.write(dir.resolve("plain"), PLAIN);
        final Path cipher = dir.resolve("cipher");
        final Path back = dir.resolve("back");
        final InputStream input = Files.newInputStream(plain);
        final OutputStream output = Files.newOutputStream(cipher);
        // For these 30 bytes the maximum length is 48 (16 extra bytes plus 30 padded up to 32), so
        // the returned count shows the padded size is actually reached.
        assertEquals(Crypt.AES256.getMaximumCipherTextLength(PLAIN.length),
                Crypt.AES256.encrypt(input, output, PASSWORD));
        // Reading or writing a closed file stream throws IOException, which is how the test proves
        // encrypt closed both of them.
        assertThrows(IOException.class, input::read);
        assertThrows(IOException.class, () -> output.write(0));
        assertEquals(PLAIN.length,
                Crypt.AES256.decrypt(Files.newInputStream(cipher), Files.newOutputStream(back), PASSWORD));
        assertArrayEquals(PLAIN, Files.readAllBytes(back));
    }

    @Test
    void byteArraysRoundTripWithPasswordAndKey() {
        final byte[] cipherText = Crypt.AES256.encrypt(PLAIN, PASSWORD);
        assertEquals(Crypt.AES256.getMaximumCipherTextLength(PLAIN.length), cipherText.length);
        assertArrayEquals(PLAIN, Crypt.AES256.decrypt(cipherText, PASSWORD));
        final byte[] key = Crypt.AES256.getHashedEncryptionKey(PASSWORD);
        assertArrayEquals(PLAIN, Crypt.AES256.decrypt(cipherText, key));
        assertArrayEquals(PLAIN, Crypt.AES256.decrypt(Crypt.AES256.encrypt(PLAIN, key), PASSWORD));
    }

    @Test
    void byteBuffersRoundTripAndOverflow() {
        final ByteBuffer cipherText = ByteBuffer.allocate((int) Crypt.AES256.getMaximumCipherTextLength(PLAIN.length));
        final long cipherLength = Crypt.AES256.encrypt(ByteBuffer.wrap(PLAIN), cipherText, PASSWORD);
        assertEquals(cipherText.capacity(), cipherLength);
        // Encrypt leaves the position at the end of what it wrote; flipping makes those 48 bytes
        // readable from the start for decrypt.
        cipherText.flip();
        final ByteBuffer plain = ByteBuffer.allocate((int) cipherLength);
        final long plainLength = Crypt.AES256.decrypt(cipherText, plain, PASSWORD);
        assertEquals(PLAIN.length, plainLength);
        assertArrayEquals(PLAIN, Arrays.copyOf(plain.array(), (int) plainLength));
        // 20 bytes is less than the 48 required, so encrypt must report overflow instead of
        // writing part of the result.
        assertThrows(CryptoBufferOverflowException.class,
                () -> Crypt.AES256.encrypt(ByteBuffer.wrap(PLAIN), ByteBuffer.allocate(20), PASSWORD));
    }

    @Test
    void outputStreamEncryptsWhatIsWritten() throws IOException {
        final ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // The sink is read only after try-with-resources has closed the stream, so whatever the
        // stream holds back until close is part of the bytes decrypted.
        try (CryptOutputStream output = Crypt.AES256.getOutputStream(sink, PASSWORD)) {
            output.write(PLAIN);
        }
        assertArrayEquals(PLAIN, Crypt.AES256.decrypt(sink.toByteArray(), PASSWORD));
    }

    @Test
    void inputStreamDecryptsWhatIsRead() throws IOException {
        final byte[] cipherText = Crypt.AES256.encrypt(PLAIN, PASSWORD);
        try (CryptInputStream input = Crypt.AES256.getInputStream(new ByteArrayInputStream(cipherText), PASSWORD)) {
            assertArrayEquals(PLAIN, IOUtils.toByteArray(input));
        }
    }

    @Test
    void plainInputStreamEncryptsWhatIsRead() throws IOException {
        // Reading from this stream yields cipher text rather than plain text, so the result is
        // passed through decrypt before it is compared.
        try (PlainInputStream input = Crypt.AES256.getPlainInputStream(new ByteArrayInputStream(PLAIN), PASSWORD)) {
            assertArrayEquals(PLAIN, Crypt.AES256.decrypt(IOUtils.toByteArray(input), PASSWORD));
        }
    }

    @Test
    void choosingACipher() {
        for (final Crypt crypt : new Crypt[] {Crypt.AES128, Crypt.AES192, Crypt.AES256, Crypt.Blowfish128,
                Crypt.Blowfish192, Crypt.Blowfish256, Crypt.DES64, Crypt.DES192}) {
            assertArrayEquals(PLAIN, crypt.decrypt(crypt.encrypt(PLAIN, PASSWORD), PASSWORD), crypt.toString());
        }
        // Lower-case mode and padding names are accepted; the arguments are algorithm, key size,
        // block size, hash, mode and padding.
        final Crypt cfb = new Crypt("AES", 128, 128, "SHA-512", "cfb", "nopadding");
        final Crypt ofb = new Crypt("AES", 256, 128, BlockMode.OUTPUT_FEEDBACK_MODE, Padding.NO_PADDING);
        assertEquals("AES/CFB/NoPadding", cfb.getEncryptionMethod());
        assertEquals("AES/OFB/NoPadding", ofb.getEncryptionMethod());
        for (final Crypt crypt : new Crypt[] {cfb, ofb}) {
            final byte[] cipherText = crypt.encrypt(PLAIN, PASSWORD);
            // Unpadded modes add only 16 bytes to the text, 46 here, in contrast with the 48 of
            // the padded AES256.
            assertEquals(16 + PLAIN.length, cipherText.length);
            assertArrayEquals(PLAIN, crypt.decrypt(cipherText, PASSWORD));
        }
        // Shortcut lookup ignores case in both directions, and unknown names throw instead of
        // returning null.
        assertSame(BlockMode.CIPHER_BLOCK_CHAIN_MODE, BlockMode.forShortcut("Cbc"));
        assertSame(Padding.PKCS5_PADDING, Padding.forShortcut("PKCS5PADDING"));
        assertThrows(CryptoInitializationProblem.class, () -> BlockMode.forShortcut("XTS"));
        assertThrows(CryptoInitializationProblem.class, () -> Padding.forShortcut("PKCS7Padding"));
        // The constructor rejects these mode and padding pairs up front, before any encryption is
        // attempted.
        assertThrows(CryptoInitializationProblem.class, () -> new Crypt("AES", 128, 128, "CBC", "NoPadding"));
        assertThrows(CryptoInitializationProblem.class, () -> new Crypt("AES", 128, 128, "OFB", "PKCS5Padding"));
        assertThrows(CryptoInitializationProblem.class, () -> new Crypt("AES", 128, 128, "ECB", "NoPadding"));
    }

    @Test
    void keyDerivation() {
        // Derivation is deterministic, and AES128's 16-byte key equals the first 16 bytes of
        // AES256's 32-byte key for the same password.
        final byte[] key = Crypt.AES256.getHashedEncryptionKey(PASSWORD);
        assertArrayEquals(key, Crypt.AES256.getHashedEncryptionKey(PASSWORD));
        assertArrayEquals(Arrays.copyOf(key, 16), Crypt.AES128.getHashedEncryptionKey(PASSWORD));
        final CharBuffer password = CharBuffer.wrap(PASSWORD);
        // The same CharBuffer is used twice; an equal second result shows derivation does not
        // consume the buffer's remaining characters.
        assertArrayEquals(key, Crypt.AES256.getHashedEncryptionKey(password));
        assertArrayEquals(key, Crypt.AES256.getHashedEncryptionKey(password));
        // The 512-bit key size and the unknown hash fail at derivation, whereas the 64-bit AES
        // block size only fails once encryption starts.
        assertThrows(CryptoInitializationProblem.class,
                () -> new Crypt("AES", 512, 128).getHashedEncryptionKey(PASSWORD));
        assertThrows(CryptoInitializationProblem.class,
                () -> new Crypt("AES", 128, 128, "SHA-999").getHashedEncryptionKey(PASSWORD));
        assertThrows(CryptoInitializationProblem.class, () -> new Crypt("AES", 128, 64).encrypt(PLAIN, PASSWORD));
    }

    @Test
    void sizes() {
        // With no padding, 15 bytes become 31 (15 plus 16); with PKCS5 AES128 turns 15 bytes into
        // 32 and 16 bytes into 48, because a full block still gets a whole block of padding.
        final Crypt noPadding = new Crypt("AES", 128, 128, "CFB", "NoPadding");
        assertEquals(32, Crypt.AES128.getMaximumCipherTextLength(15));
        assertEquals(48, Crypt.AES128.getMaximumCipherTextLength(16));
        assertEquals(31, noPadding.getMaximumCipherTextLength(15));
        // Inverse arithmetic: 48 bytes give at most 32 bytes of plain text, and 5 bytes, less than
        // the 16 extra bytes, give 0.
        assertEquals(32, Crypt.AES128.getMaximumPlainTextLength(48));
        assertEquals(0, Crypt.AES128.getMaximumPlainTextLength(5));
    }

    @Test
    void cryptAsAValue() throws IOException, ClassNotFoundException {
        // Algorithm and hash names compare without regard to case, and the hash code agrees, so
        // set lookups find the constant.
        final Crypt lowerCase = new Crypt("aes", 256, 128, "sha-256");
        assertEquals(Crypt.AES256, lowerCase);
        assertEquals(Crypt.AES256.hashCode(), lowerCase.hashCode());
        assertTrue(Collections.singleton(Crypt.AES256).contains(lowerCase));
        assertNotEquals(Crypt.AES256, Crypt.AES192);
        // The hashing algorithm is part of equality, so two otherwise equal configurations with
        // different hashes differ.
        assertNotEquals(Crypt.AES256, new Crypt("AES", 256, 128, "SHA-512"));
        assertEquals("Crypt{encryptionAlgorithm='AES', passwordHashingAlgorithm='SHA-256', "
                + "blockMode=CIPHER_BLOCK_CHAIN_MODE, padding=PKCS5_PADDING, keySize=256, blockSize=128, "
                + "bufferSize=4096}", Crypt.AES256.toString());
        assertSame(Crypt.AES256, serializeAndRead(Crypt.AES256));
        final Crypt other = new Crypt("AES", 256, 128, "SHA-512");
        final Object copy = serializeAndRead(other);
        assertNotSame(other, copy);
        assertEquals(other, copy);
    }

    @Test
    void badCipherText() {
        final byte[] cipherText = Crypt.AES256.encrypt(PLAIN, PASSWORD);
        // Five bytes cannot hold even the 16 extra bytes, and one byte added to a 48-byte text is
        // no longer a multiple of the block size.
        final byte[] tooShort = Arrays.copyOf(cipherText, 5);
        final byte[] offBlock = Arrays.copyOf(cipherText, cipherText.length + 1);
        for (final byte[] bad : new byte[][] {tooShort, offBlock}) {
            assertThrows(CryptoInvalidCipherTextException.class, () -> Crypt.AES256.decrypt(bad, PASSWORD));
            // Only a generic Exception is required from the stream form, so its exact failure type
            // is not fixed.
            assertThrows(Exception.class, () -> Crypt.AES256.decrypt(new ByteArrayInputStream(bad),
                    new ByteArrayOutputStream(), PASSWORD));
        }
        // A wrong key fails the padding check only most of the time; it never gives the plain text back.
        try {
            assertFalse(Arrays.equals(PLAIN, Crypt.AES256.decrypt(cipherText, "wrong")));
        } catch (final CryptoInvalidCipherTextException expected) {
            // the usual outcome
        }
        // Decryption may write some output before the padding check fails, so whatever reached the
        // stream is compared as well and must still differ from the plain text.
        final ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try {
            Crypt.AES256.decrypt(new ByteArrayInputStream(cipherText), plain, "wrong");
        } catch (final IOException expected) {
            // the usual outcome
        }
        assertFalse(Arrays.equals(PLAIN, plain.toByteArray()));
    }

    /**
     * Writes the object to memory and reads it straight back through Java serialization.
     */
    private static Object serializeAndRead(final Crypt crypt) throws IOException, ClassNotFoundException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            output.writeObject(crypt);
        }
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return input.readObject();
        }
    }
}
