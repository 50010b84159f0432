/*
 * Carries a cancel flag through one dispatch; empty() is shared, while cancellable() builds fresh
 * state on each call.
 */
package flare.eventbus;

/**
 * Every method has a default, so the empty context answers never cancelled and ignores cancel.
 */
public interface EventContext {
	static EventContext empty() {
		return EmptyEventContext.INSTANCE;
	}

	static EventContext cancellable() {
		return new CancellableEventContext();
	}

	default boolean isCancelled() {
		return false;
	}

	default void cancel() {
	}
}
