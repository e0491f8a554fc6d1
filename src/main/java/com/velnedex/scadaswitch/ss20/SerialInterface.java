/*
 * Talks to the device over a serial port through the jssc library. The open port, the read timeout
 * and the monitor flag are static fields shared with the nested reader and writer. connect opens
 * the port with no flow control and attaches a port event listener. The listener turns received
 * bytes into strings for inQ or, while monOn is set, for the diagnostic text area. connect also
 * starts a writer thread that sends each string queued in outQ. inByte, outByte, inBuf and outBuf
 * read and write the port directly, without the queues. disconnect interrupts both threads, closes
 * the port and empties the queues.
 */
package com.velnedex.scadaswitch.ss20;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JTextArea;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortTimeoutException;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SerialInterface extends DeviceInterface {

	private static final Logger logger = LogManager.getLogger(SerialInterface.class);
	private String portName;
	private int baudRate;
	private int dataBits;
	private int stopBits;
	private int parity;
	/**
	 * Static, so the nested reader and writer use the same port; a second SerialInterface replaces
	 * it.
	 */
	private static SerialPort serialPort;
	private static int timeout;
	public static int binaryMode;
	private SerialReader reader;
	private SerialWriter writer;
	public static boolean monOn;

	public SerialInterface() {
		// The static nested classes reach inQ and outQ without an instance, so each new
		// SerialInterface replaces the queues for all users.
		inQ = new ConcurrentLinkedQueue<String>();
		outQ = new ConcurrentLinkedQueue<String>();
		this.portName = "COM4";
		this.baudRate = 230400;
		this.dataBits = SerialPort.DATABITS_8;
		this.stopBits = SerialPort.STOPBITS_1;
		this.parity = SerialPort.PARITY_NONE;
		// Sets the shared static timeout, which setTimeout later overrides. The event listener
		// uses it as milliseconds when waiting for a full 4096-byte block.
		timeout = 10;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public void setFlowControl(int flowControl) {

	}

	public void setTimeout(int timeout) {
		SerialInterface.timeout = timeout;
	}
	
	@Override
	public void setHealth(int health) {
	}

	/**
	 * Starts reader and writer threads
	 */
	@Override
	void connect() throws Exception {
		logger.trace("start serial connect to " + portName);
		serialPort = new SerialPort(portName);
		serialPort.openPort();
		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		serialPort.setParams(baudRate, dataBits, stopBits, parity);
		// The reader's constructor registers the port listener, so serialPort must already be open
		// and assigned here.
		reader = new SerialReader();
		writer = new SerialWriter();
		reader.start();
		writer.start();
		logger.trace("end serial connect");
	}

	/**
	 * Used to disconnect explicitly or if the connection fails, in which case a
	 * disconnect is automatically called.
	 */
	public void disconnect() {
		try {
			if(serialPort == null) return;
			logger.trace("start disconnect");
			// The writer's sleep throws on interrupt, which ends its loop.
			reader.interrupt();
			writer.interrupt();
			if (serialPort != null) {
				try {
					serialPort.closePort();
				} catch (Exception e) {
					logger.trace("can't disconnect serial", e);
				}

				serialPort = null;
				inQ.clear();
				outQ.clear();
			}
		} catch (Exception e) {
			logger.trace("disconnect error", e);
		}
	}

	public void pause(boolean on) {
		reader.pause(on);
		writer.pause(on);
	}

	@Override
	public void setDiag(JTextArea textArea) {
		reader.setDiag(textArea);
	}

	@Override
	public int inByte() {
		int b[] = new int[1];
		try {
			// readIntArray(1) waits for one byte; on any error -1 is returned instead.
			b = serialPort.readIntArray(1);
		} catch (Exception e) {
			logger.trace(e);
			b[0] = -1;
		}
		return b[0];
	}

	@Override
	public void outByte(int b) {
		try {
			serialPort.writeInt(b);
		} catch (Exception e) {
			logger.trace(e);
		}
	}

	@Override
	public int inBuf(byte[] b, int max, int timeout) {
		// The bytes go into the caller's array; a timeout leaves it unfilled and returns 0.
		int n = 0;
		try {
			// readBytes waits until max bytes are available or the timeout passes, so n ends as
			// either max or 0. If b is shorter than max, the copy lands in the catch and also
			// gives 0.
			byte[] r = serialPort.readBytes(max, timeout);
			System.arraycopy(r, 0, b, 0, r.length);
			n = r.length;
		} catch (Exception e) {
			logger.trace(e);
		}
		logger.trace("recieved Tag " + Hex.encodeHexString(Arrays.copyOf(b, n)));
		return n;
	}

	@Override
	public void outBuf(byte[] b, int n) {
		try {
			// Sends the first n bytes of b; if n exceeds b.length, copyOfRange pads the rest with
			// zero bytes.
			serialPort.writeBytes(Arrays.copyOfRange(b, 0, n));
		} catch (Exception e) {
			logger.trace(e);
		}
	}

	/**
	 * SerialReader registers a SerialPortEventListener that reads serial responses
	 * from attached devices. While monitoring is off, responses are added to an Rx
	 * queue; while it is on, they are directed to the Diag textArea.
	 */
	public static class SerialReader extends Thread {

		boolean pauseOn = false;

		public static JTextArea textArea;

		public void pause(boolean on) {
			pauseOn = on;
		}

		public void setDiag(JTextArea textArea) {
			SerialReader.textArea = textArea;
		}

		static class SerialPortReader implements SerialPortEventListener {

			byte buffer[] = new byte[4096];
			byte c[];
			long trecv;
			boolean sent;

			public void serialEvent(SerialPortEvent event) {
				// For RXCHAR the event value is the number of bytes waiting, so events with
				// nothing to read are ignored.
				if (event.isRXCHAR() && event.getEventValue() > 0) {
					try {
						// A read of 4096 bytes succeeds only if that many arrive within timeout,
						// and the whole block then goes to inQ whatever monOn is. A shorter reply
						// times out and is handled in the catch below.
						buffer = serialPort.readBytes(4096, timeout);
						String s = new String(buffer, 0, buffer.length);
						logger.trace("read 4096 bytes: {}", s);
						inQ.add(s);
						String tmp = "";
						for (int i = 0; i < buffer.length; i++) {
							tmp += " " + String.format("%02X", buffer[i] & 0xff);
						}
						logger.trace("RECEIVE BUFFER OVERFLOW " + buffer.length + ": " + tmp);
					} catch (SerialPortTimeoutException e) {
						try {
							// Reads whatever is waiting. Each byte is cast to char with sign
							// extension, so 0x41 gives 'A' but 0x80 gives U+FF80.
							buffer = serialPort.readBytes();
							char c[] = new char[buffer.length];
							for (int i = 0; i < buffer.length; i++)
								c[i] = (char) buffer[i];
							String s = new String(c);
							if (monOn) {
								textArea.append(s);
								// Moves the caret to the start of the last line so the text area
								// scrolls to the newest output.
								textArea.setCaretPosition(textArea.getLineStartOffset(textArea.getLineCount() - 1));
							} else {
								inQ.add(s);
							}
						} catch (Exception e2) {
							logger.trace("serial reader error", e2);
							// Disconnect runs on a new thread, so this event callback returns
							// without waiting for it.
							new Thread(() -> GatewayUI.disconnect()).start();
						}
					} catch (Exception e) {
						logger.trace("serial reader error", e);
						new Thread(() -> GatewayUI.disconnect()).start();
					}
				}
			}
		}

		public SerialReader() {
			try {
				serialPort.addEventListener(new SerialPortReader());
			} catch (Exception e) {
				logger.trace("serial reader error", e);
				new Thread(() -> GatewayUI.disconnect()).start();
			}
		}

		public void run() {
		}
	}

	public static class SerialWriter extends Thread {

		boolean pauseOn = false;

		public void pause(boolean on) {
			pauseOn = on;
		}

		public void run() {
			try {
				while (true) {
					if (!pauseOn && !outQ.isEmpty()) {
						// Strings become bytes in the platform default charset. When the queue is
						// empty or the writer is paused, it sleeps 10 ms before checking again.
						serialPort.writeBytes(outQ.remove().getBytes());
					} else
						sleep(10);
				}
			} catch (Exception ex) {
				try {
					serialPort.closePort();
				} catch (Exception e) {
					logger.trace("serial write close failed");
					logger.trace(e);
				}
				return;
			}
		}
	}
}
