/*
 * Stand-in for the JDK 6-8 internal sun.misc.BASE64Encoder, which JDK 17 lacks: only the members
 * the project calls. Hands on to java.util.Base64 and wraps lines at 76 characters.
 */
package sun.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {

    /**
     * Lines end in \n here; the JDK class used the platform line separator, which is \r\n on
     * Windows.
     */
    private static final Base64.Encoder ENCODER = Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII));

    public String encode(byte[] source) {
        return ENCODER.encodeToString(source);
    }

    public void encode(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        out.write(ENCODER.encode(buf.toByteArray()));
    }
}
