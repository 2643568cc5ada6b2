/*
 * Pairs a translation's id with its label and with that translation's seasons. The id is sent as
 * the t parameter of stream queries, and the label is what MovieActivity's spinner shows.
 */
package by.renvitro.parser;

import java.util.List;

/**
 * One translation of a movie, with its seasons.
 */
public class SeasonsInfo {
    private final String translationId;
    private final String translationInfo;
    /**
     * Holds Season objects, each with its own Episodes; empty for a film.
     */
    private final List<Season> episodes;

    public SeasonsInfo(String translationId, String translationInfo, List<Season> episodes) {
        this.translationId = translationId;
        this.translationInfo = translationInfo;
        this.episodes = episodes;
    }

    public String getTranslationId() {
        return translationId;
    }

    public String getTranslationInfo() {
        return translationInfo;
    }

    public List<Season> getEpisodes() {
        return episodes;
    }
}
