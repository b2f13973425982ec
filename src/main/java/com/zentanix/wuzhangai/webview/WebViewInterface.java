/*
 * A bridge object whose @JavascriptInterface methods are called by page scripts. Each method
 * forwards to MainActivity, its webViewManager, its recorder, the text-to-speech engine or the
 * private preferences file, and returns results as values JavaScript can read. The WebView calls
 * these on a background thread rather than the UI thread, so work that touches views goes through
 * runOnUiThread, here or in the manager. ttsSpeak needs webViewInfo to be set by whoever creates
 * the bridge.
 */
package com.zentanix.wuzhangai.webview;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.zentanix.wuzhangai.MainActivity;
import com.zentanix.wuzhangai.ali.OSSManager;
import com.zentanix.wuzhangai.common.Constants;
import com.zentanix.wuzhangai.utils.HttpUtil;
import com.zentanix.wuzhangai.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class WebViewInterface {
    public MainActivity activity;
    public TextToSpeech textToSpeech;
    public WebViewInfo webViewInfo;

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    public WebViewInterface(MainActivity activity){
        this.activity = activity;
        // Keeps the engine reference taken at construction, whereas ttsStop reads
        // activity.textToSpeech again on each call.
        this.textToSpeech = activity.textToSpeech;
        preferences = activity.getSharedPreferences(Constants.CFG_ONLINE, Context.MODE_PRIVATE);
        // A single editor is shared by all preferencePut calls.
        editor = preferences.edit();
    }
    @JavascriptInterface
    public void tost(String str) {
        Toast.makeText(activity, str,Toast.LENGTH_SHORT).show();
    }
    @JavascriptInterface
    public void openUrl(String url){
        activity.webViewManager.openUrl(url);
    }

    @JavascriptInterface
    public void close(){
        activity.webViewManager.closeCurWebView();
    }

    @JavascriptInterface
    public void hide(){
        activity.webViewManager.hideCurWebView();
    }

    @JavascriptInterface
    public int getWebViewIndex(){
        return activity.webViewManager.getIndex();
    }

    @JavascriptInterface
    public void alipay(String orderInfo){
        activity.alipay(orderInfo);
    }
    @JavascriptInterface
    public void weixinpay(String orderInfo){
        activity.weixinpay(orderInfo);
    }

    @JavascriptInterface
    public void checkUpdate(){
        activity.checkUpdate();
    }

    @JavascriptInterface
    public void initOssManager(String token,String bucketName,String signerServerAddr){
        // Only the first call creates and initialises the manager; later calls are ignored,
        // whatever their arguments.
        if(activity.ossManager == null) {
            activity.ossManager = new OSSManager();
            activity.ossManager.init(token, bucketName, signerServerAddr, activity);
        }
    }

    @JavascriptInterface
    public String joinChannel(String channelName, String id){
        // A non-numeric id such as "12a" throws NumberFormatException before joinChannel runs.
        int uId = Integer.parseInt(id);
        return activity.joinChannel(channelName,uId);
    }

    @JavascriptInterface
    public void leaveChannel(){
        activity.leaveChannel();
    }

    @JavascriptInterface
    public void setServerUrl(String serverUrl){
        activity.serverUrl = serverUrl;
    }

    @JavascriptInterface
    public String ossPut(String objectKey, String localPath){
        // Depends on initOssManager having created ossManager first.
        return activity.ossManager.put(objectKey,localPath);
    }

    @JavascriptInterface
    public Map<String,Object> test(){
        Map<String,Object> data = new HashMap<>();
        data.put("id",1);
        data.put("name","tom");
        return data;
    }

    @JavascriptInterface
    public void showDialog(String content){
        activity.showDialog(content);
    }

    @JavascriptInterface
    public void preferencePut(String key,String value){
        editor.putString(key,value);
        // commit writes synchronously, so the value is stored before the call returns to
        // JavaScript.
        editor.commit();
    }
    @JavascriptInterface
    public boolean checkRecordPermission(){
        return activity.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void requestRecordPermission(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO,1002);
            }
        });
    }

    @JavascriptInterface
    public boolean startVoiceRecord(int maxSecond){
        // Converts seconds to milliseconds with a long literal, so 60 becomes 60000L.
        return activity.recorder.startVoice(maxSecond * 1000L);
    }

    @JavascriptInterface
    public String stopVoiceRecord(){
        return activity.recorder.stopVoiceJson();
    }

    @JavascriptInterface
    public void cancelVoiceRecord(){
        activity.recorder.cancelVoice();
    }

    @JavascriptInterface
    public String readVoiceBase64(String fullPath){
        return activity.recorder.fileToBase64(fullPath);
    }

    @JavascriptInterface
    public boolean deleteVoiceFile(String fullPath){
        return activity.recorder.deleteFile(fullPath);
    }


    @JavascriptInterface
    public String preferenceGet(String key){
        // A key that was never stored gives null, which JavaScript sees as null.
        String value = preferences.getString(key,null);
        LogUtil.i("preferenceGet key="+key+" value="+value);
        return value;
    }
    @JavascriptInterface
    public void ttsSpeakBack(String content){
        // QUEUE_FLUSH drops any speech still queued, so each call cuts off the previous one;
        // unlike ttsSpeak, it speaks whether or not the page is shown.
        textToSpeech.speak(content, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    @JavascriptInterface
    public void ttsSpeak(String content){
        // Speaks only when isShow reports this page's URL as shown, so hidden pages stay silent.
        if(activity.webViewManager.isShow(webViewInfo.url)) {
            textToSpeech.speak(content, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    @JavascriptInterface
    public void ttsStop(){
        // Runs on the UI thread behind a null check and a catch, so a failure is only logged.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.textToSpeech != null) {
                        activity.textToSpeech.stop();
                    }
                } catch (Exception e) {
                    LogUtil.i("ttsStop failed: " + e.getMessage());
                }
            }
        });
    }

    @JavascriptInterface
    public boolean ttsIsSpeaking(){
        return textToSpeech.isSpeaking();
    }

    @JavascriptInterface
    public int ttsSetSpeechRate(float rate){
        // Logs the TextToSpeech status code, SUCCESS or ERROR, and then returns it to the caller.
        int ret = textToSpeech.setSpeechRate(rate);
        LogUtil.i("设置语速"+ret);
        return ret;
    }

    @JavascriptInterface
    public String httpGet(String url){
        return HttpUtil.get(url);
    }

    /** 开始录音 */
    @JavascriptInterface
    public void startRecord() {
        // Recording is capped at 60000 ms, which is one minute.
        activity.recorder.startRecord(60000L);
    }

    /** 停止录音 */
    @JavascriptInterface
    public String stopRecord() {
        return activity.recorder.stopRecord();
    }

}
