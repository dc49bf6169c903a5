package run.halo.app.theme.finders;

import lombok.RequiredArgsConstructor;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.thymeleaf.spring6.view.reactive.ThymeleafReactiveViewResolver;

/**
 * Platform stand-in: puts the @Finder beans of the server and of each started plugin into the
 * variables of every rendered template.
 */
@Component
@RequiredArgsConstructor
public class FinderRegistry {

    private final ThymeleafReactiveViewResolver viewResolver;

    public void register(ApplicationContext context) {
        context.getBeansWithAnnotation(Finder.class).forEach((name, bean) ->
            viewResolver.addStaticVariable(
                context.findAnnotationOnBean(name, Finder.class).value(), bean));
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady(ApplicationReadyEvent event) {
        register(event.getApplicationContext());
    }
}
