/*
 * Polls RSSI for device: sleeps loopRssiSec seconds (2000 ms by default), requests a reading, and
 * repeats until loopRssiMonitor is cleared, then clears loopRssiThread.
 */
package com.evdeno.tjdmain.devices.btv2;

/** Rssi信号循环读取任务, 每 loopRssiSec 秒读取一次. */
class RssiPollTask implements Runnable {
    BleGattDevice device;  // RSSI线程传入的device对象

    public void run() {
        while(device.loopRssiMonitor) {
            try {
                Thread.sleep(device.loopRssiSec * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            device.readRssi();
        }
        if(!device.loopRssiMonitor) {
            device.loopRssiThread = null;
        }
    }
}
