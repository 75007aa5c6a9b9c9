/*
 * A volatile flag, so a cancel from any thread is seen at the worker's next isCancelled check;
 * nothing resets it.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * A {@link CancellableTask} that is only a flag: cancel sets it, once and for all, from any thread.
 */
public class CancelSignal implements CancellableTask {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
