package com.jalviria.vacroncam3.tool.device;

/**
 * Device function flags, "Y" or "N": voice, GPS, audio and push, implemented by DeviceManagement.
 */
public interface DeviceFunction_I {

    public String getIsVoice();

    public void setIsVoice(String isVoice);

    public String getIsGps();

    public void setIsGps(String isGps);

    public String getIsAudio();

    public void setIsAudio(String isAudio);

    public String getIsPush();

    public void setIsPush(String is_push);


}
