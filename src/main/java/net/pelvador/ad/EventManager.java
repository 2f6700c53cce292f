package net.pelvador.ad;

/**
 * The running event. mainEvent above 0 is the event's gift (MainLayer names it in
 * msg_event_giftbox); MemberList opens MainLayer while it is set, and MainLayer clears it.
 */
public class EventManager {
	public static int mainEvent = 0;
}
