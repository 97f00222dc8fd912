/*
 * Runs Main with --nocomm from the module directory and captures Main's log4j output in a
 * StringWriter. The test checks that instance number 3 from conf.xml was applied.
 */
package galrirex.comm;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import galrirex.Main;

/**
 * src/conf.xml as Main reads it (working directory = 001_galrirex).
 */
public class ConfigurationTest {

    @Test
    public void mainReadsConfXml() {
        StringWriter log = new StringWriter();
        // Attached before main runs so the startup messages land in the writer.
        Logger.getLogger(Main.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        // --nocomm: reads log4j.xml and conf.xml, starts no communication
        Main.main(new String[] {"--nocomm"});
        assertTrue(log.toString(), log.toString().contains("Nastaveno cislo instance na 3"));
    }
}
