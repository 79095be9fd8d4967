package com.ralsalia.fmradio.ui;

import android.widget.ImageButton;
import android.widget.SeekBar;

/**
 * Receives the button and seek bar events forwarded from the radio view, and drives the frequency
 * and favorite display.
 */
public interface IRadioViewRxTouchEventHandler {

    /**
     * handle the method when click the skip(+,-) and power button
     * @param aButtonID  the ID of the button that be click
     * @param aSender    the ImageButton that be click
     */
    public void handleClickButtonEvent(int aButtonID,ImageButton aSender);
    /**
     * handle the method when long click the skip(+,-)button
     * @param aButtonID  the ID of the button that be click
     * @param aSender    the ImageButton that be click
     */
    public void handleLongClickButtonEvent(int aButtonID,ImageButton aSender);
    /**
     * handle the  method when Touch Stopped  event happened
     * @param seekBar :the seekBar that be drop
     */
    public void handleOnStopTrackingTouch(SeekBar seekBar);
    /**
     * handle the the  method when Progress Changed Event happened
     * @param seekBar
     * @param progress
     * @param fromUser
     */
    public void handlerOnProgressChangedEvent(SeekBar seekBar,int progress, boolean fromUser);
    /**
     * change the favorite ImageButton image
     * @param aBtn : the favorite ImageButton
     * @param aFre : the current frequency
     */
    public void replaceFavorite(ImageButton aBtn, int aFre) ;
    /**
     * update the views frequency
     * @param aFrequency : the frequency be set
     */
    public void setFrequencyNow(int aFrequency);

    /**
     * Returns whether the radio is currently on.
     */
    public boolean getRadioStatus();

    public boolean get_enable_btn_onTouch();
}
