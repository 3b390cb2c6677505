/*
 * Base for receive parsers: consume copies the written part of a signal's message into a
 * fixed-size array and runs parseRaw on it while holding that array's lock.
 */
package norrario.firmware_update.data;

import norrario.firmware_update.background.RxSignal;

public abstract class RxConsumer {

    private final byte[] raw;
    protected final short rawSize;
    protected int position;

    public RxConsumer(short rawSize) {

        this.rawSize = rawSize;
        this.raw = new byte[rawSize];

    }

    public final void consume(RxSignal rxSig) {

        position = rxSig.getMessage().position();
        byte[] tmpRaw = new byte[position];
        System.arraycopy(rxSig.getMessage().array(), 0, tmpRaw, 0, position);

        synchronized (raw) {
            // Longer frames are cut to rawSize; shorter ones keep bytes from earlier frames in the
            // tail.
            System.arraycopy(tmpRaw, 0, raw, 0, Math.min(position, rawSize));
            parseRaw(raw);
        }
    }

    protected abstract void parseRaw(byte[] raw);

}
