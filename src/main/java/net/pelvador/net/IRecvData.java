/*
 * Marker for session data received from the peer; adds nothing to ISesData.
 */
package net.pelvador.net;

public interface IRecvData extends ISesData {
}
