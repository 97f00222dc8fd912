/**
 * Makes this package's elements namespace-qualified in the service namespace.
 */
@XmlSchema(namespace = "http://osib.ics.muni.cz", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.zw.ips;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
