package com.jalviria.vacroncam3.tool.device;

/**
 * Basic account and device fields (name, type, id, address, port, login, channel), implemented by
 * DeviceManagement.
 */
public interface DeviceAccount_I {

    public String getName();

    public void setName(String name);

    public String getType();

    public void setType(String type);

    public String getId();

    public void setId(String id);

    public String getIp();

    public void setIp(String ip);

    public String getPort();

    public void setPort(String port);

    public String getAcc();

    public void setAcc(String acc);

    public String getPwd();

    public void setPwd(String pwd);

    public String getCh();

    public void setCh(String ch);


}
