/*
 * Integer codes for the kinds of camera and recorder the app distinguishes, plus the default port
 * string used for P2P devices.
 */
package com.jalviria.vacroncam3.tool;

public class DeviceType
{
	public static final int IPCamType = 1;   
	public static final int DX_DVRType = 3;
	public static final int PC200Type = 4;
	public static final int WinNVRType = 5;
	public static final int DK_DVRType = 6;
	public static final int NVRType = 2;
	public static final int FleetType = 7;
	public static final int GMSType = 8;
	public static final int WIFI_CARType = 9;
	public static final int P2P_CARType = 10;
	
	public static final String P2P_DF_PORT = "80";
}
