package com.evvivio.commons.web.json;

import java.util.HashMap;

/** A JSON object built as a map of names to values. */
public class JsonHashMap extends HashMap<String, Object> {
}
