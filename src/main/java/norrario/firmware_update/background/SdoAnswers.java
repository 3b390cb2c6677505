/*
 * Builds 8-byte replies: the main and sub tree bytes, a five-byte word ("OK" or "ENDE",
 * zero-padded) and a checksum.
 */
package norrario.firmware_update.background;

import java.nio.Buffer;

public class SdoAnswers extends TxSignal{
   public byte[] OK = new byte[]{(byte)'O', (byte)'K',(byte)0x00, (byte)0x00, (byte)0x00};
   public byte[] end = new byte[]{(byte)'E',(byte)'N',(byte)'D', (byte)'E', (byte)0x00};

    public SdoAnswers() {
        super(8);
    }

    public void sendOK(byte mainTree, byte subTree){
        synchronized (wifiMessageBuffer){
            ((Buffer) wifiMessageBuffer).clear();
            wifiMessageBuffer.put((byte)(mainTree & 0xFF));
            wifiMessageBuffer.put((byte)(subTree & 0xFF));
            wifiMessageBuffer.put(OK);
            // Covers only the five word bytes: for OK, 0x4F + 0x4B = 0x9A, so the checksum is
            // 0x66.
            CRC = calcMessageCRC(wifiMessageBuffer.array(), 2, 6);
            wifiMessageBuffer.put(CRC);
        }

    }

    public void sendEND(byte mainTree, byte subTree){
        synchronized (wifiMessageBuffer){
            ((Buffer) wifiMessageBuffer).clear();
            wifiMessageBuffer.put((byte)(mainTree & 0xFF));
            wifiMessageBuffer.put((byte)(subTree & 0xFF));
            wifiMessageBuffer.put(end);
            CRC = calcMessageCRC(wifiMessageBuffer.array(), 2, 6);
            wifiMessageBuffer.put(CRC);
        }
    }


}
