/*
 * Stand-in for the licence server's checker, which cannot be had here. It always refuses, so
 * the app runs as its free edition; nothing can make it allow.
 */
package vegastub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	public static interface Callback {
		public void allow();

		public void dontAllow();
	}

	private final Handler m_handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context) {
	}

	/**
	 * The answer comes later on the main thread, as a server's would.
	 */
	public void checkAccess(final Callback callback) {
		m_handler.post(new Runnable() {
			public void run() {
				callback.dontAllow();
			}
		});
	}

	public void onDestroy() {
		m_handler.removeCallbacksAndMessages(null);
	}
}
