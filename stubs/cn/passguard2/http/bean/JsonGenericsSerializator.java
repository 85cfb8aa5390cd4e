// Stand-in (see cn/passguard2/http/OkHttpUtils.java): turns a JSON answer into its bean, with Gson.
package cn.passguard2.http.bean;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonGenericsSerializator {

	private final Gson gson = new Gson();

	public <T> T transform(String response, Type type) {
		return gson.fromJson(response, type);
	}
}
