package cn.pf.passguard2;

import android.app.Activity;
import android.view.WindowManager;

public class PFPassGuardEncrypt {

	/** Keeps the activity's window out of screenshots, screen recording and the recent-apps preview */
	public static void antiScreenShot(Activity activity) {
		if (activity != null) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
}
