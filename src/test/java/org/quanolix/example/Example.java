/*
 * Builds an in-memory Jena model and a manager on one namespace, then a PersonRepository from the
 * factory. It saves three people and prints a lookup by id, a two-key sort, a page, a
 * specification filter and a @Query method.
 */
package org.quanolix.example;

import java.util.List;

import org.apache.jena.rdf.model.ModelFactory;
import org.quanolix.rdf.RdfEntityManager;
import org.quanolix.springdata.Query;
import org.quanolix.springdata.QuanoLixRepository;
import org.quanolix.springdata.QuanoLixRepositoryFactory;
import org.springframework.data.annotation.Id;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/** The library's start: a repository of people on a Jena in-memory model. */
public class Example {

    public static class Person {
        @Id
        String id;
        String name;
        int age;

        /**
         * find creates entities through the declared no-argument constructor, so removing this
         * breaks every read.
         */
        Person() {
        }

        public Person(String id, String name, int age) {
            this.id = id;
            this.name = name;
            this.age = age;
        }

        @Override
        public String toString() {
            return id + ":" + name + ":" + age;
        }
    }

    public interface PersonRepository extends QuanoLixRepository<Person, String> {
        /**
         * The ex: prefix must equal the manager's namespace, because save writes predicates as
         * namespace plus field name and the type as namespace plus simple class name. With ages
         * 36, 41 and 36, the filter at 40 keeps only Alan.
         */
        @Query("PREFIX ex: <http://example.org/people#> SELECT ?name WHERE { "
                + "?p a ex:Person ; ex:name ?name ; ex:age ?age FILTER(?age >= :age) } ORDER BY ?name")
        List<String> namesFromAge(int age);
    }

    public static void main(String[] args) {
        RdfEntityManager em = new RdfEntityManager(ModelFactory.createDefaultModel(),
                "http://example.org/people#");
        PersonRepository people = new QuanoLixRepositoryFactory(em).getRepository(PersonRepository.class);
        people.saveAll(List.of(new Person("p1", "Ada", 36), new Person("p2", "Alan", 41),
                new Person("p3", "Grace", 36)));
        System.out.println("findById(p1): " + people.findById("p1").orElseThrow());
        // Alan (41) comes first, and Ada and Grace tie at 36, so the name order puts Ada before
        // Grace.
        System.out.println("by age descending, then name: "
                + people.findAll(Sort.by(Sort.Order.desc("age"), Sort.Order.asc("name"))));
        // Page 0 of size 2 by name holds Ada and Alan, and Grace falls on page 1.
        System.out.println("page 0 of size 2 by name: "
                + people.findAll(PageRequest.of(0, 2, Sort.by("name"))).getContent());
        System.out.println("aged 36: " + people.findAll(q -> q.where("age", 36)));
        System.out.println("names from age 40: " + people.namesFromAge(40));
    }
}
