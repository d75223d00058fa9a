package com.elsatia.util;

import com.elsatia.util.retry.PhasedRetry;
import com.elsatia.util.retry.RetryException;
import com.elsatia.util.retry.RetryStrategy;
import com.elsatia.util.retry.Retryable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Maintains a record of integer values into a file.  Provides the ability to
 * query the persistent file for the existence or non-existence of a specific
 * Integer value and to update the file with new values.  This uses a FileLock 
 * to ensure multiple processes may update the file in a serial fashion.  
 * 
 * This implementation can be used to maintain a "windowed" sequence that implements 
 * a circular buffer with a configurable size, for example, a list of the 500 most recently
 * seen values.
 * 
 * 
 * 
 * File format:
 * The file contains the following structure;
 *   signed int(4 byte) windowSize
 *   remainder of file -- sequence of signed int(4 byte).
 *     1.  positive values indicate a sequence value of that number
 *     2.  negative values indicate that the sequence value is the 
 *         absolute of that number up to and including the next number
 *         encountered.
 * 
 */
public class SequenceImpl implements Sequence {
	
	/**
	 * Trimming waits until the value span exceeds the window by 10%. With window 500, the buffer
	 * is 500 + 50 = 550. A set spanning 0..550 is cut to 51..550, the last 500 values.
	 */
	private static final double WINDOW_BUFFER_PERCENTAGE = .1;
	
    private static final RetryStrategy LOCK_RETRY = !SystemUtil.IN_UNIT_TEST
            ? new PhasedRetry(3)
            : new PhasedRetry(3, 0, 0, 0, 0) {
                	@Override
					public Level getFailureLogLevel(int retryNumber) {
                	    return Level.FINE; 
                	}
                };
    
	static final String SEQUENCE_FILE_SUFFIX = ".seq";
	/**
	 * This is the sentinel reset uses to clear everything, so -1 cannot be requested as an actual
	 * minimum.
	 */
	private static final int CLEAR = -1;
	
	private final String _sequenceName;
	private final File _sequenceFile;
	/**
	 * _seq and _intSet are non-null only between beginTransaction and endTransaction. All
	 * set-based methods must be called inside that window.
	 */
	private SequenceFile _seq;
	
	private BoundedIntegerSet _intSet;
	
	/**
	 * Create a new Sequence.
	 * 
	 * @param sequenceDir
	 * @param sequenceName
	 */
	public SequenceImpl(final File sequenceDir, final String sequenceName) {
		_sequenceName = sequenceName;
		_sequenceFile = new File(sequenceDir, _sequenceName + SEQUENCE_FILE_SUFFIX);
	}

	/* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#beginTransaction()
	 */
	@Override
	public boolean beginTransaction() throws Exception {
		// acquire a file lock and read into memory 
		_seq = SequenceStorage.beginTransaction(_sequenceFile);
		if (_seq == null) {
			throw new IOException("Unable to access sequence file. " + _sequenceName);
		}
		
		_intSet = SequenceStorage.readSequence(_seq);
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#endTransaction()
	 */
	@Override
	public void endTransaction() throws Exception {
		// commit the changes to disk and close the file lock
		if (_seq != null) {
			// Changes are written while the lock is still held, and only then released. In-memory
			// state is dropped even when no transaction was open.
			try {
				SequenceStorage.writeSequence(_intSet, _seq);
			} finally {
				SequenceStorage.endTransaction(_seq);
			}
		}
		_intSet = null;
		_seq = null;
	}
	
	/* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#containsValue(java.lang.Integer)
	 */
	@Override
	public boolean containsValue(Integer val) throws IOException {
		return _intSet.contains(val);
	}

	/* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#updateSequence(java.util.Collection)
	 */
	@Override
	synchronized public void updateSequence(Collection<Integer> vals) throws IOException {
		_intSet.addAll(vals);
	 }
	 
	 /* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#updateSequence(java.lang.Integer)
	 */
	@Override
	synchronized public void updateSequence(final Integer val) throws IOException {
		_intSet.add(val);
	 }
	

	 /* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#setWindowSize(int)
	 */
	@Override
	public void setWindowSize(final int size) {
		_intSet.setWindowSize(size);
	 }
	 
	 /* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#getCurrentSequence()
	 */
	@Override
	synchronized public Iterator<Integer> getCurrentSequence() throws IOException {
		return _intSet.iterator();
	 }

	/* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#getName()
	 */
	@Override
	public String getName() {
		return _sequenceName;
	}

	/* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#reset(int)
	 */
	@Override
	public void reset(int minimum) {
		// If minimum is above the last value, everything is cleared. If it is between first and
		// last, lower values are dropped. If it is at or below first, nothing changes. For
		// {5..10}: reset(12) empties the set, reset(7) keeps 7..10, and reset(5) keeps all.
		if ((minimum == CLEAR) || (minimum > _intSet.getLastInt())) {
			_intSet.clear();
		}
		else if (minimum > _intSet.getFirstInt()) {
			setMinimumValue(minimum, _intSet);
		}
	}

	/**
	 * Sets the lowest sequence value (minimum) to the new value provided.
	 * 
	 * @param min The new lowest sequence value.
	 * @param intSet The BitSet to update.
	 */
	private static void setMinimumValue(final int min, final BoundedIntegerSet intSet) {
		// The mask covers 0..min-1 and grows with min. A minimum of 1,000,000 allocates about 125
		// KB of bits.
		BitSet bitSet = new BitSet(min);
		bitSet.set(0, min);
		IntegerSet allLowerValues = new IntegerSet(0, bitSet);
		
		intSet.removeAll(allLowerValues);
	}
	
	/* (non-Javadoc)
	 * @see com.elsatia.util.Sequence#clear()
	 */
	@Override
	public void clear() {
		reset(CLEAR);
	}
	
    /**
	 * Handles the OS-level maintenance of the sequence file.
	 */
	private static class SequenceStorage {
		
		protected static SequenceFile beginTransaction(final File file) throws IOException {
		    try {
    		    return new Retryable<SequenceFile>(LOCK_RETRY) {
    		        @Override
    		        protected SequenceFile execute() throws Exception {
    		            return acquireLock(file);
    		        }
    		    }.call();
		    }
		    catch (RetryException e) {
		        throw new IOException("Unable to obtain file lock on " + file.getName(), e);
		    }
		}
		
		protected static void endTransaction(final SequenceFile sequenceFile)
				throws IOException {
			releaseLock(sequenceFile);
		}
		
		/**
		 * Acquires a lock on the sequence file provided.
		 * 
		 * @param file
		 * @return
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		protected static SequenceFile acquireLock(final File file) throws IOException {
			RandomAccessFile lockFile = null;
			RandomAccessFile raf = null;
			try {
				// get the sequence file.
				raf = new RandomAccessFile(file, "rw");
				
				// the lock is taken on a separate ".lck" file next to the sequence file
				File lck = new File(file.getParentFile(), file.getName() + ".lck");
				lockFile = new RandomAccessFile(lck, "rw");
				// lock() blocks until another process releases the lock. A second lock from this
				// same JVM throws OverlappingFileLockException instead of waiting.
				FileLock fileLock = lockFile.getChannel().lock();
				
				// access the persistent sequence file
				SequenceFile sequenceFile = new SequenceFile(raf, fileLock);
				if (!file.exists()) {
					writeSequence(new BoundedIntegerSet(), sequenceFile);
				}
				return sequenceFile;
			} catch (IOException | RuntimeException e) {
				// the lock file stays open while the lock is held; SequenceFile.close closes it
				IOUtil.closeQuietly(lockFile);
				IOUtil.closeQuietly(raf);
				throw e;
			}
		}
		
		/**
		 * Releases the lock on the sequence file provided.
		 * 
		 * @param sequenceFile
		 * @throws IOException 
		 */
		protected static void releaseLock(final SequenceFile sequenceFile)
				throws IOException {
			IOUtil.closeQuietly(sequenceFile);
		}
		
		/**
		 * Reads the window size and the sequence values from the sequence file.
		 * 
		 * @param sequenceFile
		 * 
		 * @return the sequence read from the file
		 * @throws IOException 
		 */
		protected static BoundedIntegerSet readSequence(final SequenceFile sequenceFile) throws IOException {
			BoundedIntegerSet intSet = new BoundedIntegerSet();
			
			// The first int is the window size. Integer division ignores a trailing partial int,
			// and the loop starts at 1 to skip that header.
			long length = sequenceFile.getSequenceFile().length();
			if (length > 0) {
				long size = length / 4; // int size
				if (size >= 1) {
					intSet.setWindowSize(sequenceFile.getSequenceFile().readInt());
				}
				
				int start = -1;
				for (long i = 1; i < size; i++) {
					int value = sequenceFile.getSequenceFile().readInt();
					// A negative n followed by m means |n|..m inclusive. For example, file ints
					// 500, 3, -5, 8, 12 give window 500 and values 3, 5, 6, 7, 8, 12.
					if (value >= 0) {
						if (start < 0) {
							intSet.add(value);
						}
						else {
							// If a range's end is below its start, the range adds nothing.
							for (int j = start; j <= value; j++) {
								intSet.add(j);
							}
							// reset
							start = -1;
						}
					}
					else {
						start = value * -1;
					}
				}
			}
			
			return intSet;
		}
		
		private static void writeSequence(final BoundedIntegerSet newSequence, final SequenceFile sequenceFile) throws IOException {
			// The window is applied only on write, so the in-memory set may exceed it during a
			// transaction.
			updateWindow(newSequence);
			
			// The file is rewritten from scratch on each commit.
			sequenceFile.getSequenceFile().setLength(0);
			sequenceFile.getSequenceFile().seek(0);
			
			sequenceFile.getSequenceFile().writeInt(newSequence.getWindowSize());
			
			if (!newSequence.isEmpty()) {
				// find a range and write it
				Iterator<Integer> intIt = newSequence.iterator();
				// Runs of consecutive values from the iterator become one range pair, and isolated
				// values become single ints. {3,5,6,7,8,12} is written as 3, -5, 8, 12.
				int start = intIt.next();
				int ctr = start;
				while (intIt.hasNext()) {
					int current = intIt.next();
					if (current == (ctr + 1)) {
						ctr++;
					}
					else {
						if (start == ctr) {
							sequenceFile.getSequenceFile().writeInt(start);
						}
						else {
							writeIntegerRange(sequenceFile, start, ctr);
						}
						start = current;
						ctr = start;
					}
				}
				
				// This writes the final run, which the loop never writes.
				if (ctr > start) {
					writeIntegerRange(sequenceFile, start, ctr);
				}
				else {
					sequenceFile.getSequenceFile().writeInt(start);
				}
			}
	
			// force a synch to disk
			sequenceFile.getSequenceFile().getChannel().force(true);
		}
		

		/**
		 * Drops the lowest values once the sequence spans more than the window size plus
		 * a buffer, keeping only the last window size values.
		 * 
		 * @param sequence
		 */
		private static void updateWindow(BoundedIntegerSet sequence) {
			if (sequence.isEmpty()) {
				return;
			}
			
			int windowPlusBuffer = sequence.getWindowSize() + (int)(sequence.getWindowSize() * WINDOW_BUFFER_PERCENTAGE);
			if ((sequence.getLastInt() - windowPlusBuffer) >= sequence.getFirstInt()) {
				setMinimumValue(sequence.getLastInt() - sequence.getWindowSize() + 1, sequence);
			}
		}
		
		private static void writeIntegerRange(final SequenceFile sequenceFile, final int start, final int end) throws IOException {
			if (start == 0) {
				// -0 would read back as a single 0, so 0 is written alone and the range starts at 1
				sequenceFile.getSequenceFile().writeInt(0);
				writeIntegerRange(sequenceFile, 1, end);
				return;
			}
			// add a representation of the range to the stream
			sequenceFile.getSequenceFile().writeInt(start * -1);
			sequenceFile.getSequenceFile().writeInt(end);
		}
	}
	
	/**
	 * This owns the open sequence file and its lock. close() releases the lock and closes the lock
	 * file before closing the sequence file.
	 */
	private static class SequenceFile implements Closeable {
		private RandomAccessFile _raf;
		private FileLock _lock;
		
		public SequenceFile(RandomAccessFile raf, FileLock lock) {
			super();
			_raf = raf;
			_lock = lock;
		}
		
		public RandomAccessFile getSequenceFile() {
			return _raf;
		}

		@Override
		public void close() throws IOException {
			if (_lock != null) {
				_lock.release();
				IOUtil.closeQuietly(_lock.channel());
			}
			IOUtil.closeQuietly(_raf);
		}
	}
}
