package ai.sellanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ai.sellanor.anfitrion.SistemaAndroid;
import com.getcapacitor.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void arrancaYCargaSellanor() {
        SistemaAndroid.instalar();
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = actividad.getBridge();
        assertNotNull(bridge);
        assertEquals("https://sellanor.ai", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
