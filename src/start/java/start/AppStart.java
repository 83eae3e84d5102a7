package start;

import android.content.Intent;

import cn.alrolix.sigercare.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.Bridge;

/**
 * The app's start (see README): launches MainActivity as Android does, then reads the file named by
 * -Dstart.calls, one bridge call per line ("action [json args]"), or a push delivery
 * ("push.message {json}", "push.opened {json}"), and prints every result of each call.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Bridge.launch();
        System.out.println("started " + activity.getClass().getName());
        List<String> names = new ArrayList<>();
        List<Bridge.Results> calls = new ArrayList<>();
        List<Integer> printed = new ArrayList<>();
        long wait = Long.getLong("start.wait", 3000);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            String args = parts.length > 1 ? parts[1] : "[]";
            System.out.println("> " + line);
            if (parts[0].startsWith("push.")) {
                Intent push = new Intent("cn.jpush.android.intent.RECEIVER_MESSAGE").setPackage(activity.getPackageName());
                if (parts[0].equals("push.message")) push.putExtra("kind", "message").putExtra("message", args);
                else push.putExtra("kind", "notification_opened").putExtra("extras", args);
                activity.sendBroadcast(push);
                Bridge.idle();
                continue;
            }
            Bridge.Results results = Bridge.call(activity, parts[0], args);
            names.add(parts[0]);
            calls.add(results);
            printed.add(0);
            results.await(1, wait);
            print(names, calls, printed);
        }
        long end = System.currentTimeMillis() + wait;
        while (System.currentTimeMillis() < end) {
            Bridge.idle();
            print(names, calls, printed);
            Thread.sleep(50);
        }
        print(names, calls, printed);
    }

    private static void print(List<String> names, List<Bridge.Results> calls, List<Integer> printed) {
        for (int i = 0; i < calls.size(); i++) {
            List<PluginResult> results = calls.get(i).await(0, 0);
            for (int j = printed.get(i); j < results.size(); j++) {
                PluginResult r = results.get(j);
                System.out.println("  " + names.get(i) + ": " + PluginResult.StatusMessages[r.getStatus()]
                        + (r.getKeepCallback() ? " (kept) " : " ") + calls.get(i).text(j));
            }
            printed.set(i, results.size());
        }
    }
}
