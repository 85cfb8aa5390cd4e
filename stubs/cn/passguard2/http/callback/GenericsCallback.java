// Stand-in (see cn/passguard2/http/OkHttpUtils.java): the callback of a request whose answer is
// JSON of type T. The caller's subclass overrides nothing, so the answer goes nowhere.
package cn.passguard2.http.callback;

import cn.passguard2.http.bean.JsonGenericsSerializator;

public class GenericsCallback<T> {

	public GenericsCallback(JsonGenericsSerializator serializator) {
	}
}
