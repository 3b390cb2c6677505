/*
 * Groups one instance of each transmit signal class, FirmwareTxSignal, TransferPassword,
 * FramedTxSignal, FramedTxSignalBlock and SdoAnswers, built with the container; the fields are not
 * final, so callers may swap them.
 */
package norrario.firmware_update.data;

import norrario.firmware_update.background.FirmwareTxSignal;
import norrario.firmware_update.background.FramedTxSignal;
import norrario.firmware_update.background.FramedTxSignalBlock;
import norrario.firmware_update.background.SdoAnswers;
import norrario.firmware_update.background.TransferPassword;

public class TxSignalContainer {

    public FirmwareTxSignal firmwareTxSignal = new FirmwareTxSignal();
    public TransferPassword transferPassword = new TransferPassword();
    public FramedTxSignal framedTxSignal = new FramedTxSignal();
    public FramedTxSignalBlock framedTxSignalBlock = new FramedTxSignalBlock();
    public SdoAnswers sdoAnswers = new SdoAnswers();

}
