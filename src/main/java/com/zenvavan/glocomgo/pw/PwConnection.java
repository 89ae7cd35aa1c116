/*
 * Keeps one line-based JSON connection to a server: a plain socket is upgraded to TLS through
 * STARTTLS, then login and a batched init are run over it. connect() opens the socket on a
 * two-thread executor, and that same worker then blocks in startListening. The reader sends each
 * incoming line either to a registered event class through PwEventListener or to the shared
 * PwResponsePipe, where pending commands wait; outgoing commands write through a PwRequestPipe
 * made for each new socket. connectionState climbs from NOT_CONNECTED through OPENED,
 * AUTHENTICATING, AUTH_SUCCESS and INITIALIZING to READY, and drops back to NOT_CONNECTED on
 * failure. reconnectOnException then schedules connect() again after three seconds unless
 * manualDisconnect is set, and listener callbacks are posted to mainThreadHandler.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.utils.PjSipException;

public class PwConnection {
    private static final String TAG = PwConnection.class.getSimpleName();

    private PwEventListener pwEventListener;
    private PwConnectionListener pwConnectionListener;

    private Gson gson;
    private String address;
    private int port;
    private SSLSocket sslSocket;

    /**
     * The states are ranked by number so that isInState can compare with >=; a new state must be
     * given a value that matches its place in the sequence.
     */
    public static final int STATE_NOT_CONNNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_OPENED = 2;
    public static final int STATE_AUTHENTICATING = 3;
    public static final int STATE_AUTH_SUCCESS = 4;
    public static final int STATE_INITIALIZING = 5;
    public static final int STATE_READY = 6;
    /**
     * Written from executor threads, main-thread posts and command callbacks; only connect() and
     * login() do their check-and-set under synchronized(this).
     */
    private int connectionState;

    private Executor executor;
    /**
     * Set by disconnectSocket and cancelReconnect and cleared by connect(); while true it ends the
     * read loop before its next read and stops reconnectOnException from scheduling anything.
     */
    private boolean manualDisconnect;
    /**
     * Maps an event name to the class Gson deserializes that event into; the reading thread looks
     * it up for each event line.
     */
    private HashMap<String, Class> eventListeners = new HashMap<>();
    private PwResponsePipe pwResponsePipe;
    private PwRequestPipe pwRequestPipe;
    private Handler mainThreadHandler;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs this object, which must have one.
     */
    private Handler reconnectHandler = new Handler();
    /**
     * A single instance is reused so that removeCallbacks in disconnect() can cancel a reconnect
     * that is already scheduled.
     */
    private Runnable reconnectRunnable = new ReconnectRunnable();

    public PwConnection(String address, int port, PwConnectionListener pwConnectionListener, PwEventListener pwEventListener, Handler mainThreadHandler) {
        synchronized (this) {
            setConnectionState(STATE_NOT_CONNNECTED);
        }
        this.address = address;
        this.port = port;
        this.pwEventListener = pwEventListener;
        this.mainThreadHandler = mainThreadHandler;
        this.pwConnectionListener = pwConnectionListener;

        Logger.d(TAG, "PwConnection: Creating new executor pool");
        // For the life of a connection one thread stays inside startListening, so ping and
        // disconnect tasks share the other thread.
        executor = Executors.newFixedThreadPool(2);
        // The response pipe is made once and survives reconnects, so listeners stay registered;
        // the request pipe is replaced with each new socket.
        pwResponsePipe = new PwResponsePipe();
        gson = new Gson();
    }

    private void setConnectionState(int connectionState) {
        Logger.w(TAG, "SetCOnnectionState:" + connectionState);
        this.connectionState = connectionState;
    }

    /**
     * True for the given state and every later one; for example, when the state is READY (6),
     * isInState(STATE_AUTHENTICATING) (3) is true.
     */
    public boolean isInState(int connectionState) {
        return this.connectionState >= connectionState;
    }

    public int getState() {
        return connectionState;
    }

    /**
     * Each run sleeps 3000 ms, writes {"action":"ping"} plus a newline, and queues the next run
     * only after a successful write, so pings repeat about every three seconds while writes
     * succeed.
     */
    private void ping() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked before the sleep; if the socket closes during the sleep, the write below
                // throws and goes to the catch.
                if (sslSocket == null || sslSocket.isClosed()) {
                    Logger.i(TAG, "Not pinging, socket is closed");
                    return;
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Logger.w(TAG, "ping: Thread interrupted ex");
                    e.printStackTrace();
                }

                // The disconnect is only queued on the executor, so this run still goes on to
                // write the ping.
                if(!Utils.isMyServiceRunning(PwService.class, false)) {
                    disconnect(new DisconnectListener() {
                        @Override
                        public void onDone() {
                            Logger.w(TAG, "ping: disconnect pwservice not running");
                        }
                    });
                }

                Logger.w(TAG, "ping: send ping");
                try {
                    JsonObject json = new JsonObject();
                    json.addProperty("action", "ping");

                    sslSocket.getOutputStream().write(json.toString().concat("\n").getBytes());
                    sslSocket.getOutputStream().flush();
                    ping();
                } catch(Exception e) {
                    Logger.w(TAG, "ping: Socket disconnected " + e);
                    Logger.e(TAG, "Socket disconnected: " + e);
                    e.printStackTrace();

                    // Posted so that the listener and the reconnect scheduling both run on the
                    // main thread, as they do in connect().
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pwConnectionListener.onPwDisconnected(manualDisconnect, e);
                            reconnectOnException(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the executor. Closing the socket makes the readLine blocked in startListening fail,
     * and the manualDisconnect flag set in disconnectSocket keeps that failure from scheduling a
     * reconnect. onDone is posted to the main thread after the state is reset.
     */
    public void disconnect(final DisconnectListener disconnectListener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectSocket();
                if (reconnectHandler != null) {
                    reconnectHandler.removeCallbacks(reconnectRunnable);
                }
                setConnectionState(STATE_NOT_CONNNECTED);

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectListener.onDone();
                    }
                });
            }
        });
    }

    /**
     * The state check and the move to CONNECTING happen together under the lock, so only one
     * attempt can start from NOT_CONNECTED; calls in any other state return at once.
     */
    public void connect() {
        synchronized (this) {
            if(connectionState != STATE_NOT_CONNNECTED) {
                Logger.d(TAG, "connect: connecting or is connected.  State: " + connectionState);
                return;
            }
            setConnectionState(STATE_CONNECTING);
            // Clearing the flag turns the read loop and automatic reconnects back on after an
            // earlier disconnect.
            manualDisconnect = false;
        }

        Logger.d(TAG, "CALLING CONNECT " + this);
        App.app.connectionStatus.setPwConnecting();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connectSocket();
                    // OPENED is set only after STARTTLS, the TLS handshake and the host name check
                    // have all succeeded.
                    setConnectionState(STATE_OPENED);
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pwConnectionListener.onPwConnected();
                        }
                    });
                } catch (final Exception e) {
                    // The state is reset before the error is posted, so the delayed connect() from
                    // reconnectOnException gets past the state guard.
                    setConnectionState(STATE_NOT_CONNNECTED);
                    Logger.d(TAG, "connectAndInit: Could not connect");
                    e.printStackTrace();
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pwConnectionListener.onPwConnectionError(e);
                            reconnectOnException(e);
                        }
                    });
                    // Listening is skipped after a failed open; the reconnect posted above is the
                    // only follow-up.
                    return;
                }

                // Blocks this executor thread until the stream ends or manualDisconnect is seen;
                // startListening always exits by throwing, so both cases are handled here.
                try {
                    // Start reading
                    startListening();
                } catch (final Exception listenException) {
                    // Error on socket or startListening exited
                    Logger.d(TAG, "Socket disconnected");

                    // Closing here means the next connectSocket finds a closed sslSocket and
                    // builds a new one, along with a new request pipe.
                    if (sslSocket != null && !sslSocket.isClosed()) {
                        try {
                            sslSocket.close();
                        } catch (IOException ignored) {}
                    }

                    listenException.printStackTrace();
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The state is reset inside the main-thread post, before the listener
                            // and the reconnect scheduling run.
                            setConnectionState(STATE_NOT_CONNNECTED);
                            pwConnectionListener.onPwDisconnected(manualDisconnect, listenException);
                            reconnectOnException(listenException);
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens a plain TCP socket, sends "STARTTLS\n" and reads one line. Only "ok", in any case,
     * continues; a closed stream gives null and fails, as does any other text. The same socket is
     * then wrapped in TLS, and the true argument makes closing the TLS socket also close the plain
     * one.
     */
    private void connectSocket() throws Exception {
        Logger.d(TAG, "connectSocket");
        SSLContext sslContext = SSLContext.getInstance("TLS");
        DefaultTrustManager tm = new DefaultTrustManager();
        sslContext.init(null, new DefaultTrustManager[]{tm}, null);
        SSLSocketFactory factory = sslContext.getSocketFactory();
        Socket socket = new Socket(address, port);

        // Request SSL
        JsonObject json = new JsonObject();
        json.addProperty("action", "ssl");
        socket.getOutputStream().write("STARTTLS\n".getBytes());
        socket.getOutputStream().flush();

        // Await for "ok" response
        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String line = br.readLine();
        Logger.d(TAG, "line: " + line);
        boolean success = line != null && line.equalsIgnoreCase("ok");
        if(!success) {
            socket.close();
            throw new SSLException("Server does not support SSL");
        }

        // Upgrade to SSL
        SSLParameters sslParams = sslContext.getDefaultSSLParameters();
        ArrayList<String> protocols = new ArrayList<>(Arrays.asList(sslParams.getProtocols()));
        Logger.d(TAG, "protocols: " + protocols);
        protocols.remove("SSLv3");
        ArrayList<String> ciphers = new ArrayList<>(Arrays.asList(sslParams.getCipherSuites()));
        Logger.d(TAG, "ciphers: " + ciphers);
        // Only these three suites are kept, in the platform's own order; if the platform offers
        // none of them, the list is empty and no handshake can succeed.
        ciphers.retainAll(Arrays.asList(
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA"));
        sslParams.setCipherSuites(ciphers.toArray(new String[ciphers.size()]));

        // An sslSocket that is still connected and open is kept as is; otherwise a new one is
        // made, together with a new PwRequestPipe bound to it.
        if (sslSocket == null || !sslSocket.isConnected() || sslSocket.isClosed()) {
            sslSocket = (SSLSocket) factory.createSocket(socket, address, port, true);
            sslSocket.setSSLParameters(sslParams);
            // The trust manager takes any certificate, so the host name is checked here.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(address, sslSocket.getSession())) {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Host name not verified: " + address);
            }
            pwRequestPipe = new PwRequestPipe(sslSocket);
        }
        Logger.d(TAG, "connectSocket for: " + this + " requestPipe is:" + pwRequestPipe);
    }

    /**
     * Only sets the flag, so later failures schedule no reconnect and the read loop stops before
     * its next read.
     */
    public void cancelReconnect() {
        manualDisconnect = true;
    }

    /**
     * When the disconnect was not manual, reports the status with the exception message and
     * schedules connect() after 3000 ms, but only if App reports that it is connected; otherwise
     * nothing is scheduled.
     */
    public void reconnectOnException(Exception e) {
        if(!manualDisconnect) {
            Logger.d(TAG, "reconnectOnException: " + e.getMessage());
            e.printStackTrace();
            App.app.connectionStatus.setPwStatus(false, 0, e.getMessage());
            if(App.app.isConnected())
                reconnectHandler.postDelayed(reconnectRunnable, 3000);
        }
    }

    /**
     * Binds whatever request pipe exists at call time: it is null before the first successful
     * connectSocket, and a command prepared before a reconnect keeps the old socket's pipe.
     */
    public <T> PwCommand<T> preparePwCommand(PwCommandBody pwCommandBody, Class<T> pwResponseClass) {
        return new PwCommand<>(pwRequestPipe, pwResponsePipe, pwCommandBody, pwResponseClass, mainThreadHandler);
    }

    public InitCommand prepareInitCommand(PwCommandBody pwCommandBody) {
        return new InitCommand(pwRequestPipe, pwResponsePipe, pwCommandBody, mainThreadHandler);
    }

    private void disconnectSocket() {
        manualDisconnect = true;
        try {
            if (sslSocket != null) {
                sslSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each line is parsed as one JSON object. Registered events go to pwEventListener, and
     * everything else goes to the response pipe. A line that fails to parse, or is not an object,
     * or makes a listener throw, is logged and skipped while the loop continues. manualDisconnect
     * is checked only before each read, so a read that is already blocked ends only when the
     * socket closes.
     */
    private void startListening() throws Exception {
        BufferedReader rd = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
        String line = null;
        while (!manualDisconnect && (line = rd.readLine()) != null) {
            try {
                JsonObject response = gson.fromJson(line, JsonElement.class).getAsJsonObject();
                if (!handlePwEvent(response)) {
                    pwResponsePipe.notifyListeners(response);
                }
            } catch (Exception e) {
                Logger.w(TAG, "Error processing response:\n" + line);
                e.printStackTrace();
            }
        }

        Logger.d(TAG, "startListening: while exited; manualDisconnect " + manualDisconnect + " line:" + line);
        // Thrown on every exit, including a normal end of stream, so that connect() handles all
        // disconnects through one catch.
        throw new SocketClosedException("Socket disconnected or is null");
    }

    public class SocketClosedException extends Exception {
        public SocketClosedException(String message) {
            super(message);
        }
    }

    /**
     * Returns true only when "type" is "event" and the "event" name is registered; for example,
     * {"type":"event","event":"x"} with x registered is deserialized into x's class and consumed.
     * Unregistered events fall through to the response pipe, and an event with no "event" key
     * throws, which startListening treats as a skipped line.
     */
    private boolean handlePwEvent(JsonObject jsonObject) {
        Logger.d(TAG, "handlePwEvent " + jsonObject);
        if (jsonObject.has("type") && jsonObject.get("type").getAsString().equals("event")) {
            String event = jsonObject.get("event").getAsString();
            if (eventListeners.containsKey(event)) {
                pwEventListener.onPwEvent(gson.fromJson(jsonObject, eventListeners.get(event)));
                return true;
            } else
                Logger.d(TAG, "no eventListener registered for " + event);
        }
        return false;
    }

    /**
     * One class per event name: registering a name again replaces the earlier class.
     */
    public void registerEventListener(String eventName, Class responseClass) {
        eventListeners.put(eventName, responseClass);
    }

    public void unregisterEventListener(String eventName) {
        eventListeners.remove(eventName);
    }

    /**
     * Runs only from states below AUTHENTICATING, and needs the request pipe created by a
     * successful connect. It sends the profile's email and password with the client fields and an
     * events object that lists event_conf_talking with allow set to false.
     */
    public void login() {
        Logger.d(TAG, "login");
        synchronized (this) {
            if(isInState(STATE_AUTHENTICATING)) {
                Logger.w(TAG, "login: authenticated or waiting for auth response. State: " + connectionState);
                return;
            }
            setConnectionState(STATE_AUTHENTICATING);
        }
        PwCommandBody pwCommandBody = new PwCommandBody("auth");
        pwCommandBody.getAction().addProperty("email", App.app.profile.getEmail());
        pwCommandBody.getAction().addProperty("password", App.app.profile.getPassword());
        pwCommandBody.getAction().addProperty("client_type", "glocom_android");
        pwCommandBody.getAction().addProperty("client_name", Utils.getUserAgentName());
        pwCommandBody.getAction().addProperty("client_build_number", 193);
        pwCommandBody.getAction().addProperty("internal_version", "5.0");
        pwCommandBody.getAction().addProperty("edition", 8);
        JsonObject eventsObj = new JsonObject();
        JsonArray eventNameList = new JsonArray();
        eventNameList.add("event_conf_talking");
        eventsObj.add("list", eventNameList);
        eventsObj.addProperty("allow", PwApi.VALUE_FALSE);
        pwCommandBody.getAction().add("events", eventsObj);

        PwCommand call = preparePwCommand(pwCommandBody, LoginResponse.class);
        call.enqueue(new PwCommand.Callback<LoginResponse>() {
            @Override
            public void onCompleted(LoginResponse loginResponse) {
                Logger.d(TAG, "ACTION_AUTH call.enqueue onCompleted: " + loginResponse);
                if (loginResponse.isSuccessful()) {
                    App.app.connectionStatus.setPwConnected();
                    // AUTH_SUCCESS is set before the profile is saved and init starts; handleInit
                    // then moves the state to INITIALIZING.
                    setConnectionState(STATE_AUTH_SUCCESS);
                    App.app.profile
                            .setExtension(loginResponse.getExtension())
                            .setSecret(loginResponse.getSecret())
                            .setPBXVersion(loginResponse.getPbxwareVersion())
                            .setProtocolVersion(String.valueOf(loginResponse.getProtocolVersion()))
                            .setTenantCode(loginResponse.getTenantCode())
                            .save();

                    if (App.app.pwService != null) {
                        try {
                            App.app.pwService.retryRegisterIfNeeded("onLoginResponse");
                        } catch (PjSipException e) {
                            Logger.w(TAG, "retryRegisterIfNeeded error: " + e);
                            e.printStackTrace();
                        }
                    }

                    EventBus.getDefault().post(new PwEvents.LoginSuccessful());
                    handleInit();
                } else {
                    // A rejected login resets the state but schedules no reconnect; only the
                    // onError path below calls reconnectOnException.
                    setConnectionState(STATE_NOT_CONNNECTED);
                    App.app.connectionStatus.setPwStatus(false,  0, loginResponse.getErrorMessage());
                    if (loginResponse.getErrorCode() == 102) {
                        if (App.app.pwService != null) {
                            App.app.pwService.stopAll();
                        }
                    }
                    if (loginResponse.getErrorCode() == PwApi.Errors.AUTH_FAILED) {
                        App.app.connectionStatus.setPwStatus(false, loginResponse.getErrorCode(), loginResponse.getErrorMessage());
                    }
                    if (loginResponse.getErrorCode() == PwApi.Errors.ALREADY_LOGGED_IN) {
                        App.app.connectionStatus.setPwConnecting();
                    }
                    if (loginResponse.getErrorCode() == PwApi.Errors.LICENSE_LIMIT_REACHED) {
                        EventBus.getDefault().post(new PwEvents.MaxConnectionsReached(loginResponse.getErrorMessage()));
                    }
                }
                // Posted for both outcomes, after any specific events above.
                EventBus.getDefault().post(loginResponse);
            }

            @Override
            public void onError(Throwable t) {
                Logger.w(TAG, "login: ACTION_AUTH call.enqueue onError " + t);
                setConnectionState(STATE_NOT_CONNNECTED);
                // The Throwable is wrapped in a new Exception that carries only its message,
                // because reconnectOnException takes an Exception.
                reconnectOnException(new Exception(t.getMessage()));
            }
        });
    }

    /**
     * Sends ten actions batched into one "init" command through InitCommand. On success the state
     * becomes READY and the list of per-action responses goes to onPwInitComplete; on error the
     * state resets and a reconnect is scheduled.
     */
    private void handleInit() {
        setConnectionState(STATE_INITIALIZING);
        PwCommandBody pbxCommandBody = new PwCommandBody("init");
        JsonArray actions = new JsonArray();

        /**************** MEETME LIST ACTION ****************/
        JsonObject meetmeList = new JsonObject();
        meetmeList.addProperty("action", "cmd_meetme_list");
        actions.add(meetmeList);

        /**************** EXTENSION LIST ACTION ****************/
        String extensionsPWChecksum = App.app.profile != null ? App.app.profile.getExtensionsPWChecksum() : "";
        JsonObject extensions = new JsonObject();
        extensions.addProperty("action", "extensions");
        extensions.addProperty("checksum", extensionsPWChecksum);
        actions.add(extensions);

        /**************** VOICEMAIL LIST ACTION ****************/
        JsonObject vmList = new JsonObject();
        vmList.addProperty("action", "cmd_vm_list");
        actions.add(vmList);

        /**************** SYSTEM INFO  ****************/
        JsonObject sysInfo = new JsonObject();
        sysInfo.addProperty("action", "sys_info");
        actions.add(sysInfo);

        /**************** SYSTEM FEATURES  ****************/
        JsonObject sysFeat = new JsonObject();
        sysFeat.addProperty("action", "cmd_sys_features");
        actions.add(sysFeat);

        /**************** PBXWARE CONFIG  ****************/
        JsonObject pbxwareCfg = new JsonObject();
        pbxwareCfg.addProperty("action", "cmd_pbxware_config");
        actions.add(pbxwareCfg);

        /**************** HINTS  ****************/
        JsonObject pbxwareHints = new JsonObject();
        pbxwareHints.addProperty("action", "cmd_hints");
        actions.add(pbxwareHints);

        /**************** DASHBOARD DATA ****************/
        JsonObject pbxwareDashboardData = new JsonObject();
        pbxwareDashboardData.addProperty("action","cmd_get_dashboard_data");
        actions.add(pbxwareDashboardData);

        /**************** ENHANCED SERVICES ****************/
        JsonObject pbxwareEnchancedServices = new JsonObject();
        pbxwareEnchancedServices.addProperty("action","cmd_get_enhanced_services");
        actions.add(pbxwareEnchancedServices);

        /**************** CALLS ****************/
        JsonObject pbxwarecalls = new JsonObject();
        pbxwarecalls.addProperty("action","cmd_calls");
        actions.add(pbxwarecalls);
        /***************************************************/

        pbxCommandBody.getAction().add("actions", actions);
        InitCommand call = prepareInitCommand(pbxCommandBody);
        PwCommand.Callback<InitResponse> initCallback = new PwCommand.Callback<InitResponse>() {
            @Override
            public void onCompleted(InitResponse initResponses) {
                Logger.dL(TAG, "handleInit:ACTION_INIT onCompleted: " + initResponses);
                setConnectionState(STATE_READY);
                pwConnectionListener.onPwInitComplete(initResponses.getInitResponses());
            }

            @Override
            public void onError(Throwable t) {
                Logger.w(TAG, "handleInit: ACTION_INIT call.enqueue onError " + t);
                setConnectionState(STATE_NOT_CONNNECTED);
                reconnectOnException(new Exception(t.getMessage()));
            }
        };
        call.enqueue(initCallback);
    }

    /**
     * Reflects only the socket, not login or init progress; use isInState for those.
     */
    public boolean hasConnectedSocket() {
        return sslSocket != null && sslSocket.isConnected() && !sslSocket.isClosed();
    }

    /**
     * Calls connect(), which does nothing unless the state is back at NOT_CONNECTED.
     */
    private class ReconnectRunnable implements Runnable {
        @Override
        public void run() {
            Logger.d(TAG, "ReconnectRunnable running...");
            connect();
        }
    }

    /**
     * Receives events deserialized into the class registered for their name; it is called on the
     * reading thread.
     */
    public interface PwEventListener {
        void onPwEvent(Object event);
    }

    /**
     * PwConnection posts every method here to mainThreadHandler.
     */
    public interface PwConnectionListener {
        void onPwInitComplete(List<JsonObject> initResponses);
        void onPwDisconnected(boolean manually, Throwable cause);
        void onPwConnectionError(Throwable e);
        void onPwConnected();
    }

    /**
     * Called on the main thread after disconnect has closed the socket and reset the state.
     */
    public interface DisconnectListener {
        void onDone();
    }
}
