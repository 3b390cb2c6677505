/*
 * Decodes an acknowledgement frame: bytes zero and one are stored, bytes two to four are matched
 * against fixed three-byte tags to set pcStates, and after the error tag bytes five and six give
 * the error code.
 */
package norrario.firmware_update.data;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import norrario.firmware_update.Constants;

public class WriteACK extends RxConsumer {
    private static final String TAG = "WriteACK";
    private static final byte[] BUSY = {0x42, 0x55, 0x53};
    private static final byte[] TOUT = {0x54, 0x4F, 0x55};
    private static final byte[] END = {0x45, 0x4E, 0x44};
    private static final byte[] FLASH = {0x46, 0x4C, 0x41};

    private byte byte0;
    private byte byte1;
    private short errorcode;

    public Constants.pcStates pcStates;
    private byte[] pcAnswer = new byte[3];
    public boolean emergencyOk = false;

    ByteBuffer payload;


    private final byte[] loginOk = {0x4F, 0x4B, 0x00};
    private final byte[] loginErr = {0x45, 0x52, 0x52};

    public WriteACK() {
        super((short) 10);
    }

    @Override
    protected void parseRaw(byte[] raw) {
        payload = ByteBuffer.wrap(raw);
        byte0 = payload.get();
        byte1 = payload.get();

        payload.get(pcAnswer, 0, 3);

        // Arrays.equals compares content, so a tag matches only when all three bytes equal one
        // constant; any other tag gives UNDEFINDED.
        if (Arrays.equals(loginOk, pcAnswer))
            pcStates = Constants.pcStates.OK;

        else if (Arrays.equals(loginErr, pcAnswer)) {
            pcStates = Constants.pcStates.ERR;
            // Only an ERR frame updates errorcode, read big-endian by default, so bytes 0x01 0x02
            // give 258; other states keep the earlier code.
            errorcode = payload.getShort();
        } else if (Arrays.equals(BUSY, pcAnswer))
            pcStates = Constants.pcStates.BUSY;

        else if (Arrays.equals(TOUT, pcAnswer))
            pcStates = Constants.pcStates.TOUT;

        else if (Arrays.equals(END, pcAnswer))
            pcStates = Constants.pcStates.END;

        else if (Arrays.equals(FLASH, pcAnswer))
            pcStates = Constants.pcStates.FLASH;

        else
            pcStates = Constants.pcStates.UNDEFINDED;
    }


    public Constants.pcStates getPcStates() {
        // Null means no frame has reached parseRaw yet; it is still returned, so callers must
        // handle null.
        if (null == pcStates) Log.d(TAG, "parseRaw was never called");
        return pcStates;
    }

    public short getErrorcode() {
        return errorcode;
    }
}
