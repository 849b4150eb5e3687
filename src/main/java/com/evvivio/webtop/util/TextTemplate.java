package com.evvivio.webtop.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text template with {name} placeholders and repeatable BEGIN/END blocks. */
public class TextTemplate {

    private static final Pattern BLOCK = Pattern.compile(
            "<!--\\s*BEGIN\\s+([A-Za-z0-9_.-]+)\\s*-->(.*?)<!--\\s*END\\s+\\1\\s*-->", Pattern.DOTALL);
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)\\}");

    private final String page;
    private final HashMap<String, String> blocks = new HashMap<>();
    private final HashMap<String, String> vars = new HashMap<>();

    /** Reads the template (UTF-8) and closes the stream; each block is cut out and replaced by {name}. */
    public TextTemplate(InputStream is) {
        if (is == null) throw new IllegalArgumentException("Template stream is null");
        String text;
        try (InputStream in = is) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        page = extractBlocks(text);
    }

    /** Sets a variable; null counts as empty. */
    public void setVar(String name, String value) {
        vars.put(name, (value == null) ? "" : value);
    }

    /** Fills the block with the current variables and sets (or appends) the result to the variable of the same name. */
    public void parse(String name, boolean append) {
        String result = fill(blocks.getOrDefault(name, ""), 0);
        if (append && vars.containsKey(name)) result = vars.get(name) + result;
        vars.put(name, result);
    }

    /** Returns the page with every placeholder filled; unknown placeholders become empty. */
    public String parseTetmplate() {
        return fill(page, 0);
    }

    private String extractBlocks(String text) {
        Matcher m = BLOCK.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            blocks.put(m.group(1), extractBlocks(m.group(2)));
            m.appendReplacement(sb, Matcher.quoteReplacement("{" + m.group(1) + "}"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String fill(String text, int depth) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (vars.containsKey(name)) {
                value = vars.get(name);
            } else if (blocks.containsKey(name) && depth < 32) {
                value = fill(blocks.get(name), depth + 1);
            } else {
                value = "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
