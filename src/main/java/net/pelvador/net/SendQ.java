/*
 * Outgoing queue polled by SesConnector, plus one pending auth request kept apart so it can be
 * sent before anything queued.
 */
package net.pelvador.net;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SendQ {

	ConcurrentLinkedQueue<ISendData> dataQ = null;

	SendQ() {
		dataQ = new ConcurrentLinkedQueue<ISendData>();
	}

	boolean offer(ISendData data) {
		return dataQ.offer(data);
	}

	/**
	 * Set through setAuthObj and cleared by SesConnector once taken, so it is sent once.
	 */
	private SesData authObj = null;

	/**
	 * Returns the pending auth request with a fresh random flag.
	 * */
	public SesData getAuthObj() {
		if (authObj != null) {
			authObj.setFlag(SesData.getRandomFlag());
		}
		return authObj;
	}

	void setAuthObj(SesData authObj) {
		this.authObj = authObj;
	}

	/**
	 * Each queued item gets release called before the queue is dropped.
	 */
	void release() {
		if (dataQ != null) {
			for (ISendData data : dataQ) {
				data.release();
			}
			dataQ.clear();
			dataQ = null;
		}
	}

}
