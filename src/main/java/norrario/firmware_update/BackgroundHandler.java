/*
 * Runs on a HandlerThread's looper and does the blocking network work of a firmware updater. It
 * joins a device's Wi-Fi network, opens a TCP socket to it, and exchanges request and reply frames
 * for login, version reads, init-file requests and a block-wise firmware upload. Each Message's
 * what is mapped to Constants.What, and results, progress and errors go back as messages to
 * serviceHandler. OPEN_SOCKET creates the streams, rxSignal, remote and txSignalContainer, and
 * every later exchanging case uses them, so it must have completed first. sendReceive writes one
 * frame, blocks for one reply and routes it into a RemoteContainer field by its header byte.
 */
package norrario.firmware_update;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import norrario.firmware_update.background.RxSignal;
import norrario.firmware_update.background.TxSignal;
import norrario.firmware_update.data.RemoteContainer;
import norrario.firmware_update.data.RxConsumer;
import norrario.firmware_update.data.TxSignalContainer;
import norrario.procutterrd.procuttercommon.service.wifi.ConnectionResult;
import norrario.procutterrd.procuttercommon.service.wifi.WifiService;
import norrario.procutterrd.procuttercommon.util.FileUtil;

public class BackgroundHandler extends Handler {

    private static final String TAG = "BackgroundHandler";
    private final Handler serviceHandler;
    /**
     * Each SEND_FIRMWARE pass replaces this with a new slice of the image, so the initial
     * 1500-byte array is never framed there.
     */
    byte byteBlockData[] =new byte[1500];
    /**
     * Static, so the most recently loaded image is shared by every instance of this class.
     */
    private  static byte[] bytehexFile;

    /**
     * 10240 bytes per frame. A 25000-byte image gives completeBlocks 2 and lastBlock 4520; a
     * 20480-byte image gives 2 and 0.
     */
    public final static int BLOCKSIZE = 1024 * 10;

    /**
     * Bookkeeping for the running transfer: from and to bound the current slice of bytehexFile,
     * and actualBlock is the index of the block being sent.
     */
    int completeBlocks;
    int lastBlock;
    int from,to,actualBlock;
    /**
     * Read after each middle block; when set, the loop ends and the remainder block is skipped.
     * handleMessage holds this thread for the whole transfer, so a change can only come from
     * another thread.
     */
    public boolean stopFlag;
    public boolean lastBlockOrNot;
    public boolean wholeNumberTransmission;

    private boolean wifiConnectionState;
    /**
     * Counts failed OPEN_SOCKET attempts and is reset to 0 on success.
     */
    private int retryCount = 0;
    /**
     * Local port the socket binds to. Each failed attempt increments it, so four attempts use 8080
     * to 8083. Success does not reset it, so a later OPEN_SOCKET starts from the last port tried.
     */
    private int port = 8080;

    public Socket client;
    private BufferedOutputStream out;
    private BufferedInputStream in;
    /**
     * closed and bound record the socket state after DISCONNECT_FROM_DEVICE closes it.
     */
    private boolean closed;
    private boolean bound;
    private boolean failure;

    /**
     * remote holds the parsed replies and txSignalContainer the reusable outgoing frames.
     * OPEN_SOCKET creates both anew for each connection.
     */
    RemoteContainer remote;
    private RxSignal rxSignal;
    TxSignalContainer txSignalContainer;
    private WifiService<ServiceApi> mWifiService;

    private Context mContext;


    // HeaderByte des Senders
    public final byte SDO_ID_INIT = 0x12;
    public final byte SETTER_VALUE = 0x01;
    public final byte OEM_VALUE = 0x02;

     /**
      * The constants from here to parameterBlockMarker are compared in sendReceive with the first
      * byte of a reply, and specialBlockMarker's reply also by its second byte. That picks the
      * RemoteContainer field that consumes it.
      */
     private final byte initFiledataMarker = 0x40;
    private final byte specialBlockMarker = 0x02;

    // controller
    private final byte loginMarker = (byte) 0x80;
    // header Byte des Recivers
    private final byte firmwareMarker = 0x01;

    // Header Byte der einzelnen Messages
    private final byte readParameter1ByteMarker = 0x4F;
    private final byte parameterBlockMarker = 0x42;

    /**
     * Counts passes of the wait for block 0's OK; the third pass throws TooBusyException.
     */
    public char busyctr;





    /**
     * Bound to the thread's looper, so handleMessage runs on that thread and not the caller's. The
     * Wi-Fi service comes from the shared ServiceHolder.
     */
    public BackgroundHandler(HandlerThread handlerThread, Handler serviceHandler,Context context) {
        super(handlerThread.getLooper());
        this.serviceHandler = serviceHandler;
        mContext =context;
        mWifiService = ServiceHolder.INSTANCE.getWifiServiceHolder().getWifiService();
    }

    @Override
    public void handleMessage(Message msg) {
        // An out-of-range code would index past the enum, so it becomes INVALID. No case handles
        // INVALID, so it reaches the default log branch.
        if ((msg.what < 0) || (msg.what >= Constants.What.values().length)) {
            msg.what = Constants.What.INVALID.ordinal();
        }
        Constants.What what = Constants.What.values()[msg.what];
        // Only the catch blocks set this. A non-null value is sent once after the try.
        Message uiMessage = null;
        try {

            switch (what) {

                case CONFIG_DEVICE:

                    // obj must be a WifiDevice, and the password comes from the data Bundle under
                    // "WPA-Password".
                    WifiDevice wifiDevice = (WifiDevice) msg.obj;
                    String macAddress = wifiDevice.getDeviceAddress();
                    String network = wifiDevice.getDeviceName();
                    String password = msg.getData().getString("WPA-Password");


                    // The Wi-Fi service calls this with the outcome. Success asks serviceHandler
                    // to open the socket, wrong credentials report a password error, and any other
                    // result shows a toast.
                    Function1<ConnectionResult, Unit> onConnectionChanged = connectionResult -> {
                        if (connectionResult == ConnectionResult.SUCCESS) {
                            serviceHandler.sendEmptyMessage(Constants.What.OPEN_SOCKET.ordinal());
                        } else if (connectionResult == ConnectionResult.WRONG_CREDENTIALS) {
                            serviceHandler.sendEmptyMessage(Constants.What.LOGIN_PASSWORD_ERROR.ordinal());
                        } else{
                            Toast.makeText(mContext,R.string.connection_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return Unit.INSTANCE;
                    };

                    // Names containing any of these substrings use the password as entered. All
                    // others lay it over the fixed 12-character template.
                    if (network.contains("Anton") || network.contains("Boris") || network.contains("Cedric") || network.contains("Dieter") || network.contains("bk") || network.contains("wu") || network.contains("bur") || network.contains("mv") || network.contains("mer") || network.contains(":")) {
                        mWifiService.connectNewNetwork(macAddress,network,password,onConnectionChanged);
                    } else {
                        // pad the entered code with the default suffix
                        char[] chararray = {' ', ' ', ' ', ' ' , 'A', 'c', 'm', 'e' , 'c', 'o',    'r',  'p'};
                        // A code longer than the template covers all of it.
                        chararray = Arrays.copyOf(chararray, Math.max(chararray.length, password.length()));
                        // Password characters overwrite the template from the start. For "1234"
                        // the four leading blanks are replaced and the eight suffix characters
                        // stay. For "ab" two blanks remain, and a six-character entry also
                        // overwrites the first two suffix characters.
                        for (int i = 0; i < password.length(); i++) {
                            chararray[i] = password.toCharArray()[i];
                        }
                        String proCutterCode = new String(chararray);
                        mWifiService.connectNewNetwork(macAddress,network,proCutterCode,onConnectionChanged);
                    }

                    break;



                // Joins a network the Wi-Fi service already knows, by name. Only failure is
                // reported, as a toast, and success posts nothing from here.
                case CONNECT_TO_CONFIGURED_DEVICE:

                    wifiDevice = (WifiDevice) msg.obj;
                    mWifiService.connectExistingNetwork(wifiDevice.getDeviceName(), connectionResult -> {
                        if (connectionResult != ConnectionResult.SUCCESS) {
                            Toast.makeText(mContext,R.string.connection_error_message,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return Unit.INSTANCE;
                    });
                    break;


                case OPEN_SOCKET:
                    try {
                        // The socket is bound to the Wi-Fi interface's IPv4 address and to the
                        // port field as local endpoint.
                        InetAddress localaddress = InetAddress.getByName(mWifiService.getIpv4IpAddress());
                        // The device address is a setting; without one, the device's own address.
                        SharedPreferences settings = mContext.getSharedPreferences("device", Context.MODE_PRIVATE);
                        String remoteIp = settings.getString("device_address", "192.168.1.1");
                        int remotePort = settings.getInt("device_port", 80);
                        client = new Socket(remoteIp,remotePort,localaddress,port);
                        // Every later reply read on in waits at most 4000 ms.
                        client.setSoTimeout(4000);
                        Message message = new Message();
                        message.what = Constants.What.UPDATE_SOCKET_STATE.ordinal();
                        // The UI gets the local socket address as text once the streams are open.
                        message.obj = client.getLocalSocketAddress().toString();
                        out = new BufferedOutputStream(client.getOutputStream());
                        in = new BufferedInputStream(client.getInputStream());
                        // A new parser, reply holders and frames for each connection, so no reply
                        // state carries over from an earlier socket.
                        rxSignal = new RxSignal();
                        remote = new RemoteContainer();
                        txSignalContainer = new TxSignalContainer();
                        retryCount = 0;
                        serviceHandler.sendMessage(message);
                    } catch (IOException e) {
                        // At most three retries, each on the next local port, by asking
                        // serviceHandler for another OPEN_SOCKET. The fourth failure sends the
                        // exception itself.
                        if (retryCount < 3) {
                            retryCount++;
                            port++;
                            serviceHandler.sendEmptyMessage(Constants.What.OPEN_SOCKET.ordinal());
                        } else {
                            Message message = new Message();

                            message.what = Constants.What.SOCKET_ERROR_MESSAGE.ordinal();
                            message.obj = e;
                            serviceHandler.sendMessage(message);
                        }
                    }
                    break;
                case SEND_FIRMWARE:
                    from = 0;
                    actualBlock = 0;
                    // Each transfer starts from its own image: wholeNumberTransmission is set
                    // below only when this image has no remainder, and no answer has counted
                    // toward busyctr.
                    wholeNumberTransmission = false;
                    busyctr = 0;
                    // to is the end of block 0, and each later pass moves the window by BLOCKSIZE.
                    to=BLOCKSIZE;

                    Uri returnUri = (Uri) msg.obj;
                    String firmwareFileName = FileUtil.Companion.findFileName(mContext,returnUri);
                    // This keeps the leading run of word characters, so "PC3.bin" gives "PC3" and
                    // version 3. Only the last character is parsed, so it must be a digit. A name
                    // not starting with "PC", or whose leading word does not end in a digit, sends
                    // version 0.
                    String versionNumberName = firmwareFileName.replaceFirst("(\\w+).*", "$1");
                    byte versionNumber;
                    if(versionNumberName.matches("PC.*\\d")){
                        versionNumber = Byte.valueOf(versionNumberName.substring(versionNumberName.length()-1));
                    }else{
                        versionNumber = 0x00;
                    }

                    // The whole image is read into memory before anything is sent.
                    bytehexFile = readFirmwarefromMemory(mContext,returnUri);

                    completeBlocks = bytehexFile.length / BLOCKSIZE;
                    lastBlock = bytehexFile.length - completeBlocks*BLOCKSIZE;

                    if(lastBlock == 0){
                        wholeNumberTransmission = true;
                    }

                    // Block 0 is always a full BLOCKSIZE slice and never marked final. For an
                    // image shorter than BLOCKSIZE, copyOfRange fills the rest with zeros.
                    byteBlockData = Arrays.copyOfRange(bytehexFile,from,BLOCKSIZE);

                    // versionNumber depending on Filename

                    txSignalContainer .firmwareTxSignal.frameFirmwareBlock(byteBlockData,false, bytehexFile.length,versionNumber);
                    // arg1 carries the number of whole blocks.
                    serviceHandler.obtainMessage(Constants.What.STARTUP_PROGRESS.ordinal(), completeBlocks, 0 ).sendToTarget();
                    sendReceive(txSignalContainer.firmwareTxSignal,remote.writeACK);
                    // send Handler info about the progress
                    serviceHandler.obtainMessage(Constants.What.UPDATE_PROGRESS.ordinal(), completeBlocks, actualBlock+1).sendToTarget();
                    // A BUSY reply is answered by resending block 0, and any other non-OK reply
                    // only counts a pass. The third pass throws TooBusyException, so at most three
                    // resends are made.
                    while(!remote.writeACK.getPcStates().equals(Constants.pcStates.OK)){
                        if(remote.writeACK.getPcStates().equals(Constants.pcStates.BUSY)) {
                            sendReceive(txSignalContainer.firmwareTxSignal,remote.writeACK);
                        }
                        busyctr++;
                        if (busyctr == 3){throw new TooBusyException();}

                    }
                    // Block 0 is already acknowledged, so this loop sends blocks 1 to
                    // completeBlocks - 1, and none for an image shorter than one block.
                    actualBlock = 1;
                    while(actualBlock < completeBlocks) {

                        // This sets the flag for the block sent in this pass. With
                        // completeBlocks = 3 and no remainder, block 2 goes out marked final. When
                        // there is a remainder, that separate block is the one marked final
                        // instead.
                        if (completeBlocks - 1 == actualBlock && wholeNumberTransmission == true) {
                            lastBlockOrNot = true;
                        }else{
                            lastBlockOrNot = false;
                        }

                        // Slides the window: pass 1 takes bytes 10240 to 20480, pass 2 takes 20480
                        // to 30720.
                        from = to;
                        to += BLOCKSIZE;

                        byteBlockData = Arrays.copyOfRange(bytehexFile,from,to);    // send new Block of Data

                        txSignalContainer.firmwareTxSignal.frameFirmwareBlock(byteBlockData,lastBlockOrNot, bytehexFile.length,versionNumber);
                        sendReceive(txSignalContainer.firmwareTxSignal,remote.writeACK);
                        // send Handler info to actual transmitting block
                        serviceHandler.obtainMessage(Constants.What.UPDATE_PROGRESS.ordinal(), completeBlocks, actualBlock + 1).sendToTarget();

                        // An ERR reply makes it resend the same frame, with no limit, until
                        // another state arrives.
                        if (remote.writeACK.getPcStates().equals(Constants.pcStates.ERR)) {
                            while (remote.writeACK.getPcStates().equals(Constants.pcStates.ERR)) {
                                sendReceive(txSignalContainer.firmwareTxSignal, remote.writeACK);
                            }
                        }
                        // TOUT aborts the whole transfer through handleMessage's catch.
                        if (remote.writeACK.getPcStates().equals(Constants.pcStates.TOUT)) {
                            throw new TimeOutException();
                        }
                        //Last Block workarround
                        actualBlock++;

                        // actualBlock is already advanced, so a stop leaves it pointing past the
                        // last block sent.
                        if (stopFlag == true){
                            break;
                        }
                        // send Handler info about the answer state
                        Message message = new Message();

                        // The UI gets the reply state after each middle block.
                        message.what = Constants.What.UPDATE_SOCKET_STATE.ordinal();
                        message.obj =  remote.writeACK.getPcStates();
                        serviceHandler.sendMessage(message);

                    }   //end while

                    // The remainder goes out as its own frame marked final. For 25000 bytes that
                    // is bytes 20480 to 25000.
                    if(lastBlock != 0 && stopFlag == false) {
                        byteBlockData = Arrays.copyOfRange(bytehexFile, bytehexFile.length - lastBlock, bytehexFile.length);

                        txSignalContainer.firmwareTxSignal.frameFirmwareBlock(byteBlockData,true, bytehexFile.length,versionNumber);
                        sendReceive(txSignalContainer.firmwareTxSignal,remote.writeACK);
                        // send Handler info about the progress


                        serviceHandler.obtainMessage(Constants.What.UPDATE_PROGRESS.ordinal(), completeBlocks, actualBlock + 1).sendToTarget();

                        if (remote.writeACK.getPcStates().equals(Constants.pcStates.ERR)) {
                            while (remote.writeACK.getPcStates().equals(Constants.pcStates.ERR)) {
                                sendReceive(txSignalContainer.firmwareTxSignal,remote.writeACK);
                            }
                        }
                        if (remote.writeACK.getPcStates().equals(Constants.pcStates.TOUT)) {
                            throw new TimeOutException();
                        }
                    }
                    // A stop ends only this transfer, so the next SEND_FIRMWARE sends a whole image.
                    stopFlag = false;
                    // TRANSMISSION_END is posted only when the last reply is END. Any other state
                    // ends the case without a message.
                    if(remote.writeACK.getPcStates().equals(Constants.pcStates.END)){
                        serviceHandler.sendEmptyMessage(Constants.What.TRANSMISSION_END.ordinal());
                    }
                    break;

                case DISCONNECT_FROM_DEVICE:

                    // Drops pending messages first, so nothing queued runs on the closing socket.
                    removeCallbacksAndMessages(null);
                    // shut down socket streams
                    if (in != null) {
                        client.shutdownInput();
                    }
                    if (out != null) {
                        client.shutdownOutput();
                    }
                    if (client != null) {
                        // close socket
                        client.close();
                        // test if socket is closed and reBound is possible - ensure clean close
                        closed = client.isClosed();
                        bound = client.isBound();
                    }
                    break;

                case READ_FIRMWAREVERSION_XML:
                    // A single-value request with two fixed parameters. GOT_FIRMWAREVERSION is
                    // posted after the reply is routed, whatever the reply holds.
                    txSignalContainer.framedTxSignal.singledatarequest((short)(0x4038),(byte) 0);
                    sendReceive(txSignalContainer.framedTxSignal,remote.pcFirmwareVersion);
                    serviceHandler.sendEmptyMessage(Constants.What.GOT_FIRMWAREVERSION.ordinal());
                    break;

                case READ_FIRMWAREVERSION:
                    txSignalContainer.framedTxSignal.singledatarequest((short)(0x4037),(byte) 0);
                    // The reply is routed by its header byte, and nothing is posted back from this
                    // case.
                    sendReceive(txSignalContainer.framedTxSignal,remote.initFile);
                    break;

                case LOGIN:
                    // obj is the password and arg1 the head type byte. LOGIN_OK and the login
                    // error messages come from sendReceive's handling of the reply.
                    String loginPassword = msg.obj.toString();
                    byte headtype = (byte)msg.arg1;
                    txSignalContainer.transferPassword.framepassword(loginPassword,headtype);
                    sendReceive(txSignalContainer.transferPassword,remote.writeACK);
                    break;

                case GET_INIT_FILE:
                    // Requests a block, then writes an OK frame straight to the stream without
                    // waiting for a reply to it.
                    txSignalContainer.framedTxSignalBlock.requestBlock(SDO_ID_INIT);
                    sendReceive(txSignalContainer.framedTxSignalBlock,remote.writeACK);
                    txSignalContainer.sdoAnswers.sendOK((byte) 0x10,SDO_ID_INIT);
                    txSignalContainer.sdoAnswers.writeBlocking(out);
                    break;

                case READ_MAGIC_KEY:
                    // arg1 selects the request byte. EMERGENCY_INIT is posted once the reply has
                    // been routed.
                    txSignalContainer.transferPassword.requestMagicKey((byte) msg.arg1);
                    sendReceive(txSignalContainer.transferPassword,remote.writeACK);
                    serviceHandler.sendEmptyMessage(Constants.What.EMERGENCY_INIT.ordinal());
                    break;

                case CLOSE_SOCKET:
                    // The nested finally blocks still close in and client if closing out throws.
                    // In that case the IOException skips SOCKET_CLOSED and is reported below.
                    removeCallbacksAndMessages(null);

                    try {
                        if (out != null) {
                            out.close();
                        }
                    } finally {
                        try {
                            if (this.in != null) {
                                in.close();
                            }
                        } finally {
                            if (this.client != null) {
                                client.close();
                            }
                        }
                    }
                    serviceHandler.sendEmptyMessage(Constants.What.SOCKET_CLOSED.ordinal());
                    break;

                default:
                    // Also reached for INVALID and for every code this handler has no case for.
                    Log.e(TAG, String.format("cannot handle message: %s!", String.valueOf(msg)));
                    break;

            }

        } catch(TooBusyException e){
            Log.e(TAG," ProCutter is too busy");
            // Each abort clears queued messages so no later step runs on a failed transfer. A
            // single status message is then sent after the switch.
            removeCallbacksAndMessages(null);
            uiMessage = Message.obtain(serviceHandler,Constants.What.UPDATE_SOCKET_STATE.ordinal(),"ProCutter is too busy");
        } catch(TimeOutException e){
            Log.e(TAG,"ProCutter generated a timeout because of errornous packeges");
            removeCallbacksAndMessages(null);
            uiMessage = Message.obtain(serviceHandler,Constants.What.UPDATE_SOCKET_STATE.ordinal(),
                    "Transmission was aborted, because of too much errornous packages");
        }catch(ProCutterTimeOutException e){
            Log.e(TAG,"TimeOutException was fired");
            removeCallbacksAndMessages(null);
            uiMessage = Message.obtain(serviceHandler,Constants.What.TIMEOUT_EXCEPTION.ordinal(),
                    "Transmission was aborted, because of a TimeOut from the ProCutter");
        }
        catch(IOException e) {
            e.printStackTrace();
            // As after a failed OPEN_SOCKET, the IOException itself goes to the UI.
            removeCallbacksAndMessages(null);
            uiMessage = Message.obtain(serviceHandler,Constants.What.SOCKET_ERROR_MESSAGE.ordinal(), e);
        }
        if (uiMessage != null) {
            uiMessage.sendToTarget();
        }
    }

    /**
     * Writes one frame and blocks for one reply. Where the reply is stored is decided by its first
     * byte. A failed parse becomes ProCutterTimeOutException; a failed write or read throws the
     * IOException.
     */
    private void sendReceive(TxSignal sendSignal, RxConsumer answer) throws ProCutterTimeOutException, IOException {


        // Write comes before read, and each call expects exactly one reply frame.
        sendSignal.writeBlocking(out);

            if(rxSignal.parseBlocking(in) == false){
                throw new ProCutterTimeOutException();
            }
            failure = false;
            // The first byte of the parsed message is the header. A header that matches no case is
            // dropped, and firmwareMarker replies are not stored.
            byte headerByte = rxSignal.getMessage().get(0);
            switch (headerByte) {
                case firmwareMarker:
                    break;
                case readParameter1ByteMarker:
                    remote.pcFirmwareVersion.consume(rxSignal);
                    break;
                case specialBlockMarker:
                    // For this header the second byte decides: loginMarker means a login answer,
                    // and 1 means a plain write acknowledgement.
                    if(rxSignal.getMessage().get(1) == loginMarker) {
                        remote.writeACK.consume(rxSignal);
                        // OK posts LOGIN_OK. ERR is split by error code: 0 posts
                        // LOGIN_PASSWORD_ERROR unless loginName is SERVICE, 1 posts OCCUPIED, and
                        // other codes post nothing.
                        if (remote.writeACK.pcStates == Constants.pcStates.OK) {
                            serviceHandler.sendEmptyMessage(Constants.What.LOGIN_OK.ordinal());

                        } else if (remote.writeACK.pcStates == Constants.pcStates.ERR) {

                            if (remote.writeACK.getErrorcode() == 0) {
                                                    if(remote.loginName != Constants.user_level.SERVICE){
                                                       serviceHandler.sendEmptyMessage(Constants.What.LOGIN_PASSWORD_ERROR.ordinal());
                                                    }
                                            } else if (remote.writeACK.getErrorcode() == 1) {
                                                serviceHandler.sendEmptyMessage(Constants.What.OCCUPIED.ordinal());
                                            }
                                        }
                    break;}
                    else if (rxSignal.getMessage().get(1) == 1) {
                        remote.writeACK.consume(rxSignal);
                        Message message = new Message();
                        message.what = Constants.What.UPDATE_SOCKET_STATE.ordinal();
                        message.obj = remote.writeACK.getPcStates();
                        serviceHandler.sendMessage(message);
                        break;
                    }
                    break;

                case parameterBlockMarker:
                    remote.initFile.consume(rxSignal);
                    break;

                case initFiledataMarker:
                    remote.initFile.consume(rxSignal);
                    break;


            }

    }



    /**
     * The array is sized from the reported file size. A file that cannot be read whole throws, so
     * nothing is sent.
     */
    private byte[] readFirmwarefromMemory(Context context, Uri uri) throws IOException {

            // The array length comes from the size FileUtil reports, not from the stream.
            int filesize = FileUtil.Companion.findFileSize(context,uri);

            byte[] bytearray = new byte[filesize] ;
       // try-with-resources closes both streams, also when EOFException is thrown.
       try(             InputStream inputStream = context.getContentResolver().openInputStream(uri);
                        BufferedInputStream bufferedstream = new BufferedInputStream(inputStream)) {

        int readbytes = 0;

        // read may return fewer bytes than asked, so the loop goes on from readbytes until the
        // array is full.
        while(readbytes<filesize) {
            int read = bufferedstream.read(bytearray, readbytes, filesize -readbytes);
            // -1: the stream ends before the reported size.
            if (read == -1) {
                throw new EOFException();
            }
            readbytes += read;
        }

        }

       return bytearray;

    }


    /**
     * Thrown when block 0 is not acknowledged OK within three passes. handleMessage reports it as
     * a socket state text.
     */
    class TooBusyException extends Exception {
    }
    /**
     * Thrown when a firmware reply reports TOUT.
     */
    class TimeOutException extends Exception {
    }
    /**
     * Thrown by sendReceive when a reply cannot be parsed. handleMessage reports it as
     * TIMEOUT_EXCEPTION.
     */
    class ProCutterTimeOutException extends Exception {
    }

}
