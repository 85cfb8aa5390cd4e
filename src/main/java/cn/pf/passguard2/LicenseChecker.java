package cn.pf.passguard2;

import android.content.Context;

/**
 * The licence check as PFPassGuardEdit.isLicenseValid asks it: the one that LicenseManager makes.
 */
public class LicenseChecker {

	public static boolean isValid(Context context) {
		return LicenseManager.getInstance().isValid(context);
	}
}
