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
 *         &lt;element name="acknowledgeOperationReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "acknowledgeOperationReturn"
})
@XmlRootElement(name = "acknowledgeOperationResponse")
public class AcknowledgeOperationResponse {

    // Holds the service's boolean result. FIELD access and propOrder both bind by this field name,
    // so renaming it changes the element. Being primitive, a missing element reads as false, the
    // same as a real false.
    protected boolean acknowledgeOperationReturn;

    /**
     * Gets the value of the acknowledgeOperationReturn property.
     * 
     */
    public boolean isAcknowledgeOperationReturn() {
        return acknowledgeOperationReturn;
    }

    /**
     * Sets the value of the acknowledgeOperationReturn property.
     * 
     */
    public void setAcknowledgeOperationReturn(boolean value) {
        this.acknowledgeOperationReturn = value;
    }

}
