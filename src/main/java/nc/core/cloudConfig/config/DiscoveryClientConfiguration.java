/*
 * Replaces the default Consul service registry with a subclass that puts this instance back when
 * the agent no longer lists it. The subclass is built from the injected Consul client and the
 * discovery and heartbeat properties. Scheduling is enabled here so that the subclass's periodic
 * check runs.
 */
package nc.core.cloudConfig.config;

import com.ecwid.consul.v1.ConsulClient;

import nc.core.systemutil.annotations.NotTestProfile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableDiscoveryClient
@EnableScheduling
@NotTestProfile
public class DiscoveryClientConfiguration {

    @Autowired
    private ConsulClient consulClient;

    @Bean
    public ConsulServiceRegistry registry(ConsulDiscoveryProperties discoveryProperties, HeartbeatProperties heartbeatProperties) {
        // No TtlScheduler is passed. The other arguments come straight from Spring's Consul beans.
        return new ShutdownOnUnsuccessfulRegistrationConsulLifecycle(consulClient, discoveryProperties, null, heartbeatProperties);
    }
}
