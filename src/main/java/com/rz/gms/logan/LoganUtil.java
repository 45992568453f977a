/*
 * Writes statistics log lines to a file and uploads them, as a singleton built on FileLog. init
 * fills in a default directory and file name, creates the statisticsLog pipeline and starts a
 * self-repeating upload. writeLog, sendCollect, the periodic upload and release are all queued as
 * events on that pipeline, so init must run first. Each upload flushes, copies the live file to a
 * numbered .copy file, sends every non-empty .copy file in the directory, and then empties the
 * live file.
 */
package com.rz.gms.logan;

import android.content.Context;

import com.rz.gms.logan.sdk.DBLogConfig;
import com.rz.gms.logan.sdk.FileLog;
import com.rz.gms.logan.sdk.InvokingPipeline;
import com.rz.gms.logan.sdk.UploadLog;
import com.rz.gms.GMSSysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoganUtil extends FileLog {
    private Context context;
    private DBLogConfig config;
    private InvokingPipeline writeSendLogPipeline;
    private String log_path;

    private int index;

    private static final String FileSuffix = "_" + "GMSStatisticsLog";

    private JSONObject mObject = new JSONObject();
    private String deviceId;

    /**
     * 单例模式
     * */
    private static class SingleStatisticsLogHolder {
        private static LoganUtil INSTANCE = new LoganUtil();
    }
    private LoganUtil() {
    }
    public static LoganUtil getInstance() {
        return SingleStatisticsLogHolder.INSTANCE;
    }

    /**
     * context is set first because getLogDir needs it. The default fileName is the current date as
     * yyyy_MM_dd, and it is used only when the config leaves fileName empty.
     */
    public void init(Context context, DBLogConfig cfg) {
        this.context = context;
        deviceId = GMSSysUtils.INSTANCE.getUniqueId(context);
        config = cfg;
        if (config.filePath == null || "".equals(config.filePath)) {
            config.filePath = getLogDir();
        }
        if (cfg.fileName == null || "".equals(cfg.fileName)) {
            cfg.fileName = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());
        }
        writeSendLogPipeline = new InvokingPipeline("statisticsLog");
        init(cfg);
    }

    /**
     * Queued behind pending events, this does a last upload, resets prt and index, stops the
     * pipeline and clears context. After that, writeLog returns at once.
     */
    public void release() {
        writeSendLogPipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                uploadFile();
                prt = 0;
                writeSendLogPipeline.quit();
                index = 0;
                context = null;
            }
        });
    }

    public void updateLogNow() {
        sendCollect(500);
    }

    void init(DBLogConfig cfg) {
        if (cfg == null) {
            throw new NullPointerException("config can not be null");
        }
        File file = new File(cfg.filePath);
        if (!file.exists()) {
            file.mkdir();
        }
        // Example: filePath /d and fileName f give the buffer path /d_GMSStatisticsLog/.logCache,
        // which sits beside the log directory, and the log file /d/f_GMSStatisticsLog.txt.
        String buffer_path = cfg.filePath + FileSuffix + File.separator + ".logCache";
        log_path = cfg.filePath + File.separator + cfg.fileName + FileSuffix + ".txt";
        nativeInit(buffer_path,cfg.bufferSize, log_path,false);
        // Starts periodic uploads: each time collectAction runs, it queues itself again with
        // uploadInterval.
        autoCollect(cfg.uploadInterval);

    }

    public String getLogDir() {
        File file = context.getExternalFilesDir("logan");
        if (file == null) {
            file = new File(context.getFilesDir(), "logan");
        }
        if (!file.exists()) {
            file.mkdir();
        }
        return file.getAbsolutePath();
    }

    public void writeLog(final String content) {
        // Writes are dropped before init and after release.
        if(context == null){
            return;
        }
        writeSendLogPipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                try {
                    if (deviceId == null) {
                        deviceId = GMSSysUtils.INSTANCE.getUniqueId(context);
                    }
                    // Each entry is one JSON line holding type 1, the device id, the time, the os,
                    // an encrypt flag of false and the content.
                    mObject = new JSONObject();
                    mObject.put("logType", 1);
                    mObject.put("deviceId", deviceId);
                    mObject.put("timestamp", System.currentTimeMillis());
                    mObject.put("os", "android");
                    mObject.put("encrypt", false);
                    mObject.put("content", content);
                    printFile(mObject.toString() + "\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void sendCollect(int time) {
        writeSendLogPipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                uploadFile();
            }
        }, time);
    }

    public void autoCollect(int time) {
        writeSendLogPipeline.queueEvent(collectAction,time);
    }

    InvokingPipeline.Action collectAction = new InvokingPipeline.Action() {
        @Override
        public void run() {
            uploadFile();
            autoCollect(config.uploadInterval);
        }
    };

    public void uploadFile() {
        try {
            flushAsyncNative();
            if (log_path == null) {
                return;
            }
            File file = new File(log_path);
            // Nothing is sent when the live file is missing or empty, since File.length gives 0
            // for a missing file.
            if (file.length() <= 0) {
                return;
            }
            // Example: with index 0 the copy is /d/f_GMSStatisticsLog.txt0_GMSStatisticsLog.copy.
            String copy = log_path + (index) + FileSuffix + ".copy";
            index++;
            File copyFile = new File(copy);
            if (!copyFile.exists()) {
                copyFile.createNewFile();
            }
            copyFileByChannel(file, copyFile);
            File fileDire = file.getParentFile();
            if (fileDire.isDirectory()) {
                File[] files = fileDire.listFiles();
                // Sends every non-empty file whose name contains .copy, including copies from
                // earlier passes; this method does not delete them.
                for (File file1 : files) {
                    if (file1.getName().contains(".copy") && file1.length() > 0) {
                        UploadLog.updateLocalLogFile(config.logServerUrl + "/gms/v1/collect-logan", file1);
                    }
                }
            }
            // The live file is emptied only after the copy and the sends; an earlier exception
            // skips this, so the content stays for the next pass.
            clearInfoForFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    static void copyFileByChannel(File src, File dest) throws IOException {
        try (
                FileChannel source = new FileInputStream(src).getChannel();
                FileChannel target = new FileOutputStream(dest).getChannel();
        ) {
            // transferTo may move fewer bytes than asked, so the loop advances the position until
            // the full size is copied. An empty source copies nothing, but opening the target
            // still truncates it.
            for (long count = source.size(); count > 0; ) {
                long transfered = source.transferTo(source.position(), count, target);
                source.position(source.position() + transfered);
                count -= transfered;
            }
        }
    }

    static void clearInfoForFile(File file) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening a FileWriter without append truncates the file to zero length, and the empty
            // write adds nothing.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write("");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
