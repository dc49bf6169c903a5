/*
 * Implements webhook management on top of three reactive repositories and an event dispatcher. A
 * webhook row and its subscribed event types are stored separately. Create and update save the
 * webhook first, then write its event rows, and every webhook response is built by toResponse,
 * which reads those rows back. Delivery-log listing pairs one filtered page with a total count.
 * Redelivery and test sends load stored data and pass it to the dispatcher.
 */
package run.halo.app.webhook.service.impl;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.extension.ListResult;
import run.halo.app.webhook.WebhookEventType;
import run.halo.app.webhook.dispatcher.WebhookEventDispatcher;
import run.halo.app.webhook.entity.DeliveryStatus;
import run.halo.app.webhook.entity.Webhook;
import run.halo.app.webhook.entity.WebhookDeliveryLog;
import run.halo.app.webhook.entity.WebhookEvent;
import run.halo.app.webhook.model.EventTypeResponse;
import run.halo.app.webhook.model.WebhookDeliveryLogResponse;
import run.halo.app.webhook.model.WebhookDeliveryLogSummaryResponse;
import run.halo.app.webhook.model.WebhookRequest;
import run.halo.app.webhook.model.WebhookResponse;
import run.halo.app.webhook.model.WebhookTestResponse;
import run.halo.app.webhook.repository.WebhookDeliveryLogRepository;
import run.halo.app.webhook.repository.WebhookEventRepository;
import run.halo.app.webhook.repository.WebhookRepository;
import run.halo.app.webhook.service.WebhookService;

/**
 * Webhook management service implement.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WebhookServiceImpl implements WebhookService {

  /**
   * Holds webhook rows only; the subscribed event types are separate rows in
   * webhookEventRepository, written by create and update.
   */
  private final WebhookRepository webhookRepository;
  private final WebhookEventRepository webhookEventRepository;
  private final WebhookDeliveryLogRepository deliveryLogRepository;
  private final WebhookEventDispatcher webhookEventDispatcher;

  @Override
  public Mono<ListResult<WebhookResponse>> list(Pageable pageable, String keyword, Boolean enabled) {
    // Fetches one page using limit and offset from the Pageable, then zips it with the total
    // count. The ListResult page is 1-based, so page 0 of size 10 (offset 0) is reported as page
    // 1. flatMapSequential keeps the repository order even though each toResponse runs its own
    // query.
    return webhookRepository.findAllByKeywordAndEnabled(
            keyword,
            enabled,
            pageable.getPageSize(),
            pageable.getOffset())
        .flatMapSequential(this::toResponse)
        .collectList()
        .zipWith(webhookRepository.countByKeywordAndEnabled(keyword, enabled))
        .map(tuple ->
            new ListResult<>(
                pageable.getPageNumber() + 1,
                pageable.getPageSize(),
                tuple.getT2(),
                tuple.getT1()));
  }

  @Override
  public Mono<WebhookResponse> getById(Long id) {
    // An unknown id yields an empty Mono, not an error.
    return webhookRepository.findById(id).flatMap(this::toResponse);
  }

  @Override
  @Transactional
  public Mono<WebhookResponse> create(WebhookRequest request) {
    // A secret is required on create; a null or blank secret produces a BadRequestException error
    // signal.
    if (request.secret() != null && !request.secret().isBlank()) {
      // Runs before any Mono is built, so invalid event types throw synchronously from create
      // itself.
      List<String> eventTypes = validateEventTypes(request.eventTypes());
      var webhook =
          Webhook.builder()
              .name(request.name())
              .url(request.url())
              .secret(request.secret())
              .enabled(request.enabled())
              .createdAt(Instant.now())
              .updatedAt(Instant.now())
              .build();

      return webhookRepository
          .save(webhook)
          .flatMap(saved -> {
            // The event rows need the generated id, so they can only be built after the webhook is
            // saved.
            var events = eventTypes.stream()
                .map(et -> WebhookEvent.builder()
                    .webhookId(saved.getId())
                    .eventType(et)
                    .build())
                .toList();
            // then(Mono.just(saved)) waits for every event row to be stored, so toResponse reads
            // the new subscriptions.
            return webhookEventRepository.saveAll(events)
                .then(Mono.just(saved));
          })
          .flatMap(this::toResponse);
    }
    return Mono.error(new BadRequestException("Secret must not be blank"));
  }

  @Override
  @Transactional
  public Mono<WebhookResponse> update(Long id, WebhookRequest request) {
    // Validation runs before the lookup, so a bad event type fails even for an unknown id. A
    // missing webhook makes the whole chain complete empty.
    List<String> eventTypes = validateEventTypes(request.eventTypes());

    return webhookRepository
        .findById(id)
        .flatMap(webhook -> {
          webhook.setName(request.name());
          webhook.setUrl(request.url());
          // A null or blank secret keeps the stored one, so update cannot clear a secret.
          if (request.secret() != null && !request.secret().isBlank()) {
            webhook.setSecret(request.secret());
          }
          webhook.setEnabled(request.enabled());
          webhook.setUpdatedAt(Instant.now());
          // The event rows are replaced after this save. thenMany starts the inserts only once the
          // delete has finished. For example, stored [A, B] with request [B, C] deletes A and B,
          // then inserts B and C.
          return webhookRepository.save(webhook);
        })
        .flatMap(saved ->
            webhookEventRepository
                .deleteAllByWebhookId(saved.getId())
                .thenMany(
                    Flux.fromIterable(eventTypes)
                        .flatMap(et ->
                            webhookEventRepository.save(
                                WebhookEvent.builder()
                                    .webhookId(saved.getId())
                                    .eventType(et)
                                    .build())))
                .then(Mono.just(saved)))
        .flatMap(this::toResponse);
  }

  @Override
  @Transactional
  public Mono<Void> delete(Long id) {
    return webhookRepository.deleteById(id);
  }

  @Override
  public Mono<ListResult<WebhookDeliveryLogSummaryResponse>> listDeliveryLogs(
      Long webhookId, Pageable pageable, String keyword, String status, String eventType) {
    // Uses the same paging and counting pattern as list. The mapping is synchronous, so a plain
    // map suffices.
    return deliveryLogRepository
        .findAllByWebhookIdWithFilters(
            webhookId, keyword, status, eventType, pageable.getPageSize(), pageable.getOffset())
        .map(this::toSummaryResponse)
        .collectList()
        .zipWith(
            deliveryLogRepository.countByWebhookIdWithFilters(
                webhookId, keyword, status, eventType))
        .map(tuple ->
            new ListResult<>(
                pageable.getPageNumber() + 1,
                pageable.getPageSize(),
                tuple.getT2(),
                tuple.getT1()));
  }

  @Override
  public Mono<WebhookDeliveryLogResponse> getDeliveryLog(Long webhookId, Long logId) {
    // A missing log is a BadRequestException. A log owned by another webhook is also rejected: log
    // 7 of webhook 2 requested under webhook 3 fails.
    return deliveryLogRepository.findById(logId)
        .switchIfEmpty(Mono.error(new BadRequestException("Delivery log not found: " + logId)))
        .flatMap(log -> {
          if (!log.getWebhookId().equals(webhookId)) {
            return Mono.error(new BadRequestException(
                "Delivery log " + logId + " does not belong to webhook " + webhookId));
          }
          return Mono.just(log);
        })
        .map(this::toDeliveryLogResponse);
  }

  @Override
  public Mono<List<EventTypeResponse>> getEventTypes() {
    // Builds one entry per WebhookEventType constant, in declaration order, on every call.
    List<EventTypeResponse> types = Arrays.stream(WebhookEventType.values())
        .map(et -> new EventTypeResponse(et.name(), et.getCategory(), et.getDescription()))
        .toList();
    return Mono.just(types);
  }

  @Override
  public Mono<WebhookTestResponse> sendTestEvent(Long webhookId) {
    // The dispatcher returns the log it saved, and that log's id and delivery id form the
    // response.
    return webhookRepository.findById(webhookId)
        .switchIfEmpty(Mono.error(new BadRequestException("Webhook not found: " + webhookId)))
        .flatMap(webhookEventDispatcher::sendTestEvent)
        .map(savedLog -> new WebhookTestResponse(savedLog.getId(), savedLog.getDeliveryId()));
  }

  @Override
  public Mono<Void> redeliver(Long webhookId, Long logId) {
    // Performs the same existence and ownership checks as getDeliveryLog, but signals
    // IllegalArgumentException instead.
    return deliveryLogRepository.findById(logId)
        .switchIfEmpty(Mono.error(new IllegalArgumentException("Delivery log not found: " + logId)))
        .flatMap(originalLog -> {
          if (!originalLog.getWebhookId().equals(webhookId)) {
            return Mono.error(new IllegalArgumentException(
                "Delivery log " + logId + " does not belong to webhook " + webhookId));
          }

          // Create a new PENDING delivery log for the redelivery
          var newLog = WebhookDeliveryLog.builder()
              .webhookId(originalLog.getWebhookId())
              .eventType(originalLog.getEventType())
              .requestUrl(originalLog.getRequestUrl())
              .requestHeaders("")
              .requestBody(originalLog.getRequestBody())
              .responseStatus(0)
              .responseBody("")
              .durationMs(0)
              .success(false)
              .attemptNumber(1)
              .deliveryId(originalLog.getDeliveryId())  // Keep same delivery ID
              .parentLogId(logId)  // Link to original log
              .status(DeliveryStatus.PENDING.name())
              .createdAt(Instant.now())
              .build();

          // The new log is saved first, so the dispatcher receives a persisted row with an id. It
          // keeps the original deliveryId, links back through parentLogId, and restarts
          // attemptNumber at 1 with empty response fields. The Mono completes when retryDelivery
          // completes.
          return deliveryLogRepository.save(newLog)
              .flatMap(savedLog -> webhookEventDispatcher.retryDelivery(savedLog));
        });
  }

  /**
   * Null or empty input throws "must not be empty". Each name must exactly match an enum constant
   * name, and the first unknown one throws. Duplicates are dropped in first-seen order, so [A, B,
   * A] becomes [A, B].
   */
  private static List<String> validateEventTypes(List<String> eventTypes) {
    return Optional.ofNullable(eventTypes)
        .filter(it -> !it.isEmpty())
        .map(et -> {
          // Validate event types against WebhookEventType enum
          for (String eventType : et) {
            // Scans every enum constant for each requested name.
            var isValid = Arrays.stream(WebhookEventType.values())
                .anyMatch(wet -> wet.name().equals(eventType));
            if (!isValid) {
              throw new BadRequestException("Unknown event type: " + eventType);
            }
          }
          return et.stream().distinct().toList();
        })
        .orElseThrow(() -> new BadRequestException("Event types must not be empty"));
  }

  /**
   * Issues one event-type query per webhook. The secret itself is never returned, only whether a
   * non-blank one exists. A null enabled flag is reported as false.
   */
  private Mono<WebhookResponse> toResponse(Webhook webhook) {
    return webhookEventRepository
        .findAllByWebhookId(webhook.getId())
        .map(WebhookEvent::getEventType)
        .collectList()
        .map(eventTypes ->
            new WebhookResponse(
                webhook.getId(),
                webhook.getName(),
                webhook.getUrl(),
                Boolean.TRUE.equals(webhook.getEnabled()),
                webhook.getSecret() != null && !webhook.getSecret().isBlank(),
                eventTypes,
                webhook.getCreatedAt(),
                webhook.getUpdatedAt()));
  }

  /**
   * A null success flag becomes false; headers and bodies are left out of the summary.
   */
  private WebhookDeliveryLogSummaryResponse toSummaryResponse(WebhookDeliveryLog log) {
    return new WebhookDeliveryLogSummaryResponse(
        log.getId(),
        log.getEventType(),
        log.getRequestUrl(),
        log.getResponseStatus(),
        log.getDurationMs(),
        Boolean.TRUE.equals(log.getSuccess()),
        log.getErrorMessage(),
        log.getAttemptNumber(),
        log.getCreatedAt(),
        log.getDeliveryId(),
        log.getParentLogId(),
        log.getStatus(),
        log.getNextRetryAt());
  }

  /**
   * Unlike the summary, this includes request and response headers and bodies; a null success flag
   * again becomes false.
   */
  private WebhookDeliveryLogResponse toDeliveryLogResponse(WebhookDeliveryLog log) {
    return new WebhookDeliveryLogResponse(
        log.getId(),
        log.getEventType(),
        log.getRequestUrl(),
        log.getRequestHeaders(),
        log.getRequestBody(),
        log.getResponseStatus(),
        log.getResponseBody(),
        log.getResponseHeaders(),
        log.getDurationMs(),
        Boolean.TRUE.equals(log.getSuccess()),
        log.getErrorMessage(),
        log.getAttemptNumber(),
        log.getCreatedAt(),
        log.getDeliveryId(),
        log.getParentLogId(),
        log.getStatus(),
        log.getNextRetryAt());
  }
}
