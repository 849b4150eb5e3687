/*
 * Walks the parsed body with jsoup. Each text node is appended as it is met, each br adds a
 * newline, and each block element adds a newline when it closes. The result is then tidied line by
 * line.
 */
package com.evvivio.webtop.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/** Turns HTML into plain text, keeping line and paragraph breaks. */
public class HtmlToText {

    public static String convert(String html) {
        if (html == null) return null;
        final StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode) {
                    sb.append(((TextNode) node).text());
                } else if (node.nodeName().equals("br")) {
                    sb.append('\n');
                }
            }

            @Override
            public void tail(Node node, int depth) {
                // tail runs after a node's children, so the newline follows the block's text:
                // <p>a</p><p>b</p> gives a, newline, b, newline before tidying.
                if (node instanceof Element && isBlock(node.nodeName())) sb.append('\n');
            }
        }, Jsoup.parse(html).body());
        // Strips spaces and tabs at both ends of every line, then trims the whole result, which
        // removes the final newline from the last block.
        return sb.toString().replaceAll("(?m)^[ \\t]+|[ \\t]+$", "").trim();
    }

    private static boolean isBlock(String name) {
        switch (name) {
            case "p": case "div": case "li": case "tr":
            case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                return true;
            default:
                return false;
        }
    }
}
