/*
 * Immutable episode: the id used in stream queries and the name shown for it.
 */
package by.renvitro.parser;

public class Episode {
    private final String id;
    private final String name;

    public Episode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
