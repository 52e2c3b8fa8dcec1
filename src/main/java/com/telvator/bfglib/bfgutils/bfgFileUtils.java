package com.telvator.bfglib.bfgutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File and stream helpers.
 */
public class bfgFileUtils {
    /**
     * Reads the stream to its end as UTF-8 text; the caller closes it.
     */
    public static String readStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoded once at the end, so a multi-byte character split across two 4096-byte reads
        // stays whole.
        return out.toString("UTF-8");
    }
}
