/*
 * Sets up logging and a Spring context, reads command-line flags into local switches, and loads
 * timing and addressing values from an XML file into a ServerConfiguration. It can then start the
 * GUI in its own thread, and start the MainPort communication thread and wait for it to end. Every
 * flag lookup goes through findArgs, which matches by prefix. So the order of the checks only
 * matters where a flag ends the program: help and version both exit before the configuration is
 * read.
 */
package galrirex;

import java.io.File;

import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import galrirex.comm.MainPort;
import galrirex.comm.ServerConfiguration;
import galrirex.gui.GUITool;

public class Main {

    /** Definovani objektu loggeru */
    private static Logger logger = Logger.getLogger(Main.class);
    /** Definice promenne uzivateleho nastaveni portu serveru */
    private static String comPort;
    /**
     * Nastaveni hlasitosti na jednotlivych zarizenich
     */
    private static String volume = "-1";

    public static void main(String[] args) {
        // Logging is configured first, from a path relative to the working directory, so that
        // every later logger call uses this configuration.
        DOMConfigurator.configure("src/log4j.xml");
        // The context is created before any flag is parsed, even for help or version, and is
        // handed to MainPort later.
        final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
                "classpath:beans.xml");

        logger.info("Startuji Universal Router ve verzi " + MainPort.VERSION + " ...");
        try {
            // The first argument is always taken as the port, even when it is an option. With no
            // arguments, the index exception prints the help and comPort stays null.
            // -h/--help takes the same path: the index past the end prints the help.
            comPort = args[findArgs(args, "--help") > -1 || findArgs(args, "-h") > -1 ? args.length : 0];
        } catch (final Exception e) {
            // ////////////////////////On Help////////////////////////
            System.out.println("-----------------------------");
            System.out
                    .println("Pro spusteni programu zadejte port '/dev/ttySO','COM1'");
            System.out
                    .println("-h --help                   napoveda ke spusteni programu GalriRex");
            System.out
                    .println("-v --version                vypsani verze programu");
            System.out
                    .println("-n --nocomm                 spusteni bez vlastni komunikace");
            System.out
                    .println("-g --guitool                spusteni UR v grafickem modu (GUITool)");
            System.out
                    .println("-d --debug                  Krome systemovych debug hlasek se loguji take vsechny vyzvy");
            System.out
                    .println("--nolocal                   Vypne posilani cestiny do vsech terminalu");
            System.out
                    .println("-s=[0-9] --setvol=[0-9]     nastaveni hlasitosti na vsech terminalech");
            System.out.println("-----------------------------");
            // This warning is logged whenever the help text is printed. That includes a plain help
            // request, which exits just below.
            logger.warn("Nebyl definovan zadny komunikacni port. Pouziji vychozi nastaveni");
        }
        // The help text has already been printed by the catch above, so this only ends the
        // process. With no arguments at all, the help is printed but the program goes on with a
        // null port.
        if (findArgs(args, "--help") > -1 || findArgs(args, "-h") > -1) {
            System.exit(0);
        }
        // By this point comPort already holds args[0], which may be the version flag itself; that
        // does not matter because the process exits here.
        if (findArgs(args, "--version") > -1 || findArgs(args, "-v") > -1) {
            logger.info("Program GalriRex ve verzi " + MainPort.VERSION);
            logger.info("Koncim program GalriRex...");
            System.exit(0);
        }

        // Test on volume
        if (findArgs(args, "--setvol=") > -1 || findArgs(args, "-s=") > -1) {
            // The long form is looked up first, so if both forms are given, the value comes from
            // --setvol=.
            int ind = findArgs(args, "--setvol=");
            if (ind == -1) {
                ind = findArgs(args, "-s=");
            }
            // Takes everything after the first '=' without checking it, so "-s=5" gives "5" and
            // "-s=" gives an empty string.
            volume = args[ind].substring(args[ind].indexOf('=') + 1);
        } else {
            volume = "-1";
        }

        boolean urComm = true;
        boolean guiTool = false;
        boolean debug = false;
        boolean localChars = true;

        // The Windows look and feel is only tried when the GUI is requested; if it cannot be set,
        // Swing keeps its default look.
        if (findArgs(args, "--guitool") > -1 || findArgs(args, "-g") > -1) {
            try {
                UIManager
                        .setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (final Exception e) {
                logger.debug("WindowsLookAndFeel neni k dispozici, zustane metal");
            }
            guiTool = true;
        }
        if (findArgs(args, "--nocomm") > -1 || findArgs(args, "-n") > -1) {
            logger.info("********Bez komunikace********");
            urComm = false;
        }
        // The short form -l is also accepted here, although the help text lists only --nolocal.
        if (findArgs(args, "--nolocal") > -1 || findArgs(args, "-l") > -1) {
            logger.info("********Bez cestiny********");
            localChars = false;
        }

        if (findArgs(args, "--debug") > -1 || findArgs(args, "-d") > -1) {
            logger.info("Zapínám debugování všech událostí");
            debug = true;

        }
        logger.debug("Zaciname prenaset");

        // --------------------------------------
        // Definovani promennych a VLASTNI NACITANI ZE SOUBORU
        SAXReader confReader = new SAXReader(false);
        confReader.setIgnoreComments(true);
        confReader.setStripWhitespaceText(true);
        // The configuration path is relative to the working directory, like the log4j file.
        File confFile = new File("src/conf.xml");
        try {
            // If the file cannot be read or parsed, the DocumentException handler below logs it
            // and main returns without starting either thread.
            Document confXML = confReader.read(confFile);

            // instanceNumber and serverAddress are attributes of the root element; the other
            // values are its child elements. A missing child makes element() return null, so
            // getText throws NullPointerException. Text that is not a number throws
            // NumberFormatException. Neither is caught here, and serverAddress must also fit a
            // byte (-128 to 127).
            final ServerConfiguration sConf = new ServerConfiguration(
                    Integer.valueOf(confXML.getRootElement()
                            .element("afterRTSTrueTime").getText()), Integer
                            .valueOf(confXML.getRootElement()
                                    .element("afterRTSFalseTime").getText()),
                    Integer.valueOf(confXML.getRootElement()
                            .element("afterCallSendTime").getText()),
                    Integer.valueOf(confXML.getRootElement()
                            .element("afterDataSendTime").getText()), Integer
                            .valueOf(confXML.getRootElement()
                                    .element("beforeReadTime").getText()),
                    Integer.valueOf(confXML.getRootElement()
                            .element("cycleTime").getText()), Integer
                            .valueOf(confXML.getRootElement().element("printer")
                                    .getText()), Integer.valueOf(confXML
                            .getRootElement().element("resetAfter").getText()),
                    Integer.valueOf(confXML.getRootElement()
                            .element("maxIncommingLength").getText()),
                    confXML.getRootElement().element("defaultPort").getText(),
                    Integer.valueOf(confXML.getRootElement().attributeValue(
                            "instanceNumber")),
                    Long.valueOf(confXML.getRootElement()
                            .element("timeSetInterval").getText()),
                    Byte.valueOf(confXML.getRootElement().attributeValue(
                            "serverAddress")));

            logger.info("Nastaveno cislo instance na "
                    + sConf.getInstanceNumber());

            // Cisteni lokalnich promennych pro rizeni garbage kolektorem
            confReader = null;
            confFile = null;
            confXML = null;

            // spusteni gui v samostatnem vlakne
            if (guiTool) {
                // The GUI thread is never joined, so with --nocomm main returns right after
                // starting it and the GUI keeps running.
                new Thread(new GUITool()).start();
            }
            if (urComm) {
                // Pokud neni zadano --nocomm, spust komunikaci a cekej na jeji
                // konec
                final Runnable runnable = new MainPort(comPort, sConf, volume,
                        guiTool, context, debug, localChars);
                // join blocks main until MainPort's run returns, so the program's lifetime follows
                // the communication thread.
                final Thread thread = new Thread(runnable);
                thread.start();
                thread.join();
            }
        } catch (final InterruptedException ex) {
            // Only join can throw this; the interrupt is logged and main ends.
            logger.info("Ukončeno komunikační vlákno", ex);
        } catch (final DocumentException e) {
            logger.error("Chyba pri nacitani nastaveni", e);
        }
    }

    /**
     * Metoda ktara vyhleda zadany rez v argumentech v spousteni programu a
     * vrati index daneho argumentu.
     *
     * @param args
     *            vsechny argumenty spusteni
     * @param arg
     *            hledany argument
     * @return cislo arguemntu
     */
    private static int findArgs(final String[] args, final String arg) {
        // Returns the index of the first argument that equals arg ignoring case, or that starts
        // with arg (a case-sensitive check). For example, "--setvol=3" matches "--setvol=", and
        // "-debug" matches "-d". If an argument appears twice, the first one wins.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(arg) || args[i].startsWith(arg)) {
                return i;
            }
        }
        // -1 means not found; every caller tests for a value above -1.
        return -1;
    }
}
