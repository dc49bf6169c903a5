package run.halo.app.core.extension.service;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.MediaType;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.attachment.Attachment;

/**
 * Platform stand-in: stores files as attachments for the signed-in user of the Reactor context.
 */
public interface AttachmentService {

    Mono<Attachment> upload(String policyName, String groupName, String filename,
        Flux<DataBuffer> content, MediaType mediaType);
}
