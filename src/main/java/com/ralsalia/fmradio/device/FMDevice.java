package com.ralsalia.fmradio.device;

/**
 * One FM chip family. FMDeviceImpl.createFMDevice builds the implementation for the platform
 * that FMAdapterApp detected; frequencies are in kHz.
 */
public interface FMDevice {

    public boolean powerOn();
    public boolean powerOff();
    public boolean isPowerOn();
    public boolean setFrequency(int frequencyKHz);
    public int getFrequency();
    public boolean enableSpeaker();
    public boolean disableSpeaker();
    public boolean isSpeakerEnabled();
    public boolean seekUp();
    public boolean seekDown();
    public boolean seekAll();
    public boolean abortSeek();
    public boolean mute();
    public boolean unmute();
    public boolean isMuted();
    public boolean setNFL(int NFL);
    public int getNFL();
    public boolean enableRDS();
    public boolean disableRDS();
    public boolean isRDSEnabled();
    public String getRdsPS();
    public int[] getRdsAF();
    public String getRdsRT();
    public boolean isA2dpAvailable();
    public void handleA2dpConnection(boolean connection);
    public void closeDevice();
    public boolean isBluetoothHeadsetInUse();

    /** MTK RDS polling, used by FMService's RDS thread. */
    public boolean isRDSsupport();
    public int rdsset(boolean yes);
    public short readrds();
    public int activeAF();
    public String getMtkRdsPS();
    public String getMtkRdsRT();

    /** Reports the result of the last seek or scan on chips whose calls block. */
    public void onSeekComplete();
    public void onSearchListComplete();
}
