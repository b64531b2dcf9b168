/*
 * Walks every regular codec, skipping decoders, and returns true as soon as one AVC encoder's
 * video capabilities accept the exact width and height; it returns false when none does.
 */
package com.teltetix.aoa.helper;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * What the device's H.264 (AVC) encoders can take.
 */
public class MediaCodecHelper {
    public static boolean isH264SizeSupported(int width, int height) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(type).getVideoCapabilities();
                    // Video capabilities can be null for a type, so they are checked first. Only
                    // the size is tested, not frame rate or bitrate.
                    if (video != null && video.isSizeSupported(width, height)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isH264Support1080p() {
        // Landscape 1920 by 1080 only; portrait 1080 by 1920 would be a separate check.
        return isH264SizeSupported(1920, 1080);
    }
}
