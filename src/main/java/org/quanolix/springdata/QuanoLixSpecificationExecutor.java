/*
 * Declares reads that take a QuanoLixSpecification narrowing an EntityQuery. The Sort overload
 * adds ordering, the Pageable overload adds a page with the total match count, and count takes no
 * order.
 */
package org.quanolix.springdata;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/** Finds and counts the entities that a {@link QuanoLixSpecification} keeps. */
public interface QuanoLixSpecificationExecutor<T> {

    List<T> findAll(QuanoLixSpecification<T> specification);

    List<T> findAll(QuanoLixSpecification<T> specification, Sort sort);

    Page<T> findAll(QuanoLixSpecification<T> specification, Pageable pageable);

    long count(QuanoLixSpecification<T> specification);
}
