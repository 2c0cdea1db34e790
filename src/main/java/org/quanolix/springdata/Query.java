package org.quanolix.springdata;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a repository method as backed by a SPARQL string. Named parameters
 *  ({@code :name}) bind to same-named method parameters. For record-typed rows the
 *  SELECT projection variables must equal the record component names. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Query {
    /**
     * Each :name binds to a parameter's compiled name. A method with one parameter also binds any
     * unmatched placeholder to it.
     */
    String value();
}
