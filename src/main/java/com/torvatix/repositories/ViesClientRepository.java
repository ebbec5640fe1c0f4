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

        // Sends CheckVat to the address set by vies.url, with the SOAPAction header of the VIES
        // service; the result is cast to CheckVatResponse.
        CheckVatResponse response = (CheckVatResponse) getWebServiceTemplate().marshalSendAndReceive(getDefaultUri(), request,new SoapActionCallback("http://ec.europa.eu/taxation_customs/vies/services/checkVatService"));
        log.info("Respuesta: " + response.isValid());
        
        return response;

    }

}
