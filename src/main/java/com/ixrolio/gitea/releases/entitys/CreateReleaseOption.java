/*
 * Holds the fields of a release-creation request. Lombok generates the accessors, builder,
 * equality and toString. The snake_case field names produce setters such as setTag_name, which
 * Main calls.
 */
package com.ixrolio.gitea.releases.entitys;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Builder
@Setter
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
public class CreateReleaseOption {
    private String body;
    private boolean draft = false;
    private String name;
    private boolean prerelease = false;
    private String tag_name;
    private String target_commitish;
}
