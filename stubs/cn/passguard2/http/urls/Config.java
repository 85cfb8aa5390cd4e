// Stand-in (see cn/passguard2/http/OkHttpUtils.java): the paths of the client-id request, put after
// the address the host gives (PFPassGuardEdit.setClientId: type "0" test, "1" production).
package cn.passguard2.http.urls;

public class Config {
	public static String mBaseUrluat = "/uat/clientid";
	public static String mBaseUrlPro = "/clientid";
}
