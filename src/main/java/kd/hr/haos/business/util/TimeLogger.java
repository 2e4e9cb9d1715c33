/*
 * Logs the time between checkpoints: start() sets a baseline, and each check(step) logs the gap
 * since the last mark and then moves the mark.
 */
package kd.hr.haos.business.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分段计时日志
 */
public class TimeLogger {

    private static final Log LOG = LogFactory.getLog(TimeLogger.class);

    /**
     * Stays 0 until start() runs, so a check before it logs the time since the epoch.
     */
    private long last;

    public static TimeLogger create() {
        return new TimeLogger();
    }

    /**
     * 开始计时
     */
    public void start() {
        last = System.currentTimeMillis();
    }

    /**
     * 记录距上次检查的耗时
     *
     * @param step 步骤说明
     */
    public void check(String step) {
        long now = System.currentTimeMillis();
        LOG.info("{} cost={}ms", step, now - last);
        last = now;
    }
}
