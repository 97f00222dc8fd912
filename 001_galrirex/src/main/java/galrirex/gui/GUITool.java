/*
 * Shows bus traffic in a Swing window. report may be called from the polling thread and only
 * queues a timestamped line, while a Swing timer on the event thread drains the queue every 200
 * ms. The static queue is the only state the two threads share; the text area and the line count
 * are touched only on the event thread.
 */
package galrirex.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * Okno parametru --guitool: ukazuje provoz na sbernici, jak ho hlasi MainPort. Main predava
 * GUITool a MainPort zvlast, proto si zpravy predavaji pres staticku frontu.
 */
public class GUITool implements Runnable {

    private static Logger logger = Logger.getLogger(GUITool.class);
    /** Zpravy od MainPort, ktere okno jeste nevypsalo */
    private static final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<String>();
    /** Kolik radku okno drzi */
    private static final int maxLines = 500;

    private JTextArea trafficArea;
    private JLabel statusLabel;
    private int lines = 0;

    /**
     * Prida zpravu do okna (vola MainPort).
     */
    public static void report(String message) {
        messages.add(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "  " + message);
    }

    public void run() {
        // The window must be built on the Swing event thread, so run only schedules it and returns
        // at once.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createWindow();
            }
        });
    }

    private void createWindow() {
        JFrame frame = new JFrame("GalriRex - provoz terminalu");
        // Closing the window exits the whole process, polling included.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        trafficArea = new JTextArea(30, 90);
        trafficArea.setEditable(false);
        trafficArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        statusLabel = new JLabel("Cekam na provoz...");
        frame.getContentPane().add(new JScrollPane(trafficArea), BorderLayout.CENTER);
        frame.getContentPane().add(statusLabel, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
        logger.info("GUITool spusten");

        new Timer(200, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showMessages();
            }
        }).start();
    }

    private void showMessages() {
        String message;
        int count = 0;
        while ((message = messages.poll()) != null) {
            trafficArea.append(message + "\n");
            lines++;
            count++;
        }
        if (count == 0) {
            return;
        }
        if (lines > maxLines) {
            try {
                // With 520 lines and a limit of 500, everything before the start of line index 20
                // is removed, which drops the 20 oldest lines.
                trafficArea.replaceRange("", 0, trafficArea.getLineStartOffset(lines - maxLines));
                lines = maxLines;
            } catch (javax.swing.text.BadLocationException ex) {
                logger.error("Chyba pri zkracovani vypisu", ex);
            }
        }
        // Moving the caret to the end keeps the newest traffic in view.
        trafficArea.setCaretPosition(trafficArea.getDocument().getLength());
        statusLabel.setText("Zprav: " + lines);
    }
}
