/*
 * Declares accessors for a device's live state: connection, online, map, sound, microphone and
 * video flags and the playing channel.
 */
package com.jalviria.vacroncam3.tool.device;

public interface Device_Status_I {
    public String getConn_status();
    public void setConn_status(String conn_status);

    public String getOnLine();
    public void setOnLine(String onLine);

    public String getIsOpenMap();
    public void setIsOpenMap(String isOpenMap);

    public String getIsOpenAudio();
    public void setIsOpenAudio(String isOpenAudio);

    public String getIsOpenVoice();
    public void setIsOpenVoice(String isOpenVoice);

    public String getIsPlayVideo();
    public void setIsPlayVideo(String isPlayVideo);

    public String getPlayCH();
    public void setPlayCH(String playCH);

}
