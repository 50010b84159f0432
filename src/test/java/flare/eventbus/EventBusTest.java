/*
 * Exercises EventBus from the outside: exact and super type dispatch, cancellation, unsubscribing,
 * annotated listeners, child buses, built handlers and priority order. Each test records what its
 * handlers saw as strings in received and compares the list, so the asserted order is the dispatch
 * order.
 */
package flare.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventBusTest {
	/**
	 * JUnit makes a new instance per test, so this list starts empty each time.
	 */
	private final List<String> received = new ArrayList<>();

	public static final class Listener {
		final List<String> received = new ArrayList<>();

		@Subscribe
		public void onString(String event) {
			received.add("string " + event);
		}

		@Subscribe
		public void onNumber(Integer event, EventContext context) {
			received.add("number " + event);
			context.cancel();
		}
	}

	/**
	 * Its second parameter isn't EventContext, so subscribeAnnotated must refuse it.
	 */
	public static final class BadListener {
		@Subscribe
		public void onTwoStrings(String event, String other) {
		}
	}

	@Test
	void publishReachesSubscribersOfTheExactType() {
		var bus = EventBus.create();
		bus.subscribe(String.class, (String s) -> received.add("string " + s));
		bus.subscribe(Integer.class, (Integer i) -> received.add("integer " + i));

		// No handler cancels, so this returns false; the Integer subscriber is never reached.
		assertFalse(bus.publishCancellable("a"));
		assertEquals(List.of("string a"), received);
	}

	@Test
	void hierarchicalDispatchReachesSuperTypesAfterTheExactType() {
		var hierarchical = EventBus.create();
		// The false turns off super type dispatch.
		var flat = EventBus.create(Object.class, false);

		for (var bus : List.of(hierarchical, flat)) {
			bus.subscribe(Object.class, (Object o) -> received.add("object"));
			bus.subscribe(CharSequence.class, (CharSequence s) -> received.add("chars"));
			bus.subscribe(String.class, (String s) -> received.add("string"));
		}

		hierarchical.publish("a");
		// The exact type comes first, then its super types with CharSequence before Object.
		assertEquals(List.of("string", "chars", "object"), received);

		received.clear();
		flat.publish("a");
		assertEquals(List.of("string"), received);
	}

	@Test
	void cancelSkipsLaterSubscribersAndDispatchersUnlessTheyAskForCancelled() {
		var bus = EventBus.create();
		// Priority 1 makes this canceller run before the others.
		bus.subscribe(new EventSubscriber<>(String.class, EventHandler.of((s, context) -> context.cancel()), 1));
		bus.subscribe(String.class, EventHandler.<String>builder().build((s, context) -> received.add("ignoring")));
		bus.subscribe(String.class, EventHandler.<String>builder().ignoreCancelled(false)
				.build((s, context) -> received.add("receiving")));
		bus.subscribe(Object.class, (Object o) -> received.add("object"));

		// After the cancel, only the handler built with ignoreCancelled(false) runs; the
		// default-built handler and the Object subscriber are skipped.
		assertTrue(bus.publishCancellable("a"));
		assertEquals(List.of("receiving"), received);

		// The empty context of a plain publish ignores cancel.
		bus.publish("b");
		// The three other handlers all run on "b", taking the list from 1 to 4 entries.
		assertEquals(4, received.size());
		assertTrue(received.contains("object"));
	}

	@Test
	void unsubscribedHandlerReceivesNothing() {
		var bus = EventBus.create();
		var subscriber = new EventSubscriber<>(String.class, EventHandler.of((String s) -> received.add(s)));
		bus.subscribe(subscriber);
		bus.publish("a");
		bus.unsubscribe(subscriber);
		bus.publish("b");

		assertEquals(List.of("a"), received);
	}

	@Test
	void annotatedMethodsSubscribeOnceAndUnsubscribe() {
		var bus = EventBus.create();
		var listener = new Listener();
		// The second call adds nothing, as each method shows up once below.
		bus.subscribeAnnotated(listener).subscribeAnnotated(listener);

		bus.publish("a");
		// onNumber cancels, so the cancellable publish reports true.
		assertTrue(bus.publishCancellable(1));
		assertEquals(List.of("string a", "number 1"), listener.received);

		bus.unsubscribeAnnotated(listener);
		bus.publish("b");
		assertEquals(2, listener.received.size());
	}

	@Test
	void badlyFormedSubscribeMethodIsRefusedByName() {
		var error = assertThrows(IllegalArgumentException.class,
				() -> EventBus.create().subscribeAnnotated(new BadListener()));

		// The message includes the method, so it names onTwoStrings.
		assertTrue(error.getMessage().contains("onTwoStrings"), error.getMessage());
	}

	@Test
	void childBusGetsEventsOfItsTypeFirstAndCanCancelThem() {
		var root = EventBus.create();
		var child = EventBus.create(CharSequence.class);
		root.addChild(child);
		root.subscribe(Object.class, (Object o) -> received.add("root " + o));
		child.subscribe(String.class, (String s, EventContext context) -> {
			received.add("child " + s);

			if (s.equals("stop")) {
				context.cancel();
			}
		});

		// 1 isn't a CharSequence, so only the root sees it.
		root.publish(1);
		root.publish("a");
		assertTrue(root.publishCancellable("stop"));
		root.removeChild(child);
		root.publish("b");

		// "a" goes to the child and then the root; "stop" is cancelled in the child and never
		// reaches the root; after removeChild, "b" reaches only the root.
		assertEquals(List.of("root 1", "child a", "root a", "child stop", "root b"), received);
	}

	@Test
	void grandchildSubscribedAfterLinkingReceivesUntilItUnsubscribes() {
		var root = EventBus.create();
		var mid = EventBus.create(CharSequence.class);
		var leaf = EventBus.create(String.class);
		root.addChild(mid);
		mid.addChild(leaf);
		var subscriber = new EventSubscriber<>(String.class, EventHandler.of((String s) -> received.add(s)));

		// Subscribing after linking still makes the leaf reachable through mid.
		leaf.subscribe(subscriber);
		root.publish("a");
		leaf.unsubscribe(subscriber);
		root.publish("b");

		assertEquals(List.of("a"), received);
	}

	@Test
	void childrenWhoseLastSubscriberExpiresAllReceiveTheEvent() {
		var root = EventBus.create();
		// The handler returns EXPIRED after its first run, so each child drops its only subscriber
		// after "a".
		EventHandler<String> once = EventHandler.withResult((String s) -> received.add(s), EventHandler.Result.EXPIRED);
		root.addChild(EventBus.create(CharSequence.class).subscribe(String.class, once));
		root.addChild(EventBus.create(String.class).subscribe(String.class, once));

		root.publish("a");
		root.publish("b");

		// Both children receive "a" and neither receives "b".
		assertEquals(List.of("a", "a"), received);
	}

	@Test
	void builtHandlerFiltersAndExpires() {
		var bus = EventBus.create();
		bus.subscribe(String.class, EventHandler.<String>builder()
				.filter(s -> s.startsWith("x"))
				.expirationCount(2)
				.build((s, context) -> received.add("counted " + s)));
		bus.subscribe(String.class, EventHandler.<String>builder()
				.expireWhen(s -> s.equals("x2"))
				.build((s, context) -> received.add("until " + s)));

		// Counted: x1 leaves 1, x2 leaves 0 and expires, and x3 finds it gone. Until: a and x1
		// run, while x2 matches expireWhen and expires without running.
		for (var event : List.of("a", "x1", "x2", "x3")) {
			bus.publish(event);
		}

		// The list is sorted, as the order between two equal-priority subscribers isn't asserted.
		assertEquals(List.of("counted x1", "counted x2", "until a", "until x1"), received.stream().sorted().toList());
	}

	@Test
	void higherPriorityIsDispatchedFirst() {
		var bus = EventBus.create();

		for (int priority : new int[] {0, 5, -1}) {
			bus.subscribe(new EventSubscriber<>(String.class, EventHandler.of((String s) -> received.add("p" + priority)), priority));
		}

		bus.publish("a");
		// Handlers run by descending priority, whatever the subscription order.
		assertEquals(List.of("p5", "p0", "p-1"), received);
	}
}
