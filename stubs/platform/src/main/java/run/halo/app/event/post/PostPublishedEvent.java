package run.halo.app.event.post;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

/**
 * Platform stand-in: told when a post is published; carries the post's name.
 */
@Getter
public class PostPublishedEvent extends ApplicationEvent {

    private final String name;

    public PostPublishedEvent(Object source, String name) {
        super(source);
        this.name = name;
    }
}
