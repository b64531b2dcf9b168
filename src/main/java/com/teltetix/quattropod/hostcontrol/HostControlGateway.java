/*
 * Keeps a single gateway that owns the current HostControlMessageApi, registers itself as that
 * API's listener and relays each incoming callback to the listeners added here, adding its own
 * bookkeeping along the way. connect must run before any send method, since those use the API
 * without a null check. Between callbacks it holds the one pending guest request envelope, a flag
 * that lets the first service or cast-mode notice trigger the first-connect listeners, a
 * passcode-passed flag and any Bluetooth capability from the description reply. destroy tears all
 * of this down so a new instance can be built.
 */
package com.teltetix.quattropod.hostcontrol;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.quattropod.bluetooth.BtInfoItem;
import com.teltetix.quattropod.castmode.CastMode;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.util.PhoneDeviceUtil;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class HostControlGateway implements HostControlMessageApi.HostControlMessageListener {

    public interface HostControlFirstConnectListener {
        void onFirstConnect(DeviceInfo deviceInfo);
    }

    public interface HostControlSelfHostReplyListener {
        void selfHostReply(BaseStampedEnvelope.REPLY reason);
    }

    private static HostControlGateway hostControlGateway = null;
    private HostControlMessageApi hostControlMessageApi = null;
    /**
     * Copy-on-write lists let a listener add or remove itself from inside a callback: each loop
     * below iterates a snapshot, so no ConcurrentModificationException is thrown.
     */
    private CopyOnWriteArrayList<HostControlMessageApi.HostControlMessageListener> hostcontrolMsgListeners = null;

    private CopyOnWriteArrayList<HostControlFirstConnectListener> firstConnectListeners = null;

    private CopyOnWriteArrayList<HostControlSelfHostReplyListener> selfHostReplyListeners = null;

    /**
     * The guest request waiting for hostReply; at most one is held, and it is cleared by hostReply
     * or by either cancel callback.
     */
    private BaseStampedEnvelope envelope = null;
    private BtInfoItem btInfoItem = null;
    private boolean passedPasscode = false;
    /**
     * Stays true until the first service or cast-mode callback after construction or release()
     * flips it, so first-connect listeners fire once per connection.
     */
    private boolean firstConnect = true;

    /**
     * The lists are built before the singleton check, and a second construction throws until
     * destroy clears the static reference; getInstance returns null before construction and after
     * destroy.
     */
    public HostControlGateway() {
        hostcontrolMsgListeners = new CopyOnWriteArrayList<>();
        firstConnectListeners = new CopyOnWriteArrayList<>();
        selfHostReplyListeners = new CopyOnWriteArrayList<>();
        if (hostControlGateway != null)
            throw new IllegalStateException("HostControlGateway had been created! One instance allow");

        hostControlGateway = this;
    }

    public static HostControlGateway getInstance() {
        return hostControlGateway;
    }

    /**
     * Builds this phone's description, then releases any earlier API and wires up a new one: the
     * description is stored before initMessageApi, and this gateway is set as listener before the
     * description is sent, so the reply to sendSetDeviceDescription has a listener to reach.
     */
    public void connect(DeviceInfo di, Context context) {
        DescriptionItem myDeviceDescription = new DescriptionItem();
        myDeviceDescription.device_name = PhoneDeviceUtil.getDeviceName();
        myDeviceDescription.appversion = PhoneDeviceUtil.getAppVersion(context);
        myDeviceDescription.unique_id = PhoneDeviceUtil.getUUID(context);
        myDeviceDescription.os = PhoneDeviceUtil.getOsString();
        myDeviceDescription.country = PhoneDeviceUtil.getCountry();
        myDeviceDescription.language = PhoneDeviceUtil.getLanguage();

        releaseMessageApi();
        hostControlMessageApi = new HostControlMessageApi();
        hostControlMessageApi.setDescriptionItem(myDeviceDescription);
        hostControlMessageApi.initMessageApi(di);
        hostControlMessageApi.setHostControlMessageListener(this);
        hostControlMessageApi.sendSetDeviceDescription();
    }

    /**
     * The contains check keeps each listener registered at most once, so a repeated add does not
     * double its callbacks; the other add methods follow the same rule.
     */
    public void addHostControlListener(HostControlMessageApi.HostControlMessageListener listener) {
        if (!hostcontrolMsgListeners.contains(listener)) {
            hostcontrolMsgListeners.add(listener);
        }
    }

    public void removeHostControlListener(HostControlMessageApi.HostControlMessageListener listener) {
        if (hostcontrolMsgListeners.contains(listener)) {
            hostcontrolMsgListeners.remove(listener);
        }
    }

    public void addFirstConnectListener(HostControlFirstConnectListener listener) {
        if (!firstConnectListeners.contains(listener)) {
            firstConnectListeners.add(listener);
        }
    }

    public void removeFirstConnectListener(HostControlFirstConnectListener listener) {
        if (firstConnectListeners.contains(listener)) {
            firstConnectListeners.remove(listener);
        }
    }

    public void addSelfHostReplyListener(HostControlSelfHostReplyListener listener) {
        if (!selfHostReplyListeners.contains(listener)) {
            selfHostReplyListeners.add(listener);
        }
    }

    public void removeSelfHostReplyListener(HostControlSelfHostReplyListener listener) {
        if (selfHostReplyListeners.contains(listener)) {
            selfHostReplyListeners.remove(listener);
        }
    }

    /**
     * Drops listeners of all three kinds; the message API stays as it is.
     */
    public void clearListener() {
        hostcontrolMsgListeners.clear();
        firstConnectListeners.clear();
        selfHostReplyListeners.clear();
    }

    public StateGateway.Role getRole() {
        return StateGateway.getInstance().getRole();
    }

    public void sendSetDeviceDescription() {
        hostControlMessageApi.sendSetDeviceDescription();
    }

    public void sendGetService() {
        // Every role other than GUEST asks for the host service.
        String service = (StateGateway.getInstance().getRole() == StateGateway.Role.GUEST) ? "guest" : "host";
        hostControlMessageApi.sendGetService(service);
    }

    public DeviceInfo getDeviceInfo() {
        if (hostControlMessageApi != null) {
            return hostControlMessageApi.getDeviceInfo();
        } else {
            return null;
        }
    }

    public void sendRequestStream() {
        hostControlMessageApi.sendRequestStream();
    }

    public void sendRequestStreamFullScreen() {
        hostControlMessageApi.sendRequestStreamFullScreen();
    }

    /**
     * Does nothing when no guest request is pending. Self-host listeners hear the reason before it
     * is sent on the envelope, and the envelope is then dropped so a later call cannot answer it a
     * second time.
     */
    public void hostReply(BaseStampedEnvelope.REPLY reason) {
        if (null != this.envelope) {
            for (HostControlSelfHostReplyListener listener : selfHostReplyListeners) {
                listener.selfHostReply(reason);
            }
            this.envelope.send(reason);
            this.envelope = null;
        }
    }

    public void sendCancelRequestStream() {
        hostControlMessageApi.sendCancelRequestStream();
    }

    public void sendDisconnectAll(){
        hostControlMessageApi.sendDisconnectAll();
    }

    /**
     * Only rearms the first-connect flag; the message API and the listeners remain in place.
     */
    public void release() {
        firstConnect = true;
    }

    /**
     * Resets both flags, drops all listeners, releases the API and clears the static reference so
     * a new gateway may be constructed.
     */
    public void destroy() {
        release();
        clearListener();
        releaseMessageApi();
        this.passedPasscode = false;
        hostControlGateway = null;
    }

    private void releaseMessageApi() {
        if (hostControlMessageApi != null) {
            hostControlMessageApi.release();
            hostControlMessageApi = null;
        }
    }

    @Override
    public void onWaitRequestStream(int splitnum, int position) {
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onWaitRequestStream(splitnum, position);
        }
    }

    @Override
    public void onWaitRequestStreamAnswered(String answer) {
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onWaitRequestStreamAnswered(answer);
        }
    }

    @Override
    public void onWaitRequestStreamResponse(String response) {
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onWaitRequestStreamResponse(response);
        }
    }

    /**
     * The first request becomes the pending envelope. A later one with a different reply id is
     * denied at once, while one with the same id leaves the pending envelope as it is. In every
     * case the listeners still receive the request.
     */
    @Override
    public void onGuestRequest(String hostname, String ipAddress, HostControlMessageApi.StampedEnvelope envelope) {
        if (null == this.envelope) {
            this.envelope = envelope;
        } else {
            if (this.envelope.getReplyId() != envelope.getReplyId())
                envelope.send(BaseStampedEnvelope.REPLY.DENY);
        }
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onGuestRequest(hostname, ipAddress, envelope);
        }
    }

    /**
     * Shares the pending-envelope slot with onGuestRequest, so a full-screen request arriving
     * while a normal one with another reply id is pending is denied, and the reverse holds too.
     */
    @Override
    public void onGuestRequestFullScreen(String hostname, String ipAddress, BaseStampedEnvelope envelope) {
        if (null == this.envelope) {
            this.envelope = envelope;
        } else {
            if (this.envelope.getReplyId() != envelope.getReplyId())
                envelope.send(BaseStampedEnvelope.REPLY.DENY);
        }
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onGuestRequestFullScreen(hostname, ipAddress, envelope);
        }
    }

    @Override
    public void onRequestStreamFullScreen(String result) {
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onRequestStreamFullScreen(result);
        }
    }

    @Override
    public void onRequestStreamFullScreenAnswered(String answer) {
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onRequestStreamFullScreenAnswered(answer);
        }
    }

    @Override
    public void onAssignRole(StateGateway.Role role) {
        // The passcode flag is reset before the listeners run, so a new HOST assignment requires
        // the passcode again. The service requested follows the role passed in, not the role
        // StateGateway holds as in sendGetService.
        setupPasscode(role);
        String service = (role.equals(StateGateway.Role.GUEST)) ? "guest" : "host";
        hostControlMessageApi.sendGetService(service);
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onAssignRole(role);
        }
    }

    private void setupPasscode(StateGateway.Role role) {
        if (role.equals(StateGateway.Role.HOST)) {
            passedPasscode = false;
        }
    }

    @Override
    public void disconnectFromDongle(int code, String info) {
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.disconnectFromDongle(code, info);
        }
        release();
    }

    @Override
    public void onFwVersionGet(int fw_version) {
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onFwVersionGet(fw_version);
        }
    }

    @Override
    public void onServiceGet(JSONObject object) {
        // Example: after connect, onServiceGet fires the first-connect listeners with the current
        // DeviceInfo and flips the flag; a following onNotifyCastMode skips them until release()
        // runs again.
        if(firstConnect) {
            firstConnect = false;
            for (HostControlFirstConnectListener hostControlFirstConnectListener : firstConnectListeners) {
                hostControlFirstConnectListener.onFirstConnect(getDeviceInfo());
            }
        }

        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onServiceGet(object);
        }
    }

    @Override
    public void onCancelRequestStreamReceived() {
        // The pending request is forgotten without sending any reply, so a later hostReply does
        // nothing.
        envelope = null;
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onCancelRequestStreamReceived();
        }
    }

    @Override
    public void onCancelRequestStreamSend() {
        envelope = null;
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onCancelRequestStreamSend();
        }
    }

    @Override
    public void onConnectionError(Exception e) {
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onConnectionError(e);
        }
        release();
    }

    @Override
    public void onDescriptionSet(JSONObject response) {
        // btInfoItem is set only when response.capability.bluetooth_device is an object; otherwise
        // the earlier value is left as it was, and supportBtAudio reports whatever is stored.
        JSONObject capability = response.optJSONObject("capability");
        JSONObject bt_capability = capability != null ? capability.optJSONObject("bluetooth_device") : null;
        if (bt_capability != null) {
            //have bt capability
            btInfoItem = new BtInfoItem(bt_capability);
        }
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onDescriptionSet(response);
        }
    }

    @Override
    public void onNotifyCastMode(CastMode castMode) {
        if(firstConnect) {
            firstConnect = false;
            for (HostControlFirstConnectListener hostControlFirstConnectListener : firstConnectListeners) {
                hostControlFirstConnectListener.onFirstConnect(getDeviceInfo());
            }
        }
        for (HostControlMessageApi.HostControlMessageListener listener : hostcontrolMsgListeners) {
            listener.onNotifyCastMode(castMode);
        }
    }

    public BtInfoItem getBtInfoItem() {
        return btInfoItem;
    }

    public boolean supportBtAudio() {
        return getBtInfoItem()!=null;
    }

    /**
     * Example: role HOST, passcode parameter "1234" and passedPasscode false give true. After
     * setPassedPasscode, or for a GUEST, or with no device info or an empty or missing passcode,
     * the result is false.
     */
    public boolean shouldInputPasscode() {
        if(getRole().equals(StateGateway.Role.GUEST)){
            return false;
        }
        if (getDeviceInfo() == null || getDeviceInfo().getParameter("passcode") == null || getDeviceInfo().getParameter("passcode").isEmpty()) {
            return false;
        } else {
            if (passedPasscodeTest()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Requires a connected API with device info, as when shouldInputPasscode has just returned
     * true.
     */
    public String getPassCode() {
        return getDeviceInfo().getParameter("passcode");
    }

    public boolean passedPasscodeTest() {
        return passedPasscode;
    }

    public void setPassedPasscode() {
        passedPasscode = true;
    }

    /**
     * Like the other send methods, this requires that connect has run and that destroy has not run
     * since.
     */
    public void enableLockMode() {
        hostControlMessageApi.enableLockMode();
    }

    public void disableLockMode() {
        hostControlMessageApi.disableLockMode();
    }

    public void enableMultiScreenMode() {
        hostControlMessageApi.enableMultiScreenMode();
    }

    public void disableMultiScreenMode() {
        hostControlMessageApi.disableMultiScreenMode();
    }

    public void enableStandByMode() {
        hostControlMessageApi.enableStandByMode();
    }

}
