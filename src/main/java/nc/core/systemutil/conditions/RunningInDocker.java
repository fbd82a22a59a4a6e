package nc.core.systemutil.conditions;

import java.io.File;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Holds in a Docker container, which has the file /.dockerenv.
 */
public class RunningInDocker implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return new File("/.dockerenv").exists();
    }
}
