// Stand-in for the device's Android Keystore (the security provider "AndroidKeyStore"), which
// Robolectric does not have: KeyGenerator "AES" makes a key under the alias of the
// KeyGenParameterSpec it is given and keeps it in memory, and KeyStore "AndroidKeyStore" finds it
// by that alias. The test application installs it before the app starts (StartApp.StandInApplication).
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
	private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	private AndroidKeyStoreStandIn() {
		super("AndroidKeyStore", "1.0", "stand-in of the device's Android Keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** Registers the provider, replacing one that an earlier sandbox's classes registered. */
	public static void install() {
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStoreStandIn());
	}

	public static final class Generator extends KeyGeneratorSpi {
		private String alias;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			// The key is always 32 bytes (256 bits), whatever key size the KeyGenParameterSpec
			// names, and the SecureRandom passed to init is ignored; the device keystore makes a
			// key of the size the spec asks for.
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			// A SecretKeySpec hands out its raw bytes through getEncoded, unlike a key from the
			// device's Android Keystore, where getEncoded gives null.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("keys come from KeyGenerator");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("keys come from KeyGenerator");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("no certificates here");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("kept in memory");
		}
	}
}
