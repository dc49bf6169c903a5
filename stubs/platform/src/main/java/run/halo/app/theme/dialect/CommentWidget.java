package run.halo.app.theme.dialect;

/**
 * Platform stand-in: the comment widget of rendered pages.
 */
public interface CommentWidget {

    /**
     * The model key telling whether a page shows its comments.
     */
    String ENABLE_COMMENT_ATTRIBUTE = "enableComment";
}
