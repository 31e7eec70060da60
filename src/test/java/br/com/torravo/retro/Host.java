/*
 * The host's part of a phone, for the tests and the start command: starts MainActivity under
 * Robolectric, posts each plugin call to the bridge's "androidBridge" interface as the web layer
 * does, answers a system picker the way a person would (with a given URI, or cancelled), and waits
 * for the answer the bridge hands back to the WebView. It holds none of the app's logic.
 */
package br.com.torravo.retro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

public class Host {
  public final MainActivity activity;
  private final WebView webView;
  private final MessageHandler handler;
  private int nextCallbackId = 1;
  /** Intents started with no result expected (emulators, settings), in the order they started. */
  public final List<Intent> started = new ArrayList<>();

  public Host() {
    // A started activity must exist, as on a phone: the system picker and settings screens are
    // installed below, other apps only when a test or call file installs them.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    IntentFilter documents = filter(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT);
    documents.addCategory(Intent.CATEGORY_OPENABLE);
    try {
      documents.addDataType("*/*");
    } catch (IntentFilter.MalformedMimeTypeException error) {
      throw new IllegalStateException(error);
    }
    install("com.android.documentsui", "com.android.documentsui.picker.PickActivity",
      documents, filter(Intent.ACTION_OPEN_DOCUMENT_TREE));
    install("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings",
      filter(Settings.ACTION_BLUETOOTH_SETTINGS));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    idle();
  }

  /** Installs an app's activity in Robolectric's package manager, as a phone owner would. */
  public static void install(String packageName, String activityName, IntentFilter... filters) {
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName component = new ComponentName(packageName, activityName);
    packages.addActivityIfNotPresent(component);
    for (IntentFilter filter : filters) packages.addIntentFilterForActivity(component, filter);
  }

  /** Installs the emulators that the plugin knows by package, with their launcher activities. */
  public static void installEmulator(String packageName) {
    install(packageName, packageName + ".LauncherActivity", launcher());
    if (packageName.startsWith("org.ppsspp.")) {
      IntentFilter view = filter(Intent.ACTION_VIEW);
      view.addDataScheme("content");
      install(packageName, "org.ppsspp.ppsspp.PpssppActivity", view);
    }
  }

  private static IntentFilter launcher() {
    IntentFilter filter = filter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    return filter;
  }

  private static IntentFilter filter(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) filter.addAction(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  public boolean hasPlugin(String name) {
    return activity.getBridge().getPlugin(name) != null;
  }

  public JSONObject call(String plugin, String method, String options) throws Exception {
    return call(plugin, method, options, null);
  }

  /**
   * Posts one call and returns the bridge's answer: {"success":true,"data":{...}} or
   * {"success":false,"error":{...}}. A picker the call opens gets {@code picked} as the person's
   * choice, or is cancelled when it is null.
   */
  public JSONObject call(String plugin, String method, String options, Uri picked) throws Exception {
    String callbackId = String.valueOf(nextCallbackId++);
    JSONObject message = new JSONObject()
      .put("callbackId", callbackId)
      .put("pluginId", plugin)
      .put("methodName", method)
      .put("options", new JSONObject(options))
      .put("type", "message");
    handler.postMessage(message.toString());
    ShadowActivity shadow = shadowOf(activity);
    long deadline = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < deadline) {
      idle();
      ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
      if (picker != null && picker.requestCode >= 0) {
        if (picked == null) {
          shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        } else {
          shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        idle();
      }
      Intent other;
      while ((other = shadow.getNextStartedActivity()) != null) started.add(other);
      JSONObject answer = answer(callbackId);
      if (answer != null) return answer;
      Thread.sleep(5);
    }
    throw new AssertionError("No answer for " + plugin + "." + method);
  }

  private JSONObject answer(String callbackId) throws Exception {
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    String prefix = "window.Capacitor.fromNative(";
    if (script == null || !script.startsWith(prefix)) return null;
    JSONObject answer = new JSONObject(script.substring(prefix.length(), script.lastIndexOf(')')));
    return callbackId.equals(answer.optString("callbackId")) ? answer : null;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
