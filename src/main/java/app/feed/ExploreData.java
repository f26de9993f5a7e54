package app.feed;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the explore list: a header, the search box, and per module type a group row
 * followed by its modules.
 */
public class ExploreData {
    public List<ExploreItem> items = new ArrayList<>();

    public static class ExploreItem {
        /**
         * "_HEADER", "_GROUP", "_SEARCH", or the module type of a module row.
         */
        public String type;
        public Long id;
        public String title;
        public String subtitle;
        public List<String> images;
        public boolean selected;
    }
}
