/*
 * Encrypts and decrypts packets in place with the Blowfish block cipher, using the P-array and
 * S-boxes held in the instance. bfEncrypt and bfDecrypt take three overlapping 8-byte blocks of
 * the packet and pack each into two big-endian ints. They pass those ints to encrypt or decrypt,
 * which run a 16-round Feistel network through F and return eight bytes that are copied back over
 * the block. decrypt uses the round keys in the reverse order from encrypt, so the two undo each
 * other for the same tables.
 */
package com.galtalin.reflowoven;

class Blowfish {

    // Key-dependent P-array; placeholder values, supply the real subkeys.
    private final int[] P = new int[18];

    // Key-dependent S-boxes; placeholder values, supply the real subkeys.
    private final int[][] S = new int[4][256];

    /**
     * Splits x into four bytes, with a the most significant, and uses each byte as an index from 0
     * to 255 into its own S-box. The masks keep each index non-negative, and int addition wraps
     * modulo 2^32.
     */
    private int F(int x) {
        short d = (short) (x & 0xFF);
        x >>>= 8;
        short c = (short) (x & 0xFF);
        x >>>= 8;
        short b = (short) (x & 0xFF);
        short a = (short) ((x >>> 8) & 0xFF);
        int y = S[0][a] + S[1][b];
        y = y ^ S[2][c];
        y = y + S[3][d];
        return y;
    }

    private byte[] decrypt(int Hi, int Lo) {
        byte[] data = new byte[8];
        // Runs the rounds with P[17] down to P[2], the reverse of encrypt's P[0] to P[15].
        for (int i = 17; i > 1; --i) {
            Hi = Hi ^ P[i];
            Lo = Lo ^ F(Hi);

            int temp = Lo;
            Lo = Hi;
            Hi = temp;
        }

        // Undoes the swap made by the last round, then whitens with the two keys the loop left
        // unused.
        int temp = Lo;
        Lo = Hi;
        Hi = temp;

        Lo = Lo ^ P[1];
        Hi = Hi ^ P[0];

        // Writes Lo and then Hi big-endian, so Hi ends up in bytes 0 to 3, the same place it was
        // read from.
        data[7] = (byte) (Lo & 0xff);
        Lo >>>= 8;
        data[6] = (byte) (Lo & 0xff);
        Lo >>>= 8;
        data[5] = (byte) (Lo & 0xff);
        Lo >>>= 8;
        data[4] = (byte) (Lo & 0xff);

        data[3] = (byte) (Hi & 0xff);
        Hi >>>= 8;
        data[2] = (byte) (Hi & 0xff);
        Hi >>>= 8;
        data[1] = (byte) (Hi & 0xff);
        Hi >>>= 8;
        data[0] = (byte) (Hi & 0xff);

        return data;
    }

    private byte[] encrypt(int Hi, int Lo) {
        byte[] data = new byte[8];
        // Sixteen rounds use P[0] to P[15], which leaves P[16] and P[17] for output whitening.
        for (int i = 0; i < 16; i++) {
            Hi = Hi ^ P[i];
            Lo = Lo ^ F(Hi);

            int temp = Lo;
            Lo = Hi;
            Hi = temp;
        }

        int temp = Lo;
        Lo = Hi;
        Hi = temp;

        Lo = Lo ^ P[16];
        Hi = Hi ^ P[17];

        data[7] = (byte) (Lo & 0xff);
        Lo >>>= 8;
        data[6] = (byte) (Lo & 0xff);
        Lo >>>= 8;
        data[5] = (byte) (Lo & 0xff);
        Lo >>>= 8;
        data[4] = (byte) (Lo & 0xff);

        data[3] = (byte) (Hi & 0xff);
        Hi >>>= 8;
        data[2] = (byte) (Hi & 0xff);
        Hi >>>= 8;
        data[1] = (byte) (Hi & 0xff);
        Hi >>>= 8;
        data[0] = (byte) (Hi & 0xff);

        return data;
    }

    /**
     * The packet must be at least 20 bytes long, or arraycopy throws. The array is changed in
     * place and also returned.
     */
    byte[] bfEncrypt(byte[] packet) {
        byte[] data = new byte[8];

        System.arraycopy(packet, 0, data, 0, 8);
        // The masks drop sign extension: byte 0x80 reads as -128, and without & 0xff the last term
        // would set all of the upper 24 bits.
        int Hi = (data[0] << 24) & 0xff000000 | (data[1] << 16) & 0xff0000
                | (data[2] << 8) & 0xff00 | data[3] & 0xff;
        int Lo = (data[4] << 24) & 0xff000000 | (data[5] << 16) & 0xff0000
                | (data[6] << 8) & 0xff00 | data[7] & 0xff;

        data = encrypt(Hi, Lo);
        System.arraycopy(data, 0, packet, 0, 8);

        // The second block spans bytes 12 to 19 and the third spans bytes 8 to 15. Bytes 12 to 15
        // are therefore encrypted twice, and the later pass works on the first pass's output.
        System.arraycopy(packet, 12, data, 0, 8);
        Hi = (data[0] << 24) & 0xff000000 | (data[1] << 16) & 0xff0000
                | (data[2] << 8) & 0xff00 | data[3] & 0xff;
        Lo = (data[4] << 24) & 0xff000000 | (data[5] << 16) & 0xff0000
                | (data[6] << 8) & 0xff00 | data[7] & 0xff;

        data = encrypt(Hi, Lo);
        System.arraycopy(data, 0, packet, 12, 8);

        System.arraycopy(packet, 8, data, 0, 8);
        Hi = (data[0] << 24) & 0xff000000 | (data[1] << 16) & 0xff0000
                | (data[2] << 8) & 0xff00 | data[3] & 0xff;
        Lo = (data[4] << 24) & 0xff000000 | (data[5] << 16) & 0xff0000
                | (data[6] << 8) & 0xff00 | data[7] & 0xff;

        System.arraycopy(encrypt(Hi, Lo), 0, packet, 8, 8);

        return packet;
    }

    byte[] bfDecrypt(byte[] packet) {
        byte[] data = new byte[8];

        // Reverses the encryption order by doing bytes 8 to 15 first, so that bytes 12 to 19 hold
        // their once-encrypted value again before that block is decrypted. The block at bytes 0 to
        // 7 overlaps neither of the others, so its place in the order does not matter.
        System.arraycopy(packet, 8, data, 0, 8);
        int Hi = (data[0] << 24) & 0xff000000 | (data[1] << 16) & 0xff0000
                | (data[2] << 8) & 0xff00 | data[3] & 0xff;
        int Lo = (data[4] << 24) & 0xff000000 | (data[5] << 16) & 0xff0000
                | (data[6] << 8) & 0xff00 | data[7] & 0xff;

        data = decrypt(Hi, Lo);
        System.arraycopy(data, 0, packet, 8, 8);

        System.arraycopy(packet, 0, data, 0, 8);
        Hi = (data[0] << 24) & 0xff000000 | (data[1] << 16) & 0xff0000
                | (data[2] << 8) & 0xff00 | data[3] & 0xff;
        Lo = (data[4] << 24) & 0xff000000 | (data[5] << 16) & 0xff0000
                | (data[6] << 8) & 0xff00 | data[7] & 0xff;

        data = decrypt(Hi, Lo);
        System.arraycopy(data, 0, packet, 0, 8);

        System.arraycopy(packet, 12, data, 0, 8);
        Hi = (data[0] << 24) & 0xff000000 | (data[1] << 16) & 0xff0000
                | (data[2] << 8) & 0xff00 | data[3] & 0xff;
        Lo = (data[4] << 24) & 0xff000000 | (data[5] << 16) & 0xff0000
                | (data[6] << 8) & 0xff00 | data[7] & 0xff;

        System.arraycopy(decrypt(Hi, Lo), 0, packet, 12, 8);

        return packet;
    }
}
