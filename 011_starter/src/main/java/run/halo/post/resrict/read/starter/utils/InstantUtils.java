/*
 * Converts between strings and Instants, reading and writing local times in the JVM's default
 * zone.
 */
package run.halo.post.resrict.read.starter.utils;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class InstantUtils {

    /**
     * Attaching the system zone lets Instant.from resolve a minute-precision local value in the
     * form yyyy-MM-ddTHH:mm.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneOffset.systemDefault());

    public static Instant coverInstant(String date) {
        return Instant.from(formatter.parse(date));
    }

    public static Instant coverInstant(String date, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            return simpleDateFormat.parse(date).toInstant();
        }catch (Exception e){
            // Any parse failure returns the current time instead of throwing.
            return Instant.now();
        }
    }


    public static String coverDate(Instant instant) {
        // Output has second precision and uses the system default zone.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.systemDefault());
        return formatter.format(instant);
    }

}
