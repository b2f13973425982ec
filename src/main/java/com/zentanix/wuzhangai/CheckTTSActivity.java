/*
 * Starts the text-to-speech engine and, once it reports success, opens LogoActivity and finishes
 * itself so it does not stay on the back stack. Before that it stores a fixed "version" value in
 * the "cfg_online" preferences. The screen stays immersive through onCreate, onResume and whenever
 * window focus returns.
 */
package com.zentanix.wuzhangai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zentanix.wuzhangai.common.Constants;
import com.zentanix.wuzhangai.utils.FullScreenUtil;
import com.zentanix.wuzhangai.utils.LogUtil;

import java.util.Locale;

public class CheckTTSActivity extends AppCompatActivity {
    public TextToSpeech textToSpeech;

    public Button button;

    public TextView textView;

    SharedPreferences preferences;

    SharedPreferences.Editor editor;

    protected Handler handler = new Handler();

    boolean isLoadedConfig = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checktts);
        // 进入沉浸模式：不显示系统栏。
        FullScreenUtil.enableImmersive(this);

        // commit writes synchronously, so the value is stored before the engine starts.
        preferences = this.getSharedPreferences(Constants.CFG_ONLINE, MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("version","0.1.0");
        editor.commit();
        LogUtil.i("oncreate");
        button = findViewById(R.id.button);

        // The listener decides whether the app moves on; nothing else in this activity starts the
        // next screen.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Whether or not Chinese (China) is reported as available, both branches open
                    // LogoActivity and finish, so the language result only affects what the engine
                    // can speak, not the flow.
                    int result = textToSpeech.setLanguage(Locale.CHINA);
                    if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE && result != TextToSpeech.LANG_AVAILABLE) {
                        LogUtil.i("tts检测完毕");
                        Intent intent = new Intent(CheckTTSActivity.this, LogoActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        LogUtil.i("tts检测完毕");
                        Intent intent = new Intent(CheckTTSActivity.this, LogoActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // On a failed init the status code is shown and the activity stays open with
                    // no retry, so the user remains on this screen.
                    Toast.makeText(CheckTTSActivity.this, "TTS加载失败 " + status, Toast.LENGTH_LONG).show();
                    LogUtil.e("TextToSpeech onInit");
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // 返回本页时再次沉浸，防止系统栏重新显示。
        FullScreenUtil.enableImmersive(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        textToSpeech.shutdown();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs or system overlays, when the bars may reappear, so they
        // are hidden again only on gaining focus.
        if (hasFocus) {
            FullScreenUtil.reHideSystemBars(this);
        }
    }

    private static void showAlert(Context context, String message) {
        showAlert(context, message, null);
    }

    private static void showAlert(Context context, String message, DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("确定", null)
                .setOnDismissListener(listener).show();
    }
}
