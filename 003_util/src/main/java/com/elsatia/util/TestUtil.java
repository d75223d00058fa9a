package com.elsatia.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for providing common testing functionality.
 * 
 */
public final class TestUtil {
	
	private TestUtil() {}

	/**
	 * A per-thread stack of loggers and their previous levels. quietLog pushes to the front and
	 * restoreLog pops from the front, so restores run in reverse order and only on the thread that
	 * changed the level.
	 */
	private static final ThreadLocal<Deque<Map.Entry<Logger, Level>>> OLD_LEVELS =
			new ThreadLocal<Deque<Map.Entry<Logger, Level>>>() {
				@Override
				protected Deque<Map.Entry<Logger, Level>> initialValue() {
					return new LinkedList<Map.Entry<Logger, Level>>();
				}
			};
			
	private static CaptureOutputStream TMP_STD_OUT;
	private static PrintStream ORIG_STD_OUT;

	private static CaptureOutputStream TMP_STD_ERR;
	private static PrintStream ORIG_STD_ERR;

	
	/**
	 * Turn off logging on a class.  To restore the previous logger level, call restoreLog()
	 * @param cl
	 */
	public static void disableLog(Class<?> cl) {
		disableLog(LogUtil.classToLogName(cl));
	}
	
	
	/**
	 * Turn off logging on a Logger.  To restore the previous logger level, call restoreLog()
	 * @param logName
	 */
	public static void disableLog(String logName) {
		quietLog(logName, Level.OFF);
	}
		
	/**
	 * Turn down logging on a Logger to a specified threshold.
	 * To restore the previous logger levels, call restoreLog()
	 * @param logName
	 * @param level
	 */
	public static void quietLog(String logName, Level level) {
		Logger log = Logger.getLogger(logName);
		// May be null when the logger inherits its level. Restoring null brings the inheritance
		// back.
		Level oldLevel = log.getLevel();
		log.setLevel(level);
		OLD_LEVELS.get().addFirst(CollectionUtil.<Logger, Level>newImmutableEntry(log, oldLevel));
	}
	
	/**
	 * Turn off elsatia logging completely.  To restore the previous logger levels, call restoreLog()
	 * 
	 */
	public static void disableElsatiaLog() {
		quietLog("com.elsatia", Level.OFF);
	}

	
	/**
	 * Turns down elsatia logging to severe.  To restore the previous logger levels, call restoreLog()
	 * 
	 */
	public static void quietElsatiaLog() {
		quietLog("com.elsatia", Level.SEVERE);
	}
	
	
	/**
	 * Restores the logging levels previously tuned using disableLog, disableElsatiaLog, or quietLog.
	 * The logger levels can be restored in the reverse order of their tuning.  If the same logger
	 * had its level tuned several times, it can be restored the same number of times.
	 * 
	 */
	public static void restoreLog() {
		// Does nothing when this thread has no saved levels.
		Map.Entry<Logger, Level> e = OLD_LEVELS.get().pollFirst();
		if (e != null) {
			e.getKey().setLevel(e.getValue());
		}
	}
	
	/** Capture stdout. */
	public static synchronized void beginCaptureStdout() {
		// A second call while capturing is ignored, so ORIG_STD_OUT keeps the real stream and
		// captured text is not discarded.
		if (TMP_STD_OUT == null) {
			ORIG_STD_OUT = System.out;
			TMP_STD_OUT = CaptureOutputStream.create();
			System.setOut(TMP_STD_OUT);
		}
	}
	
	/**
	 * Get and reset the content of captured stdout.
	 * 
	 * @return captured stdout.
	 * @throws IllegalStateException if {@link #beginCaptureStdout()}
	 *         has not been called.
	 */
	public static synchronized String getCapturedStdout() {
		if (TMP_STD_OUT == null) {
			throw new IllegalStateException("stdout capture not enabled");
		}
		return TMP_STD_OUT.takeOutput();
	}
	
	/** Restore stdout. */	
	public static synchronized void restoreStdout() {
		PrintStream origStdOut = ORIG_STD_OUT;
		// Fields are cleared first so a later begin call starts a new capture. Calling this
		// without a capture only clears nulls.
		ORIG_STD_OUT = null;
		TMP_STD_OUT = null;
		// restore stdout before making any calls requiring logging to remain 
		if (origStdOut != null) {
			System.setOut(origStdOut);
		}
	}
	
	/** Capture stderr. */
	public static synchronized void beginCaptureStderr() {
		// A second call while capturing is ignored, so ORIG_STD_ERR keeps the real stream.
		if (TMP_STD_ERR == null) {
			ORIG_STD_ERR = System.err;
			TMP_STD_ERR = CaptureOutputStream.create();
			System.setErr(TMP_STD_ERR);
		}
	}
	
	/**
	 * Get and reset the content of captured stderr.
	 * 
	 * @return captured stderr.
	 * @throws IllegalStateException if {@link #beginCaptureStderr()}
	 *         has not been called.
	 */
	public static synchronized String getCapturedStderr() {
		if (TMP_STD_ERR == null) {
			throw new IllegalStateException("stderr capture not enabled");
		}
		return TMP_STD_ERR.takeOutput();
	}
	
	/** Restore stderr. */
	public static synchronized void restoreStderr() {
		PrintStream origStdErr = ORIG_STD_ERR;
		ORIG_STD_ERR = null;
		TMP_STD_ERR = null;
		// restore stderr before making any calls requiring logging to remain
		if (origStdErr != null) {
			System.setErr(origStdErr);
		}
	}
	
	
	// A print stream that captures all printed output to a byte array output
	// stream. This provides support for resetting the content of previously
	// captured output.
	private static final class CaptureOutputStream extends PrintStream {	
		private static final String CHARSET = "UTF-8";
		
		private CaptureOutputStream() throws UnsupportedEncodingException {
			// Auto-flush with a fixed charset. takeOutput decodes using the same charset.
			super(new ByteArrayOutputStream(), true/*autoFlush*/, CHARSET);
		}
		
		private static CaptureOutputStream create() {
			try {
				return new CaptureOutputStream();
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this is not expected to happen.
				throw new IllegalStateException(e);
			}
		}

		/** 
		 * Get the output captured since creation or the last call to
		 * {@link #takeOutput()} and reset the buffer.
		 * @return the captured output.
		 */
		public synchronized String takeOutput() {
			try {
				// Flushed first so output still held in the print stream reaches the byte array
				// before it is read.
				flush();
				String str = ((ByteArrayOutputStream)out).toString(CHARSET);
				// reset stream
				((ByteArrayOutputStream)out).reset();
				return str;
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
