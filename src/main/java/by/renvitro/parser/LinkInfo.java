/*
 * Immutable node of the category menu; as HDParser builds it, the tree is two levels deep.
 */
package by.renvitro.parser;

import java.util.List;

/**
 * A category (link, name, sub-categories) or, with search set, a search whose link is the query.
 */
public class LinkInfo {
    private final String link;
    private final String name;
    private final boolean search;
    /**
     * Null on the sub-categories HDParser builds; a top-level entry gets a list, which may be
     * empty.
     */
    private final List<LinkInfo> subLinks;

    public LinkInfo(String link, String name, boolean search, List<LinkInfo> subLinks) {
        this.link = link;
        this.name = name;
        this.search = search;
        this.subLinks = subLinks;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public boolean isSearch() {
        return search;
    }

    public List<LinkInfo> getSubLinks() {
        return subLinks;
    }
}
