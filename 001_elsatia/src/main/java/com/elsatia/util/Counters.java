/*
 * Keeps one Counter per cleaned name for a directory, so repeated lookups of a name share one
 * in-memory batch. A lazily built default instance uses the "counter" folder under the working
 * directory.
 */
package com.elsatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Counters
{
	static final File DEFAULT_COUNTER_DIR = new File(FileUtil.WORKING_DIR, "counter");

	private final ConcurrentMap<String, Counter> counters = new ConcurrentHashMap<String, Counter>();
	private final File _counterDir;

	public Counters(File counterDir) throws FileNotFoundException
	{
		_counterDir = counterDir;
		FileUtil.ensureDir(_counterDir);
	}

	public Counter getCounter(String counterName) throws IOException
	{
		return getCounter(counterName, Counter.DEFAULT_BATCH_SIZE);
	}

	public Counter getCounter(String counterName, int batchSize) throws IOException
	{
		// remove any non-word characters from the name
		counterName = counterName.replaceAll("\\W+", "");
		
		// After stripping, names such as "a-b" and "ab" share one counter and one file.
		Counter counter = counters.get(counterName);
		if (counter == null)
		{
			// The batch size is checked and used only when the counter is first created; a later
			// call with another size gets the existing counter.
			if (batchSize < 1)
			{
				throw new IllegalArgumentException("batch size may not be < 1");
			}
			counter = CollectionUtil.putIfAbsent(counters, counterName, new Counter(_counterDir, counterName, batchSize));
		}
		return counter;
	}

	static Counters defaultInstance()
	{
		return DefaultCounters.INSTANCE;
	}

	private static final class DefaultCounters
	{
		private static final Counters INSTANCE;

		/**
		 * The holder class defers this until defaultInstance is first called; a failure reaches
		 * that caller as an ExceptionInInitializerError.
		 */
		static
		{
			try
			{
				INSTANCE = new Counters(DEFAULT_COUNTER_DIR);
			}
			catch (FileNotFoundException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
