/*
 * Context whose cancel sets a flag that nothing clears.
 */
package flare.eventbus;

final class CancellableEventContext implements EventContext {
	private boolean cancelled;

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}
}
