/*
 * Callback that turns a DelayedTask into a result of any type.
 */
package callbacks;

import tasks.DelayedTask;

public interface Transformer {
    Object transform(DelayedTask obj);
}
