package com.elsatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Output stream that sync's to disk when closed.
 * <p>
 * This stream uses boolean state to manage close() semantics in order to 
 * keep the same contract as super-class, but also pave the way for new 
 * implementations that allow calling close() more than once.
 */
public class SyncFileOutputStream extends FileOutputStream {

	private boolean _closed;
	
	/**
	 * @see FileOutputStream#FileOutputStream(File)
	 */
	public SyncFileOutputStream(File file) throws FileNotFoundException {
		super(file);
	}

	/**
	 * @see FileOutputStream#FileOutputStream(File, boolean)
	 */
	public SyncFileOutputStream(File file, boolean append) throws FileNotFoundException {
		super(file, append);
	}

	/**
	 * @see FileOutputStream#FileOutputStream(String)
	 */
	public SyncFileOutputStream(String file) throws FileNotFoundException {
		super(file);
	}

	/**
	 * @see FileOutputStream#FileOutputStream(String, boolean)
	 */
	public SyncFileOutputStream(String file, boolean append) throws FileNotFoundException {
		super(file, append);
	}
	
	/**
	 * @see FileOutputStream#close()
	 * @see #closeImpl(boolean)
	 */
	@Override
	public final void close() throws IOException {
		// The flag is set before closeImpl runs, so a second close does nothing even if the first
		// one threw.
		if (!_closed) {
			_closed = true;
			closeImpl();
		}
	}

	/**
	 * @see #closeImpl(boolean)
	 */
	protected void closeImpl() throws IOException {
		// The default close always syncs. A subclass can override this to call closeImpl(false)
		// and skip the sync.
		closeImpl(true);
	}
	
	/**
	 * Performs stream closing, optionally also doing sync of all buffers before closing.
	 * <p>
	 * This method is meant to be called when {@link #close()} is invoked, 
	 * and the {@code doSync} argument determines if sync should be called.
	 * 
	 * @param doSync {@code true} if buffers should be sync'ed before close
	 * @throws IOException if the sync or the close fails
	 * 
	 * @see FileUtil#sync(FileOutputStream)
	 */
	protected void closeImpl(boolean doSync) throws IOException {
		try {
			if (doSync) {
				// The sync must happen before super.close(), while the stream is still open.
				FileUtil.sync(this);
			}
		} finally {
			// closed even when the sync fails, since a later close() does nothing
			super.close();
		}
	}
	
}
