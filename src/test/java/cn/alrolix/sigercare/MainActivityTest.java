/*
 * Checks MainActivity's start-up and its first-run guide. Launching loads the local index page
 * with universal file-URL access off and shows the launch image for 3 s of looper time. It also
 * turns a notification extra given at launch into a system_notice_msg call on the page. The guide
 * test pages through the view pager and follows the dot images and the dot bar's visibility.
 */
package cn.alrolix.sigercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.Bridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsPageHidesLaunchImageAndHandsLaunchNotificationToPage() {
        // JMessageExtra holds n_extras as a JSON string inside JSON. msgtype, title and content
        // become the second, fourth and fifth arguments, and the apostrophe in "Door's open" must
        // reach the script escaped as \'.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("cn.alrolix.sigercare", MainActivity.class.getName())
                .putExtra("JMessageExtra", "{\"msg_id\":\"7\",\"n_extras\":\"{\\\"msgtype\\\":\\\"alarm\\\",\\\"title\\\":\\\"Door's open\\\",\\\"content\\\":\\\"Hall\\\"}\"}");
        MainActivity activity = Bridge.launch(intent);
        WebView view = (WebView) Bridge.webView(activity).getView();
        assertEquals("https://localhost/index.html", shadowOf(view).getLastLoadedUrl());
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        assertNotNull(activity.launchView);

        // After 3 s of main-looper time the launch image is gone and the notification has been
        // handed to the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(activity.launchView);
        assertEquals("javascript:system_notice_msg('', 'alarm', '', 'Door\\'s open', 'Hall')",
                shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void guideShowsOverPageAndDotsFollowPages() {
        MainActivity activity = Bridge.launch();
        activity.setupViews();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setupViews adds the guide as the topmost child of the content view, over the page.
        assertSame(activity.guideView, content.getChildAt(content.getChildCount() - 1));
        assertEquals(4, activity.viewPager.getAdapter().getCount());

        // On each page from 1 to 3, that page's dot shows the rect image and the previous page's
        // dot the circle.
        for (int page = 1; page < 4; page++) {
            activity.viewPager.setCurrentItem(page, false);
            // The asserts below need currentPage and the dots updated before they run, so the main
            // looper is idled after each page change.
            Bridge.idle();
            assertEquals(page, activity.currentPage);
            assertEquals(R.drawable.ic_rect_dot, shadowOf(activity.dots[page].getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.ic_circle_dot, shadowOf(activity.dots[page - 1].getDrawable()).getCreatedFromResId());
        }
        // On the last page the dots are hidden; going back to page 0 shows them again while the
        // guide stays visible.
        assertEquals(View.INVISIBLE, activity.dotLayout.getVisibility());
        activity.viewPager.setCurrentItem(0, false);
        assertEquals(View.VISIBLE, activity.dotLayout.getVisibility());
        assertTrue(activity.guideView.isShown());
    }
}
