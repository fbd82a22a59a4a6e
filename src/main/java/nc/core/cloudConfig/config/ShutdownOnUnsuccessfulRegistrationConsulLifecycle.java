/*
 * Extends Consul's service registry to remember the last registration and, on a fixed schedule,
 * register it again if the local agent no longer lists it. register and deregister keep the
 * remembered registration in step, and the scheduled job reads it from the scheduler's thread.
 */
package nc.core.cloudConfig.config;

import com.ecwid.consul.v1.ConsulClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.discovery.TtlScheduler;
import org.springframework.cloud.consul.serviceregistry.ConsulRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;
import org.springframework.scheduling.annotation.Scheduled;

public class ShutdownOnUnsuccessfulRegistrationConsulLifecycle extends ConsulServiceRegistry {
    private static final Logger logger = LoggerFactory.getLogger(ShutdownOnUnsuccessfulRegistrationConsulLifecycle.class);

    /**
     * Registration to restore, set by register and cleared by deregister.
     */
    private ConsulRegistration reg;

    /**
     * Kept to ask the agent directly which services it holds.
     */
    private ConsulClient client;

    public ShutdownOnUnsuccessfulRegistrationConsulLifecycle(ConsulClient client, ConsulDiscoveryProperties properties, TtlScheduler ttlScheduler, HeartbeatProperties heartbeatProperties) {
        super(client, properties, ttlScheduler, heartbeatProperties);
        this.client = client;
    }

    @Override
    public void register(ConsulRegistration reg) {
        this.reg = reg;
        super.register(reg);
    }

    @Override
    public void deregister(ConsulRegistration reg) {
        this.reg = null;
        super.deregister(reg);
    }

    /**
     * Runs 30 seconds after startup, then 120000 ms after each run ends, unless
     * job.consulregistration.delay sets another gap.
     */
    @Scheduled(fixedDelayString = "${job.consulregistration.delay:120000}", initialDelay = 30000l)
    public void registerInConsulIfAbsent() {
        // Null before register and after deregister, so there is nothing to restore then.
        if(reg != null) {
            String instanceId = reg.getInstanceId();
            // The agent's services map is keyed by service id, so the instance id is looked up
            // there.
            if (!client.getAgentServices().getValue().containsKey(instanceId)) {
                register(reg);
            }
        }
    }


}
