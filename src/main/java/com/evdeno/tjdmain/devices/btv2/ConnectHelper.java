package com.evdeno.tjdmain.devices.btv2;

/**
 * The type of BTManager's public {@code helper} slot; nothing in the SDK sets or reads it, so it
 * has no members.
 */
public class ConnectHelper {
}
