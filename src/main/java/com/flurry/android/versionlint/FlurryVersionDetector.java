/*
 * Implements an Android Lint Gradle check that flags builds mixing different versions of
 * com.flurry.android libraries. For each checked build file, beforeCheckFile resets two
 * collections, visitBuildScript fills them from the main project's resolved Android and Java
 * library coordinates, and afterCheckFile reports one fatal issue when more than one distinct
 * version was collected. The error message lists the versions, every matching dependency and a
 * suggested Gradle resolutionStrategy snippet.
 */
package com.flurry.android.versionlint;

import com.android.builder.model.AndroidLibrary;
import com.android.builder.model.JavaLibrary;
import com.android.builder.model.MavenCoordinates;
import com.android.tools.lint.checks.GradleDetector;
import com.android.tools.lint.detector.api.Category;
import com.android.tools.lint.detector.api.Context;
import com.android.tools.lint.detector.api.Detector;
import com.android.tools.lint.detector.api.Implementation;
import com.android.tools.lint.detector.api.Issue;
import com.android.tools.lint.detector.api.LintUtils;
import com.android.tools.lint.detector.api.Location;
import com.android.tools.lint.detector.api.Project;
import com.android.tools.lint.detector.api.Scope;
import com.android.tools.lint.detector.api.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class FlurryVersionDetector extends Detector implements Detector.GradleScanner {
    private static final String BRIEF_DESCRIPTION = "Incompatible Flurry Versions";

    private static final String EXPLANATION = "All com.flurry.android libraries must use the exact same version specification" +
        "(mixing versions can lead to runtime crash)";

    private static final String FLURRY_GROUP_ID = "com.flurry.android";

    private static final String ISSUE_ID = "FlurryVersionMismatch";

    /**
     * The $flurryVersion placeholder is Groovy string interpolation, so the user's build must
     * define that variable for the snippet to work.
     */
    private static final String SUGGESTION = "configurations.all {\n" +
        "\tresolutionStrategy.eachDependency { detail ->\n" +
        "\t\tif (detail.requested.group == \"com.flurry.android\") {\n" +
        "\t\t\tdetail.useVersion \"$flurryVersion\"\n" + "\t\t}\n" + "\t}\n" + "}";

    /**
     * Priority 8 on lint's 1 to 10 scale, and Gradle scope, so lint hands this detector build
     * files.
     */
    public static final Issue FLURRY_VERSION_MISMATCH = Issue.create(ISSUE_ID,
            BRIEF_DESCRIPTION, EXPLANATION, Category.CORRECTNESS, 8, Severity.FATAL,
            new Implementation(FlurryVersionDetector.class, Scope.GRADLE_SCOPE));

    /**
     * Each matching coordinate as group:artifact:version, in visit order; duplicates are kept.
     */
    private List<String> flurryDependencies;

    /**
     * TreeSet drops duplicate versions and sorts them as strings, so "10.0" comes before "9.0"; a
     * size above one means a mismatch.
     */
    private Set<String> flurryVersionSet;

    @Override
    public void beforeCheckFile(Context context) {
        // The fields are shared between the three callbacks, so this reset must run before
        // visitBuildScript and afterCheckFile, or they see null.
        flurryDependencies = new ArrayList<>();
        flurryVersionSet = new TreeSet<>();
    }

    @Override
    public boolean getCustomVisitor() {
        // Lint calls visitBuildScript only for Gradle scanners that ask for a custom visitor.
        return true;
    }

    @Override
    public void visitBuildScript(Context context) {
        // Dependencies come from the main project's resolved model, not from the project owning
        // the visited file.
        Project project = context.getMainProject();
        checkProjectDependencies(project);
    }

    @Override
    public void afterCheckFile(Context context) {
        // Zero or one distinct version means no mismatch; this guard also ensures both collections
        // are non-empty when the message is built.
        if (flurryVersionSet.size() <= 1) {
            return;
        }

        context.report(FLURRY_VERSION_MISMATCH, getReportLocation(context),
                generateErrorMessage());
    }

    private void checkProjectDependencies(Project project) {
        Collection<AndroidLibrary> androidLibraries = GradleDetector.Companion.getAndroidLibraries(project);
        for (AndroidLibrary library : androidLibraries) {
            MavenCoordinates coordinates = library.getResolvedCoordinates();
            filterFlurryModulesFromDependencies(coordinates);
        }

        Collection<JavaLibrary> javaLibraries = GradleDetector.Companion.getJavaLibraries(project);
        for (JavaLibrary library : javaLibraries) {
            MavenCoordinates coordinates = library.getResolvedCoordinates();
            filterFlurryModulesFromDependencies(coordinates);
        }
    }

    private void filterFlurryModulesFromDependencies(MavenCoordinates mavenCoordinates){
        String groupId = mavenCoordinates.getGroupId();
        String artifactId = mavenCoordinates.getArtifactId();
        String version = mavenCoordinates.getVersion();

        // Only an exact group match counts; a group such as com.flurry.android.ads is not
        // collected.
        if(groupId.equals(FLURRY_GROUP_ID)){
            flurryVersionSet.add(version);
            flurryDependencies.add(groupId+":"+artifactId+":"+version);
        }
    }

    private Location getReportLocation(Context context) {
        Project project = context.getMainProject();
        // The report is placed by searching the project's build file for the group string.
        return LintUtils
                .guessGradleLocation(project.getClient(), project.getDir(), FLURRY_GROUP_ID);
    }

    private String generateErrorMessage(){
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Flurry version mismatched detected. Found versions: ");
        stringBuilder.append(generateFlurryVersionString());
        stringBuilder.append("\n");

        stringBuilder.append("Found dependencies: ");
        stringBuilder.append("\n");
        stringBuilder.append(generateFlurryDependenciesList());
        stringBuilder.append("\n");

        stringBuilder.append("Consider to use resolutionStrategy to avoid version mismatch: ");
        stringBuilder.append("\n");
        stringBuilder.append(SUGGESTION);

        return stringBuilder.toString();
    }

    private String generateFlurryVersionString(){
        StringBuilder stringBuilder = new StringBuilder();
        for(String version : flurryVersionSet){
            stringBuilder.append(version).append(", ");
        }
        // Drops the trailing ", "; for {"11.0", "12.0"} this gives "11.0, 12.0". On an empty set,
        // setLength(-2) would throw.
        stringBuilder.setLength(stringBuilder.length() - 2);
        return stringBuilder.toString();
    }

    private String generateFlurryDependenciesList(){
        StringBuilder stringBuilder = new StringBuilder();
        for(String dependency : flurryDependencies){
            stringBuilder.append(dependency).append("\n");
        }
        // Drops the final newline; the list is non-empty because afterCheckFile returns early
        // below two versions.
        stringBuilder.setLength(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

}
