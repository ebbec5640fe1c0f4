/**
 * Gives every JAXB class in this package the checkVat types namespace, and qualified element form
 * puts child elements in that namespace too.
 */
@XmlSchema(namespace = "urn:ec.europa.eu:taxud:vies:services:checkVat:types", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torvatix.wsdl;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
