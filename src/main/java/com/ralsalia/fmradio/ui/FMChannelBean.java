/*
 * Holds one saved station as the channel list loads it from the database: row id, favorite icon
 * resource (0 when not a favorite), name, and the stored frequency scaled by 1000.
 */
package com.ralsalia.fmradio.ui;

public class FMChannelBean {

    private int id;
    private int channel_image;
    /**
     * Thousandths of the stored value, for example 98.1 stored becomes about 98100 after the
     * channel list's cast to int.
     */
    private int frequency;
    private String channel_name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChannel_image() {
        return channel_image;
    }

    public void setChannel_image(int channel_image) {
        this.channel_image = channel_image;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

}
