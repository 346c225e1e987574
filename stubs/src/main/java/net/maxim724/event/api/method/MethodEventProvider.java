// Stand-in for the net.maxim724.event bus (not served by any registry), written for this project.
package net.maxim724.event.api.method;

public interface MethodEventProvider<E, L> {

    /** Registers every {@link Subscribe} method of the listener. */
    void register(L listener);

    void unregister(L listener);

    /** Calls the subscribers of the event's type (and its supertypes) in priority order, on this thread. */
    void publish(E event);
}
