/*
 * Pairs a group label with the application views filed under it.
 */
package run.halo.maxkb.record;

import java.util.List;

public record GroupListedApplication(String group, List<ApplicationListVo> applications) {
}
