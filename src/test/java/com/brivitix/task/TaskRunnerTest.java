/*
 * Checks that the shared TaskRunner runs queued tasks on its workers. Adding the same Task object
 * twice while it waits in the queue runs it once, with the later time stamp.
 */
package com.brivitix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric so that the workers' Log calls work as on a device. */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

	@Test
	public void queuedTasksRunAndATaskQueuedTwiceRunsOnceWithTheNewerStamp() throws Exception {
		final CountDownLatch started = new CountDownLatch(3);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		// A Vector is used because the task adds to it on a worker thread while the test reads it
		// here.
		final List<Integer> stamps = new Vector<Integer>();
		TaskRunner runner = TaskRunner.getRunner();
		// keeps all three workers busy, so the next task waits in the queue
		for (int i = 0; i < 3; i++) {
			runner.AddTask(new Task() {
				public void DoTask(int timeStamp) {
					started.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				}
			}, i);
		}
		// Once all three have started, every worker is held, so the next two AddTask calls have to
		// queue.
		assertTrue(started.await(5, TimeUnit.SECONDS));

		Task task = new Task() {
			public void DoTask(int timeStamp) {
				stamps.add(timeStamp);
				done.countDown();
			}
		};
		runner.AddTask(task, 1);
		// Adding the same instance again replaces the waiting entry's stamp 1 with 2 instead of
		// adding a second run.
		runner.AddTask(task, 2);
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("[2]", stamps.toString());
	}
}
