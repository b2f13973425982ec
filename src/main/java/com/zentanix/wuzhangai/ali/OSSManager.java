/*
 * Wraps an OSS client for uploading and downloading objects in one bucket. init must run first: it
 * stores the token, bucket and signer address, and builds the client with a credential provider
 * that asks a remote signer server to sign every request. put uploads on the calling thread and
 * returns the key or null. asyncPut uploads in the background and, on success, calls a JavaScript
 * function in the current web view with the key. get downloads an object fully into memory and
 * then writes it to a local path.
 */
package com.zentanix.wuzhangai.ali;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zentanix.wuzhangai.MainActivity;
import com.zentanix.wuzhangai.utils.LogUtil;

import java.io.FileOutputStream;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class OSSManager {
    OSS oss;
    String bucketName;
    String endpoint = "http://oss-cn-beijing.aliyuncs.com";
    String stsServer = "STS应用服务器地址，例如http://abc.com";
    String AccessKeyID = "YOUR_ACCESS_KEY_ID";
    String token;//登录的身份信息
    String signerServerAddr;//签名获取地址
    MainActivity context;

    /**
     * Must be called before put, asyncPut or get, because they all use oss and bucketName. Calling
     * it again replaces the client, and the new token is then used for signing.
     */
    public void init(String token, String bucketName, String signerServerAddr, MainActivity context) {


        this.token = token;
        this.bucketName = bucketName;
        this.signerServerAddr = signerServerAddr;
        LogUtil.i("初始化ossmanager");
        this.context = context;
        /**
         * 通过签名服务器对内容签名
         */
        OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {

            // The SDK passes the string to sign. It is URL-encoded into the s parameter with the
            // token appended, fetched with a blocking OkHttp call, and the signature is read from
            // map.signed in the JSON reply, so a reply of {"map":{"signed":"X"}} yields "X".
            // Encoding, request or parse failures return null.
            @Override
            public String signContent(String content) {
                String sign;
                try {
                    // A new OkHttpClient is created for each signature, and execute() blocks the
                    // signing thread until the server answers.
                    OkHttpClient okHttpClient = new OkHttpClient();
                    String signUrl;
                    try {
                        signUrl = OSSManager.this.signerServerAddr + "?s=" + URLEncoder.encode(content, "UTF-8") + "&token=" + OSSManager.this.token;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    Request request = new Request.Builder()
                            .url(signUrl)
                            .build();
                    Call call = okHttpClient.newCall(request);
                    try {
                        String s = call.execute().body().string();
                        JSONObject jsonObject = new JSONObject(s);
                        JSONObject data = jsonObject.getJSONObject("map");
                        sign = data.getString("signed");//直接获取签名

                    } catch (Exception e) {
                        e.printStackTrace();
                        sign = null;
                    }

                } catch (Exception e) {
                    return "";
                }
                return sign;
            }
        };


        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次
        // Every request made through this client is signed by credentialProvider above, using the
        // token and signer address captured at this point.
        oss = new OSSClient(context, endpoint, credentialProvider, conf);
    }

    /**
     * Blocks until the upload ends. It returns key on success and null on a client or service
     * exception, so callers must test for null. filePath must name a readable local file.
     */
    public String put(String key, String filePath) {


        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, key, filePath);

        try {
            PutObjectResult putResult = oss.putObject(put);
            Log.d("PutObject", "UploadSuccess");
            Log.d("ETag", putResult.getETag());
            Log.d("RequestId", putResult.getRequestId());
            return key;
        } catch (ClientException e) {
            // 本地异常如网络异常等
            e.printStackTrace();
        } catch (ServiceException e) {
            // 服务异常
            Log.e("RequestId", e.getRequestId());
            Log.e("ErrorCode", e.getErrorCode());
            Log.e("HostId", e.getHostId());
            Log.e("RawMessage", e.getRawMessage());
        }
        return null;
    }

    /**
     * Returns at once and finishes on an SDK callback thread. Only success reaches the page, as
     * jsMethod(key). Failures are only logged, so the page gets no call on error.
     */
    public void asyncPut(String key, String filePath, String jsMethod) {


        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, key, filePath);
        LogUtil.i("ossmanager上传");

        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });

        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                // Relies on the context stored by init, because the callback reaches the web view
                // through it.
                context.webViewManager.getCurWebViewInfo().callJs(jsMethod, key);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /**
     * Returns before the download finishes; the file exists only after the success callback has
     * written it. Failures produce no callback or log.
     */
    public void get(String key, String filePath) {


        // 构造下载文件请求
        GetObjectRequest get = new GetObjectRequest(bucketName, key);

// 异步执行下载
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // 请求成功，按内容长度读取文件输入流
                long contentLength = result.getContentLength();

                int _count = 0;
                byte[] buf = new byte[(int) contentLength];
                // A single read may return fewer bytes than requested, so each pass asks for the
                // remaining length and advances _count until the buffer is full; a stream that
                // ends early or fails stops the loop, and then no file is written.
                while (_count < contentLength) {
                    try {
                        int read = result.getObjectContent().read(buf, _count, (int) contentLength - _count);
                        if (read == -1) {
                            break;
                        }
                        _count += read;
                    } catch (Exception e) {
                        OSSLog.logInfo(e.toString());
                        break;
                    }
                }
                try {
                    result.getObjectContent().close();
                } catch (Exception e) {
                    OSSLog.logInfo(e.toString());
                }
                if (_count < contentLength) {
                    return;
                }

                // 写入本地文件

                FileOutputStream out = null;
                try {
                    // Creates or overwrites the file at filePath. Failures are only logged.
                    out = new FileOutputStream(filePath);
                    out.write(buf);
                    out.close();
                } catch (Exception e) {
                    OSSLog.logInfo(e.toString());
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception ignored) {
                    }
                }

            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
            }
        });
    }
}
