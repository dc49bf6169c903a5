/*
 * Routes a search document to the processor for its content type and returns that processor's
 * matching sync rules. Recycled or unexposed documents complete empty without consulting any
 * processor. So do documents whose type string matches none of the three known types.
 */
package run.halo.maxkb.processor;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.search.HaloDocument;
import run.halo.maxkb.extension.SyncRule;

@Component
@AllArgsConstructor
public class HaloDocProcessorFactory implements HaloDocProcessor {

    private final PostDocProcessor postDocProcessor;

    private final PageDocProcessor pageDocProcessor;

    private final MomentDocProcessor momentDocProcessor;

    @Override
    public Mono<List<SyncRule>> getSyncRules(HaloDocument haloDocument) {
        boolean isPrivate = haloDocument.isRecycled() || !haloDocument.isExposed();
        if (isPrivate) {
            return Mono.empty();
        }
        // The match is exact and case-sensitive on the type string; an unknown or null type gives
        // null here.
        var type = HaloDocumentType.getByType(haloDocument.getType());
        if (type == null) {
            return Mono.empty();
        }
        return switch (type) {
            case POST -> postDocProcessor.getSyncRules(haloDocument);
            case PAGE -> pageDocProcessor.getSyncRules(haloDocument);
            case MOMENT -> momentDocProcessor.getSyncRules(haloDocument);
        };
    }

    @Getter
    enum HaloDocumentType {

        POST("post.content.halo.run"),

        PAGE("singlepage.content.halo.run"),

        MOMENT("moment.moment.halo.run");

        private final String type;

        HaloDocumentType(String type) {
            this.type = type;
        }

        /**
         * This is a linear scan over the constants that returns null and does not throw when
         * nothing matches. Example: "post.content.halo.run" maps to POST, and
         * "Post.content.halo.run" maps to null.
         */
        public static HaloDocumentType getByType(String type) {
            for (HaloDocumentType value : HaloDocumentType.values()) {
                if (value.getType().equals(type)) {
                    return value;
                }
            }
            return null;
        }

    }

}
