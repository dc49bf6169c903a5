package run.halo.app.webhook.service;

import java.util.List;

import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.app.webhook.model.EventTypeResponse;
import run.halo.app.webhook.model.WebhookDeliveryLogResponse;
import run.halo.app.webhook.model.WebhookDeliveryLogSummaryResponse;
import run.halo.app.webhook.model.WebhookRequest;
import run.halo.app.webhook.model.WebhookResponse;
import run.halo.app.webhook.model.WebhookTestResponse;

/**
 * Webhook management service.
 *
 * <ul>
 *   <li>Create / update / delete webhooks
 *   <li>Query webhook list
 *   <li>Query delivery logs
 *   <li>Get available event types
 *   <li>Redeliver events
 * </ul>
 */
public interface WebhookService {

  /**
   * Page query webhook list.
   *
   * @param pageable pagination parameters
   * @param keyword keyword
   * @param enabled enabled status
   */
  Mono<ListResult<WebhookResponse>> list(Pageable pageable, String keyword, Boolean enabled);

  /** Get webhook details. */
  Mono<WebhookResponse> getById(Long id);

  /** Create webhook. */
  Mono<WebhookResponse> create(WebhookRequest request);

  /** Update webhook. */
  Mono<WebhookResponse> update(Long id, WebhookRequest request);

  /** Delete webhook. */
  Mono<Void> delete(Long id);

  /**
   * Get webhook delivery logs.
   *
   * @param webhookId webhook ID
   * @param pageable pagination parameters
   * @param keyword keyword
   * @param status delivery status
   * @param eventType event type
   */
  Mono<ListResult<WebhookDeliveryLogSummaryResponse>> listDeliveryLogs(
      Long webhookId, Pageable pageable, String keyword, String status, String eventType);

  /** Get delivery log details. */
  Mono<WebhookDeliveryLogResponse> getDeliveryLog(Long webhookId, Long logId);

  /** Get all available event types. */
  Mono<List<EventTypeResponse>> getEventTypes();

  /**
   * Redeliver a webhook event.
   *
   * @param webhookId webhook ID
   * @param logId original delivery log ID to redeliver
   */
  Mono<Void> redeliver(Long webhookId, Long logId);

  /**
   * Send a test event to verify webhook configuration.
   *
   * @param webhookId webhook ID
   * @return test response
   */
  Mono<WebhookTestResponse> sendTestEvent(Long webhookId);
}
