package com.alvator.arch.safe;

import com.alvator.arch.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class allows text or byte-based data to be 
 * encrypted and decrypted.
 * 
 * <p><b>Usage</b></p>
 * <code>
 * <p>Safe</p>
 * <p>String pass = "Elixir";</p>
 * <p>Safe s = new Safe();</p>
 * <p>s.setText("Test");</p>
 * <p>s.lock(pass);</p>
 * <p>byte[] bytes = s.getBytes();</p>
 * <p>// Store 'bytes' somewhere</p>
 * <p>// Read 'bytes' from somewhere</p>
 * <p>Safe s = new Safe(bytes);</p>
 * <p>s.unlock(pass);</p>
 * <p>String text = s.getText();</p>
 * </code>
 * 
 * @tags Safe
 */
public class Safe implements Serializable {

	public static final long serialVersionUID = 1L;

	public static final String DEFAULT_PASSWORD = "ElixirSafe";

	/** Constructs a locked safe with content */
	public Safe(byte[] bytes) {
		m_Locked = true;
		m_Bytes = bytes.clone();
	}

	/** Constructs an unlocked, empty safe */
	public Safe() {
		m_Text = "";
	}

	/** Gets text */
	public String getText() {
		if (m_Locked) {
			throw new RuntimeException("Safe locked");
		}

		return m_Text;
	}

	/** Returns text as properties */
	public Properties getProperties() {
		if (m_Locked) {
			throw new RuntimeException("Safe locked");
		}

		Properties props = new Properties();
		BufferedReader br = new BufferedReader(new StringReader(m_Text));
		try {
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}

				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}

				String[] ss = StringUtil.keyAndValue(line);
				if (StringUtil.notEmpty(ss[0])) {
					props.put(ss[0], ss[1]);
				}
			}
		}
		catch (IOException ex) {
			// impossible
		}
		return props;
	}

	/** Sets text */
	public void setText(String text) {
		if (m_Locked) {
			throw new RuntimeException("Safe locked");
		}

		m_Text = text;
	}

	/** Locks safe with password */
	public void lock(String password) {
		if (m_Locked) {
			throw new RuntimeException("Safe already locked");
		}

		try {
			byte[] bytes = m_Text.getBytes("UTF-8");

			m_Bytes = encrypt(bytes, password);
			m_Locked = true;
			m_Text = null;
		}
		catch (Exception ex) {
			throw new RuntimeException("Cannot lock safe: " + ex);
		}
	}

	/** Unlocks safe with password */
	public void unlock(String password) {
		if (!m_Locked) {
			throw new RuntimeException("Safe already unlocked");
		}

		try {
			byte[] bytes = decrypt(m_Bytes, password);
			m_Text = new String(bytes, "UTF-8");
			m_Locked = false;
			m_Bytes = null;
		}
		catch (Exception ex) {
			throw new RuntimeException("Cannot unlock safe: " + ex);
		}
	}

	/** Returns true if safe is locked */
	public boolean isLocked() {
		return m_Locked;
	}

	/** Returns encrypted bytes */
	public byte[] getBytes() {
		if (!m_Locked) {
			throw new RuntimeException("Safe must be locked "
					+ "before getting bytes");
		}

		return m_Bytes.clone();
	}

	/** Encrypts bytes with password */
	public static byte[] encrypt(byte[] bytes, String password)
			throws Exception {
		Cipher encodeCipher = Cipher.getInstance("AES");
		SecretKey key = new SecretKeySpec(getKey(password), "AES");
		encodeCipher.init(Cipher.ENCRYPT_MODE, key);
		return encodeCipher.doFinal(bytes);
	}

	/** Decrypts bytes with password */
	public static byte[] decrypt(byte[] bytes, String password)
			throws Exception {
		Cipher decodeCipher = Cipher.getInstance("AES");
		SecretKey key = new SecretKeySpec(getKey(password), "AES");
		decodeCipher.init(Cipher.DECRYPT_MODE, key);
		return decodeCipher.doFinal(bytes);
	}

	/** Gets encryption key as hash of password */
	public static byte[] getKey(String password) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");

		// turn password into 16 byte key
		return md5.digest(password.getBytes("UTF-8"));
	}

	// member data

	private boolean m_Locked;

	private String m_Text;

	private byte[] m_Bytes;
}
