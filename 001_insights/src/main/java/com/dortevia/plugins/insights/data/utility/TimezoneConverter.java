package com.dortevia.plugins.insights.data.utility;

import java.time.ZoneId;
import java.util.Map;

/**
 * Utility class for timezone conversions and abbreviation mappings.
 */
public class TimezoneConverter {

    /**
     * Map.ofEntries rejects duplicate keys and nulls, so adding a zone ID twice makes class
     * initialisation fail. Each value is the standard-time abbreviation and does not change with
     * daylight saving: "America/New_York" gives "EST" in July as well. Some abbreviations are
     * shared, such as "CST" for both Chicago and Shanghai, and "AST" for both Puerto Rico and
     * Riyadh.
     */
    private static final Map<String, String> TIMEZONE_ABBREVIATIONS = Map.ofEntries(
            // North America
            Map.entry("America/Los_Angeles", "PST"),     // Pacific Time
            Map.entry("America/Denver", "MST"),          // Mountain Time
            Map.entry("America/Chicago", "CST"),         // Central Time
            Map.entry("America/New_York", "EST"),        // Eastern Time

            // Eastern Time states (EST/EDT)
            Map.entry("America/Detroit", "EST"),         // Michigan
            Map.entry("America/Kentucky/Louisville", "EST"), // Louisville, KY
            Map.entry("America/Kentucky/Monticello", "EST"), // Eastern Kentucky
            Map.entry("America/Indiana/Indianapolis", "EST"), // Indianapolis
            Map.entry("America/Indiana/Vincennes", "EST"),    // Southwest Indiana
            Map.entry("America/Indiana/Winamac", "EST"),      // Northeast Indiana
            Map.entry("America/Indiana/Marengo", "EST"),      // Southeast Indiana
            Map.entry("America/Indiana/Petersburg", "EST"),   // Southwest Indiana
            Map.entry("America/Indiana/Vevay", "EST"),        // Southeast Indiana

            // Central Time states (CST/CDT)
            Map.entry("America/Indiana/Tell_City", "CST"),    // Southwest Indiana
            Map.entry("America/Indiana/Knox", "CST"),         // Northwest Indiana
            Map.entry("America/Menominee", "CST"),            // Michigan UP
            Map.entry("America/North_Dakota/Center", "CST"),  // North Dakota
            Map.entry("America/North_Dakota/New_Salem", "CST"), // North Dakota
            Map.entry("America/North_Dakota/Beulah", "CST"),  // North Dakota

            // Mountain Time states (MST/MDT)
            Map.entry("America/Boise", "MST"),           // Idaho

            // Pacific Time states (PST/PDT)
            Map.entry("America/Metlakatla", "PST"),      // Alaska (Annette Island)

            // Alaska Time (AKST/AKDT)
            Map.entry("America/Anchorage", "AKST"),      // Alaska
            Map.entry("America/Juneau", "AKST"),         // Alaska
            Map.entry("America/Sitka", "AKST"),          // Alaska
            Map.entry("America/Yakutat", "AKST"),        // Alaska
            Map.entry("America/Nome", "AKST"),           // Alaska

            // Arizona (MST year-round - no DST)
            Map.entry("America/Phoenix", "MST"),         // Arizona (no DST)

            // Hawaii-Aleutian (HST/HDT)
            Map.entry("Pacific/Honolulu", "HST"),        // Hawaii
            Map.entry("America/Adak", "HST"),            // Aleutian Islands

            // Atlantic Time (AST/ADT)
            Map.entry("America/Puerto_Rico", "AST"),     // Puerto Rico
            Map.entry("America/St_Thomas", "AST"),       // U.S. Virgin Islands
            Map.entry("America/St_John", "AST"),         // U.S. Virgin Islands

            // Canada - Eastern Time (EST/EDT)
            Map.entry("America/Toronto", "EST"),         // Ontario
            Map.entry("America/Montreal", "EST"),        // Quebec

            // Canada - Atlantic Time (AST/ADT)
            Map.entry("America/Halifax", "AST"),         // Nova Scotia

            // Canada - Newfoundland Time (NST/NDT)
            Map.entry("America/St_Johns", "NST"),        // Newfoundland

            // Canada - Central Time (CST/CDT)
            Map.entry("America/Winnipeg", "CST"),        // Manitoba
            Map.entry("America/Regina", "CST"),          // Saskatchewan (no DST)

            // Canada - Mountain Time (MST/MDT)
            Map.entry("America/Edmonton", "MST"),        // Alberta

            // Canada - Pacific Time (PST/PDT)
            Map.entry("America/Vancouver", "PST"),       // British Columbia
            Map.entry("America/Whitehorse", "PST"),      // Yukon

            // Canada - Mountain Time (MST/MDT)
            Map.entry("America/Yellowknife", "MST"),     // Northwest Territories

            // Europe
            Map.entry("Europe/Berlin", "CET"),           // Central European Time
            Map.entry("Europe/London", "GMT"),           // Greenwich Mean Time
            Map.entry("Europe/Madrid", "CET"),           // Spain (Central European Time)
            Map.entry("Atlantic/Canary", "WET"),         // Canary Islands, Spain
            Map.entry("Europe/Budapest", "CET"),         // Hungary (Central European Time)
            Map.entry("Europe/Istanbul", "TRT"),         // Turkey

            // Asia
            Map.entry("Asia/Kolkata", "IST"),            // Indian Standard Time
            Map.entry("Asia/Calcutta", "IST"),           // India (older name)
            Map.entry("Asia/Shanghai", "CST"),           // China
            Map.entry("Asia/Beijing", "CST"),            // China (Beijing)
            Map.entry("Asia/Chongqing", "CST"),          // China (Chongqing)
            Map.entry("Asia/Harbin", "CST"),             // China (Harbin)
            Map.entry("Asia/Hong_Kong", "CST"),          // Hong Kong
            Map.entry("Asia/Urumqi", "CST"),            // China (Xinjiang)
            Map.entry("Asia/Tehran", "IRST"),            // Iranian Time
            Map.entry("Asia/Riyadh", "AST"),             // Saudi Arabia
            Map.entry("Asia/Dubai", "GST"),              // Gulf Standard Time
            Map.entry("Asia/Singapore", "SGT"),           // Singapore
            Map.entry("Asia/Kuala_Lumpur", "MYT"),       // Malaysia
            Map.entry("Asia/Bangkok", "ICT"),            // Indochina Time
            Map.entry("Asia/Phnom_Penh", "ICT"),         // Cambodia

            // Oceania
            Map.entry("Australia/Sydney", "AEST"),       // Australia (Eastern)
            Map.entry("Australia/Melbourne", "AEST"),    // Australia (Eastern)
            Map.entry("Australia/Brisbane", "AEST"),     // Australia (Queensland - no DST)
            Map.entry("Australia/Hobart", "AEST"),       // Tasmania
            Map.entry("Australia/Adelaide", "ACST"),     // Australia (Central)
            Map.entry("Australia/Darwin", "ACST"),       // Australia (Northern Territory)
            Map.entry("Australia/Perth", "AWST"),        // Australia (Western)

            // Africa
            Map.entry("Africa/Nairobi", "EAT"),          // East Africa Time
            Map.entry("Africa/Cairo", "EET"),            // Egypt

            // UTC
            Map.entry("UTC", "UTC"),                     // Coordinated Universal Time
            Map.entry("GMT", "GMT")                      // Greenwich Mean Time
    );

    /**
     * Gets the standardized abbreviation for the system's default timezone.
     * @return The standardized timezone abbreviation, or "UTC" if unable to determine.
     */
    public static String getStandardTimezoneAbbreviation() {
        // ZoneId.systemDefault can throw for an unrecognised system zone setting, and any failure
        // here falls back to "UTC".
        try {
            ZoneId systemZone = ZoneId.systemDefault();
            // A system zone given as a fixed offset has an ID such as "Z" or "+02:00". No such ID
            // is a key, so the result is "UTC".
            String zoneId = systemZone.getId();

            // Convert the zone ID to standardized abbreviation
            return convertToAbbreviation(zoneId);
        }
        catch (Exception e) {
            return "UTC";
        }
    }

    /**
     * Converts a given zone ID to its standardized abbreviation.
     * @param zoneId The zone ID (e.g., "America/New_York").
     * @return The standardized abbreviation (e.g., "EST"), or "UTC" if the zone ID is null, empty or unknown.
     */
    public static String convertToAbbreviation(String zoneId) {
        // Trimming is used only for this emptiness check. The lookup below uses the untrimmed ID.
        if (zoneId == null || zoneId.trim().isEmpty()) {
            return "UTC";
        }

         // The lookup is exact and case-sensitive, so "america/new_york" and "America/Denver "
         // both give "UTC". A result of "UTC" therefore does not prove that the zone is UTC.
         return TIMEZONE_ABBREVIATIONS.getOrDefault(zoneId, "UTC");
    }
}
