/*
 * Checks CleansingObjectOutputStream with a null trusted loader, so only bootstrap classes count
 * as trusted. A throwable of any other class nested in the written graph is replaced by a
 * CleansedException, which keeps the original class name and prints like the original. A plain
 * serializable object of such a class is refused with NotSerializableException. The one-argument
 * constructor trusts the test's own loader, so the same object then serializes.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Cleansing serialized throwables through 001's own CleansingObjectOutputStream and CleansedException. */
public class CleansingCopyTest {

	/**
	 * Loaded by the application loader, so it is foreign when only bootstrap classes are trusted.
	 */
	static class AppException extends Exception {
		private static final long serialVersionUID = 1L;

		AppException(String message) {
			super(message);
		}
	}

	static class AppValue implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void testForeignThrowablesAreCleansedAndOtherObjectsRefused() throws Exception {
		// no loader but the bootstrap one is trusted: the test's own classes count as foreign
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CleansingObjectOutputStream out = new CleansingObjectOutputStream(bytes, null);
		// The list, the string and the IOException are JDK classes and pass through unchanged;
		// only the nested AppException cause is swapped out.
		out.writeObject(Arrays.asList("x", new IOException("io", new AppException("mine"))));
		out.close();

		List<?> back = (List<?>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		Throwable cause = ((IOException) back.get(1)).getCause();
		assertEquals(CleansedException.class, cause.getClass());
		assertEquals(AppException.class.getName(), ((CleansedException) cause).getOriginalName());
		// toString keeps the original form of class name, colon, message, so logs read the same as
		// before the cleansing.
		assertEquals(AppException.class.getName() + ": mine", cause.toString());

		try {
			new CleansingObjectOutputStream(new ByteArrayOutputStream(), null).writeObject(new AppValue());
			fail();
		} catch (NotSerializableException expected) {
		}
		// the default trusts this class's loader and its parents
		new CleansingObjectOutputStream(new ByteArrayOutputStream()).writeObject(new AppValue());
	}
}
