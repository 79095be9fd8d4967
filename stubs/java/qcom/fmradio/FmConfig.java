/*
 * Stand-in for the Qualcomm FM framework's receiver configuration (qcom.fmradio.FmConfig): it
 * only carries the band settings that FmReceiver.enable is given.
 */
package qcom.fmradio;

public class FmConfig {
    int mRadioBand;
    int mEmphasis;
    int mChSpacing;
    int mRdsStd;
    int mBandLowerLimit;
    int mBandUpperLimit;

    public void setRadioBand(int band) {
        mRadioBand = band;
    }

    public void setEmphasis(int emphasis) {
        mEmphasis = emphasis;
    }

    public void setChSpacing(int spacing) {
        mChSpacing = spacing;
    }

    public void setRdsStd(int rdsStd) {
        mRdsStd = rdsStd;
    }

    public void setLowerLimit(int lowerLimit) {
        mBandLowerLimit = lowerLimit;
    }

    public void setUpperLimit(int upperLimit) {
        mBandUpperLimit = upperLimit;
    }
}
