/*
 * Stand-in for the platform's build-information interface (outside library): what a module reports of its
 * build.
 */
package com.htc.cs.env;

public interface IBuildInfo {
    String getGitBranch();

    String getGitCommit();

    String getModuleName();

    String getModuleStatus();

    String getModuleRevision();

    String getBuildDate();

    String getBuildNumber();

    String getComment();
}
