/*
 * Holds one event type's subscribers; EventBusImpl registers, unregisters and dispatches through
 * it.
 */
package flare.eventbus;

public interface EventDispatcher<T> {
	boolean register(EventSubscriber<T> subscriber);

	boolean unregister(EventSubscriber<T> subscriber);

	boolean hasSubscribers();

	boolean dispatch(T event, EventContext context);
}
