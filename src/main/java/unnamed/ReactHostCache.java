package unnamed;

import com.facebook.react.runtime.ReactHostImpl;

/** The one React host built for the process, once built. */
public final class ReactHostCache {
    public static ReactHostImpl host;

    private ReactHostCache() {}
}
