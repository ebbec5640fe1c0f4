/*
 * Builds the SOAP plumbing for VAT checks: one JAXB marshaller over the request and response
 * classes, which the second bean gives to the client as both marshaller and unmarshaller, so both
 * directions use the same classes.
 */
package com.torvatix;

import com.torvatix.repositories.ViesClientRepository;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * Creates the VIES client with the JAXB classes of com.torvatix.wsdl. vies.url says where its
 * requests go.
 */
@Configuration
public class ViesClientConfiguration {

	@Bean
	public Jaxb2Marshaller marshaller() {
		Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
		// Scanning the package picks up its JAXB-annotated classes, such as CheckVat and
		// CheckVatResponse, so no class list needs keeping here.
		marshaller.setPackagesToScan("com.torvatix.wsdl");
		return marshaller;
	}

	@Bean
	public ViesClientRepository viesClientRepository(Jaxb2Marshaller marshaller, @Value("${vies.url}") String viesUrl) {
		ViesClientRepository client = new ViesClientRepository();
		client.setDefaultUri(viesUrl);
		client.setMarshaller(marshaller);
		client.setUnmarshaller(marshaller);
		return client;
	}

}
