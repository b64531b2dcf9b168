/*
 * Speaks a JSON-RPC control protocol with a connected receiver over a MessageApi link, sending
 * requests such as device description, service lookup, stream requests and cast-mode changes, and
 * turning incoming messages into HostControlMessageListener callbacks. Each outgoing request takes
 * the next currentRPCId, and when a reply is expected the id is recorded in waitResponseMap so a
 * reply carrying only an id can be routed back to its method. Incoming requests are recognised by
 * method name through functionTable. A background looper thread sends a heartbeat every second
 * while the peer's address answers a reachability check. An encryption key learned from the
 * set_device_description reply switches later traffic to the encrypted command type.
 */
package com.teltetix.quattropod.hostcontrol;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;
import com.teltetix.quattropod.castmode.CastMode;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.util.EncryptUtil;
import com.teltetix.utils.Utils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HostControlMessageApi {

  /**
   * Command types handed to MessageApi.sendJSONRPC; type 7 marks payloads that sendJSONRPC(int,
   * JSONObject) AES-encrypts when a session key is held.
   */
  private static final int COMMAND_JSONRPC = 6;
  private static final int COMMAND_JSONRPC_ENCRYPT = 7;
  /**
   * Delay in milliseconds, used both for the first beat after the thread starts and for each
   * reschedule.
   */
  private static final int HEARTBEAT_PERIOD = 1000;

  /**
   * Host-control version advertised in set_device_description; no shown code changes it.
   */
  private static int hostControlApVer = 2;
  /**
   * Static, so shared by every instance: parseMessageString overwrites it with the version field
   * of each received message, and a value of 3 makes onReceiveMessage decrypt the payload.
   */
  private static int jsonRPCVer = 2;
  private static String jsonRPCVerStr = "2.0";
  /**
   * Used only to decrypt the session key delivered in the set_device_description reply.
   */
  private static final String mPredefinedKey = "YOUR_16_BYTE_KEY";
  /**
   * Static session key; while it is empty, neither direction encrypts or decrypts, whatever the
   * command type.
   */
  private static String mRealKey = "";

  private HostControlMessageListener hostControlMessageListener;
  private MessageApi msgApi = null;
  private LooperThread networkThread;
  private DescriptionItem descriptionItem;

  /**
   * Command type for most outgoing messages; each set_device_description reply sets it to the
   * encrypted or plain type.
   */
  private int mEncryptType = COMMAND_JSONRPC;
  /**
   * Next JSON-RPC id; it grows by one per request sent and per guest request handed out as an
   * envelope, so envelope reply ids share this sequence.
   */
  private int currentRPCId = 0;
  /**
   * Ids of requests awaiting a reply, mapped to their method; getMethodID removes an entry when it
   * routes the reply, so a second reply with the same id is dropped.
   */
  private HashMap<Integer, HostControlRPCMethod.RPCMethodID> waitResponseMap = new HashMap<>();
  private DeviceInfo deviceInfo;
  private HashMap<String, HostControlRPCMethod.RPCMethodID> functionTable = null;
  /**
   * Rescheduled by sendHeartbeat after each beat and cleared by releaseHeartBeat.
   */
  private HeartbeatRunnable heartbeatRunnable = new HeartbeatRunnable();

  public void setHostControlMessageListener(HostControlMessageListener listener){
    this.hostControlMessageListener = listener;
  }

  public void setDescriptionItem(DescriptionItem item){
    this.descriptionItem = item;
  }

  /**
   * Builds the method table, opens the link and starts the heartbeat thread; the listener should
   * be set first, because the connection callbacks call it without a null check.
   */
  public void initMessageApi(DeviceInfo dev) {
    initTable();
    this.deviceInfo = dev;
    msgApi = new MessageApiBuilder(EzCastSdk.getSharedSdk(), dev)
        .setConnectionManager(new MessageApi.ConnectionManager() {
          @Override
          public void onDisconnect(MessageApi messageApi) {
            hostControlMessageListener.disconnectFromDongle(0, "HostControl Disconnected");
            // Both failure paths tell the listener and then tear down the link and the heartbeat
            // thread.
            release();
          }

          @Override
          public void onConnectionFailed(Api api, Exception e) {
            hostControlMessageListener.onConnectionError(e);
            release();
          }
        })
        .setMessageListener(new MessageApi.MessageListener() {
          @Override
          public void onReceiveMessage(MessageApi messageApi, String s) {
            // Messages without the JSONRPC prefix are ignored.
            if (s.startsWith("JSONRPC")) {
              // Besides extracting the payload, this stores the message's version in jsonRPCVer,
              // which the decrypt check below reads.
              String jsonStr = parseMessageString(s);
              try {
                // if Enctype == encrypted and have the key
                if (3 == jsonRPCVer && !mRealKey.isEmpty()) {
                  jsonStr = EncryptUtil.DecryptAES(jsonStr, mRealKey, "AES/CBC/PKCS5Padding");
                }
                // A payload that is not valid JSON is only logged.
                JSONObject jobj = new JSONObject(jsonStr);
                handleReceiveJSON(jobj);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
        })
        .build();
    msgApi.connect();
    networkThread = new LooperThread();
    networkThread.start();
  }

  /**
   * Maps method names the peer may send to method ids; a name missing from the table makes
   * getMethodID return null and the message is dropped.
   */
  private void initTable() {
    functionTable = new HashMap<>();
    functionTable.put("common.assign_role", HostControlRPCMethod.RPCMethodID.RPC_METHOD_ASSIGN_ROLE);
    functionTable.put("common.get_device_description", HostControlRPCMethod.RPCMethodID.RPC_METHOD_GET_DEVICE_DESCROPTION);
    functionTable.put("common.set_device_description", HostControlRPCMethod.RPCMethodID.RPC_METHOD_SET_DEVICE_DESCROPTION);
    functionTable.put("common.get_service", HostControlRPCMethod.RPCMethodID.RPC_METHOD_GET_SERVICE);
    functionTable.put("common.disconnect", HostControlRPCMethod.RPCMethodID.RPC_METHOD_DISCONNECT);
    functionTable.put("common.ask_request_stream", HostControlRPCMethod.RPCMethodID.RPC_METHOD_ASK_REQUEST_STREAM);
    functionTable.put("common.cancel_request_stream", HostControlRPCMethod.RPCMethodID.RPC_METHOD_CANCEL_REQUEST_STREAM);
    functionTable.put("common.answer_request_stream", HostControlRPCMethod.RPCMethodID.RPC_METHOD_ANSWER_REQUEST_STREAM);
    functionTable.put("common.request_stream", HostControlRPCMethod.RPCMethodID.RPC_METHOD_REQUEST_STREAM);
    functionTable.put("common.request_stream_fullscreen", HostControlRPCMethod.RPCMethodID.RPC_METHOD_REQUEST_STREAM_FULLSCREEN);
    functionTable.put("common.ask_request_stream_fullscreen", HostControlRPCMethod.RPCMethodID.RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN);
    functionTable.put("common.answer_request_stream_fullscreen", HostControlRPCMethod.RPCMethodID.RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN);
    functionTable.put("common.disconnect_all", HostControlRPCMethod.RPCMethodID.RPC_METHOD_DISCONNECT_ALL);
    functionTable.put("common.waiting_request_stream", HostControlRPCMethod.RPCMethodID.RPC_METHOD_WAIT_REQUEST_STREAM);
    functionTable.put("common.audio_delay_up", HostControlRPCMethod.RPCMethodID.RPC_METHOD_INCREASE_AUDIO_DELAY);
    functionTable.put("common.audio_delay_down", HostControlRPCMethod.RPCMethodID.RPC_METHOD_DECREASE_AUDIO_DELAY);
    functionTable.put("common.get_ota_config", HostControlRPCMethod.RPCMethodID.RPC_METHOD_GET_OTA_CONFIG);
    functionTable.put("common.notify_cast_mode", HostControlRPCMethod.RPCMethodID.RPC_METHOD_NOTIFY_CAST_MODE);
    functionTable.put("common.set_cast_mode", HostControlRPCMethod.RPCMethodID.RPC_METHOD_SET_CAST_MODE);
  }

  /**
   * Clears the listener first, so handlers that check for null stay silent for messages still
   * arriving; clearing deviceInfo makes a heartbeat already queued return at once.
   */
  public void release(){
    this.hostControlMessageListener = null;
    if (msgApi != null) {
      msgApi.disconnect();
      msgApi = null;
    }
    releaseHeartBeat();
    this.deviceInfo = null;
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  /**
   * Encrypts only when the encrypted type is asked for and a key is held; with type 7 but no key,
   * plain text still goes out marked as type 7.
   */
  private void sendJSONRPC(int encType, JSONObject jsonObj) {
    if (jsonObj != null) {
      String jsonStr = jsonObj.toString();
      if (encType == COMMAND_JSONRPC_ENCRYPT && !mRealKey.isEmpty()) {
        jsonStr = EncryptUtil.EncryptAES(jsonStr, mRealKey, "AES/CBC/PKCS5Padding");
      }
      if (msgApi != null)
        msgApi.sendJSONRPC(encType, jsonStr);
    }
  }

  /**
   * Sends with no command type and never encrypts; used for set_device_description, the request
   * whose reply delivers the key.
   */
  private void sendJSONRPC(JSONObject jsonObj) {
    if (msgApi != null && jsonObj != null) {
      msgApi.sendJSONRPC(jsonObj.toString());
    }
  }

  /**
   * Missing splitnum or position default to 1; a missing params object is only logged and the
   * listener is not called.
   */
  private void handleWaitRequestStream(JSONObject object) {
    try {
      JSONObject params = object.getJSONObject("params");
      int splitnum = params.optInt("splitnum", 1);
      int position = params.optInt("position", 1);

      if (hostControlMessageListener != null)
        hostControlMessageListener.onWaitRequestStream(splitnum, position);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Acts only when the peer sends answer_request_stream as a request: it acknowledges with result
   * 0 under the peer's id, then passes the peer's result on. When the message is the reply to our
   * own StampedEnvelope answer, its id was pending, so isRequest is false and nothing happens.
   */
  private void handleAnswerRequesStream(JSONObject object, boolean isRequest) {
    if (isRequest) {
      try {
        JSONObject jobjparams = object.getJSONObject("params");
        String res = jobjparams.getString("result");

        // response
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("jsonrpc", jsonRPCVerStr);
        jsonObj.put("result", 0);
        jsonObj.put("id", object.getInt("id"));
        sendJSONRPC(mEncryptType, jsonObj);

        if (hostControlMessageListener != null) hostControlMessageListener.onWaitRequestStreamAnswered(res);
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Replies at once with result "wait" so the peer holds the request, and gives the listener a
   * FullStampedEnvelope to send the real decision later. The envelope takes the current id, say 5,
   * and the counter moves to 6 so the next request cannot reuse it.
   */
  private void handleAskRequestStreamFullScreen(JSONObject object) {
    try {
      JSONObject jobjparams = object.getJSONObject("params");
      String hostname = jobjparams.getString("hostname");
      String ipaddr = jobjparams.getString("ip_address");
      JSONObject jsonObj = new JSONObject();
      JSONObject jsonObj2 = new JSONObject();
      jsonObj.put("jsonrpc", jsonRPCVerStr);
      jsonObj.put("id", object.getInt("id"));
      jsonObj2.put("ip_address", ipaddr);
      jsonObj2.put("result", "wait");
      if (hostControlMessageListener != null)
        hostControlMessageListener.onGuestRequestFullScreen(hostname, ipaddr, new FullStampedEnvelope(ipaddr, currentRPCId));
      currentRPCId += 1;

      jsonObj.put("result", jsonObj2);
      sendJSONRPC(mEncryptType, jsonObj);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Same wait-then-envelope flow as the fullscreen variant, but with a StampedEnvelope and
   * onGuestRequest.
   */
  private void handleAskRequestStream(JSONObject object) {
    try {
      JSONObject jobjparams = object.getJSONObject("params");
      String hostname = jobjparams.getString("hostname");
      String ipaddr = jobjparams.getString("ip_address");

      JSONObject jsonObj = new JSONObject();
      JSONObject jsonObj2 = new JSONObject();
      jsonObj.put("jsonrpc", jsonRPCVerStr);
      jsonObj.put("id", object.getInt("id"));
      jsonObj2.put("ip_address", ipaddr);
      jsonObj2.put("result", "wait");

      if (hostControlMessageListener != null)
        hostControlMessageListener.onGuestRequest(hostname, ipaddr, new StampedEnvelope(ipaddr, currentRPCId));
      currentRPCId += 1;

      jsonObj.put("result", jsonObj2);
      sendJSONRPC(mEncryptType, jsonObj);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reply to sendRequestStreamFullScreen; the outcome is the string nested at result.result.
   */
  private void handleRequestStreamResponseFullScreen(JSONObject object) {
    try {
      JSONObject jobjresult = object.getJSONObject("result");
      String result = jobjresult.getString("result");

      if (hostControlMessageListener != null) hostControlMessageListener.onRequestStreamFullScreen(result);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Fullscreen counterpart of handleAnswerRequesStream, with the same acknowledge-then-notify
   * order and the same isRequest filter.
   */
  private void handleAnswerRequesStreamFullScreen(JSONObject object, boolean isRequest) {
    if (isRequest) {
      try {
        JSONObject jobjparams = object.getJSONObject("params");
        String res = jobjparams.getString("result");

        // response
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("jsonrpc", jsonRPCVerStr);
        jsonObj.put("result", 0);
        jsonObj.put("id", object.getInt("id"));
        sendJSONRPC(mEncryptType, jsonObj);

        if (hostControlMessageListener != null) hostControlMessageListener.onRequestStreamFullScreenAnswered(res);
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Acknowledges before telling the listener, so the peer gets its reply even when no listener is
   * set; role "host" in any letter case selects HOST and any other string GUEST.
   */
  private void handleAssignRole(JSONObject jobj) {
    try {
      JSONObject jobjparams = jobj.getJSONObject("params");
      int id = jobj.getInt("id");

      JSONObject jsonObj = new JSONObject();
      jsonObj.put("jsonrpc", jsonRPCVerStr);
      jsonObj.put("result", 0);
      jsonObj.put("id", id);
      sendJSONRPC(mEncryptType, jsonObj);

      if (hostControlMessageListener != null) {
        StateGateway.Role role = StateGateway.Role.GUEST;
        // A missing role throws here after the acknowledgement has already gone out, and only the
        // log shows it.
        if (jobjparams.getString("role").toLowerCase().equals("host")) {
          role = StateGateway.Role.HOST;
        }

        hostControlMessageListener.onAssignRole(role);
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Both reason and message are required; if either is missing the listener is not called.
   */
  private void handleDisconnect(JSONObject jobj) {
    try {
      JSONObject jobjparams = jobj.getJSONObject("params");

      int reason = jobjparams.getInt("reason");
      String msg = jobjparams.getString("message");

      if (hostControlMessageListener != null) hostControlMessageListener.disconnectFromDongle(reason, msg);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Sent through the one-argument sendJSONRPC, so never encrypted. descriptionItem must be set
   * before this call; each string is passed through JSONObject.quote so that quotes or
   * backslashes, for example in a device name like My "TV", stay valid JSON when formatted in.
   */
  public void sendSetDeviceDescription() {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.set_device_description");

      String capability = String.format("{\"capability\": {\"host_control\": {\"version\": %d}},\"hostname\": %s, \"app_version\":%s, \"unique_identifier\":%s, \"tx_info\":{\"os\":%s,\"country\":%s,\"language\":%s}}",
          getHostCtlApVer(), JSONObject.quote(descriptionItem.device_name), JSONObject.quote(descriptionItem.appversion), JSONObject.quote(descriptionItem.unique_id),
          JSONObject.quote(descriptionItem.os), JSONObject.quote(descriptionItem.country), JSONObject.quote(descriptionItem.language));
      JSONObject jobjparams = new JSONObject(capability);
      jobj.put("params", jobjparams);
      jobj.put("id", currentRPCId);
      // Registering the id lets the reply, which carries no method field, reach
      // handleSetDeviceDescriptionResponse.
      waitResponseMap.put(currentRPCId, HostControlRPCMethod.RPCMethodID.RPC_METHOD_SET_DEVICE_DESCROPTION);
      sendJSONRPC(jobj);
      currentRPCId += 1;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private int getHostCtlApVer() {
    return hostControlApVer;
  }

  /**
   * Reads the peer's host-control version, defaulting to 1 when absent, and the session key. A
   * non-empty key is decrypted with mPredefinedKey into mRealKey and switches later sends to the
   * encrypted type; an empty key switches back to plain and leaves mRealKey as it was. Nothing
   * happens when result is absent or not an object.
   */
  private void handleSetDeviceDescriptionResponse(JSONObject object) {
    JSONObject jobjresult = object.optJSONObject("result");
    if (jobjresult != null) {

      // get expected ver.
      JSONObject jsonret = jobjresult.optJSONObject("capability");
      if (jsonret != null) {
        JSONObject jsonret2 = jsonret.optJSONObject("host_control");
        if (jsonret2 != null) {
          int hostCtlVer = jsonret2.optInt("version", 1);
          if (hostControlMessageListener != null)
            hostControlMessageListener.onFwVersionGet(hostCtlVer);
        }
      }
      // get key
      String encryptkey = jobjresult.optString("key");
      if (!encryptkey.isEmpty()) {
        mRealKey = EncryptUtil.DecryptAES(encryptkey, mPredefinedKey, "AES/CBC/PKCS5Padding");
        mEncryptType = COMMAND_JSONRPC_ENCRYPT;
      } else {
        mEncryptType = COMMAND_JSONRPC;
      }

      if (hostControlMessageListener != null) {
        hostControlMessageListener.onDescriptionSet(jobjresult);
      }
    }
  }

  /**
   * Country and language come from the default Locale at call time, for example "US" and "en".
   */
  public void sendGetService(String role) {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.get_service");
      JSONObject jobjparams = new JSONObject();
      jobjparams.put("role", role);
      jobjparams.put("os", "android");
      jobjparams.put("country", Locale.getDefault().getCountry());
      jobjparams.put("language", Locale.getDefault().getLanguage());
      jobj.put("params", jobjparams);
      jobj.put("id", currentRPCId);
      waitResponseMap.put(currentRPCId, HostControlRPCMethod.RPCMethodID.RPC_METHOD_GET_SERVICE);
      sendJSONRPC(mEncryptType, jobj);
      currentRPCId += 1;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Converts the enum with translateRole and sends the request through the String overload.
   */
  public void sendGetService(StateGateway.Role mTargetNext) {
    sendGetService(translateRole(mTargetNext));
  }

  /**
   * Only HOST and GUEST are mapped; any other role yields an empty string, which is sent as is.
   */
  private String translateRole(StateGateway.Role role) {
    String nextRole = "";
    switch (role) {
      case HOST:
        nextRole = "host";
        break;
      case GUEST:
        nextRole = "guest";
        break;
    }
    return nextRole;
  }

  /**
   * If result is missing, the error is logged and the listener receives null.
   */
  private void handleGetServiceResponse(JSONObject object) {
    JSONObject jobjret = null;
    try {
      jobjret = object.getJSONObject("result");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (hostControlMessageListener != null)
      hostControlMessageListener.onServiceGet(jobjret);
  }

  /**
   * The params object is turned back into text and parsed with Gson, so CastMode fields are filled
   * by matching JSON keys.
   */
  private void handleNotifyCastMode(JSONObject object) {
    JSONObject jobjret = null;
    try {
      jobjret = object.getJSONObject("params");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (hostControlMessageListener != null) {
      CastMode castmode = new Gson().fromJson(jobjret.toString(), CastMode.class);
      hostControlMessageListener.onNotifyCastMode(castmode);
    }
  }

  /**
   * The registered id routes the reply to handleRequestStreamResponse.
   */
  public void sendRequestStream() {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.request_stream");
      jobj.put("id", currentRPCId);
      waitResponseMap.put(currentRPCId, HostControlRPCMethod.RPCMethodID.RPC_METHOD_REQUEST_STREAM);
      sendJSONRPC(mEncryptType, jobj);
      currentRPCId += 1;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void sendRequestStreamFullScreen() {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.request_stream_fullscreen");
      jobj.put("id", currentRPCId);
      waitResponseMap.put(currentRPCId, HostControlRPCMethod.RPCMethodID.RPC_METHOD_REQUEST_STREAM_FULLSCREEN);
      sendJSONRPC(mEncryptType, jobj);
      currentRPCId += 1;

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The listener receives the inner result string, for example "wait".
   */
  private void handleRequestStreamResponse(JSONObject object) {
    try {
      JSONObject jsonret = object.getJSONObject("result");
      String res = jsonret.getString("result");

      if (hostControlMessageListener != null) hostControlMessageListener.onWaitRequestStreamResponse(res);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The listener hears onCancelRequestStreamSend right after the send, without waiting for the
   * reply. Raising the counter before sending does no harm, because the id is already in both the
   * map and the message.
   */
  public void sendCancelRequestStream() {
    JSONObject jobj = null;
    try {
      jobj = new JSONObject();
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.cancel_request_stream");
      jobj.put("id", currentRPCId);
      waitResponseMap.put(currentRPCId, HostControlRPCMethod.RPCMethodID.RPC_METHOD_CANCEL_REQUEST_STREAM);
      currentRPCId += 1;
      sendJSONRPC(mEncryptType, jobj);
      if (hostControlMessageListener != null) hostControlMessageListener.onCancelRequestStreamSend();
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * When the peer sends cancel as a request, this sends a cancel request of its own under a new id
   * and then notifies. The peer's reply to that request has a pending id, so it arrives here with
   * isRequest false and is ignored.
   */
  private void handleSendCancelRequestStream(JSONObject object, boolean isRequest) {
    if (isRequest) {
      try {
        JSONObject jobj = new JSONObject();
        jobj.put("jsonrpc", jsonRPCVerStr);
        jobj.put("method", "common.cancel_request_stream");
        jobj.put("id", currentRPCId);
        waitResponseMap.put(currentRPCId, HostControlRPCMethod.RPCMethodID.RPC_METHOD_CANCEL_REQUEST_STREAM);
        sendJSONRPC(mEncryptType, jobj);
        currentRPCId += 1;
        if (hostControlMessageListener != null) hostControlMessageListener.onCancelRequestStreamReceived();
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
  }


  private void handleDisconnectAll(JSONObject object) {
  }

  /**
   * The registered id routes the reply to handleDisconnectAll.
   */
  public void sendDisconnectAll() {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.disconnect_all");
      jobj.put("id", currentRPCId);
      waitResponseMap.put(currentRPCId, HostControlRPCMethod.RPCMethodID.RPC_METHOD_DISCONNECT_ALL);
      sendJSONRPC(mEncryptType, jobj);
      currentRPCId += 1;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Splits the frame and, as a side effect, stores the version in the static jsonRPCVer. The
   * payload is rejoined with ':' because JSON may contain colons: JSONRPC:2:{"a":1} splits into
   * JSONRPC, 2, {"a" and 1}, giving version 2 and payload {"a":1}. Fewer than three parts returns
   * null.
   */
  private static String parseMessageString(String mesgstr) {
    // JSONRPC:<version>:<payload>
    String[] elements = mesgstr.split(":");
    int elementsCount = elements.length;
    if (elementsCount >= 3) {
      jsonRPCVer = Integer.valueOf(elements[1]);
      return Utils.concatStringsWithSeparator(Arrays.asList(Arrays.copyOfRange(elements, 2, elementsCount)), ":");
    } else {
      return null;
    }
  }

  /**
   * isRequest must be read before getMethodID, which removes the pending id. A message is treated
   * as a reply only when its id is pending, and one without an id counts as a request.
   */
  private void handleReceiveJSON(JSONObject jobj) {
    boolean isRequest = true;
    try {
      isRequest = !waitResponseMap.containsKey(jobj.getInt("id"));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Unknown method names and unmatched reply ids give null here; methods with no case below also
    // fall through silently.
    HostControlRPCMethod.RPCMethodID method = getMethodID(jobj);
    if (method == null)
      return;
    switch (method) {
      case RPC_METHOD_ASSIGN_ROLE:
        handleAssignRole(jobj);
        break;
      case RPC_METHOD_SET_DEVICE_DESCROPTION:
        handleSetDeviceDescriptionResponse(jobj);
        break;
      case RPC_METHOD_GET_SERVICE:
        handleGetServiceResponse(jobj);
        break;
      case RPC_METHOD_DISCONNECT:
        handleDisconnect(jobj);
        break;
      case RPC_METHOD_ASK_REQUEST_STREAM:
        handleAskRequestStream(jobj);
        break;
      case RPC_METHOD_CANCEL_REQUEST_STREAM:
        handleSendCancelRequestStream(jobj, isRequest);
        break;
      case RPC_METHOD_ANSWER_REQUEST_STREAM:
        handleAnswerRequesStream(jobj, isRequest);
        break;
      case RPC_METHOD_REQUEST_STREAM:
        handleRequestStreamResponse(jobj);
        break;
      case RPC_METHOD_REQUEST_STREAM_FULLSCREEN:
        handleRequestStreamResponseFullScreen(jobj);
        break;
      case RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN:
        handleAskRequestStreamFullScreen(jobj);
        break;
      case RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN:
        handleAnswerRequesStreamFullScreen(jobj, isRequest);
        break;
      case RPC_METHOD_DISCONNECT_ALL:
        handleDisconnectAll(jobj);
        break;
      case RPC_METHOD_WAIT_REQUEST_STREAM:
        handleWaitRequestStream(jobj);
        break;
      case RPC_METHOD_NOTIFY_CAST_MODE:
        handleNotifyCastMode(jobj);
        break;
    }
  }

  /**
   * A message with a method field is a request and is looked up in functionTable. Otherwise it is
   * a reply, matched by id and removed from waitResponseMap so it is dispatched at most once.
   */
  private HostControlRPCMethod.RPCMethodID getMethodID(JSONObject jobj) {
    if (jobj.has("method")) {
      try {
        String methodstr = jobj.getString("method");
        if (methodstr != null)
          return functionTable.get(methodstr);
        else
          return null;
      } catch (JSONException e) {
        if (hostControlMessageListener != null) e.printStackTrace();
        return null;
      }

    } else {
      try {
        int id = jobj.getInt("id");
        if (waitResponseMap.containsKey(id)) {
          return waitResponseMap.remove(id); //return for last ID
        } else
          return null;
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
    }
  }


  /**
   * Runs on the looper thread. Each beat first checks the peer's address with a 15-second
   * reachability timeout, which blocks that thread. If it is reachable, a heartbeat with no id, so
   * no reply is tracked, is sent and the next beat is scheduled one period later. If it is
   * unreachable, or an IOException occurs, nothing is rescheduled and the heartbeat stops.
   */
  private void sendHeartbeat() {
    if (deviceInfo == null)
      return;
    try {
      if (deviceInfo.getIpAddress().isReachable(15000)) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("jsonrpc", jsonRPCVerStr);
        jsonObj.put("method", "heartbeat");
        sendJSONRPC(mEncryptType, jsonObj);
        if (getNetworkHandler() != null) {
          getNetworkHandler().postDelayed(heartbeatRunnable, HEARTBEAT_PERIOD);
        }
      } else {
        if (hostControlMessageListener != null)
          hostControlMessageListener.disconnectFromDongle(0, "SERVER UNREACHABLE..");
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Null before initMessageApi and after releaseHeartBeat; otherwise it may block until the thread
   * has created its handler.
   */
  protected Handler getNetworkHandler() {
    return (networkThread != null) ? networkThread.getHandler() : null;
  }

  private class HeartbeatRunnable implements Runnable {
    @Override
    public void run() {
      sendHeartbeat();
    }
  }

  /**
   * Thread that runs an Android Looper; the heartbeat runnable is posted to its Handler.
   */
  private class LooperThread extends Thread {
    private Handler handler;
    private Looper myLooper;

    // Waits for run() to make the handler, so a release right after start finds it.
    protected synchronized Handler getHandler() {
      // Looping rather than a single wait keeps a spurious wakeup from returning a null handler.
      while (handler == null) {
        try {
          wait();
        } catch (InterruptedException e) {
          return null;
        }
      }
      return handler;
    }

    @Override
    public void run() {
      // Looper.prepare must come before new Handler(), which binds to the calling thread's looper.
      Looper.prepare();
      myLooper = Looper.myLooper();
      handler = new Handler();
      // getNetworkHandler does not block here, because handler was set on the line above.
      getNetworkHandler().postDelayed(heartbeatRunnable, HEARTBEAT_PERIOD);
      synchronized (this) {
        // Wakes any caller parked in getHandler.
        notifyAll();
      }
      Looper.loop();
    }

    /**
     * Quitting ends Looper.loop, so run returns and the thread can be joined.
     */
    public void stopLooper() {
      if (myLooper != null) {
        myLooper.quit();
      }
    }
  }

  /**
   * Removes the queued beat before quitting the looper, waits up to 3 seconds for the thread to
   * end, and then drops both the thread and the runnable.
   */
  public void releaseHeartBeat() {
    if (networkThread != null) {
      getNetworkHandler().removeCallbacks(heartbeatRunnable);
      networkThread.stopLooper();
      try {
        networkThread.join(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      networkThread = null;
    }
    heartbeatRunnable = null;
  }

  /**
   * set_cast_mode requests are not put in waitResponseMap, so getMethodID drops a reply that
   * carries only their id. Lock mode turns auto-allow and screen sharing off and locking on.
   */
  public void enableLockMode(){
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.set_cast_mode");
      jobj.put("id", currentRPCId);
      JSONObject para = new JSONObject();
      para.put("auto_allowed", false);
      para.put("shared_screen", false);
      para.put("locking", true);
      jobj.put("params", para);
      sendJSONRPC(mEncryptType, jobj);
      currentRPCId += 1;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Multi-screen allows auto casting and shared screen, with locking off.
   */
  public void enableMultiScreenMode(){
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.set_cast_mode");
      jobj.put("id", currentRPCId);
      JSONObject para = new JSONObject();
      para.put("auto_allowed", true);
      para.put("shared_screen", true);
      para.put("locking", false);
      jobj.put("params", para);
      sendJSONRPC(mEncryptType, jobj);
      currentRPCId += 1;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Keeps auto casting allowed while turning off both sharing and locking.
   */
  public void disableMultiScreenMode() {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.set_cast_mode");
      jobj.put("id", currentRPCId);
      JSONObject para = new JSONObject();
      para.put("auto_allowed", true);
      para.put("shared_screen", false);
      para.put("locking", false);
      jobj.put("params", para);
      sendJSONRPC(mEncryptType, jobj);
      currentRPCId += 1;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Leaving lock mode uses the same flags as leaving multi-screen mode.
   */
  public void disableLockMode(){
    disableMultiScreenMode();
  }

  /**
   * Sends the host's decision on a guest's stream request under the id the envelope was stamped
   * with, naming the guest by address. Registering that id makes the peer's reply arrive as a
   * non-request, which handleAnswerRequesStream ignores.
   */
  public class StampedEnvelope extends BaseStampedEnvelope {
    public StampedEnvelope(String replyTo, int replyId) {
      super(replyTo, replyId);
    }

    @Override
    public void send(REPLY reply) {
      try {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("jsonrpc", jsonRPCVerStr);
        jsonObj.put("id", replyId);
        jsonObj.put("method", "common.answer_request_stream");

        JSONObject jobj = new JSONObject();
        jobj.put("result", convertEnumToString(reply));
        jobj.put("ip_address", replyTo);
        jsonObj.put("params", jobj);

        waitResponseMap.put(replyId, HostControlRPCMethod.RPCMethodID.RPC_METHOD_ANSWER_REQUEST_STREAM);
        sendJSONRPC(mEncryptType, jsonObj);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Fullscreen counterpart of StampedEnvelope; a FULLSCREEN reply is sent as ALLOW, and other
   * replies are sent unchanged.
   */
  public class FullStampedEnvelope extends BaseStampedEnvelope {
    public FullStampedEnvelope(String replyTo, int replyId) {
      super(replyTo, replyId);
    }

    @Override
    public void send(REPLY reply) {
      try {
        REPLY sendReply = reply;
        if(reply.equals(REPLY.FULLSCREEN))
          sendReply = REPLY.ALLOW;

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("jsonrpc", jsonRPCVerStr);
        jsonObj.put("id", replyId);
        jsonObj.put("method", "common.answer_request_stream_fullscreen");

        JSONObject jobj = new JSONObject();
        jobj.put("result", convertEnumToString(sendReply));
        jobj.put("ip_address", replyTo);
        jsonObj.put("params", jobj);

        waitResponseMap.put(replyId, HostControlRPCMethod.RPCMethodID.RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN);
        sendJSONRPC(mEncryptType, jsonObj);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Sends only the standby flag; the other cast-mode flags are left out of params.
   */
  public void enableStandByMode() {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("jsonrpc", jsonRPCVerStr);
      jobj.put("method", "common.set_cast_mode");
      jobj.put("id", currentRPCId);
      JSONObject para = new JSONObject();
      para.put("standby", true);
      jobj.put("params", para);
      sendJSONRPC(mEncryptType, jobj);
      currentRPCId += 1;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Receives the events decoded above; calls come from whichever thread delivers the message, or
   * from the looper thread when the heartbeat finds the peer unreachable.
   */
  public interface HostControlMessageListener {
    void onConnectionError(Exception e);
    void onFwVersionGet(int version);
    void onDescriptionSet(JSONObject object);
    void onServiceGet(JSONObject object);
    void onNotifyCastMode(CastMode castmode);
    void onAssignRole(StateGateway.Role role);
    void disconnectFromDongle(int reason, String message);
    void onWaitRequestStream(int splitnum, int position);
    void onWaitRequestStreamResponse(String res);
    void onWaitRequestStreamAnswered(String res);
    void onRequestStreamFullScreen(String result);
    void onRequestStreamFullScreenAnswered(String res);
    void onCancelRequestStreamSend();
    void onCancelRequestStreamReceived();
    void onGuestRequest(String hostname, String ipAddress, StampedEnvelope stampedEnvelope);
    /**
     * Takes the base envelope type, whereas onGuestRequest takes a StampedEnvelope.
     */
    void onGuestRequestFullScreen(String hostname, String ipAddress, BaseStampedEnvelope baseStampedEnvelope);
  }
}
