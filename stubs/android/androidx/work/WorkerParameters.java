// Stand-in for androidx.work.WorkerParameters (library not served here): the members this app calls.
package androidx.work;

import java.util.UUID;

/** What a worker is told about the run it is created for. */
public final class WorkerParameters {
    private final UUID id;

    public WorkerParameters(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
