/*
 * Stand-in for the Qualcomm FM JNI library, libqcomfm_jni.so. QcomFMDeviceImpl loads it when its
 * class loads; the stand-in chip (stubs/java/qcom/fmradio) needs no native code, so it is empty.
 */
const char qcomfm_jni_stand_in[] = "qcomfm_jni stand-in";
