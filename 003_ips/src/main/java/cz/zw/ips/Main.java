/*
 * Calls the remote acknowledge operation once. The WSDL location comes from the first argument, or
 * else a fixed local file, and the proxy's boolean reply decides which of two messages is printed
 * together with the id.
 */
package cz.zw.ips;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {
    
    public static void main(String[] args) {
        try {
            URL wsdlURL = new URL(args.length > 0 ? args[0] : "file:/home/jdoe/WebMethods.wsdl");
			long id = 1;
            
            WebMethodsService webMethodsService = new WebMethodsService(wsdlURL);
            WebMethods webMethods = webMethodsService.getWebMethods();
            
            // Only a malformed URL is caught below, so web-service errors raised by proxy creation
            // or by this call leave main uncaught.
            boolean acknowledgeOperationResult = webMethods.acknowledgeOperation(id);
            
            if (acknowledgeOperationResult) {
                System.out.println("Povedlo se spustit a prov\u00e9st operaci WS s id: " + id);
            }
            else {
                System.out.println("Nepovedlo se spustit a prov\u00e9st operaci WS s id: " + id);
            }
        }
        catch (MalformedURLException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "\u0160patn\u00e1 konfigurace URL WS pro IPS - wsdl soubor", ex);
        }
    }
}
