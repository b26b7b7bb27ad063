/*
 * Static utility that logs a transfer's size, duration and throughput in KB.
 */
package com.ixvovex.pro.common.files;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferLogHelper {
    private TransferLogHelper() {
    }

    private static final Logger logger = LoggerFactory.getLogger(TransferLogHelper.class);

    /**
     * Example: 2,048,000 bytes over 2,000,000,000 ns logs 2,000 KB in 2 seconds at 1,000 KB/s;
     * zero elapsed seconds gives an infinite float rate.
     */
    public static void logTransferSpeed(String name, long startTimeInNanos, long length) {
        long totalTime = System.nanoTime() - startTimeInNanos;
        float seconds = totalTime / 1000000000.0f;
        float kilobytes = length / 1024.0f;

        NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);

        logger.info("Transmitted {}: {} KB in {} seconds ({} KB/s)", name, nf.format(kilobytes), nf.format(seconds), nf.format(kilobytes / seconds));

    }
}
