/*
 * Starts a Spring Boot web application and answers GET /hello with a fixed greeting, logging one
 * info line per call.
 */
package example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Scanning only nc picks up that library's beans; this class is still registered because
 * SpringApplication.run is given it directly.
 */
@SpringBootApplication(scanBasePackages = "nc")
@RestController
public class ExampleApplication {
    private static final Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello() {
        logger.info("Saying hello");
        return "Hello from example\n";
    }
}
