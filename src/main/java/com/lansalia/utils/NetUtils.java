/*
 * Runs the SDK's JSON and multipart requests and surrounds each one with registered hooks. Every
 * request opens a connection, runs each BeforeConn hook, writes the body, reads the reply through
 * tail, runs each AfterConn hook with that reply, and returns the reply. The https entry points
 * fall back to the plain HTTP ones when the url does not start with https:. The hook lists and the
 * default charset are static, so they are shared by every caller.
 */
package com.lansalia.utils;

import com.lansalia.vprcjavasdk.Progress;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {
    public static String defultcharset = "UTF-8";
    /**
     * Runs after the connection is opened but before method, headers and body are set, so a hook
     * can add request properties. parmobj is the JSONObject or Map given to the request.
     */
    public interface BeforeConn{
        void before(URLConnection connection,String url,Object parmobj);
    }
    /**
     * Runs after the reply has been read and the connection disconnected, with the reply text as
     * resdata. It is skipped when the request throws.
     */
    public interface AfterConn{
        void after(URLConnection connection,String url,Object parmobj,String resdata);
    }
    /**
     * Static lists shared by all requests. Hooks run in the order they were added.
     */
    public static List<BeforeConn> beforeConns = new ArrayList<>();
    public static List<AfterConn> afterConns = new ArrayList<>();

    /**
     * Delegates to the four-argument overload.
     */
    public static String httpsRequest(String url, String method, JSONObject data, String charset,String l_proxy) throws NoSuchAlgorithmException,KeyManagementException,IOException {
        return httpsRequest(url,method,data,charset);
    }

    /**
     * data must not be null, since its toString text becomes the body. A null or empty charset
     * falls back to defultcharset.
     */
    public static String httpRequest(String url, String method, JSONObject data, String charset) throws IOException {
        if(StringUtils.isEmpty(charset)){
            charset = defultcharset;
        }
        HttpURLConnection connection = NetHttpUtils.getconnect(url);
        for(BeforeConn beforeConn : beforeConns){
            beforeConn.before(connection,url,data);
        }
        NetHttpUtils.dealdate(data.toString(),method,charset,connection);
        String back = NetHttpUtils.tail(connection);
        for(AfterConn afterConn : afterConns){
            afterConn.after(connection,url,data,back);
        }
        return back;
    }

    /**
     * progress may be null, in which case dealdate2 reports nothing.
     */
    public static String httpFileRequest2(String url, String method, Map<String,Object> data, String charset,Progress progress) throws IOException{
        if(StringUtils.isEmpty(charset)){
            charset = defultcharset;
        }
        HttpURLConnection connection = NetHttpUtils.getconnect(url);
        for(BeforeConn beforeConn : beforeConns){
            beforeConn.before(connection,url,data);
        }
        NetHttpUtils.dealdate2(data,method,charset,connection,progress);
        String back = NetHttpUtils.tail(connection);
        for(AfterConn afterConn : afterConns){
            afterConn.after(connection,url,data,back);
        }


        return back;
    }

    /**
     * Same as httpFileRequest2 without progress reporting.
     */
    public static String httpFileRequest(String url, String method, Map<String,Object> data, String charset) throws IOException{
        return httpFileRequest2(url,method,data,charset,null);
    }

    public static String httpsFileRequest(String url, String method, Map<String,Object> data, String charset) throws NoSuchAlgorithmException, IOException, KeyManagementException {
        return httpsFileRequest2(url,method,data,charset,null);
    }

    /**
     * When the url is https, the multipart upload goes through the TLS helper, with progress
     * passed down to dealdate2.
     */
    public static String httpsFileRequest2(String url, String method, Map<String,Object> data, String charset,Progress progress) throws IOException, NoSuchAlgorithmException, KeyManagementException{
        if(StringUtils.isEmpty(charset)){
            charset = defultcharset;
        }
        // Only a url whose scheme is "https:" takes the TLS path. Any other url goes over plain
        // HTTP.
        if(!url.startsWith("https:")){
            return httpFileRequest2(url,method,data,charset,progress);
        }
        HttpsURLConnection connection = NetHttpsUtils.getconnect(url);
        for(BeforeConn beforeConn : beforeConns){
            beforeConn.before(connection,url,data);
        }
        NetHttpsUtils.dealdate2(data,method,charset,connection,progress);
        String back = NetHttpsUtils.tail(connection);
        for(AfterConn afterConn : afterConns){
            afterConn.after(connection,url,data,back);
        }


        return back;
    }

    /**
     * Sends a JSON object over TLS, or over plain HTTP when the scheme differs. In that case no
     * TLS context is ever built.
     */
    public static String httpsRequest(String url, String method, JSONObject data, String charset) throws NoSuchAlgorithmException,KeyManagementException,IOException {
        if(StringUtils.isEmpty(charset)){
            charset = defultcharset;
        }
        // The same "https:" scheme test decides the route here.
        if(!url.startsWith("https:")){
            return httpRequest(url,method,data,charset);
        }
        HttpsURLConnection connection = NetHttpsUtils.getconnect(url);
        for(BeforeConn beforeConn : beforeConns){
            beforeConn.before(connection,url,data);
        }
        NetHttpsUtils.dealdate(data.toString(),method,charset,connection);
        String back = NetHttpsUtils.tail(connection);
        for(AfterConn afterConn : afterConns){
            afterConn.after(connection,url,data,back);
        }
        return back;
    }
    /**
     * Copies the map into a JSONObject, storing every non-null value as its toString text, so
     * {n=5, s=null} becomes {"n":"5"}. An entry whose put throws JSONException is printed and left
     * out. map must not be null.
     */
    public static JSONObject MaptoJSONObject(Map<String,Object> map){
        JSONObject jsonObject = new JSONObject();
        Iterator<Map.Entry<String,Object>> iter = map.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry<String,Object> object = iter.next();
            String key = object.getKey();
            Object value = object.getValue();
            if(value != null){
                try {
                    jsonObject.put(key,value.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }
}
