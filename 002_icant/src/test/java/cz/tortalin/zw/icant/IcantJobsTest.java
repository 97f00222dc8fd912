/*
 * Integration tests that drive the application's Spring contexts and security filter chain against
 * services started in-process on 127.0.0.1. start runs once per class: it binds a DataSource built
 * from the db.url, db.user and db.password properties into a static JNDI table. It also starts an
 * LDAP server from an LDIF file, publishes the IPS SOAP endpoint, starts GreenMail SMTP and
 * exports their ports as system properties. Before each test the fixture script is replayed and a
 * mocked FacesContext records message summaries. After each test the Faces instance, the security
 * context and flipCode are reset, because all tests share one Spring context.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.db.IpsController;
import cz.tortalin.zw.icant.db.InitServlet;
import cz.tortalin.zw.icant.db.PaymentModel;
import cz.tortalin.zw.icant.db.ServiceController;
import cz.tortalin.zw.icant.db.UserController;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.Filter;
import javax.servlet.http.HttpSession;
import javax.xml.ws.Endpoint;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import galrirex.comm.GlobalSetting;
import galrirex.user.User;
import stubs.ips.PaymentServerStandIn;

/** The jobs of 002_icant through the Spring contexts web.xml joins, with JNDI, LDAP, IPS and SMTP on 127.0.0.1. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration({"file:src/main/webapp/WEB-INF/applicationContext.xml", "file:src/main/webapp/WEB-INF/security.xml"})
public class IcantJobsTest {

    // Static because start and stop are static and the servers live for the whole class; data also
    // reuses ds for the JdbcTemplate.
    private static DriverManagerDataSource ds;
    private static InMemoryDirectoryServer ldap;
    private static Endpoint ips;
    private static GreenMail mail;

    @Autowired
    private WebApplicationContext wac;
    @Autowired
    private Filter springSecurityFilterChain;
    private JdbcTemplate db;
    // JUnit creates a new instance for each test, so this list starts empty in every test and
    // holds only the summaries added during it.
    private final List<String> messages = new ArrayList<String>();

    /** Sets the FacesContext the handlers read. */
    private abstract static class Faces extends FacesContext {
        /**
         * setCurrentInstance is protected static on FacesContext, so a subclass is needed to call
         * it; this abstract class is never instantiated.
         */
        static void set(FacesContext fc) {
            setCurrentInstance(fc);
        }
    }

    /** JNDI of the container (new InitialContext()); LDAP names its own factory, so it is not caught here. */
    public static class Jndi implements InitialContextFactory {
        /**
         * One table shared by every context the factory creates, so the binding made in start is
         * visible to each new InitialContext. SimpleNamingContext returns a subcontext for a bound
         * name's prefix, so binding only the full path lets lookup of java:comp/env and then
         * jdbc/CustomersDB both succeed.
         */
        static final Hashtable<String, Object> BOUND = new Hashtable<String, Object>();

        @SuppressWarnings("unchecked")
        public Context getInitialContext(Hashtable<?, ?> env) {
            return new SimpleNamingContext("", BOUND, (Hashtable<String, Object>) env);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        ds = new DriverManagerDataSource(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
        Jndi.BOUND.put("java:comp/env/jdbc/CustomersDB", ds);
        // From here on, every new InitialContext() that names no factory of its own gets a Jndi
        // context. This is how Donation and JidelnicekTask find the DataSource.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=canteen,dc=example");
        // Port 0 lets the OS choose a port, which getListenPort reads back below.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // The path is relative to the working directory, like the webapp and diners.sql paths, so
        // the tests must run from the module directory.
        ldap.importFromLDIF(true, "../stubs/ldap/canteen.ldif");
        ldap.startListening();
        System.setProperty("ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=canteen,dc=example");
        int port = freePort();
        ips = new PaymentServerStandIn().publish(port);
        System.setProperty("ips.wsdl", "http://127.0.0.1:" + port + "/ips?wsdl");
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        // The same login and password as JidelnicekTask's constants, so that task's authenticated
        // SMTP sends are accepted.
        mail.setUser("mailer@canteen.example", "mailer@canteen.example", "PASSWORD_PLACEHOLDER");
        mail.start();
        // MailFunction reads this property when constructed, so mails reach GreenMail rather than
        // port 25.
        System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
    }

    // Binds port 0, closes the socket and returns the port the OS had assigned; getLocalPort still
    // reports it after close.
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    @AfterClass
    public static void stop() {
        ldap.shutDown(true);
        ips.stop();
        mail.stop();
    }

    @Before
    public void data() throws Exception {
        db = new JdbcTemplate(ds);
        String sql = new String(Files.readAllBytes(Paths.get("src/test/resources/diners.sql")), StandardCharsets.UTF_8);
        // (?m) makes ^ and $ match per line, so whole lines starting with -- are blanked. The
        // script is then cut at every semicolon that ends a line. For example, INSERT a; newline,
        // -- note, newline, DELETE b; newline yields the two statements plus blank pieces, which
        // the length check skips.
        for (String st : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
            if (st.trim().length() > 0) {
                db.execute(st);
            }
        }
        // Removes the payment accounts of the three evidence numbers used for login, so each test
        // starts without them.
        db.update("DELETE FROM ips_ucet WHERE os_cislo IN ('E4001', 'E4002', 'E4003')");
        FacesContext fc = mock(FacesContext.class);
        // The second argument of addMessage is the FacesMessage; only its summary is kept.
        doAnswer(i -> messages.add(((FacesMessage) i.getArgument(1)).getSummary())).when(fc).addMessage(any(), any());
        Faces.set(fc);
    }

    @After
    public void clear() {
        Faces.set(null);
        SecurityContextHolder.clearContext();
        // The Spring context outlives the test, so the GlobalSetting bean would otherwise keep the
        // flipCode that loginWithChip switches on.
        wac.getBean(GlobalSetting.class).setFlipCode(false);
    }

    /** Posts a login form; returns the diner of the session, or null when the login is refused. */
    private User login(String url, String name, String password) throws Exception {
        // changeSessionId keeps the same id, so the session read after the chain is the one the
        // filters wrote into.
        MockHttpServletRequest req = new MockHttpServletRequest("POST", url) {
            // Servlet 3.1, which Spring Security uses against session fixation
            public String changeSessionId() {
                return getSession().getId();
            }
        };
        req.setServletPath(url);
        req.addParameter("j_username", name);
        req.addParameter("j_password", password);
        // Binds this request to the thread, so beans taken from wac later in the test see this
        // request and its session.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
        MockHttpServletResponse resp = new MockHttpServletResponse();
        springSecurityFilterChain.doFilter(req, resp, new MockFilterChain());
        HttpSession session = req.getSession();
        // Recorded before the success check, so a refused login still leaves its exception here
        // for assertCardLogin.
        lastError = session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
        // Success is judged only by the redirect to /index.xhtml; any other target counts as
        // refused.
        if (!"/index.xhtml".equals(resp.getRedirectedUrl())) {
            return null;
        }
        SecurityContext sc = (SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT");
        // Later controller calls in the same test run as this diner until clear empties the
        // holder.
        SecurityContextHolder.setContext(sc);
        User user = ((CanteenUserDetails) sc.getAuthentication().getPrincipal()).getUser();
        assertTrue(user == wac.getBean(UserController.class).getUser());
        return user;
    }

    private Object lastError;

    private void assertDiner4001(User user) {
        assertEquals(4001, user.getId());
        assertEquals(30.0, user.getZustatekKreditu(), 0.001);
        assertEquals(0.0, user.getMesicniSpotreba(), 0.001);
    }

    @Test
    public void loginWithLoginName() throws Exception {
        assertDiner4001(login("/j_spring_security_check", "jnovak", "heslo1"));
        // The password accepted through LDAP is refused on the form login, and the other login
        // name is refused too.
        assertNull(login("/j_spring_security_check", "jnovak", "novak123"));
        assertNull(login("/j_spring_security_check", "pstary", "heslo2"));
    }

    @Test
    public void loginThroughLdap() throws Exception {
        assertDiner4001(login("/ldap/j_spring_security_check", "jnovak", "novak123"));
        // The form-login password is refused through LDAP, as is the other login name.
        assertNull(login("/ldap/j_spring_security_check", "jnovak", "heslo1"));
        assertNull(login("/ldap/j_spring_security_check", "pstary", "stary123"));
    }

    /** A valid diner, a wrong password, an expired diner, a locked chip. */
    private void assertCardLogin(String url, String password, String valid, String expired, String locked) throws Exception {
        assertDiner4001(login(url, valid, password));
        assertNull(login(url, valid, "heslo1"));
        assertNull(login(url, expired, password));
        // The locked case comes last, so lastError holds this call's exception.
        assertNull(login(url, locked, password));
        assertTrue(lastError instanceof LockedException);
    }

    @Test
    public void loginWithChip() throws Exception {
        assertCardLogin("/chip/j_spring_security_check", "chipLogin", "40014001", "40024002", "40034003");
        // flipCode: the pairs after the first two characters of a 10-character code come reversed
        assertNull(login("/chip/j_spring_security_check", "XX01400140", "chipLogin"));
        wac.getBean(GlobalSetting.class).setFlipCode(true);
        // With flipCode on, the part after XX, 01400140, is read in pairs 01 40 01 40 and reversed
        // to 40 01 40 01. That gives 40014001, the valid chip used above.
        assertDiner4001(login("/chip/j_spring_security_check", "XX01400140", "chipLogin"));
    }

    @Test
    public void loginWithEvidenceNumber() throws Exception {
        assertCardLogin("/connected/j_spring_security_check", "connectedLogin", "E4001", "E4002", "E4003");
    }

    @Test
    public void loginsOnLastDayOfValidity() throws Exception {
        // A PlatnostDo equal to today must still count as valid on every login route.
        db.update("UPDATE tstravnici SET PlatnostDo = CURDATE() WHERE Stravnik_Id = 4001");
        assertDiner4001(login("/j_spring_security_check", "jnovak", "heslo1"));
        assertDiner4001(login("/chip/j_spring_security_check", "40014001", "chipLogin"));
        assertDiner4001(login("/connected/j_spring_security_check", "E4001", "connectedLogin"));
        assertDiner4001(login("/ldap/j_spring_security_check", "jnovak", "novak123"));
        // The principal from the last login, through LDAP, must report the account as not expired.
        assertTrue(((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).isAccountNonExpired());
    }

    @Test
    public void paymentsThroughIps() throws Exception {
        User user = login("/j_spring_security_check", "jnovak", "heslo1");
        IpsController ipsController = (IpsController) wac.getBean("ipsController");
        ((PaymentModel) wac.getBean("paymentModel")).setAmount(50);
        // Worked balance: 30 from the fixture plus the 50 transferred gives 80; clearAccountAction
        // then returns all 80, leaving 0.
        ipsController.transferMoneyAction(null);
        assertEquals(80.0, user.getZustatekKreditu(), 0.001);
        ipsController.clearAccountAction(null);
        assertEquals(0.0, user.getZustatekKreditu(), 0.001);
        ipsController.getAccountInfoAction(null);
        user.setInkaso(true);
        user.setInkasoMin(new BigDecimal(-5));
        user.setInkasoMax(new BigDecimal(600));
        ipsController.saveInkasoAction(null);                   // refused: nothing stored
        assertEquals("[Bylo převedeno 50.0Kč z platebního systému. , Bylo vráceno 80.0Kč do platebního systému. , "
                + "Stav účtu - aktuální zůstatek: 1030.00Kč, disponibilní zůstatek: 1030.00Kč, "
                + "Minimální částka musí být větší než 0.]", messages.toString());
        String stored = "SELECT CONCAT(inkMin, '/', inkMax, '/', ZpusobPlatbyMenu_Id) FROM tstravnicistat JOIN tstravnici USING (Stravnik_Id) WHERE Stravnik_Id = 4001";
        // The refused save left the stored values as the fixture had them.
        assertEquals("0.00/100.00/1", db.queryForObject(stored, String.class));
        user.setInkasoMin(new BigDecimal(150));
        ipsController.saveInkasoAction(null);
        // The accepted save writes the new minimum and maximum and changes ZpusobPlatbyMenu_Id
        // from 1 to 11. It adds no message, so the count stays at the four checked above.
        assertEquals("150.00/600.00/11", db.queryForObject(stored, String.class));
        assertEquals(4, messages.size());
    }

    @Test
    public void recalculationSplitsSubsidy() throws Exception {
        ServiceController service = wac.getBean(ServiceController.class);
        // Run twice: the recalculation starts its counts from zero each time, so the second run
        // must give the same split as the first.
        for (int i = 0; i < 2; i++) {
            assertNull(service.prepocetDotaciAction());
            List<Map<String, Object>> rows = db.queryForList("SELECT KusuC1, KusuC2 FROM tobjednavky WHERE Stravnik_Id = 4001 ORDER BY Chod_Id");
            assertEquals("[{KusuC1=1, KusuC2=1}, {KusuC1=0, KusuC2=1}]", rows.toString());
        }
        // 30 paid, 20 + 45 lunches, 15 snack
        assertEquals(-50.0, wac.getBean(UserController.class).getZustatekKreditu(4001), 0.001);
    }

    @Test
    public void startupWritesVersionAndMails() throws Exception {
        // Snapshot of the threads before init, so that after destroy only threads the servlet
        // started are checked.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        InitServlet servlet = new InitServlet();
        servlet.init(new MockServletConfig());
        assertEquals("2.7.13", db.queryForObject("SELECT iCanteen FROM verze", String.class));
        assertEquals("Jidelna 4", servlet.getInfoOnJidelna().getNazev());
        // to diner 4001: the credit mail (30), the orders mail and the menu with today's lunch
        long end = System.currentTimeMillis() + 60000;
        boolean creditMail = false;
        boolean ordersMail = false;
        boolean menuMail = false;
        // Polls GreenMail one second at a time for up to a minute until all three subjects have
        // been seen for the diner's address, since the mails may arrive after init returns. Only
        // the first recipient of each message is compared.
        while (!(creditMail && ordersMail && menuMail) && System.currentTimeMillis() < end) {
            mail.waitForIncomingEmail(1000, 1);
            for (MimeMessage m : mail.getReceivedMessages()) {
                if (m.getAllRecipients()[0].toString().equals("jnovak@canteen.example")) {
                    creditMail |= m.getSubject().equals("iCanteen - upozorneni na stav kreditu");
                    ordersMail |= m.getSubject().equals("iCanteen - potvrzeni objednavek");
                    menuMail |= m.getSubject().equals("iCanteen - jidelnicek") && m.getContent().toString().contains("Obed 4");
                }
            }
        }
        assertTrue(creditMail);
        assertTrue(ordersMail);
        assertTrue(menuMail);
        // undeploy: the timer thread ends
        servlet.destroy();
        // java.util.Timer names its thread Timer- followed by a number. Every such thread that is
        // new since the snapshot must end within a minute of destroy.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                t.join(60000);
                assertFalse(t.isAlive());
            }
        }
    }
}
