package stubs.terminal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * STAND-IN of the canteen terminals on the serial bus, which are a device not here. It is not a
 * real terminal: it sits on the far end of a socat pseudo-terminal pair and speaks the frames of
 * README "Terminal bus frames". It answers the router's polls with the card reads and key presses
 * typed on standard input, one per line:
 *
 * <pre>
 *   &lt;address&gt; card &lt;chip code&gt;    e.g. "1 card 3001001"  (reader 81)
 *   &lt;address&gt; key &lt;key code&gt;      e.g. "2 key 0b"        (display keypad 01)
 * </pre>
 *
 * (address as in rtr_terminals.Adress, decimal) and prints every frame the router sends: display
 * lines decoded, segment, beep, clock, volume, version; polls only with --polls.
 *
 * Start: java stubs.terminal.TerminalSimulator &lt;pty path&gt; [--polls]
 */
public class TerminalSimulator {

    private static final int END = 0x04;
    private static final Charset CHARSET = Charset.forName("Windows-1250");

    /** Per address the answers ("RR" + data) waiting for the next poll. */
    private final Map<Integer, Queue<String>> pending = new ConcurrentHashMap<Integer, Queue<String>>();
    private final boolean showPolls;

    public TerminalSimulator(boolean showPolls) {
        this.showPolls = showPolls;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: TerminalSimulator <pty path> [--polls]");
            return;
        }
        final TerminalSimulator simulator = new TerminalSimulator(args.length > 1 && "--polls".equals(args[1]));
        Thread keyboard = new Thread(new Runnable() {
            public void run() {
                simulator.readCommands(System.in);
            }
        });
        keyboard.setDaemon(true);
        keyboard.start();
        System.out.println("Terminal simulator (stand-in) on " + args[0]
                + "; type '<address> card <chip>' or '<address> key <code>'");
        simulator.serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
    }

    /** Reads the typed card reads and key presses. */
    void readCommands(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length != 3 || !parts[0].matches("\\d+")
                        || !("card".startsWith(parts[1]) || "key".startsWith(parts[1]))) {
                    if (line.trim().length() > 0) {
                        System.out.println("? use '<address> card <chip>' or '<address> key <code>'");
                    }
                    continue;
                }
                String reader81 = "card".startsWith(parts[1]) ? "81" : "01";
                queue(Integer.parseInt(parts[0])).add(reader81 + parts[2]);
                System.out.println("[" + hex(Integer.parseInt(parts[0])) + "] queued " + parts[1] + " " + parts[2]);
            }
        } catch (IOException e) {
            System.out.println("stdin: " + e);
        }
    }

    /** Reads the router's frames and answers the polls. */
    void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b != END) {
                frame.write(b);
                continue;
            }
            byte[] bytes = frame.toByteArray();
            frame.reset();
            if (bytes.length < 3) {
                System.out.println("short frame: " + new String(bytes, CHARSET));
                continue;
            }
            String address = new String(bytes, 1, 2, CHARSET);
            String data = new String(bytes, 3, bytes.length - 3, CHARSET);
            String prefix = "[" + address + "] ";
            switch (bytes[0]) {
                case 'P':
                    String answer = pollAnswer(address);
                    if (answer != null) {
                        out.write((address + answer).getBytes(CHARSET));
                        System.out.println(prefix + "poll -> answered " + answer.substring(0, 2) + " " + answer.substring(2));
                    } else if (showPolls) {
                        System.out.println(prefix + "poll -> nothing new");
                    }
                    out.write(END);
                    out.flush();
                    break;
                case 'D':
                    System.out.println(prefix + "display " + (data.length() > 0 ? data.charAt(0) + " |" + data.substring(1) + "|" : "(empty)"));
                    break;
                case 'S':
                    System.out.println(prefix + "segment 0x" + data);
                    break;
                case 'B':
                    System.out.println(prefix + "beep " + (data.length() > 0 ? "'" + data.charAt(0) + "' length 0x" + data.substring(1) : "(empty)"));
                    break;
                case 'T':
                    System.out.println(prefix + "clock " + data);
                    break;
                case 'V':
                    System.out.println(prefix + "volume " + data);
                    break;
                case 'R':
                    System.out.println(prefix + "router version " + data);
                    break;
                default:
                    System.out.println(prefix + "unknown frame " + new String(bytes, CHARSET));
            }
        }
    }

    private String pollAnswer(String address) {
        try {
            Queue<String> answers = pending.get(Integer.parseInt(address, 16));
            return answers == null ? null : answers.poll();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Queue<String> queue(int address) {
        Queue<String> answers = pending.get(address);
        if (answers == null) {
            answers = new ConcurrentLinkedQueue<String>();
            pending.put(address, answers);
        }
        return answers;
    }

    private static String hex(int address) {
        return String.format("%02X", address);
    }
}
