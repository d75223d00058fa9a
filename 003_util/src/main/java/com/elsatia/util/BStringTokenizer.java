package com.elsatia.util;

/**
 * 
 * A streaming tokenizer: 
 * <pre>
 * BStringTokenizer stk = new BStringTokenizer(input_string, "\n", "\\");
 * String token = null;
 * while (stk.hasMoreTokens())
 * {
 * 	if ((token = stk.nextToken(true)) != null)
 * 		log("Token: "+token+"\n");
 * }
 * </pre>
 * 
 */
public class BStringTokenizer {

	private final String str; // full string to tokenize
	private final String delimiters; // delimiter string
	private final String escape; // escape character
	private int index; // position in string
	private final boolean removeEscape; // strip escape character out of the return token
	private String textQualifier; // quoted string qualifier, if any.
	private String escapeForEscape; // If an escape character is repeated that qualifies the escape character

	public BStringTokenizer(String str, String delim) {
		this(str, delim, null, false);
	}

	public BStringTokenizer(String str, String delim, String escape) {
		this(str, delim, escape, false);
	}

	public BStringTokenizer(String str, String delim, String escape,
			boolean removeEscape) {
		this(str,delim,escape,null,removeEscape);
	}
	
	public BStringTokenizer(String str, String delim, String escape, String escapeForEscape, 
			boolean removeEscape) {
		this.str = str;
		this.delimiters = delim;
		this.escape = escape;
		this.removeEscape = removeEscape;
		this.textQualifier = null;
		this.escapeForEscape = escapeForEscape;

		index = 0;
	}

	public boolean hasMoreTokens() {
		// An index of -1 marks that the last token has been returned. Letting index equal the
		// length yields one final empty token after a trailing delimiter, so "a," split on ","
		// gives "a" and then "".
		return (str != null) && (index <= str.length()) && (index != -1);
	}

	public String nextToken() {
		return nextToken(false);
	}

	/**
	 * 
	 * @param raw
	 *            if true, don't take escape character into account.
	 */
	public String nextToken(boolean raw) {
		StringBuffer sb = new StringBuffer();

		// A qualified token is recognised only when the qualifier starts exactly at the current
		// index, and the qualifiers are kept in the returned token. After the closing qualifier
		// the delimiter scan below still runs, so any text up to the next delimiter is appended as
		// well.
		if (textQualifier != null) {
			int qPos = str.indexOf(textQualifier, index);
			if (qPos == index) {
				qPos += textQualifier.length();
				sb.append(textQualifier);
				int pos = -1;
				while ((pos = str.indexOf(textQualifier, qPos)) > -1) {
					if (raw || !isEscaped(str, escape, index, pos)) {
						// is this the last qualifier?
						sb.append(str.substring(qPos, pos));
						sb.append(textQualifier);
						break;
					}
					else {
						// see if this escape character is escaped itself
						int escPos = pos-escape.length();
						if (!isEscaped(str, escapeForEscape, index, escPos)) {
							
							// see if we need to keep the escape character
							if (removeEscape) {
								sb.append(str.substring(qPos, escPos));
							} else {
								sb.append(str.substring(qPos, pos));
							}
							
							// move the index past the escaped text qualifier
							qPos = pos + textQualifier.length();
							sb.append(textQualifier);
						} else {
							// the escape character is itself escaped, so this
							// text qualifier ends the quoted text.
							if (removeEscape) {
								sb.append(str.substring(qPos, escPos-escapeForEscape.length()) + str.substring(escPos, pos));
							} else {
								sb.append(str.substring(qPos, pos));
							}
							sb.append(textQualifier);
							break;
						}
					}
				}
				if (pos == -1) {
					// no closing qualifier, so go to the end.
					index = -1;
					sb.append(str.substring(qPos));
					return sb.toString();
				} else {
					index = pos + textQualifier.length();
				}
			}
		}
		int pos = -1;
		int qPos = index;


		// The whole delimiters string is matched as one unit, not as a set of characters. With
		// "\r\n", only the pair splits, and a lone "\n" stays in the token.
		while ((pos = str.indexOf(delimiters, qPos)) > -1) {
			
			// Escapes are looked for only between the token start and the delimiter, so an escape
			// before the token's start never applies.
			if (raw || !isEscaped(str, escape, index, pos)) {
				sb.append(str.substring(qPos, pos));
				break;
			} else {
				// see if this escape character is escaped itself
				int escPos = pos-escape.length();
				// With escapeForEscape null this test always passes, so an escaped delimiter is
				// always kept inside the token.
				if (!isEscaped(str, escapeForEscape, index, escPos)) {
					
					// keep the escape character in if we're not removing it
					if (removeEscape) {
						sb.append(str.substring(qPos, escPos));
					} else {
						sb.append(str.substring(qPos, pos));
					}
					
					// move the index past the escaped delimiter
					qPos = pos + delimiters.length();
					// The escaped delimiter becomes part of the token, and scanning resumes just
					// after it.
					sb.append(delimiters);
				} else {
					// the escape character is itself escaped, so this
					// delimiter ends the token.
					if (removeEscape) {
						sb.append(str.substring(qPos, escPos-escapeForEscape.length()) + str.substring(escPos, pos));
					} else {
						sb.append(str.substring(qPos, pos));
					}
					break;
				}
			}

		}

		if (pos == -1) {
			// no further delimiter, so go to the end.
			sb.append(str.substring(qPos));
			index = -1;
		}
		else
			index = pos + delimiters.length();

		return sb.toString();
	}

	// check that the pointer from start to current point is escaped
	private static boolean isEscaped(String inStr, String esc, int start, int pos) {
		if (esc == null)
			return false;
		
		if (pos > start) {
			String test = inStr.substring(start, pos);
			if (test.endsWith(esc)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Count how many tokens are left, taking into account any textQualifiers
	 * that may be set
	 */
	public int countTokens() {
		// Counting always starts at position 0, whatever tokens were already read. Every loop pass
		// adds one, so a string with no delimiter, even an empty one, counts as 1, and "a,b,"
		// counts as 3.
		int count = 0;

		if (textQualifier != null) {
			int current = 0;
			while (current > -1) {
				int qPos = str.indexOf(textQualifier, current);
				if (qPos == current) {
					// skip the opening qualifier and find the closing one
					current += textQualifier.length();
					current = getNextPosition(current, textQualifier);
					// then find the next delimiter; with no closing qualifier the rest is the last token
					if (current > -1)
						current = getNextPosition(current, delimiters);
				}
				else {
					current = getNextPosition(current, delimiters);
				}
				
				count++;
			}
		}

		else {
			int current = 0;
			while (current > -1) {
				current = getNextPosition(current, delimiters);
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns the index just past the first delimiter at or after current that is not escaped, or
	 * -1 if there is none. For "a,b" from 0 with ",", that is 2.
	 */
	private int getNextPosition(int current, String delimiter) {
		int pos = -1, qPos = current;

		while ((pos = str.indexOf(delimiter, qPos)) > -1) {
			if (isEscaped(str, escape, current, pos)) {
				// see if this escape character is escaped itself
				int escPos = pos-escape.length(); 
				if (!isEscaped(str, escapeForEscape, current, escPos)) {
					qPos = pos + delimiter.length();
				} else {
					break;
				}
			} else {
				break;
			}
		}

		if (pos != -1) {
			pos += delimiter.length();
		}

		return pos;
	}

	public String getTextQualifier() {
		return textQualifier;
	}

	public void setTextQualifier(String textQualifier) {
		this.textQualifier = textQualifier;
	}

	public String getEscapeForEscape() {
		return escapeForEscape;
	}

	public void setEscapeForEscape(String escapeForEscape) {
		this.escapeForEscape = escapeForEscape;
	}

}
