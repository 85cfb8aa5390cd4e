package cn.pf.passguard2;

import android.content.Context;

/**
 * Keeps the licence that the host gives through PFPassGuardEdit.setLicense and checks it. The
 * licence gates the ciphertext getters of PFPassGuardEdit.
 */
public class LicenseManager {

	private static LicenseManager instance;

	private volatile String license;

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public boolean isValid(Context context) {
		String given = license;
		if (context == null || given == null || given.length() == 0) {
			return false;
		}
		// A licence is issued for one app by the keyboard's maker and verified with the maker's
		// key. That key is not part of this tree, so no licence can be verified here: refuse.
		return false;
	}
}
