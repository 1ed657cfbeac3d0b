package com.evdeno.tjdmain.data;

import com.evdeno.tjdmain.icentre.ConnectInfo;

/**
 * A saved device: its DeviceInfo (null when none was saved) and name.
 */
public class DevListInfoDO {
    /**
     * Empty rather than null when no row matched.
     */
    public String devName = "";
    public ConnectInfo.DeviceInfo parsed;
}
