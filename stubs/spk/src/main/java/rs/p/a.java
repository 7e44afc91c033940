// Stand-in for the SpawnPK client's injector holder: c() is the client's Guice injector, which hands
// out its UI state singletons (the counters rs.ui.a.f).
package rs.p;

import com.google.inject.Guice;
import com.google.inject.Injector;

public class a {
    private static final Injector injector = Guice.createInjector(
            binder -> binder.bind(rs.ui.a.f.class).toInstance(rs.ui.a.f.counters));

    public static Injector c() {
        return injector;
    }
}
