// Registers the MIDI service stand-in in every Robolectric run, before the application is made.
package standin;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class MidiServicePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            // The app's classes live in Robolectric's sandbox: install through its class loader.
            Class.forName("standin.MidiServiceStandIn", true, Thread.currentThread().getContextClassLoader())
                    .getMethod("install").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
