package run.halo.app.infra;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Platform stand-in: runs the @Scheduled methods of the server.
 */
@Configuration
@EnableScheduling
public class SchedulingConfiguration {
}
