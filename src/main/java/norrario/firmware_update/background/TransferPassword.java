/*
 * Builds login frames in a 25-byte buffer. framepassword writes 0x02, 0x80, a length byte, four
 * bytes chosen by subtree, the password, a zero and a checksum. requestMagicKey writes an 8-byte
 * request. Neither method flips the buffer, so the limit stays at 25.
 */
package norrario.firmware_update.background;

import java.nio.Buffer;

public class TransferPassword extends TxSignal{
    final byte BLOCKTRANSFER_MARKER = 0x02;
    final byte LOGIN_MARKER = (byte) 0x80;

    public TransferPassword() {
        super(25);
    }

    public void framepassword(String password, byte subtree){
        // Encoded with the platform default charset, so the byte count can exceed the character
        // count.
        byte[] passwordBytes = password.getBytes();
        ((Buffer) wifiMessageBuffer).clear();
        wifiMessageBuffer.put(BLOCKTRANSFER_MARKER);
        wifiMessageBuffer.put(LOGIN_MARKER);
        // Counts the encoded bytes of the password plus 2, cut to one byte.
        wifiMessageBuffer.put((byte)(2 + passwordBytes.length));
        // Each known subtree writes its own first byte (0x33 to 0x36), then 0x40, 0 and the
        // subtree; Reference writes zeros instead. An unknown subtree writes none of the four
        // bytes, which moves the password and the checksum span.
        switch (subtree){
            case (0x10): //LowLevel
                wifiMessageBuffer.put((byte) 0x33);
                wifiMessageBuffer.put((byte) 0x40);
                wifiMessageBuffer.put((byte) 0);
                wifiMessageBuffer.put(subtree);
                break;
            case (0x08): //Installer
                wifiMessageBuffer.put((byte) 0x34);
                wifiMessageBuffer.put((byte) 0x40);
                wifiMessageBuffer.put((byte) 0);
                wifiMessageBuffer.put(subtree);
                break;
            case (0x04): //Configure
                wifiMessageBuffer.put((byte) 0x35);
                wifiMessageBuffer.put((byte) 0x40);
                wifiMessageBuffer.put((byte) 0);
                wifiMessageBuffer.put(subtree);
                break;

            case (0x02): //Operate
                wifiMessageBuffer.put((byte) 0x36);
                wifiMessageBuffer.put((byte) 0x40);
                wifiMessageBuffer.put((byte) 0);
                wifiMessageBuffer.put(subtree);
                break;

            case (0x01): //Reference
                wifiMessageBuffer.put((byte) 0x00);
                wifiMessageBuffer.put((byte) 0x00);
                wifiMessageBuffer.put((byte) 0x00);
                wifiMessageBuffer.put(subtree);
                break;

            default:
                break;
        }
        // A frame takes 9 bytes plus the password, so at most 16 password bytes fit in 25.
        wifiMessageBuffer.put(passwordBytes);
        wifiMessageBuffer.put((byte)0);
        // Sums the subtree byte at index 6 and the password bytes: "ab" sums indices 6 to 8.
        CRC = calcMessageCRC(wifiMessageBuffer.array(), 6, 6 + passwordBytes.length);
        wifiMessageBuffer.put(CRC);

    }


    public void requestMagicKey (byte subtree){
        ((Buffer) wifiMessageBuffer).clear();
        wifiMessageBuffer.put(sonderblock);
        wifiMessageBuffer.put(sonderblockMagicMarker);
        // Little-endian, so 0x4A goes to index 2 and 0x40 to index 3.
        wifiMessageBuffer.putShort((short)0x404A);
        wifiMessageBuffer.put((byte) 0x00);
        wifiMessageBuffer.put(subtree);
        wifiMessageBuffer.put((byte) 0x00);
        // Sums the subtree byte at index 5 and the zero at index 6; the checksum goes to index 7.
        CRC = calcMessageCRC(wifiMessageBuffer.array(), 5, wifiMessageBuffer.position() - 1);
        wifiMessageBuffer.put(CRC);
    }


}
