/*
 * Runs the repository's module sync from the command line and prints each progress message to
 * standard output; setPushDetails must be called before run for its details to be used.
 */
package org.tmatesoft.gitx.cli.sync;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.gitx.GxPushDetails;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.util.event.EventListener;
import org.tmatesoft.util.event.GxOutputMessage;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxCommandLineSync {

    private static final Logger LOG = LoggerFactory.getLogger(GxCommandLineSync.class);

    private final GxRepository repository;
    private GxPushDetails pushDetails;

    public GxCommandLineSync(GxRepository repository) {
        this.repository = repository;
        // Until setPushDetails is called, the sync is built with the empty push details.
        this.pushDetails = GxPushDetails.EMPTY;
    }

    public void setPushDetails(@NotNull GxPushDetails pushDetails) {
        this.pushDetails = pushDetails;
    }

    public void run() {
        GxProgressMonitor monitor = GxProgressMonitor.newMonitor();
        // An anonymous object is registered; its annotated method receives each output message,
        // which is printed through its toString.
        monitor.addListener(new Object() {
            @EventListener(ignoreFailure = true)
            public void onMessage(GxOutputMessage message) {
                System.out.println(message);
            }
        });

        // The sync uses the push details held at this call.
        repository.createModuleSync(pushDetails).run(monitor);
    }
}
