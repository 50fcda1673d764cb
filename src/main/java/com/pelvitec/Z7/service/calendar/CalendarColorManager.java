package com.pelvitec.Z7.service.calendar;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.StringConfigurationKey;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Hands out calendar colors in rotation and stores the order in the
 * configuration.
 */
public class CalendarColorManager {

    /** Default calendar color */
    public final static String DEFAULT_CALENDAR_COLOR = "#00cc3333";

    private static final String DELIMITER = "|";

    private final static StringConfigurationKey CALENDAR_COLORS_KEY = new StringConfigurationKey(
            "calendar_colors");
    private Configuration configuration;
    private LinkedList<String> calendarColors;

    /**
     * Constructor
     * 
     * @param configuration
     *            The configuration to use to retrieve calendar colors
     */
    public CalendarColorManager(Configuration configuration) {
        this.configuration = configuration;
        this.initialize();
    }

    protected void initialize() {
        // Stored as a "|"-joined list. Without a stored value the rotation holds only the default
        // color, which is then returned on every call.
        final String concatenatedCalendar = (String) configuration.getValue(
                CALENDAR_COLORS_KEY, DEFAULT_CALENDAR_COLOR);

        // The backslash is needed because split takes a regex and a bare "|" is alternation, which
        // would split between every character.
        final String[] colorArray = concatenatedCalendar
                .split("\\" + DELIMITER);
        this.calendarColors = new LinkedList<String>(Arrays.asList(colorArray));
    }

    /**
     * Returns the next calendar color
     * 
     * @return the next color; it is moved to the end of the rotation
     */
    public String getNextCalendarColor() {
        // Rotates and persists on every call: for "#a|#b|#c" this returns #a and stores
        // "#b|#c|#a".
        final String color = calendarColors.removeFirst();
        calendarColors.addLast(color);
        store();

        return color;
    }

    private void store() {
        final String colorList = getListAsString();

        configuration.setValue(CALENDAR_COLORS_KEY, colorList);
    }

    private String getListAsString() {
        final StringBuilder colorList = new StringBuilder();
        final ListIterator<String> listIterator = this.calendarColors
                .listIterator();

        while (listIterator.hasNext()) {
            final String color = listIterator.next();

            colorList.append(color);

            // The delimiter goes only between entries, matching what initialize splits.
            if (listIterator.hasNext()) {
                colorList.append(DELIMITER);
            }
        }

        return colorList.toString();
    }
}
