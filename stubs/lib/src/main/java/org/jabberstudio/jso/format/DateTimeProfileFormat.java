// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Date;

/**
 * The XMPP DateTime profile (CCYY-MM-DDThh:mm:ss[.sss]TZD): formats Dates in UTC and parses any
 * offset.
 */
public class DateTimeProfileFormat extends Format {
    private static final DateTimeProfileFormat DATETIME = new DateTimeProfileFormat();

    private DateTimeProfileFormat() {
    }

    /** The DateTime profile (number 3, the only one used). */
    public static DateTimeProfileFormat getInstance(int profile) {
        return DATETIME;
    }

    public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
        return sb.append(((Date) obj).toInstant().toString());
    }

    public Object parseObject(String s, ParsePosition pos) {
        try {
            Date d = Date.from(OffsetDateTime.parse(s.substring(pos.getIndex()).trim()).toInstant());
            pos.setIndex(s.length());
            return d;
        } catch (RuntimeException e) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }

    public Date parse(String s) throws ParseException {
        return (Date) parseObject(s);
    }
}
