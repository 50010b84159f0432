/*
 * Links a CharSequence child bus under a root bus, puts a catch-all lambda on the root and two
 * string handlers on the child, then publishes an integer and several strings. Strings reach the
 * child's handlers before the root's, while 42 only reaches the root.
 */
import flare.eventbus.EventBus;
import flare.eventbus.EventContext;
import flare.eventbus.EventHandler;
import flare.eventbus.Subscribe;

public class Example {
	public static final class Greeter {
		@Subscribe
		public void onString(String event, EventContext context) {
			System.out.println("annotated Greeter got \"" + event + "\"");

			if (event.startsWith("secret")) {
				context.cancel();
			}
		}
	}

	public static void main(String[] args) {
		var root = EventBus.create();
		var text = EventBus.create(CharSequence.class);
		root.addChild(text);

		root.subscribe(Object.class, (Object event) -> System.out.println("root lambda got " + event));
		text.subscribeAnnotated(new Greeter());
		text.subscribe(CharSequence.class, EventHandler.<CharSequence>builder()
				.filter(event -> event.length() > 3)
				.expirationCount(2)
				.build((event, context) -> System.out.println("built handler got \"" + event + "\" (length > 3, twice)")));

		root.publish(42);
		root.publish("hi");
		root.publish("hello");
		// Greeter cancels this event, so true is printed.
		System.out.println("cancelled: " + root.publishCancellable("secret plan"));
		System.out.println("cancelled: " + root.publishCancellable("goodbye"));
	}
}
