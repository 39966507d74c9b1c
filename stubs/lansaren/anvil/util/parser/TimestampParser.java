// Stand-in for the maker's lansaren.anvil library, which cannot be had here: only the members this project calls.
package lansaren.anvil.util.parser;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public final class TimestampParser {
    private TimestampParser() {
    }

    /**
     * Epoch milliseconds of an ISO-8601 date-time; one without an offset is taken as UTC.
     */
    public static long parseTimestamp(String value) {
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(value, OffsetDateTime::from, LocalDateTime::from);
        if (parsed instanceof OffsetDateTime)
            return ((OffsetDateTime) parsed).toInstant().toEpochMilli();
        return ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
