package cz.zw.ips;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="processBatchReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "processBatchReturn"
})
@XmlRootElement(name = "processBatchResponse")
public class ProcessBatchResponse {

    // The batch outcome. As a primitive, a missing element yields false, so callers cannot tell an
    // absent result from a failed one. Renaming the field changes the bound element and breaks
    // propOrder.
    protected boolean processBatchReturn;

    /**
     * Gets the value of the processBatchReturn property.
     * 
     */
    public boolean isProcessBatchReturn() {
        return processBatchReturn;
    }

    /**
     * Sets the value of the processBatchReturn property.
     * 
     */
    public void setProcessBatchReturn(boolean value) {
        this.processBatchReturn = value;
    }

}
