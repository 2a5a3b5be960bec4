/*
 * Robolectric tests of the app-list screens and MyUtils.startApp. They run against a device that
 * has this app plus one extra package installed in setUp without a launcher activity. The tests
 * check that the chooser offers only launchable apps, that the full list shows every package but
 * hides the open button for the extra one, and that tapping or opening a launchable app starts
 * MainActivity.
 */
package com.telrilio.mymediapro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.util.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An installed app with no launcher activity.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.service";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.name = info.packageName;
        // Installed through the shadow package manager, so every activity and MyUtils see this
        // package as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void chooseAppListsLauncherAppsAndStartsTheOneTapped() {
        ChooseAppActivity activity = Robolectric.buildActivity(ChooseAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getCount()); // the app without a launcher is not offered
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.app_name), ((TextView) row.findViewById(R.id.title)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.telrilio.mymediapro.base.MainActivity", started.getComponent().getClassName());
    }

    @Test
    public void myAppShowsEveryInstalledAppAndOpensOnlyLaunchableOnes() {
        MyAppActivity activity = Robolectric.buildActivity(MyAppActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int own = -1, other = -1;
        // Groups are found by the package name held as each group's first child, because the group
        // order is not fixed.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Object pkg = adapter.getChild(i, 0);
            if (app.getPackageName().equals(pkg)) own = i;
            if ("org.example.service".equals(pkg)) other = i;
        }
        assertTrue(own >= 0 && other >= 0);
        FrameLayout parent = new FrameLayout(activity);
        assertEquals(app.getString(R.string.app_name),
                ((TextView) adapter.getGroupView(own, false, null, parent).findViewById(R.id.textGroup)).getText().toString());

        View otherChild = adapter.getChildView(other, 0, true, null, parent);
        assertEquals("org.example.service", ((TextView) otherChild.findViewById(R.id.textChild)).getText().toString());
        // The open button is hidden for the package that has no launcher.
        assertEquals(View.GONE, otherChild.findViewById(R.id.openApp).getVisibility());

        View ownChild = adapter.getChildView(own, 0, true, null, parent);
        View open = ownChild.findViewById(R.id.openApp);
        assertEquals(View.VISIBLE, open.getVisibility());
        // Starts the app's own launcher activity, which is checked by class name.
        open.performClick();
        assertEquals("com.telrilio.mymediapro.base.MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startingAnAppWithoutLauncherStartsNothing() {
        // Passes a package that exists but has no launcher activity, so nothing is started.
        MyUtils.startApp(app, "org.example.service");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
