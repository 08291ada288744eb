/*
 * A background service that shows delayed reminders. Tasks sit in a min-heap ordered by trigger
 * time; they are saved to a file after each change and reloaded when the service is created.
 * onStartCommand adds, replaces or cancels tasks and switches display on or off. A worker thread
 * waits until the earliest task is due, posts it as a notification if display is on, and then
 * removes it. The queue object is the lock for all of this, and the worker is woken by interrupt
 * rather than notify.
 */
package com.zenravio.shenjiang;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

public class Notify extends Service {
	/**
	 * Id of the last reminder posted, so a repeat of the same id alerts only once.
	 */
	private int lastId;

	/**
	 * A reminder entry ordered by triggerTime, an absolute time in milliseconds. className names
	 * the activity opened from the notification.
	 */
	final class NotifyTask implements Comparable {
		public String className;
		public int notifyId;
		public long triggerTime;
		public String text;

		/**
		 * Reads the fields in the order saveData writes them: UTF class name, int id, long time,
		 * UTF text.
		 */
		public NotifyTask(DataInputStream ds) throws IOException {
			className = ds.readUTF();
			notifyId = ds.readInt();
			triggerTime = ds.readLong();
			text = ds.readUTF();
		}

		public NotifyTask(String c, int i, long t, String s) {
			className = c;
			notifyId = i;
			text = s;
			triggerTime = t;
		}

		public final int compareTo(Object x) {
			NotifyTask nx = (NotifyTask) x;
			return triggerTime < nx.triggerTime ? -1
					: triggerTime > nx.triggerTime ? 1 : 0;
		}
	}

	// 以triggerTime排序的最小堆, 下标从1开始
	final class NotifyQueue {
		/**
		 * Index 0 is unused. The root sits at 1, and the children of i sit at 2i and 2i+1.
		 */
		private Comparable[] heap = new Comparable[128];
		private int size;

		private void siftDown(int i) {
			while (true) {
				int j = i << 1;
				// The j <= 0 check stops the loop if the shift overflows on a very large index.
				if (j > size || j <= 0)
					break;
				// Picks the smaller child so the earliest trigger time moves up toward i.
				if (j < size && heap[j].compareTo(heap[j + 1]) > 0)
					++j;
				if (heap[i].compareTo(heap[j]) <= 0)
					break;
				Comparable t = heap[j];
				heap[j] = heap[i];
				heap[i] = t;
				i = j;
			}
		}

		public final void heapify() {
			for (int i = size / 2; i > 0; --i) {
				siftDown(i);
			}
		}

		public final void add(Comparable x) {
			int c = heap.length;
			// Grows the array before the write that would need the last slot. With 128 slots and
			// size 127, the array doubles to 256 before index 128 is used.
			if (size + 1 == c) {
				Comparable[] t = new Comparable[c * 2];
				System.arraycopy(heap, 0, t, 0, c);
				heap = t;
			}
			heap[++size] = x;
			// Moves the new task up while its parent has a later trigger time.
			for (int i = size, j = i >> 1; i > 1; i = j, j = i >> 1) {
				if (heap[j].compareTo(heap[i]) <= 0)
					break;
				Comparable t = heap[j];
				heap[j] = heap[i];
				heap[i] = t;
			}
		}

		public final Iterator iterator() {
			return new QueueIterator();
		}

		public final void clear() {
			for (int i = 0; i < size; ++i) {
				heap[i] = null;
			}
			size = 0;
		}

		public final int size() {
			return size;
		}

		/**
		 * Requires size above zero. The worker checks this before it peeks.
		 */
		public final Comparable poll() {
			Comparable t = heap[1];
			heap[1] = heap[size];
			heap[size--] = null;
			siftDown(1);
			return t;
		}

		public final Comparable peek() {
			return heap[1];
		}

		/**
		 * Walks slots 1 to size in array order, not in trigger order.
		 */
		final class QueueIterator implements Iterator {
			private NotifyQueue queue;
			private int cursor;

			public final boolean hasNext() {
				return cursor < queue.size;
			}

			public final Object next() {
				return queue.heap[++cursor];
			}

			/**
			 * Moves the last task into the removed slot, which can break heap order, so a caller
			 * must heapify afterwards, as removeById does.
			 */
			public final void remove() {
				queue.heap[cursor] = queue.heap[queue.size];
				queue.heap[queue.size--] = null;
			}

			QueueIterator() {
				super();
				queue = NotifyQueue.this;
			}
		}
	}

	final class NotifyThread2 extends Thread {
		private Notify service;

		public final void run() {
			// Ends once the service's destroy has let go of this worker.
			while (service.worker == this) {
				try {
					synchronized (service.queue) {
						// An empty queue waits with no timeout until onStartCommand, removeById or
						// onDestroy interrupts the worker. The InterruptedException is swallowed
						// and the loop reads the queue again.
						if (service.queue.size() == 0)
							service.queue.wait();
						else {
							NotifyTask task = (NotifyTask) service.queue.peek();
							// Time left until the head is due. wait(delay) gives up the lock so
							// tasks can be added meanwhile. A task due 6 seconds ago gives -6000,
							// which the check below treats as too late.
							long delay = task.triggerTime - System.currentTimeMillis();
							if (delay > 0)
								service.queue.wait(delay);
							// Carries on only if the head is unchanged after waiting. A task added
							// with an earlier time is handled on the next pass.
							if (task == service.queue.peek()) {
								// 超时过久的提醒不再显示, 只出队
								show: if (notifyEnabled && delay > -5000) {
									String title = service.getString(
											service.getResources().getIdentifier(
													"app_name_cn", "string",
													service.getPackageName()));
									Notification n = new Notification();
									n.icon = service.getResources().getIdentifier(
											"icon", "drawable",
											service.getPackageName());
									n.tickerText = title;
									n.defaults |= Notification.DEFAULT_SOUND;
									n.flags |= Notification.FLAG_AUTO_CANCEL;
									// Every reminder uses one notification id, the hash of the app
									// title, so each new one replaces the last.
									// FLAG_ONLY_ALERT_ONCE keeps a repeat of the same task id from
									// sounding again.
									if (service.lastId == task.notifyId)
										n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
									service.lastId = task.notifyId;
									PendingIntent contentIntent;
									try {
										contentIntent = PendingIntent
												.getActivity(
														service,
														0,
														new Intent(
																service,
																Class.forName(task.className)),
														0);
									} catch (Exception e) {
										e.printStackTrace();
										// If the class cannot be loaded, the notification is
										// skipped, but the task is still removed below.
										break show;
									}
									n.setLatestEventInfo(service, title,
											task.text, contentIntent);
									service.notificationManager.notify(title
											.hashCode(), n);
								}
								// The task is removed and saved whether or not it was shown.
								service.queue.poll();
								service.saveData();
							}
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}

		NotifyThread2() {
			super();
			service = Notify.this;
		}
	}

	/**
	 * Static, so it survives across service instances. "disable" and every "notify" action turn it
	 * off, and "enable" turns it on.
	 */
	private static boolean notifyEnabled = true;
	private NotifyQueue queue = new NotifyQueue();
	private String dataFile;
	private NotificationManager notificationManager;
	private Thread worker;

	/**
	 * Runs from onCreate before the worker starts, so replacing the queue, which is also the lock,
	 * happens before anything synchronizes on it. A missing or short file keeps whatever tasks
	 * were read so far.
	 */
	private void loadData() {
		try (DataInputStream is = new DataInputStream(
					new FileInputStream(dataFile))) {
			queue = new NotifyQueue();
			for (int i = 0, e = is.readInt(); i < e; ++i) {
				queue.add(new NotifyTask(is));
			}
		} catch (Exception e) {
		}
	}

	private void saveData() {
		try (DataOutputStream os = new DataOutputStream(new FileOutputStream(
					dataFile))) {
			// Writes the count and then each task in array order. loadData rebuilds heap order by
			// adding the tasks one at a time.
			os.writeInt(queue.size());
			for (Iterator i = queue.iterator(); i.hasNext();) {
				NotifyTask e = (NotifyTask) i.next();
				os.writeUTF(e.className);
				os.writeInt(e.notifyId);
				os.writeLong(e.triggerTime);
				os.writeUTF(e.text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes at most the first task with this id, then saves and wakes the worker so it reads the
	 * head again.
	 */
	private void removeById(int id) {
		synchronized (queue) {
			for (Iterator i = queue.iterator(); i.hasNext();) {
				NotifyTask n = (NotifyTask) i.next();
				if (n.notifyId == id) {
					i.remove();
					queue.heapify();
					break;
				}
			}
			saveData();
			worker.interrupt();
		}
	}

	public IBinder onBind(Intent i) {
		return null;
	}

	public void onCreate() {
		System.out.println("NotifyServiceCreate");
		this.notificationManager = ((NotificationManager) getSystemService("notification"));
		setForeground(true);
		// Reminders are kept in notifyData under the app's files directory.
		this.dataFile = (getFilesDir().getAbsolutePath() + "/notifyData");
		loadData();
		this.worker = new NotifyThread2();
		this.worker.start();
	}

	public void onDestroy() {
		System.out.println("NotifyServiceDestroy");
		synchronized (queue) {
			queue.clear();
			saveData();
			worker.interrupt();
			// Clearing worker ends the run loop, whose condition checks that it is still the
			// service's worker.
			worker = null;
		}
	}

	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null && i.getAction() != null) {
			String action = i.getAction();
			System.out.println("onStartCommand " + action);
			if (action.equals("disable"))
				notifyEnabled = false;
			if (action.equals("enable")) {
				notifyEnabled = true;
			}
			if (action.equals("notify")) {
				Bundle extras = i.getExtras();
				String className = extras.getString("clazz");
				int notifyId = extras.getInt("type");
				int triggerDelay = extras.getInt("delay");
				String s = extras.getString("text");
				// Scheduling also turns display off until an "enable" action arrives.
				notifyEnabled = false;
				// A positive delay in milliseconds replaces any task with the same id by one due
				// that long from now; otherwise the id's pending task is only cancelled. For
				// example, id 3 with 60000 leaves a single id-3 task due in one minute.
				if (triggerDelay > 0) {
					NotifyTask n = new NotifyTask(className, notifyId,
							triggerDelay + System.currentTimeMillis(), s);
					synchronized (queue) {
						removeById(n.notifyId);
						queue.add(n);
						saveData();
						worker.interrupt();
					}
				} else {
					removeById(notifyId);
				}
			}
		}
		return super.onStartCommand(i, flags, startId);
	}
}
