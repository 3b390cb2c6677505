/*
 * Frames one firmware block per call. The frame is a type byte, the bytes 1 and 0, the recipient,
 * a three-byte big-endian offset (or the block length for the last block), the block itself and
 * its checksum. The type byte alternates between the toggle-on and toggle-off values on successive
 * calls through toggleBit, which persists between calls. The final flip bounds the limit to the
 * frame, so writeBlocking sends only those bytes.
 */
package norrario.firmware_update.background;

import java.nio.Buffer;

public class FirmwareTxSignal extends TxSignal{
    /**
     * A frame spends 8 bytes besides the block, so with a capacity of 10260 a block of up to 10252
     * bytes fits.
     */
    public static final int MESSAGE_OVERHEAD = 20;
    public static final int BLOCKSIZE = 10240;

    //Toggle bit is active if bit 8 is 1
    public static final char TOGGLE_BIT_OFF = 0x12;
    /**
     * Each ON value is its OFF value with the top bit 0x80 set.
     */
    public static final char TOGGLE_BIT_ON =  0x92;
    public static final char LAST_TOGGLE_BIT_ON= 0x82;
    public static final char LAST_TOGGLE_BIT_OFF= 0x02;

    public static final char FIRMWARE_UPDATE_PC = 0x01;
    public static final char FIRMWARE_UPDATE_EDGE_TEC = 0x02;
    public static final char DIARY = 0x04;
    /**
     * Starts false, so the first frame is sent with the OFF type.
     */
    private boolean toggleBit;

    public byte[] temp = new byte[BLOCKSIZE + MESSAGE_OVERHEAD];

    public FirmwareTxSignal() {
        super(BLOCKSIZE + MESSAGE_OVERHEAD);
    }

    public void frameFirmwareBlock(byte[] block, boolean lastBlock, int offset, byte recipient){
        ((Buffer) wifiMessageBuffer).clear();
        if (!lastBlock){
            if (toggleBit) {
                wifiMessageBuffer.put((byte) TOGGLE_BIT_ON);
                toggleBit = false;
            }else {
                wifiMessageBuffer.put((byte) TOGGLE_BIT_OFF);
                toggleBit = true;
            }

            wifiMessageBuffer.put((byte) 1);
            wifiMessageBuffer.put((byte) 0);
            wifiMessageBuffer.put(recipient);

            // Written most significant byte first despite the little-endian buffer, and bits above
            // 24 are dropped: 0x012800 gives 0x01, 0x28, 0x00.
            wifiMessageBuffer.put((byte) (offset >> 16));
            wifiMessageBuffer.put((byte) (offset >> 8));
            wifiMessageBuffer.put((byte) offset);
            wifiMessageBuffer.put(block);
            // The checksum covers only the block, not the header.
            wifiMessageBuffer.put(calcCRC(block));
        }else{
            if (toggleBit) {
                wifiMessageBuffer.put((byte) LAST_TOGGLE_BIT_ON);
                toggleBit = false;
            }else {
                wifiMessageBuffer.put((byte) LAST_TOGGLE_BIT_OFF);
                toggleBit = true;
            }

            wifiMessageBuffer.put((byte) 1);
            wifiMessageBuffer.put((byte) 0);
            wifiMessageBuffer.put(recipient);

            // The last frame carries the block length: 300 gives 0x00, 0x01, 0x2C.
            wifiMessageBuffer.put((byte) (block.length >> 16));
            wifiMessageBuffer.put((byte) (block.length >> 8));
            wifiMessageBuffer.put((byte) block.length);
            wifiMessageBuffer.put(block);
            wifiMessageBuffer.put(calcCRC(block));
        }
        ((Buffer) wifiMessageBuffer).flip();
    }

    /**
     * Same negated sum as calcMessageCRC, taken over the whole array.
     */
    public byte calcCRC(byte[] block){
        int crc_sum = 0;
        for (int i = 0; i<block.length; i++){
            crc_sum = crc_sum + block[i];
        }
        return (byte) (0 - crc_sum);
    }
}
