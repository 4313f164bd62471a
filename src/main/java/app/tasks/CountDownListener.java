/*
 * Blocks a caller until a task finishes: each of the three outcome callbacks counts the
 * single-count latch down, which releases awaitLatch.
 */
package app.tasks;

import java.util.concurrent.CountDownLatch;

final class CountDownListener implements TaskListener {
	private final CountDownLatch latch = new CountDownLatch(1);

	public final void onCanceled() {
		latch.countDown();
	}

	public final void onSuccess(Object obj) {
		latch.countDown();
	}

	public final void onFailure(Exception exception) {
		latch.countDown();
	}

	public final void awaitLatch() throws InterruptedException {
		latch.await();
	}
}
