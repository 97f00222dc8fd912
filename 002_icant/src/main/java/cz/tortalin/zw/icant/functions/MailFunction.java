/*
 * Sends plain UTF-8 text mails through one authenticated javax.mail Session that the constructor
 * builds. sendMail reuses that Session, and its Authenticator answers every login request with the
 * constructor's user and password.
 */
package cz.tortalin.zw.icant.functions;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Odesílá maily přes SMTP server s přihlášením; odesílatelem je přihlašovací jméno.
 * Port je 25, jiný lze zadat systémovou vlastností mail.smtp.port.
 */
public class MailFunction {
    private static final Log LOGGER = LogFactory.getLog(MailFunction.class);

    private final String user;
    private final Session session;

    public MailFunction(String server, final String user, final String password) {
        this.user = user;
        Properties props = new Properties();
        props.put("mail.smtp.host", server);
        // The property is read only here, so it must be set before the object is built; later
        // changes do not reach this Session.
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        props.put("mail.smtp.auth", "true");
        this.session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
    }

    /**
     * Odešle mail; chyba se jen zaloguje.
     */
    public void sendMail(String subject, String body, String to) {
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(user));
            // parse accepts a comma-separated list, so to may name several recipients. A malformed
            // address throws a MessagingException subtype and is logged like a failed send.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            Transport.send(message);
        } catch (MessagingException mesE) {
            // Nothing reaches the caller, so a caller looping over recipients keeps going after
            // one failed mail.
            LOGGER.error("Chyba pri odesilani mailu " + subject + " na " + to, mesE);
        }
    }
}
