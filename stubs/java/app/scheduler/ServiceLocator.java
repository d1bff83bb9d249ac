package app.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in (dual-sim SDK internals, not served): one shared instance per service class, made on
 * first use with its no-argument constructor.
 */
public class ServiceLocator {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
