package app.core.model;

import java.util.List;

/**
 * A FeedGroup module's JsonData: the Guids of the feeds it gathers.
 */
public class FeedGroupData {
    public List<String> feeds;
}
