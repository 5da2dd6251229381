/*
 * Stand-in for the device's print system, which Robolectric lacks: PrintManager.print records the
 * name of each job it is asked for. Robolectric applies it through robolectric.properties.
 */
package ai.sellanor.anfitrion;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class Impresora {
    public static final List<String> trabajos = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String nombre, PrintDocumentAdapter documento, PrintAttributes atributos) {
        trabajos.add(nombre);
        return null;
    }
}
