/*
 * Bridges a page's JavaScript to one class's public static methods whose first parameter is a
 * WebView. The injected script defines window[name] with one function per method; each call goes
 * to Java as JSON through prompt(), and handlePrompt runs it by reflection and answers as JSON.
 * Function arguments stay in the script's queue and reach Java as a JsCallback with their index.
 */
package com.dg.sdk.ui.webview.jsjava;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class JsBridge {
    private final HashMap<String, Method> methods = new HashMap<>();
    private final String injectScript;

    public JsBridge(String name, Class clazz) {
        StringBuilder script = new StringBuilder("javascript:(function(){var b={queue:[],"
                + "call:function(m,a){var types=[],args=[];for(var i=0;i<a.length;i++){var x=a[i],t=typeof x;"
                + "if(t=='function'){b.queue.push(x);x=b.queue.length-1;}else if(x===null||x===undefined){t='null';x=null;}"
                + "types.push(t);args.push(x);}"
                + "var r=prompt(JSON.stringify({method:m,types:types,args:args}));return r?JSON.parse(r).result:undefined;}};");
        for (Method method : clazz.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && types.length > 0 && types[0] == WebView.class) {
                methods.put(method.getName(), method);
                script.append("b.").append(method.getName()).append("=function(){return b.call('")
                        .append(method.getName()).append("',arguments);};");
            }
        }
        injectScript = script.append("window['").append(name).append("']=b;})();").toString();
    }

    public String getInjectScript() {
        return injectScript;
    }

    /**
     * Runs the call that message describes; gives {"code":200,"result":...} or, when the call
     * cannot be made, {"code":500,"message":...}.
     */
    public String handlePrompt(WebView view, String message) {
        try {
            JSONObject call = new JSONObject(message);
            Method method = methods.get(call.getString("method"));
            JSONArray types = call.getJSONArray("types");
            JSONArray args = call.getJSONArray("args");
            Class<?>[] params = method == null ? new Class<?>[0] : method.getParameterTypes();
            if (params.length != args.length() + 1) {
                throw new IllegalArgumentException("no method " + call.getString("method") + " with " + args.length() + " arguments");
            }
            Object[] values = new Object[params.length];
            values[0] = view;
            for (int i = 0; i < args.length(); i++) {
                values[i + 1] = convert(params[i + 1], types.getString(i), args, i);
            }
            Object result = method.invoke(null, values);
            return new JSONObject().put("code", 200).put("result", result == null ? JSONObject.NULL : result).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
    }

    private static Object convert(Class<?> type, String jsType, JSONArray args, int i) throws Exception {
        if (jsType.equals("function")) {
            return new JsCallback(args.getInt(i));
        } else if (jsType.equals("null")) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            return args.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return args.getLong(i);
        } else if (type == double.class || type == Double.class) {
            return args.getDouble(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return args.getBoolean(i);
        }
        return args.get(i).toString();
    }
}
