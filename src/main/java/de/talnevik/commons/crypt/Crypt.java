/*
 * Encrypts and decrypts data with a key derived from a password, for three kinds of input:
 * streams, byte arrays and ByteBuffers. Each public encrypt or decrypt overload takes one of two
 * paths. One path hashes a CharSequence password into a key with getHashedEncryptionKey and zeroes
 * that key afterwards. The other takes ready key bytes. Both then call the private internalEncrypt
 * or internalDecrypt for that kind of input. Encryption lets the Cipher produce the initialization
 * vector and writes it in front of the cipher text, while decryption first reads exactly one block
 * of IV and builds its Cipher from it. Instances hold only final configuration and create a new
 * Cipher per call, and deserialization maps a matching configuration back to its public constant.
 */
package de.talnevik.commons.crypt;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.WillClose;
import javax.annotation.WillNotClose;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

/**
 *	Password based symmetric encryption with a configurable algorithm, block mode and padding.
 *	The initialization vector is written in front of the cipher text.
 */
@ThreadSafe
@Immutable
public class Crypt implements Serializable {

	private static final long serialVersionUID = 2372422428972070135L;

	/**
	 * Encrypt AES 256 bit
	 */
	public static final Crypt AES256 = new Crypt("AES", 256, 128);
	/**
	 * Encrypt AES 192 bit
	 */
	public static final Crypt AES192 = new Crypt("AES", 192, 128);
	/**
	 * Encrypt AES 128 bit
	 */
	public static final Crypt AES128 = new Crypt("AES", 128, 128);

	/**
	 * Encrypt Blowfish 256 bit
	 */
	public static final Crypt Blowfish256 = new Crypt("Blowfish", 256, 64);
	/**
	 * Encrypt Blowfish 192 bit
	 */
	public static final Crypt Blowfish192 = new Crypt("Blowfish", 192, 64);
	/**
	 * Encrypt Blowfish 128 bit
	 */
	public static final Crypt Blowfish128 = new Crypt("Blowfish", 128, 64);

	/**
	 * Encrypt DES 64 bit
	 */
	public static final Crypt DES64 = new Crypt("DES", 64, 64);
	/**
	 * Encrypt DES 192 bit
	 */
	public static final Crypt DES192 = new Crypt("DESede", 192, 64);

	/**
	 * Default hashing algorithm for deriving the key from a password
	 */
	public static final String DEFAULT_PASSWORD_HASHING_ALGORITHM = "SHA-256";


	// default block mode and padding
	public static final String DEFAULT_BLOCK_CHAIN_MODE = BlockMode.DEFAULT_BLOCK_CHAIN_MODE.getShortcut();
	public static final String DEFAULT_PADDING_ALGORITHM = Padding.DEFAULT_PADDING_ALGORITHM.getShortcut();

	/**
	 * Default size of the copy buffer for the stream methods; each stream call allocates a fresh
	 * array of bufferSize bytes.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4 * 1024;

	/**
	 * Used twice: as the first part of the transformation string for Cipher.getInstance, and as
	 * the algorithm name of the SecretKeySpec.
	 */
	@Nonnull
	private final String encryptionAlgorithm;
	@Nonnull
	private final String passwordHashingAlgorithm;
	@Nonnull
	private final BlockMode blockMode;
	@Nonnull
	private final Padding padding;
	/**
	 * Key length in bytes, from integer division of the bit count; 256 bits gives 32 bytes. It is
	 * also the exact length getHashedEncryptionKey returns.
	 */
	private final int keySizeInBytes;
	/**
	 * Block size in bytes, which is also the IV length read and written in front of every cipher
	 * text; initCipher requires the Cipher to report the same value.
	 */
	private final int blockSizeInBytes;
	private final int bufferSize;

	/**
	 * Creates an encryption method
	 *
	 * @param encryptionAlgorithm encryption algorithm
	 * @param keySize size of encryption key in bits
	 * @param blockSize block size in bits
	 */
	public Crypt(@Nonnull final String encryptionAlgorithm, final int keySize, final int blockSize) {
		this(encryptionAlgorithm, keySize, blockSize, DEFAULT_PASSWORD_HASHING_ALGORITHM);
	}

	/**
	 * Creates an encryption method
	 *
	 * @param encryptionAlgorithm encryption algorithm
	 * @param keySize size of encryption key in bits
	 * @param blockSize block size in bits
	 * @param passwordHashingAlgorithm password hashing algorithm
	 */
	public Crypt(@Nonnull final String encryptionAlgorithm, final int keySize, final int blockSize,
			@Nonnull final String passwordHashingAlgorithm) {
		// Falls back to the enum defaults for block mode and padding.
		this(encryptionAlgorithm, keySize, blockSize, passwordHashingAlgorithm, BlockMode.DEFAULT_BLOCK_CHAIN_MODE,
				Padding.DEFAULT_PADDING_ALGORITHM);
	}

	/**
	 * Creates an encryption method
	 *
	 * @param encryptionAlgorithm encryption algorithm
	 * @param keySize size of encryption key in bits
	 * @param blockSize block size in bits
	 * @param blockChainMode block chain mode (see {@link BlockMode})
	 * @param padding padding algorithm (see {@link Padding})
	 */
	public Crypt(@Nonnull final String encryptionAlgorithm, final int keySize, final int blockSize,
			@Nonnull final String blockChainMode, @Nonnull final String padding) {
		// Block mode and padding come in as shortcut strings and are mapped to enum values by
		// forShortcut before the main constructor checks the combination.
		this(encryptionAlgorithm, keySize, blockSize, DEFAULT_PASSWORD_HASHING_ALGORITHM,
				BlockMode.forShortcut(blockChainMode), Padding.forShortcut(padding), DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates an encryption method
	 *
	 * @param encryptionAlgorithm encryption algorithm
	 * @param keySize size of encryption key in bits
	 * @param blockSize block size in bits
	 * @param blockMode block chain mode (see {@link BlockMode})
	 * @param padding padding algorithm (see {@link Padding})
	 */
	public Crypt(@Nonnull final String encryptionAlgorithm, final int keySize, final int blockSize,
			@Nonnull final BlockMode blockMode, @Nonnull final Padding padding) {
		this(encryptionAlgorithm, keySize, blockSize, DEFAULT_PASSWORD_HASHING_ALGORITHM, blockMode, padding,
				DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates an encryption method
	 *
	 * @param encryptionAlgorithm encryption algorithm
	 * @param keySize size of encryption key in bits
	 * @param blockSize block size in bits
	 * @param passwordHashingAlgorithm password hashing algorithm
	 * @param blockChainMode block chain mode (see {@link BlockMode})
	 * @param padding padding algorithm (see {@link Padding})
	 */
	public Crypt(@Nonnull final String encryptionAlgorithm, final int keySize, final int blockSize,
			@Nonnull final String passwordHashingAlgorithm, @Nonnull final String blockChainMode, @Nonnull final String padding) {
		this(encryptionAlgorithm, keySize, blockSize, passwordHashingAlgorithm, BlockMode.forShortcut(blockChainMode),
				Padding.forShortcut(padding), DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates an encryption method
	 *
	 * @param encryptionAlgorithm encryption algorithm
	 * @param keySize size of encryption key in bits
	 * @param blockSize block size in bits
	 * @param passwordHashingAlgorithm password hashing algorithm
	 * @param blockMode block chain mode (see {@link BlockMode})
	 * @param padding padding algorithm (see {@link Padding})
	 */
	public Crypt(@Nonnull final String encryptionAlgorithm, final int keySize, final int blockSize,
			@Nonnull final String passwordHashingAlgorithm, @Nonnull final BlockMode blockMode,
			@Nonnull final Padding padding) {
		this(encryptionAlgorithm, keySize, blockSize, passwordHashingAlgorithm, blockMode, padding,
				DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates an encryption method
	 *
	 * @param encryptionAlgorithm encryption algorithm
	 * @param keySize size of encryption key in bits
	 * @param blockSize block size in bits
	 * @param passwordHashingAlgorithm password hashing algorithm
	 * @param blockMode block chain mode (see {@link BlockMode})
	 * @param padding padding algorithm (see {@link Padding})
	 * @param bufferSize buffer size to use for stream copy
	 */
	public Crypt(@Nonnull final String encryptionAlgorithm, final int keySize, final int blockSize,
			@Nonnull final String passwordHashingAlgorithm, @Nonnull final String blockMode,
			@Nonnull final String padding, final int bufferSize) {
		this(encryptionAlgorithm, keySize, blockSize, passwordHashingAlgorithm, BlockMode.forShortcut(blockMode),
				Padding.forShortcut(padding), bufferSize);
	}

	/**
	 * Creates an encryption method
	 *
	 * @param encryptionAlgorithm encryption algorithm
	 * @param keySize size of encryption key in bits
	 * @param blockSize block size in bits
	 * @param passwordHashingAlgorithm password hashing algorithm
	 * @param blockMode block chain mode (see {@link BlockMode})
	 * @param padding padding algorithm (see {@link Padding})
	 * @param bufferSize buffer size to use for stream copy
	 */
	public Crypt(@Nonnull final String encryptionAlgorithm, final int keySize, final int blockSize,
			@Nonnull final String passwordHashingAlgorithm, @Nonnull final BlockMode blockMode,
			@Nonnull final Padding padding, final int bufferSize) {
		// These checks are Java asserts, so they run only when the JVM has assertions enabled; the
		// block mode and padding checks below run in every case.
		assert encryptionAlgorithm != null : "encryptionAlgorithm must be not null";
		assert keySize > 0 : "keySize must be greater than null";
		assert blockSize > 0 : "blockSize must be greater than null";
		assert passwordHashingAlgorithm != null : "passwordHashingAlgorithm must be not null";
		assert blockMode != null : "blockMode must be not null";
		assert padding != null : "padding must be not null";
		assert bufferSize > 0 : "bufferSize must be greater than null";
		// Only three modes are accepted. CBC requires PKCS5 padding, while CFB and OFB, which do
		// not need whole blocks, require no padding. Any other mode is rejected here, so
		// getMaximumCipherTextLength only ever sees these pairings.
		if (blockMode == BlockMode.CIPHER_BLOCK_CHAIN_MODE) {
			if (padding != Padding.PKCS5_PADDING)
				throw new CryptoInitializationProblem("Block mode CBC is only supported in combination with PKCS5 padding");
		} else if (blockMode == BlockMode.CIPHER_FEEDBACK_MODE || blockMode == BlockMode.OUTPUT_FEEDBACK_MODE) {
			if (padding != Padding.NO_PADDING)
				throw new CryptoInitializationProblem("Block modes CFB and OFB are only supported in combination with no padding");
		} else
			throw new CryptoInitializationProblem("Unsupported block mode " + blockMode);
		this.encryptionAlgorithm = encryptionAlgorithm;
		// Integer division drops leftover bits: 56 gives 7 bytes, and 100 gives 12 bytes, after
		// which getKeySize reports 96.
		this.keySizeInBytes = keySize / 8;
		this.blockSizeInBytes = blockSize / 8;
		this.passwordHashingAlgorithm = passwordHashingAlgorithm;
		this.blockMode = blockMode;
		this.padding = padding;
		this.bufferSize = bufferSize;
	}

	/**
	 * Recomputed from the byte count, so this is the bit size rounded down to a multiple of 8.
	 */
	public int getKeySize() {
		return keySizeInBytes * 8;
	}

	public int getBlockSize() {
		return blockSizeInBytes * 8;
	}

	@Nonnull
	public String getEncryptionMethod() {
		// Builds a JCE transformation string of the form algorithm/mode/padding from the two enum
		// shortcuts.
		return this.encryptionAlgorithm + "/" + blockMode.getShortcut() + "/" + padding.getShortcut();
	}

	public long encrypt(@Nonnull @WillClose final InputStream input, @Nonnull @WillClose final OutputStream output,
			@Nonnull final CharSequence password) throws IOException {
		assert password != null : "password must be not null";
		final byte[] passwordBytes;
		// If hashing fails, both streams are closed here, because internalEncrypt, which would
		// otherwise close them, is never reached.
		try {
			passwordBytes = getHashedEncryptionKey(password);
		} catch (RuntimeException e) {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
			throw e;
		}
		try {
			return internalEncrypt(passwordBytes, input, output);
		}
		finally {
			// The derived key is zeroed whether encryption succeeds or throws.
			resetPasswordBytes(passwordBytes);
		}
	}

	/**
	 * The given bytes are used directly as the key, without hashing and without being zeroed, so
	 * their length must suit the algorithm and the caller keeps ownership.
	 */
	public long encrypt(@Nonnull @WillClose final InputStream input, @Nonnull @WillClose final OutputStream output,
			@Nonnull final byte[] passwordBytes) throws IOException {
		assert input != null : "input must be not null";
		assert output != null : "output must be not null";
		assert passwordBytes != null : "passwordBytes must be not null";
		return internalEncrypt(passwordBytes, input, output);
	}

	@Nonnull
	public byte[] encrypt(@Nonnull final byte[] input, @Nonnull final CharSequence password) {
		assert password != null : "password must be not null";
		final byte[] passwordBytes = getHashedEncryptionKey(password);
		try {
			return encrypt(input, passwordBytes);
		}
		finally {
			resetPasswordBytes(passwordBytes);
		}
	}

	@Nonnull
	public byte[] encrypt(@Nonnull final byte[] input, @Nonnull final byte[] passwordBytes) {
		assert input != null : "input must be not null";
		assert passwordBytes != null : "passwordBytes must be not null";
		// The output is sized by getMaximumCipherTextLength, which for the accepted mode and
		// padding pairs is the exact IV plus cipher text length; for example, AES with PKCS5 and
		// 20 input bytes gives 48.
		final byte[] output = new byte[(int) getMaximumCipherTextLength(input.length)];
		int outputSize = internalEncrypt(passwordBytes, input, 0, input.length, output, 0);
		assert outputSize == output.length : "must not happen for standard algorithms";
		return output;
	}

	public long encrypt(@Nonnull final ByteBuffer input, @Nonnull final ByteBuffer output,
			@Nonnull final CharSequence password) {
		assert password != null : "password must be not null";
		final byte[] passwordBytes = getHashedEncryptionKey(password);
		try {
			return encrypt(input, output, passwordBytes);
		}
		finally {
			resetPasswordBytes(passwordBytes);
		}
	}

	public long encrypt(@Nonnull final ByteBuffer input, @Nonnull final ByteBuffer output,
			@Nonnull final byte[] passwordBytes) {
		assert input != null : "input must be not null";
		assert output != null : "output must be not null";
		assert passwordBytes != null : "passwordBytes must be not null";
		return internalEncrypt(passwordBytes, input, output);
	}

	public long decrypt(@Nonnull @WillClose final InputStream input, @Nonnull @WillClose final OutputStream output,
			@Nonnull final CharSequence password) throws IOException {
		assert password != null : "password must be not null";
		final byte[] passwordBytes;
		try {
			passwordBytes = getHashedEncryptionKey(password);
		} catch (RuntimeException e) {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
			throw e;
		}
		try {
			return internalDecrypt(passwordBytes, input, output);
		}
		finally {
			resetPasswordBytes(passwordBytes);
		}
	}

	public long decrypt(@Nonnull @WillClose final InputStream input, @Nonnull @WillClose final OutputStream output,
			@Nonnull final byte[] passwordBytes) throws IOException {
		assert input != null : "input must be not null";
		assert output != null : "output must be not null";
		assert passwordBytes != null : "passwordBytes must be not null";
		return internalDecrypt(passwordBytes, input, output);
	}

	@Nonnull
	public byte[] decrypt(@Nonnull final byte[] input, @Nonnull final CharSequence password) {
		assert password != null : "password must be not null";
		final byte[] passwordBytes = getHashedEncryptionKey(password);
		try {
			return decrypt(input, passwordBytes);
		}
		finally {
			resetPasswordBytes(passwordBytes);
		}
	}

	@Nonnull
	public byte[] decrypt(@Nonnull final byte[] input, @Nonnull final byte[] passwordBytes) {
		assert input != null : "input must be not null";
		assert passwordBytes != null : "passwordBytes must be not null";
		// Allocates the upper bound (cipher length minus one IV block) and trims afterwards,
		// because the padding length is only known after decryption; for example, 48 AES bytes
		// gives a 32-byte buffer, and if 20 bytes come out they are copied into a 20-byte array.
		final byte[] output = new byte[(int) getMaximumPlainTextLength(input.length)];
		final int outputSize = internalDecrypt(passwordBytes, input, 0, input.length, output, 0);
		if (outputSize < output.length) {
			byte[] result = new byte[outputSize];
			System.arraycopy(output, 0, result, 0, outputSize);
			return result;
		}
		return output;
	}

	public long decrypt(@Nonnull final ByteBuffer input, @Nonnull final ByteBuffer output,
			@Nonnull final CharSequence password) {
		assert password != null : "password must be not null";
		final byte[] passwordBytes = getHashedEncryptionKey(password);
		try {
			return decrypt(input, output, passwordBytes);
		}
		finally {
			resetPasswordBytes(passwordBytes);
		}
	}

	public long decrypt(@Nonnull final ByteBuffer input, @Nonnull final ByteBuffer output,
			@Nonnull final byte[] passwordBytes) {
		assert input != null : "input must be not null";
		assert output != null : "output must be not null";
		assert passwordBytes != null : "passwordBytes must be not null";
		return internalDecrypt(passwordBytes, input, output);
	}

	/**
	 * The stream factories hand this configuration and the password or key to wrapper streams; no
	 * data is read or written in these methods.
	 */
	public CryptInputStream getInputStream(@Nonnull final InputStream input, @Nonnull final CharSequence password) throws IOException {
		return new CryptInputStream(this, input, password);
	}

	public CryptInputStream getInputStream(@Nonnull final InputStream input, @Nonnull final byte[] passwordBytes) throws IOException {
		return new CryptInputStream(this, input, passwordBytes);
	}

	public PlainInputStream getPlainInputStream(@Nonnull final InputStream input, @Nonnull final CharSequence password) {
		return new PlainInputStream(this, input, password);
	}

	public PlainInputStream getPlainInputStream(@Nonnull final InputStream input, @Nonnull final byte[] passwordBytes) {
		return new PlainInputStream(this, input, passwordBytes);
	}

	public CryptOutputStream getOutputStream(@Nonnull final OutputStream output, @Nonnull final CharSequence password) throws IOException {
		return new CryptOutputStream(this, output, password);
	}

	public CryptOutputStream getOutputStream(@Nonnull final OutputStream output, @Nonnull final byte[] passwordBytes) throws IOException {
		return new CryptOutputStream(this, output, passwordBytes);
	}

	/**
	 * The result includes one IV block. Without padding, the cipher text is as long as the plain
	 * text, so 20 bytes with a 16-byte block gives 36. With padding, the plain text is rounded up
	 * to the next full block, and a whole padding block is added when it is already aligned: 20
	 * gives 20+32-4=48, and 32 gives 32+32-0=64.
	 */
	public long getMaximumCipherTextLength(final long plainTextLength) {
		if (padding == Padding.NO_PADDING)
			return plainTextLength + blockSizeInBytes;
		return plainTextLength + 2 * blockSizeInBytes - plainTextLength % blockSizeInBytes;
	}

	public long getMaximumPlainTextLength(final long cipherTextLength) {
		// Subtracts the IV block. Clamping at zero means an input shorter than one block gives an
		// empty buffer instead of a negative array size, and getIV then reports that input as too
		// short.
		return Math.max(cipherTextLength - blockSizeInBytes, 0);
	}

	private long internalEncrypt(@Nonnull final byte[] passwordBytes, @Nonnull @WillClose final InputStream input,
			@Nonnull @WillClose final OutputStream output) throws IOException {
		final Cipher cipher;
		final byte[] iv;
		try {
			cipher = getEncryptionCipher(passwordBytes);
			iv = cipher.getIV();
		} catch (RuntimeException e) {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
			throw e;
		}
		// The counter sits below the cipher stream, so it counts the clear IV plus every cipher
		// text byte that reaches output, including the final padding block.
		CountingOutputStream countingOutputStream = new CountingOutputStream(output);
		CipherOutputStream cipherOutputStream = new CipherOutputStream(countingOutputStream, cipher);
		try {
			// The IV goes straight to the counting stream and bypasses the cipher, so it is stored
			// unencrypted, as decryption expects.
			countingOutputStream.write(iv);
			IOUtils.copyLarge(input, cipherOutputStream, new byte[bufferSize]);
		}
		finally {
			IOUtils.closeQuietly(input);
			// Closing the cipher stream finishes the cipher, writing any final padded block, and
			// closes the counting stream and output; the count read afterwards therefore includes
			// that block.
			IOUtils.closeQuietly(cipherOutputStream);
		}
		return countingOutputStream.getByteCount();
	}

	private int internalEncrypt(@Nonnull final byte[] passwordBytes, @Nonnull final byte[] input, final int inputOffset,
			final int inputLength, @Nonnull final byte[] output, final int outputOffset) {
		try {
			final Cipher cipher = getEncryptionCipher(passwordBytes);
			byte[] iv = cipher.getIV();
			// Layout in output is the IV at outputOffset followed by the cipher text; the return
			// value is the IV length plus the bytes doFinal stored.
			System.arraycopy(iv, 0, output, outputOffset, iv.length);
			return iv.length + cipher.doFinal(input, inputOffset, inputLength, output, outputOffset + iv.length);
		} catch (ShortBufferException e) {
			throw new CryptoBufferOverflowException("output buffer too small", e);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new CryptoInitializationProblem(getEncryptionMethod() + " encryption or padding not available on encrypt?", e);
		}
	}

	private long internalEncrypt(@Nonnull final byte[] passwordBytes, @Nonnull final ByteBuffer input,
			@Nonnull final ByteBuffer output) {
		try {
			final Cipher cipher = getEncryptionCipher(passwordBytes);
			byte[] iv = cipher.getIV();
			// Putting the IV advances output's position, so doFinal writes the cipher text right
			// after it while consuming input from its position to its limit.
			output.put(iv);
			return iv.length + cipher.doFinal(input, output);
		} catch (ShortBufferException e) {
			throw new CryptoBufferOverflowException("output buffer too small", e);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new CryptoInitializationProblem(getEncryptionMethod() + " encryption or padding not available on encrypt?", e);
		}
	}

	private long internalDecrypt(@Nonnull final byte[] passwordBytes, @Nonnull @WillClose final InputStream input,
			@Nonnull @WillClose final OutputStream output) throws IOException {
		final Cipher cipher;
		try {
			// The IV is taken off the stream before the CipherInputStream wraps it, so the cipher
			// only ever sees cipher text; a stream that ends early fails here, and both streams
			// are closed.
			final byte[] iv = getIV(input);
			cipher = getDecryptionCipher(passwordBytes, iv);
		} catch (RuntimeException | IOException e) {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
			throw e;
		}
		CipherInputStream cipherInputStream = new CipherInputStream(input, cipher);
		CountingOutputStream countingOutputStream = new CountingOutputStream(output);
		try {
			IOUtils.copyLarge(cipherInputStream, countingOutputStream, new byte[bufferSize]);
		}
		finally {
			IOUtils.closeQuietly(cipherInputStream);
			IOUtils.closeQuietly(countingOutputStream);
		}
		// Counts only the plain text written, unlike the stream encrypt, whose count includes the
		// IV.
		return countingOutputStream.getByteCount();
	}

	private int internalDecrypt(@Nonnull final byte[] passwordBytes, @Nonnull final byte[] input, final int inputOffset,
			final int inputLength, @Nonnull final byte[] output, final int outputOffset) {
		try {
			final byte[] iv = getIV(input, inputOffset);
			final Cipher cipher = getDecryptionCipher(passwordBytes, iv);
			// Skips the IV block in the input, so only inputLength minus one block is decrypted,
			// and the output starts at outputOffset.
			return cipher.doFinal(input, inputOffset + iv.length, inputLength - iv.length, output, outputOffset);
		} catch (ShortBufferException e) {
			throw new CryptoBufferOverflowException("output buffer too small", e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoInvalidCipherTextException("input must be a multiple of the block size", e);
		} catch (BadPaddingException e) {
			throw new CryptoInvalidCipherTextException("invalid padding", e);
		}
	}

	private long internalDecrypt(@Nonnull final byte[] passwordBytes, @Nonnull final ByteBuffer input,
			@Nonnull final ByteBuffer output) {
		try {
			// getIV advances input's position by one block, and doFinal then decrypts the rest up
			// to the limit.
			final byte[] iv = getIV(input);
			final Cipher cipher = getDecryptionCipher(passwordBytes, iv);
			return cipher.doFinal(input, output);
		} catch (ShortBufferException e) {
			throw new CryptoBufferOverflowException("output buffer too small", e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoInvalidCipherTextException("input must be a multiple of the block size", e);
		} catch (BadPaddingException e) {
			throw new CryptoInvalidCipherTextException("invalid padding", e);
		}
	}


	@Nonnull
	Cipher getEncryptionCipher(@Nonnull final byte[] passwordBytes) {
		final Cipher cipher = getCipher();
		// No IV is passed for encryption, so the Cipher generates its own parameters during init;
		// callers read the result back with getIV.
		initCipher(cipher, passwordBytes, Cipher.ENCRYPT_MODE, null);
		return cipher;
	}

	@Nonnull
	Cipher getDecryptionCipher(@Nonnull final byte[] passwordBytes, @Nonnull final byte[] iv) {
		final Cipher cipher = getCipher();
		initCipher(cipher, passwordBytes, Cipher.DECRYPT_MODE, iv);
		return cipher;
	}

	/**
	 * Reads exactly one block with readFully and leaves the stream open and positioned at the
	 * first cipher text byte; a short stream becomes CryptoInvalidCipherTextException instead of
	 * EOFException.
	 */
	byte[] getIV(@Nonnull @WillNotClose final InputStream input) throws IOException {
		try {
			byte[] iv = new byte[blockSizeInBytes];
			IOUtils.readFully(input, iv);
			return iv;
		} catch (EOFException e) {
			throw new CryptoInvalidCipherTextException("not enough bytes for initialization vector", e);
		}
	}

	private byte[] getIV(@Nonnull final ByteBuffer input) {
		try {
			byte[] iv = new byte[blockSizeInBytes];
			input.get(iv);
			return iv;
		} catch (BufferUnderflowException e) {
			throw new CryptoInvalidCipherTextException("not enough bytes for initialization vector", e);
		}
	}

	private byte[] getIV(@Nonnull final byte[] input, final int offset) {
		try {
			byte[] iv = new byte[blockSizeInBytes];
			// With fewer than one block of bytes after offset, arraycopy throws an
			// IndexOutOfBoundsException subtype, which the catch below converts.
			System.arraycopy(input, offset, iv, 0, blockSizeInBytes);
			return iv;
		} catch (IndexOutOfBoundsException e) {
			throw new CryptoInvalidCipherTextException("not enough bytes for initialization vector", e);
		}
	}

	@Nonnull
	private Cipher getCipher() {
		try {
			// A new Cipher is created for every call because Cipher objects carry state between
			// init and doFinal.
			return Cipher.getInstance(getEncryptionMethod());
		} catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
			throw new CryptoInitializationProblem(getEncryptionMethod() + " encryption or padding not available", e);
		}
	}

	private void initCipher(@Nonnull final Cipher cipher, @Nonnull final byte[] passwordBytes, final int mode,
			@CheckForNull final byte[] iv) {
		try {
			final SecretKeySpec keySpec = new SecretKeySpec(passwordBytes, encryptionAlgorithm);
			if (iv != null)
				cipher.init(mode, keySpec, new IvParameterSpec(iv));
			else
				cipher.init(mode, keySpec);
			// This catches a configured block size that does not match the algorithm; for example,
			// AES configured with 64 bits expects 8 bytes, but the Cipher reports 16, so the call
			// throws.
			if (cipher.getBlockSize() != blockSizeInBytes) {
				throw new CryptoInitializationProblem(getEncryptionMethod() + " calculated block size " + cipher.getBlockSize() +
						" does not match expected blocksize " + blockSizeInBytes);
			}
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoInitializationProblem(getEncryptionMethod() + " initialization vector not allowed?", e);
		} catch (InvalidKeyException e) {
			// An InvalidKeyException here usually means the provider rejects the key length, for
			// example a key longer than the installed policy allows.
			throw new CryptoInitializationProblem(getEncryptionMethod() + " invalid key size, you probably need to replace " +
					"the security policies in $JAVA_HOME/jre/lib/security, " +
					"see here http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html" , e);
		}
	}

	@Nonnull
	public byte[] getHashedEncryptionKey(@Nonnull final CharSequence password) {
		try {
			final MessageDigest md = MessageDigest.getInstance(passwordHashingAlgorithm);
			// The CharBuffer is duplicated so that encoding consumes the copy's position, not the
			// caller's. Other sequences go through toString, and both are encoded as UTF-8.
			if (password instanceof CharBuffer)
                md.update(StandardCharsets.UTF_8.encode(((CharBuffer)password).duplicate()));
			else
			    md.update(StandardCharsets.UTF_8.encode(password.toString()));
			byte[] digest = md.digest();
			md.reset();
			// The digest is returned as is when its length matches the key, otherwise a prefix is
			// cut from it. SHA-256 yields 32 bytes, so AES256 uses the whole digest, AES128 the
			// first 16 bytes and DES64 the first 8. A 512-bit key with SHA-256 throws, because the
			// digest is too short.
			if (digest.length == keySizeInBytes)
				return digest;
			if (digest.length <= keySizeInBytes)
				throw new CryptoInitializationProblem("Hashing algorithm " + passwordHashingAlgorithm + " produces not enough " +
						"bytes for key, required " + (keySizeInBytes * 8) + " bits, provided only " + (digest.length * 8) + " bits");
			byte[] passwordBytes = new byte[keySizeInBytes];
			System.arraycopy(digest, 0, passwordBytes, 0, keySizeInBytes);
			// Only the copied prefix is returned, so the full digest is zeroed before it is
			// dropped.
			resetPasswordBytes(digest);
			return passwordBytes;
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoInitializationProblem("Hashing algorithm " + passwordHashingAlgorithm + " not available", e);
		}
	}

	/**
	 * Overwrites the array in place, so every holder of this array sees zeros afterwards.
	 */
	void resetPasswordBytes(@Nonnull final byte[] passwordBytes) {
		Arrays.fill(passwordBytes, (byte) 0);
	}

    @Override
    public String toString() {
        return "Crypt{" +
         "encryptionAlgorithm='" + encryptionAlgorithm + '\'' +
         ", passwordHashingAlgorithm='" + passwordHashingAlgorithm + '\'' +
         ", blockMode=" + blockMode +
         ", padding=" + padding +
         ", keySize=" + (keySizeInBytes * 8)  +
         ", blockSize=" + (blockSizeInBytes * 8) +
         ", bufferSize=" + bufferSize +
         '}';
    }

    @Override
    public boolean equals(@CheckForNull final Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
		final Crypt otherCrypt = (Crypt) other;
		// Algorithm names are compared without regard to case, so "aes" and "AES" configurations
		// are equal; the enums are compared by identity.
		return blockSizeInBytes == otherCrypt.blockSizeInBytes && bufferSize == otherCrypt.bufferSize &&
			keySizeInBytes == otherCrypt.keySizeInBytes && blockMode == otherCrypt.blockMode &&
			padding == otherCrypt.padding && encryptionAlgorithm.equalsIgnoreCase(otherCrypt.encryptionAlgorithm) &&
			passwordHashingAlgorithm.equalsIgnoreCase(otherCrypt.passwordHashingAlgorithm);
    }

    @Override
    public int hashCode() {
		// Lowercasing with Locale.ROOT keeps hashCode consistent with the case-insensitive equals,
		// independent of the default locale.
		int result = encryptionAlgorithm.toLowerCase(Locale.ROOT).hashCode();
		result = 31 * result + passwordHashingAlgorithm.toLowerCase(Locale.ROOT).hashCode();
		result = 31 * result + blockMode.hashCode();
		result = 31 * result + padding.hashCode();
		result = 31 * result + keySizeInBytes;
		result = 31 * result + blockSizeInBytes;
		result = 31 * result + bufferSize;
        return result;
    }

	// returns the matching predefined constant instead of a new copy
	@Nonnull
	private Object readResolve() throws ObjectStreamException {
		// getFields returns the public fields, and each static one whose value equals this object
		// is returned in its place, so identity checks against constants such as AES256 still hold
		// after deserialization. The static String constants never match, because equals requires
		// the same class. If nothing matches, the deserialized instance is kept.
		Field[] fields = getClass().getFields();
		for (Field field : fields) {
			try {
				if (Modifier.isStatic(field.getModifiers()) && equals(field.get(null)))
					return field.get(null);
			} catch (IllegalAccessException e) {
				// Reflection failures surface as an ObjectStreamException subtype, as readResolve
				// must declare.
				throw new InvalidObjectException(e.getMessage());
			}
		}
		return this;
	}

	@Nonnull
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	@Nonnull
	public String getPasswordHashingAlgorithm() {
		return passwordHashingAlgorithm;
	}

	@Nonnull
	public BlockMode getBlockMode() {
		return blockMode;
	}

	@Nonnull
	public Padding getPadding() {
		return padding;
	}

	/**
	 * The size of the array that each stream call allocates for copying; it does not affect the
	 * cipher output.
	 */
	public int getBufferSize() {
		return bufferSize;
	}
}
