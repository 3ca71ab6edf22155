/*
 * Sub header read after a DVR stream header when the header asks for version 1; it reports a fixed
 * length of nine bytes and no payload of its own.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntSubHeaderV1 extends HuntHeader {

	public HuntSubHeaderV1(InputStream is) throws IOException {
		super(is);
	}

	public HuntSubHeaderV1(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected int getLength() {
		return 9;
	}

	@Override
	protected int getDataLength() {
		return 0;
	}
}
