package run.halo.app.theme.dialect;

import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: adds to the head of every rendered page; what it adds to the model is put
 * at the end of the head element.
 */
public interface TemplateHeadProcessor {

    Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler);
}
