/*
 * Pairs an Application with its page path, for example name abc gives /maxkb-apps/abc.
 */
package run.halo.maxkb.record;

import run.halo.maxkb.extension.Application;

public record ApplicationListVo(Application application, String appUri) {
    public static ApplicationListVo of(Application app) {
        return new ApplicationListVo(app, "/maxkb-apps/" + app.getMetadata().getName());
    }
}
