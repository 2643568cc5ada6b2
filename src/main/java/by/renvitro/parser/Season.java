/*
 * One season of one translation: an id for stream queries, a name to show, and its episodes in
 * page order.
 */
package by.renvitro.parser;

import java.util.List;

public class Season {
    private final String id;
    private final String name;
    private final List<Episode> episodes;

    public Season(String id, String name, List<Episode> episodes) {
        this.id = id;
        this.name = name;
        this.episodes = episodes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }
}
