package com.obnonor.lib.connection.decoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A ByteArrayOutputStream whose written length can be cut back (or grown with zeros).
 */
public class ResizableByteArrayOutputStream extends ByteArrayOutputStream {

	public void resize(int size) {
		if (size > buf.length)
			buf = Arrays.copyOf(buf, size);
		// Grown bytes are zeroed because buf may still hold older data past count.
		if (size > count)
			Arrays.fill(buf, count, size, (byte) 0);
		count = size;
	}
}
