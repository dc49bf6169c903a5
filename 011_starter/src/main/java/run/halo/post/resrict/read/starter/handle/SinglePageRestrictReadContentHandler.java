/*
 * Rewrites the rendered HTML of a single page so that sections marked for restriction are hidden
 * behind a widget. This happens unless the reader meets the condition named in the page's
 * restrict_type annotation: scanning a code, answering, logging in, commenting or paying. handle
 * dispatches on that annotation. Each condition method reads the "basic" plugin settings and
 * checks the reader's security context, cookies or stored records. It then either passes the
 * context on untouched or calls excuteSinglePage, which mutates the context's content in place.
 * Each path ends by emitting the same context object, so hiding is a side effect rather than a new
 * value.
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

import lombok.AllArgsConstructor;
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
import run.halo.app.core.extension.content.Reply;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.ReactiveSinglePageContentHandler;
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

/**
 * 独立页面限制阅读内容处理
 */
@Slf4j
@Component
@AllArgsConstructor
public class SinglePageRestrictReadContentHandler implements ReactiveSinglePageContentHandler {

    /**
     * Reads the plugin's "basic" setting group into PostRestrictConfig; every condition except a
     * logged-in reader under login restriction checks its feature flag here first.
     */
    private final ReactiveSettingFetcher settingFetcher;

    /**
     * Lists, fetches, creates and updates both the plugin's own record extensions and core Comment
     * and Reply extensions.
     */
    private final ReactiveExtensionClient client;

    /**
     * Returns the context unchanged when the annotation is blank or "none". Otherwise it returns
     * the Mono of the matching condition method, whose emitted context may carry hidden content.
     */
    @Override
    public Mono<SinglePageContentContext> handle(SinglePageContentContext singlePageContent) {
        SinglePage singlePage = singlePageContent.getSinglePage();
        // The annotation value must be exactly a RestrictType constant name, such as "pay";
        // RestrictType.valueOf throws for any other non-blank text.
        String restrictType = MetadataUtil.nullSafeAnnotations(singlePage).get("restrict_type");
        if (StringUtils.hasText(restrictType) && !RestrictType.none.name().equals(restrictType)) {
            RestrictType type = RestrictType.valueOf(restrictType);
            switch (type) {
                case mp:
                    return qrScanRequest(singlePageContent, restrictType);
                case answer:
                    return answerRequest(singlePageContent, restrictType);
                case login:
                    return userLoginRequest(singlePageContent, restrictType);
                case comment:
                    return commentRequest(singlePageContent, restrictType);
                case pay:
                    return payRequest(singlePageContent, restrictType);
                // Reached only for constants other than the five handled ones, which leave the
                // page fully visible.
                default:
                    return Mono.just(singlePageContent);
            }
        }
        return Mono.just(singlePageContent);
    }


    //添加或更新评论记录
    private Mono<CommentRecord> addCommentRecord(String userId, String singlePageName,
                                                 Instant createInstant, CommentType commentType, String commentMetadata) {
        // Finds this user's existing record for this page: userId must match, objId must be the
        // page name, and kind must be "SinglePage". With no comparator the order is whatever the
        // client lists, and takeLast(1) keeps the final match, so duplicates collapse to one
        // record to update.
        return client.list(CommentRecord.class, record -> {
                    if (!userId.equals(record.getSpec().getUserId())) {
                        return false;
                    }
                    if (singlePageName.equals(record.getSpec().getObjId()) && "SinglePage".equals(record.getSpec().getKind())) {
                        return true;
                    }
                    return false;
                }, null)
                .takeLast(1)
                .singleOrEmpty()
                .flatMap(commentRecord -> {
                    // Update path: the found record's spec is overwritten with the newest comment
                    // details and saved through client.update, keeping one record per user and
                    // page.
                    CommentRecord.RecordSpec spec = commentRecord.getSpec();
                    spec.setPostId(singlePageName);
                    spec.setUserId(userId);
                    spec.setCreateInstant(createInstant);
                    spec.setCommentType(commentType);
                    spec.setCommentMetadata(commentMetadata);
                    commentRecord.setSpec(spec);
                    return client.update(commentRecord);
                }).switchIfEmpty(Mono.defer(() -> {
                    CommentRecord record = new CommentRecord();
                    record.setApiVersion("v1alpha1");
                    record.setKind("CommentRecord");
                    Metadata metadata = new Metadata();
                    // Uses generateName rather than a fixed name, so the stored name gets a
                    // generated suffix after "comment-record-".
                    metadata.setGenerateName("comment-record-");
                    metadata.setVersion(1L);
                    metadata.setCreationTimestamp(java.time.Instant.now());
                    record.setMetadata(metadata);
                    CommentRecord.RecordSpec spec = new CommentRecord.RecordSpec();
                    spec.setUserId(userId);
                    spec.setObjId(singlePageName);
                    spec.setKind("SinglePage");
                    spec.setCreateInstant(createInstant);
                    spec.setCommentType(commentType);
                    spec.setCommentMetadata(commentMetadata);
                    record.setSpec(spec);
                    return client.create(record);
                }));
    }

    //查找用户评论或回复并记录  返回页面内容上下文
    private Mono<SinglePageContentContext> returnCommentSiglePageContentContext(SinglePageContentContext context, PostRestrictConfig config, String userName, String restrictType) {
        // Grants access by recording the reader's first comment or reply on this page; the page is
        // hidden only when neither exists.
        String singlePageName = context.getSinglePage().getMetadata().getName();
        // Collects every comment whose subject is this single page, sorted by creation time
        // ascending, so index 0 below is the earliest.
        return client.list(Comment.class, comment -> {
                            Ref ref = comment.getSpec().getSubjectRef();
                            return ref.getKind().equals("SinglePage") && ref.getName().equals(singlePageName);
                        },
                        Comparator.comparing(comment -> comment.getMetadata().getCreationTimestamp()))
                .collectList()
                .flatMap(comments -> {
                    // An empty comment list means the reader cannot have commented or replied
                    // here, so the else branch hides the content without querying replies.
                    if (!comments.isEmpty()) {
                        // Keeps only the comments whose owner name equals the authenticated user
                        // name, preserving the ascending order.
                        List<Comment> commentList = comments.stream().filter(comment -> comment.getSpec().getOwner().getName().equals(userName)).collect(Collectors.toList());
                        if (!commentList.isEmpty()) {
                            // Example: with comments by this user at 10:00 and 11:00, the 10:00
                            // comment's timestamp and metadata name are recorded as
                            // CommentType.comment.
                            Instant createInstant = commentList.get(0).getMetadata().getCreationTimestamp();
                            String commentMetadata = commentList.get(0).getMetadata().getName();
                            return addCommentRecord(userName, singlePageName, createInstant, CommentType.comment, commentMetadata)
                                    .thenReturn(context);
                        } else {
                            // Replies reference their parent by comment name, so the names of this
                            // page's comments become the lookup set for replies.
                            List<String> commentNames = comments.stream().map(comment -> comment.getMetadata().getName()).collect(Collectors.toList());
                            // Matches replies under this page's comments that the reader owns,
                            // again oldest first, to cover readers who only replied.
                            return client.list(Reply.class,
                                            reply -> commentNames.contains(reply.getSpec().getCommentName()) && reply.getSpec().getOwner().getName().equals(userName),
                                            Comparator.comparing(reply -> reply.getMetadata().getCreationTimestamp()))
                                    .collectList()
                                    .flatMap(replys -> {
                                        // With no replies the content is hidden and the empty list
                                        // is passed on; the outer thenReturn still emits the
                                        // context either way.
                                        if (replys.isEmpty()) {
                                            //没有留言和回复，进入到隐藏页
                                            excuteSinglePage(context, restrictType, config);
                                            return Mono.just(replys);
                                        }
                                        // The earliest reply is recorded with CommentType.reply,
                                        // so later visits pass through the cheaper CommentRecord
                                        // check in commentRequest.
                                        Instant createInstant = replys.get(0).getMetadata().getCreationTimestamp();
                                        String commentMetadata = replys.get(0).getMetadata().getName();
                                        return addCommentRecord(userName, singlePageName, createInstant, CommentType.reply, commentMetadata).thenReturn(replys);
                                    })
                                    .thenReturn(context);
                        }
                    } else {
                        // Nobody has commented on the page yet, so the reader is treated as not
                        // having commented and the content is hidden.
                        excuteSinglePage(context, restrictType, config);
                        return Mono.just(context);
                    }
                });
    }

    /**
     * 评论可见处理
     *
     * @param context context
     * @return Mono
     */
    private Mono<SinglePageContentContext> commentRequest(SinglePageContentContext context, String restrictType) {
        // When allowComment is off or the setting is missing, the filter empties the chain and the
        // final switchIfEmpty returns the page unrestricted.
        return settingFetcher.fetch("basic", PostRestrictConfig.class)
                .filter(PostRestrictConfig::isAllowComment)
                .flatMap(postRestrictConfig -> {
                    // Three outcomes follow: a logged-in reader is checked against records, an
                    // anonymous token hides content, and an absent security context hides content
                    // through the switchIfEmpty below.
                    return ReactiveSecurityContextHolder.getContext()
                            .flatMap(securityContext -> {
                                Authentication authentication = securityContext.getAuthentication();
                                // Spring Security represents an unauthenticated visitor with
                                // AnonymousAuthenticationToken, so that token is treated like
                                // having no login.
                                if (authentication != null && !(authentication instanceof AnonymousAuthenticationToken)) {
                                    //已登录用户
                                    String userName = authentication.getName();

                                    //查找当前用户是否有参与本页面的评论
                                    String signleName = context.getSinglePage().getMetadata().getName();
                                    // An existing CommentRecord for this user and page grants
                                    // access immediately. hasElements plus filter turns a false
                                    // result into an empty Mono, so switchIfEmpty falls through to
                                    // scanning the actual comments and replies.
                                    return client.list(CommentRecord.class, record -> {
                                                if (!userName.equals(record.getSpec().getUserId())) {
                                                    return false;
                                                }
                                                if (signleName.equals(record.getSpec().getObjId()) && "SinglePage".equals(record.getSpec().getKind())) {
                                                    return true;
                                                }
                                                return false;
                                            }, null)
                                            .hasElements()
                                            .filter(Boolean::booleanValue)
                                            .map(b -> context)
                                            .switchIfEmpty(Mono.defer(() -> returnCommentSiglePageContentContext(context, postRestrictConfig, userName, restrictType)));
                                } else {
                                    //未登录用户
                                    excuteSinglePage(context, restrictType, postRestrictConfig);
                                    return Mono.just(context);
                                }
                            }).switchIfEmpty(Mono.defer(() -> {
                                // No security context at all is handled like an anonymous reader.
                                excuteSinglePage(context, restrictType, postRestrictConfig);
                                return Mono.just(context);
                            }));
                })
                .switchIfEmpty(Mono.just(context));
    }

    /**
     * 用户登录处理，记录用户登录
     *
     * @param context     context
     * @param restrictType 限制访问的方式
     * @return Mono
     */
    private Mono<SinglePageContentContext> userLoginRequest(SinglePageContentContext context, String restrictType) {
        // A logged-in reader always passes and is recorded per web session; an anonymous reader is
        // hidden only when allowLogin is enabled.
        return ReactiveSecurityContextHolder.getContext()
                .flatMap(securityContext -> {
                    Authentication authentication = securityContext.getAuthentication();
                    // The authenticated path does not consult the plugin settings, so logged-in
                    // readers see the full page regardless of allowLogin.
                    if (authentication != null && !(authentication instanceof AnonymousAuthenticationToken)) {
                        //已登录用户 按session记录登录 放行
                        return Mono.deferContextual(Mono::just)
                                .flatMap(contextView -> {
                                    // The ServerWebExchange is taken from the Reactor subscriber
                                    // context and is needed to reach the web session whose id
                                    // names the login record.
                                    ServerWebExchange exchange = contextView.get(ServerWebExchange.class);
                                    return exchange.getSession();
                                })
                                .flatMap(webSession -> client.fetch(LoginRecord.class, webSession.getId()).switchIfEmpty(Mono.defer(() -> {
                                    LoginRecord record = new LoginRecord();
                                    record.setApiVersion("v1alpha1");
                                    record.setKind("PostLoginRecord");
                                    Metadata metadata = new Metadata();
                                    // The record's name is the session id itself, which is what
                                    // makes the fetch above find it on later requests.
                                    metadata.setName(webSession.getId());
                                    metadata.setVersion(1L);
                                    metadata.setCreationTimestamp(Instant.now());
                                    record.setMetadata(metadata);
                                    LoginRecord.RecordSpec spec = new LoginRecord.RecordSpec();
                                    spec.setUserId(authentication.getName());
                                    spec.setKind("SinglePage");
                                    spec.setObjId(context.getSinglePage().getMetadata().getName());
                                    spec.setCreateInstant(Instant.now());
                                    record.setSpec(spec);
                                    return client.create(record);
                                })))
                                .thenReturn(context);
                    }
                    //未登录用户进入隐藏页
                    return settingFetcher.fetch("basic", PostRestrictConfig.class)
                            .filter(PostRestrictConfig::isAllowLogin)
                            .doOnNext(postRestrictConfig -> {
                                // Runs only when a config was fetched and allowLogin is true;
                                // thenReturn emits the context whether or not hiding happened.
                                excuteSinglePage(context, restrictType, postRestrictConfig);
                            })
                            .thenReturn(context);
                });
    }

    /**
     * 回答可见处理
     *
     * @param context     context
     * @param restrictType 限制访问的方式
     * @return Mono
     */
    private Mono<SinglePageContentContext> answerRequest(SinglePageContentContext context, String restrictType) {
        // Access is tied to an ANSWER_SESSION_KEY browser cookie rather than a login. A page is
        // shown only when an AnswerRecord exists for that cookie value and this page.
        return settingFetcher.fetch("basic", PostRestrictConfig.class)
                .filter(PostRestrictConfig::isAllowAnswer)
                .flatMap(postRestrictConfig -> {
                    // The security context only gates access to the exchange. An empty context or
                    // missing view leads to the switchIfEmpty that hides content, and the reader's
                    // identity is not used.
                    return ReactiveSecurityContextHolder.getContext()
                            .flatMap(securityContext -> Mono.deferContextual(Mono::just)
                                    .filter(contextView -> contextView != null)
                                    .map(contextView -> contextView.get(ServerWebExchange.class)))
                            .flatMap(exchange -> {
                                //检查当前session 是否有已提交回答
                                //检查session cookie 有则展现，没有则回答
                                MultiValueMap<String, HttpCookie> cookies = exchange.getRequest().getCookies();
                                //sessionkey
                                String sessionKey = UUID.randomUUID().toString();
                                // Reuses the cookie value when present. Otherwise the fresh UUID
                                // is sent as a session cookie with path "/" and no max age, and no
                                // record can match it yet, so first-time visitors are hidden.
                                if (cookies.containsKey("ANSWER_SESSION_KEY")) {
                                    sessionKey = cookies.getFirst("ANSWER_SESSION_KEY").getValue();
                                } else {
                                    //写入cookie
                                    exchange.getResponse().addCookie(ResponseCookie.from("ANSWER_SESSION_KEY", sessionKey).path("/").httpOnly(true).build());
                                }
                                // Copies the possibly reassigned sessionKey into an effectively
                                // final variable so the lambdas below can capture it.
                                String key = sessionKey;
                                // Matches answer records by session id, page name and kind
                                // "SinglePage"; a non-matching result becomes empty and triggers
                                // the hiding fallback.
                                return client.list(AnswerRecord.class, record -> {
                                            if (!(record.getSpec().getSessionId().equals(key))) {
                                                return false;
                                            }
                                            if (context.getSinglePage().getMetadata().getName().equals(record.getSpec().getObjId()) && "SinglePage".equals(record.getSpec().getKind())) {
                                                return true;
                                            }
                                            return false;
                                        }, null)
                                        .hasElements()
                                        .filter(Boolean::booleanValue)
                                        .map(f -> {
                                            //刷新cookie过期时间
                                            ResponseCookie.ResponseCookieBuilder builder = ResponseCookie.from("ANSWER_SESSION_KEY", key).path("/").httpOnly(true);
                                            // Example: with defineDuration enabled and day set to
                                            // 7, the reissued cookie gets Max-Age of 7 days;
                                            // otherwise it stays a browser-session cookie.
                                            if (postRestrictConfig.getAnswerSetting() != null && postRestrictConfig.getAnswerSetting().isDefineDuration()) {
                                                builder.maxAge(Duration.ofDays(postRestrictConfig.getAnswerSetting().getDay()));
                                            }
                                            exchange.getResponse().addCookie(builder.build());
                                            return context;
                                        });
                            }).switchIfEmpty(Mono.defer(() -> {
                                // Covers both a missing exchange and the absence of a matching
                                // answer record for this session on this page.
                                excuteSinglePage(context, restrictType, postRestrictConfig);
                                return Mono.just(context);
                            }));
                })
                .switchIfEmpty(Mono.just(context));
    }

    /**
     * 二维码扫码可见处理.
     *
     * @param singlePageContentContext singlePageContentContext
     * @return Mono
     */
    private Mono<SinglePageContentContext> qrScanRequest(final SinglePageContentContext singlePageContentContext, String restrictType) {
        // Mirrors answerRequest but keys a ScanCodeRecord by the SCANCODE_SESSION_KEY cookie. Only
        // a record whose status is completed reveals the page.
        return settingFetcher.fetch("basic", PostRestrictConfig.class)
                .filter(PostRestrictConfig::isAllowQR) //开启二维码扫码可见
                .flatMap(postRestrictConfig -> {
                    return ReactiveSecurityContextHolder.getContext()
                            .flatMap(securityContext -> Mono.deferContextual(Mono::just)
                                    .filter(contextView -> contextView != null)
                                    .map(contextView -> contextView.get(ServerWebExchange.class)))
                            .flatMap(exchange -> {
                                //检查session cookie 有则展现，没有进入扫码页面获取
                                MultiValueMap<String, HttpCookie> cookies = exchange.getRequest().getCookies();
                                //sessionkey
                                String sessionKey = UUID.randomUUID().toString();
                                // A new visitor receives a fresh UUID cookie; since no
                                // ScanCodeRecord is named after it yet, the fetch below is empty
                                // and the page is hidden.
                                if (cookies.containsKey("SCANCODE_SESSION_KEY")) {
                                    sessionKey = cookies.getFirst("SCANCODE_SESSION_KEY").getValue();
                                } else {
                                    //写入cookie
                                    exchange.getResponse().addCookie(ResponseCookie.from("SCANCODE_SESSION_KEY",
                                                    sessionKey)
                                            .path("/")
                                            .httpOnly(true)
                                            .build());
                                }
                                // Fetches by name, so the cookie value must equal the record's
                                // metadata name.
                                return client.fetch(ScanCodeRecord.class, sessionKey)
                                        .map(postScanCodeRecord -> {
                                            // A record that exists but is not completed still
                                            // hides the content, yet the map emits the context, so
                                            // the switchIfEmpty fallback is not triggered a second
                                            // time.
                                            if (!postScanCodeRecord.getSpec().getStatus().equals(ScanStatus.completed)) {
                                                //未完成: 记录生成，二维码未扫过，进入隐藏页面
                                                excuteSinglePage(singlePageContentContext, restrictType, postRestrictConfig);
                                            } else {
                                                //已完成 已扫码过,刷新cookie过期时间
                                                ResponseCookie.ResponseCookieBuilder builder =
                                                        ResponseCookie.from("SCANCODE_SESSION_KEY",
                                                                        postScanCodeRecord.getMetadata().getName())
                                                                .path("/")
                                                                .httpOnly(true);
                                                // Same duration rule as for answers, but read from
                                                // the qrGroup settings, e.g. day 30 gives a 30-day
                                                // cookie.
                                                if (postRestrictConfig.getQrGroup() != null && postRestrictConfig.getQrGroup().isDefineDuration()) {
                                                    builder.maxAge(Duration.ofDays(postRestrictConfig.getQrGroup().getDay()));
                                                }
                                                exchange.getResponse().addCookie(builder.build());
                                            }
                                            return singlePageContentContext;
                                        });
                            }).switchIfEmpty(Mono.defer(() -> {
                                // Reached when there is no exchange or no ScanCodeRecord exists
                                // under the cookie value.
                                excuteSinglePage(singlePageContentContext, restrictType, postRestrictConfig);
                                return Mono.just(singlePageContentContext);
                            }));
                })
                .switchIfEmpty(Mono.just(singlePageContentContext));
    }

    /**
     * 执行隐藏页面.
     * 将页面content中的separator替换成content-restrict-widget的html标签
     *
     * @param context     context
     * @param restrictType 替换标签渲染内容类型
     * @param config      插件config
     */
    private void excuteSinglePage(SinglePageContentContext context, String restrictType, PostRestrictConfig config) {
        // Mutates the passed context in place; callers rely on this and then emit the same context
        // object.
        String content = context.getContent();
        SinglePage singlePage = context.getSinglePage();
        String answerLabel = singlePage.getMetadata().getAnnotations().get("answerLabel");
        // Jsoup wraps the content in a full document, and only the body's inner HTML is written
        // back at the end.
        Document document = Jsoup.parse(content);
        Element body = document.body();
        String html = body.html();
        // Builds the serialized separator-start and separator-end tags so they can be matched as
        // text in the body HTML.
        String startHtml = HtmlUtils.createHtmlByTag("separator-start", new HashMap<>());
        String endHtml = HtmlUtils.createHtmlByTag("separator-end", new HashMap<>());
        // Turns each start and end marker pair into an opening and closing content-hidden-block
        // div, so the section between them becomes one element. These replacements must happen
        // before the body is reparsed on the next line.
        html = html.replaceAll(startHtml, "<div class=\"content-hidden-block\">");
        html = html.replaceAll(endHtml, "</div>");
        body.html(html);

        //组装渲染需要的的Html
        Map<String, String> attrMap = new HashMap<>();
        // These attributes become the restriction widget's HTML attributes. answer-label may be
        // null when the page lacks that annotation.
        attrMap.put("type", restrictType);
        attrMap.put("answer-label", answerLabel);
        attrMap.put("name", singlePage.getMetadata().getName());
        attrMap.put("kind", "SinglePage");
        // Eight skeleton lines are the default, replaced by the configured blockSpanNum when
        // cssStyle is present, e.g. 5 gives "5".
        attrMap.put("skeleton-lines", "8");
        PostRestrictConfig.CssStyle cssStyle = config.getCssStyle();
        if (cssStyle != null) {
            attrMap.put("skeleton-lines", String.valueOf(cssStyle.getBlockSpanNum()));
        }
        // Only the first plain separator element is handled: it is removed and a widget is
        // appended at the end of the body. The body itself is excluded in case the lookup returns
        // it.
        Elements elements = HtmlUtils.findEleByHtmlTag(body, "separator");
        if (elements != null && !elements.isEmpty()) {
            Element ele = elements.first();
            if (ele != null && ele != body) {
                HtmlUtils.removeEle(ele);
                body.append(HtmlUtils.createHtmlByTag("content-restrict-widget", attrMap));
            }
        }

        // Each hidden block created from the start and end markers has its inner HTML replaced by
        // a widget carrying the same attributes.
        Elements cardElements = HtmlUtils.findEleByHtmlTag(body, "div[class*=\"content-hidden-block\"]");
        if (cardElements != null && !cardElements.isEmpty()) {
            for (Element cardElement : cardElements) {
                // The original section content is discarded here, so the restricted text is not
                // sent in the response.
                cardElement.html(HtmlUtils.createHtmlByTag("content-restrict-widget", attrMap));
            }
        }
        //隐藏页面
        context.setContent(body.html());
    }

    /**
     * Lets a logged-in reader see the page only if they own a paid PayOrderRecord for it.
     * Anonymous readers, or those without a security context, get the hidden version; the check is
     * skipped entirely when allowPay is off.
     */
    private Mono<SinglePageContentContext> payRequest(SinglePageContentContext postContent, String restrictType) {
        // 1 查询用户已经支付过
        // 2 查询用户是否存在订单 不存在则不放行 显示付款页面
        String metadataName = postContent.getSinglePage().getMetadata().getName();
        return settingFetcher.fetch("basic", PostRestrictConfig.class)
                .filter(c -> c.isAllowPay())
                .flatMap(c -> {
                    // 未登录时执行隐藏操作
                    Mono<SinglePageContentContext> then = Mono.just(postContent)
                            .doOnNext(p -> this.excuteSinglePage(p, restrictType, c));

                    // 查找订单是否存在
                    return ReactiveSecurityContextHolder.getContext()
                            .map(SecurityContext::getAuthentication)
                            .filter(authentication -> authentication != null && !(authentication instanceof AnonymousAuthenticationToken))
                            .map(Principal::getName)
                            .flatMap(username -> {
                                // All four conditions must hold: owner equals the user name, objId
                                // equals the page name, kind is "SinglePage", and status is paid.
                                // An unpaid or other-page order does not count.
                                return client.list(PayOrderRecord.class, record -> {
                                            if (!username.equals(record.getSpec().getOwner())) {
                                                return false;
                                            }
                                            if (!metadataName.equals(record.getSpec().getObjId())) {
                                                return false;
                                            }

                                            if (!"SinglePage".equals(record.getSpec().getKind())) {
                                                return false;
                                            }

                                            if (!record.getSpec().getStatus().equals(PayOrderRecord.Status.paid)) {
                                                return false;
                                            }
                                            return true;
                                        }, null)
                                        .hasElements().map(has -> {
                                            // Any matching paid order returns the context
                                            // untouched; otherwise hiding is applied directly
                                            // here, because the non-empty result never reaches the
                                            // then fallback.
                                            if (has) {
                                                return postContent;
                                            }
                                            // This hides the page for a logged-in reader without a
                                            // paid order. Readers with no authenticated principal
                                            // are hidden by the lazily run then Mono instead.
                                            excuteSinglePage(postContent, restrictType, c);
                                            return postContent;
                                        });
                            })
                            .switchIfEmpty(then);
                })
                .switchIfEmpty(Mono.just(postContent));
    }
}
