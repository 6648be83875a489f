/*
 * Supplies AES ciphers in CBC mode with PKCS5 padding, built from one key and initialisation
 * vector that are checked once at construction. Both getters create a new Cipher on each call, set
 * up for decryption or encryption with that same key and vector. Any setup failure from the JCA
 * reaches the caller as an IOException.
 */
package uk.co.braratra.playback.encryption;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.braratra.utils.SUArrayUtil;

public class SDAESCipherProvider implements SDCipherProvider
{
	//////////
	// Constants

	private static final int BLOCK_SIZE = 16;
	/**
	 * AES accepts keys of 16, 24 or 32 bytes, which are AES-128, AES-192 and AES-256.
	 */
	private static final int[] VALID_KEY_BYTE_LENGTHS = new int[] { 16, 24, 32 };
	public static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

	//////////
	// Fields

	private final byte[] mInitialisationVector;
	private final byte[] mKey;

	//////////
	// Construction

	public SDAESCipherProvider(@NonNull final byte[] key, @NonNull final byte[] initialisationVector)
	{
		// verify key length is valid
		assertValidKeyAndInitialisationVectorLength(key, initialisationVector);

		// assign fields
		mInitialisationVector = initialisationVector;
		// The arrays are stored as given, not copied, so the caller must not change them after
		// construction.
		mKey = key;
	}

	//////////
	// From SDCipherProvider

	@NonNull
	@Override
	public Cipher getDecryptionCipher() throws IOException
	{
		// create and initialise cipher
		try
		{
			// A new instance is made on each call because a Cipher keeps state between update and
			// doFinal calls, so two users sharing one would mix their data.
			final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(mInitialisationVector));

			return cipher;
		}
		catch(final InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException e)
		{
			// Wrapping the JCA's checked exceptions lets callers handle the single IOException
			// that the interface declares.
			throw new IOException(e);
		}
	}

	@NonNull
	@Override
	public Cipher getEncryptionCipher() throws IOException
	{
		// create and initialise cipher
		try
		{
			final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(mInitialisationVector));

			return cipher;
		}
		catch(final InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	///////////
	// Public Static Methods

	public static void assertValidKeyAndInitialisationVectorLength(@NonNull final byte[] key, @NonNull final byte[] initialisationVector)
	{
		if(!SUArrayUtil.contains(VALID_KEY_BYTE_LENGTHS, key.length))
			throw new IllegalArgumentException("unsupported key length: " + key.length);

		// A CBC initialisation vector must be one AES block of 16 bytes, so a 12-byte vector, for
		// example, is rejected here rather than later at cipher init.
		if(initialisationVector.length != BLOCK_SIZE)
			throw new IllegalArgumentException("unsupported initialisation vector length: " + initialisationVector.length);
	}
}
