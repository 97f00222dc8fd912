package cz.zw.ips;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the cz.zw.ips package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: cz.zw.ips
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ProcessBatchResponse }
     * 
     */
    public ProcessBatchResponse createProcessBatchResponse() {
        // JAXB finds these factory methods through the registry annotation. Each returns a fresh,
        // unpopulated instance, so primitive fields start at 0 or false.
        return new ProcessBatchResponse();
    }

    /**
     * Create an instance of {@link ProcessBatch }
     * 
     */
    public ProcessBatch createProcessBatch() {
        // ProcessBatch declares no content, so the request is only the empty wrapper element.
        return new ProcessBatch();
    }

    /**
     * Create an instance of {@link AcknowledgeOperationResponse }
     * 
     */
    public AcknowledgeOperationResponse createAcknowledgeOperationResponse() {
        return new AcknowledgeOperationResponse();
    }

    /**
     * Create an instance of {@link AcknowledgeOperation }
     * 
     */
    public AcknowledgeOperation createAcknowledgeOperation() {
        return new AcknowledgeOperation();
    }

}
