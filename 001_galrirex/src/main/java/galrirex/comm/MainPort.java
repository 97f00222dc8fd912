/*
 * Drives the serial terminal bus. run opens the port, loads the terminals once, then polls them in
 * a fixed round with a pause of cycleTime between rounds until the thread is interrupted. Each
 * poll turns RTS on and sends any due version, volume and clock frames plus the poll frame, then
 * turns RTS off and reads the reply. A reply goes to the terminal's doAction, after which the
 * display lines, segment and beep are sent back and the terminal is locked and cleared. Every
 * frame is built by send, and volumeSent keeps its state across rounds.
 */
package galrirex.comm;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import galrirex.database.DBManager;
import galrirex.database.Router;
import galrirex.gui.GUITool;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.termutils.Display;

/**
 * Komunikace s terminaly na seriove sbernici. Vyzyva terminaly dokola, odpoved preda terminalu
 * (doAction) a posle mu zpet display, segment a pipnuti. Ramce viz README "Terminal bus frames".
 */
public class MainPort implements Runnable {

    private static Logger logger = Logger.getLogger(MainPort.class);
    /** Verze routeru, posila se do kazdeho terminalu jednou */
    public static final String VERSION = "G1.7.59";
    /** Konec kazdeho ramce */
    private static final byte END = 0x04;
    /**
     * Every text sent to terminals, logged from frames or written to the printer uses this code
     * page.
     */
    private static final String CHARSET = "Windows-1250";
    private static final int BAUD_RATE = 9600;
    /** Jak dlouho cekat na dalsi bajt odpovedi (ms) */
    private static final int READ_TIMEOUT = 100;

    private final String comPort;
    private final ServerConfiguration sConf;
    private final String volume;
    private final boolean guiTool;
    private final ApplicationContext context;
    private final boolean debug;
    private final boolean localChars;
    /** Zarizeni tiskarny (na strojich bez tiskarny obycejny soubor) */
    private final String printerDevice = System.getProperty("galrirex.printerDevice", "/dev/lp0");

    private SerialPort serialPort;
    private InputStream input;
    private OutputStream output;
    /**
     * Holds the terminals that already got their volume frame, matched by List.contains, so each
     * terminal receives its volume once per MainPort instance.
     */
    private final List<TerminalCommonInterface> volumeSent = new ArrayList<TerminalCommonInterface>();

    public MainPort(String comPort, ServerConfiguration sConf, String volume, boolean guiTool,
            ApplicationContext context, boolean debug, boolean localChars) {
        this.comPort = comPort;
        this.sConf = sConf;
        this.volume = volume;
        this.guiTool = guiTool;
        this.context = context;
        this.debug = debug;
        this.localChars = localChars;
    }

    public void run() {
        // Main bere prvni argument vzdy jako port, i kdyz je to prepinac: pak plati defaultPort.
        String portName = (comPort == null || comPort.startsWith("-")) ? sConf.getDefaultPort() : comPort;
        logger.info("Oteviram port " + portName + " (adresa serveru " + sConf.getServerAddress() + ")");
        // An unknown port name ends run without retrying, and so does a port that fails to open.
        try {
            serialPort = SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException e) {
            logger.fatal("Port " + portName + " neexistuje", e);
            return;
        }
        serialPort.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // Semi-blocking reads wait at most READ_TIMEOUT ms for data, which is how readAnswer
        // notices a silent terminal.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIMEOUT, 0);
        if (!serialPort.openPort()) {
            logger.fatal("Port " + portName + " nelze otevrit");
            return;
        }
        setStreams(serialPort.getInputStream(), serialPort.getOutputStream());
        try {
            // Terminals are loaded once, so rows added to rtr_terminals later are not seen until
            // run starts again.
            List<TerminalCommonInterface> terminals = initTerminals();
            while (true) {
                for (TerminalCommonInterface terminal : terminals) {
                    // Errors are kept to one terminal: an I/O failure is only logged, a runtime
                    // failure also clears that terminal's frame data, and the round continues with
                    // the next terminal.
                    try {
                        pollTerminal(terminal);
                    } catch (IOException e) {
                        logger.error("Chyba komunikace s terminalem " + terminal.getAdress(), e);
                    } catch (RuntimeException e) {
                        logger.error("Chyba zpracovani terminalu " + terminal.getAdress(), e);
                        terminal.nullData();
                    }
                }
                sleep(sConf.getCycleTime());
            }
        } catch (InterruptedException e) {
            logger.info("Komunikace prerusena");
        } finally {
            serialPort.closePort();
        }
    }

    /**
     * Port I/O jde pres tyto proudy (u portu jeho proudy, v testu libovolna dvojice).
     */
    void setStreams(InputStream in, OutputStream out) {
        input = in;
        output = out;
    }

    /**
     * Nacte terminaly teto instance z rtr_terminals a preda jim vse, co potrebuji.
     */
    List<TerminalCommonInterface> initTerminals() {
        DBManager db = context.getBean(DBManager.class);
        GlobalSetting gs = context.getBean(GlobalSetting.class);
        List<TerminalCommonInterface> terminals = new Router(db, sConf.getInstanceNumber(),
                sConf.getResetAfter(), volume).getTerminalAdresses();
        for (TerminalCommonInterface terminal : terminals) {
            // All dependencies are set before init, so init can already use the database, the
            // settings and the context.
            terminal.setDBManager(db);
            terminal.setGlobalSetting(gs);
            terminal.setApplicationContext(context);
            // Printing is on only when the configured printer value is exactly 1.
            terminal.setPrinter(sConf.getPrinter() == 1, printerDevice);
            terminal.setResetAfter(sConf.getResetAfter());
            terminal.init();
        }
        logger.info("Nacteno terminalu: " + terminals.size());
        return terminals;
    }

    /**
     * Jedna vyzva terminalu. Zamceny terminal se nevyzyva, jen se mu pricte cyklus.
     *
     * @return vysledek doAction, 0 kdyz terminal nic neposlal nebo je zamceny
     */
    int pollTerminal(TerminalCommonInterface terminal) throws IOException, InterruptedException {
        if (terminal.getLock()) {
            terminal.addCycles();
            return 0;
        }
        int adr = terminal.getAdress();
        // RTS stays on while this side transmits. The housekeeping frames share the poll's
        // transmit window, and RTS must drop before the reply is read.
        setRTS(true);
        sleep(sConf.getAfterRTSTrueTime());
        sendHousekeeping(terminal);
        // The poll frame carries only END as data; for address 10 it is the bytes 'P', '0', 'A',
        // 0x04.
        send('P', adr, new byte[]{END});
        sleep(sConf.getAfterCallSendTime());
        setRTS(false);
        sleep(sConf.getAfterRTSFalseTime());
        sleep(sConf.getBeforeReadTime());

        byte[] answer = readAnswer();
        // A lone END byte (length 1) or silence (length 0) counts as nothing new and leaves the
        // terminal unlocked.
        if (answer.length < 2) {
            return 0; // nic noveho
        }
        traffic("<- ", answer, false);
        terminal.setHasAnswer(true);
        // The raw reply, END included, is stored and then interpreted by the terminal, which fills
        // the display, segment and beep that sendDisplay sends.
        terminal.setCommByte(answer);
        int result = terminal.doAction(answer);
        logger.info("Terminal " + adr + " (" + terminal.getTerminalName() + ") vysledek " + result);

        setRTS(true);
        sleep(sConf.getAfterRTSTrueTime());
        sendDisplay(terminal);
        setRTS(false);
        sleep(sConf.getAfterDataSendTime());
        // Printing happens before nullData, while the display still holds the lines to print.
        if (sConf.getPrinter() == 1 && terminal.isPrinteable()) {
            print(terminal);
        }
        // After every answered poll the terminal is locked, so later rounds only call addCycles
        // for it until something unlocks it.
        terminal.setLock(true);
        terminal.nullData();
        return result;
    }

    /**
     * Verze (jednou), hlasitost (jednou, neni-li "-1") a hodiny (kazdych timeSetInterval ms).
     */
    private void sendHousekeeping(TerminalCommonInterface terminal) throws IOException {
        int adr = terminal.getAdress();
        // The version goes out on the first poll while isSendVersion is true, and then the flag is
        // cleared.
        if (terminal.isSendVersion()) {
            send('R', adr, finalize(VERSION));
            terminal.setSendVersion(false);
        }
        // The string "-1" disables the volume frame; any other value is sent once.
        if (!"-1".equals(terminal.getVolume()) && !volumeSent.contains(terminal)) {
            send('V', adr, finalize(terminal.getVolume()));
            volumeSent.add(terminal);
        }
        long now = System.currentTimeMillis();
        // The clock frame is sent again once at least timeSetInterval ms have passed since the
        // last one, as 14 digits in yyyyMMddHHmmss.
        if (now - terminal.getLastClockSetTime() >= sConf.getTimeSetInterval()) {
            send('T', adr, finalize(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now))));
            terminal.setLastClockSetTime(now);
        }
    }

    /**
     * Vsechny nastavene pozice displeje, segment a pipnuti.
     */
    private void sendDisplay(TerminalCommonInterface terminal) throws IOException {
        int adr = terminal.getAdress();
        Display display = terminal.getDisplay();
        if (display != null) {
            // Only positions holding text are sent, each as its own 'D' frame; for an empty
            // position the terminal receives nothing.
            for (int i = 0; i < display.getDisplaySize(); i++) {
                if (display.getEXPosition(i) != null) {
                    send('D', adr, display.getFinalizedEXPosition(i, localChars));
                }
            }
        }
        // The segment goes as two uppercase hex digits of its unsigned value, e.g. byte -1 gives
        // "FF" and 5 gives "05".
        send('S', adr, finalize(String.format("%02X", terminal.getSegment() & 0xFF)));
        // The beep frame is the beep character followed by the beep length as two hex digits, e.g.
        // '1' and length 10 give "10A".
        send('B', adr, finalize(terminal.getMealBeep() + String.format("%02X", terminal.getBeepLength() & 0xFF)));
    }

    /**
     * Listek tisknutelneho terminalu do zarizeni tiskarny (pripojuje na konec).
     */
    private void print(TerminalCommonInterface terminal) {
        Writer writer = null;
        try {
            // Opening in append mode adds each ticket after the earlier ones when the target is a
            // plain file.
            writer = new OutputStreamWriter(new FileOutputStream(printerDevice, true), CHARSET);
            writer.write(terminal.getTerminalName() + " " + terminal.getTerminalID() + "\n");
            writer.write(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + "\n");
            Display display = terminal.getDisplay();
            for (int i = 0; i < display.getDisplaySize(); i++) {
                if (display.getEXPosition(i) != null) {
                    // The first character of each display position is dropped and the rest trimmed
                    // before printing.
                    writer.write(display.getEXPosition(i).substring(1).trim() + "\n");
                }
            }
            writer.write("\n\n");
            logger.info("Vytisknut listek terminalu " + terminal.getAdress() + " na " + printerDevice);
        } catch (IOException e) {
            logger.error("Chyba tisku na " + printerDevice, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Precte odpoved do 0x04, nejvyse maxIncommingLength bajtu; prazdne pole = nic neprislo.
     */
    private byte[] readAnswer() {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            int b;
            // Reading stops at END, at maxIncommingLength bytes or at end of stream, and END stays
            // in the result. With a limit of 16, a longer reply is cut at 16 bytes and the rest
            // stays in the input stream for the next read.
            while (answer.size() < sConf.getMaxIncommingLength() && (b = input.read()) != -1) {
                answer.write(b);
                if (b == END) {
                    break;
                }
            }
        } catch (IOException e) {
            // vyprsel cas cteni: terminal neodpovedel (cely ramec)
            if (answer.size() > 0) {
                logger.warn("Neuplna odpoved: " + answer.size() + " B");
            }
        }
        return answer.toByteArray();
    }

    /**
     * Ramec: znak prikazu, adresa jako dve hex cislice, data (konci 0x04).
     */
    private void send(char command, int adr, byte[] data) throws IOException {
        // Byte 0 is the command, bytes 1-2 the address in uppercase hex, then the data unchanged;
        // nothing is appended here, so the caller's data must already end with END.
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) command;
        // Only the first two hex characters are used, so the address must fit in 0..255.
        byte[] address = String.format("%02X", adr).getBytes(CHARSET);
        frame[1] = address[0];
        frame[2] = address[1];
        System.arraycopy(data, 0, frame, 3, data.length);
        output.write(frame);
        output.flush();
        traffic("-> ", frame, command == 'P');
    }

    /**
     * Encodes the text in the bus code page and hands the bytes to Display.finalizeByteArray, the
     * same finishing step the display frames use.
     */
    private static byte[] finalize(String text) throws UnsupportedEncodingException {
        return Display.finalizeByteArray(text.getBytes(CHARSET));
    }

    /**
     * Hlasi provoz do GUITool a do logu (debug); vyzvy jen pri --debug.
     */
    private void traffic(String direction, byte[] frame, boolean poll) throws UnsupportedEncodingException {
        if (poll && !debug) {
            return;
        }
        // The trailing END is cut off so that the reported text holds only the frame content.
        int length = frame[frame.length - 1] == END ? frame.length - 1 : frame.length;
        String text = direction + new String(frame, 0, length, CHARSET);
        if (guiTool) {
            GUITool.report(text);
        }
        logger.debug(text);
    }

    /**
     * Without an opened port, as when the streams came only from setStreams, RTS changes are
     * skipped.
     */
    private void setRTS(boolean on) {
        if (serialPort != null) {
            if (on) {
                serialPort.setRTS();
            } else {
                serialPort.clearRTS();
            }
        }
    }

    /**
     * A null or non-positive configured time means no pause.
     */
    private static void sleep(Integer millis) throws InterruptedException {
        if (millis != null && millis > 0) {
            Thread.sleep(millis);
        }
    }
}
