/*
 * Serves per-form submission analytics over a reactive GET route. The handler reads the form
 * template name and an optional day range, lists the Entry objects whose spec names that form, and
 * drops those created outside the range. It then folds the remaining entries into one
 * AnalyticsAccumulator. The accumulator counts tracking values, device values and submissions per
 * local day, and turns those counts into an AnalyticsResult with percentages of the total. A
 * failure during listing or folding is logged and answered with 400, using the error message as
 * the body.
 */
package run.halo.contact.form.analytics;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.contact.form.entry.Entry;

@Slf4j
@Component
@RequiredArgsConstructor
public class AnalyticsEndpoint implements CustomEndpoint {

    /**
     * Reactive client used to list Entry extensions; Lombok's required-args constructor injects
     * it.
     */
    private final ReactiveExtensionClient client;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "api.form.halo.run/v1alpha1/analytics";
        // One route is declared; its docs mark the path name as required and both dates as
        // optional, matching the handler's treatment of absent or blank dates as no bound.
        return SpringdocRouteBuilder.route()
            .GET(
                "analytics/{name}",
                this::getFormAnalytics,
                builder -> builder.operationId("GetFormAnalytics")
                    .description("Get form analytics data.")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .description("Form template name")
                    )
                    .parameter(parameterBuilder()
                        .name("startDate")
                        .in(ParameterIn.QUERY)
                        .description("Start date (yyyy-MM-dd)")
                    )
                    .parameter(parameterBuilder()
                        .name("endDate")
                        .in(ParameterIn.QUERY)
                        .description("End date (yyyy-MM-dd)")
                    )
                    .response(responseBuilder()
                        .implementation(AnalyticsResult.class)
                    )
                    .build()
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The group and version here match the prefix of the docs tag above.
        return GroupVersion.parseAPIVersion("api.form.halo.run/v1alpha1");
    }

    private Mono<ServerResponse> getFormAnalytics(ServerRequest request) {
        var formTemplateName = request.pathVariable("name");
        // An absent query date becomes null, and a blank one is turned into a null bound below, so
        // that side of the range stays open.
        var startDateStr = request.queryParam("startDate").orElse(null);
        var endDateStr = request.queryParam("endDate").orElse(null);

        // Parse date range
        var formatter = DateTimeFormatter.ISO_LOCAL_DATE;
        // Both dates are read as midnight in the JVM default zone, so the window moves with the
        // server's zone; a malformed date is answered with 400, as the other errors below are.
        Instant startInstant;
        Instant endInstant;
        try {
            startInstant = StringUtils.hasText(startDateStr)
                ? LocalDate.parse(startDateStr, formatter).atStartOfDay(ZoneId.systemDefault()).toInstant()
                : null;
            // The end date is made inclusive by moving to midnight of the next day, which
            // filterByDateRange treats as an exclusive bound; an endDate of day D keeps everything
            // created before the start of D+1.
            endInstant = StringUtils.hasText(endDateStr)
                ? LocalDate.parse(endDateStr, formatter).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()
                : null;
        } catch (DateTimeParseException e) {
            return ServerResponse.badRequest().bodyValue(e.getMessage());
        }

        // Get all entries for form
        return client.list(Entry.class, entry ->
                    Objects.equals(
                        Optional.ofNullable(entry.getSpec())
                            .map(Entry.EntrySpec::getFormTemplateName)
                            .orElse(null),
                        formTemplateName),
                null
            )
            .filter(entry -> filterByDateRange(entry, startInstant, endInstant))
            .reduce(new AnalyticsAccumulator(), (accumulator, entry) -> {
                accumulator.addEntry(entry);
                return accumulator;
            })
            .map(AnalyticsAccumulator::toAnalyticsResult)
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(e -> {
                log.error("Failed to get form analytics", e);
                return ServerResponse.badRequest().bodyValue(e.getMessage());
            });
    }

    /**
     * The start bound is inclusive and the end bound exclusive; an entry without a creation
     * timestamp is dropped, so every entry that reaches the accumulator has one.
     */
    private boolean filterByDateRange(Entry entry, Instant startInstant, Instant endInstant) {
        if (entry.getMetadata().getCreationTimestamp() == null) {
            return false;
        }
        var creationTime = entry.getMetadata().getCreationTimestamp();

        if (startInstant != null && creationTime.isBefore(startInstant)) {
            return false;
        }
        if (endInstant != null && !creationTime.isBefore(endInstant)) {
            return false;
        }
        return true;
    }

    /**
     * Counters filled one entry at a time by the reduce above; each map is keyed by the raw field
     * value.
     */
    private static class AnalyticsAccumulator {
        private long totalSubmissions = 0;
        private final Map<String, Long> sourceCount = new HashMap<>();
        private final Map<String, Long> mediumCount = new HashMap<>();
        private final Map<String, Long> campaignCount = new HashMap<>();
        private final Map<String, Long> deviceTypeCount = new HashMap<>();
        private final Map<String, Long> osCount = new HashMap<>();
        private final Map<String, Long> browserCount = new HashMap<>();
        /**
         * LinkedHashMap keeps day keys in the order they were first seen, which follows the
         * listing order rather than calendar order.
         */
        private final Map<String, Long> dailyTrend = new LinkedHashMap<>();

        public void addEntry(Entry entry) {
            // The total counts every entry, including those without tracking or device info, so
            // the counts in one category can sum to less than it.
            totalSubmissions++;

            // Extract tracking info
            Optional.ofNullable(entry.getSpec().getTrackingInfo())
                .ifPresent(trackingInfo -> {
                    incrementCount(sourceCount, trackingInfo.getUtmSource());
                    incrementCount(mediumCount, trackingInfo.getUtmMedium());
                    incrementCount(campaignCount, trackingInfo.getUtmCampaign());
                });

            // Extract device info
            Optional.ofNullable(entry.getSpec().getUserAccessInfo())
                .ifPresent(userAccessInfo -> {
                    incrementCount(deviceTypeCount, userAccessInfo.getDeviceType());
                    incrementCount(osCount, userAccessInfo.getOs());
                    incrementCount(browserCount, userAccessInfo.getBrowser());
                });

            // Daily trend
            Optional.ofNullable(entry.getMetadata().getCreationTimestamp())
                .ifPresent(timestamp -> {
                    // Days are bucketed in the JVM default zone, the same zone used to turn the
                    // query dates into bounds.
                    var dateKey = timestamp.atZone(ZoneId.systemDefault())
                        .toLocalDate()
                        .format(DateTimeFormatter.ISO_LOCAL_DATE);
                    dailyTrend.compute(dateKey, (k, v) -> v == null ? 1 : v + 1);
                });
        }

        /**
         * Null or blank values are skipped rather than counted under an empty name.
         */
        private void incrementCount(Map<String, Long> countMap, String key) {
            if (StringUtils.hasText(key)) {
                countMap.compute(key, (k, v) -> v == null ? 1 : v + 1);
            }
        }

        public AnalyticsResult toAnalyticsResult() {
            var result = new AnalyticsResult();
            result.setTotalSubmissions(totalSubmissions);

            // With no entries, the stat lists and dailyTrend stay null, and buildStatItems is
            // never reached with a zero divisor.
            if (totalSubmissions == 0) {
                return result;
            }

            result.setSourceStats(buildStatItems(sourceCount, totalSubmissions));
            result.setMediumStats(buildStatItems(mediumCount, totalSubmissions));
            result.setCampaignStats(buildStatItems(campaignCount, totalSubmissions));
            result.setDeviceTypeStats(buildStatItems(deviceTypeCount, totalSubmissions));
            result.setOsStats(buildStatItems(osCount, totalSubmissions));
            result.setBrowserStats(buildStatItems(browserCount, totalSubmissions));
            // The accumulator's own map is handed over, not copied.
            result.setDailyTrend(dailyTrend);

            return result;
        }

        /**
         * Percentage is on a 0 to 100 scale of all submissions: a value seen in 3 of 4 entries
         * gives count 3 and 75.0. Items are sorted by descending count, and ties keep the
         * HashMap's unspecified order.
         */
        private List<AnalyticsResult.StatItem> buildStatItems(Map<String, Long> countMap, long total) {
            return countMap.entrySet().stream()
                .map(e -> new AnalyticsResult.StatItem(e.getKey(), e.getValue(), (double) e.getValue() / total * 100.0))
                .sorted((a, b) -> Long.compare(b.getCount(), a.getCount()))
                .collect(Collectors.toList());
        }
    }
}
