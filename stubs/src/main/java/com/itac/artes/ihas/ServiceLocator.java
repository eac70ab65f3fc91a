// Stand-in for the Workplace class of this name: a registry of services by type.
package com.itac.artes.ihas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceLocator {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

    private ServiceLocator() {}

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    /** Returns the service registered for the type, or null while none is. */
    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
