/*
 * Reads everything a URL serves into memory with a plain copy loop and returns it unchanged.
 */
package by.renvitro.hdrezka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PayloadDecoder {

    /**
     * Returns the bytes served at the parser jar's address, as they are.
     */
    static byte[] decode(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // read returns how many bytes it actually filled, which can be fewer than 8192, so only
        // that many are written.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
