/*
 * Drives HostControlGateway against the test receiver over JSON-RPC 2.0 and checks what it tells
 * its listeners and what it leaves in StateGateway. Each test starts from connect(), which
 * registers recording proxies for both listener interfaces and then connects the gateway with a
 * device info carrying passcode 1234. Requests the gateway sends are awaited by method name and
 * answered with reply, and receiver-side requests are pushed in with receiverSends. Listener calls
 * land in the shared events list as strings such as "onRoleChanged [HOST]", so the assertions
 * match on those strings. Both gateways come from getInstance, so the tests share their singletons
 * with the code under test.
 */
package com.teltetix.quattropod.hostcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.teltetix.AppTestCase;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.util.EncryptUtil;
import com.teltetix.util.PhoneDeviceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HostControlGatewayTest extends AppTestCase {
    /**
     * A copy-on-write list lets await stream over it while listener calls append to it, without a
     * ConcurrentModificationException; it holds one string per listener call in the order the
     * calls were made.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private HostControlGateway gateway;
    private StateGateway state;
    private DeviceInfo deviceInfo;

    @Before
    public void connect() {
        gateway = HostControlGateway.getInstance();
        state = StateGateway.getInstance();
        // The listeners are added before connect so that callbacks caused by connecting are
        // recorded too.
        gateway.addHostControlListener(record(HostControlMessageApi.HostControlMessageListener.class));
        state.addListener(record(StateGateway.StateListener.class));
        Bundle parameters = new Bundle();
        parameters.putString("passcode", "1234");
        // The passcode put here is what getPassCode returns later, as the role test checks with
        // "1234".
        deviceInfo = receiver.getDeviceInfo(parameters);
        gateway.connect(deviceInfo, RuntimeEnvironment.getApplication());
    }

    /** A listener that writes each call as "name [args]". */
    private <T> T record(Class<T> type) {
        // A dynamic proxy implements the listener interface; methods declared on Object are
        // answered rather than recorded, so a listener collection that compares or hashes the
        // proxy adds no events.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // equals is identity and hashCode is the identity hash, which keeps each proxy
                // distinct inside a listener collection.
                return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
            }
            // A call without arguments gets args null and is recorded as "[]"; otherwise
            // Arrays.toString gives, for the ints 2 and 1, "onWaitRequestStream [2, 1]".
            events.add(method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
            return null;
        }));
    }

    private void awaitEvent(String event) {
        // Matches by prefix, so a caller may give only the method name or the leading arguments:
        // "onGuestRequest [Guest A, guest-a" leaves the rest of the argument list open.
        await(() -> events.stream().anyMatch(e -> e.startsWith(event)));
    }

    private void reply(JSONObject request, String result) throws Exception {
        // Builds a JSON-RPC 2.0 success response under the request's own id, which is what pairs
        // it with the pending call; result is spliced in as raw JSON, so it must already be a
        // valid JSON value such as "{}".
        receiverSends("{\"jsonrpc\":\"2.0\",\"id\":" + request.getInt("id") + ",\"result\":" + result + "}");
    }

    private void connectAndGetService() throws Exception {
        // The device description must be answered first; only the get_service reply that follows
        // switches the state, since the first test shows the state still DISCONNECTED after the
        // description reply.
        reply(awaitRequest("common.set_device_description"), "{}");
        gateway.sendGetService();
        reply(awaitRequest("common.get_service"), "{}");
        await(() -> state.getConnectionState() == StateGateway.ConnectionState.CONNECTED);
    }

    @Test
    public void connectDescribesThePhoneAndTheFirstServiceReplyConnects() throws Exception {
        // connect() sends set_device_description without being asked, and its params describe this
        // phone.
        JSONObject request = awaitRequest("common.set_device_description");
        JSONObject description = request.getJSONObject("params");
        assertFalse(description.getString("hostname").isEmpty());
        assertEquals(PhoneDeviceUtil.getUUID(RuntimeEnvironment.getApplication()), description.getString("unique_identifier"));
        // The phone offers host_control version 2; the reply below reports 3, and that reported
        // number reaches the listener as onFwVersionGet [3].
        assertEquals(2, description.getJSONObject("capability").getJSONObject("host_control").getInt("version"));

        // The reply carries the receiver's capabilities: version 3 and one Bluetooth device of
        // type a2dp, which make supportBtAudio true and fill getBtInfoItem.
        reply(request,
                "{\"capability\":{\"host_control\":{\"version\":3},\"bluetooth_device\":{\"address\":\"AA:BB:CC:DD:EE:FF\",\"type\":[\"a2dp\"]}}}");
        awaitEvent("onDescriptionSet");
        assertTrue(events.contains("onFwVersionGet [3]"));
        assertTrue(gateway.supportBtAudio());
        assertEquals("AA:BB:CC:DD:EE:FF", gateway.getBtInfoItem().address);
        assertTrue(gateway.getBtInfoItem().type.contains("a2dp"));
        // Setting the description alone does not connect; the state stays DISCONNECTED until a
        // service reply arrives.
        assertEquals(StateGateway.ConnectionState.DISCONNECTED, state.getConnectionState());

        gateway.sendGetService();
        reply(awaitRequest("common.get_service"), "{}");
        awaitEvent("onConnected");
        assertEquals(StateGateway.ConnectionState.CONNECTED, state.getConnectionState());
        // getDeviceInfo hands back the very object given to connect.
        assertSame(deviceInfo, gateway.getDeviceInfo());
    }

    @Test
    public void assignedRoleIsStoredAndServiceAskedAndHostNeedsThePasscode() throws Exception {
        // A receiver request with id 100; the gateway answers it with result 0 and follows with a
        // get_service request carrying the new role.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.assign_role\",\"params\":{\"role\":\"host\"},\"id\":100}");
        // The role goes into the get_service params in lower case, "host" for Role.HOST.
        assertEquals("host", awaitRequest("common.get_service").getJSONObject("params").getString("role"));
        assertEquals(0, awaitMessage("\"id\":100").getInt("result"));
        assertEquals(StateGateway.Role.HOST, state.getRole());
        assertTrue(events.contains("onRoleChanged [HOST]"));
        // A host must enter the passcode until setPassedPasscode is called.
        assertTrue(gateway.shouldInputPasscode());
        assertEquals("1234", gateway.getPassCode());

        gateway.setPassedPasscode();
        assertFalse(gateway.shouldInputPasscode());

        // Switching to guest clears the need for a passcode and sends get_service again with
        // "guest".
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.assign_role\",\"params\":{\"role\":\"guest\"},\"id\":101}");
        awaitEvent("onRoleChanged [GUEST]");
        assertEquals("guest", awaitRequest("common.get_service").getJSONObject("params").getString("role"));
        assertFalse(gateway.shouldInputPasscode());

        // A newly assigned host has not passed the passcode yet.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.assign_role\",\"params\":{\"role\":\"host\"},\"id\":102}");
        await(() -> state.getRole() == StateGateway.Role.HOST);
        assertTrue(gateway.shouldInputPasscode());
    }

    @Test
    public void streamRequestsAndTheirAnswersMoveTheMirrorState() throws Exception {
        // A wait result to request_stream moves the mirror state from IDLE to WAIT_FOR_REPLY.
        gateway.sendRequestStream();
        reply(awaitRequest("common.request_stream"), "{\"result\":\"wait\"}");
        await(() -> state.getMirrorState() == StateGateway.MirrorState.WAIT_FOR_REPLY);

        // splitnum 2 and position 1 reach the listener in that order, as onWaitRequestStream [2,
        // 1].
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.waiting_request_stream\",\"params\":{\"splitnum\":2,\"position\":1},\"id\":30}");
        awaitEvent("onWaitRequestStream [2, 1]");

        // A deny answer takes the state from WAIT_FOR_REPLY back to IDLE.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.answer_request_stream\",\"params\":{\"result\":\"deny\"},\"id\":31}");
        awaitEvent("onWaitRequestStreamAnswered [deny]");
        assertEquals(StateGateway.MirrorState.IDLE, state.getMirrorState());
        // Each answer is acknowledged under the receiver's own request id.
        assertEquals(0, awaitMessage("\"id\":31").getInt("result"));

        // setMirrorStart(null) puts the state in MIRROR, so the full-screen wait below becomes
        // MIRROR_AND_WAIT_FOR_REPLY rather than WAIT_FOR_REPLY.
        state.setMirrorStart(null);
        gateway.sendRequestStreamFullScreen();
        reply(awaitRequest("common.request_stream_fullscreen"), "{\"result\":\"wait\"}");
        await(() -> state.getMirrorState() == StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY);
        // An allow answer drops the waiting part and leaves MIRROR.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.answer_request_stream_fullscreen\",\"params\":{\"result\":\"allow\"},\"id\":32}");
        awaitEvent("onRequestStreamFullScreenAnswered [allow]");
        assertEquals(StateGateway.MirrorState.MIRROR, state.getMirrorState());
        assertEquals(0, awaitMessage("\"id\":32").getInt("result"));
    }

    @Test
    public void hostAnswersAGuestOnceAndASecondGuestIsDenied() throws Exception {
        // Collects what the host itself answered, to check that only the first of two hostReply
        // calls is reported.
        List<BaseStampedEnvelope.REPLY> selfReplies = new CopyOnWriteArrayList<>();
        gateway.addSelfHostReplyListener(selfReplies::add);
        // Guest A asks with id 40; the gateway answers that id with a nested result of "wait" and
        // passes hostname and ip_address to onGuestRequest.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.ask_request_stream\",\"params\":{\"hostname\":\"Guest A\",\"ip_address\":\"guest-a\"},\"id\":40}");
        awaitEvent("onGuestRequest [Guest A, guest-a");
        JSONObject wait = awaitMessage("\"id\":40");
        assertEquals("wait", wait.getJSONObject("result").getString("result"));

        // While Guest A still waits, a second asker is denied at once without asking the host, by
        // an answer_request_stream naming guest-b.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.ask_request_stream\",\"params\":{\"hostname\":\"Guest B\",\"ip_address\":\"guest-b\"},\"id\":41}");
        JSONObject denied = awaitRequest("common.answer_request_stream").getJSONObject("params");
        assertEquals("guest-b", denied.getString("ip_address"));
        assertEquals("deny", denied.getString("result"));

        // Two replies in a row: ALLOW goes out for guest-a, and DENY finds no pending guest and
        // sends nothing, as the count of two answer_request_stream messages at the end confirms.
        gateway.hostReply(BaseStampedEnvelope.REPLY.ALLOW);
        gateway.hostReply(BaseStampedEnvelope.REPLY.DENY);
        JSONObject allowed = awaitRequest("common.answer_request_stream").getJSONObject("params");
        assertEquals("guest-a", allowed.getString("ip_address"));
        assertEquals("allow", allowed.getString("result"));
        assertEquals(Arrays.asList(BaseStampedEnvelope.REPLY.ALLOW), selfReplies);

        // A full-screen request answered FULLSCREEN is allowed in the full-screen answer.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.ask_request_stream_fullscreen\",\"params\":{\"hostname\":\"Guest C\",\"ip_address\":\"guest-c\"},\"id\":42}");
        awaitEvent("onGuestRequestFullScreen [Guest C");
        // FULLSCREEN is the host's answer to a full-screen request and goes out as "allow" in
        // answer_request_stream_fullscreen.
        gateway.hostReply(BaseStampedEnvelope.REPLY.FULLSCREEN);
        JSONObject full = awaitRequest("common.answer_request_stream_fullscreen").getJSONObject("params");
        assertEquals("allow", full.getString("result"));
        assertEquals("guest-c", full.getString("ip_address"));
        // The second hostReply sent nothing.
        assertEquals(2, receiver.getMessages().stream().filter(m -> m.contains("\"common.answer_request_stream\"")).count());
    }

    @Test
    public void cancellingSentOrReceivedDropsTheRequest() throws Exception {
        gateway.sendRequestStream();
        reply(awaitRequest("common.request_stream"), "{\"result\":\"wait\"}");
        await(() -> state.getMirrorState() == StateGateway.MirrorState.WAIT_FOR_REPLY);
        // Cancelling the phone's own pending request sends cancel_request_stream, returns the
        // state to IDLE and calls onCancelRequestStreamSend with no arguments.
        gateway.sendCancelRequestStream();
        awaitRequest("common.cancel_request_stream");
        assertEquals(StateGateway.MirrorState.IDLE, state.getMirrorState());
        assertTrue(events.contains("onCancelRequestStreamSend []"));

        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.ask_request_stream\",\"params\":{\"hostname\":\"Guest A\",\"ip_address\":\"guest-a\"},\"id\":50}");
        awaitEvent("onGuestRequest");
        // The receiver cancels Guest A's request with id 51, so the host reply that follows has no
        // guest left to answer.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.cancel_request_stream\",\"id\":51}");
        awaitEvent("onCancelRequestStreamReceived");
        gateway.hostReply(BaseStampedEnvelope.REPLY.ALLOW);
        // No message can be awaited when none must appear, so the helper gives the gateway time
        // before the check.
        shadowIdleAndWait();
        // No message naming answer_request_stream exists, so the ALLOW after the cancel was
        // dropped.
        assertNull(lastWith(receiver.getMessages(), "answer_request_stream"));
    }

    @Test
    public void castModesAreSetOnTheReceiverAndNotifiedModeIsKept() throws Exception {
        // Each enable call sends its own set_cast_mode request; the awaits below expect them in
        // call order, one flag each: locking, shared_screen, standby.
        gateway.enableLockMode();
        gateway.enableMultiScreenMode();
        gateway.enableStandByMode();
        assertTrue(awaitRequest("common.set_cast_mode").getJSONObject("params").getBoolean("locking"));
        assertTrue(awaitRequest("common.set_cast_mode").getJSONObject("params").getBoolean("shared_screen"));
        assertTrue(awaitRequest("common.set_cast_mode").getJSONObject("params").getBoolean("standby"));

        // A receiver notice stores all four flags as the cast mode, and, like a service reply, it
        // moves the connection state to CONNECTED.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.notify_cast_mode\",\"params\":{\"auto_allowed\":false,\"shared_screen\":true,\"locking\":true,\"standby\":false},\"id\":60}");
        await(() -> state.getCastMode() != null);
        assertTrue(state.getCastMode().locking);
        assertTrue(state.getCastMode().shared_screen);
        assertFalse(state.getCastMode().auto_allowed);
        // A cast-mode notice is a first connect too.
        assertEquals(StateGateway.ConnectionState.CONNECTED, state.getConnectionState());
    }

    @Test
    public void disconnectsLeaveTheSenderDisconnected() throws Exception {
        connectAndGetService();
        // While the receiver answers, a heartbeat goes to it every second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> lastWith(receiver.getMessages(), "\"method\":\"heartbeat\"") != null);
        gateway.sendDisconnectAll();
        awaitRequest("common.disconnect_all");
        // Reason 1 and message "bye" reach disconnectFromDongle unchanged and leave the state
        // DISCONNECTED.
        receiverSends("{\"jsonrpc\":\"2.0\",\"method\":\"common.disconnect\",\"params\":{\"reason\":1,\"message\":\"bye\"},\"id\":70}");
        awaitEvent("disconnectFromDongle [1, bye]");
        assertEquals(StateGateway.ConnectionState.DISCONNECTED, state.getConnectionState());

        // The next service reply is a first connect again; then the receiver goes away.
        gateway.sendGetService();
        reply(awaitRequest("common.get_service"), "{}");
        await(() -> state.getConnectionState() == StateGateway.ConnectionState.CONNECTED);
        // Losing the socket reports reason 0 with the fixed message "HostControl Disconnected".
        receiver.dropMessageConnection();
        awaitEvent("disconnectFromDongle [0, HostControl Disconnected]");
        assertEquals(StateGateway.ConnectionState.DISCONNECTED, state.getConnectionState());

        // destroy clears the singleton, so getInstance returns null, and it forgets the device
        // info.
        gateway.destroy();
        assertNull(HostControlGateway.getInstance());
        assertNull(gateway.getDeviceInfo());
    }

    @Test
    public void aRefusedConnectionIsAConnectionError() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port from the system; closing the socket at once leaves a
        // port where nothing listens, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The shared gateway from connect() is destroyed first; a fresh instance is made with new
        // and gets its own recording listener.
        gateway.destroy();
        HostControlGateway other = new HostControlGateway();
        other.addHostControlListener(record(HostControlMessageApi.HostControlMessageListener.class));
        // The closed port fills both port arguments, so every connection attempt is refused.
        other.connect(new DeviceInfo(InetAddress.getLoopbackAddress().getHostAddress(), closedPort, closedPort, null), RuntimeEnvironment.getApplication());
        awaitEvent("onConnectionError");
        other.destroy();
    }

    @Test
    public void anEncryptedSessionEncryptsBothWays() throws Exception {
        // Sixteen ASCII characters make a 16-byte AES-128 key.
        String sessionKey = "0123456789abcdef";
        // The description reply hands over the session key encrypted with a fixed key; from then
        // on both directions use the session key.
        String encryptedKey = EncryptUtil.EncryptAES(sessionKey, "YOUR_16_BYTE_KEY", "AES/CBC/PKCS5Padding");
        reply(awaitRequest("common.set_device_description"), "{\"key\":\"" + encryptedKey + "\"}");
        awaitEvent("onDescriptionSet");

        gateway.sendRequestStream();
        String[] line = new String[1];
        // Encrypted messages are lines prefixed "JSONRPC:3:"; the one-element array lets the
        // lambda hand the matching line out.
        await(() -> (line[0] = lastWith(receiver.getMessages(), "JSONRPC:3:")) != null);
        // Splitting with limit 3 keeps everything after the second colon, the ciphertext, as the
        // third part.
        JSONObject request = new JSONObject(EncryptUtil.DecryptAES(line[0].split(":", 3)[2], sessionKey, "AES/CBC/PKCS5Padding"));
        assertEquals("common.request_stream", request.getString("method"));

        // The answer reuses the decrypted request's id and travels encrypted the same way; only if
        // the gateway decrypts it does the state reach WAIT_FOR_REPLY.
        String answer = "{\"jsonrpc\":\"2.0\",\"id\":" + request.getInt("id") + ",\"result\":{\"result\":\"wait\"}}";
        receiver.sendMessage("JSONRPC:3:" + EncryptUtil.EncryptAES(answer, sessionKey, "AES/CBC/PKCS5Padding"));
        await(() -> state.getMirrorState() == StateGateway.MirrorState.WAIT_FOR_REPLY);
    }

    /**
     * Used where a test checks that something did not happen: it gives other threads 200 ms, then
     * passes once through await with a condition that holds at once.
     */
    private static void shadowIdleAndWait() throws InterruptedException {
        Thread.sleep(200);
        await(() -> true);
    }
}
