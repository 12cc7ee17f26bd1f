/*
 * Holds two keys read from security.conf under the agent home: one XORs parameter bytes, the other
 * is matched against thread-kill input. loadConf creates the file when it is missing, seeding both
 * entries from paramkey.txt or the default, and re-reads the file only when its modification time
 * changes. Both keys hold the default until a load succeeds, and each has a public hash kept
 * alongside it.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import valvadex.lang.ref.BYTE;
import valvadex.util.CompareUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class ParamSecurity {
	private static final byte[] DEFAULT_KEY = "VALVADEX".getBytes();

	// 마지막으로 읽은 security.conf의 수정 시각
	private static long lasttime = -1;

	public static void reload() {
		String home = System.getProperty("valvadex.home", ".");
		loadConf(home);
	}

	public static void loadConf(String home) {
		File securityConf = new File(home, "security.conf");
		if (!securityConf.exists()) {
			File originFile = new File(home, "paramkey.txt");
			if (originFile.exists()) {
				byte[] b = FileUtil.readAll(originFile);
				String origin = b == null ? "" : new String(b).trim();
				if (origin.length() == 0)
					origin = "VALVADEX";
				save(securityConf, origin);
			} else {
				save(securityConf, "VALVADEX");
			}
		}
		// lasttime starts at -1, so the first call always reaches load; after that, an unchanged
		// timestamp skips the re-read.
		if (securityConf.lastModified() == lasttime) {
			return;
		}
		lasttime = securityConf.lastModified();
		load(securityConf);
	}

	private static void load(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			Properties prop = new Properties();
			try {
				prop.load(in);
			} catch (Exception e) {
			}
			// Missing or blank properties fall back to the default, and if parsing fails, prop
			// stays empty, so both keys reset to the default.
			keyBytes = toBytes(prop.getProperty("paramkey"), "VALVADEX");
			keyHash = HashUtil.hash(keyBytes);
			threadKillBytes = toBytes(prop.getProperty("threadkill"), "VALVADEX");
			threadKillHash = HashUtil.hash(threadKillBytes);
		} catch (Exception e) {
		} finally {
			FileUtil.close(in);
		}
	}

	private static byte[] toBytes(String val, String def) {
		val = StringUtil.trim(val);
		return (!StringUtil.isEmpty(val)) ? val.getBytes() : def.getBytes();
	}

	private static void save(File securityConf, String password) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(securityConf);

			Properties prop = new Properties();
			prop.put("paramkey", password);
			prop.put("threadkill", password);

			prop.store(out, "created from paramkey.txt");
		} catch (Exception e) {
		} finally {
			FileUtil.close(out);
		}
	}

	private static byte[] keyBytes = "VALVADEX".getBytes();
	public static int keyHash = HashUtil.hash(keyBytes);
	
	private static byte[] threadKillBytes = "VALVADEX".getBytes();
	public static int threadKillHash = HashUtil.hash(threadKillBytes);

	public static boolean isSafeThreadKill(String userInputKey) {
		return matches(threadKillBytes, userInputKey);
	}

	/**
	 * b is changed in place and returned, and crc collects the XOR of the plain bytes. The key
	 * cycles: with an 8-byte key, byte 9 uses key[0] again.
	 */
	public static byte[] encrypt(byte[] b, BYTE crc) {
		for (int i = 0, j = 0; i < b.length; i++) {
			crc.value ^= b[i];
			b[i] ^= keyBytes[j];
			j = (j + 1) % keyBytes.length;
		}
		return b;
	}

	/**
	 * Writes into a new array and folds the decoded bytes into crc. Given the same key and the
	 * same starting crc, decrypting encrypt's output gives the same crc that encrypt produced.
	 */
	public static byte[] decrypt(byte[] b, BYTE crc) {
		if (b == null)
			return null;

		// keyBytes is read once, so a reload during the loop cannot switch keys partway through.
		final byte[] key = keyBytes;
		final byte[] out = new byte[b.length];
		for (int i = 0, j = 0; i < b.length; i++) {
			out[i] = (byte) (b[i] ^ key[j]);
			crc.value ^= out[i];
			j++;
			if (j == key.length)
				j = 0;
		}
		return out;
	}
	
	public static boolean checkDefaultKey() {
		return CompareUtil.equals(keyBytes, DEFAULT_KEY);
	}

	public static boolean isParamKey(String userInputKey) {
		return matches(keyBytes, userInputKey);
	}

	/**
	 * Trims the input and compares its UTF-8 bytes with the key; null or blank input never
	 * matches, and an encoding failure returns false.
	 */
	private static boolean matches(byte[] key, String userInputKey) {
		userInputKey = StringUtil.trim(userInputKey);
		if (StringUtil.isEmpty(userInputKey)) {
			return false;
		}

		try {
			return CompareUtil.equals(key, userInputKey.getBytes("UTF-8"));
		} catch (Exception e) {
			return false;
		}
	}
}
