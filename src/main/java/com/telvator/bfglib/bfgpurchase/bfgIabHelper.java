package com.telvator.bfglib.bfgpurchase;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayDeque;

/**
 * IabHelper that queues asynchronous operations instead of refusing them: an operation asked for
 * while another runs waits its turn, and the operations run one at a time in the order asked.
 * IllegalStateException is thrown only when the queue is full.
 */
public class bfgIabHelper extends IabHelper
{
    private static final String TAG = "bfgIabHelper";

    private final int mRequestQueueSize;
    private final ArrayDeque<PendingOperation> mRequestQueue = new ArrayDeque<PendingOperation>();

    private static class PendingOperation
    {
        final String operation;
        final Runnable task;

        PendingOperation(String operation, Runnable task)
        {
            this.operation = operation;
            this.task = task;
        }
    }

    /**
     * @param requestQueueSize how many operations may wait behind the running one
     */
    public bfgIabHelper(Context context, String base64PublicKey, int requestQueueSize)
    {
        super(context, base64PublicKey);
        mRequestQueueSize = requestQueueSize;
    }

    @Override
    protected synchronized void startAsync(String operation, Runnable task)
    {
        // With nothing running, the operation starts at once and never enters the queue.
        if (!isAsyncInProgress())
        {
            super.startAsync(operation, task);
            return;
        }

        // The limit counts only waiting operations. With a size of 2, one operation runs and two
        // wait, and a fourth request throws. A size of 0 refuses any operation asked for while one
        // runs.
        if (mRequestQueue.size() >= mRequestQueueSize)
        {
            throw new IllegalStateException("Can't queue async operation (" + operation + "): " + mRequestQueue.size() + " operations are already waiting.");
        }
        bfgLog.d(TAG, "Queueing async operation: " + operation);
        mRequestQueue.add(new PendingOperation(operation, task));
    }

    /**
     * Finishes the current operation and starts the next one waiting, if any.
     */
    @Override
    protected synchronized void endAsync()
    {
        super.endAsync();
        // poll takes the oldest waiting operation, which keeps the order asked.
        PendingOperation next = mRequestQueue.poll();
        if (next != null)
        {
            // This runs under the same lock as startAsync, so no new request can start between the
            // end of one operation and the start of the next.
            super.startAsync(next.operation, next.task);
        }
    }

    @Override
    public synchronized void dispose()
    {
        // Waiting operations are dropped, not run.
        mRequestQueue.clear();
        super.dispose();
    }
}
