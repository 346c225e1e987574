/*
 * Collects SQL cleanup statements from other services and runs them once, off the calling thread,
 * after server startup. Statements from addCleanupQuery go to the main database and those from
 * addSlaveCleanupQuery go to the slave database, and both run only when the local hour is 3 to 6.
 * Both lists are cleared afterwards either way, so each statement added before the event runs at
 * most once.
 */
package net.drasavel.core.service.databasecleanup;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.drasavel.core.api.AfterServerStartupEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DatabaseCleanupService;
import net.drasavel.core.api.SQL;
import net.maxim724.event.api.method.Subscribe;

import org.springframework.stereotype.Service;

@Service
public class DefaultDatabaseCleanupService implements DatabaseCleanupService {

  private static final Logger log = Logger.getLogger(DefaultDatabaseCleanupService.class.getName());

  /**
   * Statements for the main database, run in the order they were added.
   */
  private final List<String> cleanupQueries = new ArrayList<>();
  private final List<String> slaveCleanupQueries = new ArrayList<>();

  @Subscribe
  public void afterServerStartup(final AfterServerStartupEvent event) {
    // Runs on the async scheduler so long queries do not hold up the startup event.
    AsyncScheduler.run(() -> {
      int hour = LocalDateTime.now().getHour();
      // Hours 3, 4, 5 and 6 pass: 2:30 gives hour 2 and skips, while 6:59 gives hour 6 and runs.
      if (hour > 2 && hour < 7) {
        for (final String query : cleanupQueries) {
          // Each statement has its own try, so one failure is logged and the rest still run.
          try {
            final long currentTime = System.currentTimeMillis();
            SQL.getJooq().execute(query);
            log.info("Executed cleanup query (" + query + ") in " + (System.currentTimeMillis() - currentTime) + "ms");
          } catch (Exception exception) {
            log.severe("Failed to execute cleanup query (" + query + ")");
            exception.printStackTrace();
          }
        }
        for (final String dataCleanupQuery : slaveCleanupQueries) {
          try {
            final long currentTime = System.currentTimeMillis();
            SQL.getSlaveJooq().execute(dataCleanupQuery);
            log.info("Executed slave cleanup query (" + dataCleanupQuery + ") in " + (System.currentTimeMillis() - currentTime) + "ms");
          } catch (Exception exception) {
            log.severe("Failed to execute slave cleanup query (" + dataCleanupQuery + ")");
            exception.printStackTrace();
          }
        }
      } else {
        log.info("Server cleanup cancelled due to time not being within 4-7AM");
      }
      // Clearing happens whether or not the hour matched, so skipped statements are discarded, not
      // retried.
      cleanupQueries.clear();
      slaveCleanupQueries.clear();
    });
  }

  @Override
  public void addCleanupQuery(final String query) {
    cleanupQueries.add(query);
  }

  @Override
  public void addSlaveCleanupQuery(final String query) {
    slaveCleanupQueries.add(query);
  }

}
