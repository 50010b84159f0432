/*
 * One node in a tree of buses. publish sends an event first to the active children whose type
 * accepts its runtime class, then to this bus's dispatcher for that exact class, then to
 * dispatchers of its super types, returning early once the context is cancelled. A bus counts as
 * active while it has a dispatcher or an active child; checkActive caches that flag and pushes
 * each change up to the parent, which rebuilds its activeChildren array, so publishing skips idle
 * subtrees. Subscribing, unsubscribing, child changes and handler expiry all feed into
 * checkActive.
 */
package flare.eventbus;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

final class EventBusImpl<T> implements EventBus<T> {
	private final Class<T> eventType;
	private final @Nullable ClassHierarchyService hierarchyService;

	/**
	 * Keyed by object identity, so unsubscribeAnnotated undoes exactly the subscribers that one
	 * object added.
	 */
	private final Map<Object, EventSubscriber<? extends T>[]> annotatedSubscribers = new IdentityHashMap<>();
	/**
	 * One dispatcher per exact event class, compared by identity; a dispatcher is removed once it
	 * empties.
	 */
	private final Map<Class<? extends T>, EventDispatcher<? extends T>> dispatchers = new IdentityHashMap<>();

	private final Set<EventBusImpl<? extends T>> children = new ReferenceOpenHashSet<>();
	/**
	 * Children whose cached active flag is set; always replaced by a new array, never edited in
	 * place.
	 */
	private EventBus<? extends T>[] activeChildren = new EventBus[0];

	/**
	 * Set by the parent's addChild and cleared by its removeChild.
	 */
	private @Nullable EventBusImpl<? super T> parent;

	private boolean active;

	EventBusImpl(Class<T> eventType,
			@Nullable ClassHierarchyService hierarchyService) {
		this.eventType = eventType;
		this.hierarchyService = hierarchyService;
	}

	/**
	 * Returns true only when the dispatcher emptied and was dropped, telling publish to recompute
	 * activity.
	 */
	@SuppressWarnings("unchecked")
	private <E extends T> boolean dispatchAs(Class<? super E> eventType, E event, EventContext context) {
		EventDispatcher<? super E> dispatcher = (EventDispatcher<? super E>) dispatchers.get(eventType);

		if (dispatcher != null) {
			dispatcher.dispatch(event, context);

			// An emptied dispatcher is dropped, as in unsubscribe, so the bus can become inactive.
			if (!dispatcher.hasSubscribers()) {
				dispatchers.remove(eventType);
				return true;
			}
		}

		return false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public <E extends T> EventContext publish(E event, EventContext context) {
		// Runtime class of the event, not the static type E.
		Class<E> eventType = typeOf(event);

		// A child that turns inactive while it publishes rebuilds the field, so the walk keeps the
		// array that it started with.
		var activeChildren = this.activeChildren;

		// Dispatch event to children
		for (int i = 0; i < activeChildren.length; i++) {
			var child = activeChildren[i];

			// A child takes the event when its type equals or is a super type of the runtime
			// class, e.g. a child typed Number receives an Integer.
			if (child.eventType().isAssignableFrom(eventType)) {
				((EventBusImpl) child).publish(event, context);

				// Children run before this bus's own subscribers, so a child's cancellation hides
				// the event from them.
				if (context.isCancelled()) {
					return context;
				}
			}
		}

		// Collected across all dispatches so activity is recomputed at most once per publish.
		boolean checkActive = false;

		// Dispatch event directly to subscribers
		checkActive |= dispatchAs(eventType, event, context);

		if (context.isCancelled()) {
			return context;
		}

		// Dispatch event to super types' subscribers
		if (hierarchyService != null) {
			Class<? super E>[] superTypes = hierarchyService.superTypesOf(eventType);

			for (int i = 0; i < superTypes.length; i++) {
				var superType = superTypes[i];

				checkActive |= dispatchAs(superType, event, context);

				if (context.isCancelled()) {
					return context;
				}

				// Once this bus's own type is reached, types above it are not visited.
				if (superType == this.eventType) {
					break;
				}
			}
		}

		if (checkActive) {
			checkActive();
		}

		return context;
	}

	@Override
	public Class<T> eventType() {
		return eventType;
	}

	@Override
	public Optional<EventBus<? super T>> parent() {
		return Optional.ofNullable(parent);
	}

	@Override
	public Set<EventBus<? extends T>> children() {
		return Collections.unmodifiableSet(children);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E extends T> EventBus<T> addChild(EventBus<E> child) {
		// EventBus is sealed to EventBusImpl, so this cast always succeeds.
		var childImpl = asImpl((EventBus<? extends T>) child);

		// Adding a child already present changes nothing.
		if (children.add(childImpl)) {
			childImpl.parent = this;
			// The child's cached flag decides whether it joins activeChildren; checkActive may
			// then flip this bus and climb further.
			updateActiveChildren();
			checkActive();
		}

		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E extends T> EventBus<T> removeChild(EventBus<E> child) {
		var childImpl = asImpl((EventBus<? extends T>) child);

		if (children.remove(childImpl)) {
			childImpl.parent = null;
			updateActiveChildren();
			checkActive();
		}

		return this;
	}

	@Override
	public EventBus<T> subscribeAnnotated(Object obj) {
		// Runs only for an object not yet present: each found subscriber is subscribed while the
		// stream is collected into the stored array.
		annotatedSubscribers.computeIfAbsent(obj, __ -> AnnotatedSubscriberUtil.findAnnotatedSubscribers(obj, eventType)
					.peek(this::subscribe)
					.toArray(EventSubscriber[]::new));

		return this;
	}

	@Override
	public EventBus<T> unsubscribeAnnotated(Object obj) {
		var listeners = annotatedSubscribers.remove(obj);

		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				unsubscribe(listeners[i]);
			}
		}

		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E extends T> EventBus<T> subscribe(EventSubscriber<E> subscriber) {
		var dispatcher = (EventDispatcher<E>) dispatchers.get(subscriber.eventType());

		if (dispatcher == null){
			dispatcher = new HashEventDispatcher<>();
			dispatchers.put(subscriber.eventType(), dispatcher);
			// The new dispatcher is already in the map, so this sees the bus as active before the
			// first subscriber is registered.
			checkActive();
		}

		dispatcher.register(subscriber);
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E extends T> EventBus<T> unsubscribe(EventSubscriber<E> subscriber) {
		var dispatcher = (EventDispatcher<E>) dispatchers.get(subscriber.eventType());

		if (dispatcher == null) {
			return this;
		}

		// The dispatcher is dropped only when this call removed the subscriber and none remain.
		if (dispatcher.unregister(subscriber)
				&& !dispatcher.hasSubscribers()) {
			dispatchers.remove(subscriber.eventType());
			checkActive();
		}

		return this;
	}

	/**
	 * The parent is told only when activity actually flips, and checks its own in turn, so an
	 * update climbs only as far as activity flips.
	 */
	private void checkActive() {
		// Active means at least one dispatcher or at least one active child.
		boolean active = activeChildren.length > 0 || !dispatchers.isEmpty();

		if (active == this.active) {
			return;
		}

		this.active = active;

		if (parent != null) {
			parent.updateActiveChildren();
			parent.checkActive();
		}
	}

	private boolean isActive() {
		return active;
	}

	/**
	 * A fresh array each time, so a publish loop holding the old one is undisturbed.
	 */
	private void updateActiveChildren() {
		activeChildren = children.stream()
				.filter(EventBusImpl::isActive)
				.toArray(EventBusImpl[]::new);
	}

	private static <T> Class<T> typeOf(T object) {
		return (Class<T>) object.getClass();
	}

	private static <T> EventBusImpl<T> asImpl(EventBus<T> bus) {
		return (EventBusImpl<T>) bus;
	}
}
