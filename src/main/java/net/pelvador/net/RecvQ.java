/*
 * Two-stage receive pipeline. Raw socket chunks go into bytesQ, where RecvBytesQW appends them to
 * a carry-over buffer and parses as many complete frames as it can. Parsed frames go into dataQ,
 * where RecvDataQW hands each to helper.afterRecv on its own thread, so slow handling never stalls
 * parsing. initAndStart must run before offerBytes, since both queues are null until then;
 * stopAndRelease signals both workers and releases anything still queued.
 */
package net.pelvador.net;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.pelvador.obj.TomsObject;

public class RecvQ extends TomsObject {

	IRecvDataHelper helper = null;

	LinkedBlockingQueue<byte[]> bytesQ = null;
	RecvBytesQW bytesQW = null;

	LinkedBlockingQueue<IRecvData> dataQ = null;
	RecvDataQW dataQW = null;

	/**
	 * Serializes start and stop only; offerBytes and the workers never take it.
	 */
	Object lock = new Object();

	/**
	 * Creates no queues or threads; initAndStart does that.
	 */
	RecvQ(IRecvDataHelper helper) {
		this.helper = helper;
	}

	private void init() {
		bytesQ = new LinkedBlockingQueue<byte[]>();
		bytesQW = new RecvBytesQW();

		dataQ = new LinkedBlockingQueue<IRecvData>();
		dataQW = new RecvDataQW();
	}

	void initAndStart() {
		synchronized (lock) {
			init();
			if (bytesQW != null) {
				bytesQW.setDaemon(true);
				bytesQW.start();
			}
			if (dataQW != null) {
				dataQW.setDaemon(true);
				dataQW.start();
			}
		}
	}

	/**
	 * Each data item still queued gets release called before dataQ is dropped; raw byte chunks are
	 * simply discarded.
	 */
	private void release() {
		if (bytesQ != null) {
			bytesQ.clear();
			bytesQ = null;
		}
		if (dataQ != null) {
			IRecvData data;
			while ((data = dataQ.poll()) != null) {
				data.release();
			}
			dataQ.clear();
			dataQ = null;
		}
	}

	/**
	 * The workers are only signalled; each notices within its one-second poll timeout.
	 */
	void stopAndRelease() {
		synchronized (lock) {
			if (bytesQW != null) {
				bytesQW.release();
				bytesQW = null;
			}
			if (dataQW != null) {
				dataQW.release();
				dataQW = null;
			}
			release();
		}
	}

	/**
	 * Returns false for null. Empty arrays are accepted here but skipped by the worker.
	 */
	public boolean offerBytes(byte[] b) {
		if (b != null) {
			bytesQ.offer(b);
			return true;
		}
		return false;
	}

	/**
	 * Polls with a one-second timeout so goOn is rechecked; an exception from afterRecv is logged
	 * and the loop goes on.
	 */
	class RecvDataQW extends Thread {

		private volatile boolean goOn = true;

		public RecvDataQW() {
		}

		@Override
		public void run() {
			while (goOn) {
				try {
					IRecvData data = dataQ.poll(1000, TimeUnit.MILLISECONDS);

					if (data != null) {
						helper.afterRecv(data);
					}
				}
				catch (Exception e) {
					log(".RecvDataQW.run", e);
				}
			}
		}

		void release() {
			goOn = false;
		}
	}

	/**
	 * Keeps remainedbytbuf in write mode between chunks, flips it to read mode to parse, then
	 * compacts unread bytes back to the front.
	 */
	class RecvBytesQW extends Thread {

		private volatile boolean goOn = true;
		/**
		 * Holds the bytes of an unfinished frame across chunks, at most 32768.
		 */
		private ByteBuffer remainedbytbuf = ByteBuffer
				.allocate(SesConnector.BYTES_BUFFER_SIZE);
		/**
		 * Tells reset, adjustBuf and the catch whether the buffer is in read mode.
		 */
		boolean isFlipped;

		/**
		 * Position and limit at the start of the current parse attempt.
		 */
		private int ppos, plim;

		public RecvBytesQW() {
			remainedbytbuf.order(ByteOrder.BIG_ENDIAN);
			((Buffer) remainedbytbuf).clear();
		}

		@Override
		public void run() {
			int hc = hashCode();
			IRecvData data;
			
			while (goOn) {
				try {
					// Cleared each pass so a failure before the flip leaves the buffer untouched.
					isFlipped = false;
					
					byte[] b = bytesQ.poll(1000,
							TimeUnit.MILLISECONDS);
					
					if (b == null || b.length == 0) {
						continue;
					}
					
					// If leftover plus chunk exceeds capacity, put throws BufferOverflowException
					// and transfers nothing, so the chunk is lost and the leftover kept.
					remainedbytbuf.put(b);

					((Buffer) remainedbytbuf).flip();
					isFlipped = true;

					while (true) {
						
						// Each attempt is marked so an incomplete frame can be rewound to its
						// first byte.
						mark();

						data = helper.parse(remainedbytbuf);
						
						if (data == null) {
							break;
						}
						else if (data.getType() == SesData.RES_CODE_SIGNIN
								|| data.getType() == SesData.RES_CODE_NOTI_CONTACT3) {
							// handled immediately, not queued
							try {
								// These two types run on this parsing thread at once; a failure is
								// logged and parsing continues.
								helper.afterRecv(data);
							}
							catch (Exception e) {
								log(".RecvBytesQW.afterRecv", e);
							}
						}
						else {
							dataQ.offer(data);
						}
					}

					// Rewinds to the start of the incomplete frame. Example: a 12-byte chunk with
					// header bodylen 10 leaves 4 body bytes, parse reads 8 and returns null; reset
					// restores position 0, limit 12, and adjustBuf compacts all 12 bytes for the
					// next chunk.
					reset();
				}
				catch (BufferOverflowException boe) {
					log(".RecvBytesQW.BufferOverflowException", boe);
				}
				catch (Exception e) {
					// Drops the unread bytes from the start of the frame that failed, so later
					// chunks can still be parsed.
					if (isFlipped) {
						((Buffer) remainedbytbuf).limit(plim).position(plim);
					}
					log(".RecvBytesQW.run", e);
				}
				finally {
					// Runs on every path so the buffer is back in write mode before the next
					// chunk.
					adjustBuf();
				}
			}
			log(".RecvBytesQW : ended [" + hc + "]");
		}

		private void mark() {
			ppos = remainedbytbuf.position();
			plim = remainedbytbuf.limit();
		}

		private void reset() {
			if (isFlipped) {
				((Buffer) remainedbytbuf).position(ppos);
				((Buffer) remainedbytbuf).limit(plim);
			}
		}

		/**
		 * compact moves unread bytes to the front; with none left, clear just resets.
		 */
		private void adjustBuf() {
			if (isFlipped) {
				if (remainedbytbuf.remaining() > 0) {
					remainedbytbuf.compact();
				}
				else {
					((Buffer) remainedbytbuf).clear();
				}
			}
		}

		void release() {
			goOn = false;
		}
	}

}
