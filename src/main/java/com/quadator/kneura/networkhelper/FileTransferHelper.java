/*
 * Sends files and control requests from the device to a receiver whose address is read from
 * SharePrefHelper as decimalIP. Uploads and action strings go by POST to the port held in PORT,
 * each on a new thread that waits at most ten seconds for the reply. The touchback and ping
 * requests are GETs to the fixed system UI port that carry the phone's own IPv4 address from
 * getLocalIP. Results reach callers through FilePickerHelper.FileUploadListener,
 * ICastStartedCallback or IConnectionStatusCallback. A single shared instance comes from
 * getInstance, whose first call also switches PORT.
 */
package com.quadator.kneura.networkhelper;

import android.content.Context;
import android.util.Log;

import com.quadator.kneura.AppRxSchedulers;
import com.quadator.kneura.FilePickerHelper;
import com.quadator.kneura.ICastStartedCallback;
import com.quadator.kneura.IConnectionStatusCallback;
import com.quadator.kneura.SharePrefHelper;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferHelper {

    /**
     * Port 5000 serves the enableWifiTouchback and pingServerWithIP requests; port 5505 serves ws
     * and uploadfile once getInstance has run.
     */
    private static final String UPLOAD_PORT_SYSTEM_UI = "5000";
    private static final String UPLOAD_PORT_WHITEBOARD = "5505";

    /**
     * Target port for sendActionString and sendData. It starts at the system UI port and becomes
     * the whiteboard port on the first getInstance call. The constructor is private, so every
     * caller holding an instance sees 5505.
     */
    private static String PORT = UPLOAD_PORT_SYSTEM_UI;
    private static FileTransferHelper mFileTransferHelper;

    private FileTransferHelper() {
    }

    /**
     * Creates the instance lazily; synchronized so concurrent first calls build only one instance
     * and switch PORT once.
     */
    public static synchronized FileTransferHelper getInstance() {
        if (mFileTransferHelper == null) {
            mFileTransferHelper = new FileTransferHelper();
            PORT = UPLOAD_PORT_WHITEBOARD;
        }
        return mFileTransferHelper;
    }

    /**
     * Subscription of the latest uploadFile call, shared across calls because the instance itself
     * is shared.
     */
    private Disposable disposable;

    /**
     * Checks inputs, then hands off to sendData, which runs in the background and reports through
     * the listener. Rejected input is only logged, and the listener is then never called. sendData
     * takes url as a local file path and itemId as the filetype header.
     */
    public void uploadData(String url, byte[] data, String clientId, String boardId, String itemId, FilePickerHelper.FileUploadListener fileUploadListener, Context context) {

        if (data == null) {
            Log.e("sns", "can not upload! data is null");
            return;
        }

        // A null url or clientId throws here rather than being logged, because isEmpty is called
        // on it directly.
        if (url.isEmpty() || clientId.isEmpty()) {
            Log.e("sns", "can not upload! url or item id is empty");
            return;
        }
        sendData(url, itemId, fileUploadListener, context);
    }

    /**
     * Posts {"key": action} as JSON to the ws endpoint on a new thread and passes the response
     * text to callback.startCastingWithIP.
     */
    public void sendActionString(String action, ICastStartedCallback callback, Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String decimalIP = SharePrefHelper.getInstance(context).getDecimalIP();
                Log.e("sns", "Host IP: " + decimalIP);
                String url = "http://" + decimalIP + ":" + PORT + "/" + "ws";

                Log.e("sns", "url: " + url);

                AsyncHttpPost post = new AsyncHttpPost(url);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key", action);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                post.addHeader("Content-Type", "application/json");
                post.setBody(new JSONObjectBody(jsonObject));
                Future<String> f = AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {

                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String s) {
                        Log.e("sns", "onCompleted: " + s);
                        // A failed request starts no cast; the failure is only printed.
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }
                        // Called straight from the client's callback, without the main-thread
                        // switch that sendData uses; s is the whole response body.
                        callback.startCastingWithIP(s);
                    }
                });
                try {
                    // Keeps the worker thread waiting for at most ten seconds. A timeout,
                    // interruption or execution failure here is printed and never passed to the
                    // callback.
                    f.get(10000, TimeUnit.MILLISECONDS);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Posts the file at path url as multipart form data to /uploadfile, with a my-file part, an
     * action part of CASTING and a filetype header. The outcome is reported through the listener
     * on the main thread.
     */
    private void sendData(String url, String fileTypeForward, FilePickerHelper.FileUploadListener fileUploadListener, Context context) {

        Log.e("sns", "URL: " + url);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {


                File file = new File(url);


                String decimalIP = SharePrefHelper.getInstance(context).getDecimalIP();

                AsyncHttpPost post = new AsyncHttpPost("http://" + decimalIP + ":" + PORT + "/uploadfile");
                MultipartFormDataBody body = new MultipartFormDataBody();

                // length() is 0 for a path that does not exist; nothing here checks for that
                // before the part is added.
                Log.e("sns", "File length byte: " + file.length());

                body.addFilePart("my-file", file);

                // filetype travels as an HTTP header, whereas action travels as a form part in the
                // body.
                post.addHeader("filetype", fileTypeForward);

                body.addStringPart("action", "CASTING");

                post.setBody(body);

                Future<String> f = AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {

                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String s) {
                        Log.e("sns", "onCompleted: " + s);
                        // The listener shows toasts, so it is called on the main thread.
                        AppRxSchedulers.getAppRxSchedulers().getMain().scheduleDirect(() -> {
                            // A null e means the request finished, so s is passed on as the
                            // server's reply. Otherwise the listener gets the exception's
                            // localized message.
                            if (e == null) {
                                fileUploadListener.onFinishUpload(s);
                            } else {
                                fileUploadListener.onUploadFailed(e.getLocalizedMessage());
                            }
                        });
                    }
                });
                try {
                    f.get(10000, TimeUnit.MILLISECONDS);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Builds a multipart body by hand in memory and posts it with HttpURLConnection on the Rx io
     * scheduler. The response message or send error reaches uploadListener on the main scheduler.
     * The whole body is buffered in bos first so that Content-Length can be set to its exact size.
     */
    private void uploadFile(String uploadUrl, byte[] data, String clientId, String boardId, String itemId, String fileTypeForward, String srcFileNameForward, FilePickerHelper.FileUploadListener uploadListener) {
        Log.e("sns", "uploadFile() called with: uploadUrl = [" + uploadUrl + "], data = [" + data + "], clientId = [" + clientId + "], boardId = [" + boardId + "], itemId = [" + itemId + "], fileType = [" + fileTypeForward + "], srcFileName = [" + srcFileNameForward + "], uploadListener = [" + uploadListener + "]");

        String twoHyphens = "--";
        // Boundary token, which must match the boundary= value in the Content-Type header. Each
        // part opens with two hyphens plus the token, and the end marker adds two more hyphens.
        String margin = "margin";
        String CRLF = "\r\n";

        Observable.create((ObservableEmitter<String> emitter) -> {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                /*Multipart request create*/
                //write boundary
                bos.write((twoHyphens + margin + CRLF).getBytes());

                //write body parameters
                bos.write(("Content-Disposition: form-data; name=\"action\"" + CRLF).getBytes());
                bos.write((CRLF).getBytes());
                // Value of the action part: a JSON object with clientId, and with flowId taken
                // from boardId.
                bos.write(("{\"clientId\":\"" + clientId + "\",\"flowId\":\"" + boardId + "\"}" + CRLF).getBytes());

                //write boundary
                bos.write((twoHyphens + margin + CRLF).getBytes());

                //write body parameters
                bos.write(("Content-Disposition: form-data; name=\"uploaded\"; filename=\"").getBytes());
                // itemId is sent as the filename of the uploaded part.
                bos.write(itemId.getBytes());
                bos.write(("\"" + CRLF).getBytes());
                bos.write(("Content-Type: application/octet-stream" + CRLF).getBytes());
                bos.write((CRLF).getBytes());
                // Raw bytes follow the blank line; the CRLF after them separates the data from the
                // closing boundary.
                bos.write(data);
                bos.write((CRLF).getBytes());

                //write boundary end
                bos.write((twoHyphens + margin + twoHyphens + CRLF).getBytes());
                bos.flush();

                HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(uploadUrl).openConnection();
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestProperty("filetype", fileTypeForward);
                httpUrlConnection.setRequestProperty("srcfilename", srcFileNameForward);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoOutput(true);

                // setting ContentLength
                int contentLength = bos.size();
                // contentLength is bos.size(), so it counts boundaries, part headers and CRLFs as
                // well as data, matching exactly the bytes written below.
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + margin);
                httpUrlConnection.setRequestProperty("Content-Length", Integer.toString(contentLength));
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                httpUrlConnection.connect();

                // only failures while sending reach the subscriber
                try (DataOutputStream outputStream = new DataOutputStream(httpUrlConnection.getOutputStream())) {
                    outputStream.write(bos.toByteArray());
                    // getResponseCode waits for the server's reply after the body is written; only
                    // the response message, not the code, is emitted.
                    Log.e("sns", "res code :" + httpUrlConnection.getResponseCode());
                    emitter.onNext(httpUrlConnection.getResponseMessage());
                } catch (Exception e) {
                    Log.e("sns", "Exception: " + e.getMessage());
                    e.printStackTrace();
                    emitter.onError(e);
                }
            } catch (Exception e) {
                Log.e("sns", "Error uploading image" + e.getMessage());
            }

        }).subscribeOn(AppRxSchedulers.getAppRxSchedulers().getIo())
                .observeOn(AppRxSchedulers.getAppRxSchedulers().getMain())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that onComplete can dispose this subscription.
                        FileTransferHelper.this.disposable = d;
                    }

                    @Override
                    public void onNext(String response) {
                        uploadListener.onFinishUpload(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e("sns", "onError: upload failed");
                        uploadListener.onUploadFailed(e.getLocalizedMessage());
                    }

                    @Override
                    public void onComplete() {
                        if (disposable != null && !disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    }
                });


    }

    /**
     * Sends a GET to enableWifiTouchback on the system UI port with this device's IPv4 address and
     * the three flags as query values. It returns at once and starts no thread. The response text
     * goes to callback if one is given, whether or not e is set.
     */
    public void enableWifiTouchBack(IConnectionStatusCallback callback, Context context, boolean enableWifi, boolean hideMenu, boolean isHDMI) {
        String decimalIP = SharePrefHelper.getInstance(context).getDecimalIP();
        // If getLocalIP finds no address, the ip query value is sent empty.
        String url = "http://" + decimalIP + ":" + UPLOAD_PORT_SYSTEM_UI + "/" + "enableWifiTouchback?ip=" + getLocalIP() + "&enable=" + enableWifi + "&hidemenu=" + hideMenu + "&isHDMI=" + isHDMI;

        Log.e("sns", "URL = " + url);
        AsyncHttpGet get = new AsyncHttpGet(url);
        AsyncHttpClient.getDefaultInstance().executeString(get, new AsyncHttpClient.StringCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String s) {
                Log.e("sns", "enableWifiTouchBack -- " + s);
                if (callback != null)
                    callback.onResponseEnableAPI(s);
            }
        });
    }

    /**
     * Follows the same pattern as enableWifiTouchBack with msg=ping, and reports the response text
     * through onResponsePingAPI.
     */
    public void pingServer(IConnectionStatusCallback callback, Context context) {
        String decimalIP = SharePrefHelper.getInstance(context).getDecimalIP();
        String url = "http://" + decimalIP + ":" + UPLOAD_PORT_SYSTEM_UI + "/" + "pingServerWithIP?ip=" + getLocalIP() + "&msg=ping";

        Log.e("sns", "URL = " + url);
        AsyncHttpGet get = new AsyncHttpGet(url);
        AsyncHttpClient.getDefaultInstance().executeString(get, new AsyncHttpClient.StringCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String s) {
                Log.e("sns", "pingServer -- " + s);
                if (callback != null)
                    callback.onResponsePingAPI(s);
            }
        });
    }

    /**
     * Returns the last non-loopback IPv4 address found, or "" if there is none or enumeration fails.
     */
    private String getLocalIP() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();

                    // Each later match overwrites ip, so with several interfaces the result
                    // depends on the order in which the platform enumerates them.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress();
                        Log.e("sns", "***** IP=" + ip);
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }
}
