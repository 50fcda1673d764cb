/*
 * Formats each log record as one text line: a zero-padded local timestamp, the level, the thread
 * id and logger name in brackets, and the message, followed by a stack trace when a throwable is
 * attached. The builder, calendar and padding buffer are reused across calls, so calls must not
 * overlap.
 */
package com.pelvitec.Z7.shared;

import android.util.Log;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** Formats log records into text lines.
 */
class Z7LogFormatter extends Formatter {

    /**
     * Cleared at the start of every format call and reused instead of allocating a new builder per
     * record.
     */
    private StringBuilder builder = new StringBuilder(120);
    private Calendar calendar = Calendar.getInstance();

    /*
     * (non-Javadoc)
     * 
     * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
     */
    @Override
    public String format(LogRecord record) {

        calendar.setTimeInMillis(record.getMillis());
        // Empty the string builder
        builder.delete(0, builder.length());
        // add date
        builder.append(calendar.get(Calendar.YEAR));
        builder.append('-');
        // Calendar.MONTH counts from zero, so March is 2 and prints as "03".
        builder.append(fillZero(calendar.get(Calendar.MONTH) + 1, 2)).append('-');
        builder.append(fillZero(calendar.get(Calendar.DAY_OF_MONTH), 2)).append(' ');
        builder.append(fillZero(calendar.get(Calendar.HOUR_OF_DAY), 2)).append(':');
        builder.append(fillZero(calendar.get(Calendar.MINUTE), 2)).append(':');
        builder.append(fillZero(calendar.get(Calendar.SECOND), 2)).append('.');
        // Milliseconds are padded to three digits, so 7 prints as "007" and 45 as "045".
        builder.append(fillZero(calendar.get(Calendar.MILLISECOND), 3)).append(' ');
        // add log level
        builder.append(record.getLevel());

        // add thread id
        builder.append('[').append(record.getThreadID()).append(']');
        // add logger name
        builder.append('[').append(record.getLoggerName()).append(']');
        // add message
        builder.append(record.getMessage()).append('\n');
        // add exception and stack trace if given
        if (record.getThrown() != null) {
            // The stack trace follows the message's newline, so it starts on its own line.
            builder.append(Log.getStackTraceString(record.getThrown()));

        }

        return builder.toString();
    }

    StringBuilder nmBuffer = new StringBuilder(4);

    // Fill with zero
    private String fillZero(int nm, int position) {
        nmBuffer.delete(0, nmBuffer.length());

        // Only widths 2 and 3 are handled; any other width falls through and returns the empty
        // buffer.
        if (position == 2 && nm >= 10)
            return String.valueOf(nm);
        if (position == 3 && nm >= 100)
            return String.valueOf(nm);

        if (position == 2 && nm < 10)
            return nmBuffer.append('0').append(nm).toString();
        if (position == 3 && nm < 100 && nm >= 10)
            return nmBuffer.append('0').append(nm).toString();
        if (position == 3 && nm < 10)
            return nmBuffer.append('0').append('0').append(nm).toString();
        for (int i = 0; i < position; i++) {
        }
        return nmBuffer.toString();
    }
}
