package uk.co.braratra.playback.encryption;

import android.support.annotation.NonNull;

import java.io.IOException;

import javax.crypto.Cipher;

/**
 * Supplies freshly initialised ciphers for one key; each call returns a new Cipher, so nothing
 * needs to be shared between streams.
 */
public interface SDCipherProvider
{
	//////////
	// Methods

	/**
	 * Returns a cipher which can be used to decrypt this key.
	 *
	 * @return A cryptographic function for decrypting data.
	 * @throws IOException Should any errors occur whilst initialising the cipher.
	 */
	@NonNull
	Cipher getDecryptionCipher() throws IOException;

	/**
	 * Returns a cipher which can be used to encrypt this key.
	 *
	 * @return A cryptographic function for encrypting data.
	 * @throws IOException Should any errors occur whilst initialising the cipher.
	 */
	@NonNull
	Cipher getEncryptionCipher() throws IOException;
}
