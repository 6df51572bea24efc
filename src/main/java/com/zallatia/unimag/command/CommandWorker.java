package com.zallatia.unimag.command;

/**
 * A command's sender or receiver, run on a thread of its own until okToRun is cleared.
 */
public abstract class CommandWorker implements Runnable {
	protected volatile boolean okToRun = true;
}
