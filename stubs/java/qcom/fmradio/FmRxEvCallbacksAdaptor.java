/*
 * Stand-in for the Qualcomm FM framework's event callbacks (qcom.fmradio.FmRxEvCallbacksAdaptor):
 * every event FmReceiver raises, each doing nothing until overridden.
 */
package qcom.fmradio;

public class FmRxEvCallbacksAdaptor {
    public void FmRxEvEnableReceiver() {
    }

    public void FmRxEvDisableReceiver() {
    }

    public void FmRxEvRadioReset() {
    }

    public void FmRxEvRadioTuneStatus(int freq) {
    }

    public void FmRxEvStereoStatus(boolean stereo) {
    }

    public void FmRxEvRdsLockStatus(boolean bRDSAvail) {
    }

    public void FmRxEvServiceAvailable(boolean bAvailable) {
    }

    public void FmRxEvSearchInProgress() {
    }

    public void FmRxEvSearchCancelled() {
    }

    public void FmRxEvSearchComplete(int freq) {
    }

    public void FmRxEvSearchListComplete() {
    }

    public void FmRxEvRdsGroupData() {
    }

    public void FmRxEvRdsPsInfo() {
    }

    public void FmRxEvRdsRtInfo() {
    }

    public void FmRxEvRdsAfInfo() {
    }
}
