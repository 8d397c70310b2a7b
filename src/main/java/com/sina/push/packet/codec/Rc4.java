/*
 * Implements the RC4 stream cipher with two independent keystream states built from one key, so
 * the encryption and decryption positions advance separately. The constructor runs key scheduling
 * into both states. transform XORs data in place with the keystream and stores the advanced sbox
 * and indices back into the given state, so successive calls continue one stream.
 */
package com.sina.push.packet.codec;

/**
 * RC4 stream cipher keeping two separate states built from the same key.
 */
final class Rc4 {

    private byte[] key;
    Rc4State encryptState, decryptState;

    /**
     * @param key
     */
    public Rc4(byte key[]) {
        this.key = key;
        encryptState = new Rc4State();
        decryptState = new Rc4State();
        initState(encryptState);
        initState(decryptState);
    }

    private void initState(Rc4State state) {
        int keyLength = key.length;
        for (int i = 0; i < 256; i++) {
            state.sbox[i] = (byte) i;
        }
        state.stateI = 0;
        state.stateJ = 0;

        int j = 0;
        int k = 0;
        for (int i = 0; i < 256; i++) {
            // The key bytes repeat cyclically through k, and the mask treats each byte as
            // unsigned. An empty key fails here on key[0].
            j = (j + (key[k] & 0xFF) + (state.sbox[i] & 0xFF)) % 256;
            swapBytes(state.sbox, i, j);
            k++;
            k %= keyLength;
        }
    }

    private static void swapBytes(byte[] sbox, int i, int j) {
        byte temp = sbox[i];
        sbox[i] = sbox[j];
        sbox[j] = temp;
    }

    /**
     * Only the first length bytes of data are changed, so length must not exceed data.length.
     */
    static void transform(byte[] data, int length, Rc4State state) {

        byte[] sbox = new byte[256];
        int i = state.stateI;
        int j = state.stateJ;

        // The work is done on a copy, which is written back together with i and j at the end.
        System.arraycopy(state.sbox, 0, sbox, 0, 256);

        int k, t;
        for (int counter = 0; counter < length; counter++) {
            i = (i + 1) % 256;
            j = (j + (sbox[i] & 0xFF)) % 256;
            swapBytes(sbox, i, j);
            t = ((sbox[i] & 0xFF) + (sbox[j] & 0xFF)) % 256;
            k = sbox[t];
            data[counter] = (byte) (data[counter] ^ k);
        }
        System.arraycopy(sbox, 0, state.sbox, 0, 256);
        state.stateI = i;
        state.stateJ = j;

    }

}
