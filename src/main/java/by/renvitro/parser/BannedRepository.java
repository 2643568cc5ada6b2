/*
 * Keeps links to leave out of listings, each with a reason; HDParser skips every link for which
 * isBanned is true.
 */
package by.renvitro.parser;

public interface BannedRepository {
    void addBan(String link, String reason);

    boolean isBanned(String link);
}
