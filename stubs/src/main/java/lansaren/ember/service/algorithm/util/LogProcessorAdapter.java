// Stand-in for the execution server's algorithm utilities: passes a component's log messages (e.g. the order book's) to a log.
package lansaren.ember.service.algorithm.util;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import rtmath.containers.interfaces.LogProcessor;

public class LogProcessorAdapter implements LogProcessor {
    private final Log log;

    public LogProcessorAdapter() {
        this(LogFactory.getLog(LogProcessorAdapter.class));
    }

    public LogProcessorAdapter(Log log) {
        this.log = log;
    }

    @Override
    public void log(boolean error, CharSequence message) {
        (error ? log.error() : log.warn()).append(message).commit();
    }
}
