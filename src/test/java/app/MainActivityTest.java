/*
 * Checks that on a fresh start the home list shows one row for each shipped module, titled with
 * the module names in the metadata's order.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.complete.christian.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheShippedModulesOnTheHomeList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView home = activity.findViewById(R.id.home_list);
        // Runs the main looper until the adapter has rows, failing if that takes too long.
        Waits.until(() -> home.getAdapter().getItemCount() > 0);
        // The list is measured and laid out by hand in a tall 1080x8000 area so that its rows are
        // bound as children; only the children that are laid out are read below.
        home.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        home.layout(0, 0, 1080, 8000);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < home.getChildCount(); i++) {
            TextView title = home.getChildAt(i).findViewById(R.id.home_item_title);
            // Rows without a title view are skipped.
            if (title != null) titles.add(title.getText().toString());
        }
        List<String> shipped = new ArrayList<>();
        for (MetadataModule module : ((ApplicationContext) activity.getApplication()).metadata.MetadataModules)
            shipped.add(module.Name);
        // The collected titles must match the shipped module names exactly, in the same count and
        // order.
        assertEquals(shipped, titles);
    }
}
