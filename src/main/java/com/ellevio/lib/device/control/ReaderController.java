/*
 * Drives an RFID reader through a ReaderChannel and turns the channel's packets into
 * PacketListener callbacks. start() registers this object as the channel listener. init() reads
 * the serial number, version, antenna and inventory registers into cached fields. inventory()
 * writes those cached values back and then begins a command. The begin, end, inventory and
 * tag-access callbacks update currentCommand, and getState() derives the action that listeners
 * receive from it. Retry threads, the optional timeout thread and stopOperation() all synchronize
 * on the reader object while changing currentCommand, operationAborted and the operation thread
 * state. Callers are expected to call start() before init() and inventory(), and to call
 * stopOperation() to end a running operation.
 */
package com.ellevio.lib.device.control;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.ellevio.lib.rfid.LogLevel;
import com.ellevio.lib.device.connection.StreamConnection;
import com.ellevio.lib.device.control.register.ControlWord;
import com.ellevio.lib.device.control.register.ModeSettings;
import com.ellevio.lib.device.control.register.PackedConfig;
import com.ellevio.lib.device.control.register.TwoBitField;
import com.ellevio.lib.rfid.listener.PacketListener;
import com.ellevio.lib.device.error.CommException;
import com.ellevio.lib.reader.rfid.params.PowerRange;
import com.ellevio.lib.reader.protocol.ReaderChannel;
import com.ellevio.lib.rfid.protocol.codes.CommandCode;
import com.ellevio.lib.rfid.protocol.codes.HostCommand;
import com.ellevio.lib.rfid.protocol.codes.TagOperation;
import com.ellevio.lib.rfid.reader.packet.CommandBeginPacket;
import com.ellevio.lib.rfid.reader.packet.CommandEndPacket;
import com.ellevio.lib.rfid.reader.packet.InventoryPacket;
import com.ellevio.lib.rfid.reader.packet.TagAccessPacket;
import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;
import com.ellevio.lib.log.Log2;
import com.ellevio.lib.system.device.DeviceTypeDetector;
import com.ellevio.lib.system.codes.DeviceModel;
import com.ellevio.lib.util.ThreadUtil;

import java.util.Locale;

/**
 * <p/>
 * Description:
 * <p/>
 * 리더기 제어 클래스이다.
 */
@SuppressLint("NewApi")
public class ReaderController implements ReaderChannel.Listener {

    //region Constants

    /**
     * Class Tag
     */
    private static final String TAG = ReaderController.class.getSimpleName();

    //endregion

    //region Fields

    /**
     * 리더기 통신 객체
     */
    private ReaderChannel reader;

    /**
     * System Info
     */
    private String serialNumber;
    /**
     * Built by getModuleInfo() from the serial-number prefix and the MAC_VER register; it stays
     * empty until init() succeeds.
     */
    private String version;
    /**
     * Bounds used by getAntennaInfo() to clamp powerLevel. The constructor sets 100..300, and
     * getModuleInfo() may replace them according to the serial-number prefix.
     */
    private PowerRange powerRange;

    /**
     * Antenna Info
     */
    private int antennaCycles;
    /**
     * Read from HST_ANT_DESC_INV_CNT during init() and written back unchanged by
     * setInventoryParam().
     */
    private int inventoryCount;
    private int dwellTime;
    /**
     * Holds the HST_ANT_DESC_RFPOWER register value after it has been clamped into powerRange;
     * setInventoryParam() writes it back to the same register.
     */
    private int powerLevel;
    /**
     * Operation limit in milliseconds of SystemClock.elapsedRealtime(). A value of 0 means
     * beginOperation() starts no timer, and onCommandEnd() retries tag access without a time
     * limit.
     */
    private int operationTime;

    /**
     * Query Parm Info
     */
    private ModeSettings queryConfig;
    /**
     * Also carries the select value that setInventoryParam() sets from multiMode and writes to
     * HST_INV_SEL.
     */
    private ControlWord inventoryConfig;
    private PackedConfig algorithm0Config;
    private TwoBitField algorithm2Config;

    /**
     * current command state
     */
    private PacketListener listener;
    /**
     * CMD_NONE means idle. requestCommand() refuses with Busy while any other code is set.
     * onCommandBegin() overwrites it with the packet's command, and onCommandEnd() resets it
     * unless a tag-access retry is scheduled.
     */
    private CommandCode currentCommand;
    /**
     * While its enabled flag is true, onCommandBegin() records the new command but does not notify
     * the listener.
     */
    private CommandState commandState;
    private boolean multiMode;
    /**
     * Inventory packet received during a non-inventory command, kept so the next tag-access packet
     * can be paired with its EPC, CRC and antenna. It is cleared at every command begin; while it
     * is non-null, onCommandEnd() does not retry.
     */
    private InventoryPacket pendingInventory;

    /**
     * operation state
     */
    private boolean operationAborted;
    private Thread operationThread;
    /**
     * Loop flag of the timer thread; endOperation() clears it and then joins the thread.
     */
    private boolean operationRunning;
    /**
     * Set by the timer thread when it starts running. onCommandEnd() measures elapsed time from
     * this value as well.
     */
    private long operationStartTime;

    /**
     * temperary buffer
     */
    private Slot[] slots;

    //endregion

    //region Constructors

    /**
     * ReaderController 의 생성자
     *
     * @param connection 스트림 연결 방식을 정의한 속성
     */
    public ReaderController(StreamConnection connection) {
        // The channel only wraps the connection here; the channel itself is started in start() and
        // initialised in init().
        this.reader = new ReaderChannel(connection);
        this.serialNumber = "";
        this.version = "";
        this.powerRange = new PowerRange(100, 300);
        // Same fixed value that getAntennaInfo() sets again; setInventoryParam() writes it to
        // HST_ANT_CYCLES.
        this.antennaCycles = 0xFFFF;
        this.inventoryCount = 0;
        this.dwellTime = 0;
        this.powerLevel = 0;
        this.operationTime = 0;
        this.queryConfig = new ModeSettings();
        this.inventoryConfig = new ControlWord();
        this.algorithm0Config = new PackedConfig();
        this.algorithm2Config = new TwoBitField();
        this.currentCommand = CommandCode.CMD_NONE;
        this.commandState = new CommandState();
        this.multiMode = false;
        this.pendingInventory = null;
        this.operationAborted = false;
        this.operationThread = null;
        this.operationRunning = false;
        this.operationStartTime = 0;
        this.slots = null;
    }

    //endregion

    //region Properties

    public ReaderAction getState() {
        ReaderAction action;

        // Maps the running command to the action that listeners see through onActionChanged(). An
        // inventory splits into multi or single by multiMode, and any other code, including
        // CMD_NONE, yields Stop.
        switch (this.currentCommand) {
            case CMD_18K6CINV:
                action = this.multiMode ? ReaderAction.Inventory6cMulti : ReaderAction.Inventory6cSingle;
                break;
            case CMD_18K6CREAD:
                action = ReaderAction.ReadMemory6c;
                break;
            case CMD_18K6CWRITE:
                action = ReaderAction.WriteMemory6c;
                break;
            case CMD_18K6CLOCK:
                action = ReaderAction.Lock;
                break;
            case CMD_18K6CKILL:
                action = ReaderAction.Kill;
                break;
            case CMD_18K6CBLOCKERASE:
                action = ReaderAction.BlockErase;
                break;
            case CMD_18K6CBLOCKWRITE:
                action = ReaderAction.BlockWrite;
                break;
            default:
                action = ReaderAction.Stop;
                break;
        }

        return action;
    }

    public String getVersion() {
        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getVersion() - [%s]", this.version);
        }

        return this.version;
    }

    public PowerRange getPowerRange() {
        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getPowerRange() - [%s]", this.powerRange);
        }

        return this.powerRange;
    }

    /**
     * The value is a limit in elapsed-realtime milliseconds and is compared against the timer's
     * elapsed time.
     */
    public int getOperationTime() {

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getOperationTime() - [%d]", this.operationTime);
        }

        return this.operationTime;
    }

    //endregion

    //region Public Methods

    /**
     * 리더기 통신 준비를 수행한다.
     *
     * @param listener 리더기 이벤트를 전달 받을 리스너
     */
    public void start(PacketListener listener) {

        // Resets per-command state so that a command left over from an earlier session does not
        // make requestCommand() report Busy.
        this.currentCommand = CommandCode.CMD_NONE;
        this.multiMode = false;
        this.pendingInventory = null;
        this.operationAborted = false;
        this.operationThread = null;
        this.operationRunning = false;
        this.operationStartTime = 0;

        // The listener is stored before the channel is started so that events arriving once it
        // runs already find a target.
        this.listener = listener;

        this.reader.start(this);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. start()");
        }
    }

    /**
     * 리더기 통신 준비를 종료한다.
     */
    public void stop() {

        this.reader.stop();

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. stop()");
        }
    }

    /**
     * 리더기를 초기화 한다.
     */
    public void init() throws CommException {

        // Order matters: getModuleInfo() picks powerRange, and getAntennaInfo() then clamps
        // powerLevel with that range. If getModuleInfo() throws, the antenna and inventory
        // registers are not read.
        this.reader.init();

        getModuleInfo();

        getAntennaInfo();

        getInventoryInfo();

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. init()");
        }
    }

    /**
     * Always returns NoError. currentCommand is not cleared here; it stays set until
     * onCommandEnd() handles the end of the command.
     */
    public ReaderError stopOperation() {
        // Called before taking the reader lock because the timer thread takes that same lock on
        // timeout. Joining the timer while holding the lock could wait on a thread that is blocked
        // on it.
        endOperation();

        synchronized (this.reader) {
            // Set under the reader lock, which is the same lock the retry thread in onCommandEnd()
            // holds while checking the flag. A retry that has not started yet therefore sees the
            // abort and does not resend the command.
            this.operationAborted = true;

            if (this.currentCommand != CommandCode.CMD_NONE) {
                this.reader.endCommand();
            }

            if (LogLevel.isEnabled(2)) {
                Log2.info(TAG, "INFO. stopOperation()");
            }
        }

        return ReaderError.NoError;
    }

    /**
     * Failures are returned as a ReaderError instead of being thrown. If the request is refused as
     * Busy, the parameter registers have already been rewritten by setInventoryParam().
     */
    public ReaderError inventory(boolean multi) {
        // Must be set before setInventoryParam(), which derives the select value from it, and it
        // is also read later by getState().
        this.multiMode = multi;
        // Cleared so that the previous operation's abort does not stop this one.
        this.operationAborted = false;

        try {
            setInventoryParam();
        }
        catch (CommException e) {
            Log2.exception(TAG, e, "ERROR. inventory(%s) - Failed to set inventory parameter [%s]", multi, e.getError());
            return e.getError();
        }

        try {
            requestCommand(CommandCode.CMD_18K6CINV);
        }
        catch (CommException e) {
            Log2.exception(TAG, e, "ERROR. inventory(%s) - Failed to request command [%s]", multi, e.getError());
            return e.getError();
        }

        // Starts a timer only when operationTime is positive.
        beginOperation();

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. inventory(%s)", multi);
        }

        return ReaderError.NoError;
    }

    public int getPowerLevel() {

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getPowerLevel() - [%d]", this.powerLevel);
        }

        return this.powerLevel;
    }

    //endregion

    //region Private Methods

    /**
     * 리더기에 원하는 명령어를 전송한다
     *
     * @param command 명령어
     * @throws CommException
     */
    private void requestCommand(CommandCode command) throws CommException {

        if (this.currentCommand != CommandCode.CMD_NONE) {
            Log2.error(TAG, "ERROR. requestCommand(%s) - Failed to buzy [%s]", command, this.currentCommand);
            throw new CommException(ReaderError.Busy);
        }

        // Set before sending, so a second request made meanwhile sees Busy and getState() already
        // reports the new action.
        this.currentCommand = command;
        synchronized (this.reader) {
            this.reader.beginCommand(command);
        }

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. requestCommand(%s)", command);
        }
    }

    /**
     * 이전에 요청한 명령어 요청을 재시도한다
     *
     * @throws CommException
     */
    private void retryCommand() throws CommException {

        // There is nothing to resend while idle, so the method throws a CommException carrying
        // Busy.
        if (this.currentCommand == CommandCode.CMD_NONE) {
            Log2.error(TAG, "ERROR. retryCommand() - Failed to retry [%s]", this.currentCommand);
            throw new CommException(ReaderError.Busy);
        }

        // Resends the same command code; the parameter registers are not rewritten first.
        synchronized (this.reader) {
            this.reader.beginCommand(this.currentCommand);
        }

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. retryCommand() - [%s]", this.currentCommand);
        }
    }

    /**
     * 모듈 정보를 가져온다.
     */
    private void getModuleInfo() throws CommException {

        // sleep for 500 msec
        ThreadUtil.sleep(500);

        // Cleared so that the loop below runs at least once.
        this.serialNumber = "";

        int retryCount = 0;

        // retryCount is incremented before each read, so the sixth empty read makes it 6 and the
        // method throws. At most six reads happen, with 500 ms before the first read and 500 ms
        // between reads, which is about 3 s of sleeping in total.
        while (this.serialNumber.equals("")) {
            retryCount++;

            this.serialNumber = this.reader.getSerialNo();

            // 시리얼번호를 정상적으로 가져오지 못한 경우
            if (this.serialNumber.equals("")) {
                if (retryCount > 5) {
                    Log2.error(TAG, "ERROR. getModuleInfo() - Failed to get serial number [%d]", retryCount);
                    throw new CommException(ReaderError.InvalidResponse);
                }

                // 500 msec 간격으로 재시도한다.
                ThreadUtil.sleep(500);
            }
        }

        Log2.info(TAG, "INFO. getModuleInfo() - Serial No : [%s]", this.serialNumber);

        // The version numbers are taken from the three high bytes of this register; the low byte
        // is ignored.
        int info = this.reader.readMacRegister(HostCommand.MAC_VER);

        String mode = "";

        // The serial prefix selects the version label and the power range. An unmatched serial
        // leaves mode empty and keeps the previous powerRange, so the version string then begins
        // with " v".
        if (serialNumber.startsWith("IDRO900MI")) {
            mode = "AT900MI";
            this.powerRange = new PowerRange(100, 300);
        }
        else if (serialNumber.startsWith("ImpinjSerialNum01") || serialNumber.startsWith("ATM500S-1")) {

            // The host device type changes only the label; both branches use the 100..260 range.
            if (DeviceTypeDetector.detect() == DeviceModel.XCRF1003) {
                mode = "XC1003-1";
            }
            else {
                mode = "AT500S-1";
            }

            this.powerRange = new PowerRange(100, 260);
        }

        // Example: info 0x01020300 with mode "AT900MI" gives "AT900MI v1.2.3".
        this.version = String.format(Locale.US, "%s v%d.%d.%d", mode, (info >> 24) & 0xFF, (info >> 16) & 0xFF, (info >> 8) & 0xFF);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getModuleInfo() - Version : [%s]", this.version);
        }
    }

    /**
     * 안테나 정보를 가져온다.
     */
    private void getAntennaInfo() {

        // Not read from the reader; the same fixed value is logged here and later written by
        // setInventoryParam().
        this.antennaCycles = 0xFFFF;

        Log2.info(TAG, "INFO. getAntennaInfo() - Antenna Cycles : [0x%08X]", this.antennaCycles);

        this.dwellTime = this.reader.readMacRegister(HostCommand.HST_ANT_DESC_DWELL);

        Log2.info(TAG, "INFO. getAntennaInfo() - DWell Time : [%d]", this.dwellTime);

        // inventory count
        this.inventoryCount = this.reader.readMacRegister(HostCommand.HST_ANT_DESC_INV_CNT);

        Log2.info(TAG, "INFO. getAntennaInfo() - Inventory Count : [0x%08X]", this.inventoryCount);

        // power level
        this.powerLevel = this.reader.readMacRegister(HostCommand.HST_ANT_DESC_RFPOWER);

        // Clamps the value into powerRange. For example, with a range of 100..260, a register
        // value of 320 becomes 260 and a value of 50 becomes 100.
        if (this.powerLevel > this.powerRange.getMax()) {
            this.powerLevel = this.powerRange.getMax();
        }

        if (this.powerLevel < this.powerRange.getMin()) {
            this.powerLevel = this.powerRange.getMin();
        }

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getAntennaInfo() - Power Level : [%d]", this.powerLevel);
        }
    }

    /**
     * 인벤토리 정보를 가져온다
     */
    private void getInventoryInfo() {

        // query config
        int queryConfig = this.reader.readMacRegister(HostCommand.HST_QUERY_CFG);

        // The local variable shadows the field. The raw register value is loaded into the field's
        // ModeSettings, which setInventoryParam() later writes back.
        this.queryConfig.setValue(queryConfig);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getInventoryInfo() - Query Config : [%s] [0x%08X]", this.queryConfig, this.queryConfig.getValue());
        }

        // inventory config
        int inventoryConfig = this.reader.readMacRegister(HostCommand.HST_INV_CFG);

        this.inventoryConfig.setValue(inventoryConfig);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getInventoryInfo() - Inventory Config : [%s] [0x%08X]", this.inventoryConfig, this.inventoryConfig.getValue());
        }

        // inventory select
        int inventorySel = this.reader.readMacRegister(HostCommand.HST_INV_SEL);

        // This value is only logged. The HST_INV_SEL value that setInventoryParam() writes comes
        // from inventoryConfig.getSelect() instead.
        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getInventoryInfo() - Inventory Sel : [%s] [0x%08X]", inventorySel, inventorySel);
        }

        // inventory algorithm parameter zero
        int inventoryAlgorithm0 = this.reader.readMacRegister(HostCommand.HST_INV_ALG_PARM_0);

        // Stored so that setInventoryParam() can write the same HST_INV_ALG_PARM_0 value back.
        this.algorithm0Config.setValue(inventoryAlgorithm0);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getInventoryInfo() - Inventory Algorithm 0 : [%s] [0x%08X]", this.algorithm0Config, this.algorithm0Config.getValue());
        }

        // inventory algorithm parameter two
        int inventoryAlgorithm2 = this.reader.readMacRegister(HostCommand.HST_INV_ALG_PARM_2);

        // Stored so that setInventoryParam() can write the same HST_INV_ALG_PARM_2 value back.
        this.algorithm2Config.setValue(inventoryAlgorithm2);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. getInventoryInfo() - Inventory Algorithm 2 : [%s] [0x%08X]", this.algorithm2Config, this.algorithm2Config.getValue());
        }
    }

    /**
     * 인벤토리 정보를 설정한다
     */
    private void setInventoryParam() throws CommException {

        // single / mulit
        if (this.multiMode) {
            // Multi mode sets select 0 and single mode sets select 1. The writes that follow
            // replay the values cached by init(), with only this select value changed. If a write
            // throws, the remaining writes are skipped and inventory() returns that error.
            this.inventoryConfig.setSelect(0);
        }
        else {
            this.inventoryConfig.setSelect(1);
        }

        // antenna cycle
        this.reader.writeMacRegister(HostCommand.HST_ANT_CYCLES, this.antennaCycles);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setInventoryParam() - Antenna Cycles : [0x%08X]", this.antennaCycles);
        }

        // power level
        this.reader.writeMacRegister(HostCommand.HST_ANT_DESC_RFPOWER, this.powerLevel);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setInventoryParam() - Power Level : [%d]", this.powerLevel);
        }

        // dwell time
        this.reader.writeMacRegister(HostCommand.HST_ANT_DESC_DWELL, this.dwellTime);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setInventoryParam() - DWell Time : [%d]", this.dwellTime);
        }

        // inventory count
        this.reader.writeMacRegister(HostCommand.HST_ANT_DESC_INV_CNT, this.inventoryCount);

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setInventoryParam() - Inventory Count : [0x%08X]", this.inventoryCount);
        }

        // query config
        this.reader.writeMacRegister(HostCommand.HST_QUERY_CFG, this.queryConfig.getValue());

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setInventoryParam() - Query Config : [%s] [0x%08X]", this.queryConfig, this.queryConfig.getValue());
        }

        // inventory config
        this.reader.writeMacRegister(HostCommand.HST_INV_CFG, this.inventoryConfig.getValue());

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setInventoryParam() - Inventory Config : [%s] [0x%08X]", this.inventoryConfig, this.inventoryConfig.getValue());
        }

        // inventory sel
        this.reader.writeMacRegister(HostCommand.HST_INV_SEL, this.inventoryConfig.getSelect());

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setInventoryParam() - Inventory Sel : [0x%08X]", this.inventoryConfig.getSelect());
        }

        // algorithm parameter zero
        this.reader.writeMacRegister(HostCommand.HST_INV_ALG_PARM_0, this.algorithm0Config.getValue());

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setInventoryParam() - Inventory Algorithm 0 : [%s] [0x%08X]", this.algorithm0Config, this.algorithm0Config.getValue());
        }

        // algorithm parameter two
        this.reader.writeMacRegister(HostCommand.HST_INV_ALG_PARM_2, this.algorithm2Config.getValue());

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setInventoryParam() - Inventory Algorithm 2 : [%s] [0x%08X]", this.algorithm2Config, this.algorithm2Config.getValue());
        }

        // epc match config
        this.reader.writeMacRegister(HostCommand.HST_INV_EPC_MATCH_CFG, 0);

        // The EPC match configuration is not cached; 0 is written on every call.
        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "INFO. setTagAccessParam() - EPC Matching Configuration : [0x00000000]");
        }
    }

    /**
     * Converts the bank of a tag-access packet into the action it belongs to. onTagAccess()
     * compares the result with getState() so that packets for a different operation are dropped.
     * Any unlisted operation yields Stop.
     */
    private ReaderAction mapAccessType(TagOperation bank) {
        ReaderAction action;

        switch (bank) {
            case Read:
                action = ReaderAction.ReadMemory6c;
                break;
            case Write:
                action = ReaderAction.WriteMemory6c;
                break;
            case Kill:
                action = ReaderAction.Kill;
                break;
            case Lock:
                action = ReaderAction.Lock;
                break;
            case BlockWrite:
                action = ReaderAction.BlockWrite;
                break;
            case BlockErase:
                action = ReaderAction.BlockErase;
                break;
            default:
                action = ReaderAction.Stop;
                break;
        }

        return action;
    }

    //endregion

    //region Implementation of ReaderChannel.Listener

    /**
     * implement the onCommandBegin() of ReaderChannel.Listener
     */
    @Override
    public void onCommandBegin(CommandBeginPacket packet) {

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "EVENT. onCommandBegin([%s])", packet);
        }

        // A new command, including a retried one, discards any earlier inventory packet, so a tag
        // access is never paired with a tag seen in a previous round.
        this.pendingInventory = null;
        // The code comes from the reader's packet, and getState() is derived from it.
        this.currentCommand = packet.getCommand();

        if (this.commandState.isEnabled()) {
            return;
        }

        if (this.listener != null) {
            this.listener.onActionChanged(getState());
        }
    }

    /**
     * implement the onCommandEnd() of ReaderChannel.Listener
     */
    @Override
    public void onCommandEnd(CommandEndPacket packet) {

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "EVENT. onCommandEnd([%s])", packet);
        }

        // Retry applies only to tag-access commands, only when there is no abort, and only when no
        // inventory packet is pending. A pending packet means a tag was seen in this round, so in
        // that case the command ends instead of repeating.
        if ((this.currentCommand == CommandCode.CMD_18K6CREAD ||
                this.currentCommand == CommandCode.CMD_18K6CWRITE ||
                this.currentCommand == CommandCode.CMD_18K6CLOCK ||
                this.currentCommand == CommandCode.CMD_18K6CKILL ||
                this.currentCommand == CommandCode.CMD_18K6CBLOCKERASE ||
                this.currentCommand == CommandCode.CMD_18K6CBLOCKWRITE) &&
                !this.operationAborted && this.pendingInventory == null) {

            // Elapsed time since the timer thread started. When no timer ran, operationTime is 0
            // and the check below passes before this value matters.
            int operationTime = (int) (SystemClock.elapsedRealtime() - this.operationStartTime);

            // Retries when there is no limit or the limit has not yet passed. For example, with a
            // limit of 3000, an elapsed time of 1200 leads to a retry, while 3500 falls through
            // and ends the command.
            if (this.operationTime == 0 || this.operationTime > operationTime) {

                // The retry runs on a new thread so this callback returns before retryCommand()
                // calls beginCommand() on the channel.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        synchronized (ReaderController.this.reader) {
                            // Checked under the reader lock, so an abort made after this callback
                            // ends the command and notifies the listener.
                            if (operationAborted) {
                                currentCommand = CommandCode.CMD_NONE;

                                if (listener != null) {
                                    listener.onActionChanged(getState());
                                }
                                return;
                            }

                            try {
                                retryCommand();
                            }
                            catch (CommException e) {
                                Log2.exception(TAG, e, "ERROR. onCommandEnd() - Failed to restart tag access [%s]", currentCommand);

                                // Returns to idle so the next requestCommand() is not refused as
                                // Busy.
                                currentCommand = CommandCode.CMD_NONE;

                                if (listener != null) {
                                    listener.onActionChanged(getState());
                                }
                            }
                        }
                    }
                })
                        .start();

                // Skips the reset below: currentCommand stays set, and the listener sees no action
                // change between retry rounds.
                return;
            }
        }

        // The command is finished, so the controller becomes idle and the listener receives the
        // Stop action from getState().
        this.currentCommand = CommandCode.CMD_NONE;

        if (this.listener != null) {
            this.listener.onActionChanged(getState());
        }
    }

    /**
     * implement the onInventory() of ReaderChannel.Listener
     */
    @Override
    public void onInventory(InventoryPacket packet) {

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "EVENT. onInventory([%s])", packet);
        }

        // With no listener the packet is dropped and is not stored as pending either.
        if (this.listener == null) {
            return;
        }

        // During an inventory, each tag is forwarded at once through onErrorCode. During other
        // commands the packet is kept for pairing, and a later packet replaces an earlier one.
        if (this.currentCommand == CommandCode.CMD_18K6CINV) {
            this.listener.onErrorCode(packet.getEpc(), packet.getCrc(), packet.getAntenna());
            this.pendingInventory = null;
        }
        else {
            this.pendingInventory = packet;
        }
    }

    /**
     * implement the onTagAccess() of ReaderChannel.Listener
     */
    @Override
    public void onTagAccess(TagAccessPacket packet) {

        if (LogLevel.isEnabled(2)) {
            Log2.info(TAG, "EVENT. onTagAccess([%s])", packet);
        }

        if (this.listener == null) {
            return;
        }

        // A tag access without a preceding inventory packet in the same command has no EPC to
        // report, so it is only logged.
        if (this.pendingInventory == null) {
            Log2.error(TAG, "ERROR. onTagAccess([%s]) - Failed to invalid inventory for access", packet);
            return;
        }

        ReaderAction action = mapAccessType(packet.getBank());

        // For example, a Read result that arrives while a Write command is running is ignored.
        if (getState() != action) {
            return;
        }

        ReaderError result = ReaderError.NoError;

        // A CRC of 0 marks a failed access. The word count and PC fields then carry error
        // codes, with the word count codes checked first. Codes not listed here leave the result
        // as NoError.
        if (packet.getCrc() <= 0) {
            switch (packet.getWordCount()) {
                case 3:
                    result = ReaderError.MemoryOverrun;
                    break;
                case 4:
                    result = ReaderError.MemoryLocked;
                    break;
                case 11:
                    result = ReaderError.InsufficientPower;
                    break;
                case 15:
                    result = ReaderError.NonSpecificError;
                    break;
                default:
                    switch (packet.getPc()) {
                        case 1:
                            result = ReaderError.HandleMismatch;
                            break;
                        case 2:
                            result = ReaderError.CRCError;
                            break;
                        case 3:
                            result = ReaderError.NoTagReply;
                            break;
                        case 4:
                            result = ReaderError.InvalidPassword;
                            break;
                        case 5:
                            result = ReaderError.ZeroKillPassword;
                            break;
                        case 6:
                            result = ReaderError.TagLost;
                            break;
                        case 7:
                            result = ReaderError.CommandFormatError;
                            break;
                        case 8:
                            result = ReaderError.ReadCountInvalid;
                            break;
                        case 9:
                            result = ReaderError.OutOfRetries;
                            break;
                        case 0xFFFF:
                            result = ReaderError.OperationFailed;
                            break;
                    }
            }
        }

        // pendingInventory is not cleared here, so the following onCommandEnd() sees it as
        // non-null and ends the operation instead of retrying.
        this.listener.onTagPacket(result, action, this.pendingInventory.getEpc(), packet.getData(),
                this.pendingInventory.getCrc(), this.pendingInventory.getAntenna());
    }

    //endregion

    //region Support Methods

    private void beginOperation() {
        // endOperation() first joins any timer that is still running, so only one timer thread
        // runs at a time.
        if (this.operationTime > 0) {

            endOperation();

            this.operationThread = new Thread(this.operationTimer);
            this.operationThread.start();

            if (LogLevel.isEnabled(2)) {
                Log2.info(TAG, "INFO. beginOperation()");
            }
        }
    }

    private void endOperation() {
        // A local copy is used because the timer thread sets operationThread to null itself on
        // timeout.
        Thread thread = this.operationThread;
        if (thread != null) {

            // The loop sees the cleared flag after at most one 100 ms sleep, and join() waits for
            // that exit.
            this.operationRunning = false;

            try {
                thread.join();
            }
            catch (InterruptedException e) {
                Log2.error(TAG, "ERROR. endOperation() - Failed to end thread", e);
            }

            this.operationThread = null;

            if (LogLevel.isEnabled(2)) {
                Log2.info(TAG, "INFO. endOperation()");
            }
        }
    }

    /**
     * Polls every 100 ms. For example, with a limit of 1000 the timeout fires at the first check
     * whose elapsed time exceeds 1000, which is somewhere around 1000 to 1100 ms. On timeout it
     * marks the operation aborted, cancels any active command and clears its own state under the
     * reader lock.
     */
    private Runnable operationTimer = new Runnable() {
        @Override
        public void run() {

            // The start time is taken inside the thread, so the timeout and onCommandEnd()'s
            // elapsed check both count from when this thread begins running.
            ReaderController.this.operationStartTime = SystemClock.elapsedRealtime();
            ReaderController.this.operationRunning = true;

            while (ReaderController.this.operationRunning) {

                int operationTime = (int) (SystemClock.elapsedRealtime() - ReaderController.this.operationStartTime);

                if (ReaderController.this.operationTime < operationTime) {

                    synchronized (ReaderController.this.reader) {

                        if (LogLevel.isEnabled(2)) {
                            Log2.debug(TAG, "DEBUG. procOperation() - Timeout [%d, %d]", ReaderController.this.operationTime, operationTime);
                        }

                        ReaderController.this.operationAborted = true;

                        if (ReaderController.this.currentCommand != CommandCode.CMD_NONE) {
                            // The timeout uses sendCancel(), whereas stopOperation() uses
                            // endCommand().
                            ReaderController.this.reader.sendCancel();
                        }

                        ReaderController.this.operationRunning = false;
                        // Clears its own reference so that a later endOperation() finds no thread
                        // and skips the join.
                        ReaderController.this.operationThread = null;

                    }

                    break;
                }

                ThreadUtil.sleep(100);
            }
        }
    };

    private class Slot {
    }

    private class CommandState {

        private CommandCode command = CommandCode.CMD_NONE;

        private int count = 0;

        private int ordinalValue = 0;

        private boolean enabled = false;

        /**
         * Read by onCommandBegin(); while it returns true, begin events are not forwarded to the
         * listener.
         */
        public boolean isEnabled() {
            return this.enabled;
        }
    }

    //endregion
}
