// Host API stand-in.
package com.atlassian.event.api;

/**
 * Lacks the library interface's unregisterAll method.
 */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
