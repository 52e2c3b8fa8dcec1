package com.telvator.bfglib.bfgutils;

import java.util.HashMap;
import java.util.Map;

/**
 * Lock that allows multiple readers to access it at the same time, unless a request for write lock
 * is made. In such cases, subsequent read lock requests from threads that do not already hold a
 * read lock will be blocked until the write lock is released.
 *
 * Important notes:
 *     - A write lock is only granted to a thread holding a read lock if it is the only reader.
 *     - Read and Write locks can be acquired in the Thread that currently possesses a Write lock.
 *     - Read locks are reentrant: a thread that already holds a read lock is granted further ones
 *     even while write lock requests are pending.
 */
public class bfgReadWriteLock {

    private static final String TAG = bfgReadWriteLock.class.getSimpleName();

    /**
     * A thread is present here only while it holds at least one read lock; removal at count zero
     * keeps size() equal to the number of distinct readers.
     */
    private Map<Thread, Integer> mReadLockCntByThread = new HashMap<>();
    private int mWriteLockCnt = 0;
    /**
     * Counted before waiting, so new non-reentrant readers block behind a queued writer instead of
     * starving it.
     */
    private int mPendingWriteLockRequestCnt = 0;
    private Thread mWriteLockedByThread = null;

    /**
     * Requests a read lock.
     * This method will check whether the request should be granted immediately, or it will place
     * the thread in a blocked state where it will wait until it can be safely granted.
     */
    public synchronized void lockRead() {
        Thread callingThread = Thread.currentThread();
        while (!canGrantReadLock(callingThread)) {
            try {
                // Interrupts are swallowed and the loop re-checks the condition, so a thread waits
                // here until granted and its interrupt status is not restored.
                wait();
            } catch (InterruptedException e) {
                bfgLog.debug(TAG, "Ignoring InterruptedException when waiting for read lock to be granted");
            }
        }

        int accessCount = getReadLockCntForThread(callingThread);
        // Example: two nested lockRead calls leave this thread's count at 2; it stays a reader
        // until two unlockRead calls.
        mReadLockCntByThread.put(callingThread, accessCount + 1);
    }

    /**
     * Releases one read lock held by the calling thread.
     * If there is only one read lock assigned to the thread, then after the method
     * completes, the thread will no longer have a read lock.
     * If the calling thread did not have a read lock, an error is logged and nothing changes.
     */
    public synchronized void unlockRead() {
        Thread callingThread = Thread.currentThread();

        if (!hasReadLock(callingThread)) {
            bfgLog.e(TAG, "Attempt to unlock when Thread does not hold a read lock on this ReadWriteLock");
        } else {
            int accessCount = getReadLockCntForThread(callingThread);
            if (accessCount == 1) {
                // Thread is no longer a reader
                mReadLockCntByThread.remove(callingThread);
            } else {
                mReadLockCntByThread.put(callingThread, accessCount - 1);
            }

            // Notify all Threads that a read lock has been released.
            notifyAll();
        }
    }

    /**
     * Requests a write lock.
     * This method will check whether the request should be granted immediately, or it will place
     * the thread in a blocked state where it will wait until it can be safely granted.
     */
    public synchronized void lockWrite() {
        // Incremented before the wait loop so readers see the pending request while this thread
        // blocks.
        mPendingWriteLockRequestCnt++;

        Thread callingThread = Thread.currentThread();
        while (!canGrantWriteLock(callingThread)) {
            try {
                wait();
            } catch (InterruptedException e) {
                bfgLog.debug(TAG, "Ignoring InterruptedException when waiting for write lock to be granted");
            }
        }

        mPendingWriteLockRequestCnt--;
        // The count lets the owning thread nest write locks; each needs a matching unlockWrite.
        mWriteLockCnt++;
        mWriteLockedByThread = callingThread;
    }

    /**
     * Releases one write lock held by the calling thread.
     * Once all of its write locks are released, waiting threads are notified.
     * If the calling thread does not hold the write lock, an error is logged and nothing changes.
     */
    public synchronized void unlockWrite() {
        if (!threadOwnsWriteLock(Thread.currentThread())) {
            bfgLog.e(TAG, "Attempt to unlock when Thread does not hold the write lock on this ReadWriteLock");
        } else {
            mWriteLockCnt--;

            if (mWriteLockCnt == 0) {
                mWriteLockedByThread = null;
                // Waiters are woken only when the outermost write lock is released, since the lock
                // stays held until then.
                notifyAll();
            }
        }
    }

    /**
     * Checks whether a read lock request can be granted.
     * Rules:
     *     - Read lock requests for a Thread with a write lock should be automatically granted.
     *     - If a write lock has NOT been granted, and the currently requesting Thread has never
     *     had a read lock (aka not reentrant), then:
     *         + If there are no pending write lock requests, then the read lock should be granted.
     *         + If there are pending write lock requests, then the read lock should not be granted.
     *     - If a write has NOT been granted, and the currently requesting Thread HAS had a read
     *     lock (aka this is a reentrant request), then the read lock should be granted.
     * @param callingThread the currently requesting Thread
     * @return true if the read lock is okay to grant, else false.
     */
    private boolean canGrantReadLock(Thread callingThread) {
        boolean canGrant = true;

        if (threadOwnsWriteLock(callingThread)) {
            bfgLog.w(TAG, "Granting a read lock for a thread that currently has a write lock");
        } else if (isWriteLocked()) {
            canGrant = false;
        } else if (!hasReadLock(callingThread) && writeLockRequestsArePending()) {
            canGrant = false;
        }

        return canGrant;
    }

    /**
     * Checks whether a write lock request can be granted.
     * Rules:
     *     - If only READ locks are held and the requesting Thread has one of these, then the write
     *     lock can be granted.
     *     - If there are any other readers, then the write lock can't be granted
     *     - If a write lock has already been granted, then the currently requesting Thread must be
     *     the same as the Thread that was granted the write lock. Otherwise it must block.
     * @param callingThread the currently requesting Thread
     * @return true if the write lock is okay to grant
     */
    private boolean canGrantWriteLock(Thread callingThread) {
        boolean canGrant = true;

        // The sole reader is granted the write lock even if another thread holds the write lock,
        // since any thread's read lock blocks other threads' write locks.
        if (!hasOnlyReadLock(callingThread)) {
            if (hasReaders()) {
                canGrant = false;
            } else if (mWriteLockedByThread != null && !threadOwnsWriteLock(callingThread)) {
                canGrant = false;
            }
        }

        return canGrant;
    }

    /**
     * For a given Thread, gets the read lock count allocated to it, i.e. how many times
     * {@link #lockRead()} completed for it without a matching {@link #unlockRead()}.
     * @param thread the Thread
     * @return the number of read locks currently held by the Thread.
     */
    private int getReadLockCntForThread(Thread thread) {
        Integer threadReadLockCount = mReadLockCntByThread.get(thread);
        if (threadReadLockCount == null) {
            return 0;
        }

        return threadReadLockCount;
    }

    /**
     * Gets whether or not we have any Threads that are currently possessing a read lock.
     * @return true if we have any Threads with a read lock. Otherwise false.
     */
    private boolean hasReaders() {
        return mReadLockCntByThread.size() > 0;
    }

    /**
     * For a given Thread, this returns true if that thread possesses a read lock.
     * Because read locks are reentrancy aware, returning true does not mean that the Thread has
     * only one read lock.
     * @param callingThread the Thread to check if it is a reader
     * @return true if the Threads possesses a read lock. Otherwise false.
     */
    private boolean hasReadLock(Thread callingThread) {
        return mReadLockCntByThread.get(callingThread) != null;
    }

    /**
     * Gets whether or not the requesting Thread is currently the only Thread that possesses a read
     * lock, for purposes of knowing that this Thread can be granted a write lock.
     * @param callingThread the requesting thread
     * @return true if the requesting thread is the only reader.
     */
    private boolean hasOnlyReadLock(Thread callingThread) {
        // size()==1 together with membership means no other thread holds a read lock.
        return mReadLockCntByThread.size() == 1 && hasReadLock(callingThread);
    }

    /**
     * Helper method to tell whether somebody possesses a write lock.
     * @return true if a Thread possesses a write lock.
     */
    private boolean isWriteLocked() {
        return mWriteLockedByThread != null;
    }

    /**
     * Helper method to tell whether this Thread possesses a write lock.
     * @param callingThread this Thread
     * @return true if this Thread possesses a write lock.
     */
    private boolean threadOwnsWriteLock(Thread callingThread) {
        return mWriteLockedByThread == callingThread;
    }

    /**
     * Helper method to tell if whether any write lock requests are pending.
     * @return true if any threads have a write lock pending waiting for their lock to be granted.
     */
    private boolean writeLockRequestsArePending() {
        return mPendingWriteLockRequestCnt > 0;
    }
}
