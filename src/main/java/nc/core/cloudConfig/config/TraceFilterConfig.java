/*
 * Unless spring.sleuth.enabled is set to false, registers a TracingFilter built with the injected
 * tracer. The filter is mapped to the URL patterns listed in spring.sleuth.urlPatterns.
 */
package nc.core.cloudConfig.config;

import brave.Tracer;

import java.util.List;

import nc.core.systemutil.utils.CsvUtils;
import nc.core.util.filters.TracingFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = {"spring.sleuth.enabled"}, matchIfMissing = true)
public class TraceFilterConfig {

    @Autowired
    private Tracer tracer;

    @Bean
    public FilterRegistrationBean tracingRegistrationBean(@Value("${spring.sleuth.urlPatterns:}") String urlPatterns) {
        FilterRegistrationBean registration = new FilterRegistrationBean();

        // The patterns are comma-separated and the property defaults to empty. If the parsed list
        // is empty, Spring Boot maps the filter to every path.
        List<String> urlPatternList = CsvUtils.parseCsv(urlPatterns, ",");

        registration.setUrlPatterns(urlPatternList);

        registration.setFilter(new TracingFilter(tracer));
        registration.setName("traceIdResponseFilter");
        // Lowest precedence, so it runs after the other ordered filters in the chain.
        registration.setOrder(Integer.MAX_VALUE);
        return registration;
    }
}
