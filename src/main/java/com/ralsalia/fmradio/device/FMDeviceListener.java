/*
 * Callbacks that createFMDevice hands to the platform device, through which tuning, seek results,
 * RDS data and A2DP connection changes are reported back to its owner.
 */
package com.ralsalia.fmradio.device;

public interface FMDeviceListener {

    public void onTuneStatusChanged(int frequency);
    public void onSeekComplete(int frequency);
    public void onSeekAllComplete(int[] frequencies);
    public void onSeekAbort();
    public void onRdsPS(String ps);
    public void onRdsAF(int[] frequencies);
    public void onRdsRT(String radioText);
    /** Notify when A2DP is connected or disconnected. */
    public void onA2dpConnectent(boolean isConnected);

}
