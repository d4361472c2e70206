/*
 * Supplies the shared RestTemplate bean. It is rooted at the waymarking.url property so callers
 * can use relative paths.
 */
package net.garsatec.waymarking.lucky7.config;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class WmConfig {
	@Bean
	public RestTemplate restTemplate(final RestTemplateBuilder builder, @Value("${waymarking.url}") final String waymarkingUrl) {
		// Connect and read timeouts of 3000 ms make a stalled remote call fail instead of holding
		// a web request open.
		return builder.rootUri(waymarkingUrl).setConnectTimeout(Duration.ofMillis(3000)).setReadTimeout(Duration.ofMillis(3000)).build();
	}
}
