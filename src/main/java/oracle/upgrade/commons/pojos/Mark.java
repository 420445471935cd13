/*
 * Start and end time of one stage of a job. LocalDateTime.MIN stands for an unset time, and
 * readers compare with it by reference, so a deserialized mark puts the constant itself back in
 * place of an equal copy.
 */
package oracle.upgrade.commons.pojos;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.time.LocalDateTime;

import oracle.upgrade.commons.pojos.tracing.Stage;

public final class Mark implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Stage stage;
    private LocalDateTime start = LocalDateTime.MIN;
    private LocalDateTime end = LocalDateTime.MIN;

    /**
     * A new mark starts now and has no end yet.
     */
    Mark(Stage stage) {
        this.stage = stage;
        this.start = LocalDateTime.now();
    }

    /**
     * The stage runs again: it starts now and its old end is dropped.
     */
    void restart() {
        this.start = LocalDateTime.now();
        this.end = LocalDateTime.MIN;
    }

    void finish() {
        this.end = LocalDateTime.now();
    }

    public Stage getStage() {
        return stage;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (LocalDateTime.MIN.equals(start)) {
            start = LocalDateTime.MIN;
        }
        if (LocalDateTime.MIN.equals(end)) {
            end = LocalDateTime.MIN;
        }
    }
}
