/*
 * Shows a live table of radio packets that a sniffer device streams over TCP, decoded into RF and
 * BM headers. Connect opens a socket to port 53000 at the typed address and starts run() on a new
 * thread. That thread reads length-prefixed frames, decodes RF packet frames and hands each
 * decoded row to the JavaFX thread through Platform.runLater. The table shows a FilteredList over
 * mTableRows, so the filter box and the row colouring act on the rows that appendRow adds. The
 * volatile mThreadStatus is the handshake between the threads: run() sets RUNNING and KILLED,
 * while the click handler sets KILL_REQ and waits for KILLED. A config loaded from XML supplies
 * the names shown in the Pos column.
 */
package com.ixnorel.bm4.sniffer.fx;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.EventTag;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.QuietWrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

public class PnlSnifferFx extends BorderPane implements Runnable {
    private TableView mTableView;

    /**
     * Backing list for the table, which sees it only through a FilteredList, so a row added here
     * appears unless the current filter hides it; since the list drives the live table, changes
     * belong on the JavaFX thread.
     */
    private final ObservableList<Row> mTableRows = FXCollections.observableArrayList();

    private FileChooser mFileChooser = new FileChooser();

    /**
     * Written by both the FX thread and the reader thread, and each side busy-waits on the other's
     * write, so it must stay volatile for those loops to see the change.
     */
    private volatile TASK_STATE mThreadStatus = TASK_STATE.NO_TASK;
    private Socket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Node keyed by this class's name; it holds only the last address that connected successfully.
     */
    private final Preferences mPrefs; // preferences
    private final String KEY_LAST_DEVICE = "KEY_LAST_DEVICE";

    private static Logger sLog = Logger.getLogger("com.ixnorel.bm4.sniffer");

    /**
     * Shared by every Row of every panel; each new Row takes the next number and clearing the
     * table does not reset it, so numbering carries on after Clear.
     */
    static int sCount = 0;

    private Button mBtnConnect;

    private TextField mTxtAddr;

    private Spinner mSpinnerChannel;

    /**
     * Read by Row.getPos to name devices; starts as an empty CfgSystem and is replaced whole by
     * onBtnLoadConfig.
     */
    private CfgSystem mCfg = new CfgSystem();

    /**
     * ctor
     */
    public PnlSnifferFx() {
        mPrefs = Preferences.userRoot().node(this.getClass().getName());

        setPadding(new Insets(2));

        initComponents();
    }

    private void initComponents() {
        // -- control bar
        FlowPane pane = new FlowPane();

        // ip address
        mTxtAddr = new TextField(mPrefs.get(KEY_LAST_DEVICE, ""));
        // The address field starts with the saved last address, or empty on first run.
        pane.getChildren().add(mTxtAddr);
        // connect button
        mBtnConnect = new Button("Connect");
        mBtnConnect.setOnMouseClicked(e -> onBtnConnectClick());
        pane.getChildren().add(mBtnConnect);
        // clear button
        Button btnClearTable = new Button("Clear");
        btnClearTable.setOnMouseClicked(e -> {
            mTableRows.clear();
        });
        pane.getChildren().add(btnClearTable);
        // load config button
        Button btnLoadConfig = new Button("Load config");
        btnLoadConfig.setOnMouseClicked(e -> onBtnLoadConfig());
        pane.getChildren().add(btnLoadConfig);
        // channel selector
        Label lblChannel = new Label("Channel");
        lblChannel.setPadding(new Insets(0, 4, 0, 32));
        pane.getChildren().add(lblChannel);
        // Channel range is 0 to 3, starting at 1; run() sends this value once when a connection
        // starts.
        mSpinnerChannel = new Spinner(0, 3, 1); // min, max, initial value
        pane.getChildren().add(mSpinnerChannel);
        // Sends the new channel to the device as one ASCII digit, e.g. channel 2 goes out as the
        // byte '2' (0x32); before any connection has been made the stream is null and nothing is
        // sent.
        mSpinnerChannel.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                try {
                    if (mOutputStream != null) {
                        mOutputStream.write('0' + newValue);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        this.setBottom(pane);

        // -- table view
        mTableView = new TableView();
        mTableView.setEditable(false);
        mTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Refits the columns whenever the table's width changes.
        mTableView.widthProperty().addListener(new ChangeListener<Number>() { //listener on width property of tableview
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                GuiUtils.autoFitTable(mTableView);
            }
        });

        TableColumn colNum = new TableColumn("#");
        TableColumn colTime = new TableColumn("Time");
        TableColumn colRfLen = new TableColumn("RfLen");
        TableColumn colPort = new TableColumn("Port");
        TableColumn colRssi = new TableColumn("RSSI");
        TableColumn colLqi = new TableColumn("LQI");
        TableColumn colSrc = new TableColumn("Src");
        TableColumn colDst = new TableColumn("Dst");
        TableColumn colPos = new TableColumn("Pos");
        TableColumn colCmd = new TableColumn("Cmd");
        TableColumn colBmLen = new TableColumn("BmLen");
        TableColumn colOptSeq = new TableColumn("OptSeq");
        TableColumn colOptCount = new TableColumn("OptCount");
        TableColumn colHandle = new TableColumn("Handle");
        TableColumn colDevice = new TableColumn("Device");
        TableColumn colStatus = new TableColumn("Status");
        TableColumn colComment = new TableColumn("Comment");

        // Each name is resolved by PropertyValueFactory reflection to a Row getter, e.g. "Num" to
        // getNum, so renaming a getter leaves its column blank instead of failing to compile.
        colNum.setCellValueFactory(new PropertyValueFactory<Row, String>("Num"));
        colTime.setCellValueFactory(new PropertyValueFactory<Row, String>("Time"));
        colRfLen.setCellValueFactory(new PropertyValueFactory<Row, String>("RfLen"));
        colPort.setCellValueFactory(new PropertyValueFactory<Row, String>("Port"));
        colRssi.setCellValueFactory(new PropertyValueFactory<Row, String>("Rssi"));
        colLqi.setCellValueFactory(new PropertyValueFactory<Row, String>("Lqi"));
        colSrc.setCellValueFactory(new PropertyValueFactory<Row, String>("Src"));
        colDst.setCellValueFactory(new PropertyValueFactory<Row, String>("Dst"));
        colPos.setCellValueFactory(new PropertyValueFactory<Row, String>("Pos"));
        colCmd.setCellValueFactory(new PropertyValueFactory<Row, String>("Cmd"));
        colBmLen.setCellValueFactory(new PropertyValueFactory<Row, String>("BmLen"));
        colOptSeq.setCellValueFactory(new PropertyValueFactory<Row, String>("OptSeq"));
        colOptCount.setCellValueFactory(new PropertyValueFactory<Row, String>("OptCount"));
        colHandle.setCellValueFactory(new PropertyValueFactory<Row, String>("Handle"));
        colDevice.setCellValueFactory(new PropertyValueFactory<Row, String>("Device"));
        colStatus.setCellValueFactory(new PropertyValueFactory<Row, String>("Status"));
        colComment.setCellValueFactory(new PropertyValueFactory<Row, String>("Comment"));

        mTableView.getColumns().addAll(new Object[] { colNum, colTime, colRfLen, colPort, colRssi, colLqi, colSrc, colDst, colPos, colCmd, colBmLen,
            colOptSeq, colOptCount, colHandle, colDevice, colStatus, colComment });

        // Predicate starts as accept-all; the filter listener below replaces it on each keystroke.
        FilteredList<Row> filteredData = new FilteredList<>(mTableRows, p -> true);

        mTableView.setItems(filteredData);
        this.setCenter(mTableView);
        // Colours whole rows by device: rows whose Device text is "CU" get a light blue background
        // on every cell, all others white.
        mTableView.setRowFactory(row -> new TableRow<Row>() {
            @Override
            public void updateItem(Row item, boolean empty) {
                super.updateItem(item, empty);
                if ((item != null) && !empty) {
                    if (item.getDevice().equals("CU")) {
                        for (int i = 0; i < this.getChildren().size(); i++) {
                            ((Labeled) this.getChildren().get(i)).setTextFill(Color.BLACK);
                            ((Labeled) this.getChildren().get(i)).setStyle("-fx-background-color: #DBE9F4");
                        }
                    } else {
                        for (int i = 0; i < this.getChildren().size(); i++) {
                            ((Labeled) this.getChildren().get(i)).setTextFill(Color.BLACK);
                            ((Labeled) this.getChildren().get(i)).setStyle("-fx-background-color: white");
                        }
                    }
                } else {
                    // Cells of a TableRow are reused for other items, so an empty row must reset
                    // the styles a previous item left behind.
                    this.setStyle("-fx-background-color: white");
                    for (int i = 0; i < this.getChildren().size(); i++) {
                        ((Labeled) this.getChildren().get(i)).setStyle("-fx-background-color: white");
                    }
                }
            }

        });

        // -- filter
        HBox filterPane = new HBox();
        filterPane.setSpacing(2);
        filterPane.setAlignment(Pos.CENTER_LEFT);

        TextField filterField = new TextField();
        HBox.setHgrow(filterField, Priority.ALWAYS);
        Label lbl = new Label("Filter");
        filterPane.getChildren().add(lbl);
        filterPane.getChildren().add(filterField);
        filterPane.setPadding(new Insets(0, 0, 1, 0));
        this.setTop(filterPane);

        // Each text change installs a fresh predicate that captures the new text; the FilteredList
        // then re-tests every row at once.
        filterField.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(row -> {
                // If filter text is empty, display all rows.
                if ((newValue == null) || newValue.isEmpty()) {
                    return true;
                }

                // Compare columns of every row with filter text.
                String lowerCaseFilter = newValue.toLowerCase();

                // Case-insensitive prefix match tried column by column, Comment excluded; e.g. the
                // filter "cu" keeps rows whose Device is "CU", and "12" keeps row 12 and row 120.
                if (row.getNum().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getTime().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getRfLen().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getPort().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getRssi().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getLqi().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getSrc().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getDst().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getPos().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getCmd().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getBmLen().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getOptSeq().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getOptCount().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getHandle().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getDevice().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                } else if (row.getStatus().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true;
                }

                return false; // Does not match.
            });
        });
    }

    /**
     * One button does both jobs: while the reader runs, its label is "Disconnect", so a click
     * stops the thread and then falls into the relabel branch; otherwise a click opens a new
     * connection.
     */
    private void onBtnConnectClick() {
        if (mThreadStatus == TASK_STATE.RUNNING) {
            mThreadStatus = TASK_STATE.KILL_REQ;
            try {
                mSocket.close(); // this should free the socket if the thread is blocked on read
                // Blocks the FX thread until run() reaches its last line and sets KILLED.
                while (mThreadStatus != TASK_STATE.KILLED) {
                    QuietWrapper.sleep(10);
                }
                mSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The label, not the thread state, chooses the branch: after a stop the label still reads
        // "Disconnect", so the else branch only switches it back.
        if (mBtnConnect.getText().equals("Connect")) {
            mSocket = new Socket();
            try {
                // Connects to port 53000 with a 1000 ms timeout; on failure the exception is
                // printed and the label stays "Connect", so the user can retry.
                mSocket.connect(new InetSocketAddress(mTxtAddr.getText(), 53000), 1000); // 1000 = timeout
                // Saved only after a successful connect, so a mistyped address is never
                // remembered.
                mPrefs.put(KEY_LAST_DEVICE, mTxtAddr.getText());
                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();
                mBtnConnect.setText("Disconnect");
                new Thread(this).start();

                // Waits until run() has set RUNNING, so the next click is sure to take the stop
                // path.
                while (mThreadStatus != TASK_STATE.RUNNING) {
                    QuietWrapper.sleep(10);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mBtnConnect.setText("Connect");
        }
    }

    /**
     * Lets the user pick an XML file and deserializes it with XStream as a CfgSystem; a cancelled
     * dialog returns null and changes nothing.
     */
    private void onBtnLoadConfig() {
        File file = mFileChooser.showOpenDialog(getScene().getWindow());

        if (file == null) {
            return;
        }

        XStream xstream = new XStream(new DomDriver());
        // Starts from XStream's default security and then allows only types under com.ixnorel, so
        // the file may only instantiate those classes.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] { "com.ixnorel.**" });

        try (FileReader reader = new FileReader(file)) {
            CfgSystem config = (CfgSystem) xstream.fromXML(reader);
            // Assigned only after parsing and the cast both succeed, so a bad file or a wrong root
            // type leaves the previous config in use.
            mCfg = config;

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void clearRows() {
        mTableRows.clear();
    }

    /**
     * Inserts a row at the top of the table.
     * @param timeStamp
     * @param rfHdr
     * @param bmHdr
     * @param data
     */
    public void insertRow(TimeStamp timeStamp, RfPktHeader rfHdr, BmPktHeader bmHdr, byte[] data) {
        // Puts the newest row first; like appendRow it changes the live list, so callers must be
        // on the JavaFX thread.
        mTableRows.add(0, new Row(timeStamp, rfHdr, bmHdr, data));
        GuiUtils.autoFitTable(mTableView);
    }

    /**
     * Appends a row at the end of the table.
     * @param timeStamp
     * @param rfHdr
     * @param bmHdr
     * @param data
     */
    public void appendRow(TimeStamp timeStamp, RfPktHeader rfHdr, BmPktHeader bmHdr, byte[] data) {
        mTableRows.add(new Row(timeStamp, rfHdr, bmHdr, data));
        GuiUtils.autoFitTable(mTableView);
    }

    /**
     * @return the table rows
     */
    public ObservableList<Row> getTableRows() {
        return mTableRows;
    }

    /**
     * Reader loop on its own thread; it stays in the loop until mThreadStatus leaves RUNNING,
     * which only the click handler causes.
     */
    @Override
    public void run() {
        mThreadStatus = TASK_STATE.RUNNING;

        try {
            // Tells the device the channel selected in the spinner as soon as the connection
            // starts.
            mOutputStream.write('0' + ((Integer) mSpinnerChannel.getValue()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        while (mThreadStatus == TASK_STATE.RUNNING) {

            try {
                // Each frame is a 16-bit little-endian command, a 16-bit little-endian length,
                // then that many data bytes; e.g. bytes 10 00 05 00 give cmd 0x10 and len 5.
                int cmd = mInputStream.read();
                cmd += mInputStream.read() << 8;
                int len = mInputStream.read();
                len += mInputStream.read() << 8;
                // read() returns -1 at end of stream, which makes len negative whenever the high
                // byte is missing; e.g. both bytes missing give -1 + (-1 << 8) = -257.
                if (len < 0) { // end of stream
                    throw new IOException("Connection closed");
                }
                byte[] data = new byte[len];

                // readFully blocks until all len bytes have arrived and throws if the stream ends
                // partway.
                new DataInputStream(mInputStream).readFully(data);
                // Unknown command codes map to CMD_UNDEFINED and fall to the default branch, so
                // their frames are read and dropped.
                Pkt pkt = new Pkt(CMD.lookup(cmd), data);

                sLog.log(Level.FINE, "Eth pkt recv: " + pkt);

                switch (pkt.getCmd()) {
                case CMD_RF_PKT: {
                    // RF frame data holds a 32-bit timestamp, then the RF header, then the BM
                    // part, all read through one shared Offset.
                    DataConvert.Offset offset = new DataConvert.Offset();
                    final TimeStamp timeStamp = new TimeStamp(DataConvert.getU32(pkt.getData(), offset));
                    final RfPktHeader rfHdr = new RfPktHeader(pkt.getData(), offset);
                    final BmPktHeader bmHdr = new BmPktHeader();
                    byte[] payload = new byte[0];
                    // Indexing the array peeks at the BM command byte without moving the offset,
                    // so the header code below can still read it.
                    if (BmPktHeader.CMD.lookup(DataConvert.getU8(pkt.getData()[offset.getValue()])) == BmPktHeader.CMD.CMD_UNDEFINED) {
                        System.out.println("Undefined");
                    }

                    // For non-bootloader commands, the BM header is parsed from the offset and
                    // every byte left after it becomes the payload.
                    if (!BmPktHeader.CMD.lookup(DataConvert.getU8(pkt.getData()[offset.getValue()])).isBootloader()) {
                        bmHdr.initFromByteBuffer(pkt.getData(), offset);

                        // Payload length is whatever remains; e.g. 40 bytes of data with the
                        // offset at 25 give a 15-byte payload.
                        payload = new byte[pkt.getData().length - offset.getValue()];
                        System.arraycopy(pkt.getData(), offset.getValue(), payload, 0, payload.length);
                        offset.increment(payload.length);
                    } else {
                        // Bootloader commands carry only a command byte and a length byte here;
                        // the payload stays empty, so rows for them show no event text.
                        bmHdr.setCmd(BmPktHeader.CMD.lookup(DataConvert.getU8(pkt.getData(), offset)));
                        bmHdr.setLen(DataConvert.getU8(pkt.getData(), offset));
                        if (bmHdr.getCmd() == BmPktHeader.CMD.CMD_BL_ENQUIRY) {
                            if (bmHdr.getLen() == 1) { // device type byte present
                                // Peeks at the device type byte; the increment by the length below
                                // then moves past it.
                                bmHdr.setDeviceType(DeviceType.lookup(DataConvert.getU8(pkt.getData()[offset.getValue()])));
                            } else {
                                bmHdr.setDeviceType(DeviceType.CU); // no device type in the packet, default to CU
                            }
                        }
                        // Skips the bootloader body so the offset ends past the whole BM part.
                        offset.increment(bmHdr.getLen());
                    }

                    sLog.log(Level.FINE, "RF pkt recv @ " + timeStamp + "us: " + rfHdr + " -- " + bmHdr);

                    // The anonymous Runnable can only capture effectively final locals, hence this
                    // copy of payload.
                    final byte[] finalPayload = payload;
                    // The table list may only be changed on the JavaFX thread, so the row is
                    // queued there instead of added from this reader thread.
                    Platform.runLater(new Runnable() {
                        public void run() {
                            appendRow(timeStamp, rfHdr, bmHdr, finalPayload);
                        }
                    });

                    break;
                }
                default:
                    break;
                }

            } catch (IOException | RuntimeException e) {
                // After a read or parse failure the thread idles here rather than exiting. It leaves only
                // once onBtnConnectClick sets KILL_REQ, so the click handler's wait for KILLED
                // always ends.
                while (mThreadStatus == TASK_STATE.RUNNING) {
                    QuietWrapper.sleep(1);
                }
            }
        }

        // Releases the click handler, which is spinning until it sees KILLED.
        mThreadStatus = TASK_STATE.KILLED;
    }

    /**
     * Lifecycle of the reader thread: NO_TASK before any connection, RUNNING while reading,
     * KILL_REQ once a stop is requested, KILLED once run() has ended.
     */
    private static enum TASK_STATE {
        NO_TASK, RUNNING, KILL_REQ, KILLED
    };

    /**
     * Frame command codes; only CMD_RF_PKT is decoded.
     */
    private enum CMD {
        CMD_RF_PKT(0x10), CMD_UNDEFINED(0xffff);

        private final int mValue;
        /**
         * Filled once from values() in the static block, mapping each code to its constant.
         */
        private static TreeMap<Integer, CMD> mMap = new TreeMap<Integer, CMD>();

        static {
            for (CMD cmd : values()) {
                mMap.put(new Integer(cmd.value()), cmd);
            }
        }

        private CMD(final int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /**
         * Maps a raw frame code to its constant; any code not listed, e.g. 0x11, gives
         * CMD_UNDEFINED.
         */
        public static CMD lookup(int value) {
            CMD cmd = mMap.get(new Integer(value));
            if (cmd == null) {
                return CMD_UNDEFINED;
            }
            return cmd;
        }
    }

    /**
     * One received frame: its command and its data bytes.
     */
    private class Pkt {
        CMD mCmd;
        byte[] mData;

        public Pkt(CMD cmd, byte[] data) {
            mCmd = cmd;
            // A null array becomes an empty one, so getData and toString can use the length
            // without a null check.
            if (data != null) {
                mData = data;
            } else {
                mData = new byte[0]; // no payload
            }
        }

        public CMD getCmd() {
            return mCmd;
        }

        public byte[] getData() {
            return mData;
        }

        @Override
        public String toString() {
            return "Pkt recv: Cmd=" + mCmd + ", Len=" + mData.length + ", Data=" + DataConvert.u8ArrayToHexString(mData, 0);
        }
    }

    /**
     * One table line; every getter formats its header fields as text on each call, which is what
     * both the columns and the filter read.
     */
    public class Row {
        int mNum;
        TimeStamp mTimeStamp;
        RfPktHeader mRfHdr;
        BmPktHeader mBmHdr;
        byte[] mData;

        public Row(TimeStamp timeStamp, RfPktHeader rfHdr, BmPktHeader bmHdr, byte[] data) {
            // The number is taken from the shared counter when the row is built, so it records
            // arrival order, not the position in the table.
            mNum = sCount++;
            mTimeStamp = timeStamp;
            mRfHdr = rfHdr;
            mBmHdr = bmHdr;
            mData = data;
        }

        public String getNum() {
            return ((Integer) mNum).toString();
        }

        public String getTime() {
            return String.valueOf(mTimeStamp);
        }

        public String getRfLen() {
            return String.valueOf(mRfHdr.getLen());
        }

        public String getPort() {
            return String.valueOf(mRfHdr.getPort());
        }

        public String getRssi() {
            return String.valueOf(mRfHdr.getRssi());
        }

        public String getLqi() {
            return String.valueOf(mRfHdr.getLqi());
        }

        /**
         * Addresses are shown as eight-digit upper-case hex, e.g. 0x1A2B becomes 00001A2B.
         */
        public String getSrc() {
            return String.format("%08X", mRfHdr.getSrc());
        }

        public String getDst() {
            return String.format("%08X", mRfHdr.getDst());
        }

        /**
         * Looks up the destination in the current config first and, if that name is empty, the
         * source, so frames from a known device to an unknown one still get a name; it reads mCfg
         * on each call, so a newly loaded config shows up as cells refresh.
         */
        public String getPos() {
            String target = mCfg.getBmDamNameAndPositionFromUid(mRfHdr.getDst());
            if (target.length() <= 0) {
                target = mCfg.getBmDamNameAndPositionFromUid(mRfHdr.getSrc());
            }
            return target;
        }

        public String getCmd() {
            return String.valueOf(mBmHdr.getCmd());
        }

        public String getBmLen() {
            return String.valueOf(mBmHdr.getLen());
        }

        public String getOptSeq() {
            return String.valueOf(mBmHdr.getOptSeq());
        }

        public String getOptCount() {
            return String.valueOf(mBmHdr.getOptCount());
        }

        public String getHandle() {
            return String.valueOf(mBmHdr.getHandle());
        }

        public String getDevice() {
            return String.valueOf(mBmHdr.getDeviceType());
        }

        public String getStatus() {
            return String.valueOf(mBmHdr.getStatus());
        }

        /**
         * Builds free text from the BM header: the config UID, then for non-CU devices a config
         * flag, then for event commands the event name; any exception stops the building and
         * returns the text so far.
         */
        public String getComment() {
            String ans = "";

            try {
                ans += String.format("CfgUID: %08X", mBmHdr.getCfgUid());
                if (mBmHdr.getDeviceType() != DeviceType.CU) {
                    // CfgOK is bit 0 of the status, e.g. status 0x03 gives true and 0x02 gives
                    // false.
                    ans += ", CfgOK: " + (0 != (mBmHdr.getStatus() & 0x01));
                }

                switch (mBmHdr.getCmd()) {
                case CMD_EVENT:
                    if (mBmHdr.getDeviceType() != DeviceType.CU) {
                        // The event id is the 16-bit value read from the first two payload bytes.
                        ans += ", " + EventTag.EVENT_ID.lookup(DataConvert.getU16(mData, 0));
                    }
                    break;
                case CMD_UNDEFINED:
                    ans += String.format("");
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                // errors while building the comment are ignored
            }
            return ans;
        }

        @Override
        public String toString() {
            String res = "";

            res += mTimeStamp.toString();
            res += ", " + mRfHdr;
            res += ", " + mBmHdr;

            return res;
        }
    }

    /**
     * Timestamp from the RF frame; the arithmetic below treats its lowest decimal digit as steps
     * of 100 units, with the next three digits as milliseconds.
     */
    private class TimeStamp {
        long mValue;

        public TimeStamp(long value) {
            mValue = value;
        }

        public String toString() {
            String ans = "";
            long val = mValue;
            // Worked example for 123456789: last digit 9 gives 900, then 678 ms, 45 s, 25 min and
            // 3 h, printed as 03h:25m:45.6789s; hours are not wrapped.
            int us = ((int) (val % 10)) * 100;
            val /= 10;
            int ms = ((int) (val % 1000));
            val /= 1000;
            int s = ((int) (val % 60));
            val /= 60;
            int m = ((int) (val % 60));
            val /= 60;
            int h = ((int) val);

            ans += String.format("%02dh:%02dm:%02d.%03d%01ds", h, m, s, ms, us / 100);

            return ans;
        }
    }
}
