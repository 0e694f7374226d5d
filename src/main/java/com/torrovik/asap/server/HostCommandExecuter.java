/*
 * Hands one HostData command from a blocked caller to another thread that answers it, with a
 * timeout. execute publishes the command in dataIn and waits on a one-shot latch, while the
 * answering thread reads getDataIn and replies through setDataOut, which stores the reply and
 * releases the latch.
 */
package com.torrovik.asap.server;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.HostData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HostCommandExecuter {
	
	private CountDownLatch waiter;
	private final Object lock = new Object();
	
	private HostData dataIn = null;
	private HostData dataOut = null;

	
	public HostData execute(HostData hostData, long timeWait) throws ASAPException {
		synchronized (lock) {
			// Only one command at a time: a second execute is rejected while dataIn is set.
			if (dataIn!= null)
				throw new ASAPException("only one command execute");
			waiter = new CountDownLatch(1);
			dataOut = null;
			dataIn = hostData;
		}
		
		waitReply(timeWait);

		HostData result;
		synchronized (lock) {
			dataIn = null;
			result = dataOut;
		}
		// Timeout and interruption both end here with a null reply.
		if (result == null)
			throw new ASAPException("timeout");
		
		return result;
	}
	
	/**
	 * A reply arriving after execute gave up is dropped, because the next execute resets dataOut.
	 */
	public void setDataOut(HostData dataOut) {
		synchronized(lock) {
			this.dataOut = dataOut;
			waiter.countDown();
		}
	}
	
	public HostData getDataIn() {
		return dataIn;
	}

	private boolean waitReply(long waitTime) {

		long startTime = System.currentTimeMillis();

		try {
			waiter.await(waitTime, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		return ((System.currentTimeMillis() - startTime) >= waitTime);
	}
	
	

}
