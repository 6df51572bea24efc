/*
 * Recycles byte arrays of one length. The constructor preallocates initialPoolSize arrays. get
 * hands one out, or allocates a fresh one when the queue is empty, and release queues an array for
 * reuse. The pool can therefore grow past its initial size.
 */
package com.zallatia.unimag.util;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteArrayPool {
	
	private AbstractQueue<byte[]> byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();
	private int byteArraySize;
	
	public ByteArrayPool(int initialPoolSize, int byteArraySize) {
		this.byteArraySize = byteArraySize;
		for (int i = 0; i < initialPoolSize; i++) {
			byteArrayQueue.add(new byte[byteArraySize]);
		}
	}
	
	public synchronized byte[] get() {
		byte[] byteArray = byteArrayQueue.poll();
		if (byteArray == null) {
			byteArray = new byte[byteArraySize];
		}
		return byteArray;
	}
	
	public synchronized void release(byte[] byteArray) {
		byteArrayQueue.add(byteArray);
	}
}
