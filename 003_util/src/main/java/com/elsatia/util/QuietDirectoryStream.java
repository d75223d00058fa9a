package com.elsatia.util;

import java.nio.file.DirectoryStream;

/**
 * Extension to {@link DirectoryStream} adding the method {@link #isEmpty()}.
 * <code>isEmpty()</code> shall return <code>true</code>
 * if there are no (further) elements in the stream.
 *
 */
public interface QuietDirectoryStream<T> extends DirectoryStream<T> {

	
	/**
	 * @return <code>true</code> if stream has no further elements, otherwise <code>false</code> 
	 */
	boolean isEmpty();
	
	/**
	 * Same as {@link DirectoryStream#close()}, but
	 * this method shall never throw {@link java.io.IOException}s.
	 * 
	 */
	@Override
	void close();
	
}
