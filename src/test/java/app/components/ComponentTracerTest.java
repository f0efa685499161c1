/*
 * Runs a registrar holding one named and one unnamed component through ComponentTracer. It checks
 * that both come back in order with their names and values, and that the named factory runs inside
 * a trace section named after the component.
 */
package app.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowTrace;

import net.evvotec.twofactor.requests.AppTest;

public class ComponentTracerTest extends AppTest {

    @Test
    public void everyComponentStaysAndNamedOnesAreCreatedInATraceSection() {
        List<String> sections = new ArrayList<>();
        Component<String> named = Component.builder(String.class).name("greeting").factory(container -> {
            // Records the trace sections that are open while the factory runs.
            sections.addAll(ShadowTrace.getCurrentSections());
            return "hello";
        }).build();
        Component<Integer> unnamed = Component.of(42, Integer.class);
        ComponentRegistrar registrar = () -> List.of(named, unnamed);

        List<Component<?>> processed = new ComponentTracer().processRegistrar(registrar);

        assertEquals(2, processed.size());
        assertEquals("greeting", processed.get(0).getName());
        assertNull(processed.get(1).getName());
        assertEquals("hello", processed.get(0).getFactory().create(null));
        // The named factory ran inside exactly one section, titled with the component's name.
        assertEquals(List.of("greeting"), sections);
        // That section is closed again once creation returns.
        assertEquals(0, ShadowTrace.getCurrentSections().size());
        // The unnamed component still creates its value.
        assertEquals(42, processed.get(1).getFactory().create(null));
    }
}
