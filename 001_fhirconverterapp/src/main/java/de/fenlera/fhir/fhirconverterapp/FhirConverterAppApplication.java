/*
 * Starts the Spring Boot application, whose component scan picks up the scheduling configuration
 * and the converter service.
 */
package de.fenlera.fhir.fhirconverterapp;

import java.util.Locale;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FhirConverterAppApplication {

	public static void main(final String[] args) {
		Locale.setDefault(Locale.GERMANY);
		SpringApplication.run(FhirConverterAppApplication.class, args);
	}

}
