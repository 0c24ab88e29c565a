/*
 * A single shared instance starts three background threads when the class initializes, and each
 * thread repeatedly takes the oldest queued task and runs it with its stored time stamp. AddTask
 * appends new tasks; a task already waiting is not queued twice, only its stamp is replaced. The
 * queue object is both the lock and the wait/notify monitor shared by callers and workers.
 * Exceptions from adding or running are logged, and the worker keeps looping.
 */
package com.brivitix.task;

import android.util.Log;

import java.util.Vector;

public class TaskRunner{
	private static final TaskRunner runner = new TaskRunner(); 
	private static class WebTaskPack
	{
		public Task task;
		public int timeStamp;
		public WebTaskPack(Task onetask, int timeStamp)
		{
			this.task = onetask;
			this.timeStamp = timeStamp;
		}
	}
	
	private final int webThreadNum = 3;
	private Vector<WebTaskPack> taskQueue;
	private TaskRunner()
	{
		taskQueue = new Vector<WebTaskPack>();
		for (int i = 0; i < webThreadNum; i++)
			new Thread(new WebTick()).start();
	}
	
	public static TaskRunner getRunner()
	{
		return runner;
	}
	
	public synchronized void AddTask(Task t, int timeStamp)
	{
		try
		{
			synchronized(taskQueue) {		
				// A task already queued only gets its time stamp refreshed
				for (int i = taskQueue.size() - 1; i >= 0; i--)
				{
					WebTaskPack pack = taskQueue.elementAt(i);
					if (t == pack.task)
					{
						// The pending task keeps its place in the queue; only the stamp it will
						// receive changes.
						pack.timeStamp = timeStamp;
						return;
					}
				}
				
				taskQueue.addElement(new WebTaskPack(t, timeStamp));
				// One element was added, so waking a single waiting worker is enough.
				taskQueue.notify();
			}
		}
        catch (Exception e){
        	Log.e("AddTask",e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage());
        }
	}
	
	private class WebTick implements Runnable{
		public synchronized void run(){
			while(true){
				try {
					WebTaskPack oneTask = null;
					synchronized (TaskRunner.this.taskQueue) {
						if (TaskRunner.this.taskQueue.isEmpty()) {
							TaskRunner.this.taskQueue.wait();
						}
						oneTask = TaskRunner.this.taskQueue.firstElement();
						TaskRunner.this.taskQueue.removeElementAt(0);
					}
					// DoTask runs outside the queue lock, so other workers can take further tasks
					// while this one runs.
					if (oneTask != null)
						oneTask.task.DoTask(oneTask.timeStamp);
				} catch (Exception e){
					Log.e("WebTick run", e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage());
				}
			}
		}
	}
}
