package com.ca.usm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Input stream that drops a UTF-8 byte order mark (EF BB BF) at the start of the wrapped stream.
 * Any other leading bytes are passed through unchanged.
 */
public class BOMExclusionInputStream extends PushbackInputStream {

	private static final int[] BOM = { 0xEF, 0xBB, 0xBF };

	private boolean checked = false;

	public BOMExclusionInputStream(InputStream in) {
		super(in, BOM.length);
	}

	private void skipBOM() throws IOException {
		if (checked)
			return;
		checked = true;
		byte[] head = new byte[BOM.length];
		int n = 0;
		while (n < head.length) {
			int r = in.read(head, n, head.length - n);
			if (r < 0)
				break;
			n += r;
		}
		boolean isBOM = n == BOM.length;
		for (int i = 0; isBOM && i < BOM.length; i++)
			isBOM = (head[i] & 0xFF) == BOM[i];
		if (!isBOM && n > 0)
			unread(head, 0, n);
	}

	@Override
	public int read() throws IOException {
		skipBOM();
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		skipBOM();
		return super.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		skipBOM();
		return super.skip(n);
	}

	@Override
	public int available() throws IOException {
		skipBOM();
		return super.available();
	}
}
