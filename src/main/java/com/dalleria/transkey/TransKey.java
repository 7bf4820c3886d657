/*
 * Runs the server side of an on-screen keyboard whose keys are shuffled for each keyboard. It
 * exposes the server RSA key, unwraps the client's session key, allocates keyboards, draws their
 * layers as PNG images, and turns encrypted key presses back into text. Each method rebuilds a
 * Layout from the keyboard's definition file and index, and the shuffle is seeded by that index.
 * So the images, the key mapping and the decoding all agree on which character sits in which
 * rectangle. Settings live in static fields shared by all callers and set through the setters, and
 * the config map must be set before the server key is read.
 */
package com.dalleria.transkey;

import com.dalleria.ks2.KSException;
import com.dalleria.ks2.KSHex;
import com.dalleria.ks2.KSHmacSha;
import com.dalleria.ks2.KSPkcs1;
import com.dalleria.ks2.KSPkcs1PrivateKey;
import com.dalleria.ks2.KSSeed;
import com.dalleria.ks2.KSUtil;
import com.dalleria.transkey.crtcon.CertConn;
import com.dalleria.transkey.crtcon.Initecth;
import com.dalleria.transkey.crtcon.Xecure;
import com.dalleria.transkey.data.AbstractTranskeyDataProcces;
import com.dalleria.transkey.servlet.TranskeyServlet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The on-screen keyboard's engine: the server RSA key, the session key, the keyboards' random
 * layouts and their images, and the decoding of the encrypted key presses.
 */
public class TransKey {
	public static String ranData;
	public static String pbUserIV;

	/** The IV of the SEED-CBC encryption of each key press. */
	public static final byte[] IV = "transkey-ivector".getBytes();

	/**
	 * When false, Log prints nothing.
	 */
	private static boolean isDebug = false;
	/**
	 * Separates the encrypted key presses within a value passed to decode.
	 */
	private static String delimiter = "$";
	/**
	 * Separates the hex bytes of one encrypted key press.
	 */
	private static String encDelimiter = ",";
	/**
	 * Chooses the handler for crtCode 1 in getPlainText: 0 gives Xecure, 1 gives Initecth, and
	 * anything else, including this default, gives CertConn.
	 */
	private static int crtconClass = -1;
	/**
	 * Read by serverKeyPath for "pKey" or "privateKeyPath"; null until setCofigMap is called.
	 */
	private static Map configMap;
	/**
	 * The one shared source of request tokens and keyboard indexes.
	 */
	private static SecureRandom random = new SecureRandom();

	public static void setRanData(String ranData) {
		TransKey.ranData = ranData;
	}

	public static void setPbUserIV(String pbUserIV) {
		TransKey.pbUserIV = pbUserIV;
	}

	public static void setIsDebug(boolean isDebug) {
		TransKey.isDebug = isDebug;
	}

	public static void setDelimiter(String delimiter) {
		TransKey.delimiter = delimiter;
	}

	public static void setEncDelimiter(String encDelimiter) {
		TransKey.encDelimiter = encDelimiter;
	}

	public static void setCrtconClass(int crtconClass) {
		TransKey.crtconClass = crtconClass;
	}

	public static void setCofigMap(Map configMap) {
		TransKey.configMap = configMap;
	}

	public static void Log(String message) {
		if (isDebug) {
			System.out.println("[Transkey Log] " + message);
		}
	}

	/**
	 * A request token: decimal digits, no leading zero, below 2^53.
	 */
	public static String generateToken() {
		// Shifting by 12 leaves 52 random bits (0 to 2^52 - 1), and adding 1 gives 1 to 2^52, so
		// the token is never zero and has no leading zero.
		return String.valueOf((random.nextLong() >>> 12) + 1);
	}

	public static String getEncryptionExponent() throws IOException {
		// The key file is read and parsed again on every call, here and in getModulus.
		KSPkcs1PrivateKey key = readPrivateKey(serverKeyPath());
		return toHex(key.e, key.eWordSize);
	}

	public static String getModulus() throws IOException {
		KSPkcs1PrivateKey key = readPrivateKey(serverKeyPath());
		return toHex(key.n, key.nWordSize);
	}

	/**
	 * key is the hex of the RSA PKCS#1 v1.5 encryption of the client's 16 session-key bytes.
	 */
	public static SSKey allocateSSKey(String key, String privateKeyPath) throws IOException, KSException {
		// The decrypted bytes are kept as lowercase hex, which decode turns back into bytes with
		// KSHex.decode.
		byte[] sessionKey = rsaDecrypt(key, privateKeyPath);
		return new SSKey(KSHex.encodeLower(sessionKey));
	}

	public static Keyboard allocate(String path, boolean isTextType) throws IOException {
		Properties def = loadProperties(path);
		// A keyboard is a twin (lower, upper and special layers) when its definition has no
		// "single" property. The index is a non-negative random long that seeds the Layout
		// shuffle, so the same Keyboard always yields the same layout.
		return new Keyboard(def.getProperty("single") == null, path, random.nextLong() >>> 1, isTextType);
	}

	/**
	 * One Key per slot in slot order, named by its character in the lower or single layer ("" for
	 * a dummy), then one per function key.
	 */
	public static Vector getMapping(Keyboard keyboard) throws IOException {
		Layout layout = new Layout(keyboard);
		String chars = layout.layer(keyboard.isTwin() ? "lower" : "single");
		Vector mapping = new Vector();
		for (int i = 0; i < layout.slots.size(); i++) {
			// at is the slot's position in the shuffled order, which is also the index of its
			// character in the layer. A layer shorter than the slot count leaves later positions
			// as dummies: with 4 slots and the layer "abc", the slot shuffled to position 3 is
			// named "".
			int at = layout.order.indexOf(layout.slots.get(i));
			mapping.add(new Key(at < chars.length() ? chars.substring(at, at + 1) : "", polygon(layout.slots.get(i))));
		}
		// Function keys follow every slot, in the sorted order of their key.* property names.
		for (int i = 0; i < layout.functionNames.size(); i++) {
			mapping.add(new Key(layout.functionNames.get(i), polygon(layout.functionKeys.get(i))));
		}
		return mapping;
	}

	public static String getDummyIndex(Keyboard keyboard) throws IOException {
		Vector mapping = getMapping(keyboard);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mapping.size(); i++) {
			if (((Key) mapping.get(i)).name.length() == 0) {
				// Indexes into the getMapping vector, comma-separated without spaces, such as
				// "3,7"; the result is empty when the layer fills every slot.
				sb.append(sb.length() > 0 ? "," : "").append(i);
			}
		}
		return sb.toString();
	}

	public static void writeLowerCaseKeyboard(Keyboard keyboard, OutputStream os) throws IOException {
		writeLayer(keyboard, "lower", os);
	}

	public static void writeUpperCaseKeyboard(Keyboard keyboard, OutputStream os) throws IOException {
		writeLayer(keyboard, "upper", os);
	}

	public static void writeSpecialCaseKeyboard(Keyboard keyboard, OutputStream os) throws IOException {
		writeLayer(keyboard, "special", os);
	}

	public static void writeKeyboard(Keyboard keyboard, OutputStream os) throws IOException {
		writeLayer(keyboard, "single", os);
	}

	public static void writeLetter(Keyboard keyboard, SSKey ssKey, String lettersPath, String value, OutputStream os)
			throws IOException {
		// The pressed value is decoded without an hmac check and masked unless the keyboard is
		// text-type.
		String letter = letter(keyboard, ssKey, value);
		Properties letters = loadProperties(lettersPath);
		// Image and font sizes come from the width, height and fontSize properties of the letters
		// file; a missing one makes Integer.parseInt throw NumberFormatException.
		BufferedImage image = new BufferedImage(Integer.parseInt(letters.getProperty("width")),
				Integer.parseInt(letters.getProperty("height")), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Integer.parseInt(letters.getProperty("fontSize"))));
		drawCentered(g, letter, new Rectangle(0, 0, image.getWidth(), image.getHeight()));
		g.dispose();
		ImageIO.write(image, "png", os);
	}

	public static void writeLetterText(Keyboard keyboard, SSKey ssKey, String lettersPath, String value, PrintWriter out)
			throws IOException {
		out.write(letter(keyboard, ssKey, value));
	}

	/**
	 * Checks the hmac where it is given, then decrypts each key press and returns the typed text.
	 */
	public static String decode(Keyboard keyboard, String value, String hmac, String sessionKey) throws IOException {
		byte[] key = KSHex.decode(sessionKey);
		// A null hmac skips the check; otherwise it must equal the lowercase hex HMAC of value's
		// bytes under the session key.
		if (hmac != null && !hmac.equals(hmac(value, key))) {
			throw new IOException("TransKey error: hmac mismatch");
		}
		Layout layout = new Layout(keyboard);
		StringBuffer text = new StringBuffer();
		// Each part between delimiters is one key press, and within it each part between
		// encDelimiters is one hex byte of ciphertext.
		for (String press : split(value, delimiter)) {
			List<String> cipherHex = split(press, encDelimiter);
			byte[] cipher = new byte[cipherHex.size()];
			for (int i = 0; i < cipher.length; i++) {
				cipher[i] = (byte) Integer.parseInt(cipherHex.get(i), 16);
			}
			String[] fields;
			try {
				// The plaintext is trimmed and split on single spaces; the first field marks the
				// layer and the last two give the x and y of the press.
				fields = new String(new KSSeed().CBCDecrypt(cipher, IV, key)).trim().split(" ");
			} catch (KSException e) {
				throw new IOException(e.getMessage());
			}
			// On a twin keyboard "u" picks upper, "s" special and anything else lower; a single
			// keyboard ignores the marker. For example, "u 40 12" on a twin keyboard looks up
			// point (40,12) among the upper layer's keys.
			String layer = keyboard.isTwin() ? (fields[0].equals("u") ? "upper" : fields[0].equals("s") ? "special" : "lower") : "single";
			text.append(layout.find(layout.layer(layer), Integer.parseInt(fields[fields.length - 2]),
					Integer.parseInt(fields[fields.length - 1])));
		}
		return text.toString();
	}

	public static String getPlainText(Keyboard keyboard, SSKey ssKey, String value, String hmac, String encXecureRanData,
			String hostStringData, int crtCode, String privateKeyPath, String pubKey) throws KSException, IOException {
		if (keyboard == null || ssKey == null) {
			throw new KSException("Virtual keyboard or session key is not allocated yet");
		}
		// crtCode 0 uses none of the certificate arguments.
		if (crtCode == 0) {
			return decode(keyboard, value, hmac, ssKey.getSessionKey());
		}
		if (crtCode != 1 && crtCode != 2) {
			throw new KSException("Unknown crtCode: " + crtCode);
		}
		// certRanData is RSA-decrypted before any certificate handler runs, so an undecryptable
		// encXecureRanData fails here for both crtCode 1 and 2.
		String certRanData = new String(rsaDecrypt(encXecureRanData, privateKeyPath));
		// crtCode 2 always goes to CertConn with pubKey; crtCode 1 is dispatched on crtconClass.
		if (crtCode == 2) {
			return CertConn.getPlainText(keyboard, ssKey, value, hmac, encXecureRanData, hostStringData, certRanData, pubKey);
		} else if (crtconClass == 0) {
			return Xecure.getPlainText(keyboard, ssKey, value, hmac, encXecureRanData, hostStringData, certRanData);
		} else if (crtconClass == 1) {
			return Initecth.getPlainText(keyboard, ssKey, value, hmac, encXecureRanData, hostStringData, certRanData);
		}
		return CertConn.getPlainText(keyboard, ssKey, value, hmac, encXecureRanData, hostStringData, certRanData);
	}

	public static boolean equals(String name1, String name2, HttpServletRequest request) throws IOException {
		try {
			String transkeyUuid = XSSValidater.getValideRequstParam(request, "transkeyUuid");
			String value1 = XSSValidater.getValideRequstParam(request, "value1");
			String value2 = XSSValidater.getValideRequstParam(request, "value2");
			AbstractTranskeyDataProcces data = TranskeyServlet.getTraskeySessionDataClass();
			HttpSession session = request.getSession();
			// Both values are decoded under the one session key of this transkeyUuid, without hmac
			// checks, and compared as plain strings.
			String sessionKey = data.getUserSeedKey(session, transkeyUuid).getSessionKey();
			return decode(data.getUserTranskeyKeyboard(session, transkeyUuid, name1), value1, null, sessionKey)
					.equals(decode(data.getUserTranskeyKeyboard(session, transkeyUuid, name2), value2, null, sessionKey));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	private static String letter(Keyboard keyboard, SSKey ssKey, String value) throws IOException {
		if (ssKey == null) {
			throw new IOException("TransKey error: the session key is not set yet");
		}
		String letter = decode(keyboard, value, null, ssKey.getSessionKey());
		// Unless the keyboard is text-type, any non-empty result is masked as a single "*", while
		// a press on a dummy key still yields "".
		return keyboard.isTextType() || letter.length() == 0 ? letter : "*";
	}

	private static String hmac(String value, byte[] key) {
		KSHmacSha mac = new KSHmacSha(key);
		mac.update(value.getBytes());
		return KSHex.encodeLower(mac.doFinal());
	}

	private static List<String> split(String s, String separator) {
		List<String> parts = new ArrayList<String>();
		// Splits on the literal separator, not a regex. An empty string gives no parts, a trailing
		// separator adds no empty part, and two separators in a row give an empty part: "a$$b$"
		// gives "a", "", "b".
		for (int from = 0, to; from < s.length(); from = to + separator.length()) {
			to = s.indexOf(separator, from);
			if (to < 0) {
				to = s.length();
			}
			parts.add(s.substring(from, to));
		}
		return parts;
	}

	private static String serverKeyPath() {
		Object pKey = configMap.get("pKey");
		// "pKey" wins over "privateKeyPath" when both are set.
		return (String) (pKey != null ? pKey : configMap.get("privateKeyPath"));
	}

	private static KSPkcs1PrivateKey readPrivateKey(String path) throws IOException {
		try {
			return new KSPkcs1PrivateKey(KSUtil.readFile(path));
		} catch (KSException e) {
			throw new IOException(e.getMessage());
		}
	}

	private static byte[] rsaDecrypt(String hex, String privateKeyPath) throws IOException, KSException {
		return new KSPkcs1().RsaesPkcs1V15Decrypt(readPrivateKey(privateKeyPath), KSHex.decode(hex));
	}

	private static String toHex(int[] value, int wordSize) {
		// I2OSP writes the words as wordSize * 4 bytes, and the positive BigInteger prints them as
		// lowercase hex without leading zeros, so an exponent of 65537 gives "10001".
		return new BigInteger(1, KSPkcs1.I2OSP(value, wordSize * 4)).toString(16);
	}

	private static Properties loadProperties(String path) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	private static Polygon polygon(Rectangle r) {
		// Corners run top-left, top-right, bottom-right, bottom-left.
		return new Polygon(new int[] { r.x, r.x + r.width, r.x + r.width, r.x },
				new int[] { r.y, r.y, r.y + r.height, r.y + r.height }, 4);
	}

	private static Rectangle rectangle(String xywh) {
		// Expects "x,y,width,height", such as "10,20,30,40"; outer space is trimmed, but a space
		// after a comma makes parseInt throw.
		String[] v = xywh.trim().split(",");
		return new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
	}

	private static void drawCentered(Graphics2D g, String text, Rectangle r) {
		int width = g.getFontMetrics().stringWidth(text);
		// Centers horizontally by string width and puts the baseline at half of height plus
		// ascent, less 2: a 40-high box with ascent 14 gets its baseline 25 pixels below the top.
		g.drawString(text, r.x + (r.width - width) / 2, r.y + (r.height + g.getFontMetrics().getAscent()) / 2 - 2);
	}

	private static void writeLayer(Keyboard keyboard, String layerName, OutputStream os) throws IOException {
		Layout layout = new Layout(keyboard);
		String chars = layout.layer(layerName);
		BufferedImage image = new BufferedImage(layout.width, layout.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, layout.width, layout.height);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
		// Slots are drawn in shuffled order, so the i-th character lands at order.get(i), the same
		// pairing find uses; function keys come after and show their names.
		for (int i = 0; i < layout.order.size() + layout.functionKeys.size(); i++) {
			boolean isSlot = i < layout.order.size();
			Rectangle r = isSlot ? layout.order.get(i) : layout.functionKeys.get(i - layout.order.size());
			g.setColor(Color.LIGHT_GRAY);
			// Each key is inset one pixel on every side, so neighbouring keys keep a white gap.
			g.fillRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
			g.setColor(Color.BLACK);
			g.drawRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
			String label = !isSlot ? layout.functionNames.get(i - layout.order.size())
					: i < chars.length() ? chars.substring(i, i + 1) : "";
			drawCentered(g, label, r);
		}
		g.dispose();
		ImageIO.write(image, "png", os);
	}

	/**
	 * A keyboard's definition file and the random layout that its index gives: order holds the
	 * slot rectangles shuffled, the i-th character of every layer sitting at order.get(i).
	 */
	private static class Layout {
		/**
		 * Kept so layer can read any layer's characters later.
		 */
		Properties def;
		int width;
		int height;
		/**
		 * Slots keep the definition file's order, which is the order in which getMapping names
		 * keys.
		 */
		List<Rectangle> slots = new ArrayList<Rectangle>();
		List<Rectangle> order;
		List<String> functionNames = new ArrayList<String>();
		List<Rectangle> functionKeys = new ArrayList<Rectangle>();

		Layout(Keyboard keyboard) throws IOException {
			if (keyboard == null) {
				throw new IOException("TransKey error: Virtual keyboard is not allocated yet");
			}
			def = loadProperties(keyboard.getPath());
			width = Integer.parseInt(def.getProperty("width"));
			height = Integer.parseInt(def.getProperty("height"));
			// "slots" holds whitespace-separated rectangles.
			for (String slot : def.getProperty("slots").trim().split("\\s+")) {
				slots.add(rectangle(slot));
			}
			order = new ArrayList<Rectangle>(slots);
			// A java.util.Random seeded with the keyboard's index gives the same permutation on
			// each construction, which ties the images, mapping and decoding together.
			Collections.shuffle(order, new Random(keyboard.getIndex()));
			List<String> names = new ArrayList<String>(def.stringPropertyNames());
			// Properties have no stable iteration order, so the names are sorted to give function
			// keys a fixed order.
			Collections.sort(names);
			for (String name : names) {
				if (name.startsWith("key.")) {
					functionNames.add(name.substring(4));
					functionKeys.add(rectangle(def.getProperty(name)));
				}
			}
		}

		String layer(String name) throws IOException {
			String chars = def.getProperty(name);
			// A twin keyboard has no "single" layer and a single one has no "lower", "upper" or
			// "special" layer, so asking for the wrong kind throws here.
			if (chars == null) {
				throw new IOException("TransKey error: the keyboard has no " + name + " layer");
			}
			return chars;
		}

		/**
		 * The character of the key at (x, y) in the given layer, "" for a dummy key.
		 */
		String find(String chars, int x, int y) throws IOException {
			for (int i = 0; i < order.size(); i++) {
				// Rectangle.contains counts the left and top edges but not the right and bottom
				// ones, and the first containing slot wins. Function keys are not searched, so a
				// press on one throws below.
				if (order.get(i).contains(x, y)) {
					return i < chars.length() ? chars.substring(i, i + 1) : "";
				}
			}
			throw new IOException("TransKey error: no character key at " + x + "," + y);
		}
	}
}
