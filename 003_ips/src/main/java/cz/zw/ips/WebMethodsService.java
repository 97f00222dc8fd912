/*
 * Client-side service class that locates the WSDL and hands out proxies implementing the remote
 * interface. A default WSDL URL is parsed once in a static block; if parsing fails, the exception
 * is stored and thrown only when a constructor that relies on the default is used. Constructors
 * that take a URL bypass the default entirely, and getWebMethods asks the base Service for a port
 * proxy by its qualified name.
 */
package cz.zw.ips;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "WebMethodsService", targetNamespace = "http://osib.ics.muni.cz", wsdlLocation = "file:/home/jdoe/Developer/WebMethods.wsdl")
public class WebMethodsService
    extends Service
{

    private final static URL WEBMETHODSSERVICE_WSDL_LOCATION;
    /**
     * Holds the parse failure, if any, so that loading the class never fails; null means the
     * default URL is usable.
     */
    private final static WebServiceException WEBMETHODSSERVICE_EXCEPTION;
    private final static QName WEBMETHODSSERVICE_QNAME = new QName("http://osib.ics.muni.cz", "WebMethodsService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/home/jdoe/Developer/WebMethods.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        WEBMETHODSSERVICE_WSDL_LOCATION = url;
        WEBMETHODSSERVICE_EXCEPTION = e;
    }

    public WebMethodsService() {
        super(__getWsdlLocation(), WEBMETHODSSERVICE_QNAME);
    }

    public WebMethodsService(WebServiceFeature... features) {
        super(__getWsdlLocation(), WEBMETHODSSERVICE_QNAME, features);
    }

    /**
     * The entry program uses this constructor: the caller's URL goes straight to the base class,
     * so a bad built-in default has no effect here.
     */
    public WebMethodsService(URL wsdlLocation) {
        super(wsdlLocation, WEBMETHODSSERVICE_QNAME);
    }

    public WebMethodsService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, WEBMETHODSSERVICE_QNAME, features);
    }

    public WebMethodsService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public WebMethodsService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns WebMethods
     */
    @WebEndpoint(name = "WebMethods")
    public WebMethods getWebMethods() {
        return super.getPort(new QName("http://osib.ics.muni.cz", "WebMethods"), WebMethods.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WebMethods
     */
    @WebEndpoint(name = "WebMethods")
    public WebMethods getWebMethods(WebServiceFeature... features) {
        return super.getPort(new QName("http://osib.ics.muni.cz", "WebMethods"), WebMethods.class, features);
    }

    /**
     * Defers the default-URL failure to each construction without a URL, rethrowing the same
     * stored exception instance every time.
     */
    private static URL __getWsdlLocation() {
        if (WEBMETHODSSERVICE_EXCEPTION!= null) {
            throw WEBMETHODSSERVICE_EXCEPTION;
        }
        return WEBMETHODSSERVICE_WSDL_LOCATION;
    }

}
