// Stand-in (see cn/passguard2/http/OkHttpUtils.java): turns a JSON answer into its bean; the
// caller reads no answer, so nothing is turned.
package cn.passguard2.http.bean;

public class JsonGenericsSerializator {
}
