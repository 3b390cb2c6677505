package norrario.firmware_update.background;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class TxSignal extends AbstractSignal {
   final byte blocktransfer_marker;
   final byte sonderblock, sonderblockMagicMarker;
   final byte sonderblock_single;
   final byte sonderblock_login_marker;
   final byte one_byte_marker ;
   final byte two_byte_marker;
   final byte four_byte_marker;

   final byte dataRequestMarker;
   final byte[] fivebyteFiller;
   final byte[] sixbyteFiller;

   private static final String TAG = "TxSignal";

   public TxSignal(final int maxSizeToSet) {
      super(maxSizeToSet);
      blocktransfer_marker = 0x22;
      one_byte_marker = 0x2F;
      two_byte_marker = 0x2B;
      four_byte_marker = 0x23;

      sonderblock = 0x50;
      sonderblock_single = 2;
      sonderblock_login_marker = (byte) 0x80;
      sonderblockMagicMarker = (byte) 0x81;
      dataRequestMarker = 0x40;
      fivebyteFiller = new byte[] {0, 0, 0, 0, 0};
      sixbyteFiller =new byte[] {0, 0, 0, 0, 0, 0};
   }

   public void writeBlocking(final OutputStream wifiOutputStream) throws IOException {
      Log.d(TAG, String.format("write() sending %d bytes: %s.", wifiMessageBuffer.position(), this));
      // Takes the same lock as the builders that synchronize on the buffer, so a send and such a
      // rebuild do not interleave.
      // A failed write goes to the caller, which learns that the frame was not delivered.
      synchronized (wifiMessageBuffer) {
         // Sends up to limit, not position. An unflipped frame goes out at full capacity, while
         // the log above shows position.
         wifiOutputStream.write(wifiMessageBuffer.array(), 0, wifiMessageBuffer.limit());
         wifiOutputStream.flush();
      }
   }

   /**
    * This runs only when the garbage collector finalizes the object, if ever. lengthCode follows
    * the rule of capacity minus 1 header and 2 footer bytes, for example 9 gives 6.
    */
   @Override
   public void finalize(){
      lengthCode = maxSize - HEADER_LENGTH - FOOTER_LENGTH;
   }
}
