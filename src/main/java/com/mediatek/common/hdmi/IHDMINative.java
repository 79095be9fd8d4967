/*
 * Declares HDMI control operations: boolean-returning switches for the link, video, audio, CEC,
 * HDCP, power and portrait mode, setters for audio and video configuration, the HDCP key, CEC
 * addresses, CEC commands and deep color, and getters that return CEC and EDID data as char or int
 * arrays.
 */
package com.mediatek.common.hdmi;

public abstract interface IHDMINative {
  public abstract boolean enableHDMI(boolean enable);

  public abstract boolean enableHDMIIPO(boolean enable);

  public abstract boolean enableVideo(boolean enable);

  public abstract boolean enableAudio(boolean enable);

  public abstract boolean enableCEC(boolean enable);

  public abstract boolean enableHDCP(boolean enable);

  public abstract boolean setAudioConfig(int config);

  public abstract boolean setVideoConfig(int config);

  public abstract boolean setHDCPKey(byte[] key);

  public abstract boolean setCECAddr(char addressCount, char[] logicalAddresses, char physicalAddress, char service);

  public abstract char[] getCECAddr();

  /**
   * The operand count is passed as its own argument next to the operands array.
   */
  public abstract boolean setCECCmd(char initiator, char destination, char opCode, char[] operands, int operandSize, char enqueue);

  public abstract int[] getCECCmd();

  public abstract int[] getEDID();

  public abstract boolean hdmiPowerEnable(boolean enable);

  public abstract boolean ishdmiForceAwake();

  public abstract boolean setDeepColor(int colorSpace, int deepColor);

  public abstract boolean hdmiPortraitEnable(boolean enable);
}
