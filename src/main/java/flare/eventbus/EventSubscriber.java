/*
 * Pairs an event type with its handler and a priority, which defaults to zero.
 */
package flare.eventbus;

/**
 * Ordered so that a higher priority is dispatched first.
 */
public record EventSubscriber<T>(Class<T> eventType, EventHandler<T> handler, int priority)
		implements Comparable<EventSubscriber<?>> {
	public EventSubscriber(Class<T> eventType, EventHandler<T> handler) {
		this(eventType, handler, 0);
	}

	@Override
	public int compareTo(EventSubscriber<?> other) {
		// Comparing other to this puts priority 5 ahead of 0.
		return Integer.compare(other.priority, priority);
	}
}
