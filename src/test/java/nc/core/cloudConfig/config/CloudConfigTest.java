/*
 * Checks the cloud configuration in two ways: a web context on a random port, with Consul disabled
 * and tracing limited to /traced, is queried over HTTP; separate contexts from
 * ApplicationContextRunner show which registry and registration Consul discovery builds.
 * Re-registration runs directly against a mocked ConsulClient.
 */
package nc.core.cloudConfig.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import brave.Tracer;

import com.ecwid.consul.v1.*;

import java.util.*;

import nc.core.systemutil.utils.CsvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.*;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.consul.discovery.*;
import org.springframework.cloud.consul.serviceregistry.*;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.*;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = {CloudConfigTest.Service.class, SleuthConfig.class, TraceFilterConfig.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.cloud.consul.enabled=false", "spring.sleuth.urlPatterns=/traced"})
public class CloudConfigTest {

    @EnableAutoConfiguration
    @RestController
    static class Service {
        @GetMapping({"/traced", "/other"})
        public void answer() {
        }
    }

    // Each run builds a fresh non-web context; the name orders and port 8080 make up the instance
    // id expected in dockerRegistrationCarriesInterfaceAddress.
    private final ApplicationContextRunner consulService = new ApplicationContextRunner()
            .withUserConfiguration(Service.class, DiscoveryClientConfiguration.class, DockerConfig.class)
            .withPropertyValues("spring.application.name=orders", "server.port=8080", "spring.cloud.consul.discovery.prefer-ip-address=true");

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private Tracer tracer;

    @Test
    public void traceIdOnListedUrlsOnly() {
        // A 64-bit trace id printed as 16 lowercase hex digits.
        assertThat(rest.getForEntity("/traced", String.class).getHeaders().getFirst("X-B3-TraceId")).matches("[0-9a-f]{16}");
        assertThat(rest.getForEntity("/other", String.class).getHeaders()).doesNotContainKey("X-B3-TraceId");
        // With tracing disabled, TraceFilterConfig must register no filter bean at all.
        new WebApplicationContextRunner().withUserConfiguration(TraceFilterConfig.class).withPropertyValues("spring.sleuth.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(FilterRegistrationBean.class));
    }

    @Test
    public void everyTraceSampled() {
        assertThat(tracer.nextSpan().context().sampled()).isTrue();
    }

    @Test
    public void csvItemsTrimmedAndBlanksDropped() {
        assertThat(CsvUtils.parseCsv(" /a/*, ,/b,", ",")).isEqualTo(Arrays.asList("/a/*", "/b"));
    }

    @Test
    public void registryPutsRegistrationBackOutsideTestProfile() {
        consulService.run(context -> {
            assertThat(context.getBean("registry")).isInstanceOf(ShutdownOnUnsuccessfulRegistrationConsulLifecycle.class);
            assertThat(context.getBean(ScheduledTaskHolder.class).getScheduledTasks()).hasSize(1);
        });
        // Under the test profile the registry is the plain ConsulServiceRegistry, not its
        // subclass.
        consulService.withPropertyValues("spring.profiles.active=test")
                .run(context -> assertThat(context.getBean(ConsulServiceRegistry.class)).isExactlyInstanceOf(ConsulServiceRegistry.class));
    }

    @Test
    public void registersAgainOnlyWhenAgentLacksInstance() {
        ConsulClient client = mock(ConsulClient.class);
        ConsulRegistration registration = mock(ConsulRegistration.class);
        when(registration.getInstanceId()).thenReturn("orders-1");
        ShutdownOnUnsuccessfulRegistrationConsulLifecycle registry =
                new ShutdownOnUnsuccessfulRegistrationConsulLifecycle(client, mock(ConsulDiscoveryProperties.class), null, new HeartbeatProperties());
        // Nothing has been registered yet, so the check has no instance to look up and calls
        // nothing.
        registry.registerInConsulIfAbsent();
        verify(client, never()).agentServiceRegister(any(), any());

        registry.register(registration);
        when(client.getAgentServices()).thenReturn(new Response<>(Collections.singletonMap("orders-1", null), 1L, true, 1L));
        registry.registerInConsulIfAbsent();
        // One call so far, made by register itself; the check added none because the agent lists
        // orders-1.
        verify(client).agentServiceRegister(any(), any());

        when(client.getAgentServices()).thenReturn(new Response<>(Collections.emptyMap(), 1L, true, 1L));
        registry.registerInConsulIfAbsent();
        // The agent's list no longer has orders-1, so the check registers it again.
        verify(client, times(2)).agentServiceRegister(any(), any());

        registry.deregister(registration);
        registry.registerInConsulIfAbsent();
        // After deregister the check no longer registers it, so the count stays at two although
        // the agent still lacks orders-1.
        verify(client, times(2)).agentServiceRegister(any(), any());
    }

    @Test
    public void dockerRegistrationCarriesInterfaceAddress() {
        consulService.withPropertyValues("docker.network.interface=lo").run(context -> assertThat(context.getBean(ConsulAutoRegistration.class))
                .extracting("host", "instanceId").containsExactly("127.0.0.1", "orders-127-0-0-1-8080"));
        // An unknown interface yields no address: the host falls back to the configured ip-address
        // while the id carries null.
        consulService.withPropertyValues("docker.network.interface=missing0", "spring.cloud.consul.discovery.ip-address=10.1.2.3").run(context ->
                assertThat(context.getBean(ConsulAutoRegistration.class)).extracting("host", "instanceId").containsExactly("10.1.2.3", "orders-null-8080"));
    }
}
