package com.elsatia.util;

/** 
 * String tokenizer supporting multi-character delimiters, escape strings and text qualifiers.
 *
 */
public class BStringTokenizer {

	private final String str;
	private final String delimiters;
	private final String escape;
	/**
	 * Start of the next token; -1 means exhausted.
	 */
	private int index;
	private final boolean removeEscape;
	private String textQualifier;
	private String escapeForEscape;

	public BStringTokenizer(String str, String delimiters) {
		this(str, delimiters, null, false);
	}

	public BStringTokenizer(String str, String delimiters, String escape) {
		this(str, delimiters, escape, false);
	}

	public BStringTokenizer(String str, String delimiters, String escape, boolean removeEscape) {
		this.str = str;
		this.delimiters = delimiters;
		this.escape = escape;
		this.removeEscape = removeEscape;
		this.textQualifier = null;
		this.escapeForEscape = null;
		index = 0;
	}

	public boolean hasMoreTokens() {
		// index equal to str.length() still yields one final empty token, so "a," with "," gives
		// "a" then "".
		return (str != null && index <= str.length() && index != -1);
	}

	public String nextToken() {
		StringBuffer token = new StringBuffer();
		// handle a token that starts with the text qualifier
		if (textQualifier != null) {
			// Establish if the token is qualified should qualifier be present in flow definition
			// & start qualifier  position should the token start at the index position
			int qPos = str.indexOf(textQualifier, index );
			// A qualifier counts only when it starts exactly at the token start.
			if (qPos == index ) {
				// if so - establish token by stepping thro data until reach the 
				// first qualifer that is not an escape char
				qPos += textQualifier.length();
				// Opening and closing qualifiers are kept in the returned token.
				token.append(textQualifier);
				int pos = -1;
				while ((pos = str.indexOf(textQualifier, qPos)) > -1) {
					if (!isEscaped(str, escape, index, pos)) { // not escaped
						token.append(str.substring(qPos, pos));
						token.append(textQualifier);
						// found the end of token
						break;
					}
					else {
						// this text qualifier is escaped so should be escape of 
						// text qualifier only if same same escape char defined thus
						// check qpos-escape.length is also a escape char - in which
						// case both the escpae chars are is part of qualifying data
						int escPos =  pos - escape.length();
						// With no escapeForEscape set, an escaped qualifier is always taken as
						// literal text.
						if (!isEscaped(str, escapeForEscape, index, escPos)) {
							if (removeEscape) {
								token.append(str.substring(qPos, escPos));
							}
							else {
								// continue to end of token qualifier - and add qualifier
								// to token
								token.append(str.substring(qPos, pos));
							}
							qPos = pos + textQualifier.length();
							token.append(textQualifier);
						}
						else {
							if (removeEscape) {
								token.append(str.substring(qPos, escPos- escapeForEscape.length())+
													  str.substring(escPos, pos));
							} else {
								// assume  as escExscefor previous section if
								// both are escape chars the 1st is treated as EscepeForEscape
								token.append(str.substring(qPos, pos)); 
							}
							// found the end of token - the closing qualifier is kept, as on the
							// unescaped path
							token.append(textQualifier);
							break;
						}
					}
				}
				// end of data reached - set index to -1 to indicate no more tokens
				if (pos == -1) {
					// An unterminated qualifier makes the rest of the string the last token.
					index = -1;
					token.append(str.substring(qPos));
					return token.toString();
				} else {
					// move index past the end qualifier so the delimiter search continues from there
					index = pos + textQualifier.length();
				}
		
			}	
		}
		int pos = -1;
		// set up start position based assuming not string qualified should contain a delimeter as next non-escaped char
		// otherwise no token qualified
		int qPos = index;
		// delimiters is matched as one whole string, not as a set of single characters.
		while ((pos = str.indexOf(delimiters, qPos)) > -1) {
			// Escapes are tested from the token start, so an escape before index never applies.
			if (!isEscaped(str, escape, index, pos)) {
				// not escaped - ending token
				token.append(str.substring(qPos, pos));
				break;
			}
			else {
				// check next char before this to see if it is an escape token
				// thsi is indicated if the delimeter is escaped by something also escaped
				// 2 escapes before delimiter mean the 1st is actually escape for the second
				// so delemeter not escaped in this case
				int escPos =  pos - escape.length();
				if (!isEscaped(str, escapeForEscape, index, escPos)) {
					// 1st escape char not escaped by another so continuing
					//  depending on excape token settings
					if (removeEscape) {
						token.append(str.substring(qPos, escPos));
					}
					else {
						// continue to find next end token position
						token.append(str.substring(qPos, pos));
					}
					// found escaped end of token marker
					// and token has been extracted -  record start ofnew token
					qPos = pos + delimiters.length();
					// An escaped delimiter stays in the token as literal text.
					token.append(delimiters);
				}
				else {
					// escape for escape char 
						// continue to find next end token position
					if (removeEscape) {
						// Example with escape and escapeForEscape both "\": for a\\,b (two
						// backslashes) the token is a\ here, a\\ without removeEscape, and the
						// next token is b.
						token.append(str.substring(qPos, escPos - escapeForEscape.length())+
										    str.substring(escPos,pos)); // elimnate escape chars
					} else {
						// assume  as escExscefor previous section if
						// both are escape chars the 1st is treated as EscepeForEscape
						token.append(str.substring(qPos, pos)); 
					}
					// found end of token..
					break;
				}
			}
		}
		if (pos == -1) {
		   token.append(str.substring(qPos));
			index = -1;
		} else {
			// The next token starts just after the delimiter.
			index = pos +  delimiters.length();
		}
		return token.toString();
	}
	
	private static boolean isEscaped(String inStr, String esc, int start, int pos) {
		if ( esc == null) {
			return false; 
		}
		// Only text from the token start up to pos is tested, so a match at the token start is
		// never escaped and a negative or earlier pos is never escaped.
		if (pos > start) { // at start rather than 1 back since 1st characcter could be escape char
			String test = inStr.substring(start, pos);
			if (test.endsWith(esc)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts from the start of the string, not from index, so it gives the total and consumes
	 * nothing.
	 */
	public int countTokens() {
		int count = 0;
		int current = 0;
		
		// handle tokens that start with the text qualifier
		if (textQualifier != null) {
			while (current > -1) {
				// Establish if the token is qualified should qualifier be present in flow definition
				// & start qualifier  position should the token start at the index position
				int qPos = str.indexOf(textQualifier, current );
				if ( qPos == current) {
					// if so - establish end of token qualifier searching throughthe data until 
					// reach the first qualifer that is not an escape char or end of file is reached
					current += textQualifier.length();
					current = getNextPosition(current, textQualifier);
					// go around again looking next token;; an unterminated qualifier is the last token
					if (current > -1) {
						current = getNextPosition(current, delimiters);
					}
				}
				else {
					// find next delimeter not escaped
					current = getNextPosition(current, delimiters);
				}
				// Every pass counts one token, including the one after the last delimiter: "a,b,"
				// counts 3.
				count++;
			}
		} else {
			while (current > -1) {
				current = getNextPosition(current, delimiters);
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns the index just past the first unescaped delimiter at or after current, or -1 if none.
	 */
	private int getNextPosition(int current, String delimiter) {
		int pos = -1;
		int qPos = current;
		while ((pos = str.indexOf(delimiter, qPos)) > -1) {
		if (!isEscaped(str, escape, current, pos)) {
			 // not escaped - ending token
			break;
		}
		else {
			// check next char before this to see if it is an escape token
			// thsi is indicated if the delimeter is escaped by something also escaped
			// 2 escapes before delimiter mean the 1st is actually escape for the second
			// so delemeter not escaped in this case
			int escPos =  pos - escape.length();
			// continue to find next end token position
			 qPos = pos + delimiter.length();
			// An escape that is itself escaped leaves this match unescaped, so it ends the token.
			if (!isEscaped(str, escapeForEscape, current, escPos)) {
				 // searching along the amount of data for the token 
				 continue;
			 } else {
 				// escape for escape char - thus indicates end of token since 
				 // the delimter is not escaped
				 break;
			 }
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
