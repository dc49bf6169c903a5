/*
 * Serves search-engine traffic statistics to the console: daily totals, a distribution, and top
 * landing pages. Each route builds the same date window and passes it to SearchTrafficStore, which
 * does the aggregation. The window defaults to the last seven days and is capped at 90 days.
 */
package run.halo.seo.tools.endpoint;

import java.time.LocalDate;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.seo.tools.traffic.SearchTrafficStore;

@Component
@AllArgsConstructor
public class SearchTrafficEndpoint implements CustomEndpoint {

    private final SearchTrafficStore searchTrafficStore;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route()
            .GET("/search-traffic/-/stats", request -> {
                // An unparseable from or to becomes today instead of failing the request. For
                // example, from=abc with no to gives a window of just today.
                var from = parseDate(request.queryParam("from")
                    .orElse(LocalDate.now().minusDays(6).toString()));
                var to = parseDate(request.queryParam("to")
                    .orElse(LocalDate.now().toString()));
                // Moves from forward to exactly 90 days before to when the window is longer. A
                // from after to passes through unchanged.
                if (from.isBefore(to.minusDays(90))) {
                    from = to.minusDays(90);
                }
                var stats = searchTrafficStore.getStatsByDay(from, to);
                return ServerResponse.ok().bodyValue(stats);
            })
            .GET("/search-traffic/-/distribution", request -> {
                var from = parseDate(request.queryParam("from")
                    .orElse(LocalDate.now().minusDays(6).toString()));
                var to = parseDate(request.queryParam("to")
                    .orElse(LocalDate.now().toString()));
                if (from.isBefore(to.minusDays(90))) {
                    from = to.minusDays(90);
                }
                var stats = searchTrafficStore.getDistribution(from, to);
                return ServerResponse.ok().bodyValue(stats);
            })
            .GET("/search-traffic/-/landing-pages", request -> {
                var from = parseDate(request.queryParam("from")
                    .orElse(LocalDate.now().minusDays(6).toString()));
                var to = parseDate(request.queryParam("to")
                    .orElse(LocalDate.now().toString()));
                if (from.isBefore(to.minusDays(90))) {
                    from = to.minusDays(90);
                }
                // engine stays null when absent. A missing or non-numeric limit becomes 50, while
                // zero or negative values pass through.
                var engine = request.queryParam("engine").orElse(null);
                var limit = parseInt(request.queryParam("limit").orElse("50"), 50);
                var pages = searchTrafficStore.getTopLandingPages(from, to, engine, limit);
                return ServerResponse.ok().bodyValue(pages);
            })
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.seo.halo.run/v1alpha1");
    }

    /**
     * Catches any exception, not only parse errors, and answers with today's date.
     */
    private static LocalDate parseDate(String value) {
        try {
            return LocalDate.parse(value);
        } catch (Exception e) {
            return LocalDate.now();
        }
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
