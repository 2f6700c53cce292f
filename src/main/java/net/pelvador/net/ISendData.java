/*
 * Outgoing session data; SesConnector writes whatever buffer toByteBuffer returns.
 */
package net.pelvador.net;

import java.nio.ByteBuffer;

public interface ISendData extends ISesData {

	public ByteBuffer toByteBuffer(ByteBuffer bbuf);
}
