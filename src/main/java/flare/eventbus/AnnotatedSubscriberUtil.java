/*
 * Turns each public @Subscribe method of an object into an EventSubscriber of default priority.
 * Each subscriber is keyed by the method's first parameter type and calls the method through a
 * ReflectASM MethodAccess.
 */
package flare.eventbus;

import com.esotericsoftware.reflectasm.MethodAccess;

import java.util.ArrayList;
import java.util.stream.Stream;

final class AnnotatedSubscriberUtil {
	private AnnotatedSubscriberUtil() {
	}

	/**
	 * Methods whose event type is not a subtype of the bus's are skipped, as they belong on another
	 * bus. Every method is checked before any subscriber is returned, so a badly formed one leaves
	 * the bus untouched.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static <T> Stream<EventSubscriber<? extends T>> findAnnotatedSubscribers(Object obj, Class<T> eventType) {
		var subscribers = new ArrayList<EventSubscriber<? extends T>>();
		MethodAccess access = null;

		for (var method : obj.getClass().getMethods()) {
			if (!method.isAnnotationPresent(Subscribe.class)) {
				continue;
			}

			var parameterTypes = method.getParameterTypes();

			// The second parameter, if any, must be exactly EventContext; a subtype or any other
			// type is refused.
			if (parameterTypes.length == 0 || parameterTypes.length > 2
					|| parameterTypes.length == 2 && parameterTypes[1] != EventContext.class) {
				throw new IllegalArgumentException("@Subscribe method " + method
						+ " must take (E event) or (E event, EventContext context)");
			}

			if (!eventType.isAssignableFrom(parameterTypes[0])) {
				continue;
			}

			// The accessor is built at most once per call, and only if some method matches.
			if (access == null) {
				access = MethodAccess.get(obj.getClass());
			}

			var methodAccess = access;
			// Looking up by name and parameter types picks the right overload.
			int index = methodAccess.getIndex(method.getName(), parameterTypes);
			// Raw types are used, as the event type is only known at run time.
			EventHandler handler = parameterTypes.length == 1
					? EventHandler.of(event -> methodAccess.invoke(obj, index, event))
					: EventHandler.of((event, context) -> methodAccess.invoke(obj, index, event, context));

			subscribers.add(new EventSubscriber(parameterTypes[0], handler));
		}

		return subscribers.stream();
	}
}
