/*
 * Registers the version-mismatch issue with lint, which loads this IssueRegistry subclass and
 * reads its single-element issue list.
 */
package com.flurry.android.versionlint;

import com.android.tools.lint.client.api.IssueRegistry;
import com.android.tools.lint.detector.api.Issue;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FlurryVersionIssueRegistry extends IssueRegistry {

    @NotNull
    @Override
    public List<Issue> getIssues() {
        return Collections.singletonList(FlurryVersionDetector.FLURRY_VERSION_MISMATCH);
    }
}
