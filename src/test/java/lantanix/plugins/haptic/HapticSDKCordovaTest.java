/*
 * Robolectric tests drive the HapticSDKCordova plugin through a real Cordova PluginManager built
 * from plugin.xml. They capture every result the plugin sends and read vibration state from
 * Robolectric's shadow vibrator. Each test calls exec with an action and a JSON argument string,
 * then checks the captured results or what the shadow recorded.
 */
package lantanix.plugins.haptic;

import static org.junit.Assert.*;

import android.os.VibrationAttributes;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.util.Xml;
import androidx.appcompat.app.AppCompatActivity;
import java.io.FileReader;
import java.util.*;
import org.apache.cordova.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class HapticSDKCordovaTest {
    /**
     * Results are kept in send order, so index 0 is the answer to a test's first exec.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private PluginManager pluginManager;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        // The relative path is resolved against the working directory, so the tests must run from
        // the folder holding plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        // Hands the plugin the application's system services, so it drives the same Vibrator whose
        // shadow is fetched at the end of setUp.
        AppCompatActivity activity = new AppCompatActivity() {
            public Object getSystemService(String name) {
                return RuntimeEnvironment.getApplication().getSystemService(name);
            }
        };
        // Records each result instead of delivering it to JavaScript; the callback id is ignored.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
        vibrator = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));
    }

    private void exec(String action, String args) {
        pluginManager.exec("HapticSDKCordova", action, "callback", args);
    }

    @Test
    public void hasVibratorAnswersOne() {
        exec("hasVibrator", "[]");
        assertEquals("1", results.get(0).getMessage());
    }

    @Test
    public void withoutVibratorAnswersZeroAndPlaysNothing() {
        vibrator.setHasVibrator(false);
        exec("hasVibrator", "[]");
        exec("vibrate", "[100]");
        exec("vibratePattern", "[[{}], 1]");
        assertEquals("0", results.get(0).getMessage());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void vibratePlaysTheGivenMillisecondsOr15() {
        exec("vibrate", "[200]");
        assertEquals(200, vibrator.getMilliseconds());
        exec("vibrate", "[]");
        assertEquals(15, vibrator.getMilliseconds());
    }

    @Test
    public void vibratePatternPlaysEachStepAsDelayThenPulse() {
        // A pattern given without the trailing 1 leaves the vibrator idle but still answers once.
        exec("vibratePattern", "[[{}]]");
        assertFalse(vibrator.isVibrating());
        exec("vibratePattern", "[[{delay: 100, duration: 50, intensity: 0.5}, {}, {intensity: 0}, {intensity: 9}], 1]");
        // Each step becomes a delay then a pulse: the first step gives 100 and 50, and each step
        // left at its defaults gives 0 and 15.
        assertArrayEquals(new long[] {100, 50, 0, 15, 0, 15, 0, 15}, vibrator.getPattern());
        // Reads the segments the shadow recorded from its static field.
        List<StepSegment> steps = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        int[] amplitudes = steps.stream().mapToInt(s -> Math.round(s.getAmplitude() * 255)).toArray();
        // Delays map to amplitude 0, intensity 0.5 to 127, and {}, intensity 0 and intensity 9 all
        // to full 255.
        assertArrayEquals(new int[] {0, 127, 0, 255, 0, 255, 0, 255}, amplitudes);
        // USAGE_GAME makes a media vibration.
        Object attributes = vibrator.getVibrationAttributesFromLastVibration();
        assertEquals(VibrationAttributes.USAGE_MEDIA, ((VibrationAttributes) attributes).getUsage());
        // One answer per vibratePattern call, including the idle one.
        assertEquals(2, results.size());
    }

    @Test
    public void stopVibratorCancels() {
        exec("vibrate", "[1000]");
        exec("stopVibrator", "[]");
        assertFalse(vibrator.isVibrating());
        assertEquals(2, results.size());
    }

    @Test
    public void unsupportedActionAnswersAnError() {
        exec("shake", "[]");
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("action [shake] not supported", results.get(0).getStrMessage());
    }
}
