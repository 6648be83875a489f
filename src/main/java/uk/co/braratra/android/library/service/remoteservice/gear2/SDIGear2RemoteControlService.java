/*
 * Connects a peer accessory to an SDIRemoteControl through the accessory SDK. Bytes arriving on
 * SDIProviderConnection.onReceive are parsed as a Gear2Message on a new thread and passed to
 * handleCommand. Outgoing messages go through sendData and are serialised by the field-only
 * ObjectMapper on another thread. Album images and playlist tracks go through SAFileTransfer, and
 * mCurrentTransactions maps each transaction id to its type so progress and completion callbacks
 * reach the right handler. While bound, the service listens to player model changes, pushes state
 * to a connected peer, and starts a peer search when playback starts. mConnection is the shared
 * socket: it is set on a successful connection and cleared when the connection is lost.
 */
package uk.co.braratra.android.library.service.remoteservice.gear2;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControlConstants;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControlService;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2AlbumImageSentSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2Message;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Receives Messages from the Gear2 Device and processes them by delegating them to the {@link SDIRemoteControl}.
 * <p/>
 * Communicates with the device by using file transfers for images and playlist tracks using {@link SAFileTransfer}
 * and the basic Samsung {@link com.samsung.android.sdk.accessory.SAAgent} Service Connection for other messages.
 */
@JSAKeepNames
public class SDIGear2RemoteControlService extends SAAgent implements SDIRemoteControlService, SAFileTransfer.EventListener,
        JSAOnEventListener<JSAPropertyChangeEvent> {

    /* Connection */
    public static final int SDI_CHANNEL_ID = 700;
    /**
     * Serves as the log tag and also as the agent name passed to the SAAgent constructor.
     */
    public static final String TAG = "SDIRemoteControlService";
    /**
     * Set up in the constructor so that only fields, of any visibility, are written and read;
     * getters and setters are ignored.
     */
    private ObjectMapper sObjectMapper;
    /* Injected Dependencies */
    @Inject
    SDIApplicationModel sModel;
    /**
     * The Named qualifier must match the key the inject adapter requests for this field.
     */
    @Inject
    @Named("gear")
    SDIRemoteControl sRemoteControl;
    @Inject
    SDIPlayerServiceLauncher mPlayerServiceLauncher;
    /**
     * Last player state seen, set in onBind and in onEvent; onEvent compares the new state against
     * it to detect playback starting.
     */
    private SDIPlayerServiceUtil.PlayerState mCurrentPlayerState;
    /**
     * Created lazily by registerForFileTransfer on the first sendFile. If initialisation fails it
     * stays null, so the next sendFile tries registration again.
     */
    private SAFileTransfer mSAFileTransfer;
    /* Map of transaction ID to the type of file being transferred, so that we can identify and handle different file types in different ways. */
    private Map<Integer, FileTransferType> mCurrentTransactions = new HashMap<Integer, FileTransferType>();
    /**
     * Null means no peer socket. sendData, sendFile, hasConnectedPeerAgent and connectToDevice all
     * branch on it.
     */
    private SDIProviderConnection mConnection = null;
    /**
     * Holds the message to send back to the peer once the image transfer with that transaction id
     * completes.
     */
    private HashMap<Integer, Gear2Message> mAlbumFileTransferResponseMap = new HashMap<Integer, Gear2Message>();
    /**
     * Returned from onBind so in-process clients can reach this instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    @JSAKeep
    public SDIGear2RemoteControlService() {
        // Passing SDIProviderConnection.class tells the SDK which socket type to create for
        // connections, which is why that class keeps a public no-arg constructor.
        super(TAG, SDIProviderConnection.class);
        // Injection runs here, before onCreate and onBind, so the lifecycle callbacks below can
        // rely on the injected fields.
        JDHInjectUtil.inject(SDIApplication.getApplication(), this);

        sObjectMapper = new ObjectMapper();
        sObjectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        sObjectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialiseAccessory();
    }

    private void initialiseAccessory() {
        // stops the service as soon as it is created
        stopSelf();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Undoes the registration made in onBind; onDestroy unregisters again as well.
        sModel.getPlayerModel().unregisterListener(this);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sModel.getPlayerModel().unregisterListener(this);
        // Clears the flag that registerForFileTransfer sets when file transfer initialises.
        sModel.setIsGearFileTransferAvailable(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Registers for player model events so onEvent can push updates while a client is bound.
        sModel.getPlayerModel().registerListener(this);

        if (mPlayerServiceLauncher != null) {
            mPlayerServiceLauncher.startService();
        } else {
            JSALogUtil.e("playerservicelauncher null");
        }

        // Baseline for the playback-start check in onEvent.
        mCurrentPlayerState = sModel.getPlayerModel().getPlayerState();
        return mBinder;
    }

    /**
     * @return the remote control that handles the commands from the device
     */
    public SDIRemoteControl getRemoteControl() {
        return sRemoteControl;
    }

    /**
     * Need to know if the there is a connected peer agent before
     * sending an update to the device.
     */
    public boolean hasConnectedPeerAgent() {
        // True only when a socket is held and that socket reports a peer agent.
        return mConnection != null && mConnection.getConnectedPeerAgent() != null;
    }

    public void connectToDevice() {
        // Searches only when no socket is held; the result arrives in onFindPeerAgentResponse,
        // which requests a connection to the agent it finds.
        if (mConnection == null) {
            // finds a new device
            findPeerAgents();
        }
    }

    /*

     # Start of Service Connection Samsung methods

      ===============================================================================
    */

    /**
     * Register for filetransfer handler
     */
    private void registerForFileTransfer() {
        Log.d(TAG, "registerForFileTransfer");
        // Initialising SAft checks that file transfer is supported. Only on success is the model
        // flag set and SAFileTransfer created, with this service as both context and event
        // listener; each failure path returns before that.
        SAft mSAFileTransferInit = new SAft();
        try {
            mSAFileTransferInit.initialize(this);
            sModel.setIsGearFileTransferAvailable(true);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (e.getType() == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
                // the device of the user doesn't support SAP.
                JSALogUtil.d("Cannot initialize, DEVICE_NOT_SUPPORTED");
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
                // the user of the device doesn't install SAP library.

                JSALogUtil.d("Cannot initialize, LIBRARY_NOT_INSTALLED.");
            } else {
                JSALogUtil.d("Cannot initialize, unknown.");
            }

            Log.e(TAG, "", e);
            return;
        } catch (Exception e1) {
            JSALogUtil.d("Cannot initialize, SAFileTransfer.");
            Log.e(TAG, "", e1);
            return;
        }
        mSAFileTransfer = new SAFileTransfer(this, this);
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // Accepts each incoming connection request from a peer.
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgents, int result) {
        // A found agent leads to requestServiceConnection, whose outcome is handled in
        // onServiceConnectionResponse.
        if ((result == SAAgent.PEER_AGENT_FOUND)) {
            // the priamry service is found!
            requestServiceConnection(peerAgents);
        } else {
            // no devices
            sRemoteControl.onNoDevicesAvailable();
            // onNoDevicesAvailable has already run for every result other than found; only these
            // two codes get a specific log line.
            if (result == SAAgent.FINDPEER_DEVICE_NOT_CONNECTED) {
                // no connectwed accessory device
                Log.i(TAG, "Peer Agents are not found, no accessory device connected.");
            } else if (result == SAAgent.FINDPEER_SERVICE_NOT_FOUND) {
                // no matching service
                Log.i(TAG, "No matching service on connected accessory.");
            }
        }
        Log.d(TAG, "onFindPeerAgentResponse");
    }

    @Override
    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
        // An agent becoming available triggers a connection request directly, without a new
        // search.
        if (result == SAAgent.PEER_AGENT_AVAILABLE) {
            // the peer agent devices are available
            requestServiceConnection(peerAgent);
        } else if (result == SAAgent.PEER_AGENT_UNAVAILABLE) {
            Log.i(TAG, "Peer Agent no longer available:" + peerAgent.getAppName());
        }
    }

    @Override
    protected void onServiceConnectionResponse(SASocket socket, int result) {
        if (result == SAAgent.CONNECTION_SUCCESS) {
            if (socket != null) {
                SDIProviderConnection sConnection = (SDIProviderConnection) socket;
                // Takes the low 8 bits of the current time, so the id is 0 to 255; for example, a
                // time ending in 0x1F4 (500) gives 0xF4, which is 244. It is used only in log
                // lines.
                sConnection.mConnectionId = (int) (System.currentTimeMillis() & 255);
                Log.d(TAG, "onServiceConnection connectionID = " + sConnection.mConnectionId);
                mConnection = (SDIProviderConnection) socket;
                //noinspection ConstantConditions
                Log.d(TAG, "maxAllowedDataSize: " + humanReadableByteCount(socket.getConnectedPeerAgent().getMaxAllowedDataSize(), false));
                sRemoteControl.onDeviceConnected();
            } else {
                Log.e(TAG, "SASocket object is null");
            }
        } else {
            // Every non-success result reports a disconnection first, including the two cases
            // below that return early without analytics tracking.
            sRemoteControl.onDeviceDisconnected();
            String errorString;

            switch (result) {
                case SAAgent.CONNECTION_FAILURE_DEVICE_UNREACHABLE:
                    errorString = "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
                    break;
                case SAAgent.CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE:
                    errorString = "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
                    break;
                case SAAgent.CONNECTION_FAILURE_PEERAGENT_REJECTED:
                    errorString = "CONNECTION_FAILURE_PEERAGENT_REJECTED";
                    break;
                case SAAgent.CONNECTION_FAILURE_INVALID_PEERAGENT:
                    errorString = "CONNECTION_FAILURE_INVALID_PEERAGENT";
                    break;
                case SAAgent.CONNECTION_FAILURE_SERVICE_LIMIT_REACHED:
                    errorString = "CONNECTION_FAILURE_SERVICE_LIMIT_REACHED";
                    break;
                case SAAgent.CONNECTION_ALREADY_EXIST:
                    Log.e(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
                    return;
                // Each of the five passes sleeps one second and then re-requests a connection to
                // the socket's peer if the socket is not null. The loop runs on the calling
                // thread, so this callback returns after about five seconds.
                case SAAgent.CONNECTION_FAILURE_NETWORK:
                    // retry the connection up to five times, one second apart
                    for (int i = 1; i <= 5; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "Failed, Network Error.Try to re-request service Connection for " + i + "th time.");
                        if (socket != null) {
                            requestServiceConnection(socket.getConnectedPeerAgent());
                        }
                        Log.e(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
                    }
                    return;
                default:
                    // Result codes not listed are tracked with an empty error string.
                    errorString = "";
                    break;
            }

            SDIAnalyticsUtil.trackEventGear2ConnectionError(errorString);
            Log.e(TAG, "onServiceConnectionResponse result error =" + errorString);
        }
    }

    /*

        # End of Service Connection Samsung methods

        ===============================================================================
    */
    @Override
    public void sendData(Object message) {
        // With no socket the message is logged and dropped.
        if (mConnection == null) {
            Log.e(TAG, "Error, can not get socket connection");
            return;
        }
        // Returns before anything is sent, because the inner sendData serialises and sends on its
        // own thread.
        mConnection.sendData(message);
    }

    /*

        # Start of SAFileTransfer Handler methods

        ===============================================================================
    */

    /**
     * Transfers a file from the device to the gear
     *
     * @param filePath the entire file path to send
     */
    private Integer sendFile(String filePath, FileTransferType type) {
        // Fails before any registration or connection check, so a null path never starts file
        // transfer initialisation.
        if (filePath == null) {
            throw new NullPointerException("Filepath was null");
        }
        if (mSAFileTransfer == null) {
            registerForFileTransfer();
        }

        // Returns null when no watch is connected or file transfer is unavailable. Registration
        // above may still have run.
        if (mConnection == null || mSAFileTransfer == null) {
            return null;
        }
        SAPeerAgent peerAgent = mConnection.getConnectedPeerAgent();
        // The id returned by send is the key for mCurrentTransactions; recording the type lets the
        // progress and completion callbacks tell tracks from images.
        int transactionId = mSAFileTransfer.send(peerAgent, filePath);
        if (SDIApplication.isDebugging()) {
            JSALogUtil.d("SAFileTransfer transactionId: " + transactionId);
        }
        mCurrentTransactions.put(transactionId, type);
        return transactionId;
    }

    /**
     * Send an album image to the Gear 2 device.
     *
     * @return the transaction id of the file transfer, or null if no file transfer was started
     */
    public Integer sendAlbumImage(Gear2AlbumImageSentSend gear2AlbumImageResponse) {
        // Details that are present must be Gear2AlbumImageSentSend.Details; any other type throws
        // IllegalArgumentException before anything is sent.
        if (gear2AlbumImageResponse.getDetails() != null) {
            if (!(gear2AlbumImageResponse.getDetails() instanceof Gear2AlbumImageSentSend.Details)) {
                throw new IllegalArgumentException("Expected Gear2AlbumImageSentResponse");
            }
        }

        // A file goes out only when there is no error id and there are details. The transaction id
        // is written into the details before the message is stored, so the reply sent on
        // completion carries it. In every other case the message is sent directly.
        if (gear2AlbumImageResponse.getErrorId() == null && gear2AlbumImageResponse.getDetails() != null) {
            Integer transactionId = sendFile(gear2AlbumImageResponse.getDetails().getFilePath(), FileTransferType.ALBUM_IMAGE);
            // Null means sendFile found no connection or no file transfer; the message is then
            // neither stored nor sent.
            if (transactionId == null) {
                return null;
            }
            gear2AlbumImageResponse.getDetails().setTransactionId(transactionId);
            mAlbumFileTransferResponseMap.put(transactionId, gear2AlbumImageResponse);
            return transactionId;
        } else {
            // there is an error or no file with the request, send it on as a message
            sendData(gear2AlbumImageResponse);
        }

        return null;
    }

    @Override
    public Integer sendPlaylistTrack(String filePath) {
        // Returns the transaction id, or null under the same conditions as sendFile.
        return sendFile(filePath, FileTransferType.PLAYLIST_TRACK);
    }

    /**
     * Cancels a file transfer
     *
     * @param transactionId the transaction id of the transfer to cancel
     */
    @Override
    public void cancelFileTransfer(Integer transactionId) {
        // Precondition: mSAFileTransfer must already exist, which means at least one sendFile call
        // has initialised file transfer.
        mSAFileTransfer.cancel(transactionId);
    }

    @Override
    public void onProgressChanged(int transactionId, int progress) {
        if (SDIApplication.isDebugging()) {
            JSALogUtil.d(transactionId + " progress changed: " + progress);
        }
        // Only playlist track transfers report progress to the remote control. Image transfers,
        // and ids that are not in the map, are only logged.
        if (mCurrentTransactions.get(transactionId) == FileTransferType.PLAYLIST_TRACK) {
            sRemoteControl.onFileTransferProgress(transactionId, progress);
        }
    }

    @Override
    public void onTransferCompleted(int transactionId, String fileName, int result) {
        // The type is read before the entry is removed at the end, so the removal must stay after
        // the switch.
        FileTransferType type = mCurrentTransactions.get(transactionId);
        switch (type) {
            case PLAYLIST_TRACK:
                onPlaylistTrackTransferComplete(transactionId, result);
                break;
            case ALBUM_IMAGE:
                onAlbumImageTransferComplete(transactionId, result);
                break;
        }
        mCurrentTransactions.remove(transactionId);
    }

    private void onPlaylistTrackTransferComplete(int transactionId, int result) {
        // A result of 0 counts as success; any other code is reported as an error for that
        // transaction.
        if (result != 0) {
            sRemoteControl.onFileTransferError(transactionId);
        } else {
            sRemoteControl.onFileTranferCompleted(transactionId);
        }
    }

    private void onAlbumImageTransferComplete(int transactionId, int result) {
        // Precondition: an image transfer completion must match a message stored by
        // sendAlbumImage; otherwise IllegalArgumentException is thrown.
        if (!mAlbumFileTransferResponseMap.containsKey(transactionId)) {
            throw new IllegalArgumentException("Could not find response matching the transaction id " + Integer.toString(transactionId));
        }
        Gear2Message response = mAlbumFileTransferResponseMap.get(transactionId);
        // The stored message goes to the peer either way; on failure its error id is first set to
        // ERROR_UNEXPECTED.
        if (result != 0) {
            // send an error to the watch
            response.setErrorId(SDIRemoteControlConstants.ERROR_UNEXPECTED);
            sendData(response);
        } else {
            if (SDIApplication.isDebugging()) {
                JSALogUtil.d("Album Image Transfer complete");
            }
            sendData(response);
        }
    }

    @Override
    public void onCancelAllCompleted(int i) {
        // noop
    }

    @Override
    public void onTransferRequested(int i, String s) {
        // noop
    }
    /*

        # End of SAFileTransfer Handler methods

        ===============================================================================
    */

    /*

        # Start of utility Json Handler methods

        ===============================================================================
    */
    public String writeJson(Object object) {
        try {
            // Returns null on a serialisation failure; inner sendData then sends nothing.
            return sObjectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Object readJson(String message, TypeReference ref) {
        try {
            return sObjectMapper.readValue(message, ref);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Used by onReceive; returns null when the text cannot be read as the given class.
     */
    private Object readJson(String message, Class classType) {
        try {
            return sObjectMapper.readValue(message, classType);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /*

        # End (Of) utility Json Handler methods

        ===============================================================================
    */

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        String propName = event.getPropertyName();
        // Property names are matched as literal strings; any other name is ignored.
        switch (propName) {
            // A track change and a state change both send the full player state, and only when a
            // peer is connected.
            case "current_track_item":

                if (hasConnectedPeerAgent()) {
                    sRemoteControl.sendOnCurrentPlayerStateChange();
                }
                break;
            case "player_state": {
                if (hasConnectedPeerAgent()) {
                    sRemoteControl.sendOnCurrentPlayerStateChange();
                }

                SDIPlayerServiceUtil.PlayerState playerState = sModel.getPlayerModel().getPlayerState();
                // Starts a peer search only on a transition into playing. For example, a previous
                // state that is paused, NO_TRACK or null, followed by a state that is playing or
                // preparing to play, calls connectToDevice. Two playing states in a row do not.
                if ((mCurrentPlayerState == null || mCurrentPlayerState.isPausedOrPreparingToPause() || mCurrentPlayerState == SDIPlayerServiceUtil.PlayerState.NO_TRACK) && playerState.isPlayingOrPreparingToPlay()) {
                    connectToDevice();
                }

                // Updated after the check, so the next event is compared against this state.
                mCurrentPlayerState = playerState;
                break;
            }
            case "current_play_queue": {
                if (hasConnectedPeerAgent()) {
                    sRemoteControl.sendOnCurrentPlayQueueStateChange();
                }
                break;
            }
        }
    }

    /* Results from The Gear Connection */

    @JSAKeepNames
    public class SDIProviderConnection extends SASocket {

        /**
         * Set in onServiceConnectionResponse to a value from 0 to 255 and read only in the
         * connection-lost log.
         */
        private int mConnectionId;

        @JSAKeep
        public SDIProviderConnection() {
            // The class name is used as the socket's name.
            super(SDIProviderConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            Log.e(TAG, "Connection is not alive ERROR: " + errorString + "  " + error);
        }

        @Override
        public void onReceive(int channelId, final byte[] data) {
            if (SDIApplication.isDebugging()) {
                Log.d(TAG, "onReceiveData");
                Log.d(TAG, new String(data));
            }
            // Each received message is parsed and handled on its own new thread, so onReceive
            // returns at once and commands may be handled concurrently.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Uses the platform default charset, which is UTF-8 on Android.
                    String message = new String(data);
                    Gear2Message response = (Gear2Message) readJson(message, Gear2Message.class);
                    sRemoteControl.handleCommand(response);
                }
            }).start();

        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            // Cleared first so that hasConnectedPeerAgent and sendData stop using this socket and
            // a later connectToDevice searches again.
            mConnection = null;
            sRemoteControl.onDeviceDisconnected();
            // Defaults to the numeric reason; known codes replace it with their name.
            String errorString = Integer.toString(reason);
            switch (reason) {
                case SASocket.CONNECTION_LOST_PEER_DISCONNECTED:
                    errorString = "CONNECTION_LOST_PEER_DISCONNECTED";
                    break;
                case SASocket.CONNECTION_LOST_DEVICE_DETACHED:
                    errorString = "CONNECTION_LOST_DEVICE_DETACHED";
                    break;
                case SASocket.CONNECTION_LOST_RETRANSMISSION_FAILED:
                    errorString = "CONNECTION_LOST_RETRANSMISSION_FAILED";
                    break;
                case SASocket.CONNECTION_LOST_UNKNOWN_REASON:
                    errorString = "CONNECTION_LOST_UNKNOWN_REASON";
                    break;
                case SASocket.ERROR_FATAL:
                    errorString = "ERROR_FATAL";
                    break;
            }
            Log.e(TAG, "onServiceConectionLost  for peer = " + mConnectionId + ", error code =" + errorString);
        }

        /**
         * The outer service's sendData calls this method after checking that mConnection is set.
         */
        private void sendData(final Object message) {
            if (SDIApplication.isDebugging()) {
                Log.d(TAG, "onSendData");
                Log.d(TAG, message.toString());
            }

            // Serialising and sending run on a new thread. The peer agent is read from this socket
            // when the thread runs, not when sendData is called.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String data = writeJson(message);
                        int maxAllowedDataSize = SDIProviderConnection.this.getConnectedPeerAgent().getMaxAllowedDataSize();
                        // Compares the payload's encoded byte length with the peer's limit. An
                        // oversized payload is logged here and then still passed to send below.
                        if (data != null && data.getBytes().length > maxAllowedDataSize) {
                            Log.e(TAG, "Data too big to send!!!"); // TODO handle error
                        }
                        if (data != null) {
                            // Sends on the fixed SDI_CHANNEL_ID; an IOException from send is only
                            // printed.
                            send(SDI_CHANNEL_ID, data.getBytes());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Binder giving bound clients access to this service.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service instance, so bound clients share the same connection and
         * transfer state.
         */
        public SDIGear2RemoteControlService getService() {
            return SDIGear2RemoteControlService.this;
        }
    }

    /**
     * Formats a byte count as a human readable string.
     *
     * @param bytes the number of bytes
     * @param si    true for SI units (1000), false for binary units (1024)
     * @return the formatted byte count
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Counts below one unit are returned as plain bytes, for example 900 with binary units
        // gives "900 B".
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of the unit not above bytes. For example, 1536 in binary units
        // gives (int)(ln 1536 / ln 1024) = 1.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp - 1 indexes the prefix letters, and binary units add "i"; for exp 1 this gives "Ki",
        // or "k" for SI.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Divides by unit^exp to one decimal place; for example, 1536 in binary units gives 1536 /
        // 1024 = "1.5 KiB", and 1500 in SI units gives "1.5 kB".
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
