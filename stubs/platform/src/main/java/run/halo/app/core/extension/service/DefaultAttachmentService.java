package run.halo.app.core.extension.service;

import java.nio.file.Files;
import java.nio.file.Path;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.attachment.Attachment;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Platform stand-in: every storage policy is a local folder,
 * {halo.work-dir}/attachments/{policy}; an upload is written there and recorded as an
 * Attachment owned by the signed-in user.
 */
@Component
public class DefaultAttachmentService implements AttachmentService {

    private final ReactiveExtensionClient client;

    private final Path root;

    public DefaultAttachmentService(ReactiveExtensionClient client,
        @Value("${halo.work-dir}") Path workDir) {
        this.client = client;
        this.root = workDir.resolve("attachments");
    }

    @Override
    public Mono<Attachment> upload(String policyName, String groupName, String filename,
        Flux<DataBuffer> content, MediaType mediaType) {
        if (!StringUtils.hasText(policyName) || !StringUtils.hasText(filename)) {
            return Mono.error(new IllegalArgumentException(
                "A storage policy and a file name must be given"));
        }
        Path file = root.resolve(Path.of(policyName).getFileName())
            .resolve(Path.of(filename).getFileName());
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(context -> context.getAuthentication())
            .switchIfEmpty(Mono.error(() -> new AccessDeniedException("Not signed in")))
            .flatMap(authentication -> Mono.fromCallable(
                    () -> Files.createDirectories(file.getParent()))
                .then(DataBufferUtils.write(content, file))
                .then(Mono.fromCallable(() -> {
                    var attachment = new Attachment();
                    attachment.setMetadata(new Metadata());
                    attachment.getMetadata().setGenerateName("attachment-");
                    var spec = attachment.getSpec();
                    spec.setDisplayName(file.getFileName().toString());
                    spec.setPolicyName(policyName);
                    spec.setGroupName(groupName);
                    spec.setMediaType(mediaType == null ? null : mediaType.toString());
                    spec.setSize(Files.size(file));
                    spec.setOwnerName(authentication.getName());
                    return attachment;
                }))
                .flatMap(client::create));
    }
}
