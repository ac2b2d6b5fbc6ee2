package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in and the start: does the uni-app host's part for the three plug-in modules on
 * Robolectric (the Android host here). It reads the registration in package.json, creates each
 * module as the host does, calls the methods that the calls files (-Dcalls=a.json,b.json) name
 * with their JSON arguments, as JS would, and prints each callback payload, return value and
 * throw as one JSON line. Between calls it runs the main looper for the call's "wait" ms.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Map<String, String> registry = new LinkedHashMap<>();
    private final Map<String, Object> modules = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        JSONArray plugins = JSON.parseObject(read("package.json"))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            registry.put(plugins.getJSONObject(i).getString("name"), plugins.getJSONObject(i).getString("class"));
        }
        Phone.setUp();
        for (String calls : System.getProperty("calls", "").split(",")) {
            if (calls.isEmpty()) continue;
            print("calls", calls, "file", calls);
            JSONArray list = JSON.parseArray(read(calls));
            for (int i = 0; i < list.size(); i++) {
                JSONObject call = list.getJSONObject(i);
                call(call.getString("module"), call.getString("method"), call.getJSONArray("args"));
                runMainLooper(call.getIntValue("wait") > 0 ? call.getIntValue("wait") : 300);
            }
            destroyModules();
        }
    }

    private void call(String name, String methodName, JSONArray args) throws Exception {
        String label = name + "." + methodName;
        print("call", label, "args", args);
        Object module = module(name);
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName)
                    && (m.isAnnotationPresent(UniJSMethod.class) || m.isAnnotationPresent(JSMethod.class))) {
                method = m;
            }
        }
        if (method == null) {
            print("throw", label, "error", "no JS method " + methodName);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class || types[i] == JSCallback.class) {
                values[i] = new Callback(label);
            } else {
                Object arg = args != null && next < args.size() ? args.get(next++) : null;
                values[i] = TypeUtils.castToJavaBean(arg, types[i]);
            }
        }
        try {
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) print("return", label, "value", result);
        } catch (InvocationTargetException e) {
            print("throw", label, "error", e.getCause().toString());
        }
    }

    private Object module(String name) throws Exception {
        Object module = modules.get(name);
        if (module == null) {
            module = Class.forName(registry.get(name)).getDeclaredConstructor().newInstance();
            WXSDKInstance instance = new WXSDKInstance(RuntimeEnvironment.getApplication());
            for (Class<?> c = module.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getType() == WXSDKInstance.class) {
                        field.setAccessible(true);
                        field.set(module, instance);
                    }
                }
            }
            modules.put(name, module);
        }
        return module;
    }

    private void destroyModules() throws InterruptedException {
        for (Map.Entry<String, Object> entry : modules.entrySet()) {
            Object module = entry.getValue();
            if (module instanceof UniDestroyableModule) ((UniDestroyableModule) module).destroy();
            if (module instanceof WXSDKEngine.DestroyableModule) ((WXSDKEngine.DestroyableModule) module).destroy();
            print("destroy", entry.getKey(), "done", true);
            runMainLooper(300);
        }
        modules.clear();
    }

    /** Runs the main looper for ms of its time, letting the modules' threads work between steps. */
    private static void runMainLooper(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private static synchronized void print(String kind, String label, String key, Object value) {
        JSONObject line = new JSONObject(true);
        line.put(kind, label);
        line.put(key, value);
        System.out.println(line.toJSONString());
    }

    /** The JS function handed to a module; serves both the uni-app and the Weex kind. */
    private static class Callback implements UniJSCallback, JSCallback {
        private final String label;

        Callback(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            print("callback", label, "invoke", data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            print("callback", label, "invokeAndKeepAlive", data);
        }
    }
}
