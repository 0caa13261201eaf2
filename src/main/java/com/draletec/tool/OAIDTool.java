/*
 * Obtains a device identifier for the app by chaining cached values, the MdidSdkHelper SDK and two
 * server endpoints, and reports every outcome to one OAIDInterface callback as a map with code,
 * data and msg. initAppTraces first ensures a juliangAppId is known, from SharedPreferences or the
 * getOaidCert endpoint, starts AppLog and BDConvert with it, then calls getIdentifier.
 * getIdentifier answers from a cached identifier if present; otherwise it gives a certificate,
 * cached or fetched by requestCert, to getOaidReal, whose SDK result arrives in onSupport, which
 * sends the OAID and Android ID to the server through requestIdentifier. All cached values live in
 * the "app_preferences" file, and the fields context, inter and myappid are shared state that
 * getIdentifier sets before onSupport and requestIdentifier read them.
 */
package com.draletec.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.IAppLogInstance;
import com.bytedance.applog.InitConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IIdentifierListener so that getOaidReal can register this instance with InitSdk and
 * receive the SDK's supplier in onSupport.
 */
public class OAIDTool implements IIdentifierListener {
    // 加载本地so的库
    static {
        // Runs once when the class is loaded, before any MdidSdkHelper call can happen; if the
        // native library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the
        // class cannot be initialised.
        System.loadLibrary("msaoaidsec");
    }
    // 上下文对象
    Context context = null;
    // 回调接口
    OAIDInterface inter = null;
    // 联系服务端获取的appid
    String myappid = "";

    /**
     * 服务端地址：系统属性 attribution.server，默认 https://api.attribution.example
     */
    static String serverBase() {
        // Read on every request, so changing the attribution.server property affects later calls;
        // paths such as /openapi/getOaidCert are appended directly, so the value should carry no
        // trailing slash.
        return System.getProperty("attribution.server", "https://api.attribution.example");
    }

    /**
     * 调用回调接口回调失败数据
     * @param msg  错误信息
     * @throws JSONException
     */
    public void invokError(String msg, int code) throws JSONException {
        // Silently drops the report when no callback is set.
        if (this.inter != null) {
            // 要回调的数据
            Map<String, Object> myData = new HashMap<String, Object>();
            // 接口返回标识  1、成功 其他的都为失败
            myData.put("code", code);
            // 接口返回数据  只有成功的时候返回才有值
            myData.put("data", "");
            // 接口返回的描述
            myData.put("msg", msg);
            // The code is whatever the caller passes: 400 for transport or parse failures, 401 for
            // appid lookup failures, 10002 for SDK failures, or the server's own result value.
            this.inter.onOaidCallBack(myData);
        }
    }

    /**
     * 调用回调接口返回成功数据
     * @param data  oaid数据
     * @throws JSONException
     */
    public void invokSuccess(String data) throws JSONException {
        // Success is always code 1, the same value the server uses in result, so a caller can test
        // code == 1 whatever the source.
        if (this.inter != null) {
            // 要回调的数据
            Map<String, Object> myData = new HashMap<String, Object>();
            // 接口返回标识  1、成功 其他的都为失败
            myData.put("code", 1);
            // 接口返回数据  只有成功的时候返回才有值
            myData.put("data", data);
            // 接口返回的描述
            myData.put("msg", "获取成功");
            this.inter.onOaidCallBack(myData);
        }
    }

    /**
     * 开始获取oaid
     * @param cert  证书字符串
     * @throws JSONException
     */
    public void getOaidReal(String cert, Context lastcontext) throws JSONException {
        // 初始化证书
        MdidSdkHelper.InitCert(lastcontext, cert);
        int initCode = 0;
        // Only Error is caught, so an Exception from setGlobalTimeout reaches the caller; an Error
        // is printed and execution still goes on to InitSdk.
        try {
            // 设置逾时
            MdidSdkHelper.setGlobalTimeout(5000);
        } catch (Error e) {
            e.printStackTrace();
        }
        // If InitSdk throws, initCode stays 0. That matches none of the codes below, so no result
        // is reported from this path; the caller hears back only if the SDK itself calls onSupport
        // on this listener.
        try {
            // Registers this object as the listener, so the SDK's answer comes back through
            // onSupport, which reads this.context; getIdentifier sets that field before any of its
            // paths reach here.
            initCode = MdidSdkHelper.InitSdk(lastcontext, false, true, false, false, this);
        } catch (Error e) {
            e.printStackTrace();
        }
        // 根据错误码，新建一个不支持的结果返回
        IdSupplierImpl supplier = new IdSupplierImpl();
        // For these five codes onSupport runs synchronously with the locally built supplier
        // instead of one from the SDK, so the report happens before getOaidReal returns.
        if (initCode == 1008616) {
            this.onSupport(supplier);
        } else if (initCode == 1008612) {
            this.onSupport(supplier);
        } else if (initCode == 1008613) {
            this.onSupport(supplier);
        } else if (initCode == 1008611) {
            this.onSupport(supplier);
        } else if (initCode == 1008615) {
            this.onSupport(supplier);
        }
    }


    /**
     * 获取证书
     * @param isInit  是否需要真正的去获取  如果oaid在本地没有缓存 此值传true  如果oaid在本地有缓存 且需要更新  可传false
     */
    public void requestCert(boolean isInit, String appid, Context lastcontext) throws JSONException {
        // With isInit false, a successful response only overwrites the cached certificate, and
        // errors, including a network failure or a body that is not the expected JSON, raise no
        // callback.
        OkHttpClient client = new OkHttpClient();

        // The body is empty; the appid travels only in the header.
        FormBody requestBody = new FormBody.Builder()
                .build();


        Request request = new Request.Builder()
                .url(serverBase() + "/openapi/getOaidCert")
                .addHeader("appid", appid)
                .post(requestBody)
                .build();


        // enqueue returns at once and the callbacks run later on an OkHttp worker thread, so
        // getOaidReal and the OAIDInterface callback may be reached from a background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    // 执行回调方法通知失败
                    if (isInit) {
                        // Network errors and the parse errors routed here from onResponse both end
                        // as code 400, but only when isInit is true.
                        invokError("服务端异常，请联系客服", 400);
                    }
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // 请求成功
                if (response.isSuccessful()) {

                    // 字符串转json对象
                    JSONObject jsonObject = null;
                    try {
                        // ResponseBody.string() reads the whole body and closes it, so this branch
                        // needs no explicit close.
                        jsonObject = new JSONObject(response.body().string());
                    } catch (JSONException e) {
                        // Malformed or incomplete JSON is reported as a failed request.
                        onFailure(call, new IOException(e));
                        return;
                    }

                    // 获取响应码
                    int result = 0;
                    try {
                        // getInt throws when result is missing or not numeric; for example a reply
                        // of {"data":{}} goes to onFailure and gives code 400 if isInit.
                        result = jsonObject.getInt("result");
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }

                    // 根据响应码做相应的逻辑
                    if (result == 1) {
                        // 证书
                        String certStr = "";

                        try {
                            // Example: {"result":1,"data":{"OaidCert":"abc"}} stores abc under
                            // zhengshu; a missing data object or OaidCert key goes to onFailure
                            // instead.
                            certStr = jsonObject.getJSONObject("data").getString("OaidCert");
                        } catch (JSONException e) {
                            onFailure(call, new IOException(e));
                            return;
                        }

                        // 把证书本地存储一份  下次直接调用  避免多次获取
                        // 获取SharedPreferences对象
                        SharedPreferences sharedPref = lastcontext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
                        // 获取Editor对象
                        SharedPreferences.Editor editor = sharedPref.edit();

                        // 存储键值对
                        editor.putString("zhengshu", certStr);
                        // 提交修改
                        editor.apply();

                        // 是否需要去获取oaid
                        if (isInit) {
                            try {
                                // Only the isInit path starts the SDK; with isInit false the
                                // refreshed certificate just waits for a later getIdentifier call
                                // that finds no cached identifier.
                                getOaidReal(certStr, lastcontext);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }

                    } else {
                        try {
                            // 执行回调方法通知失败
                            if (isInit) {
                                // Any result other than 1 becomes the callback code; for example
                                // result 5 gives code 5 with msg 获取失败.
                                invokError("获取失败", result);
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } else {
                    // The body of a non-2xx response is never read, so it is closed here to
                    // release the connection.
                    response.close();
                    try {
                        // 执行回调方法通知失败
                        if (isInit) {
                            invokError("服务端异常，请联系客服", 400);
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * 初始化 AppTraces sdk
     * @param inter  回调
     * @param lastcontext 上下文对象
     * @param appid   联系服务端获取的appid
     */
    public void initAppTraces(OAIDInterface inter, Context lastcontext, String appid){
        // 赋值回调，使获取巨量appid失败时也能通知调用方
        this.inter = inter;

        // 获取SharedPreferences对象
        SharedPreferences sharedPref = lastcontext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        // With the empty default, the length check below fails when no appid was stored, so the
        // server is asked instead.
        String juliangAppId = sharedPref.getString("juliangAppId","");

        // 本地有缓存
        if (juliangAppId.length() > 0){
            // The same configuration is built in the fetch path below, so both blocks must be
            // changed together; setEncryptAndCompress is a static AppLog setting applied before
            // AppLog.init reads the config.
            InitConfig config = new InitConfig(juliangAppId, "app");
            config.setUriConfig(0);
            config.setImeiEnable(false);
            config.setAutoTrackEnabled(false);
            config.setLogEnable(false);
            config.setOaidEnabled(true);
            AppLog.setEncryptAndCompress(true);
            config.setEnablePlay(true);

            // BDConvert is initialised with a new AppLog instance before AppLog.init runs with the
            // config.
            IAppLogInstance appLogInstance = AppLog.newInstance();
            BDConvert bdConvert = BDConvert.getInstance();
            bdConvert.init(lastcontext, appLogInstance);

            // 初始化   参数 上下文对象，配置
            AppLog.init(lastcontext, config);

            // Passes inter again, so getIdentifier stores the same callback and also sets context
            // and myappid, which onSupport and requestIdentifier need.
            try {
                // 获取oaid
                getIdentifier(inter, lastcontext, appid);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }else{
            // 联系后台获取
            OkHttpClient client = new OkHttpClient();

            FormBody requestBody = new FormBody.Builder()
                    .build();


            Request request = new Request.Builder()
                    .url(serverBase() + "/openapi/getOaidCert")
                    .addHeader("appid", appid)
                    .post(requestBody)
                    .build();


            // Same endpoint as requestCert, but this reads data.juliangAppid instead of data.OaidCert.
            client.newCall(request).enqueue(new Callback() {
                // Failures on this path report code 401, not the 400 used by requestCert, which
                // lets a caller tell an appid lookup failure from a later certificate or
                // identifier failure.
                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        // 执行回调方法通知失败
                        invokError("获取OAID证书失败", 401);
                    } catch (JSONException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // 请求成功
                    if (response.isSuccessful()) {

                        // 字符串转json对象
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response.body().string());
                        } catch (JSONException e) {
                            onFailure(call, new IOException(e));
                            return;
                        }

                        // 获取响应码
                        int result = 0;
                        try {
                            result = jsonObject.getInt("result");
                        } catch (JSONException e) {
                            onFailure(call, new IOException(e));
                            return;
                        }

                        // 根据响应码做相应的逻辑
                        if (result == 1) {
                            // 巨量appid
                            String juliangAppId = "";
                            try {
                                // Example: {"result":1,"data":{"juliangAppid":"123"}} caches 123
                                // and starts tracking, while an empty juliangAppid reaches the
                                // else branch below and reports 401.
                                juliangAppId = jsonObject.getJSONObject("data").getString("juliangAppid");
                            } catch (JSONException e) {
                                onFailure(call, new IOException(e));
                                return;
                            }

                            if (juliangAppId.length() > 0) {
                                // 把巨量appid本地存储一份
                                // 获取SharedPreferences对象
                                SharedPreferences sharedPref = lastcontext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
                                // 获取Editor对象
                                SharedPreferences.Editor editor = sharedPref.edit();

                                // 存储键值对
                                editor.putString("juliangAppId", juliangAppId);
                                // 提交修改
                                editor.apply();

                                InitConfig config = new InitConfig(juliangAppId, "app");
                                config.setUriConfig(0);
                                config.setImeiEnable(false);
                                config.setAutoTrackEnabled(false);
                                config.setLogEnable(false);

                                AppLog.setEncryptAndCompress(true);

                                config.setOaidEnabled(true);

                                config.setEnablePlay(true);
                                IAppLogInstance appLogInstance = AppLog.newInstance();
                                BDConvert bdConvert = BDConvert.getInstance();
                                bdConvert.init(lastcontext, appLogInstance);

                                // 初始化   参数 上下文对象，配置
                                AppLog.init(lastcontext, config);

                                // getIdentifier runs here on the OkHttp worker thread, so a
                                // success callback for a cached identifier also arrives on that
                                // thread.
                                try {
                                    // 获取oaid
                                    getIdentifier(inter, lastcontext, appid);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            } else {
                                try {
                                    // 执行回调方法通知失败
                                    invokError("获取OAID证书失败", 401);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }

                        } else {
                            try {
                                // 执行回调方法通知失败
                                invokError("获取失败", result);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } else {
                        // The unread body is closed, and a non-2xx status is reported as 401 like
                        // a network error.
                        response.close();
                        try {
                            // 执行回调方法通知失败
                            invokError("获取OAID证书失败", 401);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * 获取oaid
     * @param inter  回调
     * @param context 上下文对象
     * @param myappid   联系服务端获取的appid
     */
    public void getIdentifier(OAIDInterface inter, Context context, String myappid) throws JSONException {
        // 赋值回调
        this.inter = inter;
        // 赋值上下文
        this.context = context;
        // 赋值联系服务端获取的appid
        this.myappid = myappid;

        // 获取SharedPreferences对象
        SharedPreferences sharedPref = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        // 查询是否有缓存的数据
        String identifier = sharedPref.getString("identifier", "");

        // 本地是否存在缓存
        if (identifier.length() > 0) {
            // 回调成功
            invokSuccess(identifier);
            // 异步请求后端 更新本地证书缓存
            requestCert(false, myappid, context);
        } else {
            // 本地是否存在证书缓存
            String zhengshu = sharedPref.getString("zhengshu", "");

            // 是否存在证书缓存
            if (zhengshu.length() > 0) {
                // 请求掉起oaid
                getOaidReal(zhengshu, context);
                // 异步请求后端 更新本地证书缓存
                requestCert(false, myappid, context);
            } else {
                // 异步请求证书
                requestCert(true, myappid, context);
            }


        }


    }

    /**
     * Called either by the SDK through the listener registered in getOaidReal or directly by
     * getOaidReal for its listed init codes; it reads this.context, so getIdentifier must have set
     * it first.
     */
    @Override
    public void onSupport(IdSupplier supplier) {
        // A null supplier and an empty OAID both report code 10002 and send nothing to the server.
        if (supplier == null) {
            try {
                invokError("sdk调用失败", 10002);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        // 获取oaid数据
        String oaid = supplier.getOAID();

        // 获取SharedPreferences对象
        SharedPreferences sharedPref = this.context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        // 获取Editor对象
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only a non-empty OAID is stored under oaid, and only that case goes on to the server.
        if (oaid.length() == 0) {
            try {
                invokError("sdk调用失败", 10002);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            // 存储成功的结果
            editor.putString("oaid", oaid);
            // 提交修改
            editor.apply();
            // 开始调自己服务器
            String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The Android ID is read only after a non-empty OAID; the server, not the OAID itself,
            // supplies the identifier that is finally cached and reported.
            requestIdentifier(oaid, androidId);
        }
    }

    /**
     * 获取最终需要的数据接口
     * @param oaid       oaid数据
     * @param androidId  androidid数据
     */
    public void requestIdentifier(String oaid, String androidId) {
        // Each call builds a new OkHttpClient, so no connection pool is shared with requestCert or
        // initAppTraces.
        OkHttpClient client = new OkHttpClient();

        // The three fields are sent form-encoded; the package name comes from this.context, so
        // that field must be set before this method runs.
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("oaid",oaid);
        formBodyBuilder.add("android_id",androidId);
        formBodyBuilder.add("package_name", this.context.getPackageName());

        // Build request body
        FormBody requestBody = formBodyBuilder.build();

        // this.myappid is the appid given to getIdentifier, sent in the same header as in the
        // certificate requests.
        Request request = new Request.Builder()
                .url(serverBase() + "/openapi/getIdentifier")
                .addHeader("appid", this.myappid)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Unlike requestCert there is no isInit flag here, so every network failure or
                // unparsable reply reaches the caller as code 400.
                try {
                    // 执行回调方法通知失败
                    invokError("服务端异常，请联系客服", 400);
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // 请求成功
                if (response.isSuccessful()) {

                    // 字符串转json对象
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response.body().string());
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }

                    // 获取响应码
                    int result = 0;
                    try {
                        // A reply without a numeric result field is handled like a network
                        // failure.
                        result = jsonObject.getInt("result");
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }

                    // 根据响应码做相应的逻辑
                    if (result == 1) {

                        // 取出最终的数据
                        String identifier = "";
                        try {
                            // Here data is read as a plain value, unlike the certificate reply
                            // where it is an object; for {"result":1,"data":"xyz"} the caller
                            // receives xyz, which is cached under identifier so the next
                            // getIdentifier answers from the cache.
                            identifier = jsonObject.getString("data");

                            // 获取SharedPreferences对象
                            SharedPreferences sharedPref = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
                            // 获取Editor对象
                            SharedPreferences.Editor editor = sharedPref.edit();

                            // 存储键值对
                            editor.putString("identifier", identifier);
                            // 提交修改
                            editor.apply();

                            // This inner catch keeps a JSONException from invokSuccess out of the
                            // outer catch, which would otherwise turn a delivered success into an
                            // extra 400 failure.
                            try {
                                // 上抛结果
                                invokSuccess(identifier);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        } catch (JSONException e) {
                            onFailure(call, new IOException(e));
                        }
                    } else {
                        // Server result codes other than 1 become the callback code; for example
                        // result 3 gives code 3 with msg 获取失败.
                        try {
                            // 执行回调方法通知失败 result 是 错误码 可做后续分析
                            invokError("获取失败", result);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } else {
                    // The body of a non-2xx response is never read, so it is closed here before
                    // the 400 failure is reported.
                    response.close();
                    try {
                        // 执行回调方法通知失败
                        invokError("服务端异常，请联系客服", 400);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });

    }
}
