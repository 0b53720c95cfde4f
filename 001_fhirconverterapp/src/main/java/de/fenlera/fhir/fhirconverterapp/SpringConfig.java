/*
 * Turns on Spring's handling of @Scheduled methods, which drives the periodic input-directory
 * scan.
 */
package de.fenlera.fhir.fhirconverterapp;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class SpringConfig {

}
