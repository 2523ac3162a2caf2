/*
 * Callback for numbered IO entries, to edit an entry's name or set its on or off state.
 */
package com.jalviria.vacroncam3.tool.device;

public interface T06b_IO_Callback {

    public void showEditIOName(int i);
    public void setIO_State(int i, boolean _state);
}
