/*
 * Mutable cipher state: a 256-byte table plus two position indices.
 */
package com.sina.push.packet.codec;

final class Rc4State {
    byte[] sbox = new byte[256];
    int stateI;
    int stateJ;
}
