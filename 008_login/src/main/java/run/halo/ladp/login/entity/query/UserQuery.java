package run.halo.ladp.login.entity.query;

import io.swagger.v3.oas.annotations.media.Schema;
import java.util.Comparator;
import java.util.function.Predicate;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import run.halo.app.core.extension.User;
import run.halo.app.extension.router.IListRequest;
import run.halo.ladp.login.utils.ExtensionUtil;

/**
 * The users synchronized from one LDAP source, filtered by a keyword on the name, display name
 * or email; newest first.
 */
public class UserQuery extends IListRequest.QueryListRequest {

    private final String sourceName;

    public UserQuery(ServerRequest serverRequest, String sourceName) {
        super(serverRequest.queryParams());
        this.sourceName = sourceName;
    }

    @Schema
    public String getKeyword() {
        return queryParams.getFirst("keyword");
    }

    public Predicate<User> toPredicate() {
        String keyword = getKeyword();
        return user -> {
            var labels = user.getMetadata().getLabels();
            if (labels == null || !sourceName.equals(
                labels.get("plugin-ldap-login/ldap-source-metadata-name"))) {
                return false;
            }
            return !StringUtils.hasText(keyword)
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(
                    user.getMetadata().getName(), keyword)
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(
                    user.getSpec().getDisplayName(), keyword)
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(
                    user.getSpec().getEmail(), keyword);
        };
    }

    public Comparator<User> toComparator() {
        return ExtensionUtil.<User>cmpCreationTimestamp(false)
            .thenComparing(ExtensionUtil.cmpName(true));
    }
}
