package run.halo.app.core.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Metadata;

/**
 * Platform stand-in: gives a role to its subjects.
 */
@GVK(group = "", version = "v1alpha1", kind = "RoleBinding", plural = "rolebindings",
    singular = "rolebinding")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RoleBinding extends AbstractExtension {

    private RoleRef roleRef;

    private List<Subject> subjects;

    public static RoleBinding create(String username, String roleName) {
        RoleBinding binding = new RoleBinding();
        Metadata metadata = new Metadata();
        metadata.setName(String.join("-", username, roleName, "binding"));
        binding.setMetadata(metadata);
        RoleRef roleRef = new RoleRef();
        roleRef.setKind("Role");
        roleRef.setName(roleName);
        binding.setRoleRef(roleRef);
        Subject subject = new Subject();
        subject.setKind("User");
        subject.setName(username);
        binding.setSubjects(new ArrayList<>(List.of(subject)));
        return binding;
    }

    public static Predicate<RoleBinding> containsUser(String username) {
        return binding -> binding.getSubjects() != null
            && binding.getSubjects().stream().anyMatch(Subject.isUser(username));
    }

    /**
     * The role bound.
     */
    @Data
    public static class RoleRef {
        private String kind;
        private String name;
    }

    /**
     * Who gets the role.
     */
    @Data
    public static class Subject {
        private String kind;
        private String name;

        public static Predicate<Subject> isUser(String username) {
            return subject -> "User".equals(subject.getKind())
                && username.equals(subject.getName());
        }
    }
}
