package run.halo.doc.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.doc.extensions.DocTree;

/**
 * A doc tree node was reconciled or deleted.
 */
@Getter
public class DocTreeNodeChangedEvent extends ApplicationEvent {

    private final DocTree docTree;

    private final boolean deleted;

    private DocTreeNodeChangedEvent(Object source, DocTree docTree, boolean deleted) {
        super(source);
        this.docTree = docTree;
        this.deleted = deleted;
    }

    public static DocTreeNodeChangedEvent ofUpdate(Object source, DocTree docTree) {
        return new DocTreeNodeChangedEvent(source, docTree, false);
    }

    public static DocTreeNodeChangedEvent ofDelete(Object source, DocTree docTree) {
        return new DocTreeNodeChangedEvent(source, docTree, true);
    }
}
