/*
 * Contract for stoppable work: cancel asks for a stop, isCancelled reports it.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * A piece of work that another thread may ask to stop; the work checks {@link #isCancelled()} as it
 * goes.
 */
public interface CancellableTask {
	void cancel();

	boolean isCancelled();
}
