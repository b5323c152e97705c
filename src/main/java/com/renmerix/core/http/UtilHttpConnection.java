/*
 * Builds an HTTP request from text fields, files and byte streams, runs it on a background thread
 * and can keep a file-backed cache of response bodies. A caller constructs it with a context,
 * optionally with a progress listener that picks the progress-reporting entity for the object's
 * whole life. It then calls setURL, which resets all parts, adds fields and files, optionally sets
 * the method and cache, and finally calls send. send derives a cache key from the URL and field
 * query string, and either serves a fresh cached body or fetches through BetterHttp. A fetched
 * body is written to a .dat file and registered in the CacheObj, and results and errors go to
 * OnHttpListener. Two static helpers test for a connected mobile or Wi-Fi network and for
 * reachability by ping.
 */
package com.renmerix.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.renmerix.core.http.entity.CustomMultiPartEntity;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.io.UtilFileObject;
import com.renmerix.core.util.UtilGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * <h1>UtilHttpConnection</h1>
 * <p>
 * Class for add <code>MultipartEntity</code> and then create HTTP connection ,optional add <code>CacheObj</code>
 * 
 */
public class UtilHttpConnection {

    /**
     * send compares the method against the literals "POST" and "PUT" ignoring case, so these
     * constants are for callers only; any other value, including the empty default, is sent as
     * GET.
     */
    public static String METHOD_GET = "GET";
    public static String METHOD_POST = "POST";
    public static String METHOD_PUT = "PUT";

    private String url = "";
    private String method = "";
    private String connection_key = "";
    /**
     * Field values in insertion-independent HashMap order; send turns them into the query string
     * that is both the GET URL and the cache key.
     */
    private HashMap<String, String> param = null;
    private Context context = null;

    /**
     * Only one of these two entities is used, chosen by whether transfer_listener is null; every
     * add method and send branch on that same test.
     */
    private MultipartEntity            entity              = null;
    private CustomMultiPartEntity    entity_custom     = null;

    private CacheObj cache = null;
    /**
     * Milliseconds added to the cache file's last-modified time; it is stored in each new cache
     * entry, so a later change affects only responses written afterwards.
     */
    private int cache_timeout = 0;
    private String cache_key = "";
    private String cache_name = "";
    /**
     * Never reset by send, so once set to true every later send deletes the cache file and goes to
     * the network.
     */
    private boolean isClearCache = false;

    private OnHttpListener http_listener = null;
    private OnDataTransferListener transfer_listener = null;

    /**
     * Denominator for progress percentages; addFile and addInputStream overwrite it, so it holds
     * the size of the last part added, not the sum.
     */
    private long totalSize = 0;

    /**
     * Worker thread of the latest send; a new send replaces the reference without stopping an
     * earlier thread.
     */
    private Thread task = null;

    /**
     * Without a listener only the plain MultipartEntity is created, and entity_custom stays null
     * for this object's life.
     */
    public UtilHttpConnection(Context context){
        this.context = context;
        this.transfer_listener = null;

        this.param = new HashMap<String, String> ();
        this.entity = new MultipartEntity();
    }

    public UtilHttpConnection(Context context, OnDataTransferListener listener){
        this.context = context;
        this.transfer_listener = listener;


        this.param = new HashMap<String, String> ();
        if(this.transfer_listener == null){
            this.entity = new MultipartEntity();
        }else{
            // Progress is the bytes written over totalSize scaled to 0-100, for example 512 of
            // 2048 bytes gives (512 / 2048f) * 100 = 25.
            this.entity_custom = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    transfer_listener.onProcess((int) ((num / (float) totalSize) * 100));
                }
            });
        }
    }

    /**
     *  Set listener for http connection
     *  @param listener <code>OnHttpListener</code>
     */
    public void setOnHttpListener(OnHttpListener listener){
        this.http_listener = listener;
    }

    /**
     *  Set request method for create HTTP connection
     *  @param method <code>GET</code> <code>POST</code> <code>PUT</code>
     */
    public void setMethod(String method){
        this.method = method;
    }

    /**
     *  Set Connection settings include URL for connect to, String type HTTP_KEY for new connection,
     *  @param url connect to URL
     *  @param connectKey connection key for <code>OnHttpListener</code>
     */
    public void setURL(String url, String connectKey){

        // Must be called before addField, addFile and addInputStream, because the lines below
        // replace the field map and entity and discard any parts added earlier.
        this.url = url;
        this.connection_key = connectKey;

        this.param = new HashMap<String, String> ();
        if(this.transfer_listener == null){
            this.entity = new MultipartEntity();
        }else{
            this.entity_custom = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    transfer_listener.onProcess((int) ((num / (float) totalSize) * 100));
                }
            });
        }
    }

    /**
     *  Add HTTP Field for createing connection
     *  @param key Field key
     *  @param value value of Field key
     * @throws java.io.UnsupportedEncodingException
     */
    public void addField(String key, String value) throws UnsupportedEncodingException{
        // Each field goes both into the multipart body, used by POST and PUT, and into param,
        // which send uses for the GET query string and the cache key.
        if(this.transfer_listener == null){
            this.entity.addPart(key, new StringBody(value));
        }else{
            this.entity_custom.addPart(key, new StringBody(value));
        }
        this.param.put(key, value);
    }

    /**
     * Sets totalSize from the file length so progress for an upload of this file is measured
     * against its size.
     */
    public void addFile(String key, File file, String mime_type){
        this.totalSize = file.length();
        if(this.transfer_listener == null){
            this.entity.addPart(key, new FileBody(file, mime_type));
        }else{
            this.entity_custom.addPart(key, new FileBody(file, mime_type));
        }
    }

    public void addInputStream(String key, ByteArrayInputStream inputstream, String inputstream_name){
        // For a ByteArrayInputStream available() is the count of unread bytes, so totalSize is the
        // remaining stream length at the time it is added.
        this.totalSize = inputstream.available();
        if(this.transfer_listener == null){
            this.entity.addPart(key, new InputStreamBody(inputstream, inputstream_name));
        }else{
            this.entity_custom.addPart(key, new InputStreamBody(inputstream, inputstream_name));
        }
    }

    /**
     *  Set properties of cache, include <code>CacheObj</code> Object, Cache ID and timeout value
     *  @param cacheObj
     *  @param cache_id
     *  @param cache_timeout cache lifetime in milliseconds, counted from the cache file's last modification
     */
    public void setCache(CacheObj cacheObj, String cache_id, int cache_timeout){
        // Without a call here cache stays null, and send neither looks up nor writes cached
        // responses.
        this.cache = cacheObj;
        this.cache_name = cache_id;
        this.cache_timeout = cache_timeout;
    }

    /**
     *  Clear
     *  @param clear For delete Cache item match with URL in the Class
     */
    public void clearCache(boolean clear){
        // When true, send deletes this request's cache file before anything else and always
        // fetches from the network.
        this.isClearCache = clear;
    }

    /**
     *  Create connection,  optional All system debug in LogCat
     *  @param openLog <code>true</code> For show debug messege in LogCat for working, <code>false</code> For show not debug messege in LogCat
     */
    public void send(final boolean openLog){

        // All work below runs on a new thread, so both OnHttpListener callbacks are called on that
        // thread, and the instance fields it reads can still be changed by the caller while it
        // runs.
        this.task = new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {

                HashMap<String, String> cache_entry = null;
                boolean isConnect = false;

                // Checked once up front: it decides whether an expired cache entry may still be
                // used and whether a fetch is attempted at all.
                isConnect = chkNetworkConnect(context);

                if(openLog) Log.e("para_key", String.valueOf(param.keySet()));
                Set<String> key_set = param.keySet();
                Object[] keys = key_set.toArray();

                if(keys.length != 0){
                    StringBuffer url_with_query = new StringBuffer();
                    url_with_query.append(url);
                    for(int i=0; i<keys.length; i++){
                        if(i == 0 && url.indexOf("?") == -1) {
                            url_with_query.append("?" + keys[i] + "=" + param.get(String.valueOf(keys[i])));
                        }else{
                            url_with_query.append("&" + keys[i] + "=" + param.get(String.valueOf(keys[i])));
                        }
                    }
                    // Used as the cache lookup key, the seed for the cache file name and the GET
                    // URL.
                    cache_key = url_with_query.toString();
                }else{
                    // With no fields the bare URL is the key, so POST and PUT requests to one URL
                    // with only file parts share one cache entry.
                    cache_key = url;
                }

                if(openLog) Log.e("URL", cache_key);

                String cache_path = "";
                if(cache != null) {
                    // A cache entry is a map with "path" to the stored body and "timeout" in
                    // milliseconds, as written after a successful fetch below.
                    cache_entry = (HashMap<String, String>) cache.get(cache_key);
                }
                boolean isGetCache = false;
                if(cache_entry == null){
                    isGetCache = false;
                }else{
                    cache_path = String.valueOf(cache_entry.get("path"));

                    // A non-numeric stored timeout makes parseInt throw inside the worker thread,
                    // before any listener is called.
                    int timeout = Integer.parseInt( String.valueOf(cache_entry.get("timeout")) );

                    boolean isFile = new File(cache_path).isFile();
                    if(openLog) Log.e("isFile", String.valueOf(isFile));

                    if(isFile){

                        if(openLog) Log.e("LastModifile", UtilGenerator.millisec2Date("yyyy.MM.dd HH:mm:ss",(new File(cache_path).lastModified() + timeout)));
                        if(openLog) Log.e("Now", UtilGenerator.millisec2Date("yyyy.MM.dd HH:mm:ss",(new Date().getTime())));

                        if(isConnect){
                            // Expired when lastModified + timeout is before now; for example
                            // modified at 1,000,000 ms with timeout 60,000 and now 1,050,000 gives
                            // 1,060,000, which is not less, so the cache is used.
                            if((new File(cache_path).lastModified() + timeout) < new Date().getTime()){
                                isGetCache = false;
                            }else{
                                isGetCache = true;
                            }
                        }else{
                            // With no network the cached body is served whatever its age.
                            isGetCache = true;
                        }

                    }else{
                        // An entry whose file has gone is treated as a miss and refetched.
                        isGetCache = false;
                    }
                }

                /// for delete cache file
                if(isClearCache){
                    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                        // The file name is the hex of cache_key's hashCode with ".dat", under
                        // cache_name on mounted external storage or else in the app cache
                        // directory, the same rule used when the file is written.
                        cache_path = Environment.getExternalStorageDirectory() + "/" + cache_name + "/cache/" + Integer.toHexString(cache_key.hashCode())+".dat";
                    }else{
                        cache_path = context.getApplicationContext().getCacheDir() + "/" + Integer.toHexString(cache_key.hashCode())+".dat";
                    }

                    UtilFileObject fObject = new UtilFileObject(cache_path);
                    fObject.delete();
                    // Forces the network path even when a fresh entry was found just above.
                    isGetCache = false;
                }

                if(isGetCache){

                    if(openLog) Log.e("Cache", "Get Data from Cache");

                    // The cached body is delivered through the same onHttpSuccess call as a
                    // network response, with the same connection key.
                    String cache_result =  String.valueOf(new UtilFileObject(cache_path).read());

                    if(http_listener != null){
                        http_listener.onHttpSuccess(cache_result, connection_key);
                    }
                    return;
                }else{

                    if(openLog) Log.e("Cache", "Get Data from Http");

                    if (isConnect) {
                        // Runs a blocking ping that can take several seconds, acceptable only
                        // because this is the worker thread.
                        if (chkInternetAccess(context)) {

                            try{

                                BetterHttpRequest request;
                                // POST and PUT send the entity to the bare url, so their fields
                                // travel in the multipart body rather than in the query string.
                                if(method.equalsIgnoreCase("POST")){
                                    if(transfer_listener == null) {
                                        request = BetterHttp.post(url, entity);
                                    }else{
                                        request = BetterHttp.post(url, entity_custom);
                                    }
                                }else if(method.equalsIgnoreCase("PUT")) {
                                    if(transfer_listener == null) {
                                        request = BetterHttp.put(url, entity);
                                    }else{
                                        request = BetterHttp.put(url, entity_custom);
                                    }
                                }else{
                                    // GET requests send the fields added with addField as the
                                    // query string, the same one used as the cache key.
                                    request= BetterHttp.get(cache_key);
                                }


                                // Blocks this worker thread until the server answers; any failure
                                // lands in the catch blocks below.
                                BetterHttpResponse response = request.send();
                                String response_result = response.getResponseBodyAsString();

                                if(cache != null){

                                    UtilFileObject fObject;
                                    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                                        // Same path rule as the clear-cache branch, so clearCache
                                        // deletes the file written here for the same key.
                                        cache_path = Environment.getExternalStorageDirectory() + "/" + cache_name + "/cache/" + Integer.toHexString(cache_key.hashCode())+".dat";
                                    }else{
                                        cache_path = context.getApplicationContext().getCacheDir() + "/" + Integer.toHexString(cache_key.hashCode())+".dat";
                                    }

                                    fObject = new UtilFileObject(cache_path);

                                    if(fObject.write(response_result)){

                                        if(openLog) Log.e("Cache", "Write Cache to FileObject");

                                        cache_entry = new HashMap<String, String> ();
                                        cache_entry.put("path", cache_path);
                                        cache_entry.put("timeout", String.valueOf(cache_timeout));
                                        // The entry is registered only if the file write
                                        // succeeded; a failed write still delivers the response
                                        // but leaves the cache unchanged.
                                        cache.put(cache_key, cache_entry, true);
                                    }
                                }

                                if(http_listener != null) http_listener.onHttpSuccess(response_result, connection_key);

                                try {
                                    // On success the worker marks itself interrupted and drops the
                                    // task reference before returning; error paths leave task set.
                                    Thread.currentThread().interrupt();
                                    task = null;
                                } catch (Exception e) {
                                }
                                return;
                            }catch(ConnectException e){
                                e.printStackTrace();
                                if(http_listener != null) http_listener.onHttpError("Server is not responding.");
                            }catch(IOException e){
                                e.printStackTrace();
                                // String.valueOf turns a null exception message into the text
                                // "null" rather than passing null to the listener.
                                if(http_listener != null) http_listener.onHttpError(String.valueOf(e.getMessage()));
                            }catch(Exception e){
                                e.printStackTrace();
                                if(http_listener != null) http_listener.onHttpError(String.valueOf(e.getMessage()));
                            }

                        } else {
                            // Network is up but the ping probe failed, so a fixed error message is
                            // reported and no request is made.
                            if(http_listener != null) http_listener.onHttpError("ขออภัยค่ะ การเชื่อมต่อขัดข้องกรุณาลองใหม่ภายหลัง");
                        }
                    } else {
                        // No connected mobile or Wi-Fi network and no usable cache entry, so the
                        // request is not attempted.
                        if(http_listener != null) http_listener.onHttpError("Please, Connect the internet!");
                    }
                }
            }
        });
        // send returns at once; the result arrives later through OnHttpListener.
        this.task.start();
    }

    /**
     * onHttpSuccess gets the response or cached body and the key given to setURL, so one listener
     * can tell several requests apart; onHttpError gets only a message.
     */
    public interface OnHttpListener{
        public void onHttpSuccess(String result, String connect_key);
        public void onHttpError(String Message);
    }

    /**
     * Receives whole percentages computed from totalSize, reported as multipart parts are written.
     */
    public interface OnDataTransferListener {
        public void onProcess(int percentage);
    }

    /**
     * Returns false only when running ping throws IOException or its output contains "100% packet
     * loss"; any other output, including error text without that phrase, counts as access.
     */
    public static boolean chkInternetAccess(Context ctx){
        boolean isChkInternetAccess = true;
        try{
            // Three echo requests with a four-second overall deadline, so the call blocks for up
            // to about four seconds plus process start-up.
            Process process = Runtime.getRuntime().exec("ping -c 3 -w 4 www.google.com");
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s = "";
            String return_Message = "";
            while((s=stdInput.readLine()) != null) return_Message += s+"\n";
            process.destroy();
            // Case-insensitive match on the whole collected output, so partial loss such as 33%
            // still counts as reachable.
            if(return_Message.toLowerCase().indexOf("100% packet loss") > -1){
                isChkInternetAccess = false;
            }else{
                isChkInternetAccess = true;
            }
        }catch(IOException e){ isChkInternetAccess = false; }
        return isChkInternetAccess;
    }

    /**
     * Returns true when any network whose type name is MOBILE or WIFI, ignoring case, is in the
     * CONNECTED state; other network types are never considered, and a missing ConnectivityManager
     * gives false.
     */
    public static boolean chkNetworkConnect(Context ctx){
        boolean isChkNetworkConnect = false;
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {      NetworkInfo[] info = connectivity.getAllNetworkInfo();   // 모든 네트워크 상태 정보 받아오기
        if (info != null) {
            for (int i = 0; i < info.length; i++) {        // info 갯수만큼 반복문 돌려서 .. 확인 중에서 연결 된 상태 'CONNECTED' 있으면 연결 되어 있다고 판단한다.
                // String.valueOf keeps a null type name from throwing; it becomes "null", which
                // matches neither type.
                if((String.valueOf(info[i].getTypeName()).equalsIgnoreCase("MOBILE") || String.valueOf(info[i].getTypeName()).equalsIgnoreCase("WIFI"))
                        && info[i].getState() == NetworkInfo.State.CONNECTED) {
                    isChkNetworkConnect = true;}
            }
        }
        }
        return isChkNetworkConnect;
    }

}
