package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

import forum.StandInForum;
import site.StandInSite;

/**
 * The app as a user starts it, against the stand-in site and forum on this machine (the forum's
 * data fresh for each test): the site address setting points at them, MainActivity is started,
 * and helpers open modules and sync.
 */
public class AppRule extends ExternalResource {
    private static StandInSite site;
    public ApplicationContext app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Override
    protected void before() throws Throwable {
        if (System.getProperty("showLog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        if (site == null) site = new StandInSite(new File("stubs/site/www"), 0);
        else site.server().removeContext("/forum/xmlrpc");
        new StandInForum(new File("stubs/forum/forum.json")).mount(site.server(), "/forum/xmlrpc");
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("preferences", 0).edit().putString("SiteUrl", site.url()).commit();
        app.preferences.reload();
        validateNetwork();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The device's network passes its internet check, as a connected phone's does; apps that
     * wait for a validated network (the download manager) are told.
     */
    private void validateNetwork() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onCapabilitiesChanged(network, capabilities);
    }

    public String siteUrl() {
        return site.url();
    }

    /**
     * Syncs every feed, as a pull to refresh on the All list does, and waits for it to end.
     */
    public void syncAll() {
        app.syncManager.syncAll(true);
        Waits.until(() -> app.getSyncCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a module as a tap on its home row does, and waits until its screen is up.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T open(long moduleId) {
        activity.openModule(null, moduleId, null, true, true);
        Waits.until(() -> content() != null && content().isResumed());
        return (T) content();
    }

    public Fragment content() {
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /**
     * Taps an entry of the options menu.
     */
    public void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog on screen now, after the main looper ran.
     */
    public Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps a view of the dialog on screen.
     */
    public void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
