/*
 * Declares the callback contract between the FM radio service and its listeners. onCallBack
 * receives a Bundle, and the constants name its keys, the LISTEN_ event codes and the MSGID_
 * message ids. Interface fields are implicitly public, static and final, so each constant is a
 * compile-time constant that implementers and callers use directly.
 */
package com.ralsalia.fmradio.service;

import android.os.Bundle;

public interface FMRadioListener {
    static final String CALLBACK_FLAG = "callback_flag";

    static final String KEY_RDS_STATION = "key_rds_station";

    static final String KEY_CURRENT_STATION = "key_current_station";

    static final String KEY_IS_TUNE = "key_is_tune";

    static final String KEY_IS_SEEK = "key_is_seek";

    static final String KEY_IS_SCAN = "key_is_scan";

    static final String KEY_IS_SWITCH_ANNTENNA = "key_is_switch_anntenna";

    static final String KEY_IS_RECORDING_MODE = "key_is_recording_mode";

    static final String KEY_IS_POWER_UP = "key_is_power_up";

    static final String KEY_IS_POWER_DOWN = "key_is_power_down";

    static final String KEY_AUDIOFOCUS_CHANGED = "key_audiofocus_changed";

    static final String KEY_PS_INFO = "key_ps_info";

    static final String KEY_TUNE_TO_STATION = "key_tune_to_station";

    static final String KEY_SEEK_TO_STATION = "key_seek_to_station";

    static final String KEY_STATION_NUM = "key_station_num";

    static final String KEY_STATION_NAME = "key_station_name";

    static final String KEY_RT_INFO = "key_rt_info";

    static final String KEY_RECORDING_STATE = "key_is_recording_state";

    static final String KEY_RECORDING_ERROR_TYPE = "key_recording_error_type";

    /**
     * Event codes are written in hexadecimal, are all distinct, and are far above every MSGID_
     * value.
     */
    static final int LISTEN_RDSSTATION_CHANGED = 0x100010;

    static final int LISTEN_PS_CHANGED = 0x100011;

    static final int LISTEN_RT_CHANGED = 0x100100;

    static final int LISTEN_RECORDSTATE_CHANGED = 0x100101;

    static final int LISTEN_RECORDERROR = 0x100110;

    static final int LISTEN_RECORDMODE_CHANGED = 0x100111;

    /**
     * Message ids are unique but not contiguous. The numbers 8, 17, 27 to 29, 31 and 32 are
     * unused, and 100 and 101 sit apart from the rest. A new id must be checked against every
     * value here, including NOT_AUDIO_FOCUS.
     */
    static final int MSGID_REFRESH = 101;

    static final int MSGID_SHOW_TOAST = 100;

    static final int MSGID_UPDATE_RDS = 1;

    static final int MSGID_UPDATE_CURRENT_STATION = 2;

    static final int MSGID_ANTENNA_UNAVAILABE = 3;

    static final int MSGID_SWITCH_ANNTENNA = 4;

    /**
     * A bundle key, not a message id, although it is declared among them.
     */
    static final String SWITCH_ANNTENNA_VALUE = "switch_anntenna_value";

    static final int MSGID_SET_RDS_FINISHED = 5;

    static final int MSGID_SET_CHANNEL_FINISHED = 6;

    static final int MSGID_SET_MUTE_FINISHED = 7;

    static final int MSGID_POWERUP_FINISHED = 9;

    static final int MSGID_POWERDOWN_FINISHED = 10;

    static final int MSGID_FM_EXIT = 11;

    static final int MSGID_SCAN_CANCELED = 12;

    static final int MSGID_SCAN_FINISHED = 13;

    static final int MSGID_AUDIOFOCUS_FAILED = 14;

    static final int MSGID_TUNE_FINISHED = 15;

    static final int MSGID_SEEK_FINISHED = 16;

    static final int MSGID_ACTIVE_AF_FINISHED = 18;

    static final int MSGID_RECORD_STATE_CHANGED = 19;

    static final int MSGID_RECORD_ERROR = 20;

    static final int MSGID_RECORD_MODE_CHANED = 21;

    static final int MSGID_STARTRECORDING_FINISHED = 22;

    static final int MSGID_STOPRECORDING_FINISHED = 23;

    static final int MSGID_STARTPLAYBACK_FINISHED = 24;

    static final int MSGID_STOPPLAYBACK_FINISHED = 25;

    static final int MSGID_SAVERECORDING_FINISHED = 26;

    static final int MSGID_AUDIOFOCUS_CHANGED = 30;

    static final int NOT_AUDIO_FOCUS = 33;

    /**
     * The only abstract method, so the interface has a single abstract method and a lambda can
     * implement it where the language level allows.
     */
    void onCallBack(Bundle bundle);
}
