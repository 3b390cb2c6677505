/*
 * Builds a 9-byte data request: marker 0x40, the proxy low byte first, the signaltree byte and
 * five zeros, filling the buffer exactly so that the limit covers the frame.
 */
package norrario.firmware_update.background;

import java.nio.Buffer;

public class FramedTxSignal extends TxSignal{

   public FramedTxSignal() {
      super(9);
   }

    public void singledatarequest(short proxy, byte signaltree){
        synchronized (wifiMessageBuffer){
            ((Buffer) wifiMessageBuffer).clear();
            wifiMessageBuffer.put(dataRequestMarker);
            wifiMessageBuffer.putShort(proxy);
            wifiMessageBuffer.put((byte)(signaltree & 0xFF));
            wifiMessageBuffer.put(fivebyteFiller);
        }
    }


}
