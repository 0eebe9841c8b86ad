/*
 * Bridges Cordova action calls to the Android vibrator for one-shot buzzes, multi-step patterns,
 * cancellation and a capability query. initialize must run first: it fetches the vibrator service
 * and caches whether hardware exists, and each action method returns early without touching the
 * vibrator when that cached flag is false. execute dispatches by action name and reports success
 * or error through the callback.
 */
package lantanix.plugins.haptic;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.List;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HapticSDKCordova extends CordovaPlugin {
    private static final String TAG = "HapticSDKCordova";
    private Vibrator _vibrator = null;
    private boolean _hasVibrator = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        _vibrator = (Vibrator) cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Cached once here, so every later action checks this flag instead of querying the service
        // again.
        _hasVibrator = _vibrator.hasVibrator();
        Log.d(TAG, String.format("hardware has vibrator:%b", _hasVibrator));
    }

    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "hasVibrator":
                hasVibrator(callbackContext);
                break;
            case "vibrate":
                vibrate(args, callbackContext);
                // Success is reported even when the vibrate call returned early because the device
                // has no vibrator.
                callbackContext.success();
                break;
            case "vibratePattern":
                vibratePattern(args, callbackContext);
                callbackContext.success();
                break;
            case "stopVibrator":
                stopVibrator(callbackContext);
                callbackContext.success();
                break;
            default:
                // An unknown action both sends an error to the callback and returns false to
                // Cordova.
                callbackContext.error("action [" + action + "] not supported");
                return false;
        }
        return true;
    }

    private void hasVibrator(CallbackContext callbackContext) {
        // The answer is sent as the integer 1 or 0 rather than a boolean.
        callbackContext.success(_hasVibrator ? 1 : 0);
    }

    private void stopVibrator(CallbackContext callbackContext) {
        if (!_hasVibrator) return;
        _vibrator.cancel();
    }

    private void vibrate(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!_hasVibrator) return;
        // With no arguments the buzz lasts 15 ms; otherwise the first argument is the length in
        // milliseconds.
        int time = (args.length() > 0) ? args.getInt(0) : 15;
        _vibrate_time(time);
    }

    private void _vibrate_time(int time) {
        // Cancelling first makes a new buzz replace any vibration still running instead of
        // overlapping it.
        _vibrator.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect ve = VibrationEffect.createOneShot(time, VibrationEffect.MAX_AMPLITUDE);
            _vibrator.vibrate(ve);
        } else {
            _vibrator.vibrate(time);
        }
    }


    private void vibratePattern(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!_hasVibrator) return;
        // Returns without vibrating unless args holds at least two entries, though only the first,
        // an array of step objects, is read below.
        if (args.length() <=1) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _vibrator.cancel();
            JSONArray pattern = args.getJSONArray(0);
            List<Long> times = new Vector<>();
            List<Integer> amplitudes = new Vector<>();

            for (int i = 0; i < pattern.length(); i++) {
                JSONObject step = pattern.getJSONObject(i);
                long delay = step.has("delay") ? step.getInt("delay") : 0;
                long duration = step.has("duration") ? step.getInt("duration") : 15;
                double intensity = step.has("intensity") ? step.getDouble("intensity") : 1.0;
                // Intensity outside (0, 1] falls back to full strength, so 0 or 1.5 both become
                // 1.0.
                if (intensity <= 0 || intensity > 1) intensity = 1.0;
                // Each step becomes a silent gap followed by a buzz, e.g. {delay:100, duration:50,
                // intensity:0.5} adds times 100, 50 and amplitudes 0, 127 (255 × 0.5 truncated).
                times.add(delay);
                amplitudes.add(0);
                times.add(duration);
                amplitudes.add((int) (VibrationEffect.MAX_AMPLITUDE * intensity));
            }
            long[] longTimes = new long[times.size()];
            for (int i = 0; i < times.size(); i++) longTimes[i] = times.get(i);
            int[] intAmplitudes = new int[amplitudes.size()];
            for (int i = 0; i < amplitudes.size(); i++) intAmplitudes[i] = amplitudes.get(i);
            // A repeat index of -1 plays the waveform once without looping.
            VibrationEffect ve = VibrationEffect.createWaveform(longTimes, intAmplitudes, -1);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            _vibrator.vibrate(ve, audioAttributes);
        } else {
            // Fallback on earlier versions
            _vibrate_time(15);
        }

    }

}
