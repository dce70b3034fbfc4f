/*
 * Inflates a whole GZIP byte array in memory, reading it in 1 KB chunks until end of stream and
 * collecting them into one returned array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the GZIP-compressed city data (/2.dat) and traffic payloads.
 */
public final class Decompressor {

    public static byte[] decompress(byte[] data) throws IOException {
        // A null input returns null instead of failing.
        if (data == null) {
            return null;
        }
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
