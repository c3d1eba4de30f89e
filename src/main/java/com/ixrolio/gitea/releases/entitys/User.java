package com.ixrolio.gitea.releases.entitys;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表示一个 Gitea 用户，如版本的发布作者。
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class User {

    /**
     * 用户 ID。
     */
    private Long id;

    /**
     * 登录名。
     */
    private String login;

    /**
     * 全名。
     */
    private String full_name;
}
