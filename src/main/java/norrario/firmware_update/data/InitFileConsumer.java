package norrario.firmware_update.data;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class InitFileConsumer extends RxConsumer {
    public int MagicKey;
    public String FirmwareVersion;
    ByteBuffer payload;
    private byte[] firmwareVersionByte = new byte[12];

    public InitFileConsumer() {
        super((short) 50);
    }


    @Override
    protected void parseRaw(byte[] raw) {

        payload = ByteBuffer.wrap(raw);

        // the firmware version text starts after a 5 byte header
        ((Buffer) payload).position(5);
        // Copies raw bytes 5 to 15. The array's twelfth byte is never written, so the string
        // takes only the eleven copied bytes.
        payload.get(firmwareVersionByte, 0, 11);
        FirmwareVersion = new String(firmwareVersionByte, 0, 11, StandardCharsets.ISO_8859_1);
    }
}
