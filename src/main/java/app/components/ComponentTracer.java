/*
 * Implements Firebase's ComponentRegistrarProcessor so that every component with a non-null name
 * gets a factory that runs inside an Android trace section, which makes its creation visible in
 * system traces. Unnamed components are passed through unchanged. The replacement factory calls
 * traceComponent, which runs the component's original factory between beginSection and endSection.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import android.os.Trace;

import java.util.ArrayList;
import java.util.List;

public class ComponentTracer implements ComponentRegistrarProcessor
{
    // Wraps the factory of every named component so that its creation is traced.
    @Override
    public List<Component<?>> processRegistrar( final ComponentRegistrar registrar )
    {
        List<Component<?>> ret = new ArrayList<>();
        for ( Component<?> c : registrar.getComponents() )
        {
            String name = c.getName();
            if ( name != null )
            {
                // The raw-typed copy lets withFactory accept the untyped lambda. The lambda
                // captures this copy, so it still reaches the original factory and not the
                // wrapper.
                final Component component = c;
                c = component.withFactory( container -> traceComponent( name, component, container ) );
            }
            ret.add( c );
        }
        return ret;
    }

    private static Object traceComponent( final String name, final Component<?> component, final ComponentContainer container )
    {
        try
        {
            Trace.beginSection( name );
            return component.getFactory().create( container );
        }
        finally
        {
            // This runs in finally so the section is closed even when the factory throws, which
            // keeps begin and end calls paired on this thread.
            Trace.endSection();
        }
    }
}
