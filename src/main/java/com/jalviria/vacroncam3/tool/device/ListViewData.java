/*
 * Pairs one DeviceManagement with the data that one row of the device list needs: its group name
 * and group data, its list position, a map Bundle, and the DeviceListView and row View that show
 * it. The row object is built with the device and map Bundle; everything else is filled through
 * setters, which hold values and do not compute anything.
 */
package com.jalviria.vacroncam3.tool.device;

import android.os.Bundle;
import android.view.View;

import com.jalviria.vacroncam3.ui.home.DeviceListView;

public class ListViewData {

    /**
     * false until setIsCreateMap(true) is called.
     */
    boolean isCreateMap = false;       // 是否繪製MAP


    String group_name = "";
    String group_List_data = "";
    /**
     * -1 until setPOS is called.
     */
    int pos = -1;
    Bundle mapBundle;
    DeviceManagement deviceManagement;
    private DeviceListView deviceListView;
    View convertView;
    /**
     * Group fields, position, views and the map flag keep their defaults until set.
     */
    public ListViewData(DeviceManagement deviceManagement, Bundle mapBundle) {
        this.deviceManagement = deviceManagement;
        this.mapBundle = mapBundle;
    }
    public void setPOS(int pos){
        this.pos = pos;
    }
    public int getPOS(){
        return this.pos;
    }
    public void setGroup_Name(String group_name){
        this.group_name = group_name;
    }
    public String getGroup_Name(){
        return this.group_name;
    }
    public void setGroup_List_data(String group_List_data){
        this.group_List_data = group_List_data;
    }
    public String getGroup_List_data(){
        return this.group_List_data;
    }
    public Bundle getMapBundle(){
        return this.mapBundle;
    }
    public void setMapBundle(Bundle mapBundle){
        this.mapBundle = mapBundle;
    }

    public DeviceManagement getDeviceManagement(){
        return this.deviceManagement;
    }
    public void setDeviceManagement(DeviceManagement deviceManagement){
        this.deviceManagement = deviceManagement;
    }
    public void setDeviceListView(DeviceListView deviceListView){
        this.deviceListView = deviceListView;
    }
    public DeviceListView getDeviceListView(){
        return deviceListView;
    }
    public void setConvertView(View convertView){
        this.convertView = convertView;
    }
    public View getConvertView(){
        return this.convertView;
    }
    public boolean getIsCreateMap(){
        return isCreateMap;
    }
    public void setIsCreateMap(boolean isCreate){
        this.isCreateMap = isCreate;
    }

}
