/*
 * Checks that the lint issues from FlurryVersionIssueRegistry report differing versions inside the
 * com.flurry.android group and stay quiet otherwise. Each test passes dependency coordinates to a
 * helper, which builds build.gradle text and runs every registry issue on it. The returned result
 * is then checked against the expected report.
 */
package com.flurry.android.versionlint;

import static com.android.tools.lint.checks.infrastructure.TestFiles.gradle;
import static com.android.tools.lint.checks.infrastructure.TestLintTask.lint;
import static org.junit.Assert.assertTrue;

import com.android.tools.lint.checks.infrastructure.TestLintResult;
import com.android.tools.lint.detector.api.Issue;

import org.junit.Test;

/**
 * Runs the registry's issues through lint-tests' TestLintTask, which makes the Gradle project
 * model from the build.gradle text.
 */
public class FlurryVersionDetectorTest {

    private static TestLintResult lintDependencies(String... dependencies) {
        StringBuilder buildScript = new StringBuilder("apply plugin: 'com.android.application'\n\n"
                + "dependencies {\n");
        for (String dependency : dependencies) {
            buildScript.append("    compile '").append(dependency).append("'\n");
        }
        buildScript.append("}\n");
        // allowMissingSdk lets the check run without an installed Android SDK.
        return lint().allowMissingSdk()
                .issues(new FlurryVersionIssueRegistry().getIssues().toArray(new Issue[0]))
                .files(gradle(buildScript.toString()))
                .run();
    }

    @Test
    public void reportsMismatchedFlurryVersions() {
        lintDependencies("com.flurry.android:analytics:6.2.0", "com.flurry.android:ads:6.3.0")
                .check(output -> {
                    assertTrue(output, output.startsWith("build.gradle:4: Error: Flurry version "
                            + "mismatched detected. Found versions: 6.2.0, 6.3.0\n"));
                    // Lint hands the libraries over in no fixed order.
                    assertTrue(output, output.contains("\ncom.flurry.android:analytics:6.2.0\n"));
                    assertTrue(output, output.contains("\ncom.flurry.android:ads:6.3.0\n"));
                    assertTrue(output, output.contains("resolutionStrategy.eachDependency"));
                    // The thirteen spaces match "    compile '", and the eighteen tildes cover
                    // just "com.flurry.android", so the report marks only the group name.
                    assertTrue(output, output.contains(
                            "    compile 'com.flurry.android:analytics:6.2.0'\n"
                                    + "             ~~~~~~~~~~~~~~~~~~\n"));
                    assertTrue(output, output.endsWith("1 errors, 0 warnings\n"));
                });
    }

    @Test
    public void onlyTheExactFlurryGroupIsCompared() {
        // The androidx group differs from com.flurry.android, so its 7.0.0 is ignored, and the two
        // remaining 6.2.0 versions agree.
        lintDependencies("com.flurry.android:analytics:6.2.0", "com.flurry.android:ads:6.2.0",
                "com.flurry.androidx:extra:7.0.0")
                .expectClean();
    }
}
