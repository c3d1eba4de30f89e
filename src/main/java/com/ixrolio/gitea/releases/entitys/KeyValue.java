package com.ixrolio.gitea.releases.entitys;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A String key paired with a value of type T, e.g. a header name and its value.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class KeyValue<T> {
    /**
     * Lombok adds only getters, so a no-args instance keeps null key and value.
     */
    private String key;
    private T value;
}
