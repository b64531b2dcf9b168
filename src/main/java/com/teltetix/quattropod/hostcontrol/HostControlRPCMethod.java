/*
 * Lists the host-control RPC methods as constants of one enum.
 */
package com.teltetix.quattropod.hostcontrol;

public class HostControlRPCMethod {
    /**
     * Each trailing comment is the constant's ordinal(). Adding or reordering constants anywhere
     * but at the end shifts the ordinals of all later constants, and their comments would then no
     * longer match.
     */
    public enum RPCMethodID {
        RPC_METHOD_ASSIGN_ROLE,                     //0
        RPC_METHOD_GET_DEVICE_DESCROPTION,          //1
        RPC_METHOD_SET_DEVICE_DESCROPTION,          //2
        RPC_METHOD_GET_SERVICE,                     //3
        RPC_METHOD_DISCONNECT,                      //4
        RPC_METHOD_ASK_REQUEST_STREAM,              //5
        RPC_METHOD_CANCEL_REQUEST_STREAM,           //6
        RPC_METHOD_ANSWER_REQUEST_STREAM,           //7
        RPC_METHOD_REQUEST_STREAM,                  //8
        RPC_METHOD_REQUEST_STREAM_FULLSCREEN,       //9
        RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN,   //10
        RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN,//11
        RPC_METHOD_DISCONNECT_ALL,                  //12
        RPC_METHOD_WAIT_REQUEST_STREAM,             //13
        RPC_METHOD_INCREASE_AUDIO_DELAY ,           //14
        RPC_METHOD_DECREASE_AUDIO_DELAY ,           //15
        RPC_METHOD_GET_OTA_CONFIG ,                 //16
        RPC_METHOD_SET_OTA_READY ,                  //17
        RPC_METHOD_SET_CAST_MODE ,                  //18
        RPC_METHOD_NOTIFY_CAST_MODE ;                //19
    }
}
