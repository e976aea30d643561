// Stand-in for the identity/sign-in SDK: the server side of the Windows challenge/response
// (NTLM) sign-in behind SafeContext.authenticateWithDigest. A negotiate message is answered with a
// challenge; the authenticate message is checked against the password of the user in the
// directory file (NTLMv2 responses, or NTLMv1 responses of 24 bytes).
package com.ca.eiam;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SafeDigest {

	/** Code of the exception that asks the caller for another round trip. */
	static final int CONTINUE = 16;

	private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
	private static final String TARGET = "PORTAL";
	// unicode, request target, NTLM, always sign, target type domain, extended session security, target info
	private static final int FLAGS = 0x1 | 0x4 | 0x200 | 0x8000 | 0x10000 | 0x80000 | 0x800000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private SafeDigest() {
	}

	/**
	 * One step of the handshake. The context holds the challenge between the two steps.
	 * @return the identity signed in, as "domain\\user" when the client named a domain
	 */
	static String authenticate(SafeDirectory dir, StringBuffer context, StringBuffer in, StringBuffer out)
			throws SafeException {
		byte[] msg;
		try {
			msg = Base64.getDecoder().decode(in.toString().trim());
		} catch (IllegalArgumentException e) {
			throw new SafeException(SafeContext.BAD_REQUEST, "digest is not base64");
		}
		if (msg.length < 12 || !Arrays.equals(Arrays.copyOf(msg, 8), SIGNATURE)) {
			throw new SafeException(SafeContext.BAD_REQUEST, "not a challenge/response message");
		}
		int type = int32(msg, 8);
		if (type == 1) {
			byte[] challenge = new byte[8];
			RANDOM.nextBytes(challenge);
			context.setLength(0);
			context.append(Base64.getEncoder().encodeToString(challenge));
			out.setLength(0);
			out.append(Base64.getEncoder().encodeToString(challengeMessage(challenge)));
			throw new SafeException(CONTINUE, "challenge sent, the response must follow");
		}
		if (type != 3 || context.length() == 0 || msg.length < 64) {
			throw new SafeException(SafeContext.BAD_REQUEST, "unexpected message type " + type);
		}
		byte[] challenge = Base64.getDecoder().decode(context.toString());
		context.setLength(0);
		boolean unicode = (int32(msg, 60) & 1) != 0;
		byte[] nt = field(msg, 20);
		String domain = text(field(msg, 28), unicode);
		String user = text(field(msg, 36), unicode);
		synchronized (dir) {
			SafeDirectory.User u = dir.findUser(user);
			if (u == null || !u.globalUser || u.password == null || !matches(u.password, user, domain, challenge, nt)) {
				throw new SafePasswordException(SafePasswordException.BAD_CREDENTIALS, "wrong user name or password");
			}
			return domain.length() == 0 ? u.name : domain + "\\" + u.name;
		}
	}

	private static boolean matches(String password, String user, String domain, byte[] challenge, byte[] nt)
			throws SafeException {
		try {
			byte[] hash = md4(password.getBytes(StandardCharsets.UTF_16LE));
			if (nt.length == 24) {
				return Arrays.equals(nt, desResponse(hash, challenge));
			}
			if (nt.length <= 16) {
				return false;
			}
			byte[] v2 = hmac(hash, (user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
			byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
			byte[] proof = hmac(v2, concat(challenge, blob));
			return Arrays.equals(proof, Arrays.copyOf(nt, 16));
		} catch (Exception e) {
			throw new SafeException(SafeContext.BAD_REQUEST, "response can not be checked: " + e);
		}
	}

	private static byte[] challengeMessage(byte[] challenge) {
		byte[] target = TARGET.getBytes(StandardCharsets.UTF_16LE);
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		for (int id : new int[] { 2, 1 }) { // NetBIOS domain and computer name
			put16(info, id);
			put16(info, target.length);
			info.write(target, 0, target.length);
		}
		put16(info, 0); // end of list
		put16(info, 0);
		byte[] infoBytes = info.toByteArray();
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.write(SIGNATURE, 0, SIGNATURE.length);
		put32(m, 2);
		putField(m, target.length, 48);
		put32(m, FLAGS);
		m.write(challenge, 0, 8);
		m.write(new byte[8], 0, 8);
		putField(m, infoBytes.length, 48 + target.length);
		m.write(target, 0, target.length);
		m.write(infoBytes, 0, infoBytes.length);
		return m.toByteArray();
	}

	private static byte[] desResponse(byte[] hash, byte[] challenge) throws Exception {
		byte[] key = Arrays.copyOf(hash, 21);
		byte[] out = new byte[24];
		for (int i = 0; i < 3; i++) {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(key, i * 7), "DES"));
			System.arraycopy(des.doFinal(challenge), 0, out, i * 8, 8);
		}
		return out;
	}

	/** Spreads seven key bytes over eight DES key bytes (the parity bits are not used). */
	private static byte[] desKey(byte[] k, int o) {
		byte[] d = new byte[8];
		d[0] = k[o];
		for (int i = 1; i < 7; i++) {
			d[i] = (byte) (((k[o + i - 1] & 0xff) << (8 - i)) | ((k[o + i] & 0xff) >>> i));
		}
		d[7] = (byte) (k[o + 6] << 1);
		return d;
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	/** MD4 (RFC 1320), which the Java platform does not offer. */
	static byte[] md4(byte[] input) {
		int bits = input.length * 8;
		int len = ((input.length + 8) / 64 + 1) * 64;
		byte[] m = Arrays.copyOf(input, len);
		m[input.length] = (byte) 0x80;
		for (int i = 0; i < 4; i++) {
			m[len - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		int[] x = new int[16];
		for (int b = 0; b < len; b += 64) {
			for (int i = 0; i < 16; i++) {
				x[i] = int32(m, b + i * 4);
			}
			int a = h[0], bb = h[1], c = h[2], d = h[3];
			int[] r1 = { 3, 7, 11, 19 }, r2 = { 3, 5, 9, 13 }, r3 = { 3, 9, 11, 15 };
			int[] o3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
			for (int i = 0; i < 48; i++) {
				int f, k, s;
				if (i < 16) {
					f = (bb & c) | (~bb & d);
					k = i;
					s = r1[i % 4];
				} else if (i < 32) {
					f = ((bb & c) | (bb & d) | (c & d)) + 0x5a827999;
					k = (i % 4) * 4 + (i - 16) / 4;
					s = r2[i % 4];
				} else {
					f = (bb ^ c ^ d) + 0x6ed9eba1;
					k = o3[i - 32];
					s = r3[i % 4];
				}
				int t = Integer.rotateLeft(a + f + x[k], s);
				a = d;
				d = c;
				c = bb;
				bb = t;
			}
			h[0] += a;
			h[1] += bb;
			h[2] += c;
			h[3] += d;
		}
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++) {
			out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
		}
		return out;
	}

	private static byte[] field(byte[] msg, int at) {
		int len = int16(msg, at);
		int off = int32(msg, at + 4);
		if (off < 0 || off + len > msg.length) {
			return new byte[0];
		}
		return Arrays.copyOfRange(msg, off, off + len);
	}

	private static String text(byte[] b, boolean unicode) {
		return new String(b, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static int int16(byte[] b, int o) {
		return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8;
	}

	private static int int32(byte[] b, int o) {
		return int16(b, o) | int16(b, o + 2) << 16;
	}

	private static void put16(ByteArrayOutputStream m, int v) {
		m.write(v);
		m.write(v >>> 8);
	}

	private static void put32(ByteArrayOutputStream m, int v) {
		put16(m, v);
		put16(m, v >>> 16);
	}

	private static void putField(ByteArrayOutputStream m, int len, int offset) {
		put16(m, len);
		put16(m, len);
		put32(m, offset);
	}
}
