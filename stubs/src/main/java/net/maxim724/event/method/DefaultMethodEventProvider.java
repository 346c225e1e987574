// Stand-in for the net.maxim724.event bus (not served by any registry), written for this project:
// an annotation-driven event bus over reflection.
package net.maxim724.event.method;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.maxim724.event.api.method.MethodEventProvider;
import net.maxim724.event.api.method.Subscribe;

/**
 * Registers each one-argument Subscribe method of a listener and its superclasses whose parameter
 * is the event type or a subtype, keeps all subscribers sorted by priority ordinal, and on publish
 * invokes those whose parameter accepts the event, logging what they throw.
 */
public class DefaultMethodEventProvider<E, L> implements MethodEventProvider<E, L> {
    private static final Logger log = Logger.getLogger(DefaultMethodEventProvider.class.getName());

    private final Class<E> eventType;
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public DefaultMethodEventProvider(Class<E> eventType) {
        this.eventType = eventType;
    }

    @Override
    public synchronized void register(L listener) {
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || method.getParameterCount() != 1
                        || !eventType.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                subscribers.add(new Subscriber(listener, method, subscribe.priority().ordinal()));
            }
        }
        subscribers.sort(Comparator.comparingInt(subscriber -> subscriber.priority));
    }

    @Override
    public void unregister(L listener) {
        subscribers.removeIf(subscriber -> subscriber.listener == listener);
    }

    @Override
    public void publish(E event) {
        for (Subscriber subscriber : subscribers) {
            if (!subscriber.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                subscriber.method.invoke(subscriber.listener, event);
            } catch (InvocationTargetException e) {
                log.log(Level.SEVERE, "Error in subscriber " + subscriber.method + " of " + event, e.getCause());
            } catch (IllegalAccessException e) {
                log.log(Level.SEVERE, "Subscriber " + subscriber.method + " is not accessible", e);
            }
        }
    }

    private static final class Subscriber {
        private final Object listener;
        private final Method method;
        private final int priority;

        private Subscriber(Object listener, Method method, int priority) {
            this.listener = listener;
            this.method = method;
            this.priority = priority;
        }
    }
}
