package app.feed;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the home list: a header row, a row per followed module, and a footer row.
 */
public class HomeData {
    public List<HomeItem> items = new ArrayList<>();

    public static class HomeItem {
        /**
         * The module's id; null on the header and footer rows.
         */
        public Long id;
        public boolean isHeader;
        public String title;
        /**
         * The badge text: the module's unread count, or null for none.
         */
        public String subtitle;
        public List<String> images;
    }
}
