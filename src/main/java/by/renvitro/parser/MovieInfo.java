/*
 * Immutable record of one movie. The short constructor builds the listing entry seen on list
 * pages; the full one builds the movie page's version, with the description and translations.
 */
package by.renvitro.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie as listed; the full info also holds its description and one SeasonsInfo per
 * translation (with no seasons for a film).
 */
public class MovieInfo {
    private final String id;
    private final String name;
    private final String link;
    private final String img;
    private final String info;
    private final boolean series;
    /**
     * Null in listing entries built by the short constructor.
     */
    private final String description;
    /**
     * One element per translation, each holding that translation's seasons.
     */
    private final List<SeasonsInfo> seasons;

    public MovieInfo(String id, String name, String link, String img, String info, boolean series) {
        // The short form gives a null description and a new empty list, so getSeasons is never
        // null for a listing entry.
        this(id, name, link, img, info, series, null, new ArrayList<SeasonsInfo>());
    }

    public MovieInfo(String id, String name, String link, String img, String info, boolean series,
                     String description, List<SeasonsInfo> seasons) {
        this.id = id;
        this.name = name;
        this.link = link;
        this.img = img;
        this.info = info;
        this.series = series;
        this.description = description;
        // The list is stored as given, not copied, so later changes to it show through getSeasons.
        this.seasons = seasons;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getImg() {
        return img;
    }

    public String getInfo() {
        return info;
    }

    public boolean isSeries() {
        return series;
    }

    public String getDescription() {
        return description;
    }

    public List<SeasonsInfo> getSeasons() {
        return seasons;
    }
}
