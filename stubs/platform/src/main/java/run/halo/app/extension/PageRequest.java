package run.halo.app.extension;

import org.springframework.data.domain.Sort;

/**
 * Platform stand-in: a 1-based page of a listing; size 0 means everything.
 */
public record PageRequest(int pageNumber, int pageSize, Sort sort) {
}
