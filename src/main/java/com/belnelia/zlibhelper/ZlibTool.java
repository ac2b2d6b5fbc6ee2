package com.belnelia.zlibhelper;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * zlib (RFC 1950) compression.
 */
public class ZlibTool {

    /**
     * The zlib stream of data, or null when it cannot be made. Levels past zlib's 9 get 9.
     */
    public static byte[] compressData(byte[] data, int level) {
        Deflater deflater = new Deflater(Math.min(level, Deflater.BEST_COMPRESSION));
        try {
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } catch (RuntimeException e) {
            return null;
        } finally {
            deflater.end();
        }
    }
}
