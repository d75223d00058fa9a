/*
 * Splits text from a Reader into tokens separated by a delimiter string. Reads arrive in
 * 8192-character chunks and are appended to a buffer that holds read but unconsumed text.
 * findNextToken caches the index of the next unescaped delimiter, so hasMoreTokens followed by
 * nextToken scans only once; consuming calls and setDelimiter reset that cache. A delimiter
 * preceded by the escape string counts as text, unless the escape is itself preceded by the
 * escape-for-escape string. At end of input, leftover text becomes the final token.
 */
package com.elsatia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class BStreamTokenizer {
    private static final int BUFFER_SIZE = 8192;

    private final Reader _reader;
    private String _delimiter;
    private String _escapeCharacter;
    private String _escapeForEscape;
    private boolean _removeEscape;
    private final StringBuilder _data;
    private boolean _eof;
    /**
     * Index in _data of the delimiter ending the next token; -1 means not yet searched, or none
     * found.
     */
    private int _nextTokenPos;
    private int _delimlength;
    private char[] _cbuf = new char[BUFFER_SIZE];

    public BStreamTokenizer(Reader reader, String delimiter) {
        this(reader, delimiter, null , null, false );
    }

    public BStreamTokenizer(Reader reader, String delimiter, String escapeCharacter, String escapeForEscape, boolean removeEscape) {
        _reader = reader;
        _delimiter = delimiter;
        _escapeCharacter = escapeCharacter;
        _escapeForEscape = escapeForEscape;
        _removeEscape = removeEscape;
        _delimlength = delimiter.length();
        _data = new StringBuilder();
        _nextTokenPos = -1;
        _eof = false;
    }

    @Deprecated
    public BStreamTokenizer(InputStream stream, String delimiter) {
        this(new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset())), delimiter);
    }

    public BStreamTokenizer(InputStream stream, Charset charset, String delimiter) {
        this(new BufferedReader(new InputStreamReader(stream, charset)), delimiter);
    }

    public boolean hasMoreTokens() throws IOException {
        boolean hasToken = false;

        if( _nextTokenPos == -1 ) {
            findNextToken();
        }

        if( _nextTokenPos == -1 ) {
            // cant find next token
            if( _eof && _data.length() > 0 ) {
                // but we have some data... return it as the "token"
                hasToken = true;
            }
        } else {
            hasToken = true;
        }

        return hasToken;
    }

    // read more content from stream and find the next delimiter
    private int readSome(int startPos) throws IOException {
        int len = _reader.read(_cbuf, 0, _cbuf.length);
        if (len == -1) {
            _eof = true;
            return -1;
        }

        _data.append(_cbuf, 0, len);

        // The search covers old and new text from startPos, so a delimiter split across two reads
        // is still found.
        return _data.indexOf(_delimiter, startPos);
    }

    private int scanToken(int startPos) throws IOException {
        int pos = _data.indexOf(_delimiter, startPos);

        while( (pos == -1) && (!_eof) ) {
            pos = readSome(startPos);
        }

        return pos;
    }

    /**
     * Drops everything through the next delimiter. While searching, text without a delimiter is
     * discarded chunk by chunk instead of kept, but for a tail that may begin the delimiter.
     */
    public void skipToken(int startPos) throws IOException {
        int pos = _data.indexOf(_delimiter, startPos);

        // reset data buffer as we expect just one of these tokens
        while( (pos == -1) && (!_eof) ) {
            // Keeps the last delimiter-length-minus-one characters (one for a two-character
            // delimiter) in case the next read completes a delimiter. The max guards a buffer
            // shorter than that.
            _data.delete(0, Math.max(0, _data.length() - (_delimlength - 1)));
            pos = readSome(0);
        }

        // If input ends with no delimiter, the kept tail stays buffered.
        if( pos > -1 ) {
            _data.delete(0, pos + _delimlength);
        }
        _nextTokenPos = -1;
    }

    public String nextToken() throws IOException {
        String token;

        // Once the input and the buffer are exhausted, this returns an empty string rather than null.
        if( _nextTokenPos == -1 ) {
            findNextToken();
        }

        if( _nextTokenPos >= 0 ) {
            token = _data.substring(0, _nextTokenPos);
            _data.delete(0, _nextTokenPos + _delimlength);
            _nextTokenPos = -1;
        } else {
            token = _data.toString();
            _data.setLength(0);
        }

        return token;
    }

    private void findNextToken() throws IOException {
        int pos = -1;
        boolean foundToken = false;
        // Escape checks start at qPos, just past the last escaped delimiter. With delimiter comma,
        // both escapes a backslash and removeEscape on, a, backslash, comma becomes a, comma and
        // scanning continues. a, backslash, backslash, comma loses one backslash and ends the
        // token a, backslash.
        int qPos = 0;

        while( !foundToken && ((pos = scanToken(qPos)) > -1) ) {
            if( isEscaped(_data, _escapeCharacter, qPos, pos )) {
                int escPos = pos - _escapeCharacter.length();
                if( isEscaped(_data, _escapeForEscape, qPos, escPos )) {
                    // found escape escape
                    if( _removeEscape ) {
                        int escForEscPos = escPos - _escapeForEscape.length();
                        // Keeps the escape itself in the token and shifts pos back so it still
                        // points at the delimiter.
                        _data.delete(escForEscPos, escPos);
                        pos = pos - _escapeForEscape.length();
                    }
                    foundToken = true;
                } else {
                    // the delimiter was escaped... just bump up the quote pointer
                    if( _removeEscape ) {
                        _data.delete(escPos, pos);
                        pos = pos - _escapeCharacter.length();
                    }
                }

                qPos = pos + _delimiter.length();
            } else {
                // found token
                foundToken = true;
            }
        }

        _nextTokenPos = pos;
    }

    /**
     * Only text between start and pos is examined, so an escape before start does not count.
     */
    private static boolean isEscaped(StringBuilder str, String esc, int start, int pos) {
        if( esc == null ) {
            return false;
        }

        if( pos > start )  {
            String test = str.substring(start, pos);
            if( test.endsWith(esc)) {
                return true;
            }
        }

        return false;
    }

    public String peek(int length) throws IOException {
        int pos = 0;

        // Returns up to length characters without consuming them.
        while( (_data.length() < length ) && (!_eof) ) {
            pos = readSome(pos);
        }

        if( _data.length() > length ) {
            return _data.toString().substring(0, length);
        } else {
            return _data.toString();
        }
    }

    public void skip(int length) throws IOException {
        // When the buffer is too short, it is emptied and the remainder is skipped on the reader
        // directly.
        if( _data.length() < length ) {
            int streamSkip = length - _data.length();

            _data.setLength(0);

            _reader.skip(streamSkip);
        } else {
            _data.delete(0, length);
        }

        _nextTokenPos = -1;
    }
    
    /**
     * The cached index belongs to the old delimiter, so it is discarded.
     */
    public void setDelimiter(String delimiter) {
        _delimiter = delimiter;
        _delimlength = delimiter.length();
        _nextTokenPos = -1;
    }

    public void setEscapeCharacter(String escapeCharacter) {
        _escapeCharacter = escapeCharacter;
    }

    public void setEscapeForEscape(String escapeForEscape) {
        _escapeForEscape = escapeForEscape;
    }

    public void setRemoveEscape(boolean removeEscape) {
        _removeEscape = removeEscape;
    }
}
