/*
 * Keeps one event type's subscribers in an identity set plus a sorted array snapshot rebuilt after
 * every change. dispatch walks the snapshot in the natural order of EventSubscriber, so
 * subscribers must be Comparable for sorted() to work. A handler returning EXPIRED is removed from
 * the set during the walk, and the array is re-sorted once afterwards.
 */
package flare.eventbus;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Set;

final class HashEventDispatcher<E> implements EventDispatcher<E> {
	private final Set<EventSubscriber<E>> subscribers = new ReferenceOpenHashSet<>();
	/**
	 * Replaced on change rather than edited, so an ongoing walk keeps a stable array.
	 */
	private EventSubscriber<E>[] sortedSubscribers = new EventSubscriber[0];

	@Override
	public boolean register(EventSubscriber<E> subscriber) {
		if (subscribers.add(subscriber)) {
			sortSubscribers();
			return true;
		}

		return false;
	}

	@Override
	public boolean unregister(EventSubscriber<E> subscriber) {
		if (subscribers.remove(subscriber)) {
			sortSubscribers();
			return true;
		}

		return false;
	}

	@Override
	public boolean hasSubscribers() {
		return !subscribers.isEmpty();
	}

	private void sortSubscribers() {
		sortedSubscribers = subscribers.stream()
				.sorted()
				.toArray(EventSubscriber[]::new);
	}

	@Override
	public boolean dispatch(E event, EventContext context) {
		boolean changed = false;
		
		for (int i = 0; i < sortedSubscribers.length; i++) {
			changed |= dispatchTo(event, context, sortedSubscribers[i]);
		}

		// Rebuilt only when a subscriber expired during this dispatch.
		if (changed) {
			sortSubscribers();
		}

		return changed;
	}

	private boolean dispatchTo(E event, EventContext context, EventSubscriber<E> subscriber) {
		var result = subscriber.handler().handle(event, context);
		return switch (result) {
			// True only if the subscriber was still in the set.
			case EXPIRED -> subscribers.remove(subscriber);

			default -> false;
		};
	}
}
