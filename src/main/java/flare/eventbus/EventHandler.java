/*
 * Handlers receive an event and its context and return a Result that tells the dispatcher what to
 * do next. The of and withResult factories wrap a Consumer or BiConsumer into a handler that
 * returns a fixed result. Builder gathers filters, a cancelled-event policy and expiry settings,
 * then hands them with the callback to BuiltEventHandler.
 */
package flare.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

@FunctionalInterface
public interface EventHandler<T> {
	Result handle(T event, EventContext context);

	static <T> Builder<T> builder() {
		return new Builder<>();
	}

	/**
	 * The wrapped handler always reports SUCCESS.
	 */
	static <T> EventHandler<T> of(Consumer<T> handler) {
		return withResult(handler, Result.SUCCESS);
	}

	static <T> EventHandler<T> withResult(Consumer<T> handler, Result result) {
		return (event, context) -> {
			handler.accept(event);

			return result;
		};
	}

	static <T> EventHandler<T> of(BiConsumer<T, EventContext> handler) {
		return withResult(handler, Result.SUCCESS);
	}

	static <T> EventHandler<T> withResult(BiConsumer<T, EventContext> handler, Result result) {
		return (event, context) -> {
			handler.accept(event, context);

			return result;
		};
	}

	class Builder<T> {
		private final List<Predicate<T>> filters = new ArrayList<>();

		/**
		 * Defaults to true unless changed.
		 */
		private boolean ignoreCancelled = true;

		/**
		 * Zero or below means no counter: build passes null; expirationCount(3) gives an
		 * AtomicInteger starting at 3.
		 */
		private int expirationCount;
		private Predicate<T> expireWhen;

		protected Builder() {
		}

		public Builder<T> filter(Predicate<T> filter) {
			filters.add(filter);
			return this;
		}

		public Builder<T> ignoreCancelled(boolean ignoreCancelled) {
			this.ignoreCancelled = ignoreCancelled;
			return this;
		}

		public Builder<T> expirationCount(int expirationCount) {
			this.expirationCount = expirationCount;
			return this;
		}

		public Builder<T> expireWhen(Predicate<T> expireWhen) {
			this.expireWhen = expireWhen;
			return this;
		}

		public EventHandler<T> build(BiConsumer<T, EventContext> handler) {
			// An empty filter list is passed as null rather than an empty array.
			return new BuiltEventHandler<>(ignoreCancelled,
						expirationCount  > 0 ? new AtomicInteger(expirationCount) : null,
						expireWhen,
						filters.isEmpty() ? null : filters.toArray(Predicate[]::new),
						handler);
		}
	}

	/**
	 * HashEventDispatcher removes a subscriber whose handler returns EXPIRED; other results leave
	 * it registered.
	 */
	enum Result {
		SUCCESS, INVALID, EXPIRED
	}
}
