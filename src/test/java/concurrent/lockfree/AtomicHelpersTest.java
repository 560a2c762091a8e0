package concurrent.lockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import H2.h_2;
import org.junit.Test;

public final class AtomicHelpersTest {

    @Test
    public void eachHelperSwapsOnlyTheExpectedOneByIdentity() {
        assertTrue(Platform.helper instanceof ReflectionAtomicHelper);
        for (h_2 helper : new h_2[] {Platform.helper, new SynchronizedAtomicHelper()}) {
            Platform platform = new Platform();
            Listener listener = new Listener();
            platform.listeners = listener;
            assertFalse(helper.f(platform, new Listener()));
            assertSame(listener, platform.listeners);
            assertTrue(helper.f(platform, listener));
            assertSame(Listener.EMPTY, platform.listeners);

            // An equal but different object is not the expected one.
            String value = new String("v");
            platform.value = value;
            assertFalse(helper.g(platform, new String("v"), "w"));
            assertSame(value, platform.value);
            assertTrue(helper.g(platform, value, "w"));
            assertEquals("w", platform.value);

            Waiter first = new Waiter(0);
            Waiter second = new Waiter(0);
            assertFalse(helper.h(platform, first, second));
            assertNull(platform.waiters);
            assertTrue(helper.h(platform, null, first));
            assertTrue(helper.h(platform, first, second));
            assertSame(second, platform.waiters);
        }
        assertSame(Thread.currentThread(), new Waiter().thread);
        assertNull(new Waiter(0).thread);
    }
}
