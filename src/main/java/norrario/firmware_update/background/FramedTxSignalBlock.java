/*
 * Builds an 8-byte block request: marker 0x50, the block number and six zeros. It fills the buffer
 * exactly and holds the same buffer lock that writeBlocking takes.
 */
package norrario.firmware_update.background;

import java.nio.Buffer;

public class FramedTxSignalBlock extends TxSignal{
   /*
   * Here go framed tasks for the background thread
   * */

    public FramedTxSignalBlock() {
        super(8);
    }




    public void requestBlock(byte block){
        synchronized (wifiMessageBuffer){
            ((Buffer) wifiMessageBuffer).clear();
            wifiMessageBuffer.put(sonderblock);
            wifiMessageBuffer.put((byte)(block & 0xFF));
            wifiMessageBuffer.put(sixbyteFiller);
        }
    }


}
