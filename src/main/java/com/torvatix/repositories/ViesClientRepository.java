package com.torvatix.repositories;

import com.torvatix.wsdl.CheckVat;
import com.torvatix.wsdl.CheckVatResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.client.core.support.WebServiceGatewaySupport;
import org.springframework.ws.soap.client.core.SoapActionCallback;

/**
 * SOAP client for the VIES checkVat service; needs a marshaller and unmarshaller configured before
 * use.
 */
public class ViesClientRepository extends WebServiceGatewaySupport {
	
	private static final Logger log = LoggerFactory.getLogger(ViesClientRepository.class);
	

    public CheckVatResponse getValidation(String country, String vat) {

        CheckVat request = new CheckVat();
        request.setCountryCode(country);
        request.setVatNumber(vat);
        
        log.info("Requesting location for " + country);

        // Sends CheckVat with the SOAPAction header set to the same service address; the result is
        // cast to CheckVatResponse.
        CheckVatResponse response = (CheckVatResponse) getWebServiceTemplate().marshalSendAndReceive("http://ec.europa.eu/taxation_customs/vies/services/checkVatService", request,new SoapActionCallback("http://ec.europa.eu/taxation_customs/vies/services/checkVatService"));
        log.info("Respuesta: " + response.isValid());
        
        return response;

    }

}
