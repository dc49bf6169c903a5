/*
 * Hides parts of a post's rendered HTML unless the current reader has met the gate named by the
 * post's "restrict_type" annotation. handle picks one request method per gate type. Each method
 * reads the "basic" PostRestrictConfig, checks that the gate is enabled, and then looks for proof
 * that the reader qualifies: a comment or reply, an answer tied to a cookie session, a completed
 * scan record, a login, or a paid order. Where none is found, excutePost rewrites the context's
 * content in place. A disabled gate returns the content untouched. Proof records are read and
 * written through the ReactiveExtensionClient, so a later request can take a shorter lookup.
 */
package run.halo.post.resrict.read.starter.handle;

import java.security.Principal;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.http.HttpCookie;
import org.springframework.http.ResponseCookie;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Reply;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.ReactivePostContentHandler;
import run.halo.post.resrict.read.starter.constant.CommentType;
import run.halo.post.resrict.read.starter.constant.RestrictType;
import run.halo.post.resrict.read.starter.constant.ScanStatus;
import run.halo.post.resrict.read.starter.entity.setting.PostRestrictConfig;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;
import run.halo.post.resrict.read.starter.extension.CommentRecord;
import run.halo.post.resrict.read.starter.extension.LoginRecord;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;
import run.halo.post.resrict.read.starter.utils.HtmlUtils;

@Slf4j
@Component
@RequiredArgsConstructor
public class PostRestrictReadContentHandler implements ReactivePostContentHandler {

    /**
     * Reads and writes this plugin's record extensions, such as CommentRecord and AnswerRecord,
     * and lists the platform's Comment and Reply extensions.
     */
    private final ReactiveExtensionClient client;
    /**
     * Supplies the "basic" settings group, mapped onto PostRestrictConfig; every gate except login
     * is skipped entirely when its allow flag there is false.
     */
    private final ReactiveSettingFetcher settingFetcher;


    /**
     * Returns the same context object in every branch; restriction only changes its content. A
     * non-blank annotation other than "none" must exactly match a RestrictType constant name,
     * because valueOf is case-sensitive.
     */
    @Override
    public Mono<PostContentContext> handle(PostContentContext postContentContext) {
        Post post = postContentContext.getPost();
        // The null-safe map lets a post with no annotations at all fall through to the
        // unrestricted return.
        Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(post);
        String restrictType = annotations.get("restrict_type");
        if (StringUtils.hasText(restrictType) && !RestrictType.none.name().equals(restrictType)) {
            RestrictType type = RestrictType.valueOf(restrictType);
            switch (type) {
                case mp -> {
                    return qrScanRequest(postContentContext,restrictType);
                }
                case answer -> {
                    return answerRequest(postContentContext,restrictType);
                }
                case login -> {
                    return userLoginRequest(postContentContext,restrictType);
                }
                case comment -> {
                    return commentRequest(postContentContext,restrictType);
                }case pay -> {
                    return payRequest(postContentContext,restrictType);
                }
            }
        }
        // Reached when the post has no restriction, or when the enum constant has no case above.
        return Mono.just(postContentContext);
    }

    /**
     * Unlocks for a signed-in user who has a CommentRecord for this post; otherwise it scans the
     * real comments and replies. Anonymous readers and requests without a security context are
     * restricted, and a disabled comment gate leaves content unchanged.
     */
    private Mono<PostContentContext> commentRequest(PostContentContext postContentContext,String restrictType) {
        return settingFetcher.fetch("basic", PostRestrictConfig.class)
            .filter(PostRestrictConfig::isAllowComment)
            .flatMap(config -> {
                return ReactiveSecurityContextHolder.getContext()
                    .flatMap(securityContext -> {
                        Authentication authentication = securityContext.getAuthentication();
                        // An anonymous user cannot own a comment, so the lookup is skipped and the
                        // content is hidden at once.
                        if(authentication==null || authentication instanceof AnonymousAuthenticationToken) {
                            excutePost(postContentContext,restrictType,config);
                            return Mono.just(postContentContext);
                        }
                        String userName = authentication.getName();
                        String postName = postContentContext.getPost().getMetadata().getName();
                        // Fast path. Records carrying postId are matched on it, while records
                        // without one match on objId plus kind "Post". The user must also match.
                        // This predicate is the same as the one in addCommentRecord, so both find
                        // the same record.
                        return client.list(CommentRecord.class,record->{
                                if(StringUtils.hasText(record.getSpec().getPostId())){
                                    if(!record.getSpec().getPostId().equals(postName)){
                                        return false;
                                    }
                                }else {
                                    if(!postName.equals(record.getSpec().getObjId()) || !"Post".equals(record.getSpec().getKind())){
                                        return false;
                                    }
                                }
                                if(!userName.equals(record.getSpec().getUserId())){
                                    return false;
                                }
                                return true;
                            }, null).hasElements()
                            .filter(Boolean::booleanValue)
                            .map(b -> postContentContext)
                            .switchIfEmpty(Mono.defer(() -> returnCommentPostContentContext(postContentContext,config,userName,restrictType)));
                    }).switchIfEmpty(Mono.defer(() -> {
                        excutePost(postContentContext,restrictType,config);
                        return Mono.just(postContentContext);
                    }));
            }).switchIfEmpty(Mono.just(postContentContext));
    }

    /**
     * Lists this post's comments oldest first. The user's earliest own comment, or failing that
     * their earliest reply to one of those comments, is saved as a CommentRecord and unlocks the
     * content. With neither, or with no comments at all, the content is restricted.
     */
    private Mono<PostContentContext> returnCommentPostContentContext(PostContentContext postContentContext,PostRestrictConfig config,String userName,String restrictType) {
        String postName = postContentContext.getPost().getMetadata().getName();
        return this.client.list(Comment.class, comment -> {
            Ref ref = comment.getSpec().getSubjectRef();
            return ref.getKind().equals("Post") && ref.getName().equals(postName);
        }, Comparator.comparing(o -> o.getMetadata().getCreationTimestamp())).collectList().flatMap(comments -> {
            if(!comments.isEmpty()){
                List<Comment> commentList = comments.stream().filter(comment -> comment.getSpec().getOwner().getName().equals(userName)).collect(Collectors.toList());
                if(!commentList.isEmpty()){
                    //评论过
                    Instant createInstant = commentList.get(0).getMetadata().getCreationTimestamp();
                    String commentMetadata = commentList.get(0).getMetadata().getName();
                    // Saving the record lets the next request for this user and post succeed on
                    // the fast path in commentRequest.
                    return addCommentRecord(userName,postName,createInstant, CommentType.comment,commentMetadata).thenReturn(postContentContext);
                }else {
                    //查找回复
                    List<String> commentNames = comments.stream().map(comment -> comment.getMetadata().getName()).collect(Collectors.toList());
                    // Replies are only searched among this post's comment names, which is why a
                    // post with no comments can be restricted directly at the else branch.
                    return this.client.list(Reply.class, reply -> commentNames.contains(reply.getSpec().getCommentName()) && reply.getSpec().getOwner().getName().equals(userName)
                        , Comparator.comparing(o -> o.getMetadata().getCreationTimestamp())).collectList().flatMap(replys -> {
                        if(replys.isEmpty()){//评论过或者回复过都未发现记录
                            excutePost(postContentContext,restrictType,config);
                            // This emitted list is discarded by thenReturn; the restriction
                            // already happened by mutating the context.
                            return Mono.just(replys);
                        }else {
                            //回复过
                            Instant createInstant = replys.get(0).getMetadata().getCreationTimestamp();
                            String commentMetadata =replys.get(0).getMetadata().getName();
                            return addCommentRecord(userName,postName,createInstant,CommentType.reply,commentMetadata).thenReturn(replys);
                        }
                    }).thenReturn(postContentContext);
                }
            }else {
                // A post without comments leaves nothing the user could have replied to.
                excutePost(postContentContext,restrictType,config);
                return Mono.just(postContentContext);
            }
        });
    }


    /**
     * @param postId 文章id
     * @param commentType 类型
     */
    private Mono<CommentRecord> addCommentRecord(String userId,String postId,Instant createInstant,CommentType commentType,String commentMetadata){
        return client.list(CommentRecord.class,record->{
            if(StringUtils.hasText(record.getSpec().getPostId())){
                if(!record.getSpec().getPostId().equals(postId)){
                    return false;
                }
            }else {
                if(!postId.equals(record.getSpec().getObjId()) || !"Post".equals(record.getSpec().getKind())){
                    return false;
                }
            }
            if(!userId.equals(record.getSpec().getUserId())){
                return false;
            }
            return true;
        }, null).takeLast(1).singleOrEmpty().flatMap(commentRecord -> {
            CommentRecord.RecordSpec spec = commentRecord.getSpec();
            // After this, later lookups take the postId branch of the filter instead of objId and
            // kind.
            spec.setPostId(postId);
            spec.setUserId(userId);
            spec.setCreateInstant(createInstant);
            spec.setCommentType(commentType);
            spec.setCommentMetadata(commentMetadata);
            commentRecord.setSpec(spec);
            return client.update(commentRecord);
        }).switchIfEmpty(Mono.defer(()->{
            // 首次创建评论记录
            CommentRecord record = new CommentRecord();
            record.setApiVersion("v1alpha1");
            record.setKind("CommentRecord");
            Metadata metadata = new Metadata();
            // generateName leaves the final unique name to the extension store, so repeated
            // creates cannot collide on a fixed name.
            metadata.setGenerateName("comment-record-");
            metadata.setVersion(1L);
            metadata.setCreationTimestamp(Instant.now());
            record.setMetadata(metadata);
            // 初始化spec
            CommentRecord.RecordSpec spec = new CommentRecord.RecordSpec();
            // New records store the post in objId and kind, not postId; the lookup filter accepts
            // both forms.
            spec.setObjId(postId);
            spec.setKind("Post");
            spec.setUserId(userId);
            spec.setCreateInstant(createInstant);
            spec.setCommentType(commentType);
            spec.setCommentMetadata(commentMetadata);
            record.setSpec(spec);
            return client.create(record);
        }));
    }

    /**
     * Identifies the browser by the ANSWER_SESSION_KEY cookie and unlocks when an AnswerRecord
     * exists for this post and session key. On success the cookie is reissued with the configured
     * lifetime. A missing record or missing exchange context restricts the content, and a disabled
     * answer gate leaves it unchanged.
     */
    private Mono<PostContentContext> answerRequest(PostContentContext postContentContext,String restrictType) {
        return settingFetcher.fetch("basic",PostRestrictConfig.class)
            .filter(PostRestrictConfig::isAllowAnswer)
            .flatMap(config -> {
                return ReactiveSecurityContextHolder.getContext()
                    .flatMap(securityContext -> Mono.deferContextual(Mono::just).filter(contextView -> contextView != null)
                    .map(contextView -> contextView.get(ServerWebExchange.class)))
                    .flatMap(exchange -> {
                        MultiValueMap<String, HttpCookie> cookies = exchange.getRequest().getCookies();
                        // A fresh UUID is drawn on every request but only used when the browser
                        // sent no cookie.
                        String sessionKey = UUID.randomUUID().toString();
                        if(cookies.containsKey("ANSWER_SESSION_KEY")){
                            sessionKey = cookies.getFirst("ANSWER_SESSION_KEY").getValue();
                        }else{
                            // First visit: the new key is issued as a session cookie (no max age)
                            // so the same key comes back on later requests.
                            exchange.getResponse().addCookie(ResponseCookie.from("ANSWER_SESSION_KEY", sessionKey)
                                .path("/").httpOnly(true).build());
                        }
                        String key = sessionKey;
                        return client.list(AnswerRecord.class,record->{
                            if(StringUtils.hasText(record.getSpec().getPostId())){
                                if(!record.getSpec().getPostId().equals(postContentContext.getPost().getMetadata().getName())){
                                    return false;
                                }
                            }else{
                                if(!postContentContext.getPost().getMetadata().getName().equals(record.getSpec().getObjId()) || !"Post".equals(record.getSpec().getKind())){
                                    return false;
                                }
                            }
                            // The session key is what ties an answer to a reader, since no user
                            // identity is checked on this path.
                            if(!record.getSpec().getSessionId().equals(key)){
                                return false;
                            }
                            return true;
                        }, null).hasElements()
                            .filter(Boolean::booleanValue)
                            .map(b -> {
                                ResponseCookie.ResponseCookieBuilder builder = ResponseCookie.from("ANSWER_SESSION_KEY", key)
                                    .path("/").httpOnly(true);
                                // Example: defineDuration true with day 7 gives maxAge of seven
                                // days; otherwise the reissued cookie stays a browser-session
                                // cookie.
                                if(config.getAnswerSetting() != null && config.getAnswerSetting().isDefineDuration()) {
                                    builder.maxAge(Duration.ofDays(config.getAnswerSetting().getDay()));
                                }
                                exchange.getResponse().addCookie(builder.build());
                                return postContentContext;
                            });
                    }).switchIfEmpty(Mono.defer(() -> {
                    excutePost(postContentContext,restrictType,config);
                    return Mono.just(postContentContext);
                }));
            }).switchIfEmpty(Mono.just(postContentContext));
    }

    /**
     * Uses the SCANCODE_SESSION_KEY cookie value directly as the name of a ScanCodeRecord. The
     * content unlocks only when that record's status is completed; any other status, or a missing
     * record, restricts it.
     */
    private Mono<PostContentContext> qrScanRequest(PostContentContext postContentContext,String restrictType) {
        return settingFetcher.fetch("basic",PostRestrictConfig.class)
            .filter(PostRestrictConfig::isAllowQR)
            .flatMap(config -> {
                return ReactiveSecurityContextHolder.getContext()
                    .flatMap(securityContext -> Mono.deferContextual(Mono::just).filter(contextView -> contextView != null)
                    .map(contextView -> contextView.get(ServerWebExchange.class)))
                    .flatMap(exchange -> {
                        MultiValueMap<String, HttpCookie> cookies = exchange.getRequest().getCookies();
                        String sessionKey = UUID.randomUUID().toString();
                        if(cookies.containsKey("SCANCODE_SESSION_KEY")){
                            sessionKey = cookies.getFirst("SCANCODE_SESSION_KEY").getValue();
                        }else{
                            exchange.getResponse().addCookie(ResponseCookie.from("SCANCODE_SESSION_KEY", sessionKey)
                                .path("/").httpOnly(true).build());
                        }
                        // Fetching by name means the cookie value and the record name must be
                        // identical; a brand-new key has no record yet, so first visits are
                        // restricted.
                        return client.fetch(ScanCodeRecord.class,sessionKey).map(postScanCodeRecord -> {
                           if(!postScanCodeRecord.getSpec().getStatus().equals(ScanStatus.completed)){
                               excutePost(postContentContext,restrictType,config);
                           }else{
                               // The cookie is rewritten with the record's own name, which equals
                               // the key just used, only to apply the configured max age.
                               ResponseCookie.ResponseCookieBuilder builder = ResponseCookie.from("SCANCODE_SESSION_KEY", postScanCodeRecord.getMetadata().getName())
                                   .path("/").httpOnly(true);
                               if(config.getQrGroup()!=null && config.getQrGroup().isDefineDuration()) {
                                   builder.maxAge(Duration.ofDays(config.getQrGroup().getDay()));
                               }
                               exchange.getResponse().addCookie(builder.build());
                           }
                           return postContentContext;
                        });
                    }).switchIfEmpty(Mono.defer(() -> {
                    excutePost(postContentContext,restrictType,config);
                    return Mono.just(postContentContext);
                }));
            }).switchIfEmpty(Mono.just(postContentContext));
    }

    /**
     * Anonymous readers are restricted only when the login gate is allowed, and otherwise see the
     * content unchanged. Signed-in readers always get the full content, and a LoginRecord keyed by
     * their web session id is created if none exists yet.
     */
    private Mono<PostContentContext> userLoginRequest(PostContentContext postContentContext,String restrictType) {
        return ReactiveSecurityContextHolder.getContext()
            .flatMap(securityContext -> {
                Authentication authentication = securityContext.getAuthentication();

                if(authentication == null || authentication instanceof AnonymousAuthenticationToken){
                    return settingFetcher.fetch("basic",PostRestrictConfig.class)
                        .filter(PostRestrictConfig::isAllowLogin)
                        .flatMap(c -> {
                            excutePost(postContentContext,restrictType,c);
                            return Mono.just(postContentContext);
                        }).switchIfEmpty(Mono.just(postContentContext));
                }else {
                    // The exchange from the Reactor context provides the WebSession whose id
                    // becomes the record name.
                    return Mono.deferContextual(Mono::just)
                        .flatMap(contextView -> contextView.get(ServerWebExchange.class).getSession())
                        .flatMap(webSession -> {
                            // One record per web session: later requests in the same session find
                            // it and skip creation.
                            return client.fetch(LoginRecord.class, webSession.getId())
                                .switchIfEmpty(Mono.defer(() -> {
                                    // 首次创建登录记录
                                    LoginRecord record = new LoginRecord();
                                    record.setApiVersion("v1alpha1");
                                    // The kind written here is "PostLoginRecord", unlike the
                                    // "CommentRecord" kind used for comment records.
                                    record.setKind("PostLoginRecord");
                                    Metadata metadata = new Metadata();
                                    metadata.setName(webSession.getId());
                                    metadata.setVersion(1L);
                                    metadata.setCreationTimestamp(Instant.now());
                                    record.setMetadata(metadata);
                                    // 初始化spec
                                    LoginRecord.RecordSpec spec = new LoginRecord.RecordSpec();
                                    spec.setUserId(authentication.getName());
                                    spec.setObjId(postContentContext.getPost().getMetadata().getName());
                                    spec.setKind("Post");
                                    spec.setCreateInstant(Instant.now());
                                    record.setSpec(spec);
                                    return client.create(record);
                                }));
                    }).thenReturn(postContentContext);
                }
            });
    }

    /**
     * Mutates the context's content. Pairs of separator-start and separator-end markers become
     * hidden-block divs. Then the first "separator" element is removed and a restrict widget is
     * appended to the end of the body. Finally each hidden block's inner HTML is replaced by a
     * widget, so text inside those blocks is not sent.
     */
    private void excutePost(PostContentContext context,String restrictType,PostRestrictConfig config) {
        String content = context.getContent();
        Post post = context.getPost();
        // The label may be absent, in which case the widget attribute map holds a null value.
        String answerLabel = post.getMetadata().getAnnotations().get("answerLabel");
        // 隐藏部分其他部分内容
        Document document = Jsoup.parse(content);
        Element body = document.body();

        // 切换其他内容块
        String html = body.html();
        String startHtml = HtmlUtils.createHtmlByTag("separator-start",new HashMap<>());
        String endHtml = HtmlUtils.createHtmlByTag("separator-end",new HashMap<>());

        // replaceAll matches only where the serialized body contains exactly the markup produced
        // by createHtmlByTag, and treats that markup as a regular expression.
        html = html.replaceAll(startHtml,"<div class=\"content-hidden-block\">");
        html = html.replaceAll(endHtml,"</div>");
        body.html(html);


        Map<String,String> attrMap = new HashMap<>();
        attrMap.put("type",restrictType);
        attrMap.put("answer-label",answerLabel);
        attrMap.put("name",post.getMetadata().getName());
        attrMap.put("kind","Post");
        // Default skeleton height; example: a CssStyle with blockSpanNum 5 overrides it to "5".
        attrMap.put("skeleton-lines","8");
        PostRestrictConfig.CssStyle cssStyle = config.getCssStyle();
        if(cssStyle!=null){
            attrMap.put("skeleton-lines",String.valueOf(cssStyle.getBlockSpanNum()));
        }
        Elements elements = HtmlUtils.findEleByHtmlTag(body, "separator");


        if(elements != null && !elements.isEmpty()){
            // 处理content-restrict-widget截断
            Element ele = elements.first();
            // Guards against removing the body itself if the lookup returns it.
            if(ele != null && ele != body){
                HtmlUtils.removeEle(ele);
                body.append(HtmlUtils.createHtmlByTag("content-restrict-widget",attrMap));
            }

        }

        // Selects the divs produced by the separator-start and separator-end replacement above.
        Elements cardElements = HtmlUtils.findEleByHtmlTag(body, "div[class*=\"content-hidden-block\"]");

        if(cardElements != null && !cardElements.isEmpty()){
            for (Element cardElement : cardElements) {
                // Each block gets its own widget carrying the same attributes.
                cardElement.html(HtmlUtils.createHtmlByTag("content-restrict-widget",attrMap));
            }
        }

        // Only the body's inner HTML is stored back, so anything Jsoup placed in the head is
        // dropped.
        context.setContent(body.html());
    }

    /**
     * Unlocks for a signed-in user who owns any PayOrderRecord for this post with kind "Post" and
     * status paid. Signed-in users without one, anonymous readers and requests without a security
     * context get restricted content. A disabled pay gate leaves content unchanged.
     */
    private Mono<PostContentContext> payRequest(PostContentContext postContent, String restrictType) {
        String metadataName = postContent.getPost().getMetadata().getName();
        return settingFetcher.fetch("basic", PostRestrictConfig.class)
            .filter(c -> c.isAllowPay())
            .flatMap(c -> {
                return ReactiveSecurityContextHolder.getContext()
                    .map(SecurityContext::getAuthentication)
                    .filter(authentication -> authentication!=null && !(authentication instanceof AnonymousAuthenticationToken))
                    .map(Principal::getName)
                    .flatMap(username -> client.list(PayOrderRecord.class, record -> {
                        if (!username.equals(record.getSpec().getOwner())) {
                            return false;
                        }
                        if (!metadataName.equals(record.getSpec().getObjId())) {
                            return false;
                        }
                        if (!"Post".equals(record.getSpec().getKind())) {
                            return false;
                        }
                        // Only paid orders count; orders in any other status do not unlock the
                        // content.
                        if (!record.getSpec().getStatus().equals(PayOrderRecord.Status.paid)) {
                            return false;
                        }
                        return true;
                    }, null).hasElements().map(has -> {
                        if (has) {
                            return postContent;
                        }
                        excutePost(postContent, restrictType, c);
                        return postContent;
                    }))
                    .switchIfEmpty(Mono.defer(() -> {
                        excutePost(postContent, restrictType, c);
                        return Mono.just(postContent);
                    }));
            }).switchIfEmpty(Mono.just(postContent));
    }
}
