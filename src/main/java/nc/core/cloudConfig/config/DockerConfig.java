/*
 * When the app runs in Docker, it advertises the container's own IPv4 address to Consul. It also
 * builds the instance id from name, address and port, so copies of one service on the same port
 * still get distinct ids. It does this by editing the shared discovery properties before Consul's
 * auto-registration is built from them.
 */
package nc.core.cloudConfig.config;

import java.util.List;

import nc.core.systemutil.conditions.RunningInDocker;
import nc.core.systemutil.utils.NetworkUtils;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulRegistrationCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(RunningInDocker.class)
public class DockerConfig {

    /**
     * Network interface whose address is advertised, eth0 unless configured.
     */
    @Value("${docker.network.interface:eth0}")
    private String dockerNetworkInterface;

    @Value("${spring.application.name}")
    private String applicationName;

    @Value("${server.port}")
    private Integer serverPort;

    public void setIpAddress(ConsulDiscoveryProperties consulDiscoveryProperties) throws Exception {
        String ip4ForInterface = NetworkUtils.getIp4ForInterface(dockerNetworkInterface);
        // If the interface has no IPv4 address, the configured or default IP stays as it was.
        if (ip4ForInterface != null) {
            consulDiscoveryProperties.setIpAddress(ip4ForInterface);
        }

        // add the ip to make the instance id unique
        String instanceId = String.format("%s-%s-%d", applicationName, ip4ForInterface, serverPort);
        consulDiscoveryProperties.setInstanceId(instanceId);
    }

    @Bean
    public ConsulAutoRegistration consulRegistration(AutoServiceRegistrationProperties autoServiceRegistrationProperties, ConsulDiscoveryProperties properties,
                                                     ApplicationContext applicationContext, ObjectProvider<List<ConsulRegistrationCustomizer>> registrationCustomizers,
                                                     HeartbeatProperties heartbeatProperties) throws Exception {

        // Must run before the registration is built, since the registration reads the IP and
        // instance id from these properties.
        setIpAddress(properties);

        return ConsulAutoRegistration.registration(autoServiceRegistrationProperties, properties, applicationContext, registrationCustomizers.getIfAvailable(), heartbeatProperties);
    }
}
