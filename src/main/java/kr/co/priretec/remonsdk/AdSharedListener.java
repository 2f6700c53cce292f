/*
 * Keeps a single AdListener in a lazily created process-wide instance; releaseListener clears it
 * and drops that instance.
 */
package kr.co.priretec.remonsdk;

public class AdSharedListener {
	
	private static AdSharedListener mInstacne = null;
	private AdListener listener = null;
	
	public static AdSharedListener sharedListener() {
		if (mInstacne == null) {
			mInstacne = new AdSharedListener();
		}
		return mInstacne;
	}
	
	public static void releaseListener() {
		if (mInstacne != null) {
			mInstacne.setListener(null);
		}
		mInstacne = null;
	}
	
	public AdListener getListener() {
		return this.listener;
	}
	
	public void setListener(AdListener listener) {
		this.listener = listener;
	}
}
