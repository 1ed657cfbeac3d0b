/*
 * Sends a contact data buffer to the watch in 16-byte packets. startContactPush announces the
 * packet count with L4Command.BrltTotalContactPush, then registers a BTManager state callback. A
 * 052F01 reply from the watch sends packet 0 and sets pushFlg, and each later state start sends
 * the next packet until pushIndex reaches the total, when OnSucc fires. pushIndex and pushFlg
 * belong to the instance and are reset by each push; the static pushType is shared by all
 * instances and must be 0 for the callback to send anything.
 */
package com.melroRen.tjdmain.ctrls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.melroRen.tjdmain.contr.L4Command;

public class ContactPersionPushManager
{

    private static final String TAG = "ContactPersionPushManager";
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
    /**
     * Shared by every instance; any non-zero value makes the callbacks ignore the go-ahead reply
     * and state starts.
     */
    public static int pushType = 0;
    private Context mContext;
    private byte[] bytes;
    /**
     * Index of the next packet to send; equals total once all packets are sent.
     */
    private int pushIndex = 0;
    public OnContactPushListener onContactPushListener;
    /**
     * 1 from the watch's go-ahead until OnSucc, 0 otherwise; packets are sent only while it is 1.
     */
    private int pushFlg = 0;

    public ContactPersionPushManager(Context mContext)
    {
        this.mContext = mContext;
    }

    /**联系人数据包
     *
     * @param vCardContent
     * @param size
     * @param Listener
     */
    public void startContactPush(final byte[] vCardContent, int size, final OnContactPushListener Listener)
    {
        // The packet count is derived from size, not from the array's length.
        this.bytes = vCardContent;
        pushIndex = 0;
        pushFlg = 0;
        // A null buffer returns before any command is sent and without calling the listener.
        if(bytes == null) {
            return;
        }
        // Packet count is size/16 rounded up, e.g. size 100 gives 7 packets and size 96 gives 6.
        final int total = (int) Math.ceil(size / 16.0);
        // The count is announced before the listener is checked, so a null listener still sends it
        // but registers no callback.
        int code = L4Command.BrltTotalContactPush(total);
        if(Listener == null) {
            return;
        }
        // Codes -4 and -3 report a wrong connection, -2 ARESYNCHRONIZED and -1 CONNECTLATER; other
        // non-zero codes reach no callback.
        if (code == -3|| code == -4)
        {
            Listener.OnErr(CONNECT, WRONGCONNECTION);
        }
        else if (code == -2)
        {
            Listener.OnErr(CONNECT, ARESYNCHRONIZED);
        }
        else if (code == -1) {
            Listener.OnErr(CONNECT, CONNECTLATER);
        } else if (code == 0) {
            BTManager.getInstance().setStateCallback(0, null, new BTManager.StateCallback() {
                @Override
                public void onStateStart(String s) {
                    // Each state start sends the next packet; when pushIndex reaches total, OnSucc
                    // fires once.
                    if (pushType == 0) {
                        if (pushIndex < total && pushFlg == 1 ) {
                            L4Command.BrltContactPush(bytes, pushIndex);
                            pushIndex++;
                        } else if (pushIndex == total && pushFlg == 1) {
                            Listener.OnSucc(SUCCE);
                            pushFlg = 0;
                        }
                        // Progress is reported on every state start once a packet has gone,
                        // including starts after completion, e.g. with total 7 it reports 7 of 7
                        // again.
                        if (pushIndex > 0)
                            Listener.OnProgress(total, pushIndex);
                    }
                }

                @SuppressLint("LongLogTag")
                @Override
                public void onStateEnd(String s) {
                    Log.w(TAG, "onIOFailure:" + s);
                }

                @Override
                public boolean onStateData(String s, byte[] data) {
                    if (!TextUtils.isEmpty(PhoneNumberFormatter.toHexString(data))) {
                        // Hex characters 2 to 7, the second to fourth bytes of the reply, hold the
                        // command.
                        String command = PhoneNumberFormatter.toHexString(data).substring(2, 8);
                        if (command.equals("052F01")) {
                            if(pushType == 0)
                            {
                                Listener.OnStart(STARTCAN);
                                // Packet 0 is sent here, so the state-start handler continues from
                                // index 1.
                                L4Command.BrltContactPush(bytes,0);
                                pushFlg = 1;
                                pushIndex++;
                            }
                        } else if (command.equals("052F00")) {
                           // pushFlg stays 0, so no packets are sent after this reply.
                           Listener.OnStart(STARTNO);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 注册监听器。
     *
     * @param l
     *            回调用接口
     */
    public void setOnDialPushListener(OnContactPushListener l) {
        // Stored in onContactPushListener; startContactPush reports to the listener passed to it
        // instead.
        this.onContactPushListener = l;
    }

    public interface OnContactPushListener {
        /**
         * 被用于发送数据函数。
         * <br>回调respCode:{@link ContactPersionPushManager#CONNECT},
         * ContactPersionPushManager#CONNECTLATER, {@link ContactPersionPushManager#WRONGCONNECTION} ,{@link ContactPersionPushManager#ARESYNCHRONIZED}
         * <P>1.该回调反馈设备连接，以及连接状态错误。
         *
         * @param Error:表示错误描述
         * @param msg:错误原因
         */
        public void OnErr(String Error,String msg);

        /**
         * 回调respCode：{@link ContactPersionPushManager#STARTCAN}
         * 代表手表即将开始传输数据；{@link ContactPersionPushManager#STARTNO} 代表手表暂时无法传输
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
         * 回调respCode：{@link ContactPersionPushManager#FAIL}
         * 联系人信息发送失败
         *
         * @param msg
         */
        public void OnFail(String msg);

        /**
         * 回调respCode：{@link ContactPersionPushManager#SUCCE}
         * 联系人信息发送完毕
         *
         * @param msg
         */
        public void OnSucc(String msg);

    }
}
