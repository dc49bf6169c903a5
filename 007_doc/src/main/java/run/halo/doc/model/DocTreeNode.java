package run.halo.doc.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import run.halo.app.extension.Metadata;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.utils.NaryTreeWalker;

/**
 * A doc tree node in a tree of nodes, named by its metadata and placed by its spec.parent.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DocTreeNode extends NaryTreeWalker.TreeNode<DocTreeNode> {

    private Metadata metadata;

    private DocTree.Spec spec;

    private DocTree.Status status;

    @Override
    public String getName() {
        return metadata == null ? null : metadata.getName();
    }

    @Override
    public String getParent() {
        return spec == null ? null : spec.getParent();
    }
}
