/*
 * Declares template lookups: fetch one Application by id, and list the applications a user may
 * use, in grouped form.
 */
package run.halo.maxkb.finders;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.maxkb.extension.Application;
import run.halo.maxkb.record.GroupListedApplication;

public interface MaxKBFinder {

    Mono<Application> getById(String id);

    Mono<List<GroupListedApplication>> listGrantedForUser(String username);

}
