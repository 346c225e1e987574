/*
 * Holds one shared method-based event provider for any Object events and listeners, created at
 * class load; the constructor throws to block instantiation.
 */
package net.drasavel.core.api;

import net.maxim724.event.api.method.MethodEventProvider;
import net.maxim724.event.method.DefaultMethodEventProvider;

public final class EventProviders {

    public static final MethodEventProvider<Object, Object> EVENT_PROVIDER = new DefaultMethodEventProvider<>(Object.class);

    // утилитарный класс
    private EventProviders() {
        throw new UnsupportedOperationException();
    }
}
