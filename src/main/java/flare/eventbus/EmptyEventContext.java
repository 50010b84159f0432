/*
 * Stateless singleton context; the private constructor keeps INSTANCE the only one.
 */
package flare.eventbus;

public final class EmptyEventContext implements EventContext {
	static final EmptyEventContext INSTANCE = new EmptyEventContext();

	private EmptyEventContext() {
	}
}
