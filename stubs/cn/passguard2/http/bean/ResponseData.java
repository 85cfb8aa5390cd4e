// Stand-in (see cn/passguard2/http/OkHttpUtils.java): the answer to the client-id request. The
// caller reads none of it, so it holds no fields.
package cn.passguard2.http.bean;

public class ResponseData {
}
