package run.halo.app.theme.dialect;

import java.util.Set;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;

/**
 * Platform stand-in: the Thymeleaf dialect that runs every TemplateHeadProcessor of the server
 * and the started plugins on the head element of a rendered page.
 */
@Component
public class HeadDialect extends AbstractProcessorDialect {

    private static final String DONE = "haloHeadProcessed";

    private final ObjectProvider<ExtensionGetter> extensionGetter;

    public HeadDialect(ObjectProvider<ExtensionGetter> extensionGetter) {
        super("halo-head", "halo", 1000);
        this.extensionGetter = extensionGetter;
    }

    @Override
    public Set<IProcessor> getProcessors(String dialectPrefix) {
        return Set.of(new AbstractElementModelProcessor(TemplateMode.HTML, dialectPrefix, "head",
            false, null, false, 1000) {
            @Override
            protected void doProcess(ITemplateContext context, IModel model,
                IElementModelStructureHandler structureHandler) {
                // The changed head is processed again: run the head processors once.
                if (context.containsVariable(DONE)) {
                    return;
                }
                structureHandler.setLocalVariable(DONE, true);
                IModel head = context.getModelFactory().createModel();
                extensionGetter.getObject().getExtensions(TemplateHeadProcessor.class)
                    .concatMap(p -> p.process(context, head, structureHandler))
                    .then()
                    .toFuture()
                    .join();
                model.insertModel(model.size() - 1, head);
            }
        });
    }
}
