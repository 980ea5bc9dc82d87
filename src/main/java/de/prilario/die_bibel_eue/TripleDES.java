package de.prilario.die_bibel_eue;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDES {
	/**
	 * Ver- und Entschlüsselung von Texten mit TripleDES, Ausgabe als Hex-String
	 *
	 */
	public static String encrypt(String plaintext) {
		String encodedtext = "";
		try {
			// JCE TripleDES Key
			// Create an 24-byte long key (192 Bit) -> TripleDES key
			final byte[] keyData = new byte[24];
			for (int i = 0; i < keyData.length; ++i)
				keyData[i] = (byte) 0;
			for (int i = 0; i < keyData.length; ++i)
				keyData[i] = ("8skxc67wkxlw8djkspqp0jkx".getBytes())[i];

			// create a 168-bit DES3 (TripleDES) key from keyData
			final SecretKeyFactory tripleDesKeyFactory = SecretKeyFactory
					.getInstance("DESede");

			final SecretKey key = tripleDesKeyFactory
					.generateSecret(new DESedeKeySpec(keyData));

			// TripleDES in ECB mode is the algorithm name
			// "DESede" is TripleDES compatible just like "DESEDE"...
			final Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");

			// encrypt in encrypt mode using the 3DES key
			cipher.init(Cipher.ENCRYPT_MODE, key);

			// we need some byte data to encrypt
			// data must be a multiple of 8 -> so add padding

			// 1. Get length of clear text
			int length = plaintext.length();
			// 1.a calc padded length (multiple of 8 bytes for 3DES)
			int paddedLength = (length + 7) & 0xfff8;
			// do padding
			final byte[] paddedData = new byte[paddedLength];

			for (int i = 0; i < paddedData.length; ++i) {
				if (i < plaintext.length())
					paddedData[i] = ((byte) plaintext.getBytes()[i]);
				else
					/* mit Nullbytes auffüllen */
					paddedData[i] = ((byte) 0);
			}

			// we have some data to encrypt
			// encrypt some bytes
			final byte[] encrypted = cipher.doFinal(paddedData);

			encodedtext = TripleDES.byteArray2HexString(encrypted);

		} catch (Exception e) {
			Log.e("dio", " da klappte was nicht ");
		}
		return encodedtext;
	}

	public static String decrypt(String encryptedtext) {
		byte[] result = null;
		try {

			// JCE TripleDES Key
			// Create an 24-byte long key (192 Bit) -> TripleDES key
			final byte[] keyData = new byte[24];
			for (int i = 0; i < keyData.length; ++i)
				keyData[i] = (byte) 0;
			for (int i = 0; i < keyData.length; ++i)
				keyData[i] = ("8skxc67wkxlw8djkspqp0jkx".getBytes())[i];

			// create a 168-bit DES3 (TripleDES) key from keyData
			final SecretKeyFactory tripleDesKeyFactory = SecretKeyFactory
					.getInstance("DESede");

			final SecretKey key = tripleDesKeyFactory
					.generateSecret(new DESedeKeySpec(keyData));

			// TripleDES in ECB mode is the algorithm name
			// "DESede" is TripleDES compatible just like "DESEDE"...
			final Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");

			/* Initialisiere das Cipher im Entschlüsselungsmodus */
			cipher.init(Cipher.DECRYPT_MODE, key);
			/* hex-String in Bytearray umwandeln und entschlüsseln */
			result = cipher.doFinal(TripleDES
					.hexString2ByteArray(encryptedtext));
			/* abschließende Nullbytes entfernen */
			int i = result.length;
			while (result[i - 1] == 0)
				--i;
			encryptedtext = TripleDES.byteArray2HexString(result, i);

		} catch (Exception e) {
			Log.e("dio", " da klappte was nicht ");
			encryptedtext = "";
		}
		return TripleDES.hexToString(encryptedtext);
	}

	private TripleDES() {
	}

	private static String byteArray2HexString(final byte[] byteArray) {
		return TripleDES.byteArray2HexString(byteArray, byteArray.length);
	}

	private static String byteArray2HexString(final byte[] byteArray,
											  final int length) {

		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; ++i) {
			final int high = (byteArray[i] >> 4) & 0x0f;
			buffer.append("0123456789ABCDEF".substring(high, high + 1));
			final int low = (byteArray[i]) & 0x0f;
			buffer.append("0123456789ABCDEF".substring(low, low + 1));
		}

		return buffer.toString();
	}

	private static byte[] hexString2ByteArray(final String string) {
		final int length = string.length() / 2;
		byte[] byteArray = null;
		if (length > 0) {
			byteArray = new byte[length];
			for (int i = 0; i < length * 2; i += 2) {
				byteArray[i / 2] = (byte) (Integer.parseInt(string.substring(
						i, i + 2), 16) & 0xff);
			}
		}
		return byteArray;
	}

	public static String hexToString(String hex) {
		StringBuilder sb = new StringBuilder();
		char[] hexData = hex.toCharArray();
		for (int count = 0; count < hexData.length - 1; count += 2) {
			int firstDigit = Character
					.digit(hexData[count], 16);
			int lastDigit = Character.digit(hexData[count + 1], 16);
			int decimal = firstDigit * 16 + lastDigit;
			sb.append((char) decimal);
		}
		return sb.toString();
	}
}
