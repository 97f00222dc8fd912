/*
 * Declares the operations a terminal implementation exposes: identity (address, type, ID, name),
 * user and display access, communication and lock state, sound and reader settings, and wiring to
 * GlobalSetting, DBManager, a printer and the Spring ApplicationContext. doAction receives raw
 * bytes and returns an int result, and it is the only method marked transactional.
 * TerminalClassicalSpecial implements the interface directly, and the shown terminals return a
 * fixed label from getTerminalName.
 */
package galrirex.terminals;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.termutils.Display;
import galrirex.user.User;

public interface TerminalCommonInterface 
{
    public void nullData();
    
    public void setUser(User u);
    
    public User getUser();
    
    public int getAdress();
    
    public int getType();
    
    public void setHasAnswer(boolean hA);
    
    public boolean getHasAnswer();
    
    public byte[] getCommByte();
    
    public void setCommByte(byte[] cB);
    
    public void setLock(boolean lock);
    
    public boolean getLock();
    
    public int getLockedCycles();
    
    public void addCycles();
    
    public void setResetAfter(int raf);
    
    public void setLastClockSetTime(long timeInMillisec);
    
    public long getLastClockSetTime();
    
    public Display getDisplay();
    
    public void setSegment(byte segment);
    
    public byte getSegment();
    
    public boolean getHasTerminalDisplay();
    
    public void setRequestOldData(boolean requestOldData);
    
    public boolean getRequestOldData();
    
    public void setMealBeep(char mealBeep);
    
    public char getMealBeep();
    
    public void setVolume(String vol);
    
    public String getVolume();
    
    public void setBeepLength(byte beepLength);
   
    public byte getBeepLength();
    
    public void setStrReader(String strReader);
    
    public String getStrReader();
    
    @Transactional
    public int doAction(final byte[] rawData);
    
    public void setGlobalSetting(GlobalSetting gs);
    
    public void setDBManager(DBManager dbManager);
    
    public void setPrinter(boolean printable, String printerName);
        
    public ApplicationContext getApplicationContext();
    
    public void setApplicationContext(ApplicationContext applicationCountext);
    
    public void init();
    
    public void setSendVersion(boolean sendVersion);
    
    public boolean isSendVersion();
    
    public String getTerminalName();
    
    public int getTerminalID();
    
    public boolean isPrinteable();
}
