/*
 * Stores string pairs in SharedPreferences with both key and value AES-encrypted and
 * Base64-encoded. One shared instance is built lazily over the default preferences, or replaced
 * through initInstance with given preferences. Keys go through an ECB cipher and values through a
 * CBC cipher whose IV comes from a constant string, so the same plaintext always yields the same
 * stored text. That is what lets getString, containsKey and removeValue find an entry by
 * encrypting the plain key again. Crypto and encoding failures surface as the unchecked
 * SecurePreferencesException.
 */
package fi.fenravo.huutonet.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences
{
    /**
     * Ciphers are requested from the provider registered under this name; if it is absent,
     * getInstance throws and the constructor wraps the error.
     */
    private static final String CRYPTO_PROVIDER_NAME = "BC";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";

    private static final String CHARSET = "UTF-8";
    /**
     * Created once and reused; each doFinal returns a cipher to its initialized state, so one
     * call's result does not depend on earlier calls.
     */
    private final Cipher writer;
    private final Cipher reader;
    private final Cipher keyWriter;

    private static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    private final SharedPreferences preferences;

    private static SecurePreferences instance = null;

    /**
     * Builds the instance over the context's default SharedPreferences on the first call; later
     * calls ignore context.
     */
    public static synchronized SecurePreferences getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SecurePreferences(context, ENCRYPTION_KEY);
        }
        return instance;
    }

    /**
     * Replaces any existing instance unconditionally; code holding the old instance keeps using
     * its old preferences.
     */
    public static synchronized SecurePreferences initInstance(SharedPreferences preferences)
    {
        instance = new SecurePreferences(preferences, ENCRYPTION_KEY);
        return instance;
    }

    public static class SecurePreferencesException extends RuntimeException
    {
        public SecurePreferencesException(Throwable e)
        {
            super(e);
        }
    }

    // prevent using new SecurePreferences() from outside
    private SecurePreferences(final Context context, final String key) throws SecurePreferencesException
    {
        this(PreferenceManager.getDefaultSharedPreferences(context), key);
    }

    /**
     * Ciphers are set up before preferences is assigned; a GeneralSecurityException or encoding
     * failure aborts construction as SecurePreferencesException.
     */
    private SecurePreferences(final SharedPreferences sharedPreferences, final String key) throws SecurePreferencesException
    {
        try
        {
            writer = Cipher.getInstance(TRANSFORMATION, CRYPTO_PROVIDER_NAME);
            reader = Cipher.getInstance(TRANSFORMATION, CRYPTO_PROVIDER_NAME);
            keyWriter = Cipher.getInstance(KEY_TRANSFORMATION, CRYPTO_PROVIDER_NAME);
            initCiphers(key);
        }
        catch (GeneralSecurityException e)
        {
            throw new SecurePreferencesException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SecurePreferencesException(e);
        }

        this.preferences = sharedPreferences;
    }


    /**
     * Writer and reader get the same key and IV, so reader undoes writer; the key cipher runs in
     * ECB mode and takes no IV.
     */
    protected void initCiphers(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException,
    InvalidKeyException, InvalidAlgorithmParameterException
    {
        final SecretKeySpec key = getSecretKey(password);
        writer.init(Cipher.ENCRYPT_MODE, key, getIv(writer));
        reader.init(Cipher.DECRYPT_MODE, key, getIv(reader));
        keyWriter.init(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * Copies the first block-size bytes (16 for AES) of a constant string as the IV; arraycopy
     * throws if that string's bytes are shorter than the block size.
     */
    protected IvParameterSpec getIv(Cipher cipher)
    {
        int ivSize = cipher.getBlockSize();
        byte[] ivMaterial = new byte[ivSize];
        String iv = "fsdsffodasjisuuslfjssaadsoaffihadsf";
        byte[] ivBytes = iv.getBytes();
        System.arraycopy(ivBytes, 0, ivMaterial, 0, cipher.getBlockSize());
        return new IvParameterSpec(ivMaterial);
    }

    protected SecretKeySpec getSecretKey(final String key) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        final byte[] iv = createKeyBytes(key);
        return new SecretKeySpec(iv, "AES");
    }

    /**
     * The 32-byte SHA-256 digest of the UTF-8 key string becomes the AES key bytes used by all
     * three ciphers.
     */
    protected byte[] createKeyBytes(final String key) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        final MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        return md.digest(key.getBytes(CHARSET));
    }

    /**
     * A null value removes the entry; otherwise the encrypted value is stored under the encrypted
     * key, and apply writes it asynchronously.
     */
    public void put(String key, String value)
    {
        if (value == null)
        {
            preferences.edit().remove(encrypt(key, keyWriter)).apply(); // remove when explicitly storing nulls
        }
        else
        {
            final String securedEncodedValue = encrypt(value, writer);
            preferences.edit().putString(encrypt(key, keyWriter), securedEncodedValue).apply();
        }
    }

    public boolean containsKey(String key)
    {
        return preferences.contains(encrypt(key, keyWriter));
    }

    public void removeValue(String key)
    {
        preferences.edit().remove(encrypt(key, keyWriter)).apply();
    }

    /**
     * Returns null for a missing key; the key is encrypted twice, and since encryption always
     * gives the same output, both lookups hit the same entry; decryption failure throws
     * SecurePreferencesException.
     */
    public String getString(String key) throws SecurePreferencesException
    {
        if (preferences.contains(encrypt(key, keyWriter)))
        {
            final String securedEncodedValue = preferences.getString(encrypt(key, keyWriter), "");
            return decrypt(securedEncodedValue);
        }
        else
        {
            return null;
        }
    }

    public void clear()
    {
        // Clears the whole underlying preferences, including entries this class did not write.
        preferences.edit().clear().apply();
    }

    /**
     * The writer parameter shadows the field; callers pass keyWriter for keys and the value cipher
     * for values.
     */
    protected String encrypt(final String value, final Cipher writer) throws SecurePreferencesException
    {
        byte[] secureValue;
        try
        {
            secureValue = convert(writer, value.getBytes(CHARSET));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SecurePreferencesException(e);
        }
        return Base64.encodeToString(secureValue, Base64.NO_WRAP);
    }

    protected String decrypt(final String securedEncodedValue)
    {
        byte[] securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
        byte[] value = convert(reader, securedValue);
        try
        {
            return new String(value, CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * Wraps every cipher failure, for example bad padding from data encrypted under a different
     * key.
     */
    private static byte[] convert(final Cipher cipher, byte[] bs) throws SecurePreferencesException
    {
        try
        {
            return cipher.doFinal(bs);
        }
        catch (Exception e)
        {
            throw new SecurePreferencesException(e);
        }
    }
}
