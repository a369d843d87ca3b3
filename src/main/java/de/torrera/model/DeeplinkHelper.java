/*
 * Matches a list of path items against a pattern of slash-separated segments and returns the
 * values of its placeholder segments, keyed by name. parseSegments turns the pattern into a flat
 * list of required and optional segments. parseDeeplink then walks that list and the path
 * together, skipping an optional segment when the path has no item to spare, and returns null when
 * there is no match.
 */
package de.torrera.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeeplinkHelper {

    /**
     * Text before each "(/...)" group keeps the caller's optional flag, text inside it becomes
     * optional, and the rest is parsed again after dropping a leading slash. E.g.
     * "issue/:id(/:page)" gives issue and :id as required and :page as optional.
     */
    private static List<DeeplinkSegment> parseSegments(String pattern, boolean optional) {
        if(pattern == null || pattern.length() == 0) {
            return null;
        }
        List<DeeplinkSegment> optionalSegments = new ArrayList<>();
        // segments in "(/...)" are optional
        while (pattern.contains("(/") && pattern.contains(")")) {
            int start = pattern.indexOf("(/");
            int end = pattern.indexOf(")", start);
            String optionalPath = pattern.substring(start + 2, end);
            List<DeeplinkSegment> segmentList = parseSegments(pattern.substring(0, start), optional);
            if(segmentList != null) {
                optionalSegments.addAll(segmentList);
            }
            segmentList = parseSegments(optionalPath, true);
            if(segmentList != null) {
                optionalSegments.addAll(segmentList);
            }
            pattern = pattern.substring(end + 1);
            if(pattern.startsWith("/")) {
                pattern = pattern.substring(1);
            }
        }
        if(pattern.length() > 0) {
            String[] segments = TextUtils.split(pattern, "/");
            if(segments == null || segments.length == 0) {
                return null;
            }
            for (String segment : segments) {
                optionalSegments.add(new DeeplinkSegment(segment, optional));
            }
        }
        return optionalSegments;
    }

    /**
     * Example: pattern "(/:lang)/issue" gives lang as optional and issue as required, so count is
     * 1. For path ["issue"], 1 item left is not more than 1 required segment, so lang is skipped
     * and the map is empty. For path ["de","issue"], lang gets "de". Path items left after the
     * last segment are not checked.
     */
    public static Map<String, String> parseDeeplink(List<String> path, String pattern) {
        if(path == null || pattern == null) {
            return null;
        }
        List<DeeplinkSegment> segments = parseSegments(pattern, false);
        int count = 0;
        if(segments != null) {
            for(DeeplinkSegment segment : segments) {
                if(!segment.isOptional()) count++;
            }
        }
        if(segments == null || segments.size() == 0 || count > path.size()) {
            return null;
        }
        Map<String, String> parameter = new HashMap<>();
        for(int i=0, j=0; i<segments.size() && j< path.size(); i++) {
            DeeplinkSegment segment = segments.get(i);
            if(segment == null) {
                return null;
            }
            // This keeps the items still to come at least equal to the required segments still to
            // match, so each required segment gets an item.
            if(segment.isOptional() && path.size() - j <= count) {
                continue;
            }
            String item = path.get(j);
            if(!segment.matches(item)) {
                return null;
            }
            if(segment.isPlaceholder()) {
                parameter.put(segment.getValue(), item);
            }
            // Optional segments consume a path item only when more items remain than required
            // segments still to match.
            if(!segment.isOptional()) {
                count--;
            }
            j++;
        }
        return parameter;
    }

    private static class DeeplinkSegment {

        private String value;
        private boolean optional = false;
        private boolean placeholder = false;

        public DeeplinkSegment(String value, boolean optional) {
            this.optional = optional;
            // A leading colon marks a placeholder and is removed, leaving the parameter name.
            placeholder = value != null && value.length() > 0 && value.startsWith(":");
            this.value = placeholder ? value.substring(1) : value;
        }

        public String getValue() {
            return value;
        }

        public boolean isOptional() {
            return optional;
        }

        /**
         * Optional and placeholder segments accept any non-null item; literal segments compare
         * ignoring case.
         */
        public boolean matches(String value) {
            if(value == null) {
                return false;
            }
            if(isOptional() || isPlaceholder()) {
                return true;
            }
            return value.equalsIgnoreCase(this.value);
        }

        public boolean isPlaceholder() {
            return placeholder;
        }
    }
}
