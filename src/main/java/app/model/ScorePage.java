package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the account's score records: the page number, the page count and the records.
 */
public class ScorePage {
    private int number;
    private int totalPages;
    private final List<ScoreRecord> content = new ArrayList<>();

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public List<ScoreRecord> getContent() {
        return content;
    }
}
