/*
 * Sets values in three leak-aware thread locals and one plain ThreadLocal, then completes a
 * request through RequestListenerService. Only the leak-aware ones are reset; the plain one keeps
 * its value.
 */
package zoho.duk.tl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zoho.commons.reqtracker.RequestListenerService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Leak-aware thread locals are cleared when a request completes (nuke()). */
public class LeakAwareThreadLocalTest {

	@Test
	public void requestCompletionClearsThreadLocals() throws Exception {
		AtomicInteger supplied = new AtomicInteger();
		ThreadLocal<Integer> withInitial = LeakAwareThreadLocal.withInitial(supplied::incrementAndGet);
		ThreadLocal<String> plain = new LeakAwareThreadLocal<>();
		ThreadLocal<String> inheritable = new LeakAwareInheritableThreadLocal<>();
		ThreadLocal<String> untracked = new ThreadLocal<>();

		// The first get calls the supplier, which returns 1.
		assertEquals(Integer.valueOf(1), withInitial.get());
		withInitial.set(42);
		plain.set("user");
		inheritable.set("tenant");
		untracked.set("kept");
		String[] seenByChild = new String[1];
		Thread child = new Thread(() -> seenByChild[0] = inheritable.get());
		child.start();
		child.join();
		// The child thread starts after the set, so the inheritable value is copied into it.
		assertEquals("tenant", seenByChild[0]);

		RequestListenerService.complete(null, null);

		// Completion removed the value 42, so get calls the supplier again and returns 2.
		assertEquals(Integer.valueOf(2), withInitial.get());
		assertNull(plain.get());
		assertNull(inheritable.get());
		assertEquals("kept", untracked.get());
	}
}
