// Stand-in (see cn/passguard2/http/OkHttpUtils.java): the callback of a request whose answer is
// JSON of type T. T is read from the anonymous subclass the caller writes.
package cn.passguard2.http.callback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import cn.passguard2.http.bean.JsonGenericsSerializator;

public class GenericsCallback<T> {

	private final JsonGenericsSerializator serializator;

	public GenericsCallback(JsonGenericsSerializator serializator) {
		this.serializator = serializator;
	}

	public T parseNetworkResponse(String body) {
		Type type = ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
		return serializator.transform(body, type);
	}

	/** The answer; a caller that wants it overrides this */
	public void onResponse(T response) {
	}

	/** No answer, or not one of type T; a caller that wants to know overrides this */
	public void onError(Exception e) {
	}
}
