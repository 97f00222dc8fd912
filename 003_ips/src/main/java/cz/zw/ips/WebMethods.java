/*
 * Declares the remote service contract as a Java interface that the JAX-WS runtime turns into a
 * proxy. Each method maps to a wrapped SOAP request and response, whose element classes are the
 * generated beans made by the object factory.
 */
package cz.zw.ips;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * This namespace is the same one used in every wrapper annotation and in the package schema, so
 * requests and responses marshal under one namespace.
 */
@WebService(targetNamespace = "http://osib.ics.muni.cz", name = "WebMethods")
@XmlSeeAlso({
    // Registering the factory lets JAXB know the wrapper bean classes when it builds its context
    // for this interface.
    ObjectFactory.class
})
public interface WebMethods {


    /**
     * 
     * @param id
     * @return
     *     returns boolean
     */
    @WebMethod
    @WebResult(name = "acknowledgeOperationReturn", targetNamespace = "http://osib.ics.muni.cz")
    @RequestWrapper(localName = "acknowledgeOperation", targetNamespace = "http://osib.ics.muni.cz", className = "cz.zw.ips.AcknowledgeOperation")
    @ResponseWrapper(localName = "acknowledgeOperationResponse", targetNamespace = "http://osib.ics.muni.cz", className = "cz.zw.ips.AcknowledgeOperationResponse")
    public boolean acknowledgeOperation(
        @WebParam(name = "id", targetNamespace = "http://osib.ics.muni.cz")
        long id);

    /**
     * 
     * @return
     *     returns boolean
     */
    @WebMethod
    @WebResult(name = "processBatchReturn", targetNamespace = "http://osib.ics.muni.cz")
    @RequestWrapper(localName = "processBatch", targetNamespace = "http://osib.ics.muni.cz", className = "cz.zw.ips.ProcessBatch")
    @ResponseWrapper(localName = "processBatchResponse", targetNamespace = "http://osib.ics.muni.cz", className = "cz.zw.ips.ProcessBatchResponse")
    public boolean processBatch();

}
