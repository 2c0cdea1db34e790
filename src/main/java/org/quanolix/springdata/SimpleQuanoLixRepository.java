/*
 * Serves the standard repository operations for one domain class by handing each call to the RDF
 * entity manager, with the class fixed at construction and ids as strings. The sort, page and
 * specification methods each start a fresh entity query; a specification refines it first, then
 * applySort adds the ordering, and the query is either listed or paged into a PageImpl.
 */
package org.quanolix.springdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.quanolix.rdf.EntityQuery;
import org.quanolix.rdf.RdfEntityManager;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

class SimpleQuanoLixRepository<T> implements QuanoLixRepository<T, String> {

    private final Class<T> domainType;
    private final RdfEntityManager em;

    SimpleQuanoLixRepository(Class<T> domainType, RdfEntityManager em) {
        this.domainType = domainType;
        this.em = em;
    }

    @Override
    public <S extends T> S save(S entity) {
        em.save(entity);
        return entity;
    }

    @Override
    public <S extends T> List<S> saveAll(Iterable<S> entities) {
        List<S> out = new ArrayList<>();
        // Copies the iterable into a list so the entity manager receives one list; the same entity
        // objects are then returned, not reloaded copies.
        entities.forEach(out::add);
        em.saveAll(out);
        return out;
    }

    @Override
    public Optional<T> findById(String id) {
        return Optional.ofNullable(em.find(domainType, id));
    }

    @Override
    public boolean existsById(String id) {
        // Existence is decided by loading the entity: a null from em.find gives an empty Optional
        // and so false.
        return findById(id).isPresent();
    }

    @Override
    public List<T> findAll() {
        return em.findAll(domainType);
    }

    @Override
    public List<T> findAllById(Iterable<String> ids) {
        List<String> list = new ArrayList<>();
        ids.forEach(list::add);
        return em.findAllByIds(domainType, list);
    }

    @Override
    public long count() {
        return em.count(domainType);
    }

    @Override
    public void deleteById(String id) {
        em.delete(domainType, id);
    }

    @Override
    public void delete(T entity) {
        // The id is read from the entity through em.idOf, so deleteAll(entities) removes each
        // entity by id, one call per entity.
        em.delete(domainType, em.idOf(entity));
    }

    @Override
    public void deleteAllById(Iterable<? extends String> ids) {
        // One delete call per id, in iteration order.
        ids.forEach(id -> em.delete(domainType, id));
    }

    @Override
    public void deleteAll(Iterable<? extends T> entities) {
        entities.forEach(this::delete);
    }

    @Override
    public void deleteAll() {
        em.deleteAll(domainType);
    }

    // --- Sort / Pageable ---

    @Override
    public List<T> findAll(Sort sort) {
        EntityQuery<T> q = em.query(domainType);
        applySort(q, sort);
        return q.list();
    }

    @Override
    public Page<T> findAll(Pageable pageable) {
        EntityQuery<T> q = em.query(domainType);
        applySort(q, pageable.getSort());
        // Page numbers are zero-based as Pageable defines them. An unpaged Pageable gets one page
        // with every match.
        if (pageable.isUnpaged()) {
            // With no paging every match is listed, and the total is the list size, so 7 matches
            // give one page of 7 with total 7.
            List<T> all = q.list();
            return new PageImpl<>(all, pageable, all.size());
        }
        // The page index is passed through unchanged with the page size, and the query's own
        // total, not the item count, becomes the PageImpl total so the page count reflects all
        // matches.
        EntityQuery.Paged<T> p = q.page(pageable.getPageNumber(), pageable.getPageSize());
        return new PageImpl<>(p.items(), pageable, p.total());
    }

    // --- QuanoLixSpecificationExecutor ---

    @Override
    public List<T> findAll(QuanoLixSpecification<T> specification) {
        return specification.apply(em.query(domainType)).list();
    }

    @Override
    public List<T> findAll(QuanoLixSpecification<T> specification, Sort sort) {
        EntityQuery<T> q = specification.apply(em.query(domainType));
        applySort(q, sort);
        return q.list();
    }

    @Override
    public Page<T> findAll(QuanoLixSpecification<T> specification, Pageable pageable) {
        EntityQuery<T> q = specification.apply(em.query(domainType));
        applySort(q, pageable.getSort());
        if (pageable.isUnpaged()) {
            List<T> all = q.list();
            return new PageImpl<>(all, pageable, all.size());
        }
        EntityQuery.Paged<T> p = q.page(pageable.getPageNumber(), pageable.getPageSize());
        return new PageImpl<>(p.items(), pageable, p.total());
    }

    @Override
    public long count(QuanoLixSpecification<T> specification) {
        // Counts the matches of the refined query without loading them as a list.
        return specification.apply(em.query(domainType)).count();
    }

    static void applySort(EntityQuery<?> q, Sort sort) {
        // The first order becomes orderBy and each later one thenBy, so sorting by name then age
        // descending gives orderBy("name", false) then thenBy("age", true); an empty Sort adds no
        // ordering.
        boolean first = true;
        for (Sort.Order o : sort) {
            if (first) {
                q.orderBy(o.getProperty(), o.isDescending());
                first = false;
            } else {
                q.thenBy(o.getProperty(), o.isDescending());
            }
        }
    }
}
