/*
 * Creates a release on a Gitea server from command-line options and uploads local files to it as
 * attachments. init parses the arguments into the shared static cmd and must run before anything
 * reads it. getFiles then walks each -a path into the shared files list. main builds the release
 * request and sends it through HttpRelease, then uploads every collected file against the returned
 * release id, exiting with code 1 on the first null result.
 */
package com.ixrolio.gitea.releases;

import com.ixrolio.gitea.releases.entitys.Attachment;
import com.ixrolio.gitea.releases.entitys.CreateReleaseOption;
import com.ixrolio.gitea.releases.entitys.Release;
import com.ixrolio.gitea.releases.entitys.StringKeyValue;
import com.ixrolio.gitea.releases.http.HttpRelease;
import com.ixrolio.libs.meta.ManifestReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

@Slf4j
public class Main {
    /**
     * Parsed arguments; null until init succeeds, so main calls init first.
     */
    public static CommandLine cmd;
    /**
     * Accumulates upload targets across every -a value; a path given twice is added twice.
     */
    public static List<File> files = new ArrayList<>();

    /**
     * Recurses into directories and adds plain files at any depth. For example, dist holding a.jar
     * and sub/b.jar adds both. A missing path is logged and skipped rather than failing the run.
     */
    public static void getFiles(File file) {
        if (file.isDirectory()) {
            log.info("search directory {}", file.getAbsolutePath());
            Arrays.stream(file.listFiles()).forEach(Main::getFiles);
        } else {
            if (file.exists()) {
                files.add(file);
                log.info("search file {} add.", file.getAbsolutePath());
            } else {
                log.warn("file not found {}", file.getAbsolutePath());
            }
        }
    }

    public static void main(String[] args) {
        init(args);

        // getOptionValues returns null without -a; the release is then created with no files.
        Arrays.stream(Objects.requireNonNullElse(cmd.getOptionValues("add-path"), new String[0])).forEach(s -> getFiles(new File(s)));

        final String token = cmd.getOptionValue("token");
        final String serverUrl = cmd.getOptionValue("server-url");
        final String repositoryOwner = cmd.getOptionValue("repository-owner");
        final String repositoryName = cmd.getOptionValue("repository-name");
        final String title = cmd.getOptionValue("title");
        final String body = cmd.getOptionValue("body");
        final String tagName = cmd.getOptionValue("tag-name");
        final String targetCommitish = cmd.getOptionValue("target-commitish");
        // parseBoolean gives true only for "true" in any case, so "yes" or "1" become false; an
        // absent option defaults to false.
        final Boolean preRelease = Boolean.parseBoolean(cmd.getOptionValue("pre-release", "false"));
        final Boolean draft = Boolean.parseBoolean(cmd.getOptionValue("draft", "false"));
        final CreateReleaseOption createReleaseOption = new CreateReleaseOption();
        createReleaseOption.setName(title);
        createReleaseOption.setBody(body);
        createReleaseOption.setTag_name(tagName);
        createReleaseOption.setTarget_commitish(targetCommitish);
        createReleaseOption.setPrerelease(preRelease);
        createReleaseOption.setDraft(draft);
        // Gitea expects the "token " prefix, so -t takes the bare token value.
        final StringKeyValue authorization = new StringKeyValue("Authorization", "token " + token);
        final Release release = HttpRelease.createARelease(serverUrl, repositoryOwner, repositoryName, createReleaseOption, authorization);

        // A null release stops the run before any upload is attempted.
        if (release == null) {
            log.error("release is null");
            exit(1);
            return;
        }

        log.info("release is {}", release);

        // Counts from 1 so the progress log reads "1/3", "2/3", and so on, while the list is read
        // at i - 1.
        for (int i = 1; i <= files.size(); i++) {
            File file = files.get(i - 1);
            log.info("{}/{} -> uploading file {}", i, files.size(), file.getAbsolutePath());
            // Only the file's own name is sent, so files with the same name from different
            // directories upload under one name.
            final Attachment releaseAttachment = HttpRelease.createAReleaseAttachment(serverUrl, repositoryOwner, repositoryName, release.getId(), file.getName(), file, authorization);
            // The loop stops at the first failed upload; files already uploaded stay attached to
            // the release.
            if (releaseAttachment == null) {
                log.error("attachment is null : file {}", file.getAbsolutePath());
                exit(1);
                return;
            }
        }


    }

    /**
     * A null code is treated as failure and becomes 1.
     */
    public static void exit(Integer code) {
        if (code == null) {
            code = 1;
        }

        log.info("System exit by code: {}", code);
        System.exit(code);
    }


    /**
     * Registers all options, parses args into cmd, and logs every option given. Help and version
     * requests exit with 0, and a parse error exits with 1.
     */
    public static void init(String[] args) {
        Options options = new Options();


        Option help = new Option("h", "help", false, "显示帮助信息");
        Option info = new Option("i", "info", false, "显示版本信息");
        Option token = new Option("t", "token", true, "token 不 包含 前缀的token");
        Option repositoryOwner = new Option("o", "repository-owner", true, "团队名");
        Option repositoryName = new Option("r", "repository-name", true, "仓库名");
        Option title = new Option("ti", "title", true, "releases的标题");
        Option body = new Option("b", "body", true, "releases的描述");
        Option serverUrl = new Option("s", "server-url", true, "服务器url");
        Option tagName = new Option("tn", "tag-name", true, "标签名");
        Option targetCommitish = new Option("tc", "target-commitish", true, "提交版本");
        Option preRelease = new Option("p", "pre-release", true, "是否为预发布");
        Option draft = new Option("d", "draft", true, "是否为草稿");
        Option addPath = new Option("a", "add-path", true, "添加文件和目录 目录下的所有文件都会加入到 releases 包括递归子目录");


        options.addOption(help);
        options.addOption(info);
        options.addOption(token);
        options.addOption(repositoryOwner);
        options.addOption(repositoryName);
        options.addOption(title);
        options.addOption(body);
        options.addOption(serverUrl);
        options.addOption(tagName);
        options.addOption(targetCommitish);
        options.addOption(preRelease);
        options.addOption(draft);
        options.addOption(addPath);


        CommandLineParser parser = new DefaultParser();

        HelpFormatter formatter = new HelpFormatter();

        try {
            cmd = parser.parse(options, args);
            // the token value is masked so it never reaches the log
            Arrays.stream(cmd.getOptions()).forEach(option -> {
                log.info("arg:{}={}", option.getKey(), "token".equals(option.getLongOpt()) ? "******" : option.getValue());
            });


            // Help is checked first, so -h with -i prints only the help.
            if (cmd.hasOption("h")) {
                formatter.printHelp(" ", options);
                exit(0);
            }

            if (cmd.hasOption("i")) {
                // Prints each manifest property as "key : value" before exiting.
                ManifestReader.getManifestData().properties().forEach(i -> System.out.println(i.getKey() + " : " + i.getValue()));
                exit(0);
            }

        } catch (ParseException e) {

            log.error(e.getMessage(), e);
            exit(1);
        }
    }

}
