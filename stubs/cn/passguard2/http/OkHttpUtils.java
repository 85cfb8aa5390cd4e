// Stand-in for the HTTP helper library that PFPassGuardEdit.setClientId uses (not to be had here):
// only the members it calls, handing on to OkHttp.
package cn.passguard2.http;

import java.io.IOException;

import cn.passguard2.http.callback.GenericsCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

	private static final OkHttpClient CLIENT = new OkHttpClient();

	public static GetBuilder get() {
		return new GetBuilder();
	}

	public static class GetBuilder {
		private final Request.Builder request = new Request.Builder();
		private String url;

		public GetBuilder url(String url) {
			this.url = url;
			return this;
		}

		public GetBuilder addHeader(String name, String value) {
			request.addHeader(name, value);
			return this;
		}

		public RequestCall build() {
			return new RequestCall(request, url);
		}
	}

	/** Sends the GET in the background; the caller reads no answer */
	public static class RequestCall {
		private final Request.Builder request;
		private final String url;

		RequestCall(Request.Builder request, String url) {
			this.request = request;
			this.url = url;
		}

		public <T> void execute(GenericsCallback<T> callback) {
			try {
				CLIENT.newCall(request.url(url).build()).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
					}

					@Override
					public void onResponse(Call call, Response response) {
						response.close();
					}
				});
			} catch (IllegalArgumentException e) {
				// not a URL: no request goes out
			}
		}
	}
}
