/*
 * Any thread may hand operations to queue(), and they run in arrival order on this thread's own
 * Database connection. A RuntimeException from one operation is printed and the loop goes on with
 * the next. After signalToFinish the thread still drains what is queued before it ends.
 */
package de.lanribex.kb2.database;

import de.lanribex.kb2.database.operations.DatabaseOperation;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued database operations one after another, in order, on its own connection.
 */
public class DatabaseUpdaterThread extends Thread {
    private final Database database = new Database();
    private final LinkedBlockingQueue<DatabaseOperation> queue = new LinkedBlockingQueue<>();
    private volatile boolean finish = false;

    public DatabaseUpdaterThread() {
        super("KB database updater");
    }

    public void queue(DatabaseOperation operation) {
        queue.add(operation);
    }

    // The thread ends once the queue is empty.
    public void signalToFinish() {
        finish = true;
    }

    @Override
    public void run() {
        while (!(finish && queue.isEmpty())) {
            DatabaseOperation operation;
            try {
                // A timed poll instead of take lets the loop see the finish flag within 100 ms
                // even while the queue stays empty.
                operation = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once, and operations still queued never run.
                return;
            }
            if (operation == null) {
                continue;
            }
            try {
                // Set again for each operation, because getConnection replaces a connection that
                // was closed or failed its check.
                operation.connection = database.getConnection();
                operation.execute();
            } catch (RuntimeException e) {
                System.out.println("[KB] Database operation failed: " + e);
            }
        }
    }
}
