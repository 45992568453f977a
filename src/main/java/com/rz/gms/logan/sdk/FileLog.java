/*
 * Calls start with nativeInit, which sets the files and the size and raises prt. Each printFile
 * then appends UTF-8 bytes to the buffer, and each flush appends the whole buffer to the log and
 * empties it.
 */
package com.rz.gms.logan.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A log file fed through a buffer file: lines gather in the buffer and move to the log file when
 * the buffer is full or flushed. Plain text, no encryption.
 */
public class FileLog {
    /**
     * Non-zero while the log is open; writes and flushes do nothing at 0.
     */
    protected long prt;
    private File bufferFile;
    private File logFile;
    private int bufferSize;

    protected void nativeInit(String bufferPath, int bufferSize, String logPath, boolean encrypt) {
        bufferFile = new File(bufferPath);
        bufferFile.getParentFile().mkdirs();
        logFile = new File(logPath);
        this.bufferSize = bufferSize;
        prt = 1;
        // Lines that an earlier run left in the buffer go to the log first.
        flushAsyncNative();
    }

    protected void printFile(String line) {
        if (prt == 0) {
            return;
        }
        append(bufferFile, line.getBytes(StandardCharsets.UTF_8));
        // Checked after the append, so the buffer can pass bufferSize by one line. With a size of
        // 16384, a buffer at 16380 bytes plus a 10-byte line reaches 16390 and is then flushed.
        if (bufferFile.length() >= bufferSize) {
            flushAsyncNative();
        }
    }

    public void flushAsyncNative() {
        if (prt == 0 || bufferFile.length() == 0) {
            return;
        }
        try {
            append(logFile, Files.readAllBytes(bufferFile.toPath()));
            // Opening without append truncates the buffer to zero bytes.
            new FileOutputStream(bufferFile).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void append(File file, byte[] bytes) {
        // Opened in append mode and closed after each write, so each call's bytes land at the end
        // of the file.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
