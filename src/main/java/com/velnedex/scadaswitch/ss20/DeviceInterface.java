package com.velnedex.scadaswitch.ss20;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DeviceInterface {
	private static final Logger logger = LogManager.getLogger(DeviceInterface.class);

	// Queues used for data transfer
	protected static ConcurrentLinkedQueue<String> outQ;
	/**
	 * These static queues are replaced by each constructor, so all instances share those of the
	 * latest one.
	 */
	protected static ConcurrentLinkedQueue<String> inQ;
	
	//To avoid overlap of conflicting commands we use a semaphore when performing automatic device activity
	protected Semaphore sem;

	
	public DeviceInterface() {
		//Setup queue for data transmit 
		inQ = new ConcurrentLinkedQueue<String>();
		outQ = new ConcurrentLinkedQueue<String>();	
		
		// A single permit lets only one holder drive the device at a time.
		sem = new Semaphore(1);
	}
	
	abstract void connect() throws Exception;
	
	abstract void disconnect();
	
	public void write(String s) {
		outQ.add(s);
	}

	// get the next queued message from device, or an empty string if none
	public String read() {
		String s;
				
		if(inQ.isEmpty())
			s = "";
		else
			s = inQ.remove();
		logger.trace("read: " + s);
		return s;	
	}
	
	public String read(int msec) {
		wait(msec);
		return read();
	}
	
	/**
	 * Polls every 1 ms, so msec is a lower bound, e.g. 5000 waits at least 5 s. An interrupt
	 * returns false.
	 */
	public boolean wait(int msec) {
		
		// check for existing data
		if(!inQ.isEmpty())
			return true;
		
		try {
			for(int i=0;i<msec;i++) {
				Thread.sleep(1);
				if(!inQ.isEmpty())
					return true;				
			}
		} catch (InterruptedException e) {
			return false;
		}
		return false;
	}
	
	// wait for a specific substring to arrive in read string
	public boolean wait(String s, int msec) {
		// Each message checked here is taken off the queue, so non-matching messages are lost and
		// the match itself is consumed too.
		try {
			for(int i=0;i<msec;i++)	{
				// check for existing data
				if(!inQ.isEmpty()) {
					if(read().indexOf(s) != -1)
							return true;
				}
				
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			return false;
		}
		return false;
	}
	
	// clear the input data queue
	public void flush() {
		// Stops once no message arrives for 100 ms.
		while(wait(100))
			read();
	}
	
	public void acquire() {
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			StatusBar.set(1,"Can't acquire device semaphore");
		}
	}
	
	public void release() {
		sem.release();
	}
	
	public abstract void pause(boolean pause);
	
	public abstract void setHealth(int health);
	
	public abstract void setDiag(JTextArea tarea);
	
	public abstract int inByte();

	public abstract void outByte(int data);
	
	public abstract int inBuf(byte[] buf, int max, int timeout);

	public abstract void outBuf(byte[] buf,int nbytes);

}
