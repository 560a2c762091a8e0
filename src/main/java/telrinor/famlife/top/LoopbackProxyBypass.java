/*
 * Wraps another ProxySelector so that requests to loopback hosts go direct. LoopbackAware.select
 * treats a host as loopback if it is localhost or a name whose text after the first dot is
 * localhost. An IPv6 literal the platform reports as loopback also counts, as does a strictly
 * formed dotted IPv4 address whose first part is 127. Such hosts get NO_PROXY; every other host,
 * and every failure report, goes to the wrapped selector.
 */
package telrinor.famlife.top;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class LoopbackProxyBypass {
    public static final LoopbackProxyBypass INSTANCE = new LoopbackProxyBypass();

    private LoopbackProxyBypass() {
    }

    public static final class LoopbackAware extends ProxySelector {
        public final ProxySelector delegate;

        public LoopbackAware(ProxySelector delegate) {
            this.delegate = delegate;
        }

        @Override // java.net.ProxySelector
        public List<Proxy> select(URI uri) {
            // A null URI or a URI without a host counts as non-loopback and is handed to the
            // delegate unchanged.
            String host = uri != null ? uri.getHost() : null;
            boolean loopback = false;
            // Loopback hosts go direct, everything else is delegated
            check: {
                if (host == null || host.length() == 0) {
                    break check;
                }
                if (host.equalsIgnoreCase("localhost")) {
                    loopback = true;
                    break check;
                }
                // Only the text after the first dot is compared, so "app.localhost" matches but
                // "a.b.localhost" does not. ".localhost" is also skipped, because the dot must not
                // be at index 0.
                int dotIdx = StringsKt.indexOf(host, '.', 0, false);
                if (dotIdx > 0) {
                    String suffix = host.substring(dotIdx + 1);
                    if (suffix.equalsIgnoreCase("localhost")) {
                        loopback = true;
                        break check;
                    }
                }
                // Brackets around an IPv6 literal, as in "[::1]", are stripped before the address
                // check.
                if (StringsKt.startsWith(host, "[", false)) {
                    host = host.substring(1);
                }
                if (host.endsWith("]")) {
                    host = host.substring(0, host.length() - 1);
                }
                // A colon marks an IPv6 literal, which getByName parses without a name lookup. Any
                // exception is caught and counts as not loopback.
                if (host.indexOf(':', 0) >= 0) {
                    Object result;
                    try {
                        result = InetAddress.getByName(host).isLoopbackAddress();
                    } catch (Throwable th) {
                        result = ResultKt.createFailure(th);
                    }
                    loopback = (Boolean) (!(result instanceof Failure) ? result : false);
                } else {
                    List<String> parts = StringsKt.split(host, new char[]{'.'}, false, 0);
                    // Any part count other than four, for example an ordinary hostname, leaves the
                    // host non-loopback.
                    if (parts.size() == 4) {
                        // Each part must be 1-3 digits, without leading zero, at most 255
                        for (String part : parts) {
                            if (part.length() == 0 || part.length() > 3) {
                                break check;
                            }
                            for (int i = 0; i < part.length(); i++) {
                                char c = part.charAt(i);
                                // ':' is the character right after '9', so this rejects anything
                                // that is not an ASCII digit.
                                if ('0' > c || c >= ':') {
                                    break check;
                                }
                            }
                            // Parts such as "01" or "256" end the check as non-loopback, while "0"
                            // and "255" pass.
                            if (part.length() > 1 && part.length() > 0 && CharsKt.equals(part.charAt(0), '0', false)
                                    || Integer.parseInt(part) > 255) {
                                break check;
                            }
                        }
                        if (Integer.parseInt(parts.get(0)) == 127) {
                            loopback = true;
                        }
                    }
                }
            }
            if (loopback) {
                return CollectionsKt.listOf(Proxy.NO_PROXY);
            }
            List<Proxy> list = this.delegate.select(uri);
            return list;
        }

        @Override // java.net.ProxySelector
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Failures are passed on for every URI, including loopback ones that the delegate
            // never selected.
            this.delegate.connectFailed(uri, sa, ioe);
        }
    }
}
