package com.elsatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class maintains a collection of sequence elements.
 */
public class Sequences {
	static final File DEFAULT_SEQUENCE_DIR = new File(FileUtil.WORKING_DIR, "sequence");
	
	/**
	 * Keys are formatted names, so "my-seq" and "myseq" share one Sequence and one file.
	 */
	private final ConcurrentMap<String, Sequence> sequences = new ConcurrentHashMap<String, Sequence>();
	private final File _sequenceDir;
	
	
	/**
	 * Create a new Sequences instance.
	 * 
	 * @param sequenceDir
	 * @throws FileNotFoundException
	 */
	public Sequences(final File sequenceDir) throws FileNotFoundException {
		_sequenceDir = sequenceDir;
		FileUtil.ensureDir(_sequenceDir);
	}

	/**
	 * Obtains or creates a sequence to maintain the list of Integer values set externally.
	 * 
	 * @param sequenceName a mame for the sequence to look up or create
	 * @return a Sequence object
	 * @throws IOException Thrown if there is a problem writine to the disk location.
	 */
	public Sequence getSequence(String sequenceName) throws IOException {
	    sequenceName = formatSequenceName(sequenceName);
		Sequence sequence = sequences.get(sequenceName);
	
		if (sequence == null) {
			// SequenceImpl's constructor does no I/O, so building an instance that loses a
			// concurrent insert costs little.
			sequence = CollectionUtil.putIfAbsent(sequences, sequenceName, new SequenceImpl(_sequenceDir, sequenceName));
		}
		
		return sequence;
	}
	
	/**
	 * Obtains a sequence with the given name.
	 * 
	 * @param sequenceName a name for the sequence to look up
	 * @return a Sequence object, or null if the sequence does not exist
	 */
	public Sequence getSequenceIfExists(String sequenceName) {
	    return sequences.get(formatSequenceName(sequenceName));
	}
	
	/**
	 * Removes all non-word cahrs from the sequence name.
	 * 
	 * @param sequenceName the sequence name to be formatted.
	 * @return The formatted sequence
	 */
	private String formatSequenceName(String sequenceName) {
	    // \W+ strips every character outside [A-Za-z0-9_], so "order.log #2" becomes "orderlog2".
	    // A null name throws.
	    return sequenceName.replaceAll("\\W+", "");
    }
	
	/**
	 * Obtains a Sequences instance backed by the default directory.
	 * 
	 * @return A Sequences object. 
	 */
	public static Sequences defaultInstance() {
		return DefaultSequences.INSTANCE;
	}
	
	/**
	 * Maintains the default instance.
	 */
	private static final class DefaultSequences {
		private static final Sequences INSTANCE;
		static {
			try {
				// A failure here aborts class initialization. Later calls to defaultInstance then
				// throw NoClassDefFoundError.
				INSTANCE = new Sequences(DEFAULT_SEQUENCE_DIR);
			} catch (FileNotFoundException e) {
				// this should rarely happen, as we're trying to create a directory 
				throw new RuntimeException(e);
			}
		}
	} 

	/**
	 * Returns all the sequences from the sequence store
	 * @return
	 * @throws IOException 
	 */
	public List<Sequence> getAllSequences() throws IOException {
		List<Sequence> allSequences = new ArrayList<Sequence>();
		for (File sequenceFile : FileUtil.listFiles(_sequenceDir, FileUtil.filterBySuffix(SequenceImpl.SEQUENCE_FILE_SUFFIX))) {
				// File names are already formatted, so they map back to the same keys. Listing
				// also registers each sequence in the map.
				allSequences.add(getSequence(FileUtil.getFilenameWithoutExtension(sequenceFile.getName())));
		}
		return allSequences;
	}
}
