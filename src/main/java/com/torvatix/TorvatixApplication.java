package com.torvatix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the service: the REST controller, the embedded Camunda engine with its processes and
 * the catalog repositories.
 */
@SpringBootApplication
public class TorvatixApplication {

	public static void main(String[] args) {
		SpringApplication.run(TorvatixApplication.class, args);
	}

}
