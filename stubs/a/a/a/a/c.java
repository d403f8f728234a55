/*
 * Stand-in for Fabric's kit registry, under the short name that com.brirato.vyslib.CrashlyticsHelper
 * calls: a(Class) gives the registered kit of that class (null before Fabric.with), a() the logger.
 */
package a.a.a.a;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class c {
    private static final Map<Class<?>, Object> kits = new ConcurrentHashMap<Class<?>, Object>();
    private static final Logger logger = new Logger();

    public static void register(Class<?> type, Object kit) {
        kits.put(type, kit);
    }

    public static <T> T a(Class<T> type) {
        return type.cast(kits.get(type));
    }

    public static Logger a() {
        return logger;
    }
}
