/*
 * Bounded blocking FIFO shared by producer and consumer threads. push() waits while the queue
 * holds mQueueLength items and pop() waits while it is empty, each waking the other through two
 * conditions of one lock. After each change it can post a message to an optional Handler. It sends
 * MSG_HIGH_WATER_MARK when a push leaves two or more items and MSG_LOW_WATER_MARK when a pop
 * leaves one or fewer.
 */
package com.bridanix.Bridanix_Camera_Viewer.ConnectionManager;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @desc Simple implementation to deal with High-Water Mark.
 *
 * @param <DATA_TYPE>
 */
public class MJStreamQueue <DATA_TYPE>{
    private static final String TAG = "MJStreamQueue";

    final Lock mQueueLock = new ReentrantLock();
    final Condition mQueueNotFullCondition = mQueueLock.newCondition();
    final Condition mQueueNotEmptyCondition = mQueueLock.newCondition();

    /**
     * Optional receiver of water mark messages; while null, none are sent.
     */
    Handler mWaterMarkHandler = null;

    private QueueStructure<DATA_TYPE> mQueue;

    private static final int PREDEFINED_QUEUE_LENGTH = 3;
    private static final int PREDEFINED_HIGH_WATER_MARK = 2 ;
    private static final int PREDEFINED_LOW_WATER_MARK = 1;

    public static final int MSG_LOW_WATER_MARK = 0x101;
    public static final int MSG_HIGH_WATER_MARK = 0x102;

    private int mQueueLength;

    /**
     * @desc Shallow implementation for the Queue Object
     */
    class QueueElement<ELEMENT_TYPE>{
        public ELEMENT_TYPE element;
        public QueueElement<ELEMENT_TYPE> next;
    }

    /**
     * Two sentinels: headOfQueue.next is the oldest item and tailOfQueue.next the newest, whose
     * own next is tailOfQueue. When empty, head.next is tail and tail.next is head.
     */
    class QueueStructure<QUEUE_TYPE>{
        public int count;
        public QueueElement<QUEUE_TYPE> tailOfQueue;
        public QueueElement<QUEUE_TYPE> headOfQueue;
        public QueueStructure(){
            count = 0;
            tailOfQueue = new QueueElement<QUEUE_TYPE>();
            headOfQueue = new QueueElement<QUEUE_TYPE>();
            tailOfQueue.element = null;
            tailOfQueue.next = headOfQueue;
            headOfQueue.element = null;
            headOfQueue.next = tailOfQueue;
        }
    }

    public MJStreamQueue(){
        mQueue = new QueueStructure<DATA_TYPE>();
        mQueueLength = PREDEFINED_QUEUE_LENGTH;
    }

    /**
     * A size of 0 makes every push wait, since the count starts at 0 and equals it; a negative
     * size never matches the count, so push never waits.
     */
    public MJStreamQueue(int queueSize){
        mQueue = new QueueStructure<DATA_TYPE>();
        this.mQueueLength = queueSize;
    }

    public int getSize() {
        return this.mQueue.count;
    }

    public DATA_TYPE pop() throws InterruptedException {
        mQueueLock.lock();
        try {
            while (mQueue.count == 0) {
                // Queue is empty by now
                Log.d(TAG, "Queue Empty");
                mQueueNotEmptyCondition.await();
            }
            // Unlinks the oldest item, the one right after the head sentinel.
            QueueElement<DATA_TYPE> currentElement = mQueue.headOfQueue.next;
            DATA_TYPE popResult = currentElement.element;
            mQueue.headOfQueue.next = currentElement.next;
            mQueue.count -= 1;
            if (mQueue.count == 0) {
                // Queue drained: the tail must point back at the head again
                mQueue.tailOfQueue.next = mQueue.headOfQueue;
            }
            // One slot has freed, so one waiting pusher can go on.
            mQueueNotFullCondition.signal();

            // Sent on every pop that leaves 0 or 1 items, not only when the count crosses the
            // mark.
            if(PREDEFINED_LOW_WATER_MARK >= mQueue.count && mWaterMarkHandler!=null){
                mWaterMarkHandler.sendEmptyMessage(MSG_LOW_WATER_MARK);
            }

            return popResult;

        } finally {
            mQueueLock.unlock();
        }
    }

    public void setWaterMarkHandler(Handler handler) {
        this.mWaterMarkHandler = handler;
    }

    public boolean push(DATA_TYPE data) throws InterruptedException {
        mQueueLock.lock();
        try {
            while (mQueue.count == mQueueLength) {
                //Queue Full
                Log.d(TAG,"Queue Full");
                mQueueNotFullCondition.await();
            }
            // tailOfQueue.next is the newest item, or the head sentinel when empty; the new item
            // is linked after it and becomes the newest.
            QueueElement<DATA_TYPE> previousElement = mQueue.tailOfQueue.next;
            QueueElement<DATA_TYPE> newElement = new QueueElement<DATA_TYPE>();

            newElement.element = data;
            newElement.next = mQueue.tailOfQueue;
            previousElement.next = newElement;
            mQueue.tailOfQueue.next = newElement;

            mQueue.count += 1;
            mQueueNotEmptyCondition.signal();

            // Sent on every push that leaves 2 or more items, so with the default length of 3 the
            // pushes to 2 and to 3 both send it.
            if(PREDEFINED_HIGH_WATER_MARK <= mQueue.count && mWaterMarkHandler!=null){
                mWaterMarkHandler.sendEmptyMessage(MSG_HIGH_WATER_MARK);
            }
            return true;

        } finally {
            mQueueLock.unlock();
        }
    }
}
