/*
 * Callback for door control that shows toast messages and reads and sets separate stop flags for
 * up and down.
 */
package com.jalviria.vacroncam3.tool.device;

public interface T06_Door_Callback {
    public void showToast(String msg);
    public boolean getIsStopDoor_UP();
    public boolean getIsStopDoor_DN();
    public void setIsStopDoor_UP(boolean isStopDoor_UP);
    public void setIsStopDoor_DN(boolean isStopDoor_DN);
}
