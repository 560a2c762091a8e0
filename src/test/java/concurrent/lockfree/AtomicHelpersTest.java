package concurrent.lockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class AtomicHelpersTest {

    @Test
    public void eachHelperSwapsOnlyTheExpectedOneByIdentity() {
        // The loop below then runs the same checks on both the reflection helper and the
        // synchronized one.
        assertTrue(Platform.helper instanceof ReflectionAtomicHelper);
        for (AtomicHelper helper : new AtomicHelper[] {Platform.helper, new SynchronizedAtomicHelper()}) {
            Platform platform = new Platform();
            Listener listener = new Listener();
            platform.listeners = listener;
            assertFalse(helper.casListeners(platform, new Listener()));
            assertSame(listener, platform.listeners);
            assertTrue(helper.casListeners(platform, listener));
            // A successful swap leaves Listener.EMPTY, not the listener that was expected.
            assertSame(Listener.EMPTY, platform.listeners);

            // An equal but different object is not the expected one.
            String value = new String("v");
            platform.value = value;
            assertFalse(helper.casValue(platform, new String("v"), "w"));
            assertSame(value, platform.value);
            assertTrue(helper.casValue(platform, value, "w"));
            assertEquals("w", platform.value);

            Waiter first = new Waiter(0);
            Waiter second = new Waiter(0);
            // A new Platform has no waiters, so a swap expecting first must fail and change
            // nothing.
            assertFalse(helper.casWaiters(platform, first, second));
            assertNull(platform.waiters);
            assertTrue(helper.casWaiters(platform, null, first));
            assertTrue(helper.casWaiters(platform, first, second));
            assertSame(second, platform.waiters);
        }
        // The no-argument Waiter records the creating thread; Waiter(0) leaves it null.
        assertSame(Thread.currentThread(), new Waiter().thread);
        assertNull(new Waiter(0).thread);
    }
}
