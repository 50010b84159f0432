/*
 * Public face of the event bus: the static factories all build an EventBusImpl, handing it a
 * ClassHierarchyService when subscribers of super types should also receive events, or null when
 * they should not. The default publish and subscribe overloads wrap their arguments and funnel
 * into the abstract publish(event, context) and subscribe(EventSubscriber). Buses link into a tree
 * through addChild and removeChild.
 */
package flare.eventbus;

import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public sealed interface EventBus<T> permits EventBusImpl {
	static EventBus<Object> create() {
		return create(Object.class);
	}

	/**
	 * Hierarchical dispatch is on by default.
	 */
	static <T> EventBus<T> create(Class<T> eventType) {
		return create(eventType, true);
	}

	/**
	 * Passing false gives a null service, so an event reaches only subscribers registered for its
	 * exact runtime class.
	 */
	static <T> EventBus<T> create(Class<T> eventType, boolean hierarchicalDispatch) {
		return create(eventType,
				hierarchicalDispatch
						? ClassHierarchyService.cached()
						: null);
	}

	static <T> EventBus<T> create(Class<T> eventType, @Nullable ClassHierarchyService hierarchyService) {
		return new EventBusImpl<>(eventType, hierarchyService);
	}

	default <E extends T> void publish(E event) {
		publish(event, EventContext.empty());
	}

	/**
	 * Reports whether a handler cancelled the cancellable context during this publish.
	 */
	default <E extends T> boolean publishCancellable(E event) {
		return publish(event, EventContext.cancellable()).isCancelled();
	}

	<E extends T> EventContext publish(E event, EventContext context);

	Class<T> eventType();

	Optional<EventBus<? super T>> parent();

	Set<EventBus<? extends T>> children();

	<E extends T> EventBus<T> addChild(EventBus<E> child);

	<E extends T> EventBus<T> removeChild(EventBus<E> child);

	EventBus<T> subscribeAnnotated(Object obj);

	EventBus<T> unsubscribeAnnotated(Object obj);

	/**
	 * The lambda is adapted by EventHandler.of, so it always reports SUCCESS and never expires.
	 */
	default <E extends T> EventBus<T> subscribe(Class<E> eventType, Consumer<E> handler) {
		return subscribe(eventType, EventHandler.of(handler));
	}

	default <E extends T> EventBus<T> subscribe(Class<E> eventType, BiConsumer<E, EventContext> handler) {
		return subscribe(eventType, EventHandler.of(handler));
	}

	default <E extends T> EventBus<T> subscribe(Class<E> eventType, EventHandler<E> handler) {
		return subscribe(new EventSubscriber<>(eventType, handler));
	}

	<E extends T> EventBus<T> subscribe(EventSubscriber<E> subscriber);

	<E extends T> EventBus<T> unsubscribe(EventSubscriber<E> subscriber);
}
