package com.ixrolio.gitea.releases.entitys;

/**
 * Class for implementing key value where value is String
 */
public class StringKeyValue extends KeyValue<String> {
    /**
     * Passes key and value unchanged to KeyValue.
     */
    public StringKeyValue(String key, String value) {
        super(key, value);
    }

    /**
     * Leaves fields as KeyValue's no-argument constructor sets them.
     */
    public StringKeyValue() {
        super();
    }
}
