/*
 * Takes one firmware version byte from offset four of a received frame of up to ten bytes; the
 * absolute reads before it leave the buffer position unchanged.
 */
package norrario.firmware_update.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PcFirmwareVersion extends RxConsumer {

    public byte Firmwareversion_byte;
    ByteBuffer payload;

    public PcFirmwareVersion() {
        super((short) 10);
    }

    @Override
    protected void parseRaw(byte[] raw) {

        payload = ByteBuffer.wrap(raw);
        payload.order(ByteOrder.LITTLE_ENDIAN);
        payload.getShort(1);
        payload.get(3);
        Firmwareversion_byte = payload.get(4);
    }
}
