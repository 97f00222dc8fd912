/*
 * Immutable carrier of the bus timings and router settings. MainPort reads every value through the
 * getters on each poll, and nothing here is validated.
 */
package galrirex.comm;

/**
 * Nastaveni komunikace nactene ze souboru src/conf.xml (casy v milisekundach).
 */
public class ServerConfiguration {

    /**
     * Boxed types allow missing values; MainPort.sleep treats a null wait time as no wait.
     */
    private final Integer afterRTSTrueTime;     // cekani po zapnuti RTS
    private final Integer afterRTSFalseTime;    // cekani po vypnuti RTS
    private final Integer afterCallSendTime;    // cekani po odeslani vyzvy
    private final Integer afterDataSendTime;    // cekani po odeslani dat do terminalu
    private final Integer beforeReadTime;       // cekani pred ctenim odpovedi
    private final Integer cycleTime;            // cekani mezi koly vyzev
    /**
     * MainPort compares this with 1, so any other non-null value leaves printing off.
     */
    private final Integer printer;              // 1 = tisk zapnut
    private final Integer resetAfter;           // po kolika cyklech se odemkne terminal
    /**
     * The cap counts the END byte too, so a limit of 20 allows 19 data bytes plus END.
     */
    private final Integer maxIncommingLength;   // nejvetsi delka odpovedi v bajtech
    private final String defaultPort;           // port, neni-li zadan v argumentech
    private final Integer instanceNumber;       // cislo instance v rtr_terminals
    /**
     * Milliseconds, compared with the time since the terminal's last clock frame.
     */
    private final Long timeSetInterval;         // jak casto nastavit hodiny terminalu
    /**
     * Only logged when the port opens; frames carry the terminal's address, not this one.
     */
    private final Byte serverAddress;           // adresa serveru na sbernici

    /**
     * Arguments are positional and several neighbours share the type Integer, so a swapped pair
     * compiles without error; callers must keep exactly this order.
     */
    public ServerConfiguration(Integer afterRTSTrueTime, Integer afterRTSFalseTime,
            Integer afterCallSendTime, Integer afterDataSendTime, Integer beforeReadTime,
            Integer cycleTime, Integer printer, Integer resetAfter, Integer maxIncommingLength,
            String defaultPort, Integer instanceNumber, Long timeSetInterval, Byte serverAddress) {
        this.afterRTSTrueTime = afterRTSTrueTime;
        this.afterRTSFalseTime = afterRTSFalseTime;
        this.afterCallSendTime = afterCallSendTime;
        this.afterDataSendTime = afterDataSendTime;
        this.beforeReadTime = beforeReadTime;
        this.cycleTime = cycleTime;
        this.printer = printer;
        this.resetAfter = resetAfter;
        this.maxIncommingLength = maxIncommingLength;
        this.defaultPort = defaultPort;
        this.instanceNumber = instanceNumber;
        this.timeSetInterval = timeSetInterval;
        this.serverAddress = serverAddress;
    }

    public Integer getAfterRTSTrueTime() {
        return afterRTSTrueTime;
    }

    public Integer getAfterRTSFalseTime() {
        return afterRTSFalseTime;
    }

    public Integer getAfterCallSendTime() {
        return afterCallSendTime;
    }

    public Integer getAfterDataSendTime() {
        return afterDataSendTime;
    }

    public Integer getBeforeReadTime() {
        return beforeReadTime;
    }

    public Integer getCycleTime() {
        return cycleTime;
    }

    public Integer getPrinter() {
        return printer;
    }

    public Integer getResetAfter() {
        return resetAfter;
    }

    public Integer getMaxIncommingLength() {
        return maxIncommingLength;
    }

    public String getDefaultPort() {
        return defaultPort;
    }

    public Integer getInstanceNumber() {
        return instanceNumber;
    }

    public Long getTimeSetInterval() {
        return timeSetInterval;
    }

    public Byte getServerAddress() {
        return serverAddress;
    }
}
