package com.ixrolio.gitea.releases.entitys;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表示一个 Gitea 版本的附件（Attachment），即上传后服务器返回的对象。
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Attachment {

    /**
     * 附件下载地址。
     */
    private String browser_download_url;

    /**
     * 创建时间。
     */
    private String created_at;

    /**
     * 下载次数。
     */
    private Long download_count;

    /**
     * 附件 ID。
     */
    private Long id;

    /**
     * 附件名称。
     */
    private String name;

    /**
     * 文件大小（字节）。
     */
    private Long size;

    /**
     * 附件 UUID。
     */
    private String uuid;
}
