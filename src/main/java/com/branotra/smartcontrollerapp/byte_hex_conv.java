/*
 * Converts between ASCII hex digits and byte values, packing two digit characters into one byte,
 * and computes an XOR checksum over all but the last byte of a buffer.
 */
package com.branotra.smartcontrollerapp;

public class byte_hex_conv {
    //ASCII(16進数文字列)からbyteへ
    public byte get_asc_to_hex(byte asc1, byte asc2) {
        byte btmp1 = get_asc_to_hex_sub(asc1);
        byte btmp2 = get_asc_to_hex_sub(asc2);
        // The first digit becomes the high nibble, so '4' and '1' give 0x41.
        btmp1 = (byte)((btmp1 << 4) + btmp2);
        return btmp1;
    }

    public byte get_asc_to_hex_sub(byte asc) {
        if (asc >= 48 && asc <= 57) { //0～9
            return (byte)(asc - 48);
        } else if (asc >= 65 && asc <= 70) { //A～F
            return (byte)(asc - 55); // - 65 + 10 で合計-55
        } else {
            // Lowercase letters and any other byte map to 0.
            return 0;
        }
    }

    //byte(0x00-0x0F)からASCIIへ
    public byte get_hex_to_asc(byte hex) {
        byte btmp = 0;
        if (hex >= 0 && hex < 10) {//0～9の時
            btmp = (byte)(hex + 48);
        } else if (hex >= 0 && hex < 16) {//A～Fの時
            btmp = (byte)(hex + 55); // + 65 - 10 で合計+55
        }
        // Values outside 0 to 15 return 0.
        return btmp;
    }

    //最後の1バイトを除いたXORチェックサム
    public byte calc_checksum(byte[] data, int length) {
        byte checksum = 0;
        // The final byte is excluded, so a length of 0 or 1 returns 0.
        for (int i = 0; i < length-1; i++) {
            checksum = (byte)(data[i] ^ checksum);
        }

        return checksum;
    }

    public byte calc_checksum(byte[] data) {
        return calc_checksum(data ,data.length);
    }


}
