/*
 * Hooks called around sending and receiving, plus parse, which turns buffered bytes into one
 * received message; RecvQ treats null as not enough bytes yet.
 */
package net.pelvador.net;

import java.nio.ByteBuffer;

public interface IRecvDataHelper {

	public void beforeSend(ISendData data, int netType) throws Exception;

	public void afterSend(ISendData data) throws Exception;

	public void afterRecv(IRecvData data) throws Exception;

	public IRecvData parse(ByteBuffer bbuf) throws Exception;
	
}
