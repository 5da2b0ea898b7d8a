/*
 * Provides symmetric encryption helpers for byte arrays, files and strings through one shared
 * instance returned by getInstance. The byte-array and streamed-file methods use a 16-byte key
 * built by rawKeyBytes from AES_KEY with the AES_ALGORITHM transformation. The Rinjdael pair uses
 * the same raw key bytes as both key and IV, with Base64 on the ciphertext. The DotNetCompatible
 * methods use a PBKDF2WithHmacSHA1-derived 128-bit key plus the fixed AES_iv in CBC mode. Most
 * failures are printed and turned into null or false rather than thrown, so callers must check
 * results.
 */
package excel.k12teacherapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.norratec.WebConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Other classes use the single object from getInstance, because the constructor is private.
 */
public class EncryptionUtil {
	public static final String UTF_16LE = "UTF-16LE";
	private final String Encrypted_AES_KEY = "b0niM23hTgYRuuQQZMqDPe==";
	/**
	 * Decoded once per instance; rawKeyBytes turns this string into the key for encryptBytes,
	 * decryptBytes and the streamed file methods.
	 */
	private final String AES_KEY = WebConstants.decryptBase64(Encrypted_AES_KEY);
	/**
	 * Cache for the 16-byte key; it stays null until the first rawKeyBytes call and is then reused
	 * by every later call.
	 */
	private byte[] KEY_BYTES = null;
	private static final int KEY_SIZE = 256;
	private static final String KEY_SPEC_VALUE = WebConstants
			.decryptBase64("QUVT");
	public static final String AES_ALGORITHM = KEY_SPEC_VALUE;
	public static final String AES_CBC_PKCS5_PADDING = WebConstants
			.decryptBase64("QUVTL0NCQy9QS0NTNVBhZGRpbmc=");
	/**
	 * Created eagerly when the class is initialised, so getInstance normally returns this object
	 * without building another.
	 */
	private static EncryptionUtil _instance = new EncryptionUtil();

	public static final String ENCRYPTED_AES_CBC_PKCS5_PADDING = "";

	private static final String ENCRYPTED_AES_CBC_PKCS5PADDING = "";

	private static final String AES_CBC_PKCS5PADDING = WebConstants.decryptBase64(ENCRYPTED_AES_CBC_PKCS5PADDING);

	private static final String ENCRYPTED_KEY_SPEC_VALUE = "";

	/**
	 * Static and shared by every caller. The Rinjdael methods overwrite it just before encrypt or
	 * decrypt reads it, so concurrent Rinjdael calls share one IV slot.
	 */
	public static byte[] iv = null;

	private String Encrypted_AES_iv = "SGhxSlNxVzNlczNtTEROSw==";
    /**
     * Its UTF-8 bytes become the CBC IV in getCipher and encryptAESDotNetCompatible1.
     */
    private String AES_iv = WebConstants.decryptBase64(Encrypted_AES_iv);


	private String Encrypted_AES_Password = "3cV4WR+d2oe7DxmD9E8j7F8sPn5+VeLvP3UQKIOtNVA=";

	/**
	 * Together with AES_salt, this password feeds the PBKDF2 key derivation in generateKey and
	 * encryptAESDotNetCompatible1.
	 */
	private String AES_Password = WebConstants.decryptSenData(Encrypted_AES_Password);

	private String Encrypted_AES_salt = "d05DTnVsNURjOEdFUXByMA==";

	private String AES_salt = WebConstants.decryptBase64(Encrypted_AES_salt);


	private static final String ENCRYPTED_RSA_PUBLIC_PRIVATE_KEY = "";

    private static final String RSA_PUBLIC_PRIVATE_KEY = WebConstants
            .decryptBase64(ENCRYPTED_RSA_PUBLIC_PRIVATE_KEY);

    public static EncryptionUtil getInstance() {
        synchronized (_instance) {
            if (_instance == null) {
                _instance = new EncryptionUtil();
            }
        }
        return _instance;
    }

    private EncryptionUtil() {

    }

    /**
     * Returns null instead of throwing when the cipher cannot be created or the data cannot be
     * processed.
     */
    public byte[] encryptBytes(final byte[] byteToEncrypt) {

        return aesEncryptOrDecrypt(Cipher.ENCRYPT_MODE, byteToEncrypt);

    }

    public byte[] decryptBytes(final byte[] byteToEncrypt) {
        return aesEncryptOrDecrypt(Cipher.DECRYPT_MODE, byteToEncrypt);

    }

	/**
	 * Builds a fresh cipher on each call, but the key bytes come from the KEY_BYTES cache. Both
	 * branches differ only in the mode passed to init. Any exception is printed and the method
	 * falls through to return null.
	 */
	private byte[] aesEncryptOrDecrypt(final int encrypmode,
			final byte[] xBytes) {
		try {

			final Cipher theCipher = Cipher.getInstance(AES_ALGORITHM);
			// The same raw key bytes serve for both directions, so data from encryptBytes decrypts
			// with decryptBytes.
			final SecretKeySpec keySpec = new SecretKeySpec(rawKeyBytes(AES_KEY), KEY_SPEC_VALUE);
			if (encrypmode == Cipher.ENCRYPT_MODE) {
				theCipher.init(Cipher.ENCRYPT_MODE, keySpec);
				return theCipher.doFinal(xBytes);

			} else {
				theCipher.init(Cipher.DECRYPT_MODE, keySpec);
				return theCipher.doFinal(xBytes);

			}
		} catch (final NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (final InvalidKeyException e) {
			e.printStackTrace();
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// Reached only after an exception; callers such as decryptFile treat null as "could not
		// decrypt".
		return null;

	}

	/**
	 * Produces a fixed 16-byte key from the UTF-8 bytes of the string, zero-padding short input
	 * and truncating long input. The array is built once and stored in KEY_BYTES; each later call
	 * returns that stored array directly.
	 */
	private byte[] rawKeyBytes(final String xString)
			throws UnsupportedEncodingException {

		if (KEY_BYTES != null) {
			return KEY_BYTES;
		}
		// Sixteen bytes give a 128-bit key, whatever the length of the source string.
		KEY_BYTES = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		try {
			final byte[] aesKeyBytes = xString.getBytes("UTF-8");
			// Copies min(source length, 16) bytes. For example, a 10-byte string fills indexes 0
			// to 9 and leaves 10 to 15 as zero, while a 20-byte string keeps only its first 16
			// bytes. Non-ASCII characters take several UTF-8 bytes each.
			for (int i = 0; i < (aesKeyBytes.length <= KEY_BYTES.length ? aesKeyBytes.length
					: KEY_BYTES.length); i++) {
				KEY_BYTES[i] = aesKeyBytes[i];
			}
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
			throw e;
		}
		return KEY_BYTES;
	}

	/**
	 * Reads a whole file into a heap buffer sized from the channel size, which is cast to int.
	 */
	public ByteBuffer readByteBuffer(final File file) {
		FileInputStream fis;
		ByteBuffer buffer = null;
		try {
			fis = new FileInputStream(file);
			final FileChannel chan = fis.getChannel();
			buffer = ByteBuffer.allocate((int) chan.size());
			chan.read(buffer);
			// Resets the position to 0 after the read so the caller can read the buffer from the
			// start.
			buffer.rewind();
			chan.close();
			fis.close();
		} catch (final IOException e) {
		}

		// If opening or reading throws, the exception is ignored and the buffer is returned as it
		// stands, which is null when the file could not be opened.
		return buffer;

	}

	/**
	 * Returns a Bitmap when Constants.isBitmapToCacheRequired is set, otherwise a ByteBuffer, so
	 * callers must cast by the same flag. The whole file is read and decrypted in memory with
	 * decryptBytes.
	 */
	public Object decryptFile(final File inputDir, final String inputFileName) {
		final File inputfile = new File(inputDir, inputFileName);
		byte[] fileBytes = null;
		byte[] desFileBuffer = null;
		Bitmap bigImageCache = null;
		// The flag is read once, so the decode step and the return type below always agree within
		// one call.
		boolean isBitmapToCache = Constants.isBitmapToCacheRequired;
		try {
			fileBytes = FileUtils.readFileToByteArray(inputfile);
			desFileBuffer = decryptBytes(fileBytes);
			if (isBitmapToCache) {
				final InputStream istr = new ByteArrayInputStream(desFileBuffer);

				bigImageCache = BitmapFactory.decodeStream(istr);

			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if (isBitmapToCache) {
			if (bigImageCache == null) {
				// If decryption or decoding failed, this tries to decode the file as it lies on
				// disk, which covers images that were stored without encryption.
				bigImageCache = readBitmapFromFile(inputfile);

			}

			return bigImageCache;
		} else {
			// decryptBytes returns null on failure; in that case the raw file bytes are returned
			// unchanged.
			if (desFileBuffer != null) {
				return ByteBuffer.wrap(desFileBuffer);
			} else {
				return ByteBuffer.wrap(fileBytes);
			}

		}

	}

	/**
	 * Reads the file in one read call into an array sized from File.length, and always closes the
	 * stream in finally. Returns null if any step throws.
	 */
	public ByteBuffer readByteBufferFromFile(final File xFile) {
		ByteBuffer bBuffer = null;
		FileInputStream fis = null;
		try {
			final int len = (int) xFile.length();
			final byte[] bytes = new byte[len];
			fis = new FileInputStream(xFile);
			fis.read(bytes);
			bBuffer = ByteBuffer.wrap(bytes);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return bBuffer;
	}

	/**
	 * Decodes the file directly with no decryption; returns null if the file cannot be opened or
	 * decoded.
	 */
	public Bitmap readBitmapFromFile(final File xFile) {
		Bitmap bBuffer = null;
		try {
			bBuffer = BitmapFactory.decodeStream(new FileInputStream(xFile));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return bBuffer;
	}

	/**
	 * Encrypts the whole array in memory with encryptBytes and overwrites inputDir/inputFileName
	 * with the result; returns true once the write succeeds.
	 */
	public boolean encryptFile(final byte[] strBytes, final File inputDir,
			final String inputFileName) {

		// Encryt the file buffer

		try {
			final byte[] encrypBuffer = encryptBytes(strBytes);
			final File outputFile = new File(inputDir, inputFileName);
			FileUtils.writeByteArrayToFile(outputFile, encrypBuffer);
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the decrypted bitmap. This will create the output file in the
	 * cache directory and will decrypt the file from inputDir directory into
	 * it. The file in the cache directory is deleted afterwards.
	 */

	public Bitmap decryptFile(final File inputDir, final String inputFileName,
			final Context contxt) {

		File cacheFile;
		Bitmap bitmapArray = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			final File inputfile = new File(inputDir, inputFileName);
			cacheFile = new File(contxt.getCacheDir(), inputFileName);
			fis = new FileInputStream(inputfile);
			fos = new FileOutputStream(cacheFile);
			// The decrypt branch closes its CipherOutputStream, which writes the final padded
			// block and closes fos, so the cache file is complete before it is decoded below.
			aesEncryptionOrDecrypt(Cipher.DECRYPT_MODE, fis, fos);
			if (cacheFile.exists()) {
				bitmapArray = BitmapFactory
						.decodeFile(cacheFile.getAbsolutePath());
				// Removed right after decoding, so the decrypted image exists on disk only for the
				// length of this call.
				cacheFile.delete();
			}

		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return bitmapArray;
	}

	/**
	 * encrypt the specified file from inputDir to outputDir directory
	 */

	public boolean encryptFile(final File outputDir, final String inputFileName,
			final File inputDir) {

		// When encryption is turned off, it reports success without reading, writing or deleting
		// any file.
		if (!Constants.encryptionRequired)
			return true;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			final File inputfile = new File(inputDir, inputFileName);
			final File outPutfile = new File(outputDir, inputFileName);
			fis = new FileInputStream(inputfile);
			fos = new FileOutputStream(outPutfile);

			aesEncryptionOrDecrypt(Cipher.ENCRYPT_MODE, fis, fos);
			// The plaintext source is deleted only after the streamed encryption has finished
			// without an IOException.
			inputfile.delete(); // Delete the input file.
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Encrypt the byte[] and store into the output directory
	 */
	public boolean encryptFile(final byte[] strBytes, final File outputDir,
			final String inputFileName, final File inputDir) {

		try {
			// Writes the plaintext to inputDir first. The delegated call then encrypts it into
			// outputDir and deletes it, or leaves it in place when encryption is off.
			FileUtils.writeByteArrayToFile(new File(inputDir, inputFileName),
					strBytes);
			return encryptFile(outputDir, inputFileName, inputDir);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Streams a file through the cipher held in AES_ALGORITHM with the cached raw key. Only
	 * IOException reaches the caller; other failures are printed and leave the output short or
	 * empty. Any mode other than encrypt or decrypt copies nothing.
	 */
	public void aesEncryptionOrDecrypt(final int encrypmode,
			final FileInputStream fis, final FileOutputStream fos) throws IOException {
		Cipher theCipher = null;
		CipherInputStream cis = null;
		CipherOutputStream cos = null;
		try {

			theCipher = Cipher.getInstance(AES_ALGORITHM);
			final SecretKeySpec keySpec = new SecretKeySpec(rawKeyBytes(AES_KEY), KEY_SPEC_VALUE);

			if (encrypmode == Cipher.ENCRYPT_MODE) {
				theCipher.init(Cipher.ENCRYPT_MODE, keySpec);
				// Encryption pulls data through a CipherInputStream, so aesDoFileCopy writes
				// ciphertext straight to fos.
				cis = new CipherInputStream(fis, theCipher);
				aesDoFileCopy(cis, fos);

			} else if (encrypmode == Cipher.DECRYPT_MODE) {
				theCipher.init(Cipher.DECRYPT_MODE, keySpec);
				// Decryption pushes the raw file bytes into a CipherOutputStream that decrypts
				// them as they are written to fos.
				cos = new CipherOutputStream(fos, theCipher);
				aesDoFileCopy(fis, cos);

			}
		} catch (final NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (final InvalidKeyException e) {
			e.printStackTrace();
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			// Rethrown so the file-level callers can report failure; the finally block still
			// closes the cipher streams.
			throw e;
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the cipher stream runs the cipher's final step and also closes the wrapped
			// fis or fos. The callers' later close calls then act on streams that are already
			// closed.
			try {
				if (cis != null) {
					cis.close();
				}
				if (cos != null) {
					cos.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. A read error is printed and rethrown.
	 */
	private void aesDoFileCopy(final InputStream is, final OutputStream os) throws IOException {
		final byte[] d = new byte[1024];
		int read;
		try {
			while ((read = is.read(d)) != -1) {
				os.write(d, 0, read);
			}

		} catch (final IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// Flushes even after a failed copy, and a flush error is only printed so it does
				// not hide the original exception.
				os.flush();
			} catch (final IOException e) {
				e.printStackTrace();
			}

		}
	}

	public String computeMD5Hash(final String input) {
		final StringBuffer MD5Hash = null;
		try {
			// Digest the input
			final MessageDigest digest = java.security.MessageDigest
					.getInstance("");
			digest.update(input.getBytes());
			final byte messageDigest[] = digest.digest();

			// Create Hex String
			final StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a signed byte into 0 to 255. For example, byte -1 gives
				// "ff" and byte 10 gives "a", which the loop pads to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return MD5Hash.toString();
	}

	/**
	 * The raw key bytes are used both as the secret key and as the IV.
	 */
	public byte[] encryptRinjdael(final byte[] xInputBytes, final String Key) throws UnsupportedEncodingException {

		// The key bytes come from rawKeyBytes, so the same 16-byte padding and caching apply to
		// this Key argument.
		final byte[] keyBytes = rawKeyBytes(Key);
		// Must be set before encrypt is called, because encrypt takes its IV from this static
		// field and not from a parameter.
		iv = keyBytes;
		final SecretKeySpec key = new SecretKeySpec(keyBytes, AES_ALGORITHM);
		return encrypt(xInputBytes, key);

	}

	public byte[] decryptRinjdael(final byte[] xInputBytes, final String Key) throws UnsupportedEncodingException {

		final byte[] keyBytes = rawKeyBytes(Key);
		iv = keyBytes;
		final SecretKeySpec key = new SecretKeySpec(keyBytes, AES_ALGORITHM);
		return decrypt(xInputBytes, key);

	}

	/**
	 * Encrypts the bytes with the given key and the static iv and returns the
	 * result Base64 encoded.
	 */
	private byte[] encrypt(final byte[] xInputBytes, final SecretKeySpec key) {

		byte keyBytes[] = null;
		try {
			final javax.crypto.Cipher cipher2 = javax.crypto.Cipher
					.getInstance(AES_CBC_PKCS5_PADDING);

			// Uses the static iv set by the calling Rinjdael method, in CBC mode with PKCS5
			// padding.
			cipher2.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

			keyBytes = cipher2.doFinal(xInputBytes);
			// The result is returned as Base64 text bytes, so decrypt must Base64-decode before
			// running the cipher.
			keyBytes = Base64.encode(keyBytes, Base64.DEFAULT);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return keyBytes;

	}

	private byte[] decrypt(byte[] xInputBytes, final SecretKeySpec key) {
		byte plainTextBytes[] = null;
		try {

			final javax.crypto.Cipher c = Cipher
					.getInstance(AES_CBC_PKCS5_PADDING);
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			// Base64 decoding happens after init but before doFinal; a failure at either step
			// yields null.
			xInputBytes = Base64.decode(xInputBytes, Base64.DEFAULT);
			plainTextBytes = c.doFinal(xInputBytes);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return plainTextBytes;

	}

	private byte[] decodeBase64(final String xString) {
		// The CRLF flag matters only when encoding, where it selects CR LF line endings.
		return Base64.decode(xString, Base64.CRLF);
	}

    public byte[] decodeBase64(byte[] xString) {
        return Base64.decode(xString, Base64.CRLF);
    }

    public byte[] encodeBase64(final byte[] xBuffer) {
        return Base64.encode(xBuffer, Base64.CRLF);
    }


	// for dotnet compatible

	public byte[] encryptAESDotNetCompatible(final String strToEncrypt)
			throws Exception {


        // UTF-8 bytes in, Base64-encoded ciphertext out, so the result is printable text.
        return encryptAESDotNetCompatible(strToEncrypt.getBytes("UTF-8"), true);

    }

    /**
     * Returns raw ciphertext with no Base64 step, which suits binary file contents.
     */
    public byte[] encryptFileAESDotNetCompatible(final byte[] strToEncrypt) {
        return encryptAESDotNetCompatible(strToEncrypt, false);
    }

    public ByteBuffer encryptFileAESDotNetCompatible(
			final ByteBuffer strToEncrypt) {
        // array() exposes the whole backing array regardless of position and limit, and it throws
        // for buffers without an accessible array.
        byte[] buffer = encryptAESDotNetCompatible(strToEncrypt.array(), false);
        if (buffer != null) {
            final ByteBuffer bBuffer = ByteBuffer.wrap(buffer);
            return bBuffer;
        } else {
            return null;
        }
    }

    /**
     * Shared by the string and file variants, with the isBase64 flag choosing the output form. Any
     * failure returns null.
     */
    private byte[] encryptAESDotNetCompatible(final byte[] strToEncrypt, boolean isBase64) {

        try {

            byte[] encryptedBuffer = getCipher(Cipher.ENCRYPT_MODE)
                    .doFinal(strToEncrypt);
            if (isBase64) {
                encryptedBuffer = encodeBase64(encryptedBuffer);
            }

            return encryptedBuffer;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Derives the key inline the same way generateKey does and always returns Base64 output, or
     * null on failure.
     */
    public byte[] encryptAESDotNetCompatible1(final String strToEncrypt) {
        byte[] clearText = null;
        try {

            clearText = strToEncrypt.getBytes("UTF-8");
            final Cipher cipher = Cipher
                    .getInstance("AES/CBC/PKCS5Padding");
            final byte[] ivBuffer = AES_iv.getBytes("UTF-8");


            final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            final char[] password = AES_Password.toCharArray();

            final byte[] salt = AES_salt.getBytes("UTF-8");

            // 65536 PBKDF2 iterations and a 128-bit length give a 16-byte AES key.
            final KeySpec keySpec = new PBEKeySpec(password, salt, 65536, 128);

            final SecretKey secretKey = factory.generateSecret(keySpec);

            final byte[] key = secretKey.getEncoded();

            final SecretKey aesKey = new SecretKeySpec(key, "AES");

            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(ivBuffer));
            final byte[] encryptedBuffer = cipher.doFinal(clearText);

            clearText = encodeBase64(encryptedBuffer);
            return clearText;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new cipher and re-derives the PBKDF2 key on every call, so each use pays the full
     * iteration cost.
     */
    private Cipher getCipher(int mode) throws Exception {

        final Cipher cipher = Cipher.getInstance(WebConstants
                .decryptBase64("QUVTL0NCQy9QS0NTNVBhZGRpbmc="));

        // For CBC, the UTF-8 bytes of AES_iv must total exactly 16, or init throws.
        final byte[] ivBuffer = AES_iv.getBytes("UTF-8");
        cipher.init(mode, this.generateKey(), new IvParameterSpec(ivBuffer));

        return cipher;
    }


    /**
     * The text is taken as Base64 and decoded before decryption; failures are thrown to the
     * caller.
     */
    public String decryptAESDotNetCompatible(final String encrMessage) throws Exception {
        final byte[] encrMessageByte = encrMessage.getBytes();
        final byte[] encrBytes = decodeBase64(encrMessageByte);
        final byte[] utf8 = getCipher(Cipher.DECRYPT_MODE).doFinal(encrBytes);

        // Uses the platform default charset to turn the plaintext bytes back into a string.
        return new String(utf8);
    }


    /**
     * Loads the entire encrypted stream into memory, decrypts it in one doFinal, writes it, and
     * then closes both streams, so the caller must not reuse them.
     */
    public void decryptAESDotNetCompatible(final FileInputStream enIS,
                                           final FileOutputStream unEncrytedOS) throws Exception {
        final byte[] encyptMessage = IOUtils.toByteArray(enIS);
        final byte[] unEncryptBytes = getCipher(Cipher.DECRYPT_MODE).doFinal(
                encyptMessage);
        unEncrytedOS.write(unEncryptBytes);
        if (enIS != null) {
            enIS.close();
        }
        if (unEncrytedOS != null) {
            unEncrytedOS.close();
        }

    }

    /**
     * Same read, write and close sequence as the decrypting overload, but the bytes are copied
     * unchanged.
     */
    public void copyUnEncryptedFileToDestination(final FileInputStream enIS,
                                                 final FileOutputStream unEncrytedOS) throws Exception {
        final byte[] byteBuffer = IOUtils.toByteArray(enIS);
        unEncrytedOS.write(byteBuffer);
        if (enIS != null) {
            enIS.close();
        }
        if (unEncrytedOS != null) {
            unEncrytedOS.close();
        }
    }

    /**
     * Lets callers derive the decrypt key once and reuse the cipher across many files; returns
     * null if setup fails.
     */
    public Cipher generateChipher() {
        try {
            return getCipher(Cipher.DECRYPT_MODE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * doFinal returns the cipher to its initialised state, so the same decryptCipher can decrypt
     * the next file. These streams are left open for the caller to close.
     */
    public void decryptAESDotNetCompatible(final FileInputStream enIS, final FileOutputStream unEncrytedOS,
                                           Cipher decryptCipher) throws Exception {
        final byte[] encricptMessage = IOUtils.toByteArray(enIS);
        byte[] unEncryptBytes = decryptCipher.doFinal(encricptMessage);
        unEncrytedOS.write(unEncryptBytes);

    }

    /**
     * Derives the DotNetCompatible key from AES_Password and the UTF-8 bytes of AES_salt; the same
     * inputs always yield the same key.
     */
    private Key generateKey() throws Exception {

        final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        final char[] password = AES_Password.toCharArray();

        final byte[] salt = AES_salt.getBytes("UTF-8");

        final KeySpec keySpec = new PBEKeySpec(password, salt, 65536, 128);

        final SecretKey secretKey = factory.generateSecret(keySpec);

        final byte[] key = secretKey.getEncoded();

        return new SecretKeySpec(key, "AES");
    }
}
