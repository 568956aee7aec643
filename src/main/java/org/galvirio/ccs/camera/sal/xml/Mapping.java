/*
 * Reads a line-based map file that pairs names with regular expressions, then matches a path
 * against those expressions in file order and exposes what the first full match yields. The
 * constructor parses each line into a PatternPlus, which may carry location and after templates
 * and name:value Tags. match wraps the winning Matcher and its PatternPlus in a Match, which fills
 * its tag values once when built and derives location and remaining path from the groups or the
 * templates.
 */
package org.galvirio.ccs.camera.sal.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

/**
 * Mapping of paths to patterns and patterns to pattern names.
 */
public class Mapping {

    /**
     * Kept in file order, so an earlier line that matches a path shadows any later line matching
     * the same path.
     */
    private final List<PatternPlus> patterns = new ArrayList<>();

    public static Mapping defaultMapping() {
        return getMapping("pattern.map");
    }

    /**
     * Only an IOException is wrapped in a RuntimeException; an IllegalArgumentException from a
     * malformed line or a PatternSyntaxException from a bad regex propagates unchanged.
     */
    public static Mapping getMapping(String mapFileName) {

        try (InputStream in = BootstrapResourceUtils.getBootstrapResource(mapFileName, Mapping.class)) {
            return new Mapping(in);
        } catch (IOException x) {
            throw new RuntimeException("Failed to load default pattern.map", x);
        }
    }

    /**
     * A plain line 'key: regex' needs one whitespace character after the colon and compiles the
     * rest case-insensitively; a line with pipes gives key, regex, location template, after
     * template and optional tags, and keeps case sensitivity.
     */
    public Mapping(InputStream in) throws IOException {
        Pattern p = Pattern.compile("(\\w+)\\s*:\\s(.*)");
        Pattern pipeP = Pattern.compile("(\\w+)\\s*:\\s*\\|\\s*(.+)\\s*\\|\\s*(.+)\\s*\\|\\s*(.+)\\s*\\|");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only a '#' in the first column marks a comment; an indented '#' line is parsed
                // and rejected unless it fits a form.
                if (line.startsWith("#") || line.isEmpty()) {
                    continue;
                }
                // A '|' anywhere sends the line down the pipe branch, so a plain-form regex cannot
                // use '|' alternation.
                boolean containsPipe = line.contains("|");
                Matcher pipeMatcher = pipeP.matcher(line);
                Matcher m = p.matcher(line);

                if (containsPipe) {
                    // split drops trailing empty strings, so 'k: |re|loc|rest|' yields exactly
                    // four items: 'k: ', 're', 'loc', 'rest'.
                    String[] items = line.split("\\|");
                    if (items.length < 4) {
                        throw new IllegalArgumentException("Invalid line: " + line);
                    }
                    if (!items[0].contains(":")) {
                        throw new IllegalArgumentException("Invalid key: " + items[0] + "; it should be in the format key: ");
                    }
                    // Every colon in the first segment is removed, so 'a:b: ' becomes key 'ab'.
                    String key = items[0].replace(":", "").trim();
                    String value = items[1].trim();
                    Pattern pattern = Pattern.compile(value);

                    String location = items[2].trim();
                    String pathAfterMatch = items[3].trim();
                    PatternPlus patternPlus = new PatternPlus(pattern, key, location, pathAfterMatch);
                    patterns.add(patternPlus);
                    // Segments after the fourth are tag definitions; a malformed one throws from
                    // Tag after this entry is already in the list.
                    for (int i = 4; i < items.length; i++) {
                        patternPlus.addTag(new Tag(items[i]));
                    }
                }
                else if (m.matches()) {

                    String key = m.group(1);
                    String value = m.group(2);
                    Pattern pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
                    patterns.add(new PatternPlus(pattern, key));
                } else {
                    throw new IOException("Invalid mapping file line: " + line);
                }
            }
        }

    }

    public List<PatternPlus> getPatternList() {
        return Collections.unmodifiableList(patterns);
    }

    /**
     * matches() requires the pattern to span the whole path; a null return means no entry did.
     */
    public Match match(String path) {

        for (PatternPlus o : patterns) {
            Matcher m = o.getPattern().matcher(path);
            if (m.matches()) {
                return new Match(m, o);
            }
        }
        return null;
    }

    public Map<Pattern, String> getPatterns() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static class PatternPlus {

        private final Pattern pattern;

        private final String patternName;

        private final String location;

        private final String after;

        private final List<Tag> tags = new ArrayList<>();

        PatternPlus(Pattern pattern, String patternName) {
            this.pattern = pattern;
            this.patternName = patternName;
            this.location = null;
            this.after = null;
        }

        private PatternPlus(Pattern pattern, String patternName, String location, String after) {
            this.pattern = pattern;
            this.patternName = patternName;
            this.location = location;
            this.after = after;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public String getPatternName() {
            return patternName;
        }

        public String getLocation() {
            return location;
        }

        public String getAfter() {
            return after;
        }

        void addTag(Tag tag) {
            tags.add(tag);
        }

        public List<Tag> getTags() {
            return tags;
        }

    }

    public static class Tag {

        private final String name;

        private final String value;

        /**
         * Exactly two parts are required, so a value containing a colon is rejected, as is 'name:'
         * with no value, since split drops the trailing empty part.
         */
        Tag(String definition) {
            String[] items = definition.split(":");
            if (items.length != 2) {
                throw new IllegalArgumentException("Invalid tag defintion " + definition + "; should be in the form name:value");
            }
            name = items[0].trim();
            value = items[1].trim();
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

    }

    public static class Match {

        private final Matcher matcher;

        private final PatternPlus patternPlus;

        /**
         * Tag names stay in definition order; a repeated name keeps its first position but takes
         * the later value.
         */
        private final Map<String, String> availableTagsMap = new LinkedHashMap<>();

        private Match(Matcher matcher, PatternPlus patternPlus) {
            this.patternPlus = patternPlus;
            this.matcher = matcher;

            // replaceFirst resets the matcher and substitutes the tag value for the first match
            // found, expanding $n references: pattern '(\w+)/(\w+)' on 'R22/temp' with value '$1'
            // gives 'R22'.
            for (Tag t : patternPlus.getTags()) {
                availableTagsMap.put(t.getName(), matcher.replaceFirst(t.getValue()));
            }

        }

        public String getPatternName() {
            return patternPlus.getPatternName();
        }

        public String getLocation() {
            // Without a location template the location is groups 1 through groupCount-1 joined,
            // leaving out the last group: with groups 'R22', 'S11' and 'temp' it is 'R22S11'; with
            // no groups it is empty.
            if (patternPlus.getLocation() == null) {
                StringBuilder b = new StringBuilder();
                int groups = matcher.groupCount();
                for (int i = 1; i < groups; i++) {
                    b.append(matcher.group(i));
                }
                return b.toString();
            }
            return matcher.replaceFirst(patternPlus.getLocation());
        }

        public String getPathAfterMatch() {
            // Without an after template this is the last group, 'temp' in the example above; with
            // no groups it is group 0, the whole path.
            if (patternPlus.getAfter() == null) {
                int groups = matcher.groupCount();
                return matcher.group(groups);
            }
            return matcher.replaceFirst(patternPlus.getAfter());
        }

        public Set<String> getTagNames() {
            return availableTagsMap.keySet();
        }

        public String getTagValue(String tag) {
            // Unknown names throw rather than return null; plain-form entries carry no tags, so
            // every name throws for their matches.
            if (!availableTagsMap.containsKey(tag)) {
                throw new IllegalArgumentException("Tag " + tag + " is not a valid tag: " + availableTagsMap.keySet());
            }
            return availableTagsMap.get(tag);
        }

    }

}
