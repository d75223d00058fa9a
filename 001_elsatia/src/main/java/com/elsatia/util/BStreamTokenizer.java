package com.elsatia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * StreamTokenizer that tokenizes based on delimter instead of characters.
 *
 */
public class BStreamTokenizer {

	/**
	 * Number of chars requested from the reader per read.
	 */
	private static final int BUFFER_SIZE = 8 * 1024; 
	
	// the reader to get more data from
	private final Reader reader;

	// the delimiter that separates the tokens;
	private String delimiter;

	// the buffer that is being tokenized into a series of tokens
	// periodically the buffer is expanded or reduced size "shoveling" data from the reader to the buffer 
	private final StringBuilder data;

	// true if we've encountered the EOF from the reader
	private boolean EOF;

	// the position of the next token;
	private int nextTokenPos;

	// the length of the delimiter;
	private int delimLength;

	//temporary buffer used for reading chunks of data from reader;
	private char[] cbuf = new char[BUFFER_SIZE];
	
	/**
	 * Create a StreamTokenizer based on a Reader.
	 * 
	 * @param reader the source of the data (wrap Reader in BufferedReader to improve performance)
	 * @param delimiter the delimiter that separates the tokens
	 */
	public BStreamTokenizer(Reader reader, String delimiter) {
		this.reader = reader;
		this.delimiter = delimiter;
		// A null delimiter throws NullPointerException here.
		this.delimLength = delimiter.length();
		data = new StringBuilder();
		// -1 means no delimiter position is known yet; otherwise the index of the next delimiter
		// within data.
		nextTokenPos = -1;
		EOF = false;
	}

	/**
	 * Create a StreamTokenizer based on a InputStream.
	 * 
	 * Assumes file.encoding for converting InputStream to Reader.
	 * 
	 * @param stream source of the data
	 * @param delimiter the delimiter that separates the tokens
	 */
	@Deprecated
	public BStreamTokenizer(InputStream stream, String delimiter) {
		this(new BufferedReader(new InputStreamReader(stream)), delimiter);
	}

	/**
	 * Create a StreamTokenizer based on a InputStream.
	 * 
	 * @param stream source of the data
	 * @param charset the charset to use for decoding the stream
	 * @param delimiter the delimiter that separates the tokens
	 */
	public BStreamTokenizer(InputStream stream, Charset charset, String delimiter) {
		this(new BufferedReader(new InputStreamReader(stream, charset)), delimiter);
	}
	
	/**
	 * Returns whether there are one or more tokens available from this tokenizer.
	 * This method possibly blocks. This method will scan ahead to further calls
	 * to nextToken won't block. Therefore if the return value is true,
	 * the next call to nextToken will not block.
	 * 
	 * @return true if and only if there are more tokens available; false otherwise
	 * @throws IOException 
	 */
	public boolean hasMoreTokens() throws IOException {
		boolean hasToken = false;

		if (nextTokenPos == -1) {
			// scan for the delimiter from the beginning of the buffer
			// because of earlier calls to skipToken()
			nextTokenPos = scanToken(0);
		}

		if (nextTokenPos == -1) {
			// At EOF, leftover text without a delimiter still counts as one last token; an empty
			// buffer counts as none.
			hasToken = EOF && data.length() > 0;
		} else {
			hasToken = true;
		}
		return hasToken;
	}

	private int readSome(int startPos) throws IOException {
		int len = reader.read(cbuf, 0, cbuf.length);
		if (len == -1) {
			EOF = true;
			return -1;
		}
		data.append(cbuf, 0, len);
		// The search covers everything already buffered from startPos, so a delimiter split across
		// two reads is still found.
		return data.indexOf(delimiter, startPos);
	}
	
	/**
	 * Reads data from the reader until the delimiter found or the EOF reached.
	 * 
	 * @param startPos the starting position for the search
	 * @throws IOException 
	 */
	private int scanToken(int startPos) throws IOException {
		int pos = data.indexOf(delimiter, startPos);
		// A token with no delimiter keeps growing the buffer until EOF.
		while (pos == -1 && !EOF) {
			pos = readSome(startPos);
		}
		return pos;
	}

	/**
	 * Reads until the delimiter is found, and then skips past the delimiter.
	 * 
	 * @param startPos the starting position for the first search
	 */
	public void skipToken(int startPos) throws IOException {
		// read data until the data buffer has a delimiter in it, discarding buffered data without one.
		// The hasMoreTokens call may read data after the delimiter;
		int position = data.indexOf(delimiter, startPos);
		while (position == -1 && !EOF) {
			// Buffered text without a delimiter is discarded before the next read, but for a tail
			// that may begin the delimiter.
			data.delete(0, Math.max(0, data.length() - (delimLength - 1)));
			position = readSome(0);
		}
		// trim the first part of the buffer until after the delimiter
		if (position > -1) {
			// Removes everything up to and including the delimiter.
			data.delete(0, position + delimLength);
		}
		// Any delimiter position found earlier no longer matches the shortened buffer.
		nextTokenPos = -1;
	}

	
	/**
	 * Returns the next token from this tokenizer.
	 * Use hasMoreTokens to know whether we have data.
	 * 
	 * @return the next token from this tokenizer, up to the next delimiter (not including the delimiter), or null.
	 * Will return whatever remains to be read before EOF as a token even if no delimiter.
	 * @throws IOException 
	 */
	public String nextToken() throws IOException {
		
		String token = null;
		
		// if the start position isn't set, either call hasMoreTokens to find it or the buffer had no delimiter;
		if (nextTokenPos == -1) {
			nextTokenPos = scanToken(0);
		}		
		
		if (nextTokenPos >= 0) {
			token = data.substring(0, nextTokenPos);
			// Example with delimiter ",": data "a,b" and nextTokenPos 1 give token "a" and leave
			// "b".
			data.delete(0, nextTokenPos + delimLength);
			nextTokenPos = -1;
		} else {
			// EOF without delimiter.  return the remaining data as the last token;
			token = data.toString();
			// Once drained, this returns "" rather than null.
			data.setLength(0);
		}
		return token;
	}	
	
	/**
	 * Peek at bytes in the stream, but do not move past them (skipper can).
	 * @param length bytes to peek at.
	 * @return the bytes in the stream.  If the stream is EOF returns the remaining unread bytes.
	 */
	public String peek(int length) throws IOException {

		int pos = 0;
		// we have less than length in the buffer, read more data
		while (data.length() < length && !EOF) {
			// Reads repeat until length chars are buffered or EOF; lengths are counted in chars.
			pos = readSome(pos);
		} 
		
		// return the lesser of the data;
		if (data.length() > length) {
			return data.toString().substring(0, length);
		} else {
			// EOF, return whatever is in the buffer;
			return data.toString();
		}
		
    }


	/**
	 * Skip ahead a certain number of bytes.
	 * Skip each byte in the buffer and then just skip it in underlying stream.
	 * @param length number of bytes to skip.
	 */
	public void skip(int length) throws IOException {
		if (data.length() < length) {
			// skip whatever is left in the buffer;
			int streamSkip = length - data.length();
    		// delete all data in the buffer and move it ahead in the stream;
    		data.setLength(0);
    		// The remainder beyond the buffer is skipped in the reader without being buffered.
    		reader.skip(streamSkip);
		} else {
			data.delete(0, length);
		}
		// Any delimiter position found earlier no longer matches the shortened buffer.
		nextTokenPos = -1;
	}

	
	/**
	 * Change the delimiter used between tokens.
	 * @param delimiter next token delimiter.
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
		// A position found with the old delimiter would have the wrong length and meaning.
		this.delimLength = delimiter.length();
		
		// invalidate any delimiter position based on the previous delimiter (should be very rare).
		nextTokenPos = -1;
	}
	
}
