package co.midalor.sdk.internal.scheduler;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tasks to run when they are due. They are checked, and the due ones run once, at each start of
 * the app and when the network comes back.
 */
public class RaveScheduler {

    /** Task to the time (SystemClock.elapsedRealtime) from which it is due. */
    private final Map<Runnable, Long> mTasks = new LinkedHashMap<Runnable, Long>();

    /**
     * Schedules the task to run at the first check after the delay. A task already scheduled
     * keeps its earlier time.
     */
    public synchronized void schedule(Runnable task, long delayMillis) {
        // elapsedRealtime is not moved by wall-clock changes. The tasks live only in this map in
        // memory.
        long due = SystemClock.elapsedRealtime() + delayMillis;
        Long scheduled = mTasks.get(task);
        // Rescheduling can only move a task earlier. Due at 5 s and then rescheduled for 8 s, it
        // stays at 5 s. Tasks are keyed by equals and hashCode.
        if (scheduled == null || due < scheduled) {
            mTasks.put(task, due);
        }
    }

    public void checkTasksAndExecute() {
        List<Runnable> dueTasks = new ArrayList<Runnable>();
        // Due tasks are taken out under the lock and run after it is released. A task can call
        // schedule again, and the new entry waits for the next check.
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            Iterator<Map.Entry<Runnable, Long>> iterator = mTasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Runnable, Long> entry = iterator.next();
                if (entry.getValue() <= now) {
                    dueTasks.add(entry.getKey());
                    iterator.remove();
                }
            }
        }

        for (Runnable task : dueTasks) {
            task.run();
        }
    }
}
