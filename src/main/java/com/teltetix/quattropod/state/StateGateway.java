/*
 * Keeps one process-wide record of the sender's connection, mirror, role, Bluetooth and cast-mode
 * state, fed both by host-control events and by direct calls from app code. The constructor stores
 * itself in a static slot and subscribes to HostControlGateway for messages and first-connect
 * events. A second construction throws until destroy() clears that slot. Connect, disconnect, role
 * change and mirror start/stop are passed on to every StateListener, and display errors go to the
 * ErrorCallbacks. The "allow"/"deny"/"wait" answer handlers only move MirrorState and notify no
 * one.
 */
package com.teltetix.quattropod.state;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.quattropod.castmode.CastMode;
import com.teltetix.quattropod.hostcontrol.BaseStampedEnvelope;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.hostcontrol.HostControlMessageApi;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 處理sender state
 * 如果new 超過一次，會crash
 * 從host control收到事件，會進行轉換，然後觸發callback
 *
 */

public class StateGateway implements HostControlMessageApi.HostControlMessageListener,HostControlGateway.HostControlFirstConnectListener {
    /**
     * 連接狀態
     *  init state:  DISCONNECTED
     *  when onFirstConnect(): DISCONNECTED-> CONNECTED
     */
    public enum ConnectionState{
        CONNECTED,
        DISCONNECTED;
    }



    /**
     *  mirror狀態
     *  init state: IDLE
     *
     *  when answer "wait" : IDLE->WAIT_FOR_REPLY
     *  when answer "wait" : MIRROR->MIRROR_AND_WAIT_FOR_REPLY
     *  when answer "allow" : MIRROR_AND_WAIT_FOR_REPLY->MIRROR
     *  when answer "deny" : any->IDLE
     *  when anounceDisplayError() : MIRROR->IDLE
     */
    public enum MirrorState{
        MIRROR,
        WAIT_FOR_REPLY,
        MIRROR_AND_WAIT_FOR_REPLY,
        IDLE;
    }


    /**
     * 使用者角色
     *
     */
    public enum Role{
        HOST,
        GUEST,
        UNDEFINED
    }


    /**
     * 接收重要的狀態回調
     */
    public interface StateListener{
        void onConnected(DeviceInfo deviceInfo);
        void onDisconnected();
        void onRoleChanged(Role newRole);
        void onMirrorStart(DisplayApi displayApi);
        void onMirrorStop();
        void onCastModeChange(CastMode streamingMode);
    }

    /**
     * 接收錯誤訊息回調
     */
    public interface ErrorCallback{
        void anounceDisplayError();
    }


    /**
     * Changed only through setBluetoothState; no host-control event touches it, and destroy() does
     * not reset it.
     */
    public enum BluetoothState{
        CONNECTED,
        DISCONNECTED
    }


    /**
     * Despite the name of setErrorCallback, this holds any number of callbacks, added without
     * duplicates and called in order by anounceDisplayError.
     */
    private ArrayList<ErrorCallback> errorCallbackArrayList=new ArrayList<>();

    /**
     * Stays null until the first onNotifyCastMode. Storing it here calls no listener, so
     * onCastModeChange is not raised by this class.
     */
    private CastMode castMode;

    private ConnectionState connectionState=ConnectionState.DISCONNECTED;
    private MirrorState mirrorState=MirrorState.IDLE;
    private Role role=Role.UNDEFINED;
    private BluetoothState btState=BluetoothState.DISCONNECTED;

    /**
     * Set by setConnect and left in place by setDisconnect, so it keeps the last connected device.
     */
    private DeviceInfo deviceInfo;
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners during a callback
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set by the constructor and cleared by destroy(), so getInstance() returns null before the
     * first construction and after teardown.
     */
    private static StateGateway stateGateway;

    /**
     * Subscribes to host-control events only if HostControlGateway already exists at this moment.
     * An instance created earlier never receives its messages, connects or answers.
     */
    public StateGateway(){
        if(stateGateway==null) {
            stateGateway = this;
            if(HostControlGateway.getInstance()!=null){
                HostControlGateway.getInstance().addHostControlListener(stateGateway);
                HostControlGateway.getInstance().addFirstConnectListener(stateGateway);
            }
        }
        else
            throw new IllegalStateException("stateGateway had been created! One instance allow");
    }


    public void setErrorCallback(ErrorCallback errorCallback){
        if(!errorCallbackArrayList.contains(errorCallback))
            errorCallbackArrayList.add(errorCallback);
    }

    public void removeErrorCallback(ErrorCallback errorCallback){
        if(errorCallbackArrayList.contains(errorCallback)){
            errorCallbackArrayList.remove(errorCallback);
        }
    }

    public void clearErrorCallback(){
        errorCallbackArrayList.clear();
    }

    /**
     * Mirror state is left as it is. Listeners are called in registration order, after the state
     * and device are stored.
     */
    public void setConnect(DeviceInfo info){
        connectionState=ConnectionState.CONNECTED;
        deviceInfo=info;
        for(StateListener listener: listeners){
            listener.onConnected(info);
        }

    }

    /**
     * Forces mirror back to IDLE without calling onMirrorStop. Role and cast mode are kept.
     */
    public void setDisconnect(){
        connectionState=ConnectionState.DISCONNECTED;
        mirrorState=MirrorState.IDLE;
        for(StateListener listener: listeners){
            listener.onDisconnected();
        }


    }


    /**
     * Sets IDLE from any mirror state, not only MIRROR. StateListeners are not told; only
     * ErrorCallbacks run.
     */
    public void anounceDisplayError(){
        mirrorState=MirrorState.IDLE;
        for(ErrorCallback errorCallback: errorCallbackArrayList){
            errorCallback.anounceDisplayError();
        }
    }

    public void roleChange(Role newRole){
        // Any pending wait is dropped on a role change: a running mirror goes back to MIRROR,
        // otherwise the state ends at IDLE. MIRROR itself is kept. The role field is not set here.
        switch (getMirrorState()){
            case IDLE:
                break;
            case WAIT_FOR_REPLY:
                mirrorState=MirrorState.IDLE;
                break;
            case MIRROR_AND_WAIT_FOR_REPLY:
                mirrorState=MirrorState.MIRROR;
            case MIRROR:
                break;
        }

        // Listeners run after the mirror state has been adjusted, so getMirrorState() inside
        // onRoleChanged already shows the result.
        for(StateListener listener: listeners){
            listener.onRoleChanged(newRole);
        }

    }

    /**
     * Overwrites any wait state; for example, WAIT_FOR_REPLY becomes MIRROR.
     */
    public void setMirrorStart(DisplayApi displayApi){
        mirrorState=MirrorState.MIRROR;
        for(StateListener listener: listeners){
            listener.onMirrorStart(displayApi);
        }
    }

    public void setMirrorStop(){
        mirrorState=MirrorState.IDLE;
        for(StateListener listener: listeners){
            listener.onMirrorStop();
        }
    }



    public void addListener(StateListener listener){
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener){
        if(listeners.contains(listener)){
            listeners.remove(listener);
        }
    }

    public void clearListener(){
        listeners.clear();
    }

    public static StateGateway getInstance(){
        return stateGateway;
    }


    /**
     * Unsubscribes first, so no host-control event changes state during teardown. setDisconnect
     * runs before the listeners are cleared so they still get onDisconnected. The static slot is
     * cleared last, which allows a new instance; Bluetooth state and cast mode are not reset.
     */
    public void destroy(){
        role=Role.UNDEFINED;
        if(HostControlGateway.getInstance()!=null){
            HostControlGateway.getInstance().removeHostControlListener(stateGateway);
            HostControlGateway.getInstance().removeFirstConnectListener(stateGateway);
        }
        setDisconnect();
        clearListener();
        clearErrorCallback();
        stateGateway=null;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public MirrorState getMirrorState() {
        return mirrorState;
    }

    public Role getRole() {
        return role;
    }


    @Override
    public void onFirstConnect(DeviceInfo deviceInfo) {
        setConnect(deviceInfo);
    }

    /**
     * The exception is ignored; any connection error is treated as a plain disconnect.
     */
    @Override
    public void onConnectionError(Exception e) {
        setDisconnect();

    }

    /**
     * Firmware version, description, service and guest-request messages change no state here.
     */
    @Override
    public void onFwVersionGet(int version) {


    }

    @Override
    public void disconnectFromDongle(int code, String message) {
        // The code and message are ignored, as in onConnectionError.
        setDisconnect();

    }

    @Override
    public void onDescriptionSet(JSONObject jsonObject) {

    }

    @Override
    public void onServiceGet(JSONObject jsonObject) {

    }

    @Override
    public void onNotifyCastMode(CastMode newCastMode) {
        castMode=newCastMode;
    }

    @Override
    public void onGuestRequest(String hostname, String ipAddress, HostControlMessageApi.StampedEnvelope stampedEnvelope) {
    }

    @Override
    public void onAssignRole(Role assignedRole) {
        // The role is stored before roleChange so listeners calling getRole() see the new value.
        role=assignedRole;
        roleChange(assignedRole);
    }

    @Override
    public void onWaitRequestStream(int splitnum, int position) {
    }

    @Override
    public void onWaitRequestStreamAnswered(String answer) {
        // A null answer makes the String switch throw NullPointerException, and unknown strings
        // leave the state unchanged. "allow" only clears MIRROR_AND_WAIT_FOR_REPLY, so
        // WAIT_FOR_REPLY stays until setMirrorStart. "wait" keeps the mirror only when the state
        // is exactly MIRROR; from MIRROR_AND_WAIT_FOR_REPLY it lands on WAIT_FOR_REPLY.
        switch (answer){
            case "allow":
                if (getMirrorState()==MirrorState.MIRROR_AND_WAIT_FOR_REPLY){
                    mirrorState=MirrorState.MIRROR;
                }

                break;
            case "deny":
                mirrorState=MirrorState.IDLE;

                break;

            case "wait":
                if(mirrorState==MirrorState.MIRROR){
                    mirrorState=MirrorState.MIRROR_AND_WAIT_FOR_REPLY;
                }else{
                    mirrorState=MirrorState.WAIT_FOR_REPLY;
                }
                break;
        }
    }

    @Override
    public void onWaitRequestStreamResponse(String response) {
        // Same transitions as onWaitRequestStreamAnswered.
        switch (response){
            case "allow":
                if (getMirrorState()==MirrorState.MIRROR_AND_WAIT_FOR_REPLY){
                    mirrorState=MirrorState.MIRROR;
                }

                break;
            case "deny":
                mirrorState=MirrorState.IDLE;

                break;

            case "wait":
                if(mirrorState==MirrorState.MIRROR){
                    mirrorState=MirrorState.MIRROR_AND_WAIT_FOR_REPLY;
                }else{
                    mirrorState=MirrorState.WAIT_FOR_REPLY;
                }
                break;
        }
    }

    @Override
    public void onRequestStreamFullScreen(String answer) {
        // Same transitions as onWaitRequestStreamAnswered, applied to full-screen requests.
        switch (answer){
            case "allow":
                if (getMirrorState()==MirrorState.MIRROR_AND_WAIT_FOR_REPLY){
                    mirrorState=MirrorState.MIRROR;
                }

                break;
            case "deny":
                mirrorState=MirrorState.IDLE;

                break;

            case "wait":
                if(mirrorState==MirrorState.MIRROR){
                    mirrorState=MirrorState.MIRROR_AND_WAIT_FOR_REPLY;
                }else{
                    mirrorState=MirrorState.WAIT_FOR_REPLY;
                }
                break;
        }
    }

    @Override
    public void onGuestRequestFullScreen(String hostname, String ipAddress, BaseStampedEnvelope stampedEnvelope) {

    }

    @Override
    public void onRequestStreamFullScreenAnswered(String answer) {
        // Same transitions as onWaitRequestStreamAnswered.
        switch (answer){
            case "allow":
                if (getMirrorState()==MirrorState.MIRROR_AND_WAIT_FOR_REPLY){
                    mirrorState=MirrorState.MIRROR;
                }

                break;
            case "deny":
                mirrorState=MirrorState.IDLE;

                break;

            case "wait":
                if(mirrorState==MirrorState.MIRROR){
                    mirrorState=MirrorState.MIRROR_AND_WAIT_FOR_REPLY;
                }else{
                    mirrorState=MirrorState.WAIT_FOR_REPLY;
                }
                break;
        }
    }

    @Override
    public void onCancelRequestStreamSend() {
        // Only MIRROR_AND_WAIT_FOR_REPLY keeps the mirror. Every other state, MIRROR included,
        // ends at IDLE.
        if(getMirrorState()==MirrorState.MIRROR_AND_WAIT_FOR_REPLY){
            mirrorState=MirrorState.MIRROR;
        }else{
            mirrorState=MirrorState.IDLE;
        }
    }

    @Override
    public void onCancelRequestStreamReceived() {
    }

    public void setBluetoothState(BluetoothState state) {
        this.btState = state;
    }

    public BluetoothState getBluetoothState() {
        return btState;
    }

    public CastMode getCastMode() {
        return castMode;
    }
}
