/*
 * Checks the order of phase calls ZCLStartup makes to the components listed in
 * serviceStartupComponents.classNames. Each component appends a marker to a shared list, and the
 * test compares that list after running create, start, stop and destroy.
 */
package com.zoho.commons.service;

import static org.junit.Assert.assertEquals;

import com.zoho.commons.core.CoreTestHome;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The app's startup components are called in the order of serviceStartupComponents.classNames. */
public class ServiceStartupComponentManagerTest {

    /**
     * Both component classes append here; the expected list assumes it starts empty.
     */
    static final List<String> CALLS = new ArrayList<>();

    /**
     * Second overrides neither onStart nor onDestroy, so it records nothing in those phases; the
     * interface must give them defaults for this class to compile.
     */
    public static class Second implements ServiceStartupComponent {
        @Override public void onCreate() { CALLS.add("second.create"); }
        @Override public void onStop() { CALLS.add("second.stop"); }
    }

    public static class First implements ServiceStartupComponent {
        @Override public void onCreate() { CALLS.add("first.create"); }
        @Override public void onStart() { CALLS.add("first.start"); }
        @Override public void onStop() { CALLS.add("first.stop"); }
    }

    @Test
    public void callsComponentsInListOrder() throws Exception {
        new CoreTestHome().config("serviceStartupComponents.classNames", First.class.getName() + "," + Second.class.getName()).install();
        ZCLStartup startup = new ZCLStartup();
        startup.create(null);
        startup.start();
        startup.stop();
        startup.destroy();
        // Trace: create runs First and then Second, start reaches only First, and stop runs First
        // before Second (list order, not reversed); destroy adds nothing because neither class
        // overrides onDestroy.
        assertEquals(List.of("first.create", "second.create", "first.start", "first.stop", "second.stop"), CALLS);
    }
}
