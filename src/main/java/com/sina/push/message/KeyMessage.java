/*
 * Wraps a raw byte block; toString prints it under the label C2SRC4KeyMessage.
 */
package com.sina.push.message;

import java.util.Arrays;

public final class KeyMessage {
	public byte[] block;

	public KeyMessage(byte[] block) {
		super();
		this.block = block;
	}

	public final String toString() {
		return "C2SRC4KeyMessage [block=" + Arrays.toString(block) + "]";
	}

}
