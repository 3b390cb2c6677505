/*
 * Keeps a fixed-size little-endian byte buffer that subclasses fill with one frame, and checks
 * that frame. calcMessageCRC computes a negated-sum checksum, crcValid picks which bytes it covers
 * from the frame's first byte, lcValid compares a length code with the frame size, and toString
 * dumps the bytes up to the limit in hex.
 */
package norrario.firmware_update.background;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AbstractSignal {
   protected static final short HEADER_LENGTH = 1;
   protected static final short FOOTER_LENGTH = 2;
   protected final ByteBuffer wifiMessageBuffer;
   protected final ByteBuffer temp;
   protected final int maxSize;
   protected int lengthCode = -1;
   protected byte CRC = 0;
   protected int LC = -1;

   protected AbstractSignal(final int maxSizeToSet){
      maxSize = maxSizeToSet;
      wifiMessageBuffer = ByteBuffer.allocate(maxSizeToSet);
      // Little-endian order makes putShort in subclasses write the low byte first.
      wifiMessageBuffer.order(ByteOrder.LITTLE_ENDIAN);
      temp = ByteBuffer.allocate(maxSizeToSet);
   }

   /**
    * Length code is ok if LENGHTCODE = LENGTH - 1 - 2 (bytes)
    */
   public boolean lcValid(){
      // Example: a 9-byte frame passes only when LC is 6.
      return LC == rawMessageSize()-HEADER_LENGTH-FOOTER_LENGTH;
   }

   /**
    * Size of message, which can be written as byte array to socket.
    */
   public int rawMessageSize(){
      // The limit is below capacity only after a flip, where it equals the frame length; after
      // clear the full maxSize counts.
      if (wifiMessageBuffer.limit() != wifiMessageBuffer.capacity()) {
         return wifiMessageBuffer.limit();
      } else {
         return maxSize;
      }
   }


   protected static byte calcMessageCRC(byte[] buffer, int start_index, int end_index){
      int crc_sum = 0;
      // The end index is inclusive.
      for (int i = start_index; i<=end_index; i++){
         crc_sum = crc_sum + buffer[i];
      }
      // The bytes plus this checksum sum to zero modulo 256: 0x01 and 0x02 sum to 3, giving 0xFD.
      return (byte)(0 - crc_sum);
   }

   public boolean crcValid(){
      byte crc = 0;

      byte type = wifiMessageBuffer.get(0);
      switch (type) {
         case (0x12):
         case ((byte) 0x92):
         case (0x02):
         case ((byte) 0x82):
            // Sums from index 2 through the byte before position and compares with index 7.
            crc = calcMessageCRC(wifiMessageBuffer.array(), 2, wifiMessageBuffer.position()-1);
            CRC = wifiMessageBuffer.get(7);
            break;
         case (0x42):
            // Sums from index 5 through the second-last byte, and the last byte is the checksum.
            crc = calcMessageCRC(wifiMessageBuffer.array(), 5, wifiMessageBuffer.position()-2);
            CRC = wifiMessageBuffer.get(wifiMessageBuffer.position()-1);
            break;
         case (0x40):
            CRC = wifiMessageBuffer.get(wifiMessageBuffer.position()-1);
            // The check compares the byte with itself, so type 0x40 always passes.
            crc = CRC;
            break;
         // For other types crc stays 0 and CRC keeps its previous value.
         default:
            break;
      }

      //Compare calculated CRC with the one given in message
      return (crc == CRC);

   }

   @Override
   public String toString() {
      StringBuilder rs = new StringBuilder();
      rs.append("[");
      // Stops one short so that the last byte gets the closing bracket instead of a comma.
      for (int i = 0; i<wifiMessageBuffer.limit()-1; i++){
         rs.append(String.format("0x%02X", wifiMessageBuffer.get(i))).append(", ");
      }
      if (wifiMessageBuffer.limit() != 0){
         rs.append(String.format("0x%02X", wifiMessageBuffer.get(wifiMessageBuffer.limit()-1))).append("]");
      } else {
         rs.append("Buffer is empty ]");
      }
      return rs.toString();
   }

}
