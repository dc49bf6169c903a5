package run.halo.seo.tools.push;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Counts the successful pushes to Google per day, the unit of Google's push quota.
 */
@Component
public class PushQuotaTracker {

    private final Map<LocalDate, Integer> googleSuccesses = new ConcurrentHashMap<>();

    public void recordGoogleSuccess() {
        LocalDate today = LocalDate.now();
        googleSuccesses.keySet().removeIf(day -> day.isBefore(today));
        googleSuccesses.merge(today, 1, Integer::sum);
    }
}
