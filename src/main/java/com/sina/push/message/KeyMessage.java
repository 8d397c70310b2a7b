package com.sina.push.message;

import java.util.Arrays;

public final class KeyMessage {
	public byte[] block;

	public KeyMessage(byte[] psBlcok) {
		super();
		this.block = psBlcok;
	}

	public final String toString() {
		return "C2SRC4KeyMessage [block=" + Arrays.toString(block) + "]";
	}

}
