/*
 * Compresses each hex string with the LZO1X compressor of the anarres lzo library and returns
 * upper-case hex in input order. One compressor serves the whole array: each string is decoded,
 * compressed into a buffer of worst-case size, trimmed to the written length and encoded again.
 */
package com.obraren.minilzohelper;

import com.xyz.yintibao.tools.ConvertUtils;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

/**
 * LZO1X-1 compression of hex strings, as miniLZO makes it.
 */
public class MinilzoTool {

    /**
     * Each hex string's bytes compressed, as upper-case hex, in the same order.
     */
    public String[] compressStrings(String[] hexStrings) {
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        String[] result = new String[hexStrings.length];
        for (int i = 0; i < hexStrings.length; i++) {
            byte[] src = ConvertUtils.hexString2Bytes(hexStrings[i]);
            // This is LZO1X's worst-case growth bound; for example, 160 input bytes get a 237-byte
            // buffer.
            byte[] dst = new byte[src.length + src.length / 16 + 64 + 3];
            // Goes in holding the buffer's capacity and comes out holding the number of bytes
            // written.
            lzo_uintp dstLen = new lzo_uintp(dst.length);
            compressor.compress(src, 0, src.length, dst, 0, dstLen);
            byte[] out = new byte[dstLen.value];
            System.arraycopy(dst, 0, out, 0, out.length);
            result[i] = ConvertUtils.BinaryToHexString(out);
        }
        return result;
    }
}
