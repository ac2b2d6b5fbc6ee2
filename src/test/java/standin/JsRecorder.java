package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The JS function that a test hands to a module: keeps every payload, debug lines aside.
 */
public class JsRecorder implements UniJSCallback, JSCallback {
    public final List<JSONObject> payloads = new ArrayList<>();

    @Override
    public synchronized void invoke(Object data) {
        if (!((JSONObject) data).containsKey("debug")) payloads.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }

    public synchronized JSONObject last() {
        return payloads.isEmpty() ? null : payloads.get(payloads.size() - 1);
    }

    public synchronized JSONObject find(Predicate<JSONObject> match) {
        for (JSONObject payload : payloads) if (match.test(payload)) return payload;
        return null;
    }

    /** The "type" of each payload that has one, in order. */
    public synchronized List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (JSONObject payload : payloads) if (payload.containsKey("type")) types.add(payload.getIntValue("type"));
        return types;
    }

    /** Runs the main looper, as the phone's main thread would, until a payload matches or ms pass. */
    public JSONObject await(Predicate<JSONObject> match, int ms) throws InterruptedException {
        runMainLooperUntil(() -> find(match) != null, ms);
        return find(match);
    }

    /** Runs the main looper in 20 ms steps until done holds or ms of its time pass. */
    public static void runMainLooperUntil(BooleanSupplier done, int ms) throws InterruptedException {
        for (int t = 0; !done.getAsBoolean() && t < ms; t += 20) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
