/*
 * Dumps encoded video to a file. init opens a new file, write appends the bytes of each encoder
 * output buffer in the order they come, and save closes the file. The stream is the only state:
 * while it is null (init not called, init failed, or save already ran), write and save do nothing.
 */
package com.teltetix.util;

import android.media.MediaCodec;
import android.os.Environment;

import com.teltetix.aoa.util.DateTimeUtil;
import com.teltetix.screen.ScreenCapture;
import com.teltetix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Writes the encoder's H.264 output to "&lt;time&gt;_&lt;width&gt;_&lt;height&gt;.h264" under
 * testscreencapture on external storage.
 */
public class DumpH264Screen {
    private static final String TAG = "DumpH264Screen";
    private FileOutputStream out;

    /**
     * The name joins the time and the size, so a 720x1280 session ends in "_720_1280.h264". If the
     * folder cannot be made, opening the file fails, the failure is logged and no stream is
     * opened.
     */
    public void init(int width, int height) {
        File dir = new File(Environment.getExternalStorageDirectory(), "testscreencapture");
        dir.mkdirs();
        try {
            out = new FileOutputStream(new File(dir, DateTimeUtil.getISO8601DateTime(new Date()) + "_" + width + "_" + height + ".h264"));
        } catch (IOException e) {
            Log.e(TAG, "init", e);
        }
    }

    public void write(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        if (out == null) {
            return;
        }
        try {
            out.write(ScreenCapture.copyOutputBuffer(codec, index, info));
        } catch (IOException e) {
            Log.e(TAG, "write", e);
        }
    }

    public void save() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "save", e);
        }
        // Cleared even after a failed close, so later writes and saves do nothing.
        out = null;
    }
}
