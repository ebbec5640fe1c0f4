/*
 * JAXB request body for the VIES checkVat call: the client sets the country code and the VAT
 * number, and the marshaller writes them as elements in propOrder order under a checkVat root.
 * FIELD access lets JAXB read the fields directly, without getters.
 */
package com.torvatix.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the VIES checkVat operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "countryCode", "vatNumber" })
@XmlRootElement(name = "checkVat")
public class CheckVat {

	@XmlElement(required = true)
	protected String countryCode;
	@XmlElement(required = true)
	protected String vatNumber;

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

}
