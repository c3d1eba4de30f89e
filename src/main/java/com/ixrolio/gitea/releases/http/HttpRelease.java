/*
 * Wraps two synchronous HTTP POST calls of a repository-release REST API: one creates a release
 * from a JSON body, and the other uploads a local file as an asset of a release chosen by id. Both
 * fill the "{}" placeholders of a path template with baseurl, owner, repo (and id), add the one
 * header that authorization supplies, and run the call on the shared static client. A 2xx response
 * body is parsed into Release or Attachment. A failed status or an I/O error is logged and gives
 * null, so callers must check for null.
 */
package com.ixrolio.gitea.releases.http;

import com.alibaba.fastjson2.JSON;
import com.ixrolio.gitea.releases.entitys.Attachment;
import com.ixrolio.gitea.releases.entitys.CreateReleaseOption;
import com.ixrolio.gitea.releases.entitys.Release;
import com.ixrolio.gitea.releases.entitys.StringKeyValue;
import com.ixrolio.gitea.releases.utils.StringUtils;

import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Slf4j
public class HttpRelease {

    /**
     * Both methods use this one instance, so its connection pool and dispatcher are shared across
     * calls. It is public and mutable, so replacing it changes every later call.
     */
    public static OkHttpClient client = new OkHttpClient();

    public static Release createARelease(
            String baseurl,
            String owner,
            String repo,
            CreateReleaseOption createReleaseOption,
            StringKeyValue authorization
    ) {
        // Placeholders are filled left to right, for example baseurl "B", owner "a" and repo "b"
        // give "B/api/v1/repos/a/b/releases". A trailing slash on baseurl would give a double
        // slash.
        String url = StringUtils.format(
                "{}/api/v1/repos/{}/{}/releases",
                baseurl,
                owner,
                repo
        );
        MediaType json = MediaType.parse("application/json; charset=utf-8");
        log.info("{}", createReleaseOption);
        String jsondata = JSON.toJSONString(createReleaseOption);
        RequestBody body = RequestBody.create(jsondata, json);
        // authorization supplies both the header name and its value.
        Request request = new Request.Builder()
                .url(url)
                .addHeader(authorization.getKey(), authorization.getValue())
                .post(body)
                .build();
        try {
            Response response = client.newCall(request).execute();
            // Any status outside 2xx logs the body and falls through to the final null.
            if (response.isSuccessful()) {
                log.info("CreateReleaseOK");
                return JSON.parseObject(response.body().string(), Release.class);
            } else {
                log.error("CreateReleaseFailed");
                log.error("Response.body:{}", response.body().string());
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            e.printStackTrace();
        }
        return null;
    }


    public static Attachment createAReleaseAttachment(
            String baseurl,
            String owner,
            String repo,
            Long id,
            String name,
            File attachment,
            StringKeyValue authorization
    ) {
        String url = StringUtils.format(
                "{}/api/v1/repos/{}/{}/releases/{}/assets",
                baseurl,
                owner,
                repo,
                id
        );
        // Each file check returns null before any request is sent.
        if (attachment == null) {
            log.error("{}:{}", "attachment", "is a NullPointer");
            return null;
        }
        log.info("ReleaseAttachment start {}", attachment.getAbsolutePath());
        if (!attachment.exists()) {
            log.error("{}:{}", attachment.getAbsolutePath(), "is not exist");
            return null;
        }
        if (!attachment.isFile()) {
            log.error("{}:{}", attachment.getAbsolutePath(), "is not a file");
            return null;
        }
        if (!attachment.canRead()) {
            log.error("{}:{}", attachment.getAbsolutePath(), "permission denied can't read");
            return null;
        }
        // The "name" part carries the caller-chosen asset name. The "attachment" part streams the
        // file content under the local file name.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("name", name)
                .addFormDataPart(
                        "attachment",
                        attachment.getName(),
                        RequestBody.create(attachment, MediaType.parse("multipart/form-data"))
                )
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader(authorization.getKey(), authorization.getValue())
                .post(formBody)
                .build();
        // This catches any Exception, so a JSON parse failure also ends in null. In
        // createARelease, such a failure propagates.
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                log.info("ReleaseAttachment {} OK", attachment.getAbsolutePath());
                return JSON.parseObject(response.body().string(), Attachment.class);
            } else {
                log.error("ReleaseAttachment {} Failed", attachment.getAbsolutePath());
                log.error("Response.body:{}", response.body().string());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            e.printStackTrace();
        }

        return null;
    }
}
