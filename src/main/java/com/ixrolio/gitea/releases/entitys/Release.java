package com.ixrolio.gitea.releases.entitys;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表示一个 Gitea 的发布版本（Release）。
 *
 * <p>包含资源信息、作者、版本描述、是否草稿、发布时间、下载链接等信息。
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Release {

    /**
     * 与版本相关的附件资源（如压缩包、二进制等）。
     */
    private Attachment[] assets;

    /**
     * 版本发布作者。
     */
    private User author;

    /**
     * 版本描述或者更新日志。
     */
    private String body;

    /**
     * 创建时间。
     */
    private String created_at;

    /**
     * 是否为草稿。
     */
    private Boolean draft;

    /**
     * 版本网页地址。
     */
    private String html_url;

    /**
     * 版本 ID。
     */
    private Long id;

    /**
     * 版本名称。
     */
    private String name;

    /**
     * 是否为预发布版本（prerelease）。
     */
    private Boolean prerelease;

    /**
     * 发布时间。
     */
    private String published_at;

    /**
     * 标签名称（tag）。
     */
    private String tag_name;

    /**
     * 包含此版本的 tarball 地址。
     */
    private String tarball_url;

    /**
     * 目标提交、分支或标签（target_commitish）。
     */
    private String target_commitish;

    /**
     * 版本上传地址（用于程序上传附件）。
     */
    private String upload_url;

    /**
     * 此版本在 API 中的 URL。
     */
    private String url;

    /**
     * 包含此版本的 zip 文件地址。
     */
    private String zipball_url;
}
