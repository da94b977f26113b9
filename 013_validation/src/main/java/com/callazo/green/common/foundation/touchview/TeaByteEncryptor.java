/*
 * Turns a byte array into whole 8-byte blocks and back. encrypt pads the array, XORs each block
 * with the previous cipher block and runs 32 cycles of rounds on it. decrypt runs the same rounds
 * backward, undoes the XOR and strips the padding. The two methods share only the static constants
 * and the big-endian readInt/writeInt helpers.
 */
package com.callazo.green.common.foundation.touchview;

import java.io.IOException;

/**
 * Encrypts and decrypts whole byte arrays with the Tiny Encryption Algorithm (64-bit blocks, 32
 * cycles, big-endian words) in CBC mode with a zero IV and PKCS#7 padding. The key is this
 * project's own, so only data encrypted by this class decrypts.
 */
public class TeaByteEncryptor {
    private static final int DELTA = 0x9E3779B9;
    private static final int[] KEY = {0x43616c6c, 0x617a6f2d, 0x50617274, 0x732d5445};

    public byte[] encrypt(byte[] plain) {
        // At least one byte of padding is always added: a 16-byte input gets 8 bytes of value 8
        // and a 13-byte input gets 3 bytes of value 3, so decrypt can always read the count from
        // the last byte.
        int padding = 8 - plain.length % 8;
        byte[] data = new byte[plain.length + padding];
        System.arraycopy(plain, 0, data, 0, plain.length);
        for (int i = plain.length; i < data.length; i++)
            data[i] = (byte) padding;
        int previous0 = 0, previous1 = 0;
        for (int offset = 0; offset < data.length; offset += 8) {
            // XOR with the previous cipher words (zero for the first block) chains the blocks, so
            // equal plain blocks give different output.
            int v0 = readInt(data, offset) ^ previous0;
            int v1 = readInt(data, offset + 4) ^ previous1;
            int sum = 0;
            for (int cycle = 0; cycle < 32; cycle++) {
                // sum grows by DELTA before each cycle and wraps like any int, ending at DELTA *
                // 32, where decrypt starts.
                sum += DELTA;
                v0 += ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
                v1 += ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
            }
            writeInt(data, offset, v0);
            writeInt(data, offset + 4, v1);
            // The words just written chain into the next block.
            previous0 = v0;
            previous1 = v1;
        }
        return data;
    }

    public byte[] decrypt(byte[] encrypted) throws IOException {
        // Empty input is refused as well, because even empty plain text encrypts to one full
        // block.
        if (encrypted.length == 0 || encrypted.length % 8 != 0)
            throw new IOException("encrypted data must be a whole number of 8-byte blocks");
        // Works on a copy, so the caller's array is left as given.
        byte[] data = encrypted.clone();
        int previous0 = 0, previous1 = 0;
        for (int offset = 0; offset < data.length; offset += 8) {
            int c0 = readInt(data, offset);
            int c1 = readInt(data, offset + 4);
            int v0 = c0, v1 = c1;
            int sum = DELTA * 32;
            for (int cycle = 0; cycle < 32; cycle++) {
                // Undoes the two half-steps in reverse order, v1 before v0, and lowers sum after
                // each cycle.
                v1 -= ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
                v0 -= ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
                sum -= DELTA;
            }
            writeInt(data, offset, v0 ^ previous0);
            writeInt(data, offset + 4, v1 ^ previous1);
            // Chains with c0 and c1, the cipher words read before this block was overwritten, not
            // with the decrypted words.
            previous0 = c0;
            previous1 = c1;
        }
        // The byte is signed, but the valid counts 1 to 8 are positive; any other value, negative
        // included, is rejected.
        int padding = data[data.length - 1];
        if (padding < 1 || padding > 8)
            throw new IOException("bad padding in encrypted data");
        for (int i = data.length - padding; i < data.length; i++) {
            if (data[i] != padding)
                throw new IOException("bad padding in encrypted data");
        }
        byte[] plain = new byte[data.length - padding];
        System.arraycopy(data, 0, plain, 0, plain.length);
        return plain;
    }

    private static int readInt(byte[] data, int offset) {
        // Each byte is masked with 0xFF so its sign does not spread into the higher bits, then the
        // four bytes are put together big-endian.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
            | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
