/*
 * Tests the app state callbacks. registerCallback leaves a page's callback open, and every
 * toDevice or toCloud switch goes to each registered page as well as being answered on its own
 * call. unregisterCallback closes the page's callback with a final result that carries no data.
 * Registering a page id again replaces its earlier callback.
 */
package state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alrolix.sigercare.MainActivity;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.Bridge;
import testutil.Bridge.Results;

@RunWith(RobolectricTestRunner.class)
public class AppStateManagerTest {

    private static JSONObject data(Results r, int i) throws Exception {
        return r.json(i).getJSONObject("data");
    }

    @Test
    public void registeredPagesGetEveryChangeWhileRegistered() throws Exception {
        MainActivity activity = Bridge.launch();
        Results page1 = Bridge.call(activity, "registerCallback", "[{\"pageId\":\"p1\"}]");
        Results page2 = Bridge.call(activity, "registerCallback", "[{\"pageId\":\"p2\"}]");
        // The first result after registration reports state 1.
        assertEquals(1, data(page1, 0).getInt("state"));
        assertEquals(1, data(page2, 0).getInt("state"));

        // The answer to toDevice holds mode "device" and the device with its devId; toCloud's
        // answer holds mode "cloud" and no device.
        Results toDevice = Bridge.call(activity, "toDevice", "[{\"devId\":\"d1\",\"devIp\":\"127.0.0.1\"}]");
        assertEquals("device", data(toDevice, 0).getString("mode"));
        assertEquals("d1", data(toDevice, 0).getJSONObject("device").getString("devId"));
        Results toCloud = Bridge.call(activity, "toCloud", "[{}]");
        assertEquals("cloud", data(toCloud, 0).getString("mode"));
        assertFalse(data(toCloud, 0).has("device"));

        Bridge.call(activity, "unregisterCallback", "[{\"pageId\":\"p2\"}]");
        // Registering p1 again replaces its callback: the old one gets no more.
        Results page1b = Bridge.call(activity, "registerCallback", "[{\"pageId\":\"p1\"}]");
        // devIp is left out here, and the switch still succeeds.
        Results again = Bridge.call(activity, "toDevice", "[{\"devId\":\"d2\"}]");
        assertEquals("d2", data(again, 0).getJSONObject("device").getString("devId"));

        // p1 holds the initial state, d1 and cloud, but not d2, which went only to the callback
        // that replaced it.
        List<PluginResult> p1 = page1.await(3, 100);
        assertEquals(3, p1.size());
        assertEquals("d1", data(page1, 1).getJSONObject("device").getString("devId"));
        assertEquals("cloud", data(page1, 2).getString("mode"));

        List<PluginResult> p2 = page2.await(4, 100);
        assertEquals(4, p2.size());
        assertEquals("device", data(page2, 1).getString("mode"));
        assertEquals("cloud", data(page2, 2).getString("mode"));
        // The fourth result closes the unregistered callback: it has no data and keepCallback is
        // false.
        assertFalse(page2.json(3).has("data"));
        assertFalse(p2.get(3).getKeepCallback());

        List<PluginResult> p1b = page1b.await(2, 100);
        assertEquals(2, p1b.size());
        assertEquals("d2", data(page1b, 1).getJSONObject("device").getString("devId"));
        // Every result on a callback that is still registered keeps it open.
        for (PluginResult r : p1) assertTrue(r.getKeepCallback());
        for (PluginResult r : p1b) assertTrue(r.getKeepCallback());
    }
}
