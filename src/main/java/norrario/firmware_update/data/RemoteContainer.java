/*
 * Holds one shared instance of each receive parser, plus the user level, which starts at USER.
 */
package norrario.firmware_update.data;

import norrario.firmware_update.Constants;

public class RemoteContainer {

    public final WriteACK writeACK = new WriteACK();
    public final InitFileConsumer initFile = new InitFileConsumer();
    public Constants.user_level loginName = Constants.user_level.USER;
    public final PcFirmwareVersion pcFirmwareVersion = new PcFirmwareVersion();
}
