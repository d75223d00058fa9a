/*
 * Hands out increasing int numbers per named counter, kept in a ".ctr" file so values carry on
 * across runs. Each instance reserves a batch of numbers from the file at once and serves them
 * from memory until the batch runs out. The storage strategy is chosen once from a system property
 * and decides whether the file is also locked against other processes.
 */
package com.elsatia.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Counter
{
	public static final String KEY_MULTI_PROCESS = "com.elsatia.util.counter.multiProcess";
	public static final int DEFAULT_BATCH_SIZE = 1; // defaults to no batching
	
	private static final String COUNTER_FILE_SUFFIX = ".ctr";
	private static final int INITIAL_COUNT = 1;

	private static final Storage STORAGE = Boolean.getBoolean(KEY_MULTI_PROCESS) ?
				new MultiProcessStorage() :
				new Storage();

	private final String _counterName;
	private final int _batchSize;
	private final File _counterFile;
	private int _currentCount;
	private int _currentBatchEnd;

	Counter(File counterDir, String counterName, int batchSize)
	{
		_counterName = counterName;
		_batchSize = batchSize;
		_counterFile = new File(counterDir, _counterName + COUNTER_FILE_SUFFIX);
	}

	public static Counter getCounter(String counterName) throws IOException
	{
		return Counters.defaultInstance().getCounter(counterName);
	}

	public static Counter getCounter(String counterName, int batchSize) throws IOException
	{
		return Counters.defaultInstance().getCounter(counterName, batchSize);
	}

	public synchronized int next() throws IOException
	{
		return nextGroup(1);
	}

	public synchronized int nextGroup(int groupSize) throws IOException
	{
		if (groupSize < 1)
		{
			throw new IllegalArgumentException("group size may not be < 1");
		}
		
		// Both fields start at 0, so the first call always reads the file. With batch size 10 and
		// an empty file, storage returns 1 and writes 11, so calls give 1 to 10; the eleventh sees
		// 11 + 1 > 11 and reserves 11 to 20.
		if (_currentCount + groupSize <= _currentBatchEnd)
		{
			int current = _currentCount;
			_currentCount += groupSize;
			return current;
		}
		
		// A group larger than the batch gets a batch of its own size, so the whole group stays
		// contiguous.
		int nextBatchSize = Math.max(_batchSize, groupSize);
		int current = STORAGE.nextBatch(_counterFile, nextBatchSize);
		_currentCount = current + groupSize;
		_currentBatchEnd = current + nextBatchSize;
		return current;
	}

	private static class Storage
	{
		public int nextBatch(File counterFile, int batchSize) throws IOException
		{
			RandomAccessFile raf = null;
			
			try
			{
				raf = new RandomAccessFile(counterFile, "rw");
				acquireLock(raf);
				int currentCount = readCounter(raf);
				writeCounter(currentCount + batchSize, raf);
				raf.close();
				return currentCount;
			}
			finally
			{
				IOUtil.closeQuietly(raf);
			}
		}

		protected void acquireLock(RandomAccessFile raf) throws IOException
		{
		}
		
		private int readCounter(RandomAccessFile raf) throws IOException
		{
			int length = (int)raf.length();
			// An empty file, including one just created by opening in "rw" mode, starts the count
			// at 1.
			if (length == 0)
			{
				return INITIAL_COUNT;
			}
			byte[] fisBytes = new byte[length];
			raf.readFully(fisBytes);
			return Integer.parseInt(new String(fisBytes, StringUtil.ASCII_CHARSET));
		}

		private void writeCounter(int newCount, RandomAccessFile raf) throws IOException
		{
			raf.setLength(0);
			raf.write(String.valueOf(newCount).getBytes(StringUtil.ASCII_CHARSET));
			raf.getChannel().force(true);
		}
	}

	private static class MultiProcessStorage extends Storage
	{
		private MultiProcessStorage()
		{
			super();
		}
		
		@Override
		protected void acquireLock(RandomAccessFile raf) throws IOException
		{
			// The lock lasts until nextBatch closes the file and its channel.
			raf.getChannel().lock();
		}
	}
}
