/*
 * Samples every trace, so spans are recorded for each request rather than a fraction of them.
 */
package nc.core.cloudConfig.config;

import brave.sampler.Sampler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SleuthConfig {
    @Bean
    public Sampler defaultSampler() {
        return Sampler.ALWAYS_SAMPLE;
    }
}
