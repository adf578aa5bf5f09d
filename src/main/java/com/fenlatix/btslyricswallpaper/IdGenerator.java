package com.fenlatix.btslyricswallpaper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a fresh one on every call, since PendingIntents whose intents
 * differ only in extras resolve to the same one. The count starts from the clock, because the
 * system keeps PendingIntents across the app's process restarts.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

	private IdGenerator() {
	}

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
