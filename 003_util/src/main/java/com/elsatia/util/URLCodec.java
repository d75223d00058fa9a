package com.elsatia.util;

import com.elsatia.util.io.FastByteArrayOutputStream;

import java.util.BitSet;

/**
 * A URL encoder and decoder that uses a uppercase hexadecimal escape character
 * for non-ASCII and unsafe characters in the form of <code>%XX</code> where
 * <code>XX</code> are two hexadecimal digits representing the character.
 * <p>
 * The codec is similar to the <code>URLEncoder</code> and <code>URLDecoder</code>
 * implementation found in the base Java SDK, with the following differences:
 * <ul>
 * <li>the character encoding is fixed: strings are encoded as UTF-8 and the
 * encoded form is US-ASCII</li>
 * <li>uses an uppercase hexadecimal representation in escaped sequence</li>
 * <li>the set of unescaped characters is configured up front rather than using a
 * hard-coded set</li>
 * <li>invalid escape sequences result in an IllegalArgumentException rather than being
 * left as-is</li>
 * <li>encoding and decoding are separate operations</li>
 * </ul>
 * </p>
 * 
 * 
 * @see java.net.URLEncoder
 * @see java.net.URLDecoder
 */
public class URLCodec {

    /**
     * ALWAYS_PLUS encodes a space as '+'. MAYBE_PLUS escapes it as %20 unless space was made safe.
     * Only NEVER_PLUS decodes '+' as a literal plus.
     */
    private static enum SpaceEncoding {
        ALWAYS_PLUS,
        MAYBE_PLUS,
        NEVER_PLUS;
    }

    /*
     * Form codec: alphanumerics and "-_.*" are left as-is and space is
     * always encoded as '+'.
     */
	public static final URLCodec WWW_FORM_CODEC = new Builder()
    .addAlphaNumericChars()
    .addAllChars("-_.* ")
    .toCodec();

    /**
     * Space is not safe here, so it encodes as %20 and '+' decodes as itself.
     */
    public static final URLCodec URL_PATH_CODEC = new Builder().addAlphaNumericChars()
    .addAllChars("-_.*")
    .toCodec();

    /**
     * Spaces encode as %20, but '+' still decodes to a space.
     */
    public static final URLCodec URL_QUERY_CODEC = new Builder()
    .addAlphaNumericChars()
    .addAllChars("-_.~")
    .setSpaceMayBePlus()
    .toCodec();

    private static final int RADIX = 16;
    private static final byte ESCAPE_CHAR = (byte)'%';
    private static final byte[] HEX_BYTE = new byte[] {
        (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6', (byte)'7',
        (byte)'8', (byte)'9', (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F' };

    private final BitSet _safeChars;
    private final SpaceEncoding _spaceEncoding;

    private URLCodec(BitSet safeChars, SpaceEncoding spaceEncoding) {
        _safeChars = safeChars;
        _spaceEncoding = spaceEncoding;

    }

    private FastByteArrayOutputStream encodeUrl(byte[] bytes) {
		// Initial capacity only. Escaping can triple the size.
		FastByteArrayOutputStream buffer = new FastByteArrayOutputStream(bytes.length);
		for (byte c : bytes) {
			int b = c;
			// Maps the signed byte to 0..255. For example, -61 becomes 195 and is written as %C3.
			// Bytes of 128 and up are escaped unless such a value was added to the safe set.
			if (b < 0) {
				b = 256 + b;
			}

			if (_safeChars.get(b)) {
                // Only reached when space is in the safe set. With MAYBE_PLUS a safe space is
                // written as is.
                if (b == ' ' && _spaceEncoding == SpaceEncoding.ALWAYS_PLUS) {
                    b = (int)'+';
                }
				buffer.write(b);
			} else {
				buffer.write(ESCAPE_CHAR);
				buffer.write(HEX_BYTE[(b >> 4) & 0x0F]);
				buffer.write(HEX_BYTE[b & 0x0F]);
			}
		}
		return buffer;
	}

	private FastByteArrayOutputStream decodeUrl(byte[] bytes) {
		FastByteArrayOutputStream buffer = new FastByteArrayOutputStream(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i];
			if (b == '+' && _spaceEncoding != SpaceEncoding.NEVER_PLUS) {
                buffer.write((int)' ');
			} else if (b == '%') {
				try {
                    i++;
					// A '%' without two following bytes runs off the array, and that error is
					// turned into IllegalArgumentException below. A non-hex byte fails in digit16.
					int u = digit16(bytes[i]);
                    i++;
					int l = digit16(bytes[i]);
					// The high digit is shifted four bits and the low digit added, e.g. "%C3"
					// gives 0xC3. The value is at most 255.
					buffer.write((char)((u << 4) + l));
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new IllegalArgumentException("Invalid URL encoding: ", e);
				}
			} else {
				buffer.write(b);
			}
		}
		return buffer;
	}

	/**
	 * Encodes the UTF-8 bytes of the specified string into a sequence of US-ASCII characters.
	 * @param str the string to be encoded.
     * @return a URL-encoded sequence of characters, or <i>str</i> itself if it is null or empty.
	 */
    public String encode(String str) {
		if (StringUtil.isEmpty(str)) {
			return str;
		}
        return encodeUrl(str.getBytes(StringUtil.UTF8_CHARSET)).toString(StringUtil.ASCII_CHARSET);
	}

    /**
     * Decodes a URL-encoded string. The decoded bytes are interpreted as UTF-8.
     * @param str the string to decode.
     * @return the newly decoded string, or <i>str</i> itself if it is null or empty.
     * @throws IllegalArgumentException if the string contains invalid escape sequences.
     */
    public String decode(String str) {
        if (StringUtil.isEmpty(str)) {
            return str;
        }
        return decodeUrl(str.getBytes(StringUtil.ASCII_CHARSET)).toString(StringUtil.UTF8_CHARSET);
    }


    private static int digit16(byte b) {
		// Character.digit also accepts lowercase, so "%c3" decodes even though encode writes
		// uppercase.
		int i = Character.digit((char)b, RADIX);
		if (i == -1) {
			throw new IllegalArgumentException("Invalid URL encoding: not a valid digit (radix " + RADIX + "): " + b);
		}
		return i;
	}

    public static final class Builder {
        /**
         * Only bits 0 to 255 are ever tested, because encodeUrl checks byte values.
         */
        private final BitSet _bSafeChars = new BitSet(128);
        private SpaceEncoding _spaceEncoding;

        public Builder addCharsInRange(char start, char end) {
            for (int i = (int)start; i <= (int)end; i++) {
                _bSafeChars.set(i);
            }
            return this;
        }

        public Builder addAllChars(String chars) {
            for (char c : chars.toCharArray()) {
                _bSafeChars.set((int)c);
            }
            return this;
        }

        public Builder addChar(char c) {
            _bSafeChars.set((int)c);
            return this;
        }

        public Builder addAlphaNumericChars() {
            addCharsInRange('a', 'z');
            addCharsInRange('A', 'Z');
            addCharsInRange('0', '9');
            return this;
        }

        public Builder removeChar(char c) {
            _bSafeChars.clear((int)c);
            return this;
        }

        public Builder setSpaceMayBePlus() {
            _spaceEncoding = SpaceEncoding.MAYBE_PLUS;
            return this;
        }

        public Builder copy(URLCodec codec) {
            if (codec != null) {
                _bSafeChars.or(codec._safeChars);
                // Only MAYBE_PLUS is copied. The other two are derived again in toCodec from
                // whether space is safe.
                if (codec._spaceEncoding == SpaceEncoding.MAYBE_PLUS) {
                    _spaceEncoding = SpaceEncoding.MAYBE_PLUS;
                }
            }
            return this;
        }

        public URLCodec toCodec() {
            SpaceEncoding spaceEncoding = _spaceEncoding;
            if (spaceEncoding == null) {
                // Without an explicit choice, a safe space means ALWAYS_PLUS and an unsafe one
                // means NEVER_PLUS.
                spaceEncoding = _bSafeChars.get(' ') ? SpaceEncoding.ALWAYS_PLUS : SpaceEncoding.NEVER_PLUS;
            }
            // Cloned so later changes to this builder do not affect codecs already built.
            return new URLCodec((BitSet)_bSafeChars.clone(), spaceEncoding);
        }
    }
}
