/*
 * Callback that consumes any object and may throw IOException to callers.
 */
package callbacks;

import java.io.IOException;

public interface IoConsumer {
    void accept(Object obj) throws IOException;
}
