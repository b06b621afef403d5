package com.dalsatra.universalsdk.internal

import java.util.concurrent.ArrayBlockingQueue

/** Implements a non-blocking ArrayBlockingQueue<Int> that keeps the latest elements */
open class IntNonBlockingQueue(maxSize: Int) : ArrayBlockingQueue<Int>(maxSize) {

    /**
     * Evicts the oldest element when full, so add never throws for lack of capacity and the queue
     * keeps the newest maxSize values.
     */
    override fun add(element: Int): Boolean {
        if(super.remainingCapacity() == 0) {
            remove()
        }
        return super.add(element)
    }

    /** Returns the tail of the queue (the most recent element added) */
    fun peekTail() : Int? {
        // Copies the queue to an array to reach the tail; returns null when empty.
        return if (toArray(arrayOf<Int>()).isNotEmpty()) toArray(arrayOf<Int>()).last() else null
    }
}
