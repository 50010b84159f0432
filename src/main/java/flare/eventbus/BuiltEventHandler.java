/*
 * Checks cancellation, then each filter in order, then the expiry predicate, and only then runs
 * the wrapped handler. After a run it counts down a counter.
 */
package flare.eventbus;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Made by EventHandler.Builder; the handler runs only on an event that passes every check, and
 * the run that uses up the expiration count returns EXPIRED.
 */
final class BuiltEventHandler<T> implements EventHandler<T> {
	private final boolean ignoreCancelled;
	private final @Nullable AtomicInteger expirationCount;
	private final @Nullable Predicate<T> expireWhen;
	/**
	 * Null means no filters, so the loop is skipped.
	 */
	private final Predicate<T> @Nullable [] filters;
	private final BiConsumer<T, EventContext> handler;

	BuiltEventHandler(boolean ignoreCancelled,
			@Nullable AtomicInteger expirationCount,
			@Nullable Predicate<T> expireWhen,
			Predicate<T> @Nullable [] filters,
			BiConsumer<T, EventContext> handler) {
		this.ignoreCancelled = ignoreCancelled;
		this.expirationCount = expirationCount;
		this.expireWhen = expireWhen;
		this.filters = filters;
		this.handler = handler;
	}

	@Override
	public Result handle(T event, EventContext context) {
		if (ignoreCancelled && context.isCancelled()) {
			return Result.INVALID;
		}

		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				if (!filters[i].test(event)) {
					return Result.INVALID;
				}
			}
		}

		// A matching event expires the handler without running it.
		if (expireWhen != null && expireWhen.test(event)) {
			return Result.EXPIRED;
		}

		handler.accept(event, context);

		// Filtered-out events never reach here, so they don't count; with a count of 2, the second
		// accepted event runs and then returns EXPIRED.
		if (expirationCount != null && expirationCount.decrementAndGet() <= 0) {
			return Result.EXPIRED;
		}

		return Result.SUCCESS;
	}
}
