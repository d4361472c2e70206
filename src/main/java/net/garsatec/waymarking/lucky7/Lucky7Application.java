/*
 * Boots the Spring application; component scanning picks up the configuration and controller beans
 * in sub-packages.
 */
package net.garsatec.waymarking.lucky7;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Lucky7Application {

	public static void main(final String[] args) {
		SpringApplication.run(Lucky7Application.class, args);
	}

}
