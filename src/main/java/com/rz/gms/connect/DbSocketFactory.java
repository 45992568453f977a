/*
 * Builds and reconfigures one socket.io client socket whose server address and login query are
 * filled in after it is created. getSocketInstance must run first, because the other methods read
 * sendopts and mSocket. updateUrl picks a server from the tavernServers list in
 * ConstantConfigure.configBean and writes its URI into the socket's Manager by reflection.
 * prepareConnect or reconnectAndUpdateQuery then write the login query into the Manager's options
 * the same way. release disconnects the socket and drops it, so the next getSocketInstance builds
 * a fresh one.
 */
package com.rz.gms.connect;

import com.rz.gms.bean.LoginParams;
import com.rz.gms.connect.config.ConstantConfigure;
import com.rz.gms.utils.LogUtils;
import com.rz.gms.utils.OkhttpUtils;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.client.Url;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DbSocketFactory {

    private static final String DEFAULT_IOURL_NET = "https://sio.sample-cloud.example";
    private static final String DEFAULT_IOURL_DEV = "https://sio-dev.sample-cloud.example:20081";

    private static final String DEFAULT_IOURL = DEFAULT_IOURL_NET;

    private static final String ARGUMENTSTR = "app=%s&roomId=%s&token=%s";

    private static final String APP = "tavern";

    /**
     * Makes the shared OkHttp client socket.io's default factories, so sockets created afterwards
     * use it.
     */
    public DbSocketFactory() {
        IO.setDefaultOkHttpWebSocketFactory(OkhttpUtils.getInstance().getOKHttpClient());
        IO.setDefaultOkHttpCallFactory(OkhttpUtils.getInstance().getOKHttpClient());
    }

    private Socket mSocket = null;

    private static final int TIME_OUT = 6000;
    private static final boolean ALLOWED_RECONNECT = false;
    /**
     * setReconnectDelayTimeByTimes changes this, but sendopts reads it only when the socket is
     * first built.
     */
    private int RECONNECT_DELAY_TIME = 1000;

    public static final int RECONNECT_ATTEMPTS = Integer.MAX_VALUE;


    /**
     * Static, so it is shared across instances; it is true once the server list has more than one
     * entry, which lets changeUrlAuto rotate servers.
     */
    private static boolean startAutoChange = false;
    /**
     * Starts at -1 so that the first pre-increment in getIOURL selects entry 0.
     */
    private static int urlIndex = -1;
    private LoginParams loginParams;

    private IO.Options sendopts;

    /**
     * Lazily creates the socket with an empty URL; the real server URI is set later via updateUrl().
     */
    Socket getSocketInstance() throws Exception{
        String url = "";
        if (mSocket == null) {
            // Creation runs under the Socket.class lock, which release also takes, so building and
            // releasing the socket do not interleave.
            synchronized (Socket.class) {
                if (mSocket == null) {
                    sendopts = new IO.Options();
                    sendopts.forceNew = true;
                    sendopts.timeout = TIME_OUT;
                    sendopts.reconnection = ALLOWED_RECONNECT;
                    sendopts.reconnectionDelay =  RECONNECT_DELAY_TIME;
                    sendopts.reconnectionAttempts = Integer.MAX_VALUE;
                    sendopts.transports = new String[]{"websocket"};
                    mSocket = IO.socket(url, sendopts);
                }
            }
        }
        return mSocket;
    }

    private String tavernServer = null;
    private String getIOURL(){
        if(ConstantConfigure.configBean != null){
            int IOSize = ConstantConfigure.configBean.data.tavernServers.size();
            startAutoChange = IOSize > 1;
            // Round robin: with three servers, successive calls use index 0, 1, 2, and then 3 % 3
            // = 0 again.
            String tavernServer = ConstantConfigure.configBean.data.tavernServers.get(++urlIndex % IOSize);
            try {
                Url.parse(tavernServer);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            this.tavernServer = tavernServer;
            return tavernServer;
        }else{
            return "";
        }
    }

    public String getTavernServer() {
        return tavernServer;
    }

    void release() {
        synchronized (Socket.class) {
            if (mSocket != null) {
                mSocket.disconnect();
                mSocket = null;
            }
        }
    }

    /**
     * Builds the JSON that goes in the token query parameter. A JSONException is only printed, so
     * keys after the failing one may be missing.
     */
    private String createQuery() {
        JSONObject object = new JSONObject();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String connectTime = sdf.format(new Date());
        try {
            object.put("token", loginParams.getToken());
            object.put("userId", loginParams.getUid());
            object.put("timestamp", loginParams.getTimeStamp());
            object.put("connectTime", connectTime);
            object.put("connectTimeStamp", System.currentTimeMillis());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    boolean prepareConnect(LoginParams loginParams) {
        this.loginParams = loginParams;
        // Example: appid r1 gives app=tavern&roomId=r1&token= followed by the JSON text.
        String queryStr = String.format(ARGUMENTSTR, APP, loginParams.getAppid(), createQuery());
        sendopts.query = queryStr;
        try {
            // Replaces the Manager's private opts field with sendopts, so the next connect sends
            // this query. A reflection failure is logged and returned as false.
            Field field=Manager.class.getDeclaredField("opts");
            field.setAccessible(true);

            field.set(mSocket.io(), sendopts);

            return true;
        } catch (Exception err){
            LogUtils.e("socket","error: " +err.toString());
            return false;
        }
    }

    /**
     * Rebuilds the query the same way as prepareConnect and then connects at once. Any failure,
     * including a socket that does not exist yet, is logged and returned as false.
     */
    boolean reconnectAndUpdateQuery(LoginParams loginParams) {
        this.loginParams = loginParams;
        try {
            String queryStr = String.format(ARGUMENTSTR, APP, loginParams.getAppid(), createQuery());
            Field field = Manager.class.getDeclaredField("opts");
            field.setAccessible(true);
            sendopts.query = queryStr;
            field.set(mSocket.io(), sendopts);
            mSocket.connect();
            return true;
        }
        catch (Exception err){
            LogUtils.e("socket","error: " +err.toString());
            return false;
        }
    }

    /**
     * Retry count 1 gives 1000, 2 gives 2000 and 3 gives 4000; any other value, including 0, gives
     * 6000. The delay is applied to the live Manager, and nothing happens before the socket
     * exists.
     */
    void setReconnectDelayTimeByTimes(int retryTimes){
        if(mSocket != null){
            switch (retryTimes){
                case 1:RECONNECT_DELAY_TIME = 1000;break;
                case 2:RECONNECT_DELAY_TIME = 2000;break;
                case 3:RECONNECT_DELAY_TIME = 4000;break;
                default: RECONNECT_DELAY_TIME = 6000;break;
            }
            mSocket.io().reconnectionDelay(RECONNECT_DELAY_TIME);
        }
    }

    void changeUrlAuto(){
        if(startAutoChange){
            updateUrl();
        }
    }

    /**
     * Writes the next server's URI into the Manager's private uri field, so the next connect goes
     * there. On any failure the error is logged and the old URI stays, but urlIndex has still
     * advanced.
     */
    void updateUrl(){

        String url = getIOURL();
        try {
            URI uri = new URI(url);
            URL parsedUrl = Url.parse(uri);
            URI changedURI;
            try {
                changedURI = parsedUrl.toURI();
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            Field field = Manager.class.getDeclaredField("uri");
            field.setAccessible(true);
            field.set(mSocket.io(), changedURI);
        }
        catch (Exception err){
            LogUtils.e("socket","error: " + err.toString());
        }
    }
}
