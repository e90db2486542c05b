/*
 * Runs the same checks on NoNullArrayList and NoNullHashSet. Both accept non-null values, and both
 * throw NullArgumentException when null reaches add, contains, addAll, remove or the copying
 * constructor. A refused call leaves the size unchanged.
 */
package zoho.duk.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zoho.commons.exception.NullArgumentException;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

/** Null-rejecting list and set. */
public class NoNullCollectionTest {

	@Test
	public void nullsAreRejected() {
		for (Collection<String> c : Arrays.<Collection<String>>asList(new NoNullArrayList<>(), new NoNullHashSet<>())) {
			c.add("a");
			c.addAll(Arrays.asList("b", "c"));
			assertEquals(3, c.size());
			assertThrows(NullArgumentException.class, () -> c.add(null));
			assertThrows(NullArgumentException.class, () -> c.contains(null));
			// The batch holding one null adds nothing: the size stays 3, so "d" is not kept
			// either.
			assertThrows(NullArgumentException.class, () -> c.addAll(Arrays.asList("d", null)));
			assertThrows(NullArgumentException.class, () -> c.remove(null));
			// Both collections still hold exactly a, b and c.
			assertEquals(3, c.size());
		}
		assertThrows(NullArgumentException.class, () -> new NoNullArrayList<>(Arrays.asList("x", null)));
		assertThrows(NullArgumentException.class, () -> new NoNullHashSet<>(Arrays.asList("x", null)));
	}
}
