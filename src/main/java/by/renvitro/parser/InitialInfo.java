/*
 * Start-screen data: the top-level categories with their sub-categories, and the year filter's
 * entries in page order.
 */
package by.renvitro.parser;

import java.util.List;

public class InitialInfo {
    private final List<LinkInfo> linksInfo;
    private final List<String> years;

    /**
     * The first year entry stands for all years.
     */
    public InitialInfo(List<LinkInfo> linksInfo, List<String> years) {
        this.linksInfo = linksInfo;
        this.years = years;
    }

    public List<LinkInfo> getLinksInfo() {
        return linksInfo;
    }

    public List<String> getYears() {
        return years;
    }
}
