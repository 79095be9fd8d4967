/*
 * Stand-in for the Qualcomm FM framework's RDS data (qcom.fmradio.FmRxRdsData): the programme
 * name and radio text of the tuned station.
 */
package qcom.fmradio;

public class FmRxRdsData {
    private final String mPrgmServices;
    private final String mRadioText;

    FmRxRdsData(String prgmServices, String radioText) {
        mPrgmServices = prgmServices;
        mRadioText = radioText;
    }

    public String getPrgmServices() {
        return mPrgmServices;
    }

    public String getRadioText() {
        return mRadioText;
    }
}
