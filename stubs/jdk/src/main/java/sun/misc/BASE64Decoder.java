/*
 * Stand-in for the JDK 6-8 internal sun.misc.BASE64Decoder, which JDK 17 lacks: only the members
 * the project calls. Hands on to java.util.Base64's MIME decoder, which skips line breaks.
 */
package sun.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String source) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(source.getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public byte[] decodeBuffer(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        return decodeBuffer(new String(buf.toByteArray(), StandardCharsets.US_ASCII));
    }

    public void decodeBuffer(InputStream in, OutputStream out) throws IOException {
        out.write(decodeBuffer(in));
    }
}
