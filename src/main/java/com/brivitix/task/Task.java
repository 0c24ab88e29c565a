/*
 * Callback run by TaskRunner worker threads, receiving the stamp recorded when queued.
 */
package com.brivitix.task;

public interface Task{
	public void DoTask(int timeStamp);
}
