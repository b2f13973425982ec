/*
 * Records microphone audio to timestamped M4A files in a voice folder under the app cache, and
 * serves those files back as Base64 or deletes them. init creates the folder and removes files
 * older than a day. startVoice and stopVoice bracket one recording at a time: both hold lock, and
 * a non-null mMediaRecorder means a recording is running. The stop variants return the path,
 * return JSON metadata, or delete the file. Run on a thread, run counts down timer and then stops
 * the recording. File reads and deletes accept only paths inside the voice folder.
 */
package com.zentanix.wuzhangai.phone.sound;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Base64;

import com.zentanix.wuzhangai.utils.FileUtil;
import com.zentanix.wuzhangai.utils.JsonUtil;
import com.zentanix.wuzhangai.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Recorder implements Runnable {
    /**
     * Serialises startVoice and stopVoice, so a start and a stop from different threads cannot
     * interleave while they change mMediaRecorder, filePath and startTimeMs.
     */
    Lock lock = new ReentrantLock();

    Context context;

    MediaRecorder mMediaRecorder = null;
    String audioSaveDir = null;
    String filePath;

    static final long DEFAULT_MAX_MS = 5000;  // 默认录音时长上限
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. At init, files last modified longer ago than
     * this are deleted.
     */
    static final long VOICE_KEEP_MS = 24 * 60 * 60 * 1000L;
    /**
     * Milliseconds left for run's countdown. Each successful start sets it to the effective maxMs.
     */
    long timer = 0;
    /**
     * Zero means no recording is running; stopVoice then reports a duration of 0.
     */
    long startTimeMs = 0;   // 开始录音时间（用于计算真实录音时长）

    /**
     * 录音完成的结果（含真实录音时长、文件大小）
     */
    static class VoiceInfo {
        /**
         * Built only after a stop finds the file present with a positive size.
         */
        final String path;
        final long durationMs;
        final long size;

        VoiceInfo(String path, long durationMs, long size) {
            this.path = path;
            this.durationMs = durationMs;
            this.size = size;
        }
    }


    /**
     * Must run before any file access: isVoicePath rejects every path while audioSaveDir is null.
     */
    public void init(Context context) {
        this.context = context;
        audioSaveDir = context.getCacheDir().getAbsolutePath() + File.separator + "voice";
        FileUtil.dirTest(audioSaveDir, true);
        cleanExpiredFiles(VOICE_KEEP_MS);
    }

    /**
     * Discards startVoice's result, so callers cannot tell whether recording began.
     */
    public void startRecord(long maxMs) {
        startVoice(maxMs);
    }

    /**
     * @param maxMs 最大录音时长（ms）；≤0 用默认 5000
     * @return 是否启动成功
     */
    public boolean startVoice(long maxMs) {
        lock.lock();
        try {
            // Only one recording at a time. A second start returns false and leaves the current
            // recording untouched.
            if (mMediaRecorder != null) {
                return false;
            }
            if (maxMs <= 0) {
                maxMs = DEFAULT_MAX_MS;
            }
            mMediaRecorder = new MediaRecorder();
            // For example, maxMs 0 becomes 5000, so MediaRecorder stops writing after 5 s and run
            // counts down five one-second steps.
            this.timer = maxMs;
            try {
                // 麦克风、M4A/AAC、单声道 16kHz、32kbps；最长 maxMs
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mMediaRecorder.setAudioSamplingRate(16000);
                mMediaRecorder.setAudioChannels(1);
                mMediaRecorder.setAudioEncodingBitRate(32000);
                mMediaRecorder.setMaxDuration((int) maxMs);
                mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        // Reaching the limit only logs. mMediaRecorder stays non-null, so a later
                        // stop still collects and measures the file.
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            // 录音到达上限时不主动回调 JS，等待 JS 停止
                            LogUtil.i("录音到达时长上限，等待 JS 停止并发送");
                        }
                    }
                });
                String fileName = "voice_" + System.currentTimeMillis() + ".m4a";
                filePath = audioSaveDir + File.separator + fileName;
                mMediaRecorder.setOutputFile(filePath);
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                // Set only after start() succeeds, so the measured duration does not include
                // configure and prepare time.
                startTimeMs = System.currentTimeMillis();
                return true;
            } catch (IllegalStateException exception) {
                LogUtil.i("startVoice failed: " + exception.getMessage());
            } catch (IOException exception) {
                LogUtil.i("startVoice failed: " + exception.getMessage());
            } catch (RuntimeException exception) {
                LogUtil.i("startVoice failed: " + exception.getMessage());
            }
            // Any failure to configure, prepare or start releases the recorder and sets it to
            // null, so the next start is not blocked.
            releaseQuietly();
            return false;
        } finally {
            lock.unlock();
        }
    }

    /** 停止录音，返回文件路径 */
    public String stopRecord() {
        // Null when nothing was recording or the file is missing or empty.
        VoiceInfo info = stopVoice();
        return info == null ? null : info.path;
    }

    /** 停止录音，返回 JSON：{"path","durationMs","size","mime"} */
    public String stopVoiceJson() {
        // For example, 3.2 s at 32 kbps gives about 32000 × 3.2 / 8 = 12,800 bytes of audio,
        // reported with durationMs 3200 and mime audio/mp4. Key order follows HashMap.
        VoiceInfo info = stopVoice();
        if (info == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("path", info.path);
        map.put("durationMs", info.durationMs);
        map.put("size", info.size);
        map.put("mime", "audio/mp4");
        return JsonUtil.map2Json(map);
    }

    /** 取消录音并删除已录成的文件 */
    public void cancelVoice() {
        VoiceInfo info = stopVoice();
        if (info != null) {
            deleteFile(info.path);
        } else if (filePath != null) {
            deleteFile(filePath);
        }
    }

    /**
     * 停止录音，计算录音时长（System.currentTimeMillis() - startTimeMs）和文件大小，
     * 并释放 MediaRecorder。未在录音或文件无效时返回 null。
     */
    private VoiceInfo stopVoice() {
        lock.lock();
        try {
            if (mMediaRecorder == null) {
                return null;
            }
            String path = filePath;
            // Read before stop() as wall-clock time; a start at 1000 and a stop at 4200 give 3200
            // ms.
            long durationMs = startTimeMs > 0 ? (System.currentTimeMillis() - startTimeMs) : 0;
            try {
                // MediaRecorder.stop throws when no valid audio was captured, for example on a
                // very early stop. The finally still releases the recorder, and the file checks
                // below decide the result.
                mMediaRecorder.stop();
            } catch (RuntimeException exception) {
                LogUtil.i("stopVoice: " + exception.getMessage());
            } finally {
                releaseQuietly();
            }
            if (path == null) {
                return null;
            }
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            long size = file.length();
            // A zero-length file counts as no recording.
            if (size <= 0) {
                return null;
            }
            // 已交出的录音不再被 cancelVoice 当作本次录音删除
            filePath = null;
            return new VoiceInfo(path, durationMs, size);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The fields are reset in finally even if reset or release throws, so the state always returns
     * to idle.
     */
    private void releaseQuietly() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }
        } catch (Exception ignored) {
        } finally {
            mMediaRecorder = null;
            startTimeMs = 0;
        }
    }

    /**
     * 读文件为 base64（NO_WRAP）供 JS 消费。仅允许 voice 缓存目录内的路径；
     * 非法/失败返回 null。
     */
    public String fileToBase64(String path) {
        if (!isVoicePath(path)) {
            LogUtil.i("fileToBase64 拒绝非录音目录路径: " + path);
            return null;
        }
        FileInputStream inputStream = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            inputStream = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            // NO_WRAP produces one line with no inserted newlines.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        } catch (Exception exception) {
            LogUtil.i("fileToBase64 failed: " + exception.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException ignored) {}
            }
            try { outputStream.close(); } catch (IOException ignored) {}
        }
    }

    /** 删录音文件（仅允许 voice 缓存目录内；文件不存在时返回 false） */
    public boolean deleteFile(String path) {
        if (!isVoicePath(path)) {
            return false;
        }
        try {
            File file = new File(path);
            // False when the file is already gone or the delete fails.
            return file.exists() && file.delete();
        } catch (Exception exception) {
            return false;
        }
    }

    public String getVoiceDir() {
        return audioSaveDir;
    }

    private boolean isVoicePath(String path) {
        if (path == null || audioSaveDir == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." and symbolic links, so a path like voice/../other
            // cannot pass the prefix test.
            String p = new File(path).getCanonicalPath();
            String root = new File(audioSaveDir).getCanonicalPath();
            // Appending the separator rejects the folder itself and siblings such as voice2 that
            // share the prefix.
            return p.startsWith(root + File.separator);
        } catch (Exception exception) {
            return false;
        }
    }

    private void cleanExpiredFiles(long maxAgeMs) {
        try {
            File dir = new File(audioSaveDir);
            File[] files = dir.listFiles();
            // listFiles returns null when the folder is missing or is not a directory.
            if (files == null) {
                return;
            }
            long now = System.currentTimeMillis();
            for (File file : files) {
                // Only regular files are deleted; sub-folders are kept.
                if (file.isFile() && now - file.lastModified() > maxAgeMs) {
                    file.delete();
                }
            }
        } catch (Exception exception) {
            LogUtil.i("cleanExpiredFiles failed: " + exception.getMessage());
        }
    }

    @Override
    public void run() {
        // Polls once per second: a timer of 5000 takes five sleeps before stopRecord. If the
        // recording is stopped elsewhere first, mMediaRecorder is null and the loop returns
        // without stopping again.
        while (timer > 0) {
            if (mMediaRecorder == null) {
                return;
            }
            timer -= 1000;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt does not end the countdown, because timer has already been
                // decremented for this step.
                e.printStackTrace();
            }
        }

        // The returned path is discarded. If the recording has already ended, stopRecord just
        // returns null.
        stopRecord();
    }
}
