package com.ralsalia.fmradio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's audio input, as a device's behaves: the minimum buffer is a quarter second in whole
 * frames (Robolectric's leaves the channel count out for 16-bit audio, and AudioRecord then
 * refuses its own minimum for stereo), and a read delivers silence at the stream's rate, since
 * the host has no tuner audio.
 */
@Implements(AudioRecord.class)
public class AudioRecordHostShadow {

    @RealObject
    private AudioRecord record;

    private static int bytesPerSample(int audioFormat) {
        return audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1
                : audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount,
            int audioFormat) {
        return bytesPerSample(audioFormat) * channelCount * (sampleRateInHz / 4);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes,
            int sizeInBytes, boolean isReadBlocking) {
        long bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount()
                * bytesPerSample(record.getAudioFormat());
        try {
            Thread.sleep(sizeInBytes * 1000L / bytesPerSecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        return sizeInBytes;
    }
}
