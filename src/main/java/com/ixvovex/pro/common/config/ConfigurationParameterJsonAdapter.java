package com.ixvovex.pro.common.config;

import com.ixvovex.pro.data.entities.configuration.ConfigurationParameter;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterList;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * Reads a configuration tree from JSON (the web config file). The top-level object is the BASE
 * node; a JSON object becomes a list named by its key, a scalar becomes a parameter whose value is
 * the scalar's text (null gives ""). The result is not persisted.
 */
public final class ConfigurationParameterJsonAdapter {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ConfigurationParameterJsonAdapter() {
    }

    public static ConfigurationParameterObject fromJson(String json) throws IOException {
        return toObject(ConfigurationParameterNames.BASE.getName(), MAPPER.readTree(json));
    }

    private static ConfigurationParameterObject toObject(String name, JsonNode node) {
        if (node.isObject()) {
            ConfigurationParameterList list = new ConfigurationParameterList(name);
            // Fields are visited in document order, so children keep the order of the JSON file.
            for (Map.Entry<String, JsonNode> field : node.properties()) {
                ConfigurationParameterObject child = toObject(field.getKey(), field.getValue());
                // Each child is linked to its parent before it is added to the parent's children.
                child.setParent(list);
                list.getChildren().add(child);
            }
            return list;
        }
        // Numbers and booleans keep their JSON text, e.g. 42 gives "42". An array is not an object
        // and also lands here; its asText() is "".
        return new ConfigurationParameter(name, node.isNull() ? "" : node.asText());
    }
}
