/*
 * Runs a GeeTest captcha for a Weex page as a chain of asynchronous steps, each started from the
 * previous step's callback. customVerity builds the api1 and api2 addresses, getApi1Token fetches
 * a token, and requestAPI1 gets the challenge and server hosts. initGeeTest then shows the dialog,
 * and once the user solves it, getApi2Token and requestAPI2 validate the answer. The JS callback,
 * the GeeTest helper, the addresses, the timeouts, the challenge and the server URLs are fields
 * shared by these steps, so customVerity must run first and requestAPI1 must fill the URLs before
 * initGeeTest reads them. Failures reach JS through returnErrorInfo as one JSON string.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;
import android.text.TextUtils;

import com.geetest.sdk.GT3ConfigBean;
import com.geetest.sdk.GT3ErrorBean;
import com.geetest.sdk.GT3GeetestUtils;
import com.geetest.sdk.GT3Listener;
import com.geetest.sdk.GTURLConfig;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.belnevex.core.ContextPool;
import tech.belnevex.core.http.CSIIHttpUtils;
import tech.belnevex.core.http.HttpResultCallback;
import tech.belnevex.core.utils.MADPLogger;

public class WXGeeTestModule extends WXModule {

    private static final String TAG = "WXGeeTestModule";

    /**
     * Pattern for the DateTime header field, for example four-digit year followed by month, day,
     * hour, minute and second with no separators.
     */
    private static String dateFormatYMDHMS = "yyyyMMddHHmmss";
    private GT3ConfigBean gt3ConfigBean;
    private GT3GeetestUtils gt3GeetestUtils;
    /**
     * Set by each customVerity call and used for every reply, success or error, so a newer call
     * replaces the target of any replies still pending.
     */
    private JSCallback mJsCallback;
    private String api1, api2;
    /**
     * Loading timeout in seconds as sent by JS; zero or absent means the default in initGeeTest.
     */
    private int loadingTimeOut;
    /**
     * WebView request timeout in seconds as sent by JS; zero or absent means the default in
     * initGeeTest.
     */
    private int requestionTimeOut;
    /**
     * Filled by requestAPI1 from the api1 answer; challenge is sent again to api2, and the three
     * URLs configure the dialog.
     */
    private String challenge, getUrl, ajaxUrl, staticUrl;

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        MADPLogger.e(TAG, "onActivityCreate");
    }

    @JSMethod
    public void customVerity(String jsonStr, String tokenParams, JSCallback jsCallback) {
        mJsCallback = jsCallback;
        // A new helper is made for each verification and bound to the page's context;
        // onActivityDestroy releases the latest one.
        gt3GeetestUtils = new GT3GeetestUtils(mWXSDKInstance.getContext());
        MADPLogger.e(TAG, "init...");
        MADPLogger.e(TAG, "jsonStr--->" + jsonStr);
        MADPLogger.e(TAG, "tokenParams--->" + tokenParams);
        JSONObject postJson = null;
        try {
            postJson = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base address comes from the ContextPool entry for this page's Activity, so the Weex
        // context must be an Activity here.
        String host = ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getMappedUrl(null);
        // The host's last character is dropped before the path is appended; for example, host "X/"
        // with api1 "/v1" gives "X/v1".
        api1 = host.substring(0, host.length() - 1) + postJson.optString("api1");
        api2 = host.substring(0, host.length() - 1) + postJson.optString("api2");
        // optInt yields 0 for a missing or non-numeric value, which initGeeTest treats as "use the
        // default".
        loadingTimeOut = postJson.optInt("loadingTimeOut");
        requestionTimeOut = postJson.optInt("requestionTimeOut");
        // Only the first step runs here; every later step is started from the previous step's
        // response callback.
        getApi1Token(api1, tokenParams);
    }

    /**
     * 初始化极验
     */
    private void initGeeTest(final String tokenParams, final JSONObject rspBody) {
        gt3ConfigBean = new GT3ConfigBean();
        //设置验证模式
        gt3ConfigBean.setPattern(1);
        //设置是否点击验证码以外的区域取消验证
        gt3ConfigBean.setCanceledOnTouchOutside(false);
        //设置debug模式
        gt3ConfigBean.setDebug(false);
        //noinspection ConstantConditions
        gt3ConfigBean.setLang(null);
        //设置加载超时时间，单位毫秒，未配置时为10000
        if (loadingTimeOut > 0) {
            // The JS value is in seconds, so 5 becomes 5000 ms.
            gt3ConfigBean.setTimeout(loadingTimeOut * 1000);
        } else {
            gt3ConfigBean.setTimeout(10000);
        }
        //设置webview请求超时，单位毫秒，未配置时为8000
        if (requestionTimeOut > 0) {
            // Also seconds to milliseconds: 3 becomes 3000 ms, while 0 falls to the 8000 ms
            // default.
            gt3ConfigBean.setWebviewTimeout(requestionTimeOut * 1000);
        } else {
            gt3ConfigBean.setWebviewTimeout(8000);
        }
        //设置自定义http接口
        GTURLConfig gtTestUrl = new GTURLConfig();
        // These three URLs point the dialog at the hosts that requestAPI1 read from the api1
        // answer.
        gtTestUrl.setGet(getUrl);
        gtTestUrl.setAjax(ajaxUrl);
        gtTestUrl.setStaticUrl(staticUrl);
        gt3ConfigBean.setGturlConfig(gtTestUrl);

        gt3ConfigBean.setListener(new GT3Listener() {

            /**
             * API1 返回结果回调
             */
            @Override
            public void onApi1Result(String api1Result) {
                MADPLogger.e(TAG, "GT3BaseListener-->onApi1Result-->" + api1Result);
            }

            /**
             * 验证码加载完成
             */
            @Override
            public void onDialogReady(String duration) {
                MADPLogger.e(TAG, "GT3BaseListener-->onDialogReady-->" + duration);
            }

            /**
             * 验证结果回调
             */
            @Override
            public void onDialogResult(String result) {
                MADPLogger.e(TAG, "GT3BaseListener-->onDialogResult-->" + result);
                // The solved dialog starts the second half of the chain, which fetches a fresh
                // token with ValidateChallenge and then calls api2.
                getApi2Token(api2, tokenParams);
            }

            /**
             * API2 返回结果回调
             */
            @Override
            public void onApi2Result(String api2Result) {
                MADPLogger.e(TAG, "GT3BaseListener-->onApi2Result-->" + api2Result);
            }

            /**
             * 统计数据回调
             */
            @Override
            public void onStatistics(String result) {
                MADPLogger.e(TAG, "GT3BaseListener-->onStatistics-->" + result);
            }

            /**
             * 验证被关闭回调
             */
            @Override
            public void onClosed(int num) {
                MADPLogger.e(TAG, "GT3BaseListener-->onClosed-->" + num);
                // A closed dialog is reported to JS with the fixed code -111 and apiName
                // "GT3BaseListener-->onClosed".
                returnErrorInfo("-111", "验证已被用户主动取消", "GT3BaseListener-->onClosed");
            }

            /**
             * 验证成功回调
             */
            @Override
            public void onSuccess(String result) {
                MADPLogger.e(TAG, "GT3BaseListener-->onSuccess-->" + result);
            }

            /**
             * 验证失败回调
             */
            @Override
            public void onFailed(GT3ErrorBean error) {
                MADPLogger.e(TAG, "GT3BaseListener-->onFailed-->" + error.toString());
                // When errorDesc holds a JSON object with error_msg, only that message goes to JS;
                // if it cannot be parsed as JSON, only the stack trace is printed and JS gets no
                // reply.
                if (error.errorDesc.contains("error_msg")) {
                    JSONObject errorJson = null;
                    try {
                        errorJson = new JSONObject(error.errorDesc);
                        returnErrorInfo(error.errorCode, errorJson.optString("error_msg"), "GT3BaseListener-->onFailed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    returnErrorInfo(error.errorCode, error.errorDesc, "GT3BaseListener-->onFailed");
                }
            }

            /**
             * 自定义api1.2处理，点击按钮
             */
            @Override
            public void onButtonClick() {
                // 启动验证
                gt3ConfigBean.setApi1Json(rspBody);
                // The api1 body is handed to the SDK just before it starts, because the custom
                // flow skips the SDK's own api1 request.
                gt3GeetestUtils.getGeetest();
            }
        });

        // init must come before startCustomFlow so the flow runs with this config and listener.
        gt3GeetestUtils.init(gt3ConfigBean);

        // 启动自定义流程
        gt3GeetestUtils.startCustomFlow();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // customVerity makes gt3GeetestUtils; a page that never verified has none.
        if (gt3GeetestUtils != null) {
            gt3GeetestUtils.destory();
        }
    }

    /**
     * get api1 token
     */
    private void getApi1Token(String api1, String tokenParams) {
        // If tokenParams is not valid JSON, the catch below only prints the trace and request
        // stays null.
        JSONObject tokenJson = null, reqBody = null;
        JSONObject request = null;
        String url = "";
        try {
            tokenJson = new JSONObject(tokenParams);
            // A fresh DateTime goes into the header of each request; see getTimeStamp for its time
            // source.
            tokenJson.put("DateTime", getTimeStamp(dateFormatYMDHMS));
            String host = ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getMappedUrl(null);
            // tokenUrl is read from tokenParams and joined to the host the same way as api1, by
            // dropping the host's last character.
            url = host.substring(0, host.length() - 1) + tokenJson.optString("tokenUrl");
            reqBody = new JSONObject();
            // TransCode GenerateChallenge asks for the token used by api1; getApi2Token sends
            // ValidateChallenge to the same URL.
            reqBody.put("TransCode", "GenerateChallenge");
            request = new JSONObject();
            request.put("ReqHeader", tokenJson);
            request.put("ReqBody", reqBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The answer arrives asynchronously in this callback, which either continues to
        // requestAPI1 or reports an error.
        CSIIHttpUtils.getInstance().requestPostString(url, request.toString(), new HttpResultCallback() {
            @Override
            public void onResponse(Object response) {
                MADPLogger.e(TAG, "getApi1Token--->response--->" + response.toString());
                //如果token获取不到，说明应该是后台异常
                if (!TextUtils.isEmpty(response.toString())) {
                    JSONObject rspJson;
                    try {
                        rspJson = new JSONObject(response.toString());
                        JSONObject respHeaderJSON = rspJson.optJSONObject("RspHeader");
                        JSONObject rspBodyJSON = rspJson.optJSONObject("RspBody");
                        if (null != respHeaderJSON) {
                            String ResultCode = respHeaderJSON.optString("ResultCode");
                            // Only ResultCode "AAAAAAA" with a RspBody continues to api1. Other
                            // codes, a missing header or body, or an unreadable answer end the
                            // chain with the error below.
                            if (!ResultCode.isEmpty() && "AAAAAAA".equals(ResultCode)) {
                                if (rspBodyJSON != null) {
                                    String token = rspBodyJSON.optString("Token");
                                    // The returned Token is carried into requestAPI1, which sends
                                    // it in both the header and the body.
                                    requestAPI1(api1, tokenParams, token);
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on an empty answer or any case that did not return above; the code is
                // empty and apiName is "token1".
                returnErrorInfo("", "后台异常，请稍后重试", "token1");
            }

            @Override
            public void onException(int errorcode, Throwable e) {
                MADPLogger.d(TAG + "::getApi1Token::onException:errorcode:" + errorcode + ",msg:" + e.getMessage());
                // Transport failures pass the HTTP utility's error code and the exception message
                // to JS.
                returnErrorInfo(String.valueOf(errorcode), e.getMessage(), "token1");
            }
        });
    }

    /**
     * api1获取验证参数
     */
    private void requestAPI1(String api1, String tokenParams, String token) {
        JSONObject tokenJson = null, reqBody = null;
        JSONObject request = null;
        MADPLogger.e(TAG, "requestAPI1-->tokenParams-->" + tokenParams);
        MADPLogger.e(TAG, "requestAPI1-->token-->" + token);
        try {
            tokenJson = new JSONObject(tokenParams);
            tokenJson.put("DateTime", getTimeStamp(dateFormatYMDHMS));
            // The token sits in both the header and the body of the api1 request.
            tokenJson.put("Token", token);
            reqBody = new JSONObject();
            reqBody.put("Token", token);
            request = new JSONObject();
            request.put("ReqHeader", tokenJson);
            request.put("ReqBody", reqBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CSIIHttpUtils.getInstance().requestPostString(api1, request.toString(), new HttpResultCallback() {
            @Override
            public void onResponse(Object response) {
                MADPLogger.e(TAG, "requestAPI1---response--->" + response.toString());
                if (!TextUtils.isEmpty(response.toString())) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());
                        JSONObject body = jsonObject.optJSONObject("RspBody");
                        // RspBody.data is an array; its first element is moved into data as a
                        // plain object, so the body given to initGeeTest has data as an object.
                        JSONArray dataArray = body.optJSONArray("data");
                        JSONObject data = dataArray.optJSONObject(0);
                        body.remove("data");
                        body.put("data", data);

                        MADPLogger.e(TAG, "requestAPI1-->rspBody-->" + body.toString());

                        //解析验证参数
                        challenge = data.optString("challenge");
                        String api_server = data.optString("api_server");
                        // api_server is a host name, and both captcha endpoints are built on it
                        // over https.
                        getUrl = "https://" + api_server + "/get.php";
                        ajaxUrl = "https://" + api_server + "/ajax.php";
                        MADPLogger.e(TAG, "requestAPI1---getUrl--->" + getUrl);
                        MADPLogger.e(TAG, "requestAPI1---ajaxUrl--->" + ajaxUrl);

                        String static_servers = data.optString("static_servers");
                        // static_servers is a JSON array read back as text, so dropping the first
                        // and last character removes the brackets; for example, ["s1","s2"]
                        // becomes "s1","s2".
                        static_servers = static_servers.substring(1, static_servers.length() - 1);
                        String[] staticServers = static_servers.split(",");
                        MADPLogger.e(TAG, "requestAPI1---staticServer1--->" + staticServers[0]);
                        // Only the first server is used, with its surrounding quotes stripped;
                        // continuing the example, this gives s1 and then
                        // s1/www/static/app-index.html.
                        String tmpStaticUrl = staticServers[0].substring(1, staticServers[0].length() - 1);
                        if (tmpStaticUrl.endsWith("/")) {
                            staticUrl = tmpStaticUrl + "www/static/app-index.html";
                        } else {
                            staticUrl = tmpStaticUrl + "/www/static/app-index.html";
                        }
                        MADPLogger.e(TAG, "requestAPI1---staticUrl--->" + staticUrl);
                        // The dialog is set up only after every field it reads has been filled
                        // above.
                        initGeeTest(tokenParams, body);
                    } catch (Exception e) {
                        // An answer without the body, its data or the static servers ends the
                        // chain here.
                        e.printStackTrace();
                        // Any missing body, data element, field or server list throws inside the
                        // try and ends here with apiName "API1".
                        returnErrorInfo("", "极验后台异常，请稍后再试", "API1");
                    }
                } else {
                    returnErrorInfo("", "极验后台异常，请稍后再试", "API1");
                }
            }

            @Override
            public void onException(int errorcode, Throwable e) {
                MADPLogger.d(TAG + "::requestAPI1::onException:errorcode:" + errorcode + ",msg:" + e.getMessage());
                returnErrorInfo(String.valueOf(errorcode), e.getMessage(), "API1");
            }
        });
    }

    /**
     * get api2 token
     */
    private void getApi2Token(String api2, String tokenParams) {
        JSONObject tokenJson = null, reqBody = null;
        JSONObject request = null;
        String url = "";
        try {
            tokenJson = new JSONObject(tokenParams);
            tokenJson.put("DateTime", getTimeStamp(dateFormatYMDHMS));
            String host = ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getMappedUrl(null);
            url = host.substring(0, host.length() - 1) + tokenJson.optString("tokenUrl");
            reqBody = new JSONObject();
            // Same request as getApi1Token except for ValidateChallenge, whose token is then used
            // for api2.
            reqBody.put("TransCode", "ValidateChallenge");
            request = new JSONObject();
            request.put("ReqHeader", tokenJson);
            request.put("ReqBody", reqBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CSIIHttpUtils.getInstance().requestPostString(url, request.toString(), new HttpResultCallback() {
            @Override
            public void onResponse(Object response) {
                MADPLogger.e(TAG, "getApi2Token--->response--->" + response.toString());
                //如果token获取不到，说明应该是后台异常
                if (!TextUtils.isEmpty(response.toString())) {
                    JSONObject rspJson;
                    try {
                        rspJson = new JSONObject(response.toString());
                        JSONObject respHeaderJSON = rspJson.optJSONObject("RspHeader");
                        JSONObject rspBodyJSON = rspJson.optJSONObject("RspBody");
                        if (null != respHeaderJSON) {
                            String ResultCode = respHeaderJSON.optString("ResultCode");
                            if (!ResultCode.isEmpty() && "AAAAAAA".equals(ResultCode)) {
                                if (rspBodyJSON != null) {
                                    String token = rspBodyJSON.optString("Token");
                                    // Continues to the validation call with the new token.
                                    requestAPI2(api2, tokenParams, token);
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The user has solved the dialog, so it learns the failure as api2's would show it.
                returnErrorInfo("", "后台异常，请稍后重试", "token2");
                gt3GeetestUtils.showFailedDialog();
            }

            @Override
            public void onException(int errorcode, Throwable e) {
                MADPLogger.d(TAG + "::getApi2Token::onException:errorcode:" + errorcode + ",msg:" + e.getMessage());
                // On a transport failure only JS is told; the dialog gets no success or failure
                // call from here.
                returnErrorInfo(String.valueOf(errorcode), e.getMessage(), "token2");
            }
        });
    }

    /**
     * api2请求结果返回到H5
     */
    private void requestAPI2(String api2, String tokenParams, String token) {
        JSONObject tokenJson = null, reqBody = null;
        JSONObject request = null;
        MADPLogger.e(TAG, "requestAPI2-->api2-->" + api2);
        MADPLogger.e(TAG, "requestAPI2-->tokenParams-->" + tokenParams);
        MADPLogger.e(TAG, "requestAPI2-->token-->" + token);
        try {
            tokenJson = new JSONObject(tokenParams);
            tokenJson.put("DateTime", getTimeStamp(dateFormatYMDHMS));
            tokenJson.put("Token", token);
            reqBody = new JSONObject();
            reqBody.put("Token", token);
            // The challenge stored by requestAPI1 ties this validation to the dialog the user
            // solved.
            reqBody.put("challenge", challenge);
            // MobileNo is copied from tokenParams; when it is absent, opt gives null, and putting
            // null leaves the key out of the body.
            reqBody.put("MobileNo", tokenJson.opt("MobileNo"));
            request = new JSONObject();
            request.put("ReqHeader", tokenJson);
            request.put("ReqBody", reqBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CSIIHttpUtils.getInstance().requestPostString(api2, request.toString(), new HttpResultCallback() {
            @Override
            public void onResponse(Object response) {
                MADPLogger.e(TAG, "requestAPI2-->response-->" + response.toString());
                if (!TextUtils.isEmpty(response.toString())) {
                    // The raw api2 answer goes to JS unchanged before the status is checked, so JS
                    // decides the business result itself.
                    mJsCallback.invoke(response.toString());
                    try {
                        JSONObject rspJson = new JSONObject(response.toString());
                        JSONObject rspBodyJSON = rspJson.optJSONObject("RspBody");
                        // Only a status of "0" shows the success dialog; any other number shows
                        // the failed one, and a missing or non-numeric status throws and is caught
                        // below.
                        int status = Integer.parseInt(rspBodyJSON.optString("status"));
                        if (status == 0) {
                            gt3GeetestUtils.showSuccessDialog();
                        } else {
                            gt3GeetestUtils.showFailedDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        gt3GeetestUtils.showFailedDialog();
                    }
                } else {
                    // An empty answer is reported with apiName "API2", and the dialog is also told
                    // that verification failed.
                    returnErrorInfo("", "极验后台异常，请稍后再试", "API2");
                    gt3GeetestUtils.showFailedDialog();
                }
            }

            @Override
            public void onException(int errorcode, Throwable e) {
                MADPLogger.d(TAG + "::requestAPI2::onException:errorcode:" + errorcode + ",msg:" + e.getMessage());
                // As with token2, a transport failure reaches JS only and does not change the
                // dialog.
                returnErrorInfo(String.valueOf(errorcode), e.getMessage(), "API2");
            }
        });
    }

    /**
     * 失败时统一处理
     */
    private void returnErrorInfo(String code, String desc, String type) {
        // Errors always share one shape, errorCode, errorDesc and apiName, where apiName names the
        // step that failed, such as token1, API1, token2 or API2.
        JSONObject rspJson = new JSONObject();
        try {
            rspJson.put("errorCode", code);
            rspJson.put("errorDesc", desc);
            rspJson.put("apiName", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses whichever callback the latest customVerity call stored.
        mJsCallback.invoke(rspJson.toString());
    }

    /**
     * 时间戳转成标准时间
     */
    private String getTimeStamp(String dateFormat) {
        long time;
        // Without a ContextPool entry for this Activity, device time is used instead.
        if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null) {
            time = System.currentTimeMillis();
        } else {
            // The pool's timestamp is in seconds and must parse as a long; for example, "60"
            // becomes 60000 ms.
            time = Long.parseLong(ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getTimestamp()) * 1000;
        }
        Date date = new Date(time);
        // Formatted with the default locale and time zone, giving a 14-digit string for the
        // pattern used here.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        return format.format(date);
    }
}
