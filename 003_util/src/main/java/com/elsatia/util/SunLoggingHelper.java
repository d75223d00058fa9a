package com.elsatia.util;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.elsatia.util.LogUtil.CallerFilter;
import com.elsatia.util.LogUtil.LoggingHelper;

import sun.misc.JavaLangAccess;
import sun.misc.SharedSecrets;

/**
 * Helper class that pokes around the guts of core JRE Logging
 * <p>
 * This class creates customized log records in order to allow the log utility
 * to properly determine the correct call site to report in log messages.
 * <p>
 * This helper is useful in cases where debugging involves lots of utility
 * calls, where the utilities exist in a common utility class.  Example:
 * <pre>
 * -- BEGIN utility class
 * public void logStackFrames() {
 * 	
 *   Logger logger = LogUtil.getLogger(getClass());
 *   StringBuilder sb = new StringBuilder();
 *   StackTraceElement[] stack = new Throwable().getStackTrace();
 *   for (int i = 1; i < stack.length; i++) {
 *     sb.append("    ").append(stack[i]).append('\n');
 *     LogUtil.fine(sb.toString(), true); 
 *   }
 * }
 * -- END utility class
 * 
 * -- BEGIN test class
 * try {
 *   String s = null;
 *   s.toString();
 * } catch (Throwable t) {
 *   Utility utility = new Utility();
 *   utility.logStackFrames();
 * }
 * -- END test class
 * </pre>
 * 
 * Now if the above test class is debugged using a logging level of 
 * {@link Level#FINE DEBUG} or higher, the lines being logged by 
 * {@code Utility.logStackFrames()} will show the call site as the 
 * catch within the test class instead of anywhere in the Utility class. 
 * Of course, the invocation of logStackFrames()
 * can be changed to some other Level, but it is recommended to use 
 * {@link LogUtil#fine(java.util.logging.Logger, String, Object...)} 
 * in order to provide consistency in debug reporting.
 */
final class SunLoggingHelper extends LoggingHelper {

	private static final String UTIL_CLASS_NAME = "com.elsatia.util.LogUtil";
	
	private static final CallerFilter UTIL_CALLER_FILTER = new CallerFilter() {
		@Override
		public boolean isLogClass(String className) {
			// Exact match on the class name, so only frames of LogUtil itself count as logging
			// frames, not its nested classes.
			return className.equals(UTIL_CLASS_NAME);
		}
	};
	
	private static final Field NEED_INFER_FIELD;
	
	static {
		try {
			// Reads the private flag of LogRecord reflectively, so inference runs only while the
			// JDK itself still considers the caller unknown.
			Field f = LogRecord.class.getDeclaredField("needToInferCaller");
			f.setAccessible(true);
			NEED_INFER_FIELD = f;
			// just in case:
			JavaLangAccess.class.getMethod("getStackTraceDepth", Throwable.class);
			JavaLangAccess.class.getMethod("getStackTraceElement", Throwable.class, Integer.TYPE);
			SharedSecrets.getJavaLangAccess();
		} catch (Exception e) {
			// Any missing field or method fails class initialization here, so the helper is never
			// used half-working.
			throw new RuntimeException(e);
		}
	}

	private static class ExtLogRecord extends LogRecord {

		private static final long serialVersionUID = 20120906L;
		
		ExtLogRecord(final Level level, final String msg) {
			super(level, msg);
		}
		
		protected CallerFilter getCallerFilter() {
			return UTIL_CALLER_FILTER;
		}
		
		@Override
		public String getSourceClassName() {
			// Inference is deferred until a source name is first asked for. The setters used by
			// inferContext clear the JDK flag, so the base class does not infer again and
			// overwrite the result.
			if (needToInferCaller(this)) {
				inferContext(this);
			}
			return super.getSourceClassName();
		}

		@Override
		public String getSourceMethodName() {
			if (needToInferCaller(this)) {
				inferContext(this);
			}
			return super.getSourceMethodName();
		}
		
	}
	
	private static final class CustomLogRecord extends ExtLogRecord {
		
		private static final long serialVersionUID = 20120906L;
		
		/**
		 * Not serialized. A deserialized record returns a null filter, and inferContext then
		 * leaves it unchanged.
		 */
		private final transient CallerFilter _callerFilter;
		
		CustomLogRecord(final CallerFilter callerFilter, final Level level, final String msg) {
			super(level, msg);
			_callerFilter = callerFilter;
		}

		@Override
		protected CallerFilter getCallerFilter() {
			return _callerFilter;
		}
	}

	/**
	 * Create a LogRecord with the indicated parameters. But, override
	 * {@link LogRecord#getSourceClassName()} and {@link LogRecord#getSourceMethodName()}
	 * so that they return utility wrapper calls where they are being called, rather
	 * than from somewhere in Logging.class.
	 * 
	 * @param level message level
	 * @param msg message text
	 * @return new LogRecord
	 */
	@Override
	public LogRecord createRecord(Level level, String msg) {
		return new ExtLogRecord(level, msg);
	}
	
	/**
	 * Create a LogRecord with the indicated parameters. But, override
	 * {@link LogRecord#getSourceClassName()} and {@link LogRecord#getSourceMethodName()}
	 * so that they return the log calls where they are being called, depending on settings
	 * in <code>callerFilter</code>.
	 * 
	 * @param callerFilter class which inspects to stack frames, determining which of them are 
	 * 		  part of the Logging instrumentation.  Inspects stack frames in order of calls, until
	 * 		  a frame indicated by <code>callerFilter</code> as being an internal
	 * 		  logging frame is encountered, after which the first following
	 * 		  stack frame not indicated as a logging frame is reported as the caller.
	 * @param level message level
	 * @param msg message text
	 * @return new LogRecord
	 */
	@Override
	public LogRecord createRecord(CallerFilter callerFilter, Level level, String msg) {
		return new CustomLogRecord(callerFilter, level, msg);
	}
	
	private static boolean needToInferCaller(ExtLogRecord rec) {
		try {
			// Any reflective failure reports false, which leaves the source names to the base
			// LogRecord.
			return ((Boolean) NEED_INFER_FIELD.get(rec)).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}
	
	private static void inferContext(ExtLogRecord rec) {
		try {
			CallerFilter callerFilter = rec.getCallerFilter();
			// A null filter means the record keeps whatever names it already has.
			if (callerFilter == null) {
				return;
			}
			JavaLangAccess access = SharedSecrets.getJavaLangAccess();
			// A fresh Throwable captures the current stack, and its frames are read one index at a
			// time.
			Throwable throwable = new Throwable();
			int depth = access.getStackTraceDepth(throwable);
			// Two phases: skip frames until the first logging frame, then report the first
			// non-logging frame after it. If either phase finds nothing, the record is left
			// unchanged.
			boolean lookingForClazz = true;
			for (int ix=0; ix < depth; ix++) {
				StackTraceElement frame = access.getStackTraceElement(throwable, ix);
				String cname = frame.getClassName();
				if (lookingForClazz) {
					if (callerFilter.isLogClass(cname)) {
						lookingForClazz = false;
					}
				} else if (!callerFilter.isLogClass(cname)) {
					rec.setSourceClassName(cname);
					rec.setSourceMethodName(frame.getMethodName());
					return;
				}
			}
		} catch (SecurityException e) {
			// caller cannot be inferred; leave the record unchanged
		}
	}
	
}
