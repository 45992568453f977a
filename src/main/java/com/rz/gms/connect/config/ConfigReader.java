/*
 * Fetches the server configuration over HTTP and, when it is valid, publishes it through the
 * static ConstantConfigure.configBean, where DbSocketFactory reads the tavernServers list.
 * readConfigInfo stores a single callback, builds the request URL from configUrl or the fixed
 * default base, and issues an asynchronous GET through OkhttpUtils. The response is parsed and
 * checked, and the callback then receives success, or failure with code -1 for an invalid body or
 * -2 for a request error.
 */
package com.rz.gms.connect.config;

import com.rz.gms.BuildConfig;
import com.rz.gms.ErrorInfo;
import com.rz.gms.GMSSdkContext;
import com.rz.gms.ResultCallback;
import com.rz.gms.utils.EmptyUtils;
import com.rz.gms.utils.JsonUtils;
import com.rz.gms.utils.LogUtils;
import com.rz.gms.utils.OkhttpUtils;

/**
 * 读取配置
 */
public class ConfigReader {
    private final GMSSdkContext context;

    private final static int DB_DOMAIN_DEV = 0;
    private final static int DB_DOMAIN_NET = 1;

    /**
     * Fixed to the network domain, so baseServerBaseUrl and getConfigFileName always take the
     * network branch.
     */
    private final int usedDBNetDomain = DB_DOMAIN_NET;

    private final static String DevDomainConfigFileName = "dev_verconfigfile";
    private final static String NetDomainconfigFileName = "net_verconfigfile";
    private final static String BASE_URL_NET = "https://api.sample-service.example";
    private final static String BASE_URL_DEV = "https://api-dev.sample-service.example";

    private ResultCallback requestConfigCallback;
    private final static boolean SHOW_LOG = BuildConfig.showConfigureLog;
    private final static String TAG = "ConfigReader";



    private final String configUrl;
    private final String appId;

    public ConfigReader(GMSSdkContext context, String appId,String configUrl) {
        this.context = context;
        this.configUrl = configUrl;
        this.appId = appId;
    }

    /**
     * Only one request is tracked. A second call replaces the callback, and the first response to
     * arrive delivers to it and clears it; a later response finds no callback and is dropped.
     */
    public void readConfigInfo(ResultCallback callback) {
        this.requestConfigCallback = callback;
        readFromServer();
    }

    private void onReadSuccess() {
        if (requestConfigCallback == null) return;
        requestConfigCallback.onSuccess(null);
        requestConfigCallback = null;
    }

    private void onReadFailed(ErrorInfo errorInfo) {
        if (requestConfigCallback == null) return;
        requestConfigCallback.onFailure(errorInfo);
        requestConfigCallback = null;
    }

    /**
     * Logs only when the build flag is on and the message is non-empty, and it logs at error
     * level.
     */
    private void log(String message) {
        if (SHOW_LOG) {
            if (EmptyUtils.isEmpty(message)) return;
            LogUtils.e(TAG, message);

        }

    }

    private String apiServer = null;
    /**
     * Example: configUrl X and appId A give X/config/api/v1/gms-server?appId=A, and apiServer
     * becomes X. An empty or null configUrl falls back to the default base. trim applies to the
     * returned string, not to apiServer.
     */
    public String getServerUrl() {
        StringBuffer sb = new StringBuffer();
        if (!EmptyUtils.isEmpty(configUrl)){
            sb.append(configUrl);
        }else {
            sb.append(baseServerBaseUrl());
        }
        apiServer = sb.toString();
        sb.append("/config/api/v1/gms-server?appId=");
        sb.append(appId);

        return sb.toString().trim();
    }

    /**
     * Returns the base URL remembered by the last getServerUrl call, or an empty string before any
     * call.
     */
    public String getApiServer() {
        return apiServer == null ? "" : apiServer;
    }

    private String baseServerBaseUrl() {
        switch (usedDBNetDomain){
            case DB_DOMAIN_DEV: return BASE_URL_DEV;
            case DB_DOMAIN_NET: return BASE_URL_NET;
            default: return BASE_URL_NET;
        }
    }

    private void readFromServer() {
        String url = getServerUrl();
        log("readFromServer：url:" + url);
        OkhttpUtils.getInstance().get(url, new OkhttpUtils.ResultCallback() {

            @Override
            public void onSuccess(Object body) {
                //解析body
                String configContent = body.toString();
                // Only a body that passes setSocketIOUrl counts as success, and by then the parsed
                // config has already been stored.
                boolean validConfig = setSocketIOUrl(configContent);
                if (validConfig) {
                    onReadSuccess();
                } else {
                    log("readFromServer invalid body: " + configContent);

                    onReadFailed(new ErrorInfo(-1, "readConfig fail: validConfig!"));

                }
            }

            @Override
            public void onFail(Exception e) {
                // A request failure reports code -2 along with the exception message.
                onReadFailed(new ErrorInfo(-2, "readConfig fail: " + e.getMessage()));

                log("readFromServer onFail:" + e.getMessage());
            }
        });
    }

    private String getConfigFileName() {
        switch (usedDBNetDomain) {
            case DB_DOMAIN_DEV:
                return DevDomainConfigFileName;
            case DB_DOMAIN_NET:
            default:
                return NetDomainconfigFileName;

        }
    }
    /**
     * A valid body is non-empty text that parses to a bean with code 200, a data object and at
     * least one tavern server. Only a valid bean replaces ConstantConfigure.configBean; an invalid
     * body leaves any earlier config in place.
     */
    private boolean setSocketIOUrl(String content) {
        if (EmptyUtils.isEmpty(content)) return false;
        /**
         * {
         *  "code": 200,
         *     "msg": "成功",
         *     "data": {
         *         "tavernServers": [ ... ]
         *     }
         * }
         */
        ConfigBean bean = JsonUtils.GsonToBean(content, ConfigBean.class);
        if (bean == null) return false;
        if (bean.code == 200 && bean.data != null &&bean.data.tavernServers != null && bean.data.tavernServers.size() > 0) {
            ConstantConfigure.configBean = bean;
        } else {
            return false;
        }

        log("setSocketIOUrl success, configContent:" + content);
        return true;
    }





}
