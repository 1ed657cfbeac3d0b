/*
 * Sends a watch-face file to the watch in 16-byte packets. startDialPush reads the file through
 * FileUtils, announces the packet count with L4Command.BrltTotalDialPush and registers a BTManager
 * state callback. A Notify reply reading 2801 sends packet 0 and sets pushFlg, and each later
 * state start sends the next packet until pushIndex reaches the total, when OnSucc fires. The
 * static pushType is shared by every instance and must be 0 for packets to be sent.
 */
package com.melroRen.tjdmain.ctrls;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.melroRen.tjdmain.contr.L4Command;
import com.melroRen.tjdmain.util.FileUtils;

public class DialPushManager {

    private static final String TAG = "DialPushManager";
    //设备连接失败。
    public static final String CONNECT = "Connect";
    //设备即将连接，请稍后。
    public static final String CONNECTLATER = "ConnectLater";
    //设备连接错误
    public static final String WRONGCONNECTION = "WrongConnection";
    public static final String ARESYNCHRONIZED = "AreSynchronized";
    //设备可以开始接收数据
    public static final String STARTCAN = "StartCan";
    //设备暂时无法接收数据
    public static final String STARTNO = "StartNo";
    public static final String SUCCE = "Succe";
    public static final String FAIL = "Fail";
    public static final String PUSHING = "PushIng";
    private byte[] bytes;
    /**
     * Shared by all instances; a non-zero value stops the go-ahead reply and state starts from
     * sending packets.
     */
    public static int pushType = 0;
    /**
     * Per-instance counters, reset by each push.
     */
    private int pushIndex = 0;
    private Context mContext;
    public OnDialPushListener onDialPushListener;
    /**
     * 1 from the watch's go-ahead until OnSucc; packets are sent only while it is 1.
     */
    private int pushFlg = 0;

    public DialPushManager(Context context)
    {
        this.mContext = context;
    }

    /**
     * 开始推送表盘
     * @param path 表盘路径
     */
    public void startDialPush(final String path, final OnDialPushListener listener)
    {
        // The whole file is loaded into memory and held in bytes for every later packet send.
        bytes = FileUtils.readFile(mContext,path);
        pushIndex = 0;
        pushFlg = 0;
        // Null data returns before any command is sent and without calling the listener.
        if(bytes == null) {
            return;
        }
        // Packet count is length/16 rounded up, e.g. 100 bytes gives 7 packets and 96 gives 6.
        final int total = (int) Math.ceil(bytes.length / 16.0);
        // Sent before the listener check, so a null listener still announces the count but
        // registers no callback.
        int code = L4Command.BrltTotalDialPush(total);
        if(listener == null) {
            return;
        }
        // Codes -4 and -3 report a wrong connection, -2 ARESYNCHRONIZED and -1 CONNECTLATER; other
        // non-zero codes reach no callback.
        if (code == -3|| code == -4)
        {
            listener.OnErr(CONNECT, WRONGCONNECTION);
        }
        else if (code == -2)
        {
            listener.OnErr(CONNECT, ARESYNCHRONIZED);
        }
        else if (code == -1) {
            listener.OnErr(CONNECT, CONNECTLATER);
        } else if (code == 0) {
            BTManager.getInstance().setStateCallback(0, null, new BTManager.StateCallback() {
                @Override
                public void onStateStart(String s) {
                    if (pushType == 0) {
                        // Each state start sends the next packet; when pushIndex reaches total,
                        // OnSucc fires once.
                        if (pushIndex < total && pushFlg == 1) {
                            L4Command.BrltDialPush(bytes, pushIndex);
                            pushIndex++;
                        } else if (pushIndex == total && pushFlg == 1) {
                            listener.OnSucc(SUCCE);
                            pushFlg = 0;
                        }
                        // Progress fires on every state start after the first packet, including
                        // starts after completion, e.g. 7 of 7 repeated.
                        if (pushIndex > 0)
                            listener.OnProgress(total, pushIndex);
                    }
                }

                @Override
                public void onStateEnd(String s) {
                    Log.w(TAG, "onIOFailure:" + s);
                }

                @Override
                public boolean onStateData(String s, byte[] data) {
                    // Only the watch's notifications are answers: a write completion carries the
                    // frame just sent, whose bytes can read as "2800" or "2801".
                    if (s.equals("Notify") && !TextUtils.isEmpty(PhoneNumberFormatter.toHexString(data))) {
                        // Characters 4 to 7 of the hex text, the third and fourth bytes, hold the
                        // reply code.
                        String command = PhoneNumberFormatter.toHexString(data).substring(4, 8);
                        if (command.equals("2801")) {
                            if(pushType == 0)
                            {
                                listener.OnStart(STARTCAN);
                                // Packet 0 is sent here, so the state-start handler resumes at
                                // index 1.
                                L4Command.BrltDialPush(bytes,0);
                                pushFlg = 1;
                                pushIndex++;
                            }
                        } else if (command.equals("2800")) {
                            // pushFlg stays 0, so no packets follow this reply.
                            listener.OnStart(STARTNO);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 注册监听器。
     * @param l
     */
    public void setOnDialPushListener(OnDialPushListener l) {
        // Stored in onDialPushListener; startDialPush reports to its own listener argument
        // instead.
        this.onDialPushListener = l;
    }

    public interface OnDialPushListener {
        /**
         * 被用于发送数据函数。
         * <br>回调respCode:{@link DialPushManager#CONNECT},
         * DialPushManager#CONNECTLATER, {@link DialPushManager#WRONGCONNECTION} ,{@link DialPushManager#ARESYNCHRONIZED}
         * <P>1.该回调反馈设备连接，以及连接状态错误。
         *
         * @param Error:表示错误描述
         * @param msg:错误原因
         */
        public void OnErr(String Error,String msg);

        /**
         * 回调respCode：{@link DialPushManager#STARTCAN}
         * 代表手表即将开始传输数据；{@link DialPushManager#STARTNO} 代表手表暂时无法传输
         */
        public void OnStart(String respCode);

        /**
         * 代表正在传输数据，可以根据进度进行传输进度控制
         *
         * @param ProgressMax:总包数
         * @param Progress:已发送包数
         */
        public void OnProgress(int ProgressMax, int Progress);



        /**
         * 回调respCode：{@link DialPushManager#FAIL}
         * 表盘发送失败
         *
         * @param msg
         */
        public void OnFail(String msg);

        /**
         * 回调respCode：{@link DialPushManager#SUCCE}
         * 表盘发送完毕
         *
         * @param msg
         */
        public void OnSucc(String msg);

    }
}
