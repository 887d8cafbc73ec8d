/*
 * Stand-in for the platform's build-information holder (outside library): the eight build fields.
 */
package com.htc.cs.env;

public class BuildInfo implements IBuildInfo {

    private final String mGitBranch;
    private final String mGitCommit;
    private final String mModuleName;
    private final String mModuleStatus;
    private final String mModuleRevision;
    private final String mBuildDate;
    private final String mBuildNumber;
    private final String mComment;

    protected BuildInfo(String gitBranch, String gitCommit, String moduleName, String moduleStatus,
                        String moduleRevision, String buildDate, String buildNumber, String comment) {
        mGitBranch = gitBranch;
        mGitCommit = gitCommit;
        mModuleName = moduleName;
        mModuleStatus = moduleStatus;
        mModuleRevision = moduleRevision;
        mBuildDate = buildDate;
        mBuildNumber = buildNumber;
        mComment = comment;
    }

    public String getGitBranch() { return mGitBranch; }

    public String getGitCommit() { return mGitCommit; }

    public String getModuleName() { return mModuleName; }

    public String getModuleStatus() { return mModuleStatus; }

    public String getModuleRevision() { return mModuleRevision; }

    public String getBuildDate() { return mBuildDate; }

    public String getBuildNumber() { return mBuildNumber; }

    public String getComment() { return mComment; }

    @Override
    public String toString() {
        return mModuleName + " " + mModuleRevision + " (" + mModuleStatus + ", build " + mBuildNumber + ", "
                + mBuildDate + ", " + mGitBranch + "@" + mGitCommit + ")";
    }
}
