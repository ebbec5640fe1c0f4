package com.torvatix.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the VIES checkVat operation; only its valid flag is read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "checkVatResponse")
public class CheckVatResponse {

	protected boolean valid;

	public boolean isValid() {
		return valid;
	}

}
