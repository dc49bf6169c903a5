/*
 * Serves the anonymous endpoints of read restriction: the WeChat official account server check and
 * message callback, the QR scan-code flow, and the answer check. In the QR flow, getQrSetting
 * reuses or sets a SCANCODE_SESSION_KEY cookie and ensures a ScanCodeRecord named by that key
 * exists, holding a four-digit original code and a respond code. The visitor sends the original
 * code to the account; replyMpMessage finds the init record with that code and replies with its
 * respond code. verifyMpWord then compares the submitted code with that respond code and marks the
 * record completed. verifyWord checks an answer against post or page annotations and stores an
 * AnswerRecord under an ANSWER_SESSION_KEY cookie.
 */
package run.halo.post.resrict.read.starter.service.impl;

import java.io.StringReader;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.http.HttpCookie;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.post.resrict.read.starter.aes.SHA1;
import run.halo.post.resrict.read.starter.aes.WXBizMsgCrypt;
import run.halo.post.resrict.read.starter.constant.RestrictType;
import run.halo.post.resrict.read.starter.constant.ScanStatus;
import run.halo.post.resrict.read.starter.entity.PostScanCodeResult;
import run.halo.post.resrict.read.starter.entity.setting.PostRestrictConfig;
import run.halo.post.resrict.read.starter.exception.RetryException;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;
import run.halo.post.resrict.read.starter.request.AnswerCheckRequest;
import run.halo.post.resrict.read.starter.request.QrCheckRequest;
import run.halo.post.resrict.read.starter.service.AnonymousService;

@Slf4j
@Service
@AllArgsConstructor
public class AnonymousServiceImpl implements AnonymousService {


  /**
   * Every handler fetches the "basic" settings group through this fetcher on each call, so setting
   * changes apply to the next request.
   */
  private final ReactiveSettingFetcher settingFetcher;
  /**
   * Reads, lists, creates and updates the ScanCodeRecord and AnswerRecord extensions, and reads
   * Post and SinglePage.
   */
  private final ReactiveExtensionClient client;


  /**
   * Verification of wechat public account.
   */
  @Override
  public Mono<ServerResponse> verifyMpConnect(ServerRequest request) {
    // All four query parameters are required; if any is absent the handler answers 400 without
    // loading settings.
    String echostr = request.queryParam("echostr").orElse(null);
    String timestamp = request.queryParam("timestamp").orElse(null);
    String nonce = request.queryParam("nonce").orElse(null);
    String signature = request.queryParam("signature").orElse(null);
    if (echostr == null || timestamp == null || nonce == null || signature == null) {
      return ServerResponse.badRequest().build();
    }

    // The signature is checked against the QR group token; on a match the echostr is returned as
    // the body. A thrown exception is logged and treated like a mismatch, and missing settings
    // also give 400.
    return settingFetcher.fetch("basic", PostRestrictConfig.class)
            .flatMap(config -> {
              PostRestrictConfig.QrGroup group = config.getQrGroup();
              try {
                if (SHA1.validateMp(group.getToken(), timestamp, nonce, signature)) {
                  return ServerResponse.ok().bodyValue(echostr);
                }
              } catch (Exception e) {
                log.error("解密失败:", e);
              }
              return ServerResponse.badRequest().build();

            }).switchIfEmpty(ServerResponse.badRequest().build());

  }


  /**
   * 公众号端配置之回调地址.
   */
  @Override
  public Mono<ServerResponse> replyMpMessage(ServerRequest request) {
    System.out.println("*************************reply messages************************");
    // These may be null; they are only used when the body turns out to be encrypted.
    String msgSignature = request.queryParams().getFirst("msg_signature");
    String timestamp = request.queryParams().getFirst("timestamp");
    String nonce = request.queryParams().getFirst("nonce");

    return request.bodyToMono(String.class)
            .flatMap(body -> {
              try {
                System.out.println("*************************body:" + body);
                // Settings are dropped when QR is not allowed, which leads to the outer
                // switchIfEmpty and a 400 "error".
                return settingFetcher.fetch("basic", PostRestrictConfig.class)
                        .filter(PostRestrictConfig::isAllowQR)
                        .flatMap(conf -> {
                          PostRestrictConfig.QrGroup group = conf.getQrGroup();
                          try {
                            String msg = body;
                            // The encrypt flag decides both whether the incoming body is decrypted
                            // and whether the reply is encrypted, so the reply uses the same mode
                            // as the request.
                            boolean encryptFlag = isEncryptBody(body);
                            WXBizMsgCrypt wxBizMsgCrypt = new WXBizMsgCrypt(group.getToken(),
                                group.getEncodingAESKey(), group.getAppId());
                            if (encryptFlag) {
                              msg = wxBizMsgCrypt.decryptMsg(msgSignature, timestamp, nonce, body);
                            }
                            // ToUserName and FromUserName are read here and passed on in swapped
                            // roles, so the reply goes back to the sender.
                            Document document = parseXml(msg);
                            Element element = document.getRootElement();
                            String toUserName = element.elementText("ToUserName");
                            String fromUserName = element.elementText("FromUserName");
                            String msgType = element.elementText("MsgType");
                            String content = element.elementText("Content");

                            // Lists every ScanCodeRecord and keeps those still in init status
                            // whose original code equals the message Content.
                            return client.list(ScanCodeRecord.class,
                                    postScanCodeRecord -> {
                                      ScanCodeRecord.ScanCodeRecordSpec spec =
                                          postScanCodeRecord.getSpec();
                                      return spec.getStatus().equals(ScanStatus.init)
                                          && spec.getOriginalCode().equals(content);
                                    }, null).collectList()
                                    .flatMap(records -> {
                                      // An empty match is raised as RetryException so retryWhen
                                      // repeats the whole listing up to 5 times, with backoff
                                      // delays starting near 100 ms and growing, with jitter.
                                      // After the fifth failure the error becomes a
                                      // retry-exhausted error.
                                      if (records.isEmpty()) {
                                        return Mono.error(new RetryException(
                                            "Not Found Post ScanCode Records!"));
                                      } else {
                                        // When several records match, the first listed one
                                        // supplies the respond code.
                                        return Mono.just(records.get(0));
                                      }


                                    }).retryWhen(Retry.backoff(5, Duration.ofMillis(100))
                                        .filter(RetryException.class::isInstance))
                                    .flatMap(record -> {
                                      // The reply text is the record's respond code, which the
                                      // visitor later submits to verifyMpWord.
                                      return replyMessage(record.getSpec().getRespondCode(),
                                          fromUserName, toUserName, msgType, encryptFlag,
                                          wxBizMsgCrypt, nonce);
                                    }).switchIfEmpty(
                                        toReplyRespon(group, content, fromUserName, toUserName,
                                            msgType, encryptFlag, wxBizMsgCrypt, nonce))
                                    .onErrorResume(ex -> {
                                      // Only an exhausted retry, meaning no record matched the
                                      // content, falls back to the keyword auto-reply. Any other
                                      // error gives 400. The fallback Mono is built here but is
                                      // only subscribed on this path.
                                      if (Exceptions.isRetryExhausted(ex)) {
                                        return toReplyRespon(group, content, fromUserName,
                                            toUserName,
                                            msgType, encryptFlag, wxBizMsgCrypt, nonce);
                                      }
                                      return ServerResponse.badRequest().bodyValue("error");
                                    });
                          } catch (Exception e) {
                            // Failures while building the crypt object, decrypting or parsing the
                            // XML all end as 400 "error".
                            return ServerResponse.badRequest().bodyValue("error");
                          }
                        }).switchIfEmpty(ServerResponse.badRequest().bodyValue("error"));

              } catch (Exception e) {
                log.error("xml parse error:", e);
                return ServerResponse.badRequest().bodyValue("error");
              }
            });

  }

  /**
   * Get the QR code configuration through the anonymous interface.
   */
  @Override
  public Mono<ServerResponse> getQrSetting(ServerRequest request) {
    // Both values may be null; they are passed through unchecked and stored on a newly created
    // record.
    MultiValueMap<String, String> params = request.queryParams();
    String objMetadataName = params.getFirst("objMetadataName");
    String kind = params.getFirst("kind");
    return settingFetcher.fetch("basic", PostRestrictConfig.class)
            .filter(PostRestrictConfig::isAllowQR)
            .mapNotNull(PostRestrictConfig::getQrGroup)
            .filter(g -> StringUtils.hasText(g.getQrImg()))
            .flatMap(qrGroup -> {
              MultiValueMap<String, HttpCookie> cookies =
                  request.exchange().getRequest().getCookies();
              // An existing cookie is reused. Otherwise a random UUID is set as an httpOnly cookie
              // on path "/", so verifyMpWord can later find the record named by it.
              String sessionKey = "";
              if (cookies.containsKey("SCANCODE_SESSION_KEY")) {
                sessionKey = cookies.getFirst("SCANCODE_SESSION_KEY").getValue();
              } else {
                sessionKey = UUID.randomUUID().toString();
                ResponseCookie.ResponseCookieBuilder builder =
                    ResponseCookie.from("SCANCODE_SESSION_KEY", sessionKey).path("/").httpOnly(true);
                request.exchange().getResponse().addCookie(builder.build());

              }
              return createScanCodeRecord(qrGroup, sessionKey, objMetadataName, kind);
            }).switchIfEmpty(
                ServerResponse.badRequest().bodyValue("not found config,Please connect admin"));

  }


  /**
   * A record already stored under the session key is returned as is, whatever its status or
   * target, so objMetadataName and kind are only recorded the first time. Mono.defer keeps code
   * generation and listing from running when the record exists.
   */
  private Mono<ServerResponse> createScanCodeRecord(PostRestrictConfig.QrGroup qrGroup,
      String sessionKey,
      String objMetadataName,
      String kind) {
    return client.fetch(ScanCodeRecord.class, sessionKey)
            .switchIfEmpty(Mono.defer(() -> {
              // If another init record already uses the same four-digit original code, the last
              // one listed lends its respond code to the new record. Both then answer with the
              // same code, whichever of them replyMpMessage picks first. Otherwise a fresh random
              // respond code is drawn.
              String originalCode = getRandowNum();
              return client.list(ScanCodeRecord.class,
                      record ->
                          record.getSpec().getStatus().equals(ScanStatus.init)
                              && record.getSpec().getOriginalCode().equals(originalCode)
                      , null)
                  .takeLast(1)
                  .singleOrEmpty()
                  .flatMap(record -> addCodeRecord(sessionKey, originalCode,
                      record.getSpec().getRespondCode(), objMetadataName, kind))
                  .switchIfEmpty(Mono.defer(() -> addCodeRecord(sessionKey, originalCode,
                      getRandowNum(), objMetadataName, kind)));
            })).flatMap(record -> {
              // Only the original code, QR image and name are returned; the respond code stays on
              // the server.
              return ServerResponse.ok().bodyValue(PostScanCodeResult
                      .builder()
                      .code(record.getSpec().getOriginalCode())
                      .qrImg(qrGroup.getQrImg())
                      .name(qrGroup.getQrName())
                      .build());

            });


  }

  /**
   * After scanning the code successfully, obtain the verification code for verification.
   */
  @Override
  public Mono<ServerResponse> verifyMpWord(ServerRequest request) {
    // The session cookie, not the request body, selects the record. A missing cookie, a missing
    // record, an empty body or a wrong code all give the same 400 message.
    return request
            .bodyToMono(QrCheckRequest.class)
            .flatMap(req -> {
              HttpCookie sessionCookie =
                  request.exchange().getRequest().getCookies().getFirst("SCANCODE_SESSION_KEY");
              if (sessionCookie == null) {
                return ServerResponse.badRequest().bodyValue("验证码错误");
              }
              String sessionKey = sessionCookie.getValue();

              return client.fetch(ScanCodeRecord.class, sessionKey)
                      .flatMap(record -> {
                        ScanCodeRecord.ScanCodeRecordSpec spec = record.getSpec();
                        // The codes must match exactly. The record's status is not checked first,
                        // so an already completed record can be completed again.
                        if (spec.getRespondCode().equals(req.getCode())) {
                          spec.setStatus(ScanStatus.completed);
                          record.setSpec(spec);

                          // The completed status is persisted before "success" is sent; if the
                          // update fails, the error propagates instead of the success body.
                          return client.update(record).then(ServerResponse.ok().bodyValue("success"));
                        }
                        return ServerResponse.badRequest().bodyValue("验证码错误");

                      }).switchIfEmpty(ServerResponse.badRequest().bodyValue("验证码错误"));


            }).switchIfEmpty(ServerResponse.badRequest().bodyValue("验证码错误"));

  }

  /**
   * Check the submitted answer of a restricted post or single page.
   */
  @Override
  public Mono<ServerResponse> verifyWord(ServerRequest request) {

    // Only kinds "Post" and "SinglePage" are handled, and an empty body gives "request param
    // error". Both branches follow the same steps.
    return request.bodyToMono(AnswerCheckRequest.class)
            .flatMap(req -> {
              if ("Post".equals(req.getKind())) {
                return client.fetch(Post.class, req.getObjMetadataName())
                        .flatMap(post -> {
                          String restrictType = post.getMetadata().getAnnotations()
                              .get("restrict_type");
                          String answerVal = post.getMetadata().getAnnotations().get("answerVal");
                          // The restrict_type annotation must equal the answer constant's name,
                          // and the answer must match exactly, so case counts.
                          if (RestrictType.answer.name().equals(restrictType)
                              && answerVal.equals(req.getAnswerVal())) {
                            MultiValueMap<String, HttpCookie> cookies =
                                request.exchange().getRequest().getCookies();
                            // An existing ANSWER_SESSION_KEY cookie is reused. Otherwise a new
                            // UUID cookie is set before the record is created. Each correct answer
                            // creates a new AnswerRecord, even within the same session.
                            if (cookies.containsKey("ANSWER_SESSION_KEY")) {

                              String sessionKey =
                                  request.exchange().getRequest().getCookies()
                                      .getFirst("ANSWER_SESSION_KEY").getValue();

                              return createAnswerRecord(req, sessionKey, answerVal)
                                  .then(ServerResponse.ok().bodyValue("success"));
                            }
                            String sessionKey = UUID.randomUUID().toString();
                            ResponseCookie.ResponseCookieBuilder builder =
                                ResponseCookie.from("ANSWER_SESSION_KEY", sessionKey).path("/")
                                    .httpOnly(true);
                            request.exchange().getResponse().addCookie(builder.build());
                            return createAnswerRecord(req, sessionKey, answerVal)
                                .then(ServerResponse.ok().bodyValue("success"));
                          }
                          // A wrong answer or another restrict type gives "Check error".
                          return ServerResponse.badRequest().bodyValue("Check error");
                        })
                        .switchIfEmpty(ServerResponse.badRequest().bodyValue("post not found"));
              } else if ("SinglePage".equals(req.getKind())) {
                // Same flow as the Post branch, but the annotations are read from the single page;
                // a missing page also gives "post not found".
                return client.fetch(SinglePage.class,
                        req.getObjMetadataName()).flatMap(singlePage -> {
                          String restrictType = singlePage.getMetadata().getAnnotations()
                              .get("restrict_type");
                          String answerVal =
                              singlePage.getMetadata().getAnnotations().get("answerVal");
                          if (RestrictType.answer.name().equals(restrictType)
                              && answerVal.equals(req.getAnswerVal())) {

                            MultiValueMap<String, HttpCookie> cookies =
                                request.exchange().getRequest().getCookies();
                            String sessionKey;
                            if (cookies.containsKey("ANSWER_SESSION_KEY")) {
                              sessionKey = cookies.getFirst("ANSWER_SESSION_KEY").getValue();
                            } else {
                              sessionKey = UUID.randomUUID().toString();
                              request.exchange().getResponse().addCookie(
                                  ResponseCookie.from("ANSWER_SESSION_KEY", sessionKey).path("/")
                                      .httpOnly(true).build());
                            }

                            return createAnswerRecord(req, sessionKey, answerVal)
                                .then(ServerResponse.ok().bodyValue("success"));
                          }
                          return ServerResponse.badRequest().bodyValue("Check error");

                        })
                        .switchIfEmpty(ServerResponse.badRequest().bodyValue("post not found"));
              }

              return ServerResponse.badRequest().bodyValue("not support kind");
            })
            .switchIfEmpty(ServerResponse.badRequest().bodyValue("request param error"));

  }

  /**
   * Returns true only when the body parses and its root has an Encrypt child. Unparsable input is
   * logged and reported as plain. The caller then parses it again, fails, and answers 400.
   */
  boolean isEncryptBody(String body) {
    try {
      Document document = parseXml(body);
      return document.getRootElement().element("Encrypt") != null;
    } catch (Exception e) {
      log.info("解析失败:", e);
      return false;
    }
  }

  /**
   * Parse XML with DOCTYPE declarations disabled to prevent external entity resolution.
   */
  private Document parseXml(String text) throws Exception {
    SAXReader reader = new SAXReader();
    reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return reader.read(new StringReader(text));
  }


  /**
   * Builds a passive reply XML with the users swapped and CreateTime in whole seconds, for example
   * 12345678 ms gives "12345". It is serialized from the root element only, and encrypted when the
   * request was.
   */
  Mono<ServerResponse> replyMessage(String content, String fromUserName, String toUserName,
      String msgType, boolean encryptFlag, WXBizMsgCrypt wxBizMsgCrypt, String nonce) {
    try {
      String now = "" + Calendar.getInstance().getTimeInMillis() / 1000;
      Document reply = DocumentHelper.createDocument();
      Element root = reply.addElement("xml");
      root.addElement("ToUserName").addCDATA(fromUserName);
      root.addElement("FromUserName").addCDATA(toUserName);
      root.addElement("CreateTime").addText(now);
      root.addElement("MsgType").addCDATA(msgType);
      root.addElement("Content").addCDATA(content);
      String xml = root.asXML();
      if (encryptFlag) {
        xml = wxBizMsgCrypt.encryptMsg(xml, "", nonce);
      }
      return ServerResponse.ok().bodyValue(xml);
    } catch (Exception e) {
      // Any failure while building or encrypting the reply gives 400 "error".
      return ServerResponse.badRequest().bodyValue("error");
    }

  }


  /**
   * When auto reply is off, or no message results, the answer is 400 "error".
   */
  Mono<ServerResponse> toReplyRespon(PostRestrictConfig.QrGroup group, String content,
      String fromUserName, String toUserName,
      String msgType, boolean encryptFlag, WXBizMsgCrypt wxBizMsgCrypt, String nonce) {
    if (group.isAutoReply()) {
      String message = group.getDefaultReply();
      // The first reply setting whose key occurs anywhere in the content, ignoring case, replaces
      // the default. For example, content "Hello World" matches key "world". A null content
      // matches no key.
      if (!CollectionUtils.isEmpty(group.getReplyList())) {
        PostRestrictConfig.ReplySetting setting = group
            .getReplyList()
            .stream()
            .filter(r -> org.apache.commons.lang3.StringUtils.containsIgnoreCase(content,
                r.getKey()))
            .findFirst().orElse(null);
        if (setting != null) {
          message = setting.getContent();
        }
      }
      if (org.springframework.util.StringUtils.hasText(message)) {
        return replyMessage(message, fromUserName, toUserName, msgType, encryptFlag, wxBizMsgCrypt,
            nonce);
      }

    }
    return ServerResponse.badRequest().bodyValue("error");
  }


  /**
   * The metadata name is the session key, which is how createScanCodeRecord and verifyMpWord fetch
   * this record by cookie value. New records start in init status, so replyMpMessage can match
   * them.
   */
  Mono<ScanCodeRecord> addCodeRecord(String sessionKey, String originalCode, String respondCode,
      String objMetadataName, String kind) {
    ScanCodeRecord record = new ScanCodeRecord();
    record.setApiVersion("v1alpha1");
    record.setKind("PostScanCodeRecord");
    Metadata metadata = new Metadata();
    metadata.setVersion(1L);
    metadata.setName(sessionKey);
    metadata.setCreationTimestamp(Instant.now());
    record.setMetadata(metadata);
    ScanCodeRecord.ScanCodeRecordSpec spec = new ScanCodeRecord.ScanCodeRecordSpec();
    spec.setCreateInstant(Instant.now());
    spec.setStatus(ScanStatus.init);
    spec.setOriginalCode(originalCode);
    spec.setRespondCode(respondCode);
    spec.setObjId(objMetadataName);
    spec.setKind(kind);
    record.setSpec(spec);
    return client.create(record);
  }

  /**
   * nextInt(9000) yields 0 to 8999, and adding 1000 gives 1000 to 9999, so the code always has
   * four digits: 0 becomes "1000" and 8999 becomes "9999".
   */
  String getRandowNum() {
    Random random = new SecureRandom();
    int randomNum = random.nextInt(9000) + 1000;
    return Integer.toString(randomNum);
  }

  /**
   * create answer record.
   */
  Mono<AnswerRecord> createAnswerRecord(AnswerCheckRequest req, String sessionKey,
      String answerVal) {
    // Only a name prefix is set and no name, so the extension client derives a name from the
    // prefix. Several records for one session and object can therefore coexist.
    AnswerRecord answerRecord = new AnswerRecord();
    Metadata metadata = new Metadata();
    metadata.setVersion(1L);
    metadata.setGenerateName("answer-record-");
    answerRecord.setMetadata(metadata);

    answerRecord.setKind("AnswerRecord");
    answerRecord.setApiVersion("v1alpha1");
    AnswerRecord.RecordSpec spec = new AnswerRecord.RecordSpec();
    spec.setSessionId(sessionKey);
    spec.setAnswerVal(answerVal);
    spec.setCreateInstant(Instant.now());
    spec.setObjId(req.getObjMetadataName());
    spec.setKind(req.getKind());
    answerRecord.setSpec(spec);
    return client.create(answerRecord);
  }





}
