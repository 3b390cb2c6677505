package norrario.firmware_update.background;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import norrario.firmware_update.Utilities;

public class RxSignal extends AbstractSignal {
   private static final String TAG = "RxSignal";
   private int curCycles;
   private int bytes;
   public byte marker;

   public RxSignal() {
      super(128);
   }

   /**
    * @description Blocks until data is available, for at most 4000 ms, then reads it.
    *
    * @return false on timeout, true otherwise
    * @throws IOException when the stream fails
    */
   public boolean parseBlocking(final InputStream in) throws IOException {
      ((Buffer) wifiMessageBuffer).clear();
      ((Buffer) temp).clear();

      curCycles = 0;
      try {
         // Polls every 10 ms for at most 400 cycles, the socket's 4000 ms read timeout, so a
         // device that stops answering ends in a timeout.
         while (in.available() == 0) {
            if (curCycles >= 400) return false;
            Utilities.trySleep(10L);
            curCycles++;
         }

         // The first byte is kept apart as marker. One further read takes whatever is ready, up to
         // the 127 bytes left in the buffer, and later bytes wait for the next call.
         if (in.read(temp.array(), 0, 1) > 0){
            marker = temp.get(0);
            // The buffer is left unflipped, so position marks the end of the data, as crcValid
            // expects.
            wifiMessageBuffer.put(marker);
            bytes = in.read(temp.array(), 0, wifiMessageBuffer.remaining());
            // -1: the stream ended right after the marker.
            wifiMessageBuffer.put(temp.array(), 0, Math.max(bytes, 0));
            Log.d(TAG, String.format("parseBlocking(): %d / %d bytes = %s.",
                    bytes,
                    wifiMessageBuffer.position(),
                    this.toString()));

         }
      } catch (SocketTimeoutException e) {
         // Other I/O errors go to the caller, so a failed read is not taken for an answer.
         Log.d(TAG,"SocketTimeOutException");
         return false;
      }

      return true;
   }

   public ByteBuffer getMessage() {
       return wifiMessageBuffer;
   }


}
